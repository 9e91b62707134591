// Stand-in for recyclerview-animators' FadeInDownAnimator (the served 4.x is built on AndroidX).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;
import android.view.animation.Interpolator;

/**
 * The support library's DefaultItemAnimator, which fades items in and out.
 */
public class FadeInDownAnimator extends DefaultItemAnimator {
    /**
     * The library's animator also slides added items down into place while they fade in; this one
     * only fades.
     */
    public FadeInDownAnimator() {
    }

    /** The interpolator is accepted for the real API's sake; DefaultItemAnimator keeps its own timing. */
    public FadeInDownAnimator(Interpolator interpolator) {
    }
}
