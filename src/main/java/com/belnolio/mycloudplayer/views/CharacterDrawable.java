/*
 * Draws the ColorDrawable fill, then the letter on top, sized from the bounds at each draw and
 * centred both ways. Alpha applies to fill and letter, the colour filter to the letter only.
 */
package com.belnolio.mycloudplayer.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * Placeholder artwork: one letter centred on a coloured square (white letter on dark themes,
 * black on light ones).
 */
public class CharacterDrawable extends ColorDrawable {

    private final char character;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CharacterDrawable(char character, int color, boolean dark) {
        super(color);
        this.character = character;
        textPaint.setColor(dark ? Color.WHITE : Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect b = getBounds();
        // Letter height follows the bounds: 96 px bounds give a 48 px text size.
        textPaint.setTextSize(b.height() / 2f);
        // ascent is negative, so (descent + ascent) / 2 is the baseline's offset to the glyph
        // middle; subtracting it centres the glyph vertically.
        float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(character), b.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The fill is not filtered; only the letter changes.
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
