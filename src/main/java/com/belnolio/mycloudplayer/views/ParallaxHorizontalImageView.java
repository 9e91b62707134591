/*
 * Image view that shifts its drawing left by half a translation value and trims the full value off
 * the bottom of the clip, giving a horizontal parallax offset that callers drive through
 * setCurrentTranslation. Any exception raised while drawing is printed and the frame is skipped.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import org.json.JSONObject;

public class ParallaxHorizontalImageView extends android.support.v7.widget.AppCompatImageView {
    public final Rect mRect = new Rect();
    public int mCurrentTranslation = 0;
    public Bitmap mBitmap;

    public ParallaxHorizontalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ParallaxHorizontalImageView(Context context) {
        super(context, null, 0);
    }

    public ParallaxHorizontalImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setCurrentTranslation(int currentTranslation) {
        // invalidate makes draw run again with the new offset.
        mCurrentTranslation = currentTranslation;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            canvas.save();

            // Integer division truncates, so a translation of 101 shifts the drawing by 50 pixels.
            canvas.translate(-mCurrentTranslation / 2, 0);

            canvas.getClipBounds(mRect);
            // The clip's bottom edge moves up by the full translation, while the horizontal shift
            // is only half of it.
            mRect.bottom = mRect.bottom - mCurrentTranslation;
            canvas.clipRect(mRect);

            super.draw(canvas);

            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWaveformData(JSONObject json){
        // A missing width or height falls back to 1800 by 140.
        mBitmap = Bitmap.createBitmap(json.optInt("width", 1800), json.optInt("height", 140), Bitmap.Config.ARGB_4444);

        for(int i = 0; i < json.optJSONArray("data").length(); i++){
        }
    }
}
