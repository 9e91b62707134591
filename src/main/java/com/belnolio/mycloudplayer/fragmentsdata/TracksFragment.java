/*
 * Shows a scrollable list of tracks for one listing type and value taken from the fragment
 * arguments, with a search box for search listings, a track-length filter panel, sort options, a
 * context menu and floating play-all and enqueue-all buttons. GetData loads the first page, from
 * the HTTP cache when an entry exists and otherwise through getTracksByIdAndName, keeps it in
 * results and hands it to BindData, which filters by length and binds the adapter. The scroll
 * listener starts GetMoreData near the end of the list, and it appends each page to results, using
 * itemsCount or currentPage as the paging position. Sorting and the length filter both rebuild the
 * adapter data from results, so results must keep every loaded track. flag_loading and
 * no_more_results guard paging, and shared activity controls are reached through
 * SlidingFragment.activity and restored in onDestroy.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.TrackAdapterRV;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksGenericFragment;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.JsonUtils;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.MusicRetriever;
import com.belnolio.mycloudplayer.utils.MyCloudCastHelper;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.RangeSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe layout's refresh listener, so a pull-down calls onRefresh, which
 * restarts the first-page load without the cache.
 */
public class TracksFragment extends TracksGenericFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Request code that onActivityResult checks before it reads recognizer results into the search
	 * box.
	 */
	public static final int RESULT_SPEECH = 1;
	
	/**
	 * Its data array is replaced rather than edited in place by both BindData overloads,
	 * GetMoreData and onRefresh; onResume picks it up again from the list when the view already
	 * has one.
	 */
	public TrackAdapterRV adapterT;
	public AutoCompleteTextView edtSearch;
	public RecyclerView gv;	
	public ArrayAdapter<String> recentAdapter;
	
	public RangeSeekBar<Integer> rbLength;
	public TextView tvLengthMin, tvLengthMax;
	public LinearLayout llLengthFilter;
	
	/**
	 * Holds the unfiltered, unsorted tracks including any "shuffle all" row; GetMoreData appends
	 * to it, and BindData() and the filter listener rebuild the shown list from it.
	 */
	public JSONArray results; //last loaded results, kept for length filtering and sorting

	public DividerItemDecoration decoration;
	public LinearLayoutManager mLayoutManager;
	public MusicRetriever mRetriever;
	
	public View rlSearch;
	public TextView tv;
	/**
	 * ttype selects the data source in getTracksByIdAndName and the paging call in GetMoreData;
	 * tvalue is its parameter, and it is replaced by the search text on each search.
	 */
	public String ttype, tvalue, tusername, ttitle;
	/**
	 * Only one first-page load runs at a time: each new GetData cancels the one stored here.
	 */
	public GetData async;
	public GetMoreData asyncM;
	/**
	 * Passed to the search calls and built into the cache key, so track and mix results for the
	 * same query are cached apart.
	 */
	public boolean mix = false;
	/**
	 * First visible position from the previous scroll event; comparing it with the current one
	 * tells the scroll direction.
	 */
	public int myLastVisiblePos = 0;
	public View ibFind;
	/**
	 * While true, moveViewFrame does nothing, so scrolling moves the filter panel only while the
	 * user has it open.
	 */
	public boolean isLenghtFilterHidden = true;
	/**
	 * Chosen at random as 7, 8 or 9 in initView; it picks the single showcase hint this instance
	 * may show.
	 */
	public int scType = 0;  //showcase type
	public boolean thumbSCShown = false;
	
	//pagination
    public int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Reset to 1 by GetData and raised by BindData and by each GetMoreData completion; play
     * history pages by this number instead of by offset.
     */
    public int currentPage = 1;
    /**
     * Offset of the next page requested by GetMoreData, counting loaded tracks without the
     * "shuffle all" row.
     */
    public int itemsCount = 0;
    /**
     * Set when a page comes back empty; the scroll listener asks for no more pages once it is
     * true.
     */
    public boolean no_more_results = false;
    /**
     * True while a GetMoreData task runs, so scroll events during the load do not start a second
     * one.
     */
    public boolean flag_loading; 
    /**
     * 60 * 60 * 1000 * 2 = 7,200,000 ms; a maximum at this value means no upper length limit.
     */
    public static final int cMaxLength = 60 * 60 * 1000 * 2; //2 hours
    /**
     * Current filter range in milliseconds, written by the range bar listener and read by
     * applyLengthFilter.
     */
    public int minLength = 0, maxLength = cMaxLength; 
    
    public int findPos = 0; //position to start the next search from
    
    public JSONObject stats = null; //tracks statistics for own profile
    
    /**
     * JSON field name SortTracks compares on; it stays empty until a sort option is picked.
     */
    public String orderBy = "";
    /**
     * For titles true gives A to Z; for numeric fields true puts the larger values first.
     */
    public boolean orderAsc = true;

    /**
     * Loaded on first use in moveViewFrame and then reused.
     */
    public Animation inV, outV;
    
    public SharedPreferences settings;
    /**
     * Scroll position of this listing: first visible item and its top offset in pixels, read in
     * initView and written in onPause.
     */
    public int index = -1, top = 0;
    /**
     * Flipped each time moveViewFrame animates, so it always tells whether the last move hid the
     * panel.
     */
    public boolean isViewUp = false;
    public SwipeRefreshLayout swipeLayout;
    
    /**
     * Layout mode: -1 means read the "RenderMode" setting (default 1); 1 is a list with dividers,
     * and 2, 3 and 4 are grids with 1, 2 and 3 columns.
     */
    public int renderMode = -1; 

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null){
			Utils.l("im back");
		}
		// Needed for onCreateOptionsMenu to be called, which puts the sort menu in place.
		setHasOptionsMenu(true);       
    } 	
	
	@Override
	public void onResume() {
		// Fields are refreshed from the arguments on every resume; initView reads them too, but it
		// runs earlier, from onViewCreated.
		ttype = getArguments().getString("type");
		tvalue = getArguments().getString("value");
		tusername = getArguments().getString("username");
		ttitle = getArguments().getString("title");
		if (getArguments().containsKey("mix")){
			mix = getArguments().getBoolean("mix");
		}
		// These listing types get no length filter and the filter button is hidden; all others show
		// the filter button on each resume and add the filter panel once.
		if (mix || "top_tracks".equals(ttype) || "featured".equals(ttype) ||
			"featured_mixes".equals(ttype) || "recent".equals(ttype) || "trending".equals(ttype)){
			SlidingFragment.activity.btnSaveSet.setVisibility(View.GONE);
		}else{
			addLengthFilter();
		}  		
		// Takes back the adapter the list already shows, so later changes to adapterT reach the
		// displayed data.
		if (gv.getAdapter() != null) adapterT = (TrackAdapterRV) gv.getAdapter();		
		super.onResume();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is kept in v; initView and the other methods do all their view lookups through
		// it.
		v = inflater.inflate(R.layout.list_r, container, false);	
		if (savedInstanceState != null){
			Utils.l("im back");
		}		
		
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}      
	
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initView runs before the superclass call, so the list, swipe layout and buttons exist by
		// the time that call runs.
		initView();
		super.onViewCreated(view, savedInstanceState);
	}	
	
	/**
	 * Builds the whole screen: reads settings and arguments, sets up the floating menu, layout
	 * manager, scroll paging and hiding, the search or plain layout, the first data load and the
	 * floating button actions.
	 */
	private  void initView() {
		settings = SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", 0);
		mcpVars.streamShowReposts = settings.getBoolean("streamShowReposts", true);
		// The key joins type, value and username, so each listing and user keeps its own position;
		// the field's current value is the default.
		index = settings.getInt("index_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), index);
		top = settings.getInt("top_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), top);
		
		gv = (RecyclerView) v.findViewById(R.id.list);
		// Lets long presses on the list open the menu built in onCreateContextMenu.
		registerForContextMenu(gv);	
		
		fam  = v.findViewById(R.id.fam);
		fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
		
		// The dimmed backdrop behind the floating menu follows the menu: shown when it expands,
		// hidden when it collapses.
		fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			  @Override
			  public void onMenuCollapsed() {
				  Animation out = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_down_d);
				  Utils.hide(v.findViewById(R.id.fam_bg), out);			    
			  }
			  @Override
			  public void onMenuExpanded() {
				  Animation in = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_down);
				  Utils.show(v.findViewById(R.id.fam_bg), in);			  
			  }
		});
		
		// Tapping the backdrop hides it and collapses the menu, the same as a tap outside it.
		v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Animation out = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_down_d);
				Utils.hide(view.findViewById(R.id.fam_bg), out);
				fam_m.collapse();
			}			
		});		

		this.ttype = getArguments().getString("type");
		tvalue = getArguments().getString("value");	
		tusername = getArguments().getString("username");	
		ttitle = getArguments().getString("title");	
		if (getArguments().containsKey("mix")){
			mix = getArguments().getBoolean("mix");
		}
				
		// The swipe layout goes both to the superclass and to swipeLayout, which the load tasks
		// use to show and hide the spinner.
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(this);
		
		setupEdtFindListeners();

		setupFind(true);
		// nextInt(3) yields 0 to 2, so scType is 7, 8 or 9.
		scType = new Random().nextInt(3) + 7;

		if (ttitle != null && ttitle.trim().length() > 0) setTitle(ttitle);
		
		// Used only by GetData for the "local" type, to read music from the device's media store.
		mRetriever = new MusicRetriever(SlidingFragment.activity.getContentResolver(), SlidingFragment.activity);

		//prepare layout for data:
		if (renderMode == -1){
			renderMode = settings.getInt("RenderMode", 1);
		}
		// Any stored value other than 2, 3 or 4 falls through to a plain list.
		if (renderMode == 2){
			mLayoutManager = new GridLayoutManager(getActivity(), 1);
		}else if (renderMode == 3){
			mLayoutManager = new GridLayoutManager(getActivity(), 2);
		}else if (renderMode == 4){
			mLayoutManager = new GridLayoutManager(getActivity(), 3);
		}else{
			mLayoutManager = new LinearLayoutManager(getActivity());
		}
		gv.setLayoutManager(mLayoutManager);		
		
		// One decoration instance is kept so removeItemDecoration can remove the same object that
		// was added; only list mode shows dividers.
		if (decoration == null) decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		if (renderMode == 1){
			gv.addItemDecoration(decoration);
		}else{
			gv.removeItemDecoration(decoration);
		}		
		
		SlidingFragment.activity.isSearchUp = false;		
		// Each scroll event may start the next page load and also hides or shows the controls by
		// direction.
		gv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // An empty list is neither paged nor used for direction changes.
                    if (totalItemCount == 0) return;
                    // Example: 20 items, 8 on screen, first visible at 12: 8 + 12 = 20 >= 20, so
                    // the next page loads; lists of 5 or fewer items never page.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount &&
                    		totalItemCount > 5 && !flag_loading && !no_more_results) {
                        // Set before the task starts; GetMoreData.onPostExecute clears it again.
                        flag_loading = true;
                        asyncM = new GetMoreData();
                        asyncM.execute(ttype, tvalue);
                    }
                    
                	
                    // Direction comes from the first visible position, not from dy, so scrolling
                    // inside one row changes nothing.
                    if (pastVisiblesItems > myLastVisiblePos){ //scroll down
                    	SlidingFragment.activity.hideControls(true, false, true);
                    	SlidingFragment.activity.moveViewFrame(rlSearch, true);
                    	moveViewFrame(llLengthFilter, true);
                    	
                    	if(fam_m.isExpanded()) fam_m.collapse();
                		Animation out = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_down_d);
                		Utils.hide(fam, out);
                    }else if (pastVisiblesItems < myLastVisiblePos){ //scroll up
                    	SlidingFragment.activity.hideControls(false, true, true);
                    	// With glassEnable set, the search bar and filter panel stay hidden after
                    	// an upward scroll.
                    	if (!mcpVars.glassEnable){
                    		SlidingFragment.activity.moveViewFrame(rlSearch, false);
                    		moveViewFrame(llLengthFilter, false);
                    	}

                    	if(fam_m.isExpanded()) fam_m.collapse();
                		Animation in = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_down);
                		Utils.show(fam, in);
                			                    	
       	               // The track-info hint for scType 7 shows at most once per instance, only on
       	               // an upward scroll, while this fragment is visible, 600 ms later.
       	               if(!thumbSCShown && scType == 7 && mcpVars.showShowCase(7) && getUserVisibleHint()){		                 
	                	    thumbSCShown = true;
	                	    new Handler().postDelayed(new Runnable() {
	      		               @Override
	      		               public void run() {       		                      		                   
	      		                   SlidingFragment.activity.addShowCase(SlidingFragment.activity.ivThumbS, R.string.sc_track_info, R.string.sc_track_info_descr, null, 7);
	      		               }
	       		        }, 600);
		               }
                    }
                    // Saved for the next event's direction check.
                    myLastVisiblePos = pastVisiblesItems;

                }
            }
		);		
		tv = (TextView)v.findViewById(R.id.tvNoData);	
		
		SlidingFragment.activity.btnSort.setVisibility(View.VISIBLE);
		
		// Search listings show the search bar and load either the passed query or the latest
		// history entry; all other listings hide the bar and load their type directly.
		if (ttype != null && (ttype.equals("search") || ttype.equals("search_hs"))){
			//this is for search activity padding
			gv.setPadding(0, Utils.dpToPixel(96, SlidingFragment.activity) , 0, Utils.dpToPixel(8, SlidingFragment.activity));
			
			rlSearch = v.findViewById(R.id.rlSearch);
 			
			if (!mcpVars.glassEnable){
				if (mcpVars.isHoloDark){
					rlSearch.setBackgroundColor(this.getResources().getColor(R.color.background_material_dark) );
				}else{
					rlSearch.setBackgroundColor(this.getResources().getColor(R.color.background_material_light) );
				}
			}
			setupSearchUI();

			
			// An adapter that survived view recreation is bound again before any new search
			// starts.
			if (adapterT != null && adapterT.data.length() > 0){
				BindData(adapterT.data);					
			}			
						
				// An "extra" argument fills the box and searches it at once; without it the first
				// history entry is searched again, if there is one.
				if (getArguments().containsKey("extra")) {
					tvalue = (String) getArguments().getString("extra");
					edtSearch.setText(tvalue);

					if (async != null) async.cancel(true);		
					async = new GetData(); 
					async.execute(this.ttype, tvalue);
				}else{					
					if (recentAdapter.getCount() > 0){
						if (async != null) async.cancel(true);		
						async = new GetData(); 
						async.execute(this.ttype, recentAdapter.getItem(0));
					}
				}
		}else if(ttype != null ){
			// A "padding" argument gives a 56 dp top inset instead of 48 dp.
			if (getArguments().containsKey("padding")){
				gv.setPadding(0, Utils.dpToPixel(56, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
			}else{
				gv.setPadding(0, Utils.dpToPixel(48, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
			}

			v.findViewById(R.id.rlSearch).setVisibility(View.GONE);			
			
			// Existing data is shown again; only an empty or missing adapter triggers a load.
			if (adapterT != null && adapterT.data.length() != 0){
				BindData(adapterT.data);
			}else{			
				if (async != null) async.cancel(true);		
				async = new GetData(); 
				async.execute(this.ttype, tvalue);
			}	
		}
		// On the stream, the activity's help button turns into a reposts toggle: full opacity
		// while reposts are shown, half when not; onDestroy puts it back.
		if ("mystream".equals(ttype)){
				SlidingFragment.activity.ibHelp.setText(R.string.ic_reposts);
				if (getUserVisibleHint())SlidingFragment.activity.ibHelp.setVisibility(View.VISIBLE);
				SlidingFragment.activity.ibHelp.setTypeface(mcpVars.cuIcons);
				SlidingFragment.activity.ibHelp.setAlpha(mcpVars.streamShowReposts ? 1 : 0.5f);
				SlidingFragment.activity.ibHelp.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						toggleReposts();
						SlidingFragment.activity.ibHelp.setAlpha(mcpVars.streamShowReposts ? 1 : 0.5f);
					}				
				});
		}
		
		// On light, non-flat themes both icons are darkened with a multiply filter.
		Drawable playAll = getResources().getDrawable(R.drawable.ic_av_play_arrow);
		Drawable enqueueAll = getResources().getDrawable(R.drawable.ic_av_playlist_add);
		if (!mcpVars.isHoloDark  && !mcpVars.isFlat){
			playAll.setColorFilter(0xDE000000,PorterDuff.Mode.MULTIPLY);
			enqueueAll.setColorFilter(0xDE000000,PorterDuff.Mode.MULTIPLY);
		}
		((FloatingActionButton)v.findViewById(R.id.action_play_all)).setIconDrawable(playAll);
		((FloatingActionButton)v.findViewById(R.id.action_enqueue_all)).setIconDrawable(enqueueAll);
		
		((FloatingActionButton)v.findViewById(R.id.action_play_all)).setSize(FloatingActionButton.SIZE_MINI);
		((FloatingActionButton)v.findViewById(R.id.action_enqueue_all)).setSize(FloatingActionButton.SIZE_MINI);

		// The same vibrant color is used for both mini buttons and the main menu button.
		int fab = Utils.getVibrantColor(SlidingFragment.activity);
		
		((FloatingActionButton)v.findViewById(R.id.action_enqueue_all)).setColorNormal(fab);
		((FloatingActionButton)v.findViewById(R.id.action_play_all)).setColorNormal(fab);
		fam_m.setAddButtonColorNormal(fab);
		fam_m.setAddButtonPlusColor(getResources().getColor(!mcpVars.isHoloDark  && !mcpVars.isFlat ? R.color.primary_item_text_w : R.color.primary_item_text));
		
		v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				FloatingActionsMenu fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
				fam_m.collapse();//collapse the menu
				
				// On own favorites or reposts that start with a "shuffle all" row, the row is
				// removed before playing, so playback starts at the first real track.
				if (startsWithShuffleRow(adapterT.data) && ("myfavorites".equals(ttype) || ("favorites".equals(ttype) && tvalue.equals(Luser.getId())) || 
					"myreposts".equals(ttype) || ("reposts".equals(ttype) && tvalue.equals(Luser.getId()) && selectedIndex == 0)) )
				{
					SlidingFragment.activity.playAll(0, Utils.remove(adapterT.data, 0));
				}else{	
					SlidingFragment.activity.playAll(0, adapterT.data);
				}
			}			
		});
		
		v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				FloatingActionsMenu fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
				fam_m.collapse();//collapse the menu
				// Enqueues the adapter's current data, that is, the filtered and possibly sorted
				// list.
				EnqueueAll(adapterT.data);
			}			
		});
	
		// Only scType 8 leads to a hint from here; 7 and 9 are shown from the scroll listener and
		// BindData.
		showShowCase();
	}
	
	/**
	 * Does nothing while the filter panel is closed or when the panel is already in the requested
	 * state. Example: isViewUp false and hide true hides it and sets isViewUp true; a second hide
	 * call then returns at once.
	 */
	private void moveViewFrame(View v, boolean hide){
		if (this.isViewUp == hide || isLenghtFilterHidden) return;
		
		if (v == null) return;
		
		if (this.outV == null) this.outV = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_up_ab);
		if (this.inV == null) this.inV = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_up);
		
		if (hide){
			Utils.hide(v, outV);
		}else{
			Utils.show(v, inV);
		}
		this.isViewUp = !this.isViewUp;
	}
	
	/**
	 * Starts a search with the box's text, cancelling any running load, then hides the keyboard
	 * and the suggestion list.
	 */
	private void searchTracks(){
		tvalue = edtSearch.getText().toString();
		if (async != null) async.cancel(true);		
		async = new GetData(); 
		async.execute(ttype, tvalue);
		
		InputMethodManager imm = (InputMethodManager) SlidingFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		
		edtSearch.dismissDropDown();
	}	

	/**
	 * Finds the search box, fills the history adapter and wires taps, typing, suggestion picks and
	 * Enter to searches.
	 */
	private void setupSearchUI(){
		edtSearch = (AutoCompleteTextView)v.findViewById(R.id.edtSearch);
		
		edtSearch.setHint(getString(R.string.tracks_search_hint));
		
		tv.setVisibility(View.GONE);
		
		recentAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		
		// One of four stored histories is loaded, chosen by mix and by whether the type is
		// "search_hs"; the list is also kept in the matching mcpVars field.
		if (mix){
			if ("search_hs".equals(ttype)){
				mcpVars.MixesSearchHistoryHT = Utils.LoadSearchHistory("mixSearchHistoryHT", SlidingFragment.activity);
				for (String ro: mcpVars.MixesSearchHistoryHT) {
					recentAdapter.add(ro);
				}
			}else{
				mcpVars.MixesSearchHistory = Utils.LoadSearchHistory("mixSearchHistory", SlidingFragment.activity);
				for (String ro: mcpVars.MixesSearchHistory) {
					recentAdapter.add(ro);
				}
			}
		}else{
			if ("search_hs".equals(ttype)){
				mcpVars.TracksSearchHistoryHT = Utils.LoadSearchHistory("trackSearchHistoryHT", SlidingFragment.activity);
				for (String ro: mcpVars.TracksSearchHistoryHT) {
					recentAdapter.add(ro);
				}
			}else{
				mcpVars.TracksSearchHistory = Utils.LoadSearchHistory("trackSearchHistory", SlidingFragment.activity);
				for (String ro: mcpVars.TracksSearchHistory) {
					recentAdapter.add(ro);
				}
			}
		}
		
		edtSearch.setAdapter(recentAdapter);
		
		edtSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A tap on an empty box shows the history list again, since suggestions may have
				// replaced the adapter.
				if (edtSearch.getText().length() == 0){
					edtSearch.setAdapter(recentAdapter);
					edtSearch.showDropDown();
				}
			}			
		});	
		
		edtSearch.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int start2, int before)
			{			
				// The fourth parameter, named before here, is the platform's count of characters
				// just added. Typing one character at a time past two characters fetches
				// suggestions (e.g. the third letter: length 3, count 1); pasting text or shorter
				// text shows history instead.
				if (s.length() > 2 && before < 2){
					new GetSuggestions().execute(edtSearch.getText().toString());
				}else{
	            	// The history drop-down needs a live activity window.
	            	if (getActivity() == null || getActivity().isFinishing()) return;
					
	            	try{
		            	edtSearch.setAdapter(recentAdapter);
		            	edtSearch.showDropDown();	            	
	            	}catch(Exception ex){
	            		ex.printStackTrace();
	            	}
				}
			}
			@Override
			public void afterTextChanged(final Editable arg0) {}
			@Override
			public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {}
		});
		edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// By the time this runs the box holds the picked entry, and searchTracks reads it
				// from there.
				searchTracks();
			}			
		});
		
		
		edtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				//If the keyevent is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				          (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchTracks();
				}
				// Returning false lets the key event go on to the view's normal handling even
				// after a search starts.
				return false;
			}
		});
		
		rlSearch.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Shows the filter button and, once per view, builds the length filter panel with its range
	 * bar, adds it above the list's container and wires the button to open and close it.
	 */
	private void addLengthFilter(){
		// Superclass field, set whenever this listing uses the filter.
		filterWasVisible = true;
		SlidingFragment.activity.btnSaveSet.setText(R.string.ic_filter);	
		SlidingFragment.activity.btnSaveSet.setVisibility(View.VISIBLE);	
		ViewGroup root = (ViewGroup) v;
		// The panel is kept across resumes while it still sits in the current view.
		if (llLengthFilter != null && llLengthFilter.getParent() == v.findViewById(R.id.swipe_container).getParent()) return;
		// Inflated against the root only for layout params; it is attached to the swipe
		// container's parent later.
		llLengthFilter = (LinearLayout) LayoutInflater.from(SlidingFragment.activity).inflate(R.layout.length_filter, root, false);
		if (mcpVars.enableTinting){
			llLengthFilter.setBackgroundColor(Utils.getVibrantColor(SlidingFragment.activity)); 
		}else{
			llLengthFilter.setBackgroundColor(mcpVars.isHoloDark ? (int)0xC0000000 : (int)0xC0FFFFFF);
		}
		// Child 1 of the layout holds the minimum and maximum labels; these lookups must run
		// before the range bar is inserted at index 1.
		tvLengthMin = (TextView)((LinearLayout)llLengthFilter.getChildAt(1)).getChildAt(0);
		tvLengthMax = (TextView)((LinearLayout)llLengthFilter.getChildAt(1)).getChildAt(1);
		if (mcpVars.isFlat){
			((TextView)llLengthFilter.getChildAt(0)).setTextColor(0xEEFFFFFF);
			tvLengthMin.setTextColor(0xEEFFFFFF);
			tvLengthMax.setTextColor(0xEEFFFFFF);
		}
		
		//the bar works on square roots of milliseconds for better accuracy on short lengths
		rbLength = new RangeSeekBar<Integer>(0, (int)Math.sqrt(cMaxLength), SlidingFragment.activity);
		rbLength.setNotifyWhileDragging(true);
		
		rbLength.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){
			@Override
			public void onRangeSeekBarValuesChanged(final RangeSeekBar<?> bar, Integer minValue, final Integer maxValue) {
				// Squaring turns thumb positions back into milliseconds: a thumb at 300 gives
				// 90,000 ms, that is 1:30.
				minLength = minValue.intValue()*minValue.intValue();//millis
				maxLength = maxValue.intValue()*maxValue.intValue();
				// Anything within 15 s of two hours counts as no limit, so the right end
				// (7,198,489 >= 7,185,000) becomes cMaxLength.
				if (maxLength >= cMaxLength-15*1000) maxLength = cMaxLength;
				// Minimums up to 2 s are shown as not set, though the filter still applies them.
				if (minLength > 2*1000){
					tvLengthMin.setText(Utils.milliSecondsToTimer(minLength));
				}else{
					tvLengthMin.setText(R.string.not_set);
				}
				if (maxLength < cMaxLength){ 
					tvLengthMax.setText(Utils.milliSecondsToTimer(maxLength));					
				}else{
					tvLengthMax.setText(R.string.not_set);
				}				
				//rebind only when dragging stops
				if (!bar.mIsDragging && results != null) BindData(results);				
			}			
		});
		// Opens or closes the panel; the hidden flag is read from the panel's visibility right
		// after toggleView.
		SlidingFragment.activity.btnSaveSet.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				Utils.toggleView(llLengthFilter, R.anim.in_animation_up, R.anim.out_animation_up);
				isLenghtFilterHidden = (llLengthFilter.getVisibility() == View.GONE);
				// From Lollipop on, the tab bar (or the title bar's parent when there are no tabs)
				// drops its elevation while the panel is open and gets 8 dp back when it closes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					View v2 = SlidingFragment.activity.findViewById(R.id.tabs);
					if (v2 == null){
						v2 = (View)SlidingFragment.activity.findViewById(R.id.llTitleBackFill).getParent();
					}
					if (llLengthFilter.getVisibility() == View.VISIBLE){
						v2.setElevation(0);
					}else{
						v2.setElevation(Utils.dpToPixel(8, SlidingFragment.activity));
					}
				}
			}			
		});				
		llLengthFilter.setClipChildren(false);
		int paddingFilter = Utils.dpToPixel(8, SlidingFragment.activity);
		        
		// The 56 dp top padding keeps the bar's content below the title area.
		llLengthFilter.setPadding(paddingFilter, Utils.dpToPixel(56, SlidingFragment.activity), paddingFilter, paddingFilter);        
		llLengthFilter.addView(rbLength, 1);
		// Starts closed, matching isLenghtFilterHidden being true.
		llLengthFilter.setVisibility(View.GONE);		
		((ViewGroup)v.findViewById(R.id.swipe_container).getParent()).addView(llLengthFilter);
	}
	
	/**
	 * Returns a new array with tracks whose duration is at least minLength and at most maxLength,
	 * where a maximum of cMaxLength means no upper limit; null entries are skipped. Entries
	 * without "duration" count as 0, so the "shuffle all" row drops out once a minimum is set.
	 * Example: range 60,000 to 300,000 keeps a 240,000 ms track and drops a 30,000 ms one.
	 */
	private JSONArray applyLengthFilter(final JSONArray results){
		final JSONArray newR = new JSONArray();
		int dur = 0;
		for (int i = 0; i < results.length(); i++){
			JSONObject obj = results.optJSONObject(i);
			if (obj != null){
				dur = obj.optInt("duration", 0);
				if (dur >= minLength){
					if (obj.optInt("duration", 0) <= maxLength || maxLength == cMaxLength){
						newR.put(obj);
					}
				}	
			}
		}
		return newR;
	}
	
	/**
	 * The "shuffle all" row is the only entry built without an "id"; a null or empty array gives
	 * false.
	 */
	private static boolean startsWithShuffleRow(final JSONArray arr){
		JSONObject first = arr == null ? null : arr.optJSONObject(0);
		return first != null && !first.has("id");
	}
	
	/**
	 * Maps a listing type to the call that loads its first page, passing value as the user, query,
	 * genre, tag or id; offset 0 asks for the start. A null type loads the signed-in user's likes,
	 * and any unlisted type loads likes for value. The comma test comes before "top_tracks", so a
	 * list like "12,34" is treated as track ids. "myset" and "json" parse value as an int and
	 * throw NumberFormatException on other text; "playlist" returns the tracks of the first
	 * playlist returned.
	 */
	public static JSONArray getTracksByIdAndName(final String val, final String value, final Context context, boolean mix) throws IOException {
		if (val == null){
			return Sc.getLikesJson(Luser.getId(), 0);
		}else if (val.equals("search")){
			return Sc.searchTracksJson(value, context, mix);
		}else if (val.equals("search_hs")){
			return Sc.searchTracksHearThisJson(value, context, mix);
		}else if (val.equals("cache")){
			return Sc.getCachedPlayList(context);
		}else if (val.equals("download")){
			Utils.getMusicPathFromPrefs(context);
			return Sc.getDownloadedPlayList();
		}else if (val.equals("tracks")){
			return Sc.getTracksJson(value, 0);
		}else if (val.equals("reposts")){
			return Sc.getRepostsJson(value, 0);
		}else if (val.equals("favorites")){
			return Sc.getLikesJson(value, 0);
		}else if (val.equals("mystream")){
			return Sc.getStream();
		}else if (val.equals("mytracks")){
			return Sc.getTracksJson(Luser.getId(), 0);
		}else if (val.equals("myreposts")){
			return Sc.getRepostsJson(Luser.getId(), 0);
		}else if (val.equals("myfavorites")){
			return Sc.getLikesJson(Luser.getId(), 0);
		}else if (val.equals("related")){
			return Sc.getRelatedTracks(value, 0);
		}else if (val.equals("genre")){
			return Sc.getGenreTracks(value, 0);
		}else if (val.equals("tag")){
			return Sc.getTagTracks(value, 0);
		}else if (val.equals("featured")){
			return Sc.getFeatured("f", "");
		}else if (val.equals("featured_mixes")){
			return Sc.getFeatured("fm", "");
		}else if (val.equals("new_for_you")){
			return Sc.getNewForYou(0);
		}else if (val.equals("recommended")){
			return Sc.getScRecommended(0);
		}else if (val.equals("trending")){
			return Sc.getFeatured("t", "");
		}else if (val.equals("recent")){
			return Sc.getFeatured("r", "");		
		}else if (val.equals("playhistory")){
			return Sc.getHistory(Luser.getMcpToken(), "p", 1);
		}else if (val.equals("playlist")){
			return Sc.getPlayListJson(value).optJSONObject(0).optJSONArray("tracks");
		}else if (val.equals("myset")){
			return Sc.getSetJson(Integer.parseInt(value));
		}else if (val.equals("radio")){
			return Sc.getStation(value);
		}else if (val.equals("json")){
			return Sc.getSetJson(Integer.parseInt(value));
		}else if (val.split(",").length > 1){ //comma separated list of track ids
			return Sc.getTracksByIds(val);
		}else if (val.equals("top_tracks")){
			return Sc.GATopTracks(value);
		}else{
			return Sc.getLikesJson(value, 0);
		}		
	}
	
	/**
	 * Loads the first page for (type, value[, extra]) in the background; a third argument of any
	 * value skips the cache read.
	 */
	private class GetData extends AsyncTask<String, Void, JSONArray> {
		@Override
		public JSONArray doInBackground(String... sargs) {
			JSONArray results = new JSONArray();
			// A non-empty value becomes the current tvalue, so later pages and refreshes use it.
			if (sargs[1] != null && sargs[1].length() > 0){
				tvalue = sargs[1];
			}
			//a third argument forces a reload without the cache
			if (sargs.length < 3 && !sargs[0].equals("radio")){
				// Example key: type "genre", value "rock", mix false gives "t_genre-rock-false".
				// "radio" is never read from the cache.
				results = HttpCache.readFromCacheJArray(SlidingFragment.activity, "t_"+sargs[0]+"-"+sargs[1]+"-"+mix);
			}
				try {
					if (sargs[0].equals("mytracks")){
						// Play stats are fetched for own tracks even on a cache hit, since
						// BindData shows them from stats.
						stats = Sc.getStats();
					}
					Sc.logAnalyticsEvent(SlidingFragment.activity, sargs[0], mix ? "mix" : "tracks", sargs[1]);
	
					// A cache hit returns at once and skips the cache write below.
					if (results.length() > 0){
						return results;
					}else{
						if (sargs[0].equals("local")){
							// "local" reads music rows (IS_MUSIC = 1) from external storage
							// instead of a network listing.
							ArrayList<JSONObject> al = mRetriever.getLocalMediaArray(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									MediaStore.Audio.Media.IS_MUSIC + " = 1",
									null, null);
							results = Utils.listToArray(al);
						}else{
							results = Sc.removeNonStreamableTracksJArray(TracksFragment.getTracksByIdAndName(sargs[0], sargs[1], SlidingFragment.activity, mix));
						}
						// Only fresh loads are written to the cache, after tracks that cannot be
						// streamed are removed.
						HttpCache.writeToCacheJArray(SlidingFragment.activity, "t_"+sargs[0]+"-"+sargs[1]+"-"+mix, results);
					}
				} catch (Exception e) {
					// On failure the results gathered so far are returned, which shows the
					// empty-list text when nothing was loaded.
					e.printStackTrace();
				}
			return results;			
		}
		
		@Override
		public void onPreExecute() {
			  // The spinner is turned on shortly after, and only if a pull-down has not turned it
			  // on already.
			  new Handler().postDelayed(new Runnable() {
				     @Override
				     public void run() {
				    	 if (!swipeLayout.isRefreshing())
				    		 swipeLayout.setRefreshing(true);
				     }
				  }, 5);			
		}
		
		@Override
		public void onPostExecute(JSONArray results) {
			JSONObject jo = new JSONObject();
			try {
				//own favorites or reposts get a "shuffle all" item on top
				if ("myfavorites".equals(ttype) || ("favorites".equals(ttype) && tvalue.equals(Luser.getId()) && results.length() < Luser.getFavoritesCount())){
					jo.put("title", getResources().getString(R.string.shuffle_all)+" "+Luser.getFavoritesCount()+" "+getResources().getString(R.string.favorites));
					results = Utils.insertItem(results, jo, 0);					
				}else if ("myreposts".equals(ttype) || ("reposts".equals(ttype) && tvalue.equals(Luser.getId()) && results.length() < Luser.getRepostsCount())){
					jo.put("title", getResources().getString(R.string.shuffle_all)+" "+Luser.getRepostsCount()+" "+getResources().getString(R.string.reposts));
					results = Utils.insertItem(results, jo, 0);	
				}
			}catch (Exception e){
				e.printStackTrace();
			}								
			// BindData raises this to 2, so the first play-history page requested by GetMoreData
			// is page 2.
			currentPage=1;
			// Kept unfiltered, so the length filter and sorting can rebuild the list from it
			// later.
			TracksFragment.this.results = results;
			BindData(results);			
		}

	}

	/**
	 * Shows a loaded array: stats for own tracks, then the length-filtered tracks in the adapter,
	 * or the no-data text when nothing passes the filter. Any exception finishes the hosting
	 * activity.
	 */
	private void BindData(JSONArray results) {
		try {
			if (edtSearch != null) edtSearch.dismissDropDown();
			
			if (ttype.equals("mytracks")){
				// When stats are missing, getString throws, the exception is caught here and the
				// stats panel stays hidden.
				try{
					((TextView)v.findViewById(R.id.tvPlaysToday)).setText(Html.fromHtml("<small>"+getString(R.string.plays_today)+"</small><br/>"+"<big>"+stats.getString("today")+"</big>"));
					
					((TextView)v.findViewById(R.id.tvPlaysYesterday)).setText(Html.fromHtml("<small>"+getString(R.string.plays_yesterday)+"</small><br/>"+"<big>"+stats.getString("yesterday")+"</big>"));
							
					v.findViewById(R.id.llPlayStats).setVisibility(View.VISIBLE);
										
					((View)gv.getParent()).setPadding(0, 0, 0, Utils.dpToPixel(48, SlidingFragment.activity));
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			this.currentPage++;	
			swipeLayout.setRefreshing(false);
			
			// The filter runs on the array passed in; this.results is not changed here.
			JSONArray newRes = applyLengthFilter(results);
			if (newRes.length() > 0){
				// The adapter is created once and later only gets new data; stable ids are set
				// before it is attached.
				if 	(adapterT == null){
					adapterT = new TrackAdapterRV(SlidingFragment.activity, this, newRes, ttype, tvalue);
					adapterT.setHasStableIds(true);
				}else{
					adapterT.data = newRes;
				}
							
				Animation in = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_down);
				Utils.show(fam, in);							
				
				// The floating-menu hint (scType 9) points near the bottom-right corner, 56 dp
				// from the right and 140 dp from the bottom edge, 1.4 s later.
				if(scType == 9 && mcpVars.showShowCase(9) && getUserVisibleHint()){
		        		 new Handler().postDelayed(new Runnable() {
		        	               @Override
		        	               public void run() {
		       		               Point size = SlidingFragment.activity.getScreenSize();
		       		               Point point = SlidingFragment.activity.getViewCenter(fam_m);	
		       		               point.x = size.x-Utils.dpToPixel(56, SlidingFragment.activity);
		       		               point.y = size.y-Utils.dpToPixel(140, SlidingFragment.activity);
		       		            
		       		            SlidingFragment.activity.addShowCase(point, R.string.sc_fab, R.string.sc_fab_descr, null, 9);
		        	               }
		        		}, 1400);
				}	
								
				if(!SlidingFragment.activity.isFirstScreen()) SlidingFragment.activity.hideControls(true);
				
				// Used as the offset of the next page in GetMoreData, so it counts all loaded tracks
				// without the "shuffle all" item, and grows by raw page sizes later.
				itemsCount = this.results.length() - (startsWithShuffleRow(this.results) ? 1 : 0);
									
				if (adapterT != null){
		
					gv.setVisibility(View.VISIBLE);
					FadeInDownAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2));
					gv.setItemAnimator(animator);
					gv.setAdapter(adapterT);
					adapterT.notifyDataSetChanged();
					gv.scheduleLayoutAnimation();					
				}

				tv.setVisibility(View.GONE);
				if (ibFind != null){
					if ((ttype != null && !"search".equals(ttype)) || mcpVars.enableSearchInResults) ibFind.setVisibility(View.VISIBLE);
				}
	
				SlidingFragment.activity.btnSort.setVisibility(View.VISIBLE);
				
				// An "activity" argument starts playing the filtered tracks from the first one as
				// soon as they are shown.
				if (this.getArguments() != null && this.getArguments().containsKey("activity")){
					SlidingFragment.activity.playAll(0, newRes, true);
				}
			}else{
				// Nothing passed the filter or loaded: the list is hidden and a message built for
				// this type and value is shown.
				gv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				tv.setText(Utils.getNoTracksText(ttype, tvalue, tusername, getResources()));
			}						
			}catch (Exception e){
				e.printStackTrace();
				SlidingFragment.activity.finish();
			}
	}

	/**
	 * Fetches search suggestions for the typed text and shows them in the search box's drop-down.
	 */
	private class GetSuggestions extends AsyncTask<String, Void, JSONArray> {
		@Override
		public JSONArray doInBackground(String... sargs) {
			JSONArray results = new JSONArray();
			try {
				// Any error leaves the empty array, and onPostExecute then changes nothing.
				results = Sc.getSuggestions(sargs[0]);								
			} catch (Exception e) {
				//no suggestions on error
			}
			
			return results;
		}

		@Override
		public void onPostExecute(JSONArray results) {
			try{
				if (results.length() == 0) return;
				
				List<String> sug = new ArrayList<String>();
				for (int i = 0; i < results.length(); i++) {
					try {
						// Each entry is read as an array whose first string is HTML; tags are
						// stripped and a bad entry is skipped.
						sug.add( Html.fromHtml(results.getJSONArray(i).getString(0)).toString() );
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				
				ArrayAdapter<String> adapter =
				           new ArrayAdapter<String>(SlidingFragment.activity, R.layout.acc_list_item, sug);
				

				// Replaces the history adapter; a tap on an empty box or short text puts
				// recentAdapter back.
				edtSearch.setAdapter(adapter);
				edtSearch.showDropDown();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	//loads the next page of results
	private class GetMoreData extends AsyncTask<String, Void, JSONArray> {
		@Override
		public JSONArray doInBackground(String... sargs) {
			JSONArray results = new JSONArray();
			try {
				if (sargs[0].equals("myfavorites") || sargs[0].equals("favorites")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getLikesJson(sargs[1], itemsCount));
					
				}else if (sargs[0].equals("mytracks") || sargs[0].equals("tracks")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getTracksJson(sargs[1], itemsCount));
				
				}else if (sargs[0].equals("mystream")){
					// The stream continues from a stored next link, so itemsCount is not used for
					// it.
					results = Sc.removeNonStreamableTracksJArray(Sc.getNextUrl(sargs[0].equals("mystream")));				
				
				}else if (sargs[0].equals("myreposts")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getRepostsJson(Luser.getId(), itemsCount));
				
				}else if (sargs[0].equals("reposts")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getRepostsJson(sargs[1], itemsCount));
				
				}else if (sargs[0].equals("related")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getRelatedTracks(sargs[1], itemsCount));
				
				}else if (sargs[0].equals("genre")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getGenreTracks(sargs[1], itemsCount));
				
				}else if(sargs[0].equals("playhistory")){
					results = Sc.removeNonStreamableTracksJArray(Sc.getHistory(Luser.getMcpToken(), "p", currentPage)); //paged by page number, not offset
				}
			} catch (Exception e) {
				// This runs on the background thread, so the dialog shows itself on the UI thread;
				// the empty result then ends paging.
				new GenericOKDialog(SlidingFragment.activity, R.string.service_error, R.string.sc_server_error).show();
			}
			
			return results;			
		}
		
		@Override
		public void onPreExecute() {
			swipeLayout.setRefreshing(true);
		}		
		
		@Override
		public void onPostExecute(JSONArray results) {
			// Raised after every page, empty or not.
			currentPage++;
			swipeLayout.setRefreshing(false);
			if (results.length() > 0){
				// Example: 51 first results with a "shuffle all" row give itemsCount 50; a page of
				// 50 more makes it 100, the next offset.
				itemsCount += results.length();
				for (int i = 0; i < results.length(); i++) {
					// Raw pages go into results; the adapter is then rebuilt from all of results
					// in load order, filtered by length but not sorted.
					TracksFragment.this.results.put(results.optJSONObject(i));
				}
				adapterT.data = applyLengthFilter(TracksFragment.this.results);
				adapterT.notifyDataSetChanged();  
			}else{
				no_more_results = true;				
			}
			// Cleared on both outcomes, so the scroll listener may try again unless
			// no_more_results is set.
			flag_loading = false;				
		}	
	}

	/**
	 * Shows the pull-to-refresh hint in the upper middle of the screen with a drag animation, 1.4
	 * s later, only for scType 8, outside search listings and while the fragment is visible.
	 */
	private void showShowCase(){
		if (!mcpVars.showShowCase(scType)) return;
		
		if (scType == 8 && mcpVars.showShowCase(8)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!"search".equals(ttype) && getUserVisibleHint()){
						Point size = SlidingFragment.activity.getScreenSize();
						SlidingFragment.activity.addShowCase(new Point(size.x / 2, size.y / 4), R.string.sc_refresh, R.string.sc_refresh_descr,
								AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.drag_top_to_bottom), 8);
					}
				}
			}, 1400);
		}
	}

	/**
	 * Flips whether the stream shows reposts, saves the choice and reloads; the third argument
	 * skips the cache, so the stream is fetched again rather than read from its cached copy.
	 */
	private void toggleReposts(){
		mcpVars.streamShowReposts = !mcpVars.streamShowReposts;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("streamShowReposts", mcpVars.streamShowReposts);
		editor.apply();
		if (async != null) async.cancel(true);
		async = new GetData();
		async.execute(ttype, tvalue, "");
	}

	//receives the speech recognition results
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
       // Only a successful result for RESULT_SPEECH with data is used; the first recognized phrase
       // fills the box and is searched like typed text.
       if (requestCode == RESULT_SPEECH && resultCode == Activity.RESULT_OK && data != null)
       {
          ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          edtSearch.setText(text.get(0));

  		tvalue = text.get(0);
  		if (async != null) async.cancel(true);		
  		async = new GetData(); 
  		async.execute(ttype, tvalue);
  		
  		InputMethodManager imm = (InputMethodManager) edtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);		
       }
    }       
	
	//contextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,
			ContextMenu.ContextMenuInfo menuInfo) {		
		// When the menu comes with position info, the track at that position is selected;
		// otherwise the selectedTrack and selectedIndex already held are used.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null){
			selectedTrack = adapterT.data.optJSONObject(info.position);
			selectedIndex = info.position;
		}	
		// The downloadOriginal flag is read from settings once, the first time a menu opens.
		if (mcpVars.downloadOriginal == null) mcpVars.downloadOriginal=SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", 0).getBoolean("downloadOriginal", false);
			
		ContextMenuHelper.CreateTrackContextMenu(menu, v, menuInfo, selectedTrack, SlidingFragment.activity, mcpVars.showAdvancedMenu, this.ttype);
	}
		
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An invisible fragment returns false so the item goes on to the visible one.
		if (!getUserVisibleHint()) return false;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		try{
			if (info != null){
				selectedIndex = info.position;
				selectedTrack = adapterT.data.optJSONObject(info.position);
			}
		
		
		switch (item.getItemId()) {
				
			case ContextMenuHelper.MENU_ITEM_SHARE_GENERIC:
				shareTrackGeneric(selectedTrack); 
				return true;
			case ContextMenuHelper.MENU_ITEM_CAST:
				MyCloudCastHelper.pushTo(SlidingFragment.activity, selectedTrack);
				return true;
			case ContextMenuHelper.MENU_ITEM_CACHE:
				// The download manager is tried first; CacheTrack gets the opposite of its result.
				boolean dm_c = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(selectedTrack, false);				
				SlidingFragment.activity.trackLoader.CacheTrack(selectedTrack, !dm_c);
				return true;	
			case ContextMenuHelper.MENU_ITEM_BROWSE_USER:			
				JSONObject uObj = selectedTrack.getJSONObject("user");
				Fragment fr = SlidingFragment.activity.getUserInfoFragment(uObj.getString("permalink"), uObj);
				SlidingFragment.activity.showFragment(fr);						
				return true;
			case ContextMenuHelper.MENU_ITEM_ENQUEUE_ALL:
				EnqueueAll(adapterT.data);
				return true;
			case ContextMenuHelper.MENU_ITEM_PLAY_NEXT:
				PlayNext(selectedTrack, selectedIndex); 
				return true;
			case ContextMenuHelper.MENU_ITEM_ADD_TO_CURRENT_PLAYLIST:
				PlayLast(selectedTrack, selectedIndex); 
				return true;
			case ContextMenuHelper.MENU_ITEM_DOWNLOAD:
				boolean dm_d = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(selectedTrack, /*toTemp = */true);
				SlidingFragment.activity.trackLoader.DownloadTrack(selectedTrack, !dm_d);
				return true;
			case ContextMenuHelper.MENU_ITEM_DOWNLOAD_ORIGINAL:
				SlidingFragment.activity.trackLoader.DownloadOriginalAsync(selectedTrack);	
				return true;
			case ContextMenuHelper.MENU_ITEM_TOGGLE_FAV:
				SlidingFragment.activity.favoriteTrack(selectedTrack.optString("id"));
				return true;
			case ContextMenuHelper.MENU_ITEM_ADD_TO_PLAYLIST:
				Bundle data = new Bundle();
				// The id is sent as a JSON array string holding the whole track object, not just
				// its id.
				data.putString("id", "["+selectedTrack.toString()+"]");
				data.putString("title", selectedTrack.optString("title"));
				data.putString("img", selectedTrack.optString("artwork_url"));
				
				fr = new AddToPlaylistFragment();
				fr.setArguments(data);

				SlidingFragment.activity.showFragment(fr);
				return true;
			case ContextMenuHelper.MENU_ITEM_ADD_TO_SET:
				data = new Bundle();
				data.putString("id", selectedTrack.optString("id"));
				data.putString("title", selectedTrack.optString("title"));
				data.putString("img", selectedTrack.optString("artwork_url"));
				
				fr = new AddToSetFragment();
				fr.setArguments(data);

				SlidingFragment.activity.showFragment(fr);
				return true;
			case ContextMenuHelper.MENU_ITEM_DELETE_CACHED:
				if (SlidingFragment.activity.trackLoader.deleteMp3(selectedTrack)){
					Toast.makeText(SlidingFragment.activity, R.string.toast_track_removed_cache, Toast.LENGTH_LONG).show();
					// The row is dropped from the adapter with a removal animation; results keeps
					// the track.
					adapterT.remove(selectedIndex);
					adapterT.notifyItemRemoved(selectedIndex);
				}else{
					Toast.makeText(SlidingFragment.activity, R.string.toast_track_remove_cache_error, Toast.LENGTH_LONG).show();
				}
				return true;
			
			case ContextMenuHelper.MENU_ITEM_DELETE_DOWN:
				if (SlidingFragment.activity.trackLoader.deleteMp3Down(selectedTrack)){
					Toast.makeText(SlidingFragment.activity, R.string.toast_track_deleted, Toast.LENGTH_LONG).show();
					adapterT.remove(selectedIndex);
					adapterT.notifyItemRemoved(selectedIndex);
				}else{
					Toast.makeText(SlidingFragment.activity, R.string.toast_track_delete_error, Toast.LENGTH_LONG).show();
				}
				return true;
			case ContextMenuHelper.MENU_ITEM_PLAY_ALL: //play all, without the "shuffle all" item on own favorites/reposts
				// Own favorites and reposts are played without row 0, so the index moves down by
				// one: a pick at 5 starts at 4 in the shortened list.
				if ("myfavorites".equals(ttype) || ("favorites".equals(ttype) && tvalue.equals(Luser.getId())) ||
					"myreposts".equals(ttype) || ("reposts".equals(ttype) && tvalue.equals(Luser.getId()) && selectedIndex == 0))
				{					
					SlidingFragment.activity.playAll(selectedIndex-1, Utils.remove(adapterT.data, 0));
				}else{	
					SlidingFragment.activity.playAll(selectedIndex, adapterT.data);
				}
				return true;	
			case ContextMenuHelper.MENU_ITEM_BROWSE_AFF_USER:
				SlidingFragment.activity.showFragment(SlidingFragment.activity.getUserInfoFragment(selectedTrack.getJSONObject("activity").getString("permalink"), null));
				return true;	
				
			case ContextMenuHelper.MENU_ITEM_DESCRIPTION:	
				SlidingFragment.activity.showFragment(SlidingMenuActivity.getTrackInfoFragment(selectedTrack));
				return true;	
				
			case ContextMenuHelper.MENU_ITEM_REMOVE: //remove a play history record
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            // The row goes only after the server reports the record removed.
				            if (Sc.removeLogRecord(selectedTrack.optString("logId"))){
				            	adapterT.remove(selectedIndex);
								adapterT.notifyDataSetChanged();
				            }
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(SlidingFragment.activity);
				builder.setMessage(getString(R.string.are_you_sure)).setPositiveButton(android.R.string.yes, dialogClickListener)
				    .setNegativeButton(android.R.string.no, dialogClickListener).show();	
				

				return true;	
			case ContextMenuHelper.MENU_ITEM_REPOST:
				SlidingFragment.activity.repostTrack(selectedTrack.optString("id"));
				return true;
			case ContextMenuHelper.MENU_ITEM_PLAY_NOW:
				PlayNow(selectedTrack, selectedIndex);
				return true;
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Also returned for ids not handled here and after a caught exception.
		return true;
	}

	private void shareTrackGeneric(JSONObject track){
		try {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			
		    // Subject is the title; the text is the title plus a link built from the track id. A
		    // track without title or id throws JSONException, and nothing is shared.
		    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, track.getString("title"));
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, track.getString("title") + "\nhttp://tracks.example/?id=" + track.getString("id"));
		    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));		    			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the sort menu, whatever other fragments added.
		menu.clear();
		inflater.inflate(R.menu.sort_tracks, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the visible fragment sorts, since other fragments see the same menu selection.
		if (!getUserVisibleHint()) return false;
		
		Utils.l("selected:"+ttype+":"+tvalue);
		if(item.getItemId() == R.id.by_title){
			// A newly picked field starts ascending, and picking the same field again flips the
			// order: title once gives true, twice false, three times true again.
			orderAsc = !orderBy.equals("title") ? true : !orderAsc ? true : false;
			orderBy = "title";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_plays){
			orderAsc = !orderBy.equals("playback_count") ? true : !orderAsc ? true : false;
			orderBy = "playback_count";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_favs){
			orderAsc = !orderBy.equals("likes_count") ? true : !orderAsc ? true : false;
			orderBy = "likes_count";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_length){
			orderAsc = !orderBy.equals("duration") ? true : !orderAsc ? true : false;
			orderBy = "duration";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_reposts){
			orderAsc = !orderBy.equals("reposts_count") ? true : !orderAsc ? true : false;
			orderBy = "reposts_count";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_comment){
			orderAsc = !orderBy.equals("comment_count") ? true : !orderAsc ? true : false;
			orderBy = "comment_count";
			BindData();
			return true;
		}else if(item.getItemId() == R.id.by_date){
			// Date order uses the track id.
			orderAsc = !orderBy.equals("id") ? true : !orderAsc ? true : false;
			orderBy = "id";
			BindData();
			return true;
		}
		return false;
	} 
	
	@Override
	public void onDestroy() {
		if (edtSearch != null){
			edtSearch.clearFocus();
			((View)edtSearch.getParent()).clearFocus();
		}
		// The tasks are cancelled and the adapter is detached, then the shared activity buttons
		// get back their default icon and look.
		SlidingFragment.activity.ibHelp.setVisibility(View.GONE);
		if (async != null) async.cancel(true);
		if (asyncM != null) asyncM.cancel(true);
		if (gv != null) gv.setAdapter(null);
		if (adapterT != null){ 
			adapterT.data = null; 
			adapterT = null;
		}
		if ("mystream".equals(ttype)){
			// The stream listing turned the help button into the reposts toggle, so its font,
			// text, visibility and opacity are restored here.
			SlidingFragment.activity.ibHelp.setTypeface(mcpVars.miIcons);
			SlidingFragment.activity.ibHelp.setText(R.string.ic_help);
			SlidingFragment.activity.ibHelp.setVisibility(View.GONE);
			SlidingFragment.activity.ibHelp.setAlpha(1f);
		}
		
		SlidingFragment.activity.btnSaveSet.setText(R.string.ic_save);
		SlidingFragment.activity.btnSaveSet.setVisibility(View.GONE);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Fragment.onPause() only sets the support library's called flag.
		super.onPause();
		try{
			//save the scroll position
			index = mLayoutManager.findFirstVisibleItemPosition();
			View v = gv.getChildAt(0);
			// With no rows on screen the offset is 0.
			top = (v == null) ? 0 : v.getTop();
			settings  = SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("index_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), index);
			editor.putInt("top_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), top);
			editor.apply();
			
			Utils.l("ind-scType-value:"+ttype+":"+tvalue);
			String indexTop = "ind-index-top:"+String.valueOf(index)+":"+String.valueOf(top);
		} catch (Throwable e) {
		    e.printStackTrace();
		}		
	}
    
    //shows the sort menu
    public void openPopup(final View v, final Activity a){
    	Utils.l("openMenu:"+ttype+":"+tvalue+":");
    		try{
                PopupMenu pm = new PopupMenu(a, v);
                pm.getMenuInflater().inflate(R.menu.sort_tracks, pm.getMenu());
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {	
      				@Override
      				public boolean onMenuItemClick(MenuItem item) {
      					return TracksFragment.this.onOptionsItemSelected(item);
      				}
      			});
                // Local listings hide the plays, likes, comments and date options, leaving title
                // and length.
                if ("local".equals(ttype)){
                	pm.getMenu().findItem(R.id.by_plays).setVisible(false);
                	pm.getMenu().findItem(R.id.by_favs).setVisible(false);
                	pm.getMenu().findItem(R.id.by_comment).setVisible(false);
                	pm.getMenu().findItem(R.id.by_date).setVisible(false);
                }
                
                pm.show();     			
    		} 
    		catch (Exception ex){
        		ex.printStackTrace();
        		// If the popup fails, the activity's options menu is opened instead.
        		setHasOptionsMenu(true);
        		a.openOptionsMenu();
    		}
    }
    
	@Override
	public void onRefresh() {
		// The list is emptied at once; the reload passes a third argument so the cache is skipped.
		if (async != null) async.cancel(true);
		if (adapterT != null){
			adapterT.data = new JSONArray();
			adapterT.notifyDataSetChanged();
		}		
		async = new GetData();
		async.execute(ttype, tvalue, "");
	}
	
	public void toggleFind(View ibFind){
		// Kept so BindData can show the find button once data arrives.
		this.ibFind = ibFind;
		// Visible only with data and when the listing is not a search, or when searching inside
		// results is enabled.
		if (adapterT != null && adapterT.data.length() > 0 && 
				(
				(ttype != null && !"search".equals(ttype)) || mcpVars.enableSearchInResults)
		){
			ibFind.setVisibility(View.VISIBLE);
		}else{
			ibFind.setVisibility(View.GONE);

		}
	}
	
	/**
	 * Filters the full results by length, sorts them by the current order and shows them; the
	 * "shuffle all" item stays on top.
	 */
	private void BindData(){
		// Without an adapter there is nothing to sort.
		if (adapterT == null) return;
		JSONArray filtered = applyLengthFilter(results);
		// The "shuffle all" row is pulled out before sorting and put back first, so it never
		// moves.
		JSONObject shuffleRow = startsWithShuffleRow(filtered) ? filtered.optJSONObject(0) : null;
		ArrayList<JSONObject> items = Utils.arrayToList(shuffleRow != null ? Utils.remove(filtered, 0) : filtered);
		SortTracks(items);
		if (shuffleRow != null) items.add(0, shuffleRow);
		// The sorted data replaces the adapter's array; results keeps load order.
		adapterT.data = Utils.listToArray(items);
		
		adapterT.notifyDataSetChanged();

		if (edtSearch != null && edtSearch.isPopupShowing())
			edtSearch.dismissDropDown();		
	}
	
	/**
	 * Sorts the list in place and returns the same list. Titles compare ignoring case; other
	 * fields compare as ints, with missing fields as 0. With orderAsc true, play counts 10, 300,
	 * 50 come out as 300, 50, 10; with false as 10, 50, 300.
	 */
	private ArrayList<JSONObject> SortTracks(ArrayList<JSONObject> items){
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject l, JSONObject r) {
				if (orderBy.equals("title")){
					// signum turns the string comparison into -1, 0 or 1 before the sign is
					// applied.
					return (int)(orderAsc ? Math.signum(l.optString(orderBy).compareToIgnoreCase(r.optString(orderBy))) : Math.signum(r.optString(orderBy).compareToIgnoreCase(l.optString(orderBy))));
				}else{
					int x = l.optInt(orderBy);
					int y = r.optInt(orderBy);
					if (orderAsc)
					{
						if (x > y)
						{
							return -1;
						}

						if (x < y)
						{
							return 1;
						}
						return 0;
					}
					if (x < y)
					{
						return -1;
					}

					if (x > y)
					{
						return 1;
					}
					return 0;
				}
			}
		});		
		return items;
	}

	public void findTrack(String title){
		if (adapterT != null){
			try{
				// The last found position is passed as the start and the result is kept, so
				// repeated calls with the same title move on from the previous hit.
				findPos = JsonUtils.FindTrackPosition(title, adapterT.data, findPos);
				gv.smoothScrollToPosition(findPos);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
}
