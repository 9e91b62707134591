/*
 * Holds a value in whole minutes, clamped by setValue, which both callers and touch go through and
 * which triggers a redraw. onDraw sizes the ring, arc and number from the view's smaller side.
 * Touches on down and move turn the finger's angle around the centre into a value.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round dial for the sleep-timer minutes: the arc from the top shows the value (a full turn is
 * MAX_VALUE minutes), the number is drawn in the middle, and dragging round the dial sets it.
 */
public class CircledPicker extends View {

    public static final int MAX_VALUE = 120;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int value;

    public CircledPicker(Context context) {
        this(context, null);
    }

    public CircledPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.GRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setColors(0xFF33B5E5);
    }

    /** Colour of the arc and of the number. */
    public void setColors(int color) {
        arcPaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void setValue(int minutes) {
        // Out-of-range input is clamped, e.g. 150 becomes 120 and -5 becomes 0.
        value = Math.max(0, Math.min(MAX_VALUE, minutes));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // The radius leaves a full stroke width of room, so the half-stroke outside the circle
        // stays inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(oval, trackPaint);
        // -90 starts the arc at twelve o'clock; the sweep is proportional, so 30 minutes gives 90
        // degrees.
        canvas.drawArc(oval, -90, 360f * value / MAX_VALUE, false, arcPaint);
        textPaint.setTextSize(size / 4f);
        canvas.drawText(String.valueOf(value), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            // Keeps a scrolling parent from taking the drag while the finger circles the dial.
            getParent().requestDisallowInterceptTouchEvent(true);
            // atan2(dx, -dy) measures clockwise from straight up: right of centre is 90, below is
            // 180, left is -90.
            double angle = Math.toDegrees(Math.atan2(e.getX() - getWidth() / 2f, getHeight() / 2f - e.getY()));
            // Left of centre, -90 becomes 270, i.e. 90 minutes.
            if (angle < 0) angle += 360;
            // Rounds to the nearest minute, so 359 degrees gives 119.67, which becomes 120.
            setValue((int) Math.round(angle / 360 * MAX_VALUE));
            return true;
        }
        return super.onTouchEvent(e);
    }
}
