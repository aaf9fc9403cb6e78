/*
 * Stand-in for the Speedometer base gauge of the SpeedView library (not served by any registry): a
 * View keeping a speed within 0..maxSpeed. speedTo moves the needle over a fixed time, realSpeedTo
 * at a steady rate across the scale; each step tells the OnSpeedChangeListener. With tremble on,
 * the needle keeps wavering slightly around a reached speed (the correct speed stays the target).
 * Subclasses draw the face.
 */
package com.github.anastr.speedviewlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.anastr.speedviewlib.util.OnSpeedChangeListener;

/**
 * Holds a speed clamped to 0..maxSpeed and moves it with a ValueAnimator. speedTo always takes
 * 2000 ms, while realSpeedTo scales the time with the distance: from 20 to 70 with a maximum of
 * 100 it takes 50 / 100 * 4000 = 2000 ms. When a move ends, a looping tremble offset of up to 1%
 * of the maximum is added to the shown fraction. Every step calls the listener and redraws.
 */
public abstract class Speedometer extends View {
    private static final long SPEED_TO_DURATION = 2000;
    private static final long FULL_SCALE_DURATION = 4000;
    private static final float TREMBLE_PART = 0.01f;

    private int maxSpeed = 100;
    private float speed;
    private float trembleOffset;
    private boolean withTremble = true;
    private float speedTextSize;
    private float unitTextSize;
    private OnSpeedChangeListener onSpeedChangeListener;
    private ValueAnimator speedAnimator;
    private ValueAnimator trembleAnimator;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        speedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        unitTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void speedTo(float speed) {
        moveTo(speed, SPEED_TO_DURATION);
    }

    public void realSpeedTo(float speed) {
        float target = clamp(speed);
        moveTo(target, (long) (Math.abs(target - this.speed) / maxSpeed * FULL_SCALE_DURATION));
    }

    private void moveTo(float speed, long duration) {
        stopAnimators();
        final float target = clamp(speed);
        speedAnimator = ValueAnimator.ofFloat(this.speed, target);
        speedAnimator.setDuration(duration);
        speedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                boolean up = value > Speedometer.this.speed;
                Speedometer.this.speed = value;
                changed(up, false);
            }
        });
        speedAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (withTremble && speedAnimator == animation) {
                    tremble();
                }
            }
        });
        speedAnimator.start();
    }

    private void tremble() {
        float reach = maxSpeed * TREMBLE_PART;
        float low = Math.max(-reach, -speed);
        float high = Math.min(reach, maxSpeed - speed);
        trembleAnimator = ValueAnimator.ofFloat(low, high);
        trembleAnimator.setDuration(1000);
        trembleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        trembleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        trembleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                boolean up = value > trembleOffset;
                trembleOffset = value;
                changed(up, true);
            }
        });
        trembleAnimator.start();
    }

    private void stopAnimators() {
        ValueAnimator running = speedAnimator;
        speedAnimator = null;
        if (running != null) {
            running.cancel();
        }
        if (trembleAnimator != null) {
            trembleAnimator.cancel();
            trembleAnimator = null;
        }
        trembleOffset = 0;
    }

    private void changed(boolean up, boolean byTremble) {
        if (onSpeedChangeListener != null) {
            onSpeedChangeListener.onSpeedChange(this, up, byTremble);
        }
        invalidate();
    }

    /**
     * The lower bound is always 0 here, while the library's gauges have a minimum speed that can
     * be set.
     */
    private float clamp(float speed) {
        return Math.max(0, Math.min(maxSpeed, speed));
    }

    /**
     * The speed the needle is on, without the tremble.
     */
    public int getCorrectIntSpeed() {
        return (int) speed;
    }

    /**
     * Where the needle points now, tremble included, as a part of the scale (0..1).
     */
    protected float getShownFraction() {
        return (speed + trembleOffset) / maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        if (speed > maxSpeed) {
            stopAnimators();
            speed = maxSpeed;
            changed(false, false);
        }
        invalidate();
    }

    public void setWithTremble(boolean withTremble) {
        this.withTremble = withTremble;
        if (!withTremble && trembleAnimator != null) {
            trembleAnimator.cancel();
            trembleAnimator = null;
            trembleOffset = 0;
            invalidate();
        }
    }

    protected float getSpeedTextSize() {
        return speedTextSize;
    }

    public void setSpeedTextSize(float speedTextSize) {
        this.speedTextSize = speedTextSize;
        invalidate();
    }

    protected float getUnitTextSize() {
        return unitTextSize;
    }

    public void setUnitTextSize(float unitTextSize) {
        this.unitTextSize = unitTextSize;
        invalidate();
    }

    public void setOnSpeedChangeListener(OnSpeedChangeListener onSpeedChangeListener) {
        this.onSpeedChangeListener = onSpeedChangeListener;
    }
}
