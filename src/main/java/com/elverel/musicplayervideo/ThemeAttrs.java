package com.elverel.musicplayervideo;

/**
 * Attribute sets read with obtainStyledAttributes. The ids of each array ascend (the attrs are declared
 * in this order in res/values/attrs.xml), as obtainStyledAttributes requires.
 */
public final class ThemeAttrs {

    public static final class Styleable {
        /**
         * Indices: 0 style (not read), 1 color, 2 colors, 3 stroke width, 4 min sweep, 5 max sweep,
         * 6 sweep speed, 7 rotation speed.
         */
        public static final int[] CircularProgressBar = {
                R.attr.cpbStyle,
                R.attr.cpb_color,
                R.attr.cpb_colors,
                R.attr.cpb_stroke_width,
                R.attr.cpb_min_sweep_angle,
                R.attr.cpb_max_sweep_angle,
                R.attr.cpb_sweep_speed,
                R.attr.cpb_rotation_speed
        };
    }
}
