/*
 * Shows a group's track list under a parallax header and loads more tracks as the user scrolls.
 * onResume either rebinds tracks already held by the adapter or starts TracksLoadTask. That task
 * reads a cached array for the type and value, or fetches the group's tracks and caches them, then
 * hands them to BindData. onScrolled starts MoreTracksTask near the list's end; it appends each
 * page to the shared results array and rebinds the filtered whole. The flag_loading and
 * no_more_results flags keep page requests from overlapping or repeating, and swipe-to-refresh
 * reloads with the cache skipped.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoFragment extends TracksListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Initial or refresh load; the running one is cancelled before a new one starts, and on
     * destroy.
     */
    private TracksLoadTask async;
    /**
     * Paging load started from onScrolled; cancelled in onDestroy.
     */
    private MoreTracksTask asyncM;
    private TextView tv;
    public JSONObject set;
    int index, top;
    SharedPreferences settings;
    /**
     * Last visible list position from the previous onScrolled call; -1 means none yet, so the next
     * call only records a position.
     */
    int myLastVisiblePos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    //+++init the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before the superclass and initView look up views inside v.
        v = inflater.inflate(R.layout.list_r, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        //set some variables
        ttype = getArguments().getString("type");
        tvalue = getArguments().getString("value");
        tusername = getArguments().getString("username");
        ttitle = getArguments().getString("title");
        tdescription = getArguments().getString("description");
        tsdescription = getArguments().getString("short_description");
        // If "extra" is missing or malformed, masterObject keeps its previous value and
        // initAdapter falls back to an empty logo.
        try{
            masterObject = new JSONObject(getArguments().getString("extra"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //init the gui
        initView();

        //init the length filter stuff
        if(!("top_tracks".equals(ttype)||"featured".equals(ttype) || "featured_mixes".equals(ttype) || "recent".equals(ttype) || "trending".equals(ttype)))
            addLengthFilter(savedInstanceState);

        //bind the gui
        JSONArray temp = new JSONArray();
        // An empty adapter is bound at once so the header is visible before any tracks arrive;
        // onResume starts the real load.
        initAdapter(temp);
        return v;
    }

    @Override
    public void initView() {
        settings = activity.getSharedPreferences("MyCloudPlayer", 0);
        mcpVars.streamShowReposts = settings.getBoolean("streamShowReposts", true);
        // Scroll state is stored per list type, value and logged-in user, so each group list has
        // its own keys.
        index = settings.getInt("index_st_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), index);
        top = settings.getInt("top_st_"+ttype+"_"+tvalue+"_"+Luser.getUsername(), top);

        //+++ find Views
        gv = (RecyclerView)v.findViewById(R.id.list);
        // Bottom padding the height of the playback controls keeps the last row from being hidden
        // behind them.
        int controlsHeight = (int) getResources().getDimension(R.dimen.playback_controls_height);
        gv.setPadding(0, 0, 0, controlsHeight);
        registerForContextMenu(gv);
        fam = v.findViewById(R.id.fam) ;
        fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
        fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                final Animation out = AnimationUtils.loadAnimation(
                        activity,
                        R.anim.in_animation_down);
                // Fades in the backdrop behind the expanded menu; it is hidden again on collapse
                // or when tapped.
                Utils.show(v.findViewById(R.id.fam_bg), out);
            }

            @Override
            public void onMenuCollapsed() {
                final Animation out = AnimationUtils.loadAnimation(
                        activity,
                        R.anim.out_animation_down_d);
                Utils.hide(v.findViewById(R.id.fam_bg), out);
            }
        });
        v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation out = AnimationUtils.loadAnimation(
                        activity,
                        R.anim.out_animation_down_d);
                Utils.hide(view.findViewById(R.id.fam_bg), out);
                fam_m.collapse();
            }
        });

        ttype = getArguments().getString("type");
        tvalue = getArguments().getString("value");
        tusername = getArguments().getString("username");
        ttitle = getArguments().getString("title");
        //swipeLayout
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        setTitle(R.string.group_info);

        //set the gradient and fab color
        setupFabColors();

        //+++setup ListView
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
        RecyclerView.ItemAnimator itemAnimator = gv.getItemAnimator();
        gv.setItemAnimator(itemAnimator);
        tv = (TextView) v.findViewById(R.id.tvNoData);

        activity.btnSort.setVisibility(View.VISIBLE);

        //bind the listeners
        v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
                // Plays from index 0 over whatever tracks the adapter holds now, so only pages
                // loaded so far are included.
                PlayAll(0, adapterT.data);
            }
        });
        v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
                EnqueueAll(adapterT.data);
            }
        });
    }

    @Override
    public void onResume() {
        // When ttype is null nothing is loaded.
        super.onResume();
        //kick off the task if there was no data so far
        if(ttype!=null)
            if(adapterT!=null && adapterT.data.length()!=0)
                BindData(adapterT.data);
            else {
                if(async != null)
                    async.cancel(true);
                async = new TracksLoadTask();
                async.execute(new String[]{ttype, tvalue});

            }
    }

    @Override
    public void BindData(JSONArray data) {
        try {
            // After TracksLoadTask resets currentPage to 1 this makes it 2, the next page
            // MoreTracksTask asks history for.
            currentPage++;
            swipeLayout.setRefreshing(false);
            // Filtering happens before the empty check, so a list whose tracks are all filtered
            // out shows the no-tracks text.
            data = applyLengthFilter(data);
            final Animation out = AnimationUtils.loadAnimation(
                    activity,
                    R.anim.in_animation_down);
            Utils.show(fam, out);

            if (data == null || data.length() <= 0) {//empty results
                gv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(Utils.getNoTracksText(ttype, tvalue, tusername, getResources()));
            }
            else {
                // A new adapter is built if none exists or the list was detached, as in onDestroy;
                // otherwise the data is swapped in place.
                if (adapterT == null || gv.getAdapter()==null) {
                    initAdapter(data);
                } else { //Notify the adapter
                    swipeLayout.setRefreshing(false);
                    adapterT.setData(data);
                    setTitleGradient((ViewGroup)adapterT.mHeaderTitle.findViewById(R.id.llDetailsTitleBtn),themeColor);
                }
                gv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
                activity.btnSort.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure while binding closes the host activity instead of leaving a half-built
            // list.
            activity.finish();
        }
    }

    private void initAdapter(JSONArray data) {
        String groupLogo="";
        // The logo comes from extra.user.permalink; a missing user or masterObject throws here and
        // leaves it empty.
        try {
            groupLogo = masterObject.optJSONObject("user").optString("permalink");
        }catch (Exception ee){
            ee.printStackTrace();
        }
        // Cleared so the title gradient is applied again on the new header.
        isTitleGradientSet=false;
        adapterT = new ParallaxRecyclerAdapter<>(activity, this, data, "group", tvalue);
        // Artwork URL gets "large" replaced by "t300x300"; an empty or null description falls back
        // to the short description.
        adapterT.setParallaxHeader(LayoutInflater.from(activity).inflate(R.layout.parallax_img, gv, false),
                                   LayoutInflater.from(activity).inflate(R.layout.parallax_subtitle, gv, false), activity, gv,
                getArguments().getString("artwork","").replace("large","t300x300"),
                                   ttitle,
                                   tusername,
                tdescription==null || tdescription.length()<=0?tsdescription:tdescription, "group", tvalue,groupLogo,masterObject.optJSONObject("user"));
        gv.setAdapter(adapterT);

        adapterT.implementRecyclerAdapterMethods(new ParallaxRecyclerAdapter.RecyclerAdapterMethods() {
            private int offset =-100;

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
                    RecyclerListAdapter.ItemViewHolder holder = (RecyclerListAdapter.ItemViewHolder)vh;
                    // Both index arguments are the raw adapter position into adapterT.data.
                    adapterT.setupTrackLayout(holder, adapterT, position, position, adapterT.data, activity, GroupInfoFragment.this, null);

            }

            @Override
            public RecyclerListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerListAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
            }

            @Override
            public int getItemCount() {
                // The row count always follows adapterT.data, so setData alone changes the list
                // length.
                return adapterT.data.length();
            }
        });

        adapterT.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
            @Override
            public void onParallaxScroll(float percentage, float offset, View parallax) {
                // Header and filter bar fade in together while the gradient fades out; at
                // percentage 0.5 the title bar gets alpha 127 and the gradient 255 - 127 = 128.
                if (percentage > 0.0f) {
                    activity.setTitleBgAplha((int) (255 * percentage));
                    llLengthFilter.getBackground().setAlpha((int) (255 * percentage));
                    if(adapterT!=null) {
                        if(adapterT.bg_gradient!=null && adapterT.bg_gradient.getBackground()!=null)
                            adapterT.bg_gradient.getBackground().setAlpha(255 - (int) (255 * percentage));
                    }
                    // Runs the paging and controls check, passing zero deltas.
                    onScrolled(gv,0,0);
                }
            }
        });

    }
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        visibleItemCount = mLayoutManager.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
        pastVisiblesItems2 = mLayoutManager.findLastVisibleItemPosition();

        // Loads more once the last row is reached: with 5 rows visible from position 15 and 20
        // items, 5 + 15 >= 20 starts a page. An empty list or a load in flight blocks it, as does
        // an earlier empty page.
        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount != 0 && !flag_loading && !no_more_results) {
            flag_loading = true;
            // These types page by the list's own value; any other type pages by the logged-in
            // user's id.
            if(ttype.equals("favorites") || ttype.equals("tracks") || ttype.equals("genre") || ttype.equals("group") || ttype.equals("reposts")) {
                asyncM = new MoreTracksTask();
                asyncM.execute(ttype, tvalue);
            }
            else {
                asyncM = new MoreTracksTask();
                asyncM.execute(ttype, Luser.getId());
            }
        }
        //HIDE THE CONTROLS IF NECESSARY
        int lastVisibleItemPosition = pastVisiblesItems2;
        // A smaller last visible position than before (scrolling up) shows the controls and menu
        // button; a larger one hides them; an equal one changes nothing.
        if (myLastVisiblePos == -1 || lastVisibleItemPosition <= myLastVisiblePos) {
            {
                if(lastVisibleItemPosition < myLastVisiblePos) {
                    activity.hideControls(false,false,true);
                    if(fam_m.isExpanded())
                        fam_m.collapse();
                    final Animation out = AnimationUtils.loadAnimation(
                            activity,
                            R.anim.in_animation_down);
                    Utils.show(fam, out);
                }
            }
        } else if (lastVisibleItemPosition > myLastVisiblePos) {
            activity.hideControls(true,false,true);
            if(fam_m.isExpanded())
                fam_m.collapse();
            final Animation out = AnimationUtils.loadAnimation(
                    activity,
                    R.anim.out_animation_down_d);
            Utils.hide(fam, out);
        }
        myLastVisiblePos = lastVisibleItemPosition;
    }

    @Override
    public void onRefresh() {
        if(async != null)
            async.cancel(true);
        async = new TracksLoadTask();
        // The third parameter makes TracksLoadTask skip the cache read and always fetch.
        async.execute(new String[]{ttype, tvalue, ""});
    }

    public  JSONArray getTracksByIdAndName(String type, String name, boolean force){
        // Only the "group" type fetches, starting at offset 0; every other type yields an empty
        // array.
        return type.equals("group")?Sc.getGroupTracks(name, 0) : new JSONArray();
    }

    private class MoreTracksTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            swipeLayout.setRefreshing(true);
        }
        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray result = new JSONArray();
            try{
                int what = -1;
                // Type names map to numeric cases; "myfavorites" shares case 1 with "favorites",
                // and an unknown type leaves -1, so the result stays empty.
                switch(params[0]) {
                    case "favorites": what = 1; break;
                    case "mytracks": what = 2; break;
                    case "tracks": what = 3; break;
                    case "mystream": what = 4; break;
                    case "myreposts": what = 5; break;
                    case "reposts": what = 6; break;
                    case "group": what = 7; break;
                    case "genre": what = 8; break;
                    case "playhistory": what = 9; break;
                    case "myfavorites": what = 1; break;

                }
                switch(what) {
                    case 1:
                        // The offset is the number of tracks the adapter holds, so with 50 loaded
                        // the request starts at 50.
                        result = Sc.removeNonStreamableTracksJArray(Sc.getFavoritesJson(params[1], adapterT.data.length()));
                        break;
                    case 2:
                        result = Sc.removeNonStreamableTracksJArray(Sc.getSoundsJson(params[1], adapterT.data.length()));
                        break;
                    case 3:
                        result = Sc.removeNonStreamableTracksJArray(Sc.getSoundsJson(params[1], adapterT.data.length()));
                        break;
                    case 4:
                        result = Sc.removeNonStreamableTracksJArray(Sc.getNextUrl(params[0].equals("mystream")));
                        break;
                    case 5:
                        result =Sc.removeNonStreamableTracksJArray( Sc.getRepostsJson(Luser.getId(), adapterT.data.length()));
                        break;
                    case 6:
                        result = Sc.removeNonStreamableTracksJArray(Sc.getRepostsJson(params[1], adapterT.data.length()));
                        break;
                    case 7:
                        // Group pages use the length of the accumulated results array as the
                        // offset.
                        result = Sc.removeNonStreamableTracksJArray(Sc.getGroupTracks(params[1], results.length()));
                        break;
                    case 8:
                        result = Sc.removeNonStreamableTracksJArray(Sc.getGenreTracks(params[1], adapterT.data.length()));
                        break;
                    case 9:
                        // History pages by page number instead of by offset.
                        result = Sc.removeNonStreamableTracksJArray(Sc.getHistory(Luser.getMcpToken(), "p", currentPage));
                        break;
                }

            }
            catch (Exception e) {
                // A failed request still returns the empty array, which onPostExecute treats as
                // the end of the list.
                new GenericOKDialog(activity, R.string.service_error, R.string.sc_server_error).show();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            currentPage++;
            swipeLayout.setRefreshing(false);
            // Each new track is appended to results and the adapter gets the filtered whole, so
            // the filter covers earlier pages too.
            if (result.length() > 0) {
                for(int i = 0; i<result.length(); i++)
                    results.put(result.optJSONObject(i));
                adapterT.setData(applyLengthFilter(results));
            }
            else no_more_results = true;
            // Cleared last so onScrolled may start the next page.
            flag_loading = false;

        }
    }

    private class TracksLoadTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            // The spinner is switched on through a handler post with a 5 ms delay rather than
            // directly.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);

        }
        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray data = new JSONArray();
            // Initial loads try the cache under "gtt_" plus type and value; refresh passes three
            // parameters and skips it.
            if(params.length<3)
                data = HttpCache.readFromCacheJArray(activity, "gtt_"+params[0]+"-"+params[1]);
            try {
                // A null or empty cached array counts as a miss: tracks are fetched, cleaned of
                // non-streamable ones and written back under the same key.
                if(data==null || data.length()<=0) {
                    data = Sc.removeNonStreamableTracksJArray(getTracksByIdAndName(params[0], params[1], false));
                    HttpCache.writeToCacheJArray(activity, "gtt_"+params[0]+"-"+params[1], data);
                }
            } catch (Exception e) {
                new GenericOKDialog(activity, R.string.service_error, R.string.sc_server_error).show();
            }
            return data;
        }
        @Override
        protected void onPostExecute(JSONArray result) {
            // Paging restarts here, and results becomes the base array that MoreTracksTask appends
            // to.
            currentPage=1;
            results = result;
            BindData(result);
            // Reset so the first scroll after a reload only records a position and does not hide
            // or show the controls.
            myLastVisiblePos = -1;
        }
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled so their callbacks do not run against a destroyed view.
        if(async!=null)
            async.cancel(true);
        if(asyncM!=null)
            asyncM.cancel(true);
        if(gv!=null)
            gv.setAdapter(null);
        // The adapter's data is cleared and the adapter dropped.
        if(adapterT!=null){
            adapterT.data=null;
            adapterT =null;
        }
        // The help button is restored to its default icon and hidden only when the list type was
        // "mystream".
        if("mystream".equals(ttype)) {
            activity.ibHelp.setTypeface(mcpVars.miIcons);
            activity.ibHelp.setText(R.string.ic_help);
            activity.ibHelp.setVisibility(View.GONE);
            activity.ibHelp.setAlpha(1f);
        }
        activity.btnSaveSet.setText(R.string.ic_save);
        activity.btnSaveSet.setVisibility(View.GONE);

        super.onDestroy();
    }

    public void toggleJoin(String group, String groupTitle){
        new JoinGroupTask().execute(group, groupTitle);
    }

    private class JoinGroupTask extends AsyncTask<String, String, Boolean> {
        String groupName, groupTitle;
        boolean adding = false;

        @Override
        protected Boolean doInBackground(String... params) {
            groupName = params[0];
            groupTitle = params[1];
            // Whether this call joins or leaves depends on whether the user's group list already
            // holds the name.
            adding = !Luser.getGroups().contains(groupName);
            return Sc.toggleGroup(groupName, adding);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A toast appears only when the server call reports success; its text names the group
            // title and whether it was added or removed.
            if(result)
                Toast.makeText(activity, adding?String.format(activity.getString(R.string.toast_add_group),groupTitle):String.format(activity.getString(R.string.toast_remove_group),groupTitle), Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }
    }
}
