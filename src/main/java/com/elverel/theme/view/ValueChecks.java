/*
 * Static guards that throw IllegalArgumentException for an argument outside its range and return
 * normally otherwise, so a caller runs them before storing a value.
 */
package com.elverel.theme.view;

/**
 * Argument checks for CircularProgressDrawable.Builder; each throws IllegalArgumentException.
 */
class ValueChecks {

    static void checkColors(int[] colors) {
        // A null array and an empty array both fail.
        if (colors == null || colors.length == 0) {
            throw new IllegalArgumentException("You must provide at least 1 color");
        }
    }

    static void checkSpeed(float speed) {
        if (speed <= 0f) {
            throw new IllegalArgumentException("Speed must be >= 0");
        }
    }

    static void checkAngle(int angle) {
        // Both ends are allowed: 0 and 360 pass, while -1 or 361 throw.
        if (angle < 0 || angle > 360) {
            throw new IllegalArgumentException(String.format("Illegal angle %d: must be >=0 and <= 360", angle));
        }
    }

    static void checkValue(float value, String name) {
        // Zero passes; only negative values throw.
        if (value < 0) {
            throw new IllegalArgumentException(String.format("%s %f must be positive", name, value));
        }
    }
}
