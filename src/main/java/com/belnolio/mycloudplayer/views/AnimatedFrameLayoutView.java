package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.belnolio.mycloudplayer.R;

/**
 * Wraps a FrameLayout so show() and hide() toggle visibility, playing a slide-right animation when
 * mEnableAnimation is true.
 */
public class AnimatedFrameLayoutView extends FrameLayout {

    /** The enable animation. */
    public boolean mEnableAnimation = true;

    /** The in and out animations. */
    public Animation inAnimation, outAnimation;

    /** The context. */
    public final Context context;

    /**
     * Instantiates a new animated view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public AnimatedFrameLayoutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAnimations();
    }

    /**
     * Instantiates a new animated view.
     *
     * @param context
     *            the context
     */
    public AnimatedFrameLayoutView(final Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public AnimatedFrameLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAnimations();
    }

    /**
     * Every constructor calls this, so each instance gets its own loaded Animation objects and
     * animation starts enabled.
     */
    private void initAnimations() {
        mEnableAnimation = true;
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.in_animation_right);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.out_animation_right);
    }

    /**
     * Checks if is visible.
     *
     * @return true, if is visible
     */
    private boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Hide.
     */
    public void hide() {
        // The guard means calling hide() on a view already INVISIBLE or GONE does nothing, so no
        // out animation replays.
        if (!isVisible())
            return;

        hide(mEnableAnimation);
    }

    /**
     * Replaces the animation used by later show() calls; passing null while animation is enabled
     * hands null to startAnimation.
     */
    public void overrideDefaultInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void overrideDefaultOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    /**
     * Show.
     */
    public void show() {
        // INVISIBLE counts as not visible here, so show() will animate a view from INVISIBLE as
        // well as from GONE.
        if (isVisible())
            return;
        show(mEnableAnimation);

    }

    /**
     * Hide.
     *
     * @param animate
     *            the animate
     */
    private void hide(final boolean animate) {
        // Visibility switches to GONE at once, right after the out animation is started, not when
        // it ends.
        if (animate)
            startAnimation(outAnimation);
        setVisibility(GONE);

    }

    /**
     * Show.
     *
     * @param animate
     *            the animate
     */
    private void show(final boolean animate) {
        if (animate)
            startAnimation(inAnimation);
        setVisibility(VISIBLE);

    }
}
