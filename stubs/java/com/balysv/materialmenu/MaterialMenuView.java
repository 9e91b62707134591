// Stand-in for the material-menu library's MaterialMenuView (not served by any registry).
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view showing a MaterialMenuDrawable.
 */
public class MaterialMenuView extends View {
    private final MaterialMenuDrawable mDrawable;

    public MaterialMenuView(Context context) {
        this(context, null);
    }

    public MaterialMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The icon is always white with a 2 dp stroke, and XML attributes are ignored; the
        // library's view reads its colour and stroke from them.
        mDrawable = new MaterialMenuDrawable(0xFFFFFFFF, 2 * getResources().getDisplayMetrics().density);
        mDrawable.setCallback(this);
    }

    public void setColor(int color) {
        mDrawable.setColor(color);
    }

    /**
     * The icon switches at once here, while the library's view animates the morph.
     */
    public void animateState(MaterialMenuDrawable.IconState state) {
        mDrawable.setIconState(state);
    }

    @Override
    protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDrawable.draw(canvas);
    }
}
