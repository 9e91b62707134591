/*
 * Both thumbs are kept as fractions of the bar. toScreen turns them into pixels for drawing,
 * toNorm turns touch x back into fractions, and toValue gives typed values only when they are
 * read. A gesture picks a thumb on down, moves it on move, and releases it on up or cancel.
 * Release always notifies the listener, and moves do so too after setNotifyWhileDragging(true).
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs choosing a range between an absolute minimum and maximum. The values
 * keep the number type of the bounds (Integer, Long, Double, ...).
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin, absoluteMax;
    /**
     * The bounds converted to doubles once, for the arithmetic in toValue.
     */
    private final double absMin, absMax;
    /** Thumb positions as fractions 0..1 of the bar. */
    private double normMin = 0d, normMax = 1d;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    /** Which thumb is held: 0 none, 1 minimum, 2 maximum. */
    private int pressedThumb = 0;
    /** True while a thumb is being dragged. */
    public boolean mIsDragging;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        absMin = absoluteMin.doubleValue();
        absMax = absoluteMax.doubleValue();
        // 10dp in pixels; it also sets the track inset and the height wanted in onMeasure.
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normMax);
    }

    /** A fraction of the bar in the number type of the bounds. */
    @SuppressWarnings("unchecked")
    private T toValue(double norm) {
        // Linear interpolation: bounds 0..200 at 0.25 give 50.
        double v = absMin + norm * (absMax - absMin);
        Number n;
        // Integer, Long, Short and Byte are rounded to nearest, Float is cast, and any other type
        // comes back as a Double.
        if (absoluteMin instanceof Integer) n = (int) Math.round(v);
        else if (absoluteMin instanceof Long) n = Math.round(v);
        else if (absoluteMin instanceof Short) n = (short) Math.round(v);
        else if (absoluteMin instanceof Byte) n = (byte) Math.round(v);
        else if (absoluteMin instanceof Float) n = (float) v;
        else n = v;
        return (T) n;
    }

    private float toScreen(double norm) {
        // Thumb centres are inset by one radius so whole thumbs fit; width 220 and radius 10 put
        // 0.5 at 110 px.
        return (float) (thumbRadius + norm * (getWidth() - 2 * thumbRadius));
    }

    private double toNorm(float x) {
        float w = getWidth() - 2 * thumbRadius;
        // Inverse of toScreen, clamped to 0..1; before layout, when there is no usable width, it
        // gives 0.
        return w <= 0 ? 0 : Math.max(0d, Math.min(1d, (x - thumbRadius) / w));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 px when the parent sets no width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        // Three radii of height leave room for a pressed thumb drawn 1.2 times its size.
        setMeasuredDimension(width, resolveSize((int) (thumbRadius * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is a third of a thumb radius thick and centred vertically.
        float cy = getHeight() / 2f, line = thumbRadius / 3;
        paint.setColor(Color.GRAY);
        canvas.drawRect(new RectF(thumbRadius, cy - line / 2, getWidth() - thumbRadius, cy + line / 2), paint);
        paint.setColor(0xFF33B5E5);
        // The selected span between the thumbs is drawn in the accent colour over the grey track.
        canvas.drawRect(new RectF(toScreen(normMin), cy - line / 2, toScreen(normMax), cy + line / 2), paint);
        canvas.drawCircle(toScreen(normMin), cy, thumbRadius * (pressedThumb == 1 ? 1.2f : 1f), paint);
        canvas.drawCircle(toScreen(normMax), cy, thumbRadius * (pressedThumb == 2 ? 1.2f : 1f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        float x = e.getX();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dMin = Math.abs(x - toScreen(normMin)), dMax = Math.abs(x - toScreen(normMax));
                // Refusing the down event means this view gets no more events from that gesture.
                if (Math.min(dMin, dMax) > thumbRadius * 2) return false;
                // on overlapping thumbs the minimum is taken only when it sits at the far end
                pressedThumb = dMin < dMax || (dMin == dMax && normMin >= 1d) ? 1 : 2;
                mIsDragging = true;
                setPressed(true);
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the finger at once.
                track(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 0) return false;
                track(x);
                if (notifyWhileDragging) notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final finger position is applied before the thumb is let go.
                if (pressedThumb != 0) track(x);
                pressedThumb = 0;
                mIsDragging = false;
                setPressed(false);
                invalidate();
                notifyListener();
                return true;
        }
        return false;
    }

    private void track(float x) {
        double n = toNorm(x);
        // Thumbs may meet but not cross: the minimum is capped at the maximum, and the maximum is
        // floored at the minimum.
        if (pressedThumb == 1) normMin = Math.min(n, normMax);
        else if (pressedThumb == 2) normMax = Math.max(n, normMin);
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
}
