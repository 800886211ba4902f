// Stand-in for the counter view com.qklabs.counter.view.CounterView (not served here): a TextView that shows a
// number from 0 to a maximum, steps it up or down, and animates the shown number to a new value.
package com.qklabs.counter.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CounterView extends TextView {

    public enum Direction {
        UP, DOWN
    }

    private int count;
    private int maxCount = Integer.MAX_VALUE;
    private int stepCount = 1;
    private Direction direction = Direction.UP;
    private ValueAnimator animator;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(String.valueOf(count));
    }

    public int getCount() {
        return count;
    }

    /** Sets the count, kept within 0 and the maximum; with animate the shown number counts to it. */
    public void setCount(int value, boolean animate) {
        int from = count;
        count = Math.max(0, Math.min(maxCount, value));
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate && from != count) {
            animator = ValueAnimator.ofInt(from, count);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    setText(String.valueOf(animation.getAnimatedValue()));
                }
            });
            animator.start();
        } else {
            setText(String.valueOf(count));
        }
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /** One step in the current direction, kept within 0 and the maximum; animate as in setCount. */
    public void handleTouch(boolean animate) {
        setCount(direction == Direction.UP ? count + stepCount : count - stepCount, animate);
    }
}
