/*
 * Shows a station's tracks in a list under a parallax header and pages through them as the user
 * scrolls. GetData fills the shared masterObject in the background, either from the cache or from
 * the station's track feed, and hands its "tracks" array to BindData. BindData applies the length
 * filter and then the paging window before it updates or builds the adapter. Near the end of the
 * list, GetMoreData appends the next batch to the same array and widens the window. The fields
 * showing, no_more_results and flag_loading carry paging state between these tasks, and a swipe
 * refresh resets them.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.Context;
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
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.ParallaxRecyclerAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.dsrv.RecyclerListAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksListFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationInfoFragment extends TracksListFragment implements SwipeRefreshLayout.OnRefreshListener {

    public SharedPreferences settings;
    public LinearLayoutManager mLayoutManager;

    /**
     * True while a GetData or GetMoreData run is pending; onScrolled starts no new page load while
     * it is set.
     */
    public boolean flag_loading;
    /**
     * Last visible adapter position seen by onScrolled, or -1 when there is nothing to compare
     * against yet. It is used to tell scrolling down from scrolling up.
     */
    public int myLastVisiblePos = -1;
    public int index;
    public int top;
    public TextView tv;
    public GetData async;
    /**
     * Size of the paging window. It starts at one page of Sc.trackResultsLimit and grows by that
     * amount per GetMoreData run.
     */
    public int showing = Sc.trackResultsLimit;
    /**
     * Set by applyPagingFilter when the filtered list is shorter than the window, which stops
     * further page loads until onRefresh clears it.
     */
    public boolean no_more_results = false;
    public String orderBy = "";

    public JSONObject json;

    /**
     * Copies the first showing items into a new array. For example, with showing 40 and 35 tracks
     * it copies 35 and sets no_more_results. With exactly 40 tracks the loop ends first, so the
     * flag stays false and one more page load is still tried.
     */
    private JSONArray applyPagingFilter(JSONArray jArray) {
        JSONArray retArr = new JSONArray();
        for (int i = 0; i < showing; i++) {
            if (i >= jArray.length()) {
                no_more_results = true;
                break;
            }
            retArr.put(jArray.optJSONObject(i));
        }
        return retArr;
    }

    private void initAdapter(JSONArray results) {
        // The title gradient is cleared so it is set up again for the new adapter.
        isTitleGradientSet = false;
        adapterT = new ParallaxRecyclerAdapter<>(SlidingFragment.activity, this, results, "json",
                null, R.layout.item_track, tvalue);

        // The header artwork URL has "large" swapped for "t500x500", and the user's permalink and
        // object come from masterObject. A masterObject without a "user" object makes this throw,
        // which BindData catches.
        adapterT.setParallaxHeader(
                LayoutInflater.from(SlidingFragment.activity).inflate(R.layout.parallax_img, gv, false),
                LayoutInflater.from(SlidingFragment.activity).inflate(R.layout.parallax_subtitle, gv, false),
                SlidingFragment.activity, gv, getArguments().getString("artwork", "").replace("large", "t500x500"),
                ttitle, tusername, tdescription, ttype,
                tvalue,
                masterObject.optJSONObject("user").optString("permalink"), masterObject.optJSONObject("user")
        );
        gv.setAdapter(adapterT);
        adapterT.implementRecyclerAdapterMethods(new ParallaxRecyclerAdapter.RecyclerAdapterMethods() {
            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                RecyclerListAdapter.ItemViewHolder itemViewHolder = (RecyclerListAdapter.ItemViewHolder) holder;
                adapterT.setupTrackLayout(itemViewHolder, adapterT, position, position, adapterT.data, SlidingFragment.activity, StationInfoFragment.this, null);

            }

            @Override
            public int getItemCount() {
                // Reports 0 until the adapter and its data exist.
                return (null != adapterT && adapterT.data != null ? adapterT.data.length() : 0);
            }

            @Override
            public RecyclerListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false);
                RecyclerListAdapter.ItemViewHolder evh = new RecyclerListAdapter.ItemViewHolder(v);
                return evh;
            }
        });
        adapterT.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
            @Override
            public void onParallaxScroll(float percentage, float offset, View parallax) {
                // The scroll fraction drives three alphas. At 0.5 the title background gets 127,
                // the header gradient gets 255 − 127 = 128, and the length-filter bar gets 127. A
                // fraction of 0 or less leaves them unchanged.
                if (percentage > 0) {
                    SlidingFragment.activity.setTitleBgAplha((int) (255 * percentage));
                    if (adapterT != null) {
                        if (adapterT.bg_gradient != null) {
                            adapterT.bg_gradient.getBackground().setAlpha(255 - (int) (255 * percentage));
                        }
                    }
                    if (null != llLengthFilter && null != llLengthFilter.getBackground()) {
                        llLengthFilter.getBackground().setAlpha((int) (255 * percentage));
                    }
                }
            }
        });
    }

    /**
     * Filters a freshly loaded track array and shows it. Any failure here ends the hosting
     * activity.
     */
    @Override
    public void BindData(JSONArray results) {
        try {
            currentPage++;
            // The length filter runs before paging, so the window counts only tracks that pass it.
            results = applyLengthFilter(results);
            results = applyPagingFilter(results);

            final Animation animationU = AnimationUtils.loadAnimation(SlidingFragment.activity,
                    R.anim.in_animation_down);
            Utils.show(fam, animationU);

            if (results.length() > 0) {
                // An adapter that is already attached just gets the new window. Otherwise a full
                // adapter with its header is built.
                if (null != adapterT && gv.getAdapter() != null) {
                    swipeLayout.setRefreshing(false);
                    adapterT.setData(results);
                } else {
                    initAdapter(results);
                }
                gv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                SlidingFragment.activity.btnSort.setVisibility(View.VISIBLE);
            } else {
                gv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(Utils.getNoTracksText(ttype, tvalue, tusername, getResources()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            SlidingFragment.activity.finish();
        }

    }

    @Override
    public void initView() {
        settings = SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
        // The saved list position is keyed by type, value and the logged-in user. ttype and tvalue
        // are already set from the arguments in onCreateView, which runs before this method. A
        // missing key keeps the current field value.
        index = settings.getInt("index_st_" + ttype + "_" + tvalue + "_" + Luser.getUsername(), index);
        top = settings.getInt("top_st_" + ttype + "_" + tvalue + "_" + Luser.getUsername(), top);

        gv = (RecyclerView) v.findViewById(R.id.list);
        int footersize = (int) getResources().getDimension(R.dimen.playback_controls_height);
        // Bottom padding equal to the playback controls' height keeps the last row from sitting
        // under them.
        gv.setPadding(0, 0, 0, footersize);
        registerForContextMenu(gv);

        fam = v.findViewById(R.id.fam);
        fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
        fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                final Animation animationD = AnimationUtils.loadAnimation(SlidingFragment.activity,
                        R.anim.out_animation_down_d);
                View view = v.findViewById(R.id.fam_bg);
                Utils.hide(view, animationD);
            }

            @Override
            public void onMenuExpanded() {
                final Animation animation = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_down);
                View view = v.findViewById(R.id.fam_bg);
                Utils.show(view, animation);
            }
        });
        v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Animation animationD = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_down_d);
                // Inside this listener v is the clicked view, which is fam_bg itself. findViewById
                // matches a view's own id, so view is that same view.
                View view = v.findViewById(R.id.fam_bg);
                Utils.hide(view, animationD);
                fam_m.collapse();
            }
        });

        ttype = this.getArguments().getString("type");
        tvalue = this.getArguments().getString("value");
        // tusername is set to an empty string here, replacing the value onCreateView read. The
        // parallax header in initAdapter receives this empty value.
        tusername = "";
        // The username argument is read but left unused here
        this.getArguments().getString("username");
        ttitle = this.getArguments().getString("title");

        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        setTitle("");
        setupFabColors();

        mLayoutManager = new LinearLayoutManager(SlidingFragment.activity);
        gv.setLayoutManager(mLayoutManager);

        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));

        tv = (TextView) v.findViewById(R.id.tvNoData);

        SlidingFragment.activity.btnSort.setVisibility(View.VISIBLE);
        v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap made before any data has loaded throws on the missing adapter, and the
                // exception is caught here.
                try {
                    ((FloatingActionsMenu) StationInfoFragment.this.v.findViewById(R.id.fam_m)).collapse();
                    PlayAll(0, adapterT.data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((FloatingActionsMenu) StationInfoFragment.this.v.findViewById(R.id.fam_m)).collapse();
                    EnqueueAll(adapterT.data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated into v before initView runs, because every lookup there goes
        // through v.
        v = inflater.inflate(R.layout.list_r, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        this.ttype = this.getArguments().getString("type");
        this.tvalue = this.getArguments().getString("value");
        this.tusername = this.getArguments().getString("username");
        this.ttitle = this.getArguments().getString("title");
        this.tdescription = this.getArguments().getString("description");

        // If the "extra" argument is not valid JSON, masterObject keeps whatever value it already
        // had.
        try {
            this.masterObject = new JSONObject(this.getArguments().getString("extra"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initView();
        // The length filter is added after initView, so the list and swipe container already
        // exist.
        addLengthFilter(savedInstanceState);
        return v;

    }

    @Override
    public void onDestroy() {
        if (null != async) {
            async.cancel(true);
        }
        if (null != gv) {
            gv.setAdapter(null);
        }
        if (null != adapterT) {
            adapterT.data = null;
            adapterT = null;
        }
        SlidingFragment.activity.btnSaveSet.setText(R.string.ic_save);
        SlidingFragment.activity.btnSaveSet.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (null != async)
            async.cancel(true);
        showing = Sc.trackResultsLimit;
        async = new GetData();
        async.execute(ttype, tvalue, "");
        // This is safe to clear after execute, because the task's onPostExecute runs later on this
        // same UI thread.
        no_more_results = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts only when nothing is shown yet. It is called with two arguments, so
        // GetData may use the cached station.
        if (null == adapterT || adapterT.data.length() == 0) {
            if (null != async) {
                async.cancel(true);
            }
            async = new GetData();
            async.execute(ttype, tvalue);
        }
    }

    /**
     * Loads the station's track array. Three parameters (type, value, a refresh marker) force a
     * network fetch; with fewer it first reads the "stat_<type>-<value>" cache entry.
     */
    private class GetData extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... p) {
            JSONArray res = null;
            JSONObject master = new JSONObject();
            if (p.length < 3) {
                master = HttpCache.readFromCache(SlidingFragment.activity, "stat_" + p[0] + "-" + p[1]);
            }
            try {
                // The cached object is used only when masterObject is still null and the cache
                // entry is non-empty. Otherwise tracks from offset 0 are fetched, non-streamable
                // ones removed, and the result stored into masterObject and cached.
                if (null == masterObject && master.length() > 0) {
                    masterObject = master;
                } else {
                    masterObject.put("tracks", Sc.removeNonStreamableTracksJArray(Sc.getStationTracks(p[1], 0)));
                    // Written under the "stat_" key read above ("st_" is the sets' prefix).
                    HttpCache.writeToCache(SlidingFragment.activity, "stat_" + p[0] + "-" + p[1], masterObject);
                }
            } catch (Exception e) {
                new GenericOKDialog(SlidingFragment.activity, R.string.service_error, R.string.sc_server_error).show();
            }
            // The returned array is the one held in masterObject, so later appends by GetMoreData
            // also show up in results.
            res = masterObject.optJSONArray("tracks");
            return res;
        }

        @Override
        protected void onPreExecute() {
            final Handler handler = new Handler();
            // The spinner is switched on through a Handler post with a 5 ms delay rather than
            // directly in this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);
        }

        @Override
        protected void onPostExecute(final JSONArray res) {
            currentPage = 1;
            results = res;
            BindData(results);
            // Resetting to -1 keeps the next scroll event from comparing positions against the old
            // list.
            myLastVisiblePos = -1;
            flag_loading = false;
            swipeLayout.setRefreshing(false);
        }

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        visibleItemCount = mLayoutManager.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
        pastVisiblesItems2 = mLayoutManager.findLastVisibleItemPosition();

        // This triggers when the visible rows reach the last item. For example, first visible 30
        // plus 10 visible rows against 40 items gives 40 ≥ 40.
        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
            if (totalItemCount != 0) {
                if (!flag_loading && !no_more_results) {
                    flag_loading = true;
                    // Only "json" and "myset" types fetch more pages. For any other type
                    // flag_loading still becomes true, so no new attempt is made until a GetData
                    // run clears it.
                    if (ttype.equals("json") || ttype.equals("myset")) {
                        new GetMoreData().execute();
                    }
                }
            }
        }

        // If the last visible position moved forward, the player controls and the FAB are hidden.
        // If it moved back, they are shown again. The expanded menu collapses either way.
        if (myLastVisiblePos != -1 && pastVisiblesItems2 > myLastVisiblePos) {
            SlidingFragment.activity.hideControls(true, false, true);
            if (fam_m.isExpanded()) {
                fam_m.collapse();
            }
            final Animation animationD = AnimationUtils.loadAnimation(SlidingFragment.activity,
                    R.anim.out_animation_down_d);
            Utils.hide(fam, animationD);
        } else {
            if (pastVisiblesItems2 < myLastVisiblePos) {
                SlidingFragment.activity.hideControls(false, false, true);
                if (fam_m.isExpanded()) {
                    fam_m.collapse();
                }
                final Animation animationU = AnimationUtils.loadAnimation(SlidingFragment.activity,
                        R.anim.in_animation_down);
                Utils.show(fam, animationU);
            }
        }
        // The current last position is stored for comparison with the next scroll event.
        myLastVisiblePos = pastVisiblesItems2;
    }

    /**
     * Fetches the next batch at an offset equal to the current track count and appends it to
     * masterObject's array. It then returns the re-filtered, widened window; new pages are not
     * written to the cache.
     */
    private class GetMoreData extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... p) {
            JSONArray finalRes = null, res = null;
            JSONArray t = masterObject.optJSONArray("tracks");
            // With 40 tracks held, the next request starts at offset 40.
            t = Sc.removeNonStreamableTracksJArray(Sc.getStationTracks(tvalue, t.length()));
            try {
                for (int i = 0; i < t.length(); i++) {
                    masterObject.optJSONArray("tracks").put(t.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showing = showing + Sc.trackResultsLimit;
            // results refers to the same array that was just appended to, so the filters now see
            // the new tracks.
            res = applyLengthFilter(results);
            finalRes = applyPagingFilter(res);
            return finalRes;
        }

        @Override
        protected void onPreExecute() {
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                final Animation animationU = AnimationUtils.loadAnimation(SlidingFragment.activity,
                        R.anim.in_animation_down);
                Utils.show(fam, animationU);
                // The adapter receives the whole window, not only the new batch.
                adapterT.setData(result);
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when binding failed, so scrolling can retry.
            flag_loading = false;
        }

    }

    private class ToggleFavoriteStation extends AsyncTask<String, Void, Boolean> {
        private String stationKey;
        private Boolean adding;

        public ToggleFavoriteStation() {
            this.adding = false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            stationKey = params[0];
            // Whether this adds or removes is decided in the background from the user's current
            // favorites. A key not yet in the list is added.
            adding = !Luser.getFavoriteStations().contains(stationKey);
            try {
                Sc.toggleFavoriteStation(stationKey, adding);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A toast appears only after a successful call; failures return false and show
            // nothing.
            if (result.booleanValue() == true) {
                Toast.makeText(SlidingFragment.activity, (adding ? getString(R.string.toast_add_favorite_set) : getString(R.string.toast_remove_favorite_set)), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * w is the station key passed to the background task.
     */
    public void toggleFavorite(String w) {
        new ToggleFavoriteStation().execute(w);
    }
}
