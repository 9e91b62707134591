/*
 * percent is the visible fraction, and onDraw clips the image to that share of the width.
 * updatePercent jumps there at once. reveal animates from the current fraction to the target,
 * writing percent and redrawing on each frame. Both share one animator, so a later call stops an
 * earlier animation.
 */
package com.belnolio.mycloudplayer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * Waveform image of which only the left part is drawn: updatePercent() sets that part at once
 * (played position), reveal() moves it there with an animation (buffered part).
 */
public class CoveredImageView extends AppCompatImageView {

    private static final int REVEAL_MS = 300;

    private float percent = 0f;
    private Interpolator interpolator;
    private ValueAnimator animator;

    public CoveredImageView(Context context) {
        super(context);
    }

    public CoveredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoveredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Shown part as a fraction 0..1; values above 1 are taken as percent (e.g. 40 = 0.4). */
    private static float clamp(float p) {
        // Exactly 1 still means the whole image, while 1.5 becomes 0.015; negatives clamp to 0.
        if (p > 1f) p = p / 100f;
        return Math.max(0f, Math.min(1f, p));
    }

    public void updatePercent(float p) {
        // Cancelled first so a running reveal cannot overwrite the new value on its next frame.
        if (animator != null) animator.cancel();
        percent = clamp(p);
        invalidate();
    }

    public void reveal(float p) {
        float target = clamp(p);
        if (animator != null) animator.cancel();
        // A cancelled animation leaves percent where it stopped, so this compares against that
        // midway value.
        if (target == percent) return;
        animator = ValueAnimator.ofFloat(percent, target);
        animator.setDuration(REVEAL_MS);
        // With none set, ValueAnimator keeps its own default interpolator.
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                percent = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Visible width in pixels: a 400 px view at 0.25 shows its left 100 px.
        canvas.clipRect(0, 0, getWidth() * percent, getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
