// Stand-in for material-intro-screen's SlideFragment (not served by any registry).
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * One intro slide with the colours and parallax hook this app uses.
 */
public class SlideFragment extends Fragment {
    /** The layout whose children shift while the slide is swiped; the real library keeps it in ParallaxFragment. */
    protected ViewGroup parallaxLayout;

    /** The slide's root when it is a layout (there is no dedicated parallax layout class here), else null. */
    public ViewGroup findParallaxLayout(View root) {
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    /** Colour resource of the slide's background. */
    public int backgroundColor() {
        return android.R.color.white;
    }

    /** Colour resource of the intro's buttons on this slide. */
    public int buttonsColor() {
        return android.R.color.black;
    }
}
