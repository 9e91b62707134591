/*
 * start() resets the view to transparent at half size, then animates alpha and scale to 1 over
 * DURATION_MS with deceleration. Each call replays the effect from the beginning.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * Logo of the intro slide; start() brings it in by fading and growing it from half size.
 */
public class AnimatedSvgView extends AppCompatImageView {

    private static final int DURATION_MS = 2000;

    public AnimatedSvgView(Context context) {
        super(context);
    }

    public AnimatedSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedSvgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void start() {
        setAlpha(0f);
        setScaleX(0.5f);
        setScaleY(0.5f);
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(DURATION_MS)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
