package com.elverel.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal slider with a fixed range of 0..100. A touch along the track moves the thumb, and the
 * value under the finger is reported to the OnValueChangedListener when the finger is lifted.
 * setValue moves the thumb without reporting, and is ignored while the user holds the thumb.
 */
public class SliderView extends CustomView {

    private static final int MAX = 100;

    private int value = 0;
    // Color of the filled part and of the thumb; the unfilled track uses enabledColor.
    private int progressColor;
    private OnValueChangedListener onValueChangedListener;
    private boolean press = false;
    // When set, the track bounds are worked out again before they are next used.
    private boolean reCalculate = true;
    private float trackLeft;
    private float trackRight;
    private final float thumbRadius;
    private final float trackHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 6 * density;
        trackHeight = 2 * density;
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        setMinimumHeight((int) (thumbRadius * 4));
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * Sets the color of the unfilled track instead of painting the whole view. While disabled,
     * CustomView.setEnabled passes disabledColor here, and the enabled track color is kept.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (isEnabled()) {
            enabledColor = color;
        }
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    public void setValue(int value) {
        if (press) {
            return;
        }
        this.value = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    public void setOnReCalculate(boolean reCalculate) {
        this.reCalculate = reCalculate;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reCalculate = true;
    }

    private void calculateTrack() {
        if (reCalculate) {
            trackLeft = getPaddingLeft() + thumbRadius;
            trackRight = getWidth() - getPaddingRight() - thumbRadius;
            reCalculate = false;
        }
    }

    /**
     * Maps an x position to a value; the ends of the track are 0 and 100, and positions beyond them
     * are clamped.
     */
    private int valueAt(float x) {
        calculateTrack();
        if (trackRight <= trackLeft) {
            return value;
        }
        float fraction = (x - trackLeft) / (trackRight - trackLeft);
        return Math.round(Math.max(0f, Math.min(1f, fraction)) * MAX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                press = true;
                value = valueAt(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                value = valueAt(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                value = valueAt(event.getX());
                press = false;
                if (onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(value);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                press = false;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateTrack();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = trackLeft + (trackRight - trackLeft) * value / MAX;
        paint.setColor(isEnabled() ? enabledColor : disabledColor);
        canvas.drawRect(trackLeft, centerY - trackHeight / 2, trackRight, centerY + trackHeight / 2, paint);
        paint.setColor(progressColor);
        canvas.drawRect(trackLeft, centerY - trackHeight / 2, thumbX, centerY + trackHeight / 2, paint);
        canvas.drawCircle(thumbX, centerY, press ? thumbRadius * 1.5f : thumbRadius, paint);
    }

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }
}
