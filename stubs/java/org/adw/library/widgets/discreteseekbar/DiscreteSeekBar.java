// Stand-in for the DiscreteSeekBar library (not served by any registry), in the form of the modified copy this app was built with.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Its listener gets the release MotionEvent in onStopTrackingTouch, and the value bubble is shown and hidden
 * from outside. A plain horizontal seek bar with only the members this app calls.
 */
public class DiscreteSeekBar extends View {
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar, MotionEvent event);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mMin = 0;
    private int mMax = 100;
    private int mValue = 0;
    private int mTrackColor = 0xFF939393;
    private int mScrubberColor = 0xFF009688;
    private int mThumbColor = 0xFF009688;
    private int mThumbPressedColor = 0xFF009688;
    private int mPopupTextColor = 0xFFFFFFFF;
    private boolean mDragging;
    private boolean mFloaterShown;
    private OnProgressChangeListener mListener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs and defStyleAttr reach only View here, so no range, value or colours are read from
     * XML, unlike the library's DiscreteSeekBar, which reads them from its styled attributes.
     */
    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    /** As in the library: a value outside the new range is reset to the minimum. */
    public void setMax(int max) {
        mMax = max;
        if (mMax < mMin) {
            mMin = mMax - 1;
        }
        if (mValue < mMin || mValue > mMax) {
            setProgress(mMin);
        }
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getProgress() {
        return mValue;
    }

    public void setThumbColor(int startColor, int pressedColor) {
        mThumbColor = startColor;
        mThumbPressedColor = pressedColor;
        invalidate();
    }

    public void setScrubberColor(int color) {
        mScrubberColor = color;
        invalidate();
    }

    public void setPopupTextColor(int color) {
        mPopupTextColor = color;
        invalidate();
    }

    /** Shows the bubble with the current value above the thumb. */
    public void showFloater() {
        // The bubble here is only the value drawn as text in onDraw, not the separate popup view
        // that the library opens above the thumb.
        if (!mFloaterShown) {
            mFloaterShown = true;
            invalidate();
        }
    }

    public void hideFloater() {
        if (mFloaterShown) {
            mFloaterShown = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                showFloater();
                setProgressFromX(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    setProgressFromX(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    hideFloater();
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this, event);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 6 * mDensity;
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float cy = getHeight() - getPaddingBottom() - 16 * mDensity;
        float thumbX = left + (right - left) * fraction();
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(mTrackColor);
        canvas.drawLine(left, cy, right, cy, mPaint);
        mPaint.setColor(mScrubberColor);
        canvas.drawLine(left, cy, thumbX, cy, mPaint);
        mPaint.setColor(mDragging ? mThumbPressedColor : mThumbColor);
        canvas.drawCircle(thumbX, cy, mDragging ? radius * 1.5f : radius, mPaint);
        if (mFloaterShown) {
            mPaint.setColor(mPopupTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(12 * mDensity);
            canvas.drawText(String.valueOf(mValue), thumbX, cy - 2 * radius, mPaint);
        }
    }

    private float fraction() {
        return mMax == mMin ? 0f : (float) (mValue - mMin) / (mMax - mMin);
    }

    private void setProgressFromX(float x) {
        float radius = 6 * mDensity;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        float f = width <= 0 ? 0f : (x - getPaddingLeft() - radius) / width;
        setProgress(mMin + Math.round(Math.max(0f, Math.min(1f, f)) * (mMax - mMin)), true);
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(mMin, Math.min(mMax, value));
        if (value != mValue) {
            mValue = value;
            if (mListener != null) {
                mListener.onProgressChanged(this, value, fromUser);
            }
            invalidate();
        }
    }
}
