/*
 * Draws an animated indeterminate spinner: a stroked arc that turns continuously while its length
 * grows and shrinks in turn. Four ValueAnimators write shared fields that draw reads. The rotation
 * animator sets rotationAngle, the grow and shrink animators set sweepAngle and start each other
 * in an endless cycle, and the fade animator scales the arc down and then stops. Each hand-off
 * shifts baseOffset and flips forward so the arc does not jump, and each shrink blends the paint
 * toward the next color. Instances come only from Builder, and start and stop gate the cycle
 * through the running flag.
 */
package com.elverel.theme.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.elverel.musicplayervideo.R;

public class CircularProgressDrawable extends Drawable implements Animatable {
    private static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    private static final Interpolator linearInterpolator = new LinearInterpolator();

    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    public static final String TAG = CircularProgressDrawable.class.getSimpleName();
    private final RectF arcBounds = new RectF();
    private ValueAnimator sweepAnimator;
    private ValueAnimator rotationAnimator;
    private float rotationSpeed;
    private float sweepSpeed;
    private int minSweepAngle;
    private int maxSweepAngle;
    private float strokeWidth;
    /**
     * Must hold at least one entry, since the constructor reads colors[0]; the builder's defaults
     * and setColor both supply exactly one.
     */
    private int[] colors;
    private Interpolator sweepInterpolator;
    private Interpolator rotationInterpolator;
    private float sweepAngle;
    /**
     * Grows by minSweepAngle after each shrink and by 360 - maxSweepAngle after each grow, so the
     * arc continues from where the last phase left it; start does not reset it.
     */
    private float baseOffset = 0.0f;
    private float rotationAngle = 0.0f;
    private Paint paint;
    private boolean running;
    private boolean firstSweep;
    /**
     * Position of currentColor in colors. It advances modulo the array length after each shrink,
     * so with three colors index 2 becomes 0.
     */
    private int colorIndex;
    private int currentColor;
    /**
     * 1 normally; the fade animator lowers it, and values below 1 trim the arc from its start end.
     */
    private float sweepScale = 1f;
    private ValueAnimator fadeAnimator;
    private ValueAnimator shrinkAnimator;
    /**
     * True while growing with the start fixed, false while shrinking with the end fixed.
     */
    private boolean forward;

