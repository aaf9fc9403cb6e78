/*
 * Stand-in for the SpeedView gauge of the SpeedView library (not served by any registry): a plain
 * face on the Speedometer base - a 270 degree scale arc filled up to the speed, a needle, a centre
 * circle, and the speed with its unit under the centre (left out when their text size is 0).
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Each frame draws a grey 270 degree arc starting at 135 degrees, a green arc over the fraction of
 * the scale now shown, a red needle to the green arc's end, a centre disc, and then the speed and
 * a fixed unit below the centre.
 */
public class SpeedView extends Speedometer {
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    /**
     * The unit text is fixed here, while the library's gauges let it be set with setUnit.
     */
    private static final String UNIT = "Km/h";

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scalePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.RED);
        centerPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCenterCircleColor(int color) {
        centerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float stroke = radius / 10f;
        arcBounds.set(cx - radius + stroke, cy - radius + stroke, cx + radius - stroke, cy + radius - stroke);
        scalePaint.setStrokeWidth(stroke);

        float sweep = SWEEP_ANGLE * getShownFraction();
        scalePaint.setColor(Color.GRAY);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, scalePaint);
        scalePaint.setColor(Color.GREEN);
        canvas.drawArc(arcBounds, START_ANGLE, sweep, false, scalePaint);

        double angle = Math.toRadians(START_ANGLE + sweep);
        float needle = radius - 2 * stroke;
        needlePaint.setStrokeWidth(stroke / 2f);
        canvas.drawLine(cx, cy, cx + (float) (needle * Math.cos(angle)), cy + (float) (needle * Math.sin(angle)), needlePaint);
        canvas.drawCircle(cx, cy, stroke, centerPaint);

        float y = cy + radius / 2f;
        if (getSpeedTextSize() > 0) {
            textPaint.setTextSize(getSpeedTextSize());
            canvas.drawText(String.valueOf(getCorrectIntSpeed()), cx, y, textPaint);
            y += getSpeedTextSize();
        }
        if (getUnitTextSize() > 0) {
            textPaint.setTextSize(getUnitTextSize());
            canvas.drawText(UNIT, cx, y, textPaint);
        }
    }
}
