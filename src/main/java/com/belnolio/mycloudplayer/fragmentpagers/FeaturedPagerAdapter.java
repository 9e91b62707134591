/*
 * Serves a fixed list of fragments as pager pages, where position i maps to fragments[i] and
 * titles[i]. Both lists must therefore share length and order. The page count follows the
 * fragments list alone, and the lists are kept by reference, not copied.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of a tabbed screen, each with its tab title.
 */
public class FeaturedPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments;
	private final List<String> titles;

	public FeaturedPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
