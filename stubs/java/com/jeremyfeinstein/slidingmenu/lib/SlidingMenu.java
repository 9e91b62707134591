// Stand-in for the SlidingMenu library (not served by any registry).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Only the members this app calls. The content sits above one or two menus; "showing" a menu puts that menu in
 * front of the content, without the drag and scroll animation of the real library. Listeners are told about real
 * state changes only.
 */
public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private static final int SHOWING_MENU = 0;
    private static final int SHOWING_CONTENT = 1;
    private static final int SHOWING_SECONDARY = 2;

    private final FrameLayout mBehind;
    private final FrameLayout mBehindSecondary;
    private final FrameLayout mAbove;
    private View mMenu;
    private View mSecondaryMenu;
    private int mShowing = SHOWING_CONTENT;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindWidth = -1;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBehind = new FrameLayout(context);
        mBehindSecondary = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mBehindSecondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateLayers();
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        detach(view);
        mAbove.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showContent(false);
    }

    public View getContent() {
        return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
    }

    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, null));
    }

    public void setMenu(View view) {
        mMenu = view;
        putInto(mBehind, view);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setSecondaryMenu(int res) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, null));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryMenu = view;
        putInto(mBehindSecondary, view);
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        mMode = mode;
        if (mShowing == SHOWING_SECONDARY && mode != LEFT_RIGHT) {
            showContent(false);
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Only stored in this stub, which handles no swipes; the real library uses this mode to decide
     * where a drag on the content opens the menu.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getResources().getDrawable(resId);
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getContext().getResources().getDrawable(resId);
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = (int) getContext().getResources().getDimension(resId);
    }

    /** Without the slide animation there is no parallax scroll: nothing to do. */
    public void setBehindScrollScale(float scale) {
    }

    /** Without the slide animation there is no fade: nothing to do. */
    public void setFadeDegree(float degree) {
    }

    /** The menus are this wide; the content stays visible beside them. */
    public void setBehindWidth(int width) {
        mBehindWidth = width;
        applyBehindWidth(mBehind, mMode == RIGHT ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        applyBehindWidth(mBehindSecondary, ALIGN_PARENT_RIGHT);
    }

    /** The menus leave this many pixels of the content visible. */
    public void setBehindOffset(int offset) {
        // The offset is taken from the full display width, not from this view's own width as in
        // the real library, so the two differ when the view is narrower than the screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        setBehindWidth(Math.max(0, width - offset));
    }

    public int getBehindWidth() {
        return mBehindWidth;
    }

    public boolean isMenuShowing() {
        return mShowing == SHOWING_MENU || mShowing == SHOWING_SECONDARY;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * The animate flag has no effect here, whereas the real library slides the menu in when it is
     * true.
     */
    public void showMenu(boolean animate) {
        show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        if (mMode == LEFT_RIGHT && mSecondaryMenu != null) {
            show(SHOWING_SECONDARY);
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        show(SHOWING_CONTENT);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    private void show(int which) {
        if (mShowing == which) {
            return;
        }
        mShowing = which;
        updateLayers();
        if (which == SHOWING_CONTENT) {
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
            return;
        }
        if (which == SHOWING_MENU && mOpenListener != null) {
            mOpenListener.onOpen();
        }
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    /** Draws the shadow along the inner edge of the open menu. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View menu = mShowing == SHOWING_MENU ? mBehind : mShowing == SHOWING_SECONDARY ? mBehindSecondary : null;
        Drawable shadow = mShowing == SHOWING_MENU ? mShadowDrawable : mSecondaryShadowDrawable;
        if (menu == null || shadow == null || mShadowWidth <= 0) {
            return;
        }
        boolean onRight = menu == mBehindSecondary || mMode == RIGHT;
        int edge = onRight ? menu.getLeft() - mShadowWidth : menu.getRight();
        shadow.setBounds(edge, menu.getTop(), edge + mShadowWidth, menu.getBottom());
        shadow.draw(canvas);
    }

    private void updateLayers() {
        mBehind.setVisibility(mShowing == SHOWING_MENU ? VISIBLE : GONE);
        mBehindSecondary.setVisibility(mShowing == SHOWING_SECONDARY ? VISIBLE : GONE);
        if (mShowing != SHOWING_CONTENT) {
            (mShowing == SHOWING_MENU ? mBehind : mBehindSecondary).bringToFront();
        } else {
            mAbove.bringToFront();
        }
        invalidate();
    }

    private void applyBehindWidth(View behind, int alignRule) {
        LayoutParams lp = new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT);
        lp.addRule(alignRule);
        behind.setLayoutParams(lp);
    }

    private static void putInto(FrameLayout holder, View view) {
        holder.removeAllViews();
        detach(view);
        holder.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
