/*
 * Indeterminate ProgressBar whose spinner is a CircularProgressDrawable built from style
 * attributes, with resource defaults for any attribute that is not given. The constructor reads
 * the attributes into fields and then builds the drawable. setColor later rebuilds the drawable
 * from those same stored fields with a new single color.
 */
package com.elverel.theme.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.ThemeAttrs;

public class CircularProgressBar extends ProgressBar {
    public static final String TAG = CircularProgressBar.class.getSimpleName();

    private float strokeWidth;

    private float sweepSpeed;

    private float rotationSpeed;

    private int minSweepAngle;

    private int maxSweepAngle;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // The two-argument constructor uses the cpbStyle theme attribute as the default style.
        this(context, attrs, R.attr.cpbStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In a layout preview no attributes are read, and the spinner uses only the builder's
        // resource defaults.
        if (isInEditMode()) {
            setIndeterminateDrawable(new CircularProgressDrawable.Builder(context).build());
        } else {
            final Resources res = context.getResources();

            final TypedArray a = context.obtainStyledAttributes(attrs,
                    ThemeAttrs.Styleable.CircularProgressBar, defStyle, 0);
            // Styleable indices: 1 color, 2 colors, 3 stroke width, 4 min sweep, 5 max sweep, 6 sweep speed, 7 rotation speed
            int color = a.getColor(
                    1,
                    res.getColor(R.color.cpb_default_color));
            strokeWidth = a.getDimension(
                    3,
                    res.getDimension(R.dimen.cpb_default_stroke_width));
            // The default speed is stored as a string resource and parsed, so it must hold a valid
            // float or parsing throws NumberFormatException.
            sweepSpeed = a.getFloat(
                    6,
                    Float.parseFloat(res.getString(R.string.cpb_default_sweep_speed)));
            rotationSpeed = a.getFloat(
                    7,
                    Float.parseFloat(res.getString(R.string.cpb_default_rotation_speed)));
            // Zero means no color array was given; any other value is the resource id of an int
            // array.
            int colorsId = a.getResourceId(
                    2, 0);
            minSweepAngle = a.getInteger(
                    4,
                    res.getInteger(R.integer.cpb_default_min_sweep_angle));
            maxSweepAngle = a.getInteger(
                    5,
                    res.getInteger(R.integer.cpb_default_max_sweep_angle));
            // Recycled once all values are read; the TypedArray must not be touched after this.
            a.recycle();

            int[] colors = null;
            if (colorsId != 0) {
                colors = res.getIntArray(colorsId);
            }
            CircularProgressDrawable.Builder builder =
                    new CircularProgressDrawable.Builder(context)
                            .setSweepSpeed(this.sweepSpeed)
                            .setRotationSpeed(this.rotationSpeed)
                            .setStrokeWidth(this.strokeWidth)
                            .setMinSweepAngle(this.minSweepAngle)
                            .setMaxSweepAngle(this.maxSweepAngle);
            // A non-empty color array wins and makes the spinner cycle through its colors.
            // Otherwise the single color from the attribute or the default is used, so an empty
            // array also falls back to it.
            if (colors != null && colors.length > 0) {
                builder.setColors(colors);
            } else {
                builder.setColor(color);
            }

            setIndeterminateDrawable(builder.build());
        }
    }

    public void setColor(int color) {
        // A transparent argument is ignored and the current drawable stays. The new drawable has
        // only this one color, so any color array set from attributes is replaced.
        if (color != Color.TRANSPARENT) {
            CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(getContext())
                    .setSweepSpeed(this.sweepSpeed)
                    .setRotationSpeed(this.rotationSpeed)
                    .setStrokeWidth(this.strokeWidth)
                    .setMinSweepAngle(this.minSweepAngle)
                    .setMaxSweepAngle(this.maxSweepAngle);
            builder.setColor(color);
            setIndeterminateDrawable(builder.build());
        }
    }
}
