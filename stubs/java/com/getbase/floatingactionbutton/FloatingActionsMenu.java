// Stand-in for getbase's FloatingActionsMenu (the served 1.10.1 lacks setAddButtonColorNormal and setAddButtonPlusColor, which this app calls).
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain vertical group whose "+" button at the bottom shows or hides the action buttons above it.
 */
public class FloatingActionsMenu extends LinearLayout {
    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private final FloatingActionButton mAddButton;
    private final PlusDrawable mPlus = new PlusDrawable();
    private boolean mExpanded;
    private OnFloatingActionsMenuUpdateListener mListener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are ignored here, and the layout is a plain vertical LinearLayout;
        // getbase's menu is its own view group, which reads its colours and expand direction from
        // XML.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mAddButton = new FloatingActionButton(context);
        mAddButton.setIconDrawable(mPlus);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(mAddButton);
    }

    /** Keeps the "+" button last (at the bottom) and the actions hidden until expanded. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bringChildToFront(mAddButton);
        updateActions();
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child != mAddButton) {
            // Actions show or hide at once through GONE, while getbase's menu animates them in and
            // out.
            child.setVisibility(mExpanded ? VISIBLE : GONE);
        }
    }

    public void setAddButtonColorNormal(int color) {
        mAddButton.setColorNormal(color);
    }

    public void setAddButtonPlusColor(int color) {
        mPlus.paint.setColor(color);
        mAddButton.invalidate();
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        if (!mExpanded) {
            mExpanded = true;
            updateActions();
            if (mListener != null) {
                mListener.onMenuExpanded();
            }
        }
    }

    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            updateActions();
            if (mListener != null) {
                mListener.onMenuCollapsed();
            }
        }
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    private void updateActions() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mAddButton) {
                child.setVisibility(mExpanded ? VISIBLE : GONE);
            }
        }
        mPlus.invalidateSelf();
    }

    /** The "+" icon, turned into an "x" while the menu is expanded. */
    private final class PlusDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusDrawable() {
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas) {
            float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            float half = 7 * getResources().getDisplayMetrics().density;
            canvas.save();
            // The "+" turns into an "x" at once, while getbase's menu animates the turn.
            canvas.rotate(mExpanded ? 45 : 0, cx, cy);
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            canvas.drawLine(cx, cy - half, cx, cy + half, paint);
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) (14 * getResources().getDisplayMetrics().density);
        }

        @Override
        public int getIntrinsicHeight() {
            return getIntrinsicWidth();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
