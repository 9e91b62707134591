package com.belnolio.mycloudplayer.fragmentstemplates;

import android.view.View;
import android.widget.ImageView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.views.ObservableScrollView;

/**
 * An info screen (track, user) whose content scrolls over a parallax header image.
 */
public class ScrollViewFragment extends SlidingFragment implements ObservableScrollView.ScrollViewListener {
	public ObservableScrollView scrollView;
	public ImageView paraImg;
	public int scHeight = 0;
	public int scrollY = 0;
	public boolean scrolled = false;
	public boolean isCurrentTrack = false;
	public String artworkUrl;

	/** Finds the header image and the scroll view in the inflated layout and follows its scrolling. */
	public void onCreateViewMine(View v) {
		paraImg = (ImageView) v.findViewById(R.id.paraImg);
		scrollView = (ObservableScrollView) v.findViewById(R.id.scrollView);
		scrollView.setScrollViewListener(this);
	}

	/** True when the content is taller than the screen, so scrolling can hide the controls. */
	public boolean canScroll() {
		View child = scrollView.getChildAt(0);
		return child != null && scrollView.getHeight() < child.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		scrollY = y;
		scrolled = y > 0;
		// The header moves at half the scroll speed.
		if (paraImg != null)
			paraImg.setTranslationY(y / 2f);
		if (activity != null && canScroll())
			activity.hideControls(y > oldy);
	}
}
