/*
 * Puts an AnimatedRelativeLayoutView into an activity's content and checks the timing of its two
 * transitions. hide keeps the bar VISIBLE until the main looper has run the out animation, and
 * only then is the bar GONE. show makes the bar VISIBLE at once and starts its inAnimation.
 */
package com.belnolio.mycloudplayer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The title and undo bars slide in and out with the animations of the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedViewsTest {

    @Test
    public void hideWaitsForTheOutAnimationAndShowIsImmediate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AnimatedRelativeLayoutView bar = new AnimatedRelativeLayoutView(activity);
        root.addView(bar, new FrameLayout.LayoutParams(200, 50));
        // The bar is attached to a real activity window so that its animations are driven by the
        // main looper.
        activity.setContentView(root);

        bar.hide();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Advancing the main looper by one second is expected to let the out animation end and set
        // GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());

        bar.show();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // show starts inAnimation on the view itself, so it is the view's current animation.
        assertSame(bar.inAnimation, bar.getAnimation());
    }
}