    private CircularProgressDrawable(int[] colors, float strokeWidth, float sweepSpeed, float rotationSpeed, int minSweepAngle, int maxSweepAngle, Style strokeCap, Interpolator rotationInterpolator, Interpolator sweepInterpolator) {
        this.sweepInterpolator = sweepInterpolator;
        this.rotationInterpolator = rotationInterpolator;

        this.strokeWidth = strokeWidth;
        this.colorIndex = 0;
        this.colors = colors;
        this.currentColor = this.colors[0];
        this.sweepSpeed = sweepSpeed;
        this.rotationSpeed = rotationSpeed;
        this.minSweepAngle = minSweepAngle;
        this.maxSweepAngle = maxSweepAngle;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(strokeWidth);
        // ROUNDED gives round line ends and any other style gives flat ones.
        this.paint.setStrokeCap(strokeCap == Style.ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        this.paint.setColor(this.colors[0]);

        // Runs last because the animators' ranges and durations read minSweepAngle, maxSweepAngle
        // and the two speeds.
        initAnimators();
    }

    /**
     * Setting firstSweep makes the first grow after start run from 0 rather than minSweepAngle. The
     * paint is reset because a shrink may have left a half-blended color.
     */
    private void restoreColor() {
        firstSweep = true;
        paint.setColor(currentColor);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isRunning()) {
            // baseOffset shifts each time the direction flips so the arc does not jump. Example:
            // R=0, B=0, max=300 draws 0..300; after the reverse shift B=60, start=0-60+360-300=0
            // with sweep 300, the same arc.
            float startAngle = rotationAngle - baseOffset;
            float sweepAngle = this.sweepAngle;
            // While shrinking, the start moves on by 360 - sweep, so the arc's end stays at
            // rotationAngle - baseOffset + 360 while its start catches up.
            if (!forward) {
                startAngle += (360 - sweepAngle);
            }
            startAngle %= 360f;
            // Keeps the end of the arc fixed and trims the start: a sweep of 200 at scale 0.25
            // draws 50 degrees, starting 150 degrees later.
            if (sweepScale < 1f) {
                float newSweepAngle = sweepAngle * sweepScale;
                startAngle += (sweepAngle - newSweepAngle);
                startAngle %= 360;
                sweepAngle = newSweepAngle;
            }
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Insets the arc by half the stroke plus half a pixel so the stroke stays inside the
        // bounds; bounds 0..100 with stroke 4 give 2.5..97.5.
        arcBounds.left = bounds.left + strokeWidth / 2f + .5f;
        arcBounds.right = bounds.right - strokeWidth / 2f - .5f;
        arcBounds.top = bounds.top + strokeWidth / 2f + .5f;
        arcBounds.bottom = bounds.bottom - strokeWidth / 2f - .5f;
    }

    private void beginForwardSweep() {
        forward = true;
        // At this switch the arc is minSweepAngle long. Adding min keeps the start in place, since
        // R-B-min equals R-B+360-min modulo 360.
        baseOffset += minSweepAngle;
    }

    private void beginReverseSweep() {
        forward = false;
        baseOffset += (360 - maxSweepAngle);
    }

    private void initAnimators() {
        rotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotationAnimator.setInterpolator(rotationInterpolator);
        // One full turn takes 2000 ms divided by rotationSpeed: 2000 ms at speed 1, 1000 ms at
        // speed 2.
        rotationAnimator.setDuration((long) (2000 / rotationSpeed));
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                // Built from the animated fraction, which with the default linear interpolator
                // rises evenly from 0 to 360 over each turn.
                float angle = fraction * 360f;
                setRotationAngle(angle);
            }
        });
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

        /*
         * Sweep forward
         */
        sweepAnimator = ValueAnimator.ofFloat(minSweepAngle, maxSweepAngle);
        sweepAnimator.setInterpolator(sweepInterpolator);
        // Each grow lasts 600 ms divided by sweepSpeed, so 600 ms at the default speed of 1.
        sweepAnimator.setDuration((long) (600 / sweepSpeed));
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float angle;
                // firstSweep is true only for the first grow after start, which then runs 0 to max;
                // later grows run min to max.
                if (firstSweep) {
                    angle = fraction * maxSweepAngle;
                } else {
                    angle = minSweepAngle + (maxSweepAngle - minSweepAngle) * fraction;
                }
                setSweepAngle(angle);
            }
        });
        sweepAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
                // Set here as well, so every grow, including the first one launched by start,
                // draws in forward mode.
                forward = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // cancel is followed by an end callback, so this flag keeps a cancelled grow from
                // starting the shrink. An uncancelled end flips to reverse mode and starts the
                // shrink.
                if (!cancelled) {
                    firstSweep = false;
                    beginReverseSweep();
                    shrinkAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // ignored
            }
        });

        /*
         * Sweep backward
         */
        shrinkAnimator = ValueAnimator.ofFloat(maxSweepAngle, minSweepAngle);
        shrinkAnimator.setInterpolator(sweepInterpolator);
        shrinkAnimator.setDuration((long) (600 / sweepSpeed));
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float angle = maxSweepAngle - fraction * (maxSweepAngle - minSweepAngle);
                setSweepAngle(angle);
                long duration = valueAnimator.getDuration();
                long playTime = valueAnimator.getCurrentPlayTime();
                // Uses raw play time rather than the interpolated fraction, so the blend follows
                // elapsed time. It begins at 70% of the duration and is halfway at 85%, since
                // (0.85-0.7)/0.3 = 0.5.
                float position = (float) playTime / duration;
                // With a single color nothing is blended and the paint keeps currentColor.
                if (colors.length > 1 && position > 0.7f) {
                    int start = currentColor;
                    int end = colors[(colorIndex + 1) % colors.length];
                    int color = (Integer) argbEvaluator.evaluate((position - 0.7f) / 0.3f, start, end);
                    paint.setColor(color);
                }
            }
        });
        shrinkAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancelled;

            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    // baseOffset and the color must change before the grow restarts, because draw
                    // uses them on the next frame. The blend ended on or near this next color, so
                    // setting it now makes the paint exact.
                    beginForwardSweep();
                    colorIndex = (colorIndex + 1) % colors.length;
                    currentColor = colors[colorIndex];
                    paint.setColor(currentColor);
                    sweepAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // ignored
            }
        });

        /*
         * Scale the arc out, then stop
         */
        fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        // The fade runs for 200 ms and scales the arc linearly from full length to nothing.
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                setSweepScale(1f - fraction);
            }
        });
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The scale returns to 1 on every end, cancelled or not, so a later start draws
                // the full arc; only an uncancelled fade stops the drawable.
                setSweepScale(1f);
                if (!cancelled) {
                    stop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void start() {
        // Calling start while already running does nothing, so the cycle is never restarted
        // midway; the rotation and the first grow begin together.
        if (!isRunning()) {
            running = true;
            restoreColor();
            rotationAnimator.start();
            sweepAnimator.start();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (isRunning()) {
            // running is cleared first so that draw stops painting the arc; the listeners'
            // cancelled flags stop the grow and shrink from starting a new phase.
            running = false;
            cancelAnimators();
            invalidateSelf();
        }
    }

    private void cancelAnimators() {
        // Each running animator fires its cancel and then its end callback. Those ends do nothing,
        // except that the fade's end resets the scale to 1.
        rotationAnimator.cancel();
        sweepAnimator.cancel();
        shrinkAnimator.cancel();
        fadeAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        invalidateSelf();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidateSelf();
    }

    private void setSweepScale(float scale) {
        this.sweepScale = scale;
        invalidateSelf();
    }

    public static class Builder {
        private float strokeWidth;

        private float sweepSpeed;

        private float rotationSpeed;

        private int[] colors;

        private int minSweepAngle;

        private int maxSweepAngle;

        /**
         * Passed to the constructor, where it selects the stroke cap; it defaults to ROUNDED.
         */
        private Style style;

        /**
         * Deceleration makes each grow and shrink slow down as it nears its end angle.
         */
        private Interpolator sweepInterpolator = decelerateInterpolator;

        private Interpolator rotationInterpolator = linearInterpolator;

        public Builder(Context context) {
            applyDefaults(context);
        }

        private void applyDefaults(Context context) {
            Resources res = context.getResources();
            this.strokeWidth = res.getDimension(R.dimen.cpb_default_stroke_width);
            // Unlike CircularProgressBar, the builder fixes its default speeds at 1 instead of
            // reading them from resources.
            this.sweepSpeed = 1f;
            this.rotationSpeed = 1f;
            this.colors = new int[]{res.getColor(R.color.cpb_default_color)};
            this.minSweepAngle = res.getInteger(R.integer.cpb_default_min_sweep_angle);
            this.maxSweepAngle = res.getInteger(R.integer.cpb_default_max_sweep_angle);
            this.style = Style.ROUNDED;
        }

        public Builder setColor(int color) {
            // Replaces any array set earlier, so whichever of setColor and setColors is called
            // last wins.
            this.colors = new int[]{color};
            return this;
        }

        public Builder setColors(int[] colors) {
            ValueChecks.checkColors(colors);
            this.colors = colors;
            return this;
        }

        public Builder setSweepSpeed(float sweepSpeed) {
            ValueChecks.checkSpeed(sweepSpeed);
            this.sweepSpeed = sweepSpeed;
            return this;
        }

        public Builder setRotationSpeed(float rotationSpeed) {
            ValueChecks.checkSpeed(rotationSpeed);
            this.rotationSpeed = rotationSpeed;
            return this;
        }

        public Builder setMinSweepAngle(int minSweepAngle) {
            ValueChecks.checkAngle(minSweepAngle);
            this.minSweepAngle = minSweepAngle;
            return this;
        }

        public Builder setMaxSweepAngle(int maxSweepAngle) {
            ValueChecks.checkAngle(maxSweepAngle);
            this.maxSweepAngle = maxSweepAngle;
            return this;
        }

        public Builder setStrokeWidth(float strokeWidth) {
            ValueChecks.checkValue(strokeWidth, "StrokeWidth");
            this.strokeWidth = strokeWidth;
            return this;
        }

        public CircularProgressDrawable build() {
            // Each build makes a new drawable with its own animators. The builder's colors array
            // is handed over as the same array object.
            return new CircularProgressDrawable(colors,
                    strokeWidth,
                    sweepSpeed, rotationSpeed,
                    minSweepAngle, maxSweepAngle,
                    style,
                    rotationInterpolator, sweepInterpolator
            );
        }
    }

    public enum Style {
        NORMAL, ROUNDED
    }
}
