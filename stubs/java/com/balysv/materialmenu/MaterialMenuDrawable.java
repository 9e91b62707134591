// Stand-in for the material-menu library's MaterialMenuDrawable (not served by any registry).
package com.balysv.materialmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the burger or arrow icon, switching without the morph animation.
 */
public class MaterialMenuDrawable extends Drawable {
    /**
     * Only two states exist here; the material-menu library's IconState also has X and CHECK.
     */
    public enum IconState {
        BURGER, ARROW
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IconState mIconState = IconState.BURGER;

    public MaterialMenuDrawable(int color, float strokeWidth) {
        mPaint.setColor(color);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public IconState getIconState() {
        return mIconState;
    }

    public void setIconState(IconState iconState) {
        if (mIconState != iconState) {
            mIconState = iconState;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width() * 0.6f;
        float left = b.exactCenterX() - w / 2;
        float cy = b.exactCenterY();
        float gap = w / 3;
        if (mIconState == IconState.BURGER) {
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(left, cy + i * gap, left + w, cy + i * gap, mPaint);
            }
        } else {
            canvas.drawLine(left, cy, left + w, cy, mPaint);
            canvas.drawLine(left, cy, left + gap * 1.2f, cy - gap * 1.2f, mPaint);
            canvas.drawLine(left, cy, left + gap * 1.2f, cy + gap * 1.2f, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
