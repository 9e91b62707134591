package com.belnolio.mycloudplayer.fragmentstemplates;

/**
 * Told where a SlidingFragment's view was touched.
 */
public interface OnFragmentTouched {
	void onTouched(SlidingFragment fragment, float x, float y);
}
