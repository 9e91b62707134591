/*
 * Shows the device's local music as a swipe-to-refresh list: every track, or artists, albums,
 * genres or playlists, or a live title/artist search, chosen by the "type" argument. onCreateView
 * builds the list, the floating play/enqueue menu and, for search, the search bar, then starts a
 * GetData task. GetData queries MediaStore through MusicRetriever off the UI thread and passes the
 * rows to BindData, which builds a fresh LocalAdapter. Tapping a group row replaces the adapter's
 * data with that group's members and raises level, while onBackPressed lowers it and reloads the
 * top list. The scroll listener and BindData share fam, level and type to decide when the floating
 * menu shows.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import outline.shared.support.helpers.DebugTrace;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.LocalAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.JsonUtils;
import com.belnolio.mycloudplayer.utils.MusicRetriever;
import com.belnolio.mycloudplayer.utils.MyCloudCastHelper;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Long-press menus work on selectedTrack and selectedIndex, which are set when a menu is built and
 * set again when an item is chosen.
 */
public class LocalFragment extends FindFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final int RESULT_SPEECH = 1;
    public View v = null;
    public RecyclerView gv;
    public LocalAdapter adapterT;
    public TextView tv;
    public MusicRetriever mRetriever;

    public AutoCompleteTextView edtSearch;

    public View fam;

    /**
     * Menu IDs for group rows (albums, artists, genres, playlists), handled in
     * onContextItemSelected next to the IDs from ContextMenuHelper.
     */
    public final int MENU_ITEM_BROWSE = 100000000;
    public final int MENU_ITEM_PLAY_ALL = MENU_ITEM_BROWSE + 1;

    public SwipeRefreshLayout swipeLayout;

    public LinearLayoutManager mLayoutManager;
    /**
     * First visible position from the previous scroll callback; comparing the new position with it
     * tells the scroll direction.
     */
    public int myLastVisiblePos = 0;
    public int visibleItemCount, totalItemCount, pastVisiblesItems;

    /**
     * Browse depth: 0 on the top list, raised each time a group row is opened and lowered by
     * onBackPressed.
     */
    public int level = 0;
    public String type = "";

    public JSONObject selectedTrack;
    public int selectedIndex;

    /**
     * Position of the last find match, passed back to JsonUtils.FindTrackPosition on the next
     * find.
     */
    public int findPos = 0;

    public GImageLoader gImgLoader;

    public Animation in, out;
    public FloatingActionsMenu fam_m;

    public View ibFind, rlSearch;

    /**
     * First visible row saved in onPause and scrolled back to in BindData; -1 means nothing has
     * been saved yet.
     */
    public int index = -1, top = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_r, container, false);
        // Decides which query GetData runs and whether the floating menu may show at level 0.
        type = getArguments().getString("type");

        gv = (RecyclerView) v.findViewById(R.id.list);
        registerForContextMenu(gv);

        gImgLoader = new GImageLoader(getActivity());

        // The default set action is read from preferences once per process, only while the shared
        // value is still null.
        SharedPreferences settings = SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", 0);
        if (mcpVars.defaultSetAction == null)
            mcpVars.defaultSetAction = settings.getInt("DefaultSetAction", 0);

        mRetriever = new MusicRetriever(SlidingFragment.activity.getContentResolver(), SlidingFragment.activity);
        in = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.in_animation_down);
        out = AnimationUtils.loadAnimation(SlidingFragment.activity, R.anim.out_animation_down_d);

        fam = v.findViewById(R.id.fam);
        fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
        // The dimmed background behind the floating menu follows the menu, appearing when it
        // expands and hiding when it collapses.
        fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

            @Override
            public void onMenuExpanded() {
                Utils.show(v.findViewById(R.id.fam_bg), in);
            }

            @Override
            public void onMenuCollapsed() {
                Utils.hide(v.findViewById(R.id.fam_bg), out);
            }
        });

        // Tapping the background closes the menu, the same as tapping the add button again.
        v.findViewById(R.id.fam_bg).setOnClickListener(view -> {
            Utils.hide(view.findViewById(R.id.fam_bg), out);
            fam_m.collapse();
        });

        Drawable img_lib = getResources().getDrawable(R.drawable.ic_av_play_arrow);

        Drawable img_add = getResources().getDrawable(R.drawable.ic_av_playlist_add);

        // Only the light, non-flat theme gets the multiply tint on the two mini-button icons; dark
        // and flat themes keep the drawables as they are.
        if (!mcpVars.isHoloDark && !mcpVars.isFlat) {
            img_lib.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
            img_add.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
        }
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setIconDrawable(img_lib);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setIconDrawable(img_add);
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setColorNormal(Utils.getVibrantColor(SlidingFragment.activity));
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setColorNormal(Utils.getVibrantColor(SlidingFragment.activity));
        fam_m.setAddButtonColorNormal(Utils.getVibrantColor(SlidingFragment.activity));
        // The plus sign uses the light-text color on dark or flat themes and the dark-text color
        // otherwise.
        fam_m.setAddButtonPlusColor(getResources().getColor(mcpVars.isHoloDark || mcpVars.isFlat ? R.color.primary_item_text : R.color.primary_item_text_w));
        // Both buttons act on the whole list the adapter holds now, so after browsing into a group
        // they cover only that group's tracks.
        v.findViewById(R.id.action_play_all).setOnClickListener(view -> {
            ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
            PlayAll(0, adapterT.data);
        });
        v.findViewById(R.id.action_enqueue_all).setOnClickListener(view -> {
            ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
            EnqueueAll(adapterT.data);
        });

        mLayoutManager = new LinearLayoutManager(SlidingFragment.activity);

        gv.setLayoutManager(mLayoutManager);

        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));

        gv.setHasFixedSize(false);
        // Scroll direction comes from the first visible row, not from dy. For example, if the last
        // position was 3 and it is now 5, the list is going down, so the player controls hide and
        // the floating menu collapses and hides; from 5 back to 3 they show again.
        gv.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if (pastVisiblesItems > myLastVisiblePos) {
                    // Go down
                    SlidingFragment.activity.hideControls(true, false, true);
                    if ("search".equals(type))
                        SlidingFragment.activity.moveViewFrame(rlSearch, true);

                    // The floating menu only shows for track lists: the all-tracks list, search
                    // results, or a browsed group (level > 0). Top-level group lists never show
                    // it.
                    if ("local".equals(type) || "search".equals(type) || level > 0) {
                        if (fam_m.isExpanded())
                            fam_m.collapse();
                        Utils.hide(fam, out);
                    }
                } else if (pastVisiblesItems < myLastVisiblePos) {
                    // Go up
                    SlidingFragment.activity.hideControls(false, true, true);
                    // With the glass effect on, the search bar comes back only once the list
                    // reaches its first row; without it, it comes back on any upward scroll.
                    if ("search".equals(type) && (!mcpVars.glassEnable || (mcpVars.glassEnable && pastVisiblesItems == 0)))
                        SlidingFragment.activity.moveViewFrame(rlSearch, false);
                    if ("local".equals(type) || "search".equals(type) || level > 0) {
                        if (fam_m.isExpanded())
                            fam_m.collapse();
                        Utils.show(fam, in);
                    }
                }

                // When every row fits on screen, for example 6 rows with 6 children laid out, the
                // list cannot scroll further, so the menu is shown whatever the direction was.
                if (totalItemCount <= visibleItemCount) {
                    // all items fit on screen
                    if ("local".equals(type) || "search".equals(type) || level > 0) {
                        if (fam_m.isExpanded())
                            fam_m.collapse();
                        Utils.show(fam, in);
                    }
                }

                myLastVisiblePos = pastVisiblesItems;
            }
        });

        // The same swipe container is handed to the base class and kept here, where it gets this
        // fragment as its refresh listener.
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        tv = (TextView) v.findViewById(R.id.tvNoData);

        // Search lists get a top padding of two 48dp rows so the first results sit below the
        // search bar.
        if (type.equals("search")) {
            gv.setPadding(0, Utils.dpToPixel(48 * 2, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));

            rlSearch = v.findViewById(R.id.rlSearch);
            if (!mcpVars.glassEnable) {
                if (mcpVars.isHoloDark)
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.cardview_dark_background));
                else
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
            }
            setupSearchUI();

            // adapterT outlives the view and is cleared only in onDestroy, so a recreated view
            // shows the data already loaded before the search runs again.
            if (adapterT != null && adapterT.data.size() > 0)
                BindData(adapterT.data);

            // A preset query from the "extra" argument is put in the search box and a tracked task
            // is started; without one, all music is loaded by an untracked task.
            if (getArguments().containsKey("extra")) {
                edtSearch.setText(getArguments().getString("extra"));
                if (async != null)
                    async.cancel(true);
                async = new GetData();
                async.execute();
            } else {
                new GetData().execute();
            }

        } else {
            // Non-search lists leave 48dp at the top, or 56dp when the "padding" argument is
            // present.
            if (getArguments().containsKey("padding"))
                gv.setPadding(0, Utils.dpToPixel(48 + 8, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
            else
                gv.setPadding(0, Utils.dpToPixel(48, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));

            v.findViewById(R.id.rlSearch).setVisibility(View.GONE);

            // Earlier data is bound again if there is any; otherwise any running load is cancelled
            // before a new one starts, so only one tracked task runs.
            if (adapterT != null && adapterT.data.size() > 0)
                BindData(adapterT.data);
            else {
                if (async != null)
                    async.cancel(true);
                async = new GetData();
                // doInBackground does not read this argument; the type field decides the query.
                async.execute(type);
            }
        }


        return v;
    }

    /**
     * Cancels the load, detaches the adapter, drops its data and clears the image cache before the
     * base class is destroyed.
     */
    @Override
    public void onDestroy() {
        if (async != null)
            async.cancel(true);

        if (gv != null)
            gv.setAdapter(null);

        if (adapterT != null) {
            adapterT.data = null;
            adapterT = null;
        }

        if (gImgLoader != null) {
            gImgLoader.clearCache();
            gImgLoader = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo lvinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // When the menu info is not an AdapterContextMenuInfo, the cast gives null and the row
        // from the last menu stays selected.
        if (lvinfo != null) {
            selectedTrack = adapterT.data.get(lvinfo.position);
            selectedIndex = lvinfo.position;
        }
        // Track rows (type "local") get the full track menu from ContextMenuHelper; group rows
        // only get play-all and browse.
        if ("local".equals(selectedTrack.optString("type"))) {
            ContextMenuHelper.CreateTrackContextMenu(menu, v, menuInfo, selectedTrack, SlidingFragment.activity, mcpVars.showAdvancedMenu, "local");
        } else {
            menu.add(0, MENU_ITEM_PLAY_ALL, 0, getString(R.string.menu_item_play_all));
            menu.add(0, MENU_ITEM_BROWSE, 0, getString(R.string.menu_item_browse_playlist));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item events reach every fragment, so a hidden fragment returns false and leaves
        // the event to others.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                selectedTrack = adapterT.data.get(info.position);
                selectedIndex = info.position;
            }
            // Any exception in an action is printed and the item still counts as handled, since
            // true is returned below.
            try {
                switch (item.getItemId()) {
                    case ContextMenuHelper.MENU_ITEM_CAST:
                        MyCloudCastHelper.pushTo(SlidingFragment.activity, selectedTrack);
                        return true;
                    case ContextMenuHelper.MENU_ITEM_PLAY_ALL:
                        PlayAll(selectedIndex, adapterT.data);
                        return true;
                    case ContextMenuHelper.MENU_ITEM_ENQUEUE_ALL:
                        EnqueueAll(adapterT.data);
                        return true;
                    case ContextMenuHelper.MENU_ITEM_PLAY_NOW:
                        PlayNow(selectedTrack, selectedIndex);
                        return true;
                    case ContextMenuHelper.MENU_ITEM_ADD_TO_CURRENT_PLAYLIST:
                        PlayLast(selectedTrack, selectedIndex);
                        return true;
                    case ContextMenuHelper.MENU_ITEM_PLAY_NEXT:
                        PlayNext(selectedTrack, selectedIndex);
                        break;

                    case MENU_ITEM_BROWSE:
                        onItemClicked(info.targetView, info.position);
                        return true;

                    case MENU_ITEM_PLAY_ALL:
                        // This first browses into the group, which replaces adapterT.data. That is
                        // why the group's row, the one long-pressed, is kept before browsing and
                        // its key fields are read from that saved row.
                        JSONObject group = selectedTrack;
                        // The browse runs before the members are queried again for playback, so
                        // the screen and the queue show the same group.
                        onItemClicked(null, selectedIndex);
                        ArrayList<JSONObject> arrList = new ArrayList<>();
                        JSONArray array = new JSONArray();

                        // The group kind is taken from the saved row: albums and artists match by
                        // title, playlists and genres by their id in the members URI. Any other
                        // kind leaves the list empty.
                        if (group.optString("type").equals("local_albums")) {
                            String[] selectionArgs = {group.optString("title")};
                            arrList = mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, Media.ALBUM + "=?", selectionArgs, Media.TITLE);
                        } else if (group.optString("type").equals("local_artists")) {
                            String[] selectionArgs = {group.optString("title")};
                            arrList = mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, Media.ARTIST + "=?", selectionArgs, Media.TITLE);
                        } else if (group.optString("type").equals("local_playlists")) {
                            int id = group.optInt("id");
                            arrList = mRetriever.getLocalMediaArray(Playlists.Members.getContentUri("external", id), null, null, null);
                        } else if (group.optString("type").equals("local_genres")) {
                            int id = group.optInt("id");
                            arrList = mRetriever.getLocalMediaArray(Genres.Members.getContentUri("external", id), null, null, null);
                        }

                        for (JSONObject json : arrList) {
                            array.put(json);
                        }

                        // Playback starts from the first member, not from the pressed row.
                        PlayAll(0, array);
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a tap on row p by that row's type: a track is highlighted, a group is opened in
     * place.
     */
    public void onItemClicked(View arg1, int p) {
        if (adapterT.data.get(p).optString("type").equals("local")) {
            // Only the old and new rows are rebound. For example, moving the selection from row 2
            // to row 5 redraws rows 2 and 5, and a previous value of -1 skips the old row.
            int previous = adapterT.mSelected;
            adapterT.mSelected = p;
            SlidingFragment.activity.hideControls(true);
            if (previous != -1 && previous != p) adapterT.notifyItemChanged(previous);
            adapterT.notifyItemChanged(adapterT.mSelected);
        } else if (adapterT.data.get(p).optString("type").equals("local_albums")) {
            String[] selectionArgs = {adapterT.data.get(p).optString("title")};
            // The adapter's list is swapped for the album's tracks, sorted by title, and the view
            // is told to rebind every row.
            adapterT.data = mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, Media.ALBUM + "=?", selectionArgs, Media.TITLE);
            adapterT.notifyDataSetChanged();
            gv.scrollToPosition(0);
            level++;
            Utils.show(fam, in);
        } else if (adapterT.data.get(p).optString("type").equals("local_artists")) {
            String[] selectionArgs = {adapterT.data.get(p).optString("title")};
            gv.scrollToPosition(0);
            // The artist query also keeps only rows flagged as music, which the album query does
            // not do.
            adapterT.data = mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, Media.ARTIST + "=? AND "
                    + Media.IS_MUSIC + "=1", selectionArgs, Media.TITLE);
            adapterT.notifyDataSetChanged();
            level++;
            Utils.show(fam, in);
        } else if (adapterT.data.get(p).optString("type").equals("local_playlists")) {
            int id = adapterT.data.get(p).optInt("id");
            // Playlist and genre members come from their members URI built from the group id, with
            // no filter and the provider's default order.
            adapterT.data = mRetriever.getLocalMediaArray(Playlists.Members.getContentUri("external", id), null, null, null);
            adapterT.notifyDataSetChanged();
            gv.scrollToPosition(0);
            level++;
            Utils.show(fam, in);
        } else if (adapterT.data.get(p).optString("type").equals("local_genres")) {
            int id = adapterT.data.get(p).optInt("id");
            adapterT.data = mRetriever.getLocalMediaArray(Genres.Members.getContentUri("external", id), null, null, null);
            adapterT.notifyDataSetChanged();
            gv.scrollToPosition(0);
            level++;
            Utils.show(fam, in);
        }
    }

    // Steps back out of a browsed album, artist, playlist or genre
    public boolean onBackPressed() {
        if (level > 0) {
            level--;
            async = new GetData();
            async.execute();
            return true;
        }
        return false;
    }

    /**
     * A swipe cancels any tracked load and reloads the list for the current type.
     */
    @Override
    public void onRefresh() {
        if (async != null)
            async.cancel(true);
        async = new GetData();
        async.execute(type);
    }

    private void setupSearchUI() {

        edtSearch = (AutoCompleteTextView) v.findViewById(R.id.edtSearch);
        // Suggestions open only after two typed characters.
        edtSearch.setThreshold(2);
        edtSearch.setHint(SlidingFragment.activity.getString(R.string.tracks_search_hint));
        tv.setVisibility(View.GONE);

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every edit starts a new search task, which reads the box's text in onPreExecute.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                new GetData().execute();
            }
        });

        v.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);

    }

    public void findInAdapter(String query) {

        if (adapterT != null) {

            // The previous match position is passed back, so repeated finds go on from the last
            // match; the list then jumps straight to the result.
            findPos = JsonUtils.FindTrackPosition(query, adapterT.data, findPos);

            gv.scrollToPosition(findPos);
        }

    }

    public void findTrack(String query) {

        if (adapterT != null) {

            // Same search as findInAdapter, but after the jump it also scrolls smoothly to the
            // match.
            findPos = JsonUtils.FindTrackPosition(query, adapterT.data, findPos);

            gv.scrollToPosition(findPos);
            gv.smoothScrollToPosition(findPos);

        }

    }


    private void BindData(ArrayList<JSONObject> arrList) {

        // Each bind makes a new adapter over the given list, so notifyDataSetChanged and the
        // layout animation play on fresh rows.
        adapterT = new LocalAdapter(SlidingFragment.activity, this, arrList, gImgLoader);
        gv.setVisibility(View.VISIBLE);
        tv.setVisibility(View.GONE);
        FadeInDownAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2.0f));
        gv.setItemAnimator(animator);
        gv.setAdapter(adapterT);
        adapterT.notifyDataSetChanged();
        gv.scheduleLayoutAnimation();

        // Same show rule as in the scroll listener: top-level group lists hide the floating menu,
        // track lists show it.
        if ("local".equals(type) || "search".equals(type) || level > 0) {
            Utils.show(fam, in);
        } else
            Utils.hide(fam, out);

        SlidingFragment.activity.hideControls(true, false, false);

        // Puts back the first visible row saved in onPause, so a rebuilt list reopens where the
        // user left it.
        if (index != -1)
            gv.scrollToPosition(index);

        if (ibFind != null && arrList.size() > 0)
            ibFind.setVisibility(View.VISIBLE);

        // With an "activity" argument, playback of the whole list starts as soon as it is bound,
        // using the three-argument PlayAll.
        if (getArguments() != null && getArguments().containsKey("activity")) {
            PlayAll(0, adapterT.data, true);
        }

    }

    public GetData async;

    /**
     * Runs the MediaStore query for the current type on a background thread and hands the rows
     * back to the UI thread.
     */
    private class GetData extends AsyncTask<String, Void, ArrayList<JSONObject>> {

        /**
         * Copied from the search box on the UI thread before the background work starts, so
         * doInBackground never touches the view.
         */
        public String searchQuery = "";

        @Override
        public ArrayList<JSONObject> doInBackground(String... params) {
            int action = -1;
            // type is mapped to an action number; types not listed, such as "local", fall to the
            // default of all music.
            switch (type) {
                case "local_artists":
                    action = 0;
                    break;
                case "local_albums":
                    action = 1;
                    break;
                case "local_genres":
                    action = 2;
                    break;
                case "local_playlists":
                    action = 3;
                    break;
                case "search":
                    action = 4;
                    break;
            }
            switch (action) {
                case 0:
                    return mRetriever.getLocalArtistsArray();
                case 1:
                    return mRetriever.getLocalAlbumsArray();
                case 2:
                    return mRetriever.getLocalGenres();
                case 3:
                    return mRetriever.getLocalPlaylists();
                case 4:
                    // the query is wrapped in % wildcards for both LIKE arguments
                    return mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, Media.IS_MUSIC + " = 1 and ((" + Media.ARTIST + " LIKE ? COLLATE NOCASE) OR (" + Media.TITLE + " LIKE ? COLLATE NOCASE))",
                            new String[]{DebugTrace.concat(DebugTrace.escape("%"), searchQuery, "%"), DebugTrace.concat(DebugTrace.escape("%"), searchQuery, "%")},
                            Media.TITLE + " ASC");
                default:
                    // The all-tracks list keeps only music rows, ordered by artist and then by
                    // title.
                    String sortOrder = Media.ARTIST + " ASC, " + Media.TITLE + " ASC";
                    String queryString = Media.IS_MUSIC + " = 1";
                    return mRetriever.getLocalMediaArray(Media.EXTERNAL_CONTENT_URI, queryString, null, sortOrder);
            }
        }

        @Override
        public void onPreExecute() {

            if (edtSearch != null)
                searchQuery = edtSearch.getText().toString();

            // The refresh spinner is switched on after a 5 ms delay and only if it is not already
            // spinning, for example when a swipe has already started it.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!swipeLayout.isRefreshing())
                        swipeLayout.setRefreshing(true);
                }
            }, 5);

        }

        @Override
        public void onPostExecute(ArrayList<JSONObject> result) {
            // An empty result hides the list and leaves the adapter as it was.
            swipeLayout.setRefreshing(false);
            if (result.size() > 0)
                BindData(result);
            else
                gv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Saves the first visible row and the pixel offset of its top edge; a missing first
            // child gives an offset of 0, and any error is only printed.
            index = mLayoutManager.findFirstVisibleItemPosition();
            View v = gv.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


}
