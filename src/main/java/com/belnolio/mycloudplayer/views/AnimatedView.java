package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belnolio.mycloudplayer.R;

/**
 * A plain View with fade-style show and hide helpers; state is only its visibility plus the two
 * animations.
 */
public class AnimatedView extends View {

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
    public AnimatedView(final Context context, final AttributeSet attrs) {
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
    public AnimatedView(final Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAnimations();
    }

    /**
     * Runs from each constructor, so mEnableAnimation is always true after construction whatever a
     * subclass field default might be.
     */
    private void initAnimations() {
        mEnableAnimation = true;
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.in_animation);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.out_animation);
    }

    /**
     * Checks if is visible.
     *
     * @return true, if is visible
     */
    private boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Hide.
     */
    public void hide() {
        // Hiding an already hidden view returns early, so the out animation never plays on an
        // invisible view.
        if (!isVisible())
            return;

        hide(mEnableAnimation);
    }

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
        // Only VISIBLE counts as shown; INVISIBLE and GONE both lead to show(true or false).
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
        // GONE is set right after starting the animation rather than on its end, unlike
        // AnimatedRelativeLayoutView.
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
        // The in animation starts before VISIBLE is set; both happen in the same call, so ordering
        // does not delay appearance.
        if (animate)
            startAnimation(inAnimation);
        setVisibility(VISIBLE);

    }
}
