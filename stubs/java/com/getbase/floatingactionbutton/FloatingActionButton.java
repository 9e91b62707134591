// Stand-in for getbase's FloatingActionButton (the served 1.10.1 lacks two FloatingActionsMenu setters this app calls).
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A plain round image button with only the members this app calls.
 */
public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private final GradientDrawable mCircle = new GradientDrawable();
    private int mSize = SIZE_NORMAL;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // XML attributes such as fab_colorNormal are not read here, and no shadow is drawn, unlike
        // getbase's button.
        mCircle.setShape(GradientDrawable.OVAL);
        mCircle.setColor(0xFF000000);
        setBackground(mCircle);
        setScaleType(ScaleType.CENTER);
    }

    public void setColorNormal(int color) {
        mCircle.setColor(color);
        invalidate();
    }

    public void setIconDrawable(Drawable iconDrawable) {
        setImageDrawable(iconDrawable);
    }

    public void setSize(int size) {
        if (size != SIZE_NORMAL && size != SIZE_MINI) {
            throw new IllegalArgumentException("Use @FAB_SIZE constants only!");
        }
        if (mSize != size) {
            mSize = size;
            requestLayout();
        }
    }

    public int getSize() {
        return mSize;
    }

    /** 56 dp across, or 40 dp for SIZE_MINI. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getbase's button adds room for its shadow around the circle, but here the view is
        // exactly the circle's size.
        int side = (int) ((mSize == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(side, side);
    }
}
