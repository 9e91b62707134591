package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.belnolio.mycloudplayer.R;

/**
 * Wraps a RelativeLayout with slide-down show and hide animations; unlike the sibling views,
 * hiding waits for the animation to finish before going GONE.
 */
public class AnimatedRelativeLayoutView extends RelativeLayout {

    /** The enable animation. */
    public boolean mEnableAnimation = true;

    /** The in and out animations. */
    public Animation inAnimation, outAnimation;

    /** The context. */
    public final Context context;

    /** True while an out animation is running and the view is still to go GONE. */
    private boolean mHiding;

    /**
     * Instantiates a new animated view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public AnimatedRelativeLayoutView(final Context context, final AttributeSet attrs) {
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
    public AnimatedRelativeLayoutView(final Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public AnimatedRelativeLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAnimations();
    }

    /**
     * Called from every constructor, so each instance loads its own in and out animations and
     * starts with animation enabled.
     */
    private void initAnimations() {
        mEnableAnimation = true;
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.in_animation_down);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.out_animation_down);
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
        // While the out animation runs the view is still VISIBLE, so a second hide() in that
        // window passes this check and restarts the animation.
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
        // If show() is called while an out animation is still running, the view is already VISIBLE
        // but the pending GONE is dropped and the view is shown again.
        if (isVisible() && !mHiding)
            return;
        mHiding = false;
        show(mEnableAnimation);

    }

    /**
     * Hide.
     *
     * @param animate
     *            the animate
     */
    private void hide(final boolean animate) {
        if (animate){
            // The listener is set on the shared outAnimation each time, replacing any listener
            // installed before, including one set through overrideDefaultOutAnimation.
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Deferring GONE to the end keeps the view on screen for the out animation to
                    // be drawn.
                    if (mHiding) {
                        mHiding = false;
                        setVisibility(GONE);
                    }
                }
            });
            mHiding = true;
            startAnimation(outAnimation);
        }else{
            setVisibility(GONE);
        }

    }

    /**
     * Show.
     *
     * @param animate
     *            the animate
     */
    private void show(final boolean animate) {
        // Visibility becomes VISIBLE immediately; the in animation then plays on the shown view.
        if (animate)
            startAnimation(inAnimation);
        setVisibility(VISIBLE);

    }
}
