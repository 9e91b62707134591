/*
 * Supplies the first intro slide. It inflates the slide layout, keeps its root so a runnable
 * posted 700 ms after view creation can find the SVG logo and start its animation, and reports
 * color resources for the slide background and buttons.
 */
package com.belnolio.mycloudplayer.views;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;

public class CustomFirstSlide extends SlideFragment {
    /**
     * Kept so the delayed runnable can look up the logo after onCreateView has returned.
     */
    public View root;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // return the layout you created
        root =  inflater.inflate(R.layout.fragment_first_slide, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        parallaxLayout=findParallaxLayout(view);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast requires the svglogo view in fragment_first_slide to be an
                // AnimatedSvgView.
                AnimatedSvgView svgView = (AnimatedSvgView) root.findViewById(R.id.svglogo);
                svgView.start();
            }
        }, 700);
    }
    @Override
    public int backgroundColor() {
        // Returns a color resource id, not a color value.
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.colorPrimaryDark;
    }
}
