// Stand-in for the Cast Companion Library's Utils (not served by any registry): only the member this app calls.
package com.google.android.libraries.cast.companionlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public final class Utils {
    private Utils() {
    }

    /** Scales the bitmap to cover width x height, keeping its aspect ratio, and crops the overflow evenly. */
    public static Bitmap scaleAndCenterCropBitmap(Bitmap src, int width, int height) {
        if (src == null) {
            return null;
        }
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        float scaledWidth = scale * src.getWidth();
        float scaledHeight = scale * src.getHeight();
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;
        Bitmap dest = Bitmap.createBitmap(width, height, src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888);
        new Canvas(dest).drawBitmap(src, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
        return dest;
    }
}
