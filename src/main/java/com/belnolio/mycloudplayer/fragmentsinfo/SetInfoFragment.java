/*
 * Shows the tracks of one set in a list with a parallax header, a floating action menu for playing
 * or enqueuing all tracks, pull-to-refresh and incremental paging. onCreateView reads the fragment
 * arguments, parses the "extra" JSON into masterObject and builds the views; onResume then starts
 * GetData when nothing is bound yet. GetData takes the tracks from the disk cache or from Sc and
 * binds them. It then calls loadSetTracks, which fetches the playlist over HTTP and binds the
 * streamable tracks again. Paging only re-slices the held results array: each call to GetMoreData
 * raises showing by Sc.trackResultsLimit and rebinds.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.ParallaxRecyclerAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksListFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetInfoFragment extends TracksListFragment implements SwipeRefreshLayout.OnRefreshListener {

	public SharedPreferences settings;
	public int myLastVisiblePos = -1;
	public int index, top;
	public LinearLayoutManager mLayoutManager;
	public boolean flag_loading;
	public TextView tv;
	/**
	 * Number of tracks currently passed to the adapter; only GetMoreData raises it, by
	 * Sc.trackResultsLimit at a time.
	 */
	public int showing=Sc.trackResultsLimit;
	/**
	 * Set once applyPagingFilter runs out of data; while true, onScrolled starts no further
	 * GetMoreData.
	 */
	public boolean no_more_results=false;
	public String orderBy="";
	public JSONObject set;
	public GetData async;
    public static final SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZZ",Locale.getDefault());
	public static final SimpleDateFormat mcpf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzz",Locale.getDefault());
		
	/**
	 * Both accepted types load the set with Sc.getSetJsonObj and store the result in masterObject
	 * as a side effect. Any other type returns null, and a non-numeric value makes parseInt throw.
	 */
	private JSONArray getTracksByIdAndName(String type, String value, boolean save) {
		if (type.equals("myset")) {
			masterObject=Sc.getSetJsonObj(Integer.parseInt(value), 20);
			return masterObject.optJSONArray("tracks");
		} else if (type.equals("json")) {
			masterObject=Sc.getSetJsonObj(Integer.parseInt(value), 20);
			return masterObject.optJSONArray("tracks");
		} else {
			return null;
		}
	}
	
	@Override
	public void BindData(JSONArray data) {
		try {
            currentPage++;
        	data=applyLengthFilter(data);
        	data=applyPagingFilter(data);
        	Animation inAnimation = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
            Utils.show(fam, inAnimation);
        	if (data.length() > 0) {
	    		if (adapterT == null || gv.getAdapter()==null) {
		    		initAdapter(data);
	    		} else {
	    			swipeLayout.setRefreshing(false);
	    			adapterT.setData(data);
	    		}
	    		gv.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
				
				activity.btnSort.setVisibility(View.VISIBLE);
	    	} else {
	    		gv.setVisibility(View.GONE);
	    		tv.setVisibility(View.VISIBLE);
				tv.setText(Utils.getNoTracksText(ttype, tvalue, tusername, getResources()));
	    	}
        } catch (Exception e) {
        	e.printStackTrace();
        	activity.finish();
        }
	}
	
	/**
	 * Copies at most showing items. Example: with showing at 20 and 15 tracks, items 0 to 14 are
	 * copied and i=15 sets no_more_results. With exactly 20 tracks the flag stays false until the
	 * next larger window runs past the end.
	 */
	private JSONArray applyPagingFilter(JSONArray data) {
    	JSONArray newData = new JSONArray();
		for(int i=0; i<showing; i++) {
			if (i>=data.length()) {
				no_more_results=true;
				break;
			}
			newData.put(data.optJSONObject(i));
		}
		return newData;
	}
    
	private void initAdapter(final JSONArray data) {
    	// Clearing this flag lets the new header apply its title gradient again.
    	isTitleGradientSet=false;
        adapterT = new ParallaxRecyclerAdapter<>(activity, this,
    			data, "json",null,
    			R.layout.item_track, tvalue);        
        
        // The artwork URL has "large" replaced by "t500x500", so the header asks for the larger
        // image variant. The last two arguments expect masterObject to contain a "user" object.
        adapterT.setParallaxHeader(LayoutInflater.from(activity).inflate(R.layout.parallax_img, gv, false),LayoutInflater.from(activity).inflate(R.layout.parallax_subtitle, gv, false),activity, gv, getArguments().getString("artwork","").replace("large", "t500x500"), ttitle, tusername, tdescription, ttype, tvalue, masterObject.optJSONObject("user").optString("permalink"), masterObject.optJSONObject("user"));
		
		gv.setAdapter(adapterT);
		
		adapterT.implementRecyclerAdapterMethods(new ParallaxRecyclerAdapter.RecyclerAdapterMethods() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {
                RecyclerListAdapter.ItemViewHolder viewHolder = (RecyclerListAdapter.ItemViewHolder) vholder;
                
                adapterT.setupTrackLayout(viewHolder, adapterT,position, position, adapterT.data, activity, SetInfoFragment.this,null);
            }

            @Override
            public RecyclerListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerListAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
            }

            @Override
            public int getItemCount() {
                // Guards against the adapter or its data being cleared in onDestroy while the list
                // still asks for a count.
                return (adapterT != null && adapterT.data != null) ? adapterT.data.length() : 0;
            }
        });
	    
        adapterT.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
			
			@Override
			public void onParallaxScroll(float percentage, float offset, View parallax) {
				// percentage is the header's scroll fraction. At 0.5 the title background gets
				// alpha 127 and the header gradient gets 255-127=128, so one fades in as the other
				// fades out.
				if (percentage>0) {
					activity.setTitleBgAplha((int)(percentage*255));
					if (adapterT!=null && adapterT.bg_gradient!=null) {
						adapterT.bg_gradient.getBackground().setAlpha(255-((int)(percentage*255)));
					}
					if (llLengthFilter!=null && llLengthFilter.getBackground()!=null) {
						llLengthFilter.getBackground().setAlpha((int)(percentage*255));
					}
				}
			}
		});
	}
	
	@Override
	public void initView() {
		settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		mcpVars.streamShowReposts = settings.getBoolean("streamShowReposts", true);
		                        
		// Scroll position keys combine type, value and logged-in user, so each set and user keeps
		// its own stored index and top. The current field values serve as defaults.
		index = settings.getInt("index_st_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), index);
    	top = settings.getInt("top_st_" +ttype+"_"+tvalue+"_"+Luser.getUsername(), top);
    	
    		
	    gv = (RecyclerView) v.findViewById(R.id.list);
		int bottomBarheight = (int) getResources().getDimension(R.dimen.playback_controls_height);
    	// Bottom padding equal to the playback bar height keeps the last row from sitting under
    	// that bar.
    	gv.setPadding(0, 0, 0, bottomBarheight);
        
	    registerForContextMenu(gv);
        
	    fam = v.findViewById(R.id.fam);
     	fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
		fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override public void onMenuCollapsed() {
				Animation outAnimation = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
				// The dimmed backdrop behind the menu is shown and hidden together with the menu's
				// expand and collapse.
				Utils.hide(v.findViewById(R.id.fam_bg), outAnimation);
			}
			@Override public void onMenuExpanded() {
				Animation inAnimation = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
				Utils.show(v.findViewById(R.id.fam_bg), inAnimation);
			}
	    });
	    v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
		    	Animation outAnimation = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
				Utils.hide(view.findViewById(R.id.fam_bg), outAnimation);
				fam_m.collapse();
			}
		});
		
	    ttype = getArguments().getString("type");
		tvalue = getArguments().getString("value");
        tusername = getArguments().getString("username");
        ttitle = getArguments().getString("title");
		
		// The same container is passed to the base class and also kept in swipeLayout, which this
		// class uses for its spinner calls.
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		setTitle(R.string.set_info);
		
		setupFabColors();
		
		mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));

    	tv = (TextView) v.findViewById(R.id.tvNoData);

		activity.btnSort.setVisibility(View.VISIBLE);
		
		v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((FloatingActionsMenu)v.findViewById(R.id.fam_m)).collapse();
				// Plays from index 0 of adapterT.data, which holds only the tracks currently shown
				// after filtering and paging.
				PlayAll(0, adapterT.data);
			}
		});
		v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((FloatingActionsMenu)v.findViewById(R.id.fam_m)).collapse();
				EnqueueAll(adapterT.data);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// v must be set before super.onCreateView and initView, since both read views from it.
		v = inflater.inflate(R.layout.list_r, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		ttype = getArguments().getString("type");
		tvalue = getArguments().getString("value");
        tusername = getArguments().getString("username");
        ttitle = getArguments().getString("title");
        tdescription = getArguments().getString("description");
        
        try {
    		// If "extra" does not parse, masterObject keeps whatever the base class holds and the
    		// error is only printed.
    		masterObject = new JSONObject(getArguments().getString("extra"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initView();
		
		// The length filter is added after initView, so the list and the swipe container already
		// exist.
		addLengthFilter(savedInstanceState);
		
		return v;

	}

	@Override
	public void onDestroy() {
		// Cancelling the running load and detaching the adapter stops late callbacks from binding
		// into a destroyed view.
		if (async!=null) {
			async.cancel(true);
		}
		if (gv!=null) {
			gv.setAdapter(null);
		}
		if (adapterT!=null) {
			adapterT.data=null;
			adapterT=null;
		}
		// The save-set button belongs to the activity, so it is reset and hidden when this
		// fragment goes away.
		activity.btnSaveSet.setText(R.string.ic_save);
		activity.btnSaveSet.setVisibility(View.GONE);
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		// A load starts only when nothing is bound yet; returning to a fragment that already shows
		// tracks keeps them as they are.
		if (adapterT == null || adapterT.data.length() == 0) {
			if (async!=null) {async.cancel(true);}
			async = new GetData();
			async.execute(ttype, tvalue);
		}
	}
	
    private class ToggleFavoriteSet extends AsyncTask<String, Void, Boolean > {
    	String setId;
    	Boolean adding = false;
		@Override
		protected Boolean doInBackground(String... args) {
			setId=args[0];
			// The direction is chosen from the current favorites list: a set already in it gets
			// removed, any other set gets added.
			adding = !(Luser.getFavoriteSets().contains(setId));
			try {
				Sc.toggleFavoriteSet(setId,adding);
    			// Success here means only that Sc.toggleFavoriteSet returned without throwing.
    			return true;
    		} catch (Exception e) {
    			return false;
    		}
		}
		
		@Override
		protected void onPostExecute(Boolean value) {
			if (value) {
				Toast.makeText(activity, adding ? getString(R.string.toast_add_favorite_set) : getString(R.string.toast_remove_favorite_set), Toast.LENGTH_SHORT).show();
			}
    	}
    	
    }
    
    private class ToggleRepostSet extends AsyncTask<String, Void, Boolean > {
    	/**
    	 * Same pattern as ToggleFavoriteSet, keyed on the user's reposted sets instead of
    	 * favorites; a refused toggle returns false and shows no toast either.
    	 */
    	String setId;
    	Boolean adding = false;
		
    	@Override
		protected Boolean doInBackground(String... args) {
			setId=args[0];
			adding = !(Luser.getRepostsSets().contains(setId));
			try {
				return Sc.toggleRepostSet(setId,adding);
    		} catch (Exception e) {
    			return false;
    		}
		}
		
		@Override
		protected void onPostExecute(Boolean value) {
			if (value) {
				Toast.makeText(activity, adding ? getString(R.string.toast_add_repost) : getString(R.string.toast_remove_repost), Toast.LENGTH_SHORT).show();
			}
    	}
    	
    }
    
	private class GetMoreData extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... args) {
			// The window grows before the re-slice, and the length filter runs again over the full
			// results array. This work runs off the UI thread.
			showing=showing+Sc.trackResultsLimit;
			JSONArray newData = SetInfoFragment.this.applyLengthFilter(results);
			newData = SetInfoFragment.this.applyPagingFilter(newData);
			return newData;
		}
		@Override
		protected void onPreExecute() {
			swipeLayout.setRefreshing(true);
		}
		@Override
		protected void onPostExecute(final JSONArray data) {
			try {
				Animation inAnimation = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
	            Utils.show(fam, inAnimation);
	            adapterT.setData(data);
				swipeLayout.setRefreshing(false);
	            } catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when binding failed, so the next scroll to the end can try again.
			flag_loading=false;
		}
	}
	
	private class GetData extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... args) {
			JSONObject cache = new JSONObject();
			// a third argument forces a reload that skips the cache
			if (args.length<3) {
				cache=HttpCache.readFromCache(activity,"st_"+args[0]+"-"+args[1]);
			}
			try {
				if (cache.length()>0) {
					masterObject=cache;
					return masterObject.optJSONArray("tracks");
				} else {
					// On a cache miss, non-streamable tracks are removed before the set is written
					// to the cache, so later cache hits get the already-filtered list.
					masterObject.put("tracks", Sc.removeNonStreamableTracksJArray(getTracksByIdAndName(args[0],args[1], false)));
					HttpCache.writeToCache(activity,"st_"+args[0]+"-"+args[1],masterObject);
				}
			} catch (Exception e) {
				// Shown on the UI thread; afterwards masterObject still holds whatever
				// it had, so the method may return its old "tracks" or null.
				new GenericOKDialog(activity, R.string.service_error, R.string.sc_server_error).show();
			}
			return masterObject.optJSONArray("tracks");
		}
		@Override
		protected void onPreExecute() {
			Handler h = new Handler();
			// The spinner is switched on through a handler 5 ms later rather than at once.
			h.postDelayed(new Runnable() {
			    @Override
			    public void run() {
	    			swipeLayout.setRefreshing(true);
			    }
			}, 5);
		}
		@Override
		protected void onPostExecute(final JSONArray data) {
			// currentPage is reset to 1 before BindData raises it, so a fresh load is counted from
			// the start.
			currentPage=1;
        	results=data;
        	BindData(results);
        	// -1 makes the next onScrolled only record the last visible position instead of
        	// treating it as a direction change.
        	myLastVisiblePos=-1;
			// Once the cached or Sc result is shown, the full playlist is fetched over HTTP and
			// bound over it.
			loadSetTracks(tvalue);
		}
	}

	@Override
	public void onRefresh() {
		if (async!=null) {async.cancel(true);}
		async = new GetData();
		// The empty third argument makes GetData skip the cache.
		async.execute(ttype, tvalue,"");
		
		// Paging may resume after the reload because the new data can be longer than the old.
		no_more_results=false;
	}
	
	private void loadSetTracks(String setId) {
		flag_loading = true;
		swipeLayout.setRefreshing(true);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// limit=1000 asks for the whole playlist in one request; paging afterwards happens only
		// locally, in showing.
		String url = "https://api.soundcloud.com/playlists/"+setId+".json?limit=1000&consumer_key=YOUR_CONSUMER_KEY";
		Utils.l(url);
		if (Luser.isLoggedIn()) {
			// The OAuth token is appended only for a logged-in user.
			url+="&oauth_token="+Luser.Token;
		}
		client.get(Sc.formatScUrl(url), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
				no_more_results=false;
				flag_loading=false;
				// The response replaces results entirely and is bound again. BindData raises
				// currentPage once more, and showing stays as it was.
				results = Sc.removeNonStreamableTracksJArray(response.optJSONArray("tracks"));
				BindData(results);
				
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Either failure clears the loading flag and the spinner and leaves the tracks
				// bound earlier in place.
				flag_loading=false;
				swipeLayout.setRefreshing(false);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				flag_loading=false;
				swipeLayout.setRefreshing(false);
			}
		});
	}
	
	@Override
	public void onScrolled(RecyclerView rc, int dx, int dy) {
        visibleItemCount = mLayoutManager.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
        pastVisiblesItems2 = mLayoutManager.findLastVisibleItemPosition();  
        	        
        // Triggers when the last visible child reaches the end. Example: 10 children shown from
        // position 30 with 40 items gives 40 >= 40, so the next page is requested.
        if ((visibleItemCount+pastVisiblesItems) >= totalItemCount
        		&& totalItemCount!=0
        		&& !flag_loading
        		&& !no_more_results)
        	{     
        	flag_loading=true;
        	if (ttype.equals("json") || ttype.equals("myset")) {
        		new GetMoreData().execute();
        	}
        }
        
        // Compares the last visible position with the previous call. A larger value means
        // scrolling down, which hides the playback controls and the menu; a smaller one shows them
        // again.
        if (pastVisiblesItems2>myLastVisiblePos && myLastVisiblePos!=-1) {
        	activity.hideControls(true,false,true);
        	if (fam_m.isExpanded()) { fam_m.collapse(); }
        	Animation outAnimation = AnimationUtils.loadAnimation(activity,R.anim.out_animation_down_d);
	        Utils.hide(fam,outAnimation);
        } else if (pastVisiblesItems2<myLastVisiblePos) {
        	activity.hideControls(false,false,true);
        	if (fam_m.isExpanded()) { fam_m.collapse(); }
            Animation inAnimation = AnimationUtils.loadAnimation(activity,R.anim.in_animation_down);
	        Utils.show(fam,inAnimation);
        }
        myLastVisiblePos=pastVisiblesItems2;
    }

	/**
	 * Runs the favorite toggle in the background, and a toast appears only when Sc accepted it.
	 */
	public void toggleFav(String id) {
		new ToggleFavoriteSet().execute(id);
	}
	
    public void toggleRepost(String id) {
    	new ToggleRepostSet().execute(id);
	}
}
