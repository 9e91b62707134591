package com.belnolio.mycloudplayer.fragmentstemplates;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentpagers.FeaturedPagerAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.GroupsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Vector;

/**
 * A list screen, or a tabbed screen of lists, that can be searched with the title bar's find field
 * and sorted with its sort button. On a tabbed screen both act on the page shown.
 */
public class FindFragment extends SlidingFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public List<String> titles = new Vector<>();
	public ViewPager mViewPager;
	public TabLayout tabsNew;
	public FeaturedPagerAdapter mPagerAdapter;
	public int selTab = 0;
	public boolean filterWasVisible = false;

	/** The list the find field and the sort button act on: the page shown, or this screen. */
	public Fragment getTarget() {
		// If the pager has fewer pages than the current index, e.g. before it is filled, this
		// screen is used instead.
		if (mPagerAdapter != null && mViewPager != null && mPagerAdapter.getCount() > mViewPager.getCurrentItem())
			return mPagerAdapter.getItem(mViewPager.getCurrentItem());
		return this;
	}

	/** Points the title bar's find field at this screen's lists. */
	public void setupEdtFindListeners() {
		activity.edtFind = (SearchView) activity.findViewById(R.id.edtFind);
		// Layouts without a find field skip all of this.
		if (activity.edtFind == null) return;
		activity.edtFind.setVisibility(View.GONE);
		activity.edtFind.setQueryHint(getString(R.string.find_in_results_hint));
		activity.edtFind.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				find(s);
				// Returning false also lets the SearchView run its default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				find(s);
				return false;
			}
		});
		activity.edtFind.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// When the field loses focus it closes, and the find button is shown again as the
				// list allows.
				if (!hasFocus) {
					activity.edtFind.setVisibility(View.GONE);
					setupFind(true);
				}
			}
		});
	}

	private void find(String s) {
		// An empty query is not passed on.
		if (s.length() == 0) return;
		Fragment f = getTarget();
		// Only these list types can be searched; for any other target the query does nothing.
		// TracksListFragment can be sorted but not searched.
		if (f instanceof TracksFragment) ((TracksFragment) f).findTrack(s);
		else if (f instanceof LocalFragment) ((LocalFragment) f).findTrack(s);
		else if (f instanceof SetsFragment) ((SetsFragment) f).findSet(s);
		else if (f instanceof UsersFragment) ((UsersFragment) f).findUser(s);
		else if (f instanceof GroupsFragment) ((GroupsFragment) f).findGroup(s);
	}

	/** Shows or hides the title bar's find button, as far as the list shown can be searched. */
	public void setupFind(boolean show) {
		if (activity.ibFind == null) return;
		Fragment f = getTarget();
		// Lists with their own toggle decide for themselves. LocalFragment always shows the
		// button; any other list hides it.
		if (!show) activity.ibFind.setVisibility(View.GONE);
		else if (f instanceof TracksFragment) ((TracksFragment) f).toggleFind(activity.ibFind);
		else if (f instanceof SetsFragment) ((SetsFragment) f).toggleFind(activity.ibFind);
		else if (f instanceof UsersFragment) ((UsersFragment) f).toggleFind(activity.ibFind);
		else if (f instanceof GroupsFragment) ((GroupsFragment) f).toggleFind(activity.ibFind);
		else activity.ibFind.setVisibility(f instanceof LocalFragment ? View.VISIBLE : View.GONE);
	}

	/** Opens the find field in place of the find button. */
	public void showFind(View v) {
		if (activity.edtFind == null) return;
		v.setVisibility(View.GONE);
		activity.edtFind.setVisibility(View.VISIBLE);
		// The field is expanded so typing can start at once.
		activity.edtFind.setIconified(false);
		activity.edtFind.requestFocus();
	}

	/** The sort button: the sort choices of the list shown. */
	@Override
	public void onClick(View v) {
		Fragment f = getTarget();
		if (f instanceof TracksFragment) ((TracksFragment) f).openPopup(v, activity);
		else if (f instanceof TracksListFragment) ((TracksListFragment) f).openPopup(v, activity);
		else if (f instanceof SetsFragment) ((SetsFragment) f).openPopup(v, activity);
		else if (f instanceof UsersFragment) ((UsersFragment) f).openPopup(v, activity);
		else if (f instanceof GroupsFragment) ((GroupsFragment) f).openPopup(v, activity);
	}

	/** Loads the banner of this screen's layout when ads are shown. */
	public void setAdView() {
		// v is this screen's root view; layouts without a banner skip ads.
		AdView adViewBanner = (AdView) v.findViewById(R.id.adViewBanner);
		if (adViewBanner == null) return;
		// With ads off the banner is set to GONE, so it takes no space.
		if (!mcpVars.showAds()) {
			adViewBanner.setVisibility(View.GONE);
			return;
		}
		adViewBanner.loadAd(new AdRequest.Builder().build());
		adViewBanner.setVisibility(View.VISIBLE);
	}

	/** Called by the list adapters as their list scrolls. */
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/** Remembers the tab for the next visit and shows the find button as the page allows. */
	@Override
	public void onPageSelected(int position) {
		selTab = position;
		// The key is the runtime class name plus "_tab", so each screen class keeps its own tab,
		// while instances of the same class share it.
		activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit()
				.putInt(getClass().getSimpleName() + "_tab", position).apply();
		// The new page may differ in whether it can be searched.
		setupFind(true);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
