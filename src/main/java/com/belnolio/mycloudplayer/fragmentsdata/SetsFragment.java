/*
 * Shows one kind of set or playlist list, chosen by the "type" argument, and lets the user search,
 * sort, page through, play, share, edit, convert, delete or favorite its entries. Loading runs in
 * AsyncTask subclasses: GetData fetches the first page through a disk cache, GetMoreData appends
 * further pages when scrolling reaches the end, and the item tasks change the server and then
 * update the adapter rows. These tasks and the menus share the fields type, value, playlists,
 * adapter2, selected and selectedIndex, and the flags flag_loading and no_more_results gate
 * paging. onViewCreated must run before any task finishes, because each onPostExecute uses the
 * views it looks up.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.ManagePlaylistActivity;
import com.belnolio.mycloudplayer.ManageSetActivity;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.PlaylistAdapterRV;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is its own pull-to-refresh listener; onRefresh reloads the first page and skips the cache.
 */
public class SetsFragment extends FindFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code 1 is used both for speech input and for starting the edit screens, so results
     * from both come back to onActivityResult with this code.
     */
    final static public int RESULT_SPEECH = 1;

    public SwipeRefreshLayout swipeLayout;
    /**
     * Filled on every scroll event from the layout manager and used only to decide whether the end
     * of the list has been reached.
     */
    public int visibleItemCount, totalItemCount, pastVisiblesItems;
    public LinearLayoutManager mLayoutManager;
    public GetData async;
    public PlaylistAdapterRV adapter2;
    /**
     * List kind from the fragment arguments, such as "sets", "mysets", "myplaylists", "search" or
     * "likedstations"; it selects the fetch call, the menu entries and the title.
     */
    public String type = "";
    public AutoCompleteTextView edtSearch;
    /**
     * First visible position from the previous scroll event; comparing it with the current one
     * gives the scroll direction.
     */
    public int myLastVisiblePos = 0;
    public RecyclerView gv;
    /**
     * The array most recently bound to the list; context menu positions index into it, so it must
     * match the displayed order.
     */
    public JSONArray playlists = new JSONArray();
    /**
     * Static, so it holds the view inflated most recently; onViewCreated looks up child views
     * through it and not through its view argument.
     */
    public static View v;
    /**
     * Search text or per-type key, such as a track id for "insets" or a permalink for "playlists";
     * GetData overwrites it with any non-empty query it receives.
     */
    public String value = "";
    public String username = "";
    /**
     * Starts as the current user's id and is replaced by the "userid" argument when present.
     */
    public String userId = Luser.getId();
    /**
     * True while a page request runs; the scroll listener starts no new page request while it is
     * set.
     */
    public boolean flag_loading;
    public TextView tv;
    /**
     * Set once a page request returns nothing or fails, which stops paging until onRefresh clears
     * it.
     */
    public boolean no_more_results = false;
    public View rlSearch;
    public int findPos = 0;
    public ArrayAdapter<String> recentAdapter;
    public View ibFind;


    /**
     * Field the list is sorted by; empty until a sort menu item is chosen.
     */
    public String orderBy = "";
    /**
     * Flips when the same sort item is chosen twice in a row and resets to true when a different
     * one is chosen.
     */
    public boolean orderAsc = true;
    public static final int MENU_ITEM_PLAY_ALL = 201;
    public static final int MENU_ITEM_BROWSE = 202;
    public static final int MENU_ITEM_SHARE = 203;
    public static final int MENU_ITEM_DELETE = 204;
    public static final int MENU_ITEM_SWITCH = 205;
    public static final int MENU_ITEM_TOGGLE_FAV = 207;
    public static final int MENU_ITEM_CONVERT_TO_PLAYLIST = 208;
    public static final int MENU_ITEM_EDIT = 209;
    public static final int MENU_ITEM_CONVERT_TO_SET = 210;
    /**
     * Item and row index the context menu acts on; they keep their old values whenever no adapter
     * menu info is supplied.
     */
    public JSONObject selected;
    public int selectedIndex;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // When menuInfo is not an AdapterContextMenuInfo, info stays null and selected must
        // already hold the pressed item, or the header line throws.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            if (info != null) {
                selected = playlists.getJSONObject(info.position);
                selectedIndex = info.position;
            }
            // Only optString is used for the title, so a missing title gives an empty header, not
            // an exception.
            menu.setHeaderTitle(selected.optString("title"));
            menu.add(0, MENU_ITEM_PLAY_ALL, 0, R.string.menu_item_play_all);
            menu.add(0, MENU_ITEM_BROWSE, 0, R.string.menu_item_browse_playlist);
            menu.add(0, MENU_ITEM_SHARE, 0, R.string.menu_item_share_playlist);
            // Own sets are always editable; own playlists are editable only when their "ids"
            // string holds no '#'.
            if (type != null && type.equals("mysets")) {
                menu.add(0, MENU_ITEM_EDIT, 0, getString(R.string.menu_item_edit));
            }
            if (type != null && type.equals("myplaylists") && !selected.optString("ids").contains("#")){
                menu.add(0, MENU_ITEM_EDIT, 0, getString(R.string.menu_item_edit));
            }
            if (type != null && type.equals("myplaylists")) {
                // Convert to set is offered unless "ids" starts with '#', while ConvertToSet
                // itself refuses any "ids" holding '#' anywhere, so such items show the entry but
                // the task returns false.
                if (!selected.optString("ids").startsWith("#")) {
                    menu.add(0, MENU_ITEM_CONVERT_TO_SET, 0,
                            getString(R.string.menu_item_convert_to_set));
                }
                menu.add(0, MENU_ITEM_DELETE, 0, getString(R.string.menu_item_delete));
            }
            if (type != null && type.equals("mysets")) {
                menu.add(0, MENU_ITEM_CONVERT_TO_PLAYLIST, 0, R.string.menu_item_convert_to_playlist);
                menu.add(0, MENU_ITEM_DELETE, 0, getString(R.string.menu_item_delete));
            }
            // The favorite entry is shown only when logged in and the list holds sets; its label
            // depends on whether the item's guid is already in the favorite list.
            if (Luser.isLoggedIn()) {
                if (holdsSets())
                    menu.add(0, MENU_ITEM_TOGGLE_FAV, 0, Luser.getFavoriteSets().contains(selected.optString("guid")) ? R.string.menu_item_remove_from_favorites : R.string.menu_item_add_to_favorites);
            }
            // User info needs a "user" object that carries an "id"; lists without user data never
            // show it.
            if (selected.has("user") && selected.optJSONObject("user").has("id"))
                menu.add(0, MENU_ITEM_SWITCH, 0, R.string.user_info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one of the app's playlists into a set: it creates the set from the playlist's title
     * and ids, deletes the playlist, then drops its row.
     */
    private class ConvertToSet extends AsyncTask<String, Void, Boolean> {

        private int position;

        @Override
        protected Boolean doInBackground(String... params) {
            // The row index travels as a string and is kept in a field so onPostExecute can remove
            // the same row.
            position = Integer.parseInt(params[0]);
            try {
                JSONObject item = adapter2.data.getJSONObject(position);
                if (!item.optString("ids").contains("#")) {
                    // The set is created before the playlist is deleted, so if creation throws,
                    // the exception skips the deletion and the playlist stays.
                    Sc.createSet(
                            item.optString("title"), item.optString("ids"));
                    Sc.deletePlaylist(item.optString("guid"));
                } else
                    return false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The row is removed only on success; false comes back both for '#' ids and for any
            // exception.
            if (result) {
                adapter2.remove(position);
                adapter2.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Fetches a set's or playlist's tracks when the item does not embed them, then plays or
     * enqueues them.
     */
    private class PlayAll extends AsyncTask<String, Void, JSONArray> {

        String action;

        @Override
        protected JSONArray doInBackground(String... params) {
            // params[1] is the action, null for play; AsyncTask passes it through as a null
            // element.
            action = params[1];
            try {
                // Set guids are parsed as integers here, while playlist guids stay strings; a
                // non-numeric set guid throws and ends in the empty array.
                if (holdsSets())
                    return Sc.getSetJson(Integer.parseInt(params[0]));
                else
                    return Sc.getPlayListJson(params[0]);
            } catch (Exception e) {
                // Any failure yields an empty array, so onPostExecute still runs and passes an
                // empty list on.
                return new JSONArray();
            }
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // When the first result object carries "tracks", only entries that have a "title" are
            // kept; for example, three tracks where one lacks a title leave two.
            if (result.optJSONObject(0) != null && result.optJSONObject(0).has("tracks")) {
                JSONArray tracks = result.optJSONObject(0).optJSONArray("tracks");
                JSONArray returning = new JSONArray();

                for (int i = 0; i < tracks.length(); i++)
                    if (tracks.optJSONObject(i).has("title"))
                        returning.put(tracks.optJSONObject(i));

                result = returning;
            }

            // A null action routes the list to PlayAll starting at 0; any other action routes it
            // to EnqueueAll.
            if (action == null)
                PlayAll(0, result);
            else
                EnqueueAll(result);
        }
    }

    /**
     * Entry point for playing or enqueueing one item; items that already embed "tracks" are
     * handled at once without a request.
     */
    public void playAll(JSONObject item, String action) {
        try {
            if (!item.has("tracks")) {
                // A missing guid throws JSONException, which the empty catch swallows, so nothing
                // is played.
                new PlayAll().execute(item.getString("guid"), action);
            } else {
                if (action == null)
                    PlayAll(0, item.optJSONArray("tracks"));
                else
                    EnqueueAll(item.optJSONArray("tracks"));
            }
        } catch (Exception e) {

        }
    }

    public void browseTracks(JSONObject item) {
        try {
            String pType = "json";

            // Maps the list kind to the kind string passed to the next screen: for example
            // "mysets" gives "myset", "likedstations" gives "station", and any kind not listed,
            // such as "playlists", gives "playlist".
            switch (type) {
                case "sets":
                case "myfavorites":
                case "favorites":
                case "mystream":
                case "insets":
                case "search":
                    pType = "json";
                    break;
                case "likedstations":
                    pType = "station";
                    break;
                case "mysets":
                    pType = "myset";
                    break;
                default:
                    pType = "playlist";
                    break;
            }

            // Stations open a station screen and need both "user.username" and "artwork"; a
            // missing key throws and ends in the catch below.
            if ("station".equals(pType)) {
                SlidingFragment.activity.showFragment(
                        SlidingFragment.activity.getStationInfoFragment(null, item.getString("title"), item.getJSONObject("user").getString("username"), pType,
                                item.getString("guid"), item.getString("artwork"), "", item));
            } else {
                // Items without a user open a plain track list titled with the playlist label and
                // the title; items with one open the set info screen.
                if (!item.has("user")) {
                    SlidingFragment.activity.showFragment(
                            SlidingFragment.activity.getTracksFragment(null, getString(R.string.playlist) + ": " + item.getString("title"), pType,
                                    item.getString("guid"), ""));
                } else {
                    SlidingFragment.activity.showFragment(
                            SlidingFragment.activity.getSetInfoFragment(null, item.getString("title"), item.getJSONObject("user").getString("username"), pType,
                                    item.getString("guid"), item.getString("artwork"), item.optString("description"), item));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the editor for the item: the set editor for own sets, the playlist editor otherwise.
     */
    public void editPlaylist(JSONObject item) {
        Intent intent;

        if (type != null && type.equals("mysets")) {
            intent = new Intent(SlidingFragment.activity, ManageSetActivity.class);
            // Set ids go in as int through optInt, so a non-numeric guid becomes 0; playlist ids
            // go in as the raw string.
            intent.putExtra("id", item.optInt("guid"));
            intent.putExtra("title", item.optString("title"));
        } else {
            intent = new Intent(SlidingFragment.activity, ManagePlaylistActivity.class);
            intent.putExtra("id", item.optString("guid"));
            intent.putExtra("title", item.optString("title"));
        }
        // Uses request code 1, the same as speech input, so returning edits come back through the
        // same branch of onActivityResult.
        startActivityForResult(intent, RESULT_SPEECH);
    }

    /**
     * The guid is read on the UI thread and the toggle itself runs in the background.
     */
    public void toggleFav(JSONObject item) {
        new ToggleFavoriteSet().execute(item.optString("guid"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks are offered to each fragment in turn; returning false when this
        // one is not visible lets another fragment handle the item.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                // Same fallback as in onCreateContextMenu: without menu info the stored selected
                // and selectedIndex are used.
                if (info != null) {
                    selected = playlists.getJSONObject(info.position);
                    selectedIndex = info.position;
                }
                switch (item.getItemId()) {
                    case MENU_ITEM_PLAY_ALL:
                        playAll(selected, null);
                        break;
                    case MENU_ITEM_BROWSE:
                        browseTracks(selected);
                        break;
                    case MENU_ITEM_EDIT:
                        editPlaylist(selected);
                        break;
                    case MENU_ITEM_CONVERT_TO_PLAYLIST:
                        // The set is fetched in the background when tracks are missing, then the
                        // playlist is saved.
                        final JSONObject set = selected;
                        // Builds the arguments for SavePlaylistAsync: the track ids wrapped in
                        // brackets, the title, the first artwork and the guid, in that order.
                        new AsyncTask<Void, Void, String[]>() {
                            @Override
                            protected String[] doInBackground(Void... params) {
                                try {
                                    JSONArray ids = null;
                                    if (set.has("tracks"))
                                        ids = set.optJSONArray("tracks");
                                    else
                                        ids = Sc.getSetJson(Integer.parseInt(set.getString("guid")));

                                    String artwork = mcpVars.getFirstArtwork(ids);
                                    // mcpVars.getTracksIds must return text that parses as a JSON
                                    // array once bracketed; otherwise SavePlaylistAsync fails its
                                    // parse and shows the error toast.
                                    return new String[]{"[" + mcpVars.getTracksIds(ids) + "]",
                                            set.getString("title"),
                                            artwork,
                                            set.getString("guid")};
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(String[] args) {
                                // A null result from the catch means nothing is saved and no
                                // message appears.
                                if (args != null)
                                    new SavePlaylistAsync().execute(args);
                            }
                        }.execute();
                        break;
                    case MENU_ITEM_CONVERT_TO_SET:
                        // The index goes in as a string because ConvertToSet takes only String
                        // parameters.
                        new ConvertToSet().execute(Integer.toString(selectedIndex));
                        break;
                    case MENU_ITEM_SHARE:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, selected.getString("title"));
                        // The shared link form depends on holdsSets, so the same guid produces a
                        // different link for sets than for playlists.
                        if (!holdsSets()) {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/#!/spid=" + selected.getString("guid"));
                        } else {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/#!/json=" + selected.getString("guid"));
                        }
                        startActivity(Intent.createChooser(sharingIntent, "Share " + (type.contains("sets") ? "json" : "playlist")));
                        break;
                    case MENU_ITEM_DELETE:
                        // The listener reads selected and selectedIndex when the button is
                        // pressed, not when the dialog opens.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        new DeleteAsync().execute(selected.optString("guid"), selectedIndex + "");

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        // Deletion runs only after the user confirms; the negative button does
                        // nothing.
                        new AlertDialog.Builder(SlidingFragment.activity)
                                .setMessage(getString(R.string.are_you_sure))
                                .setPositiveButton(android.R.string.yes, dialogClickListener)
                                .setNegativeButton(android.R.string.no, dialogClickListener)
                                .show();
                        break;
                    case MENU_ITEM_SWITCH:
                        SlidingFragment.activity.showFragment(
                                SlidingFragment.activity
                                        .getUserInfoFragment(
                                                selected.optJSONObject("user").optString("permalink"),
                                                selected.optJSONObject("user")));
                        // These two cases return directly; every other handled case reaches the
                        // return true after the switch.
                        return true;
                    case MENU_ITEM_TOGGLE_FAV:
                        toggleFav(selected);
                        return true;
                }
                // An exception lands in the catch and still ends with true, so the item counts as
                // handled even when the action failed.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deletes a set or playlist on the server and removes its row on success.
     */
    private class DeleteAsync extends AsyncTask<String, Void, Boolean> {
        private int position = 0;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean deleted = false;
            String id = params[0];
            position = Integer.parseInt(params[1]);
            try {
                // Own sets are deleted by integer id; every other kind is treated as a playlist id
                // string.
                if (type != null && type.equals("mysets"))
                    deleted = Sc.deleteSet(Integer.parseInt(id));
                else {
                    deleted = Sc.deletePlaylist(id);
                    // After a playlist delete the cached playlist list in Luser is reloaded and
                    // the ids are saved to settings, whether or not the delete reported success.
                    SlidingMenuActivity nav = SlidingFragment.activity;
                    Luser._playlists = Sc
                            .getAllPlayListsJson(SlidingFragment.activity, Luser.getPermalink(), false);
                    mcpVars.saveIdsToSettings(nav);
                }
                return deleted;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // adapter2 can be null when the fragment was destroyed while the task ran; the toast
            // still shows in that case.
            if (result) {
                if (adapter2 != null) {
                    adapter2.remove(position);
                    adapter2.notifyDataSetChanged();
                }
                Toast.makeText(SlidingFragment.activity, R.string.toast_playlist_deleted, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(SlidingFragment.activity, R.string.toast_playlist_delete_error, Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in the static field so later lookups in onViewCreated and setupSearchUI can reach
        // the child views.
        v = inflater.inflate(R.layout.list_r, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancels the running first-page load and detaches the adapter; other tasks may still
        // finish and must check adapter2 for null, as DeleteAsync and ToggleFavoriteSet do.
        if (async != null)
            async.cancel(true);
        if (gv != null)
            gv.setAdapter(null);
        if (adapter2 != null) {
            adapter2.data = null;
            adapter2 = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are re-read on every resume, so getArguments() must be non-null and hold
        // "type", or later switches on type throw.
        if (getArguments().containsKey("userid"))
            userId = getArguments().getString("userid");
        type = getArguments().getString("type");
        value = getArguments().getString("value");
        username = getArguments().getString("username");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (getArguments().containsKey("userid"))
            userId = getArguments().getString("userid");
        type = getArguments().getString("type");
        value = getArguments().getString("value");
        username = getArguments().getString("username");
        gv = (RecyclerView) v.findViewById(R.id.list);
        // Registers the list for context menus; positions then come from the adapter or from the
        // stored selected fields.
        registerForContextMenu(gv);
        // The swipe container is passed to the base class and also kept here for the loading
        // tasks.
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // Top padding leaves room above the first row; the branches below set it again per list
        // kind.
        gv.setPadding(0, Utils.dpToPixel(48, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));

        setupEdtFindListeners();
        setupFind(true);

        SlidingFragment.activity.isSearchUp = false;
        mLayoutManager = new LinearLayoutManager(SlidingFragment.activity);
        gv.setLayoutManager(mLayoutManager);

        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));

        // Handles paging and, by scroll direction, hides or shows the activity controls and the
        // search bar.
        gv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // Load the next page once the end of the list is reached
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount
                        && totalItemCount != 0) {
                    if (!flag_loading) {
                        if (!no_more_results) {
                            flag_loading = true;
                            // flag_loading is set before the task starts, so scroll events that
                            // arrive before it finishes do not start a second request.
                            new GetMoreData().execute(type, value, username);
                        }
                    }
                }
                // Scrolling down, so the first visible position grows, hides the controls and
                // moves the search bar away; scrolling up shows them again.
                if (pastVisiblesItems > myLastVisiblePos) {
                    SlidingFragment.activity.hideControls(true, false, true);
                    SlidingFragment.activity.moveViewFrame(rlSearch,true);
                } else if (pastVisiblesItems < myLastVisiblePos) {
                    SlidingFragment.activity.hideControls(false, true, true);
                    // With glass enabled the search bar returns only at the very top, when
                    // position 0 is first visible.
                    if (!mcpVars.glassEnable || (mcpVars.glassEnable && pastVisiblesItems == 0))
                        SlidingFragment.activity.moveViewFrame(rlSearch,false);
                }
                myLastVisiblePos = pastVisiblesItems;

            }
        });

        tv = (TextView) v.findViewById(R.id.tvNoData);

        setTitle();

        // Search lists use extra top padding, 96dp, because the search bar sits above the rows.
        if (type.equals("search")) {
            gv.setPadding(0, Utils.dpToPixel(96, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
            rlSearch = v.findViewById(R.id.rlSearch);
            if(!mcpVars.glassEnable) {
                if(mcpVars.isHoloDark)
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
                else
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.background_material_light));
            }

            // Must run before the recentAdapter check below, because setupSearchUI creates
            // recentAdapter.
            setupSearchUI();

            // A retained adapter with data is rebound instead of fetched again, which keeps the
            // results when the view is recreated.
            if (adapter2 != null && adapter2.data.length() > 0)
                BindData(adapter2.data);
            else {
                // With no results yet, the most recent saved search, item 0 of the history, is run
                // automatically.
                if (recentAdapter.getCount() > 0) {
                    async = new GetData();
                    async.execute(type, recentAdapter.getItem(0));
                }
            }

        } else {
            // A "padding" argument of any value selects 56dp of top padding, otherwise 48dp.
            if (getArguments().containsKey("padding"))
                gv.setPadding(0, Utils.dpToPixel(56, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
            else
                gv.setPadding(0, Utils.dpToPixel(48, SlidingFragment.activity), 0, Utils.dpToPixel(8, SlidingFragment.activity));
            v.findViewById(R.id.rlSearch).setVisibility(View.GONE);
            if (adapter2 != null && adapter2.data.length() > 0)
                BindData(adapter2.data);
            else {
                // Any earlier first-page load is cancelled so its result cannot replace the one
                // started here.
                if (async != null)
                    async.cancel(true);
                async = new GetData();
                async.execute(type, value);
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Wires the search box: history dropdown, live suggestions, and search on Enter or on picking
     * an entry.
     */
    private void setupSearchUI() {
        edtSearch = (AutoCompleteTextView) v.findViewById(R.id.edtSearch);
        edtSearch.setHint(SlidingFragment.activity.getString(R.string.tracks_search_hint));
        tv.setVisibility(View.GONE);

        recentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // Loads the saved history into a shared mcpVars field and copies the non-blank entries
        // into the dropdown adapter.
        mcpVars.SetsSearchHistory = Utils.LoadSearchHistory("setsSearchHistory", SlidingFragment.activity);
        for (String suggestion : mcpVars.SetsSearchHistory) {
            if(suggestion.trim().length() > 0)
                recentAdapter.add(suggestion);
        }

        edtSearch.setAdapter(recentAdapter);

        edtSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping an empty box shows the history; with text present the current dropdown
                // is left as it is.
                if (edtSearch.getText().length() == 0) {
                    edtSearch.setAdapter(recentAdapter);
                    edtSearch.showDropDown();
                }
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Suggestions are fetched only once the text is longer than 2 characters and the
                // change added fewer than 2 characters, for example typing the third letter;
                // pasting "abcdef" adds 6 and shows the history instead.
                if (s.length() > 2 && count < 2) {
                    new GetSuggestions().execute(edtSearch.getText()
                            .toString());

                } else {
                    // Showing a dropdown while the activity is finishing can throw, so it is
                    // skipped then, and any other failure is caught.
                    if (!getActivity().isFinishing()) {
                        try {
                            edtSearch.setAdapter(recentAdapter);
                            edtSearch.showDropDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Picking an entry has already placed its text in the box, so searchSets searches
                // that text.
                searchSets();
            }
        });

        edtSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchSets();
                            break;
                    }
                }
                // Returning false lets Enter continue to the default key handling after the search
                // starts.
                return false;
            }
        });
        v.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);
    }

    /**
     * Runs a search for the box text, replacing any running load, then hides the keyboard and the
     * dropdown.
     */
    private void searchSets() {
        value = edtSearch.getText().toString();
        if (async != null)
            async.cancel(true);
        async = new GetData();
        async.execute(type, value);
        InputMethodManager imm = (InputMethodManager) edtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        edtSearch.dismissDropDown();

    }

    /**
     * Titles use the username for other users' lists; kinds not listed, such as "search" or
     * "favorites", leave the title unchanged.
     */
    private void setTitle() {
        switch (type) {
            case "likedstations":
                setTitle(R.string.liked_stations);
                break;
            case "sets":
                setTitle(username + " " + SlidingFragment.activity.getString(R.string.sets));
                break;
            case "playlists":
                setTitle(username + " " + SlidingFragment.activity.getString(R.string.playlists));
                break;
            case "mysets":
                setTitle(R.string.my_sets);
                break;
            case "insets":
                setTitle(R.string.menu_item_track_in_sets);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles any OK result with data under request code 1 as speech input and searches for
        // the first recognized phrase.
        if (requestCode == RESULT_SPEECH) {
            if (resultCode == Activity.RESULT_OK && null != data) {

                ArrayList<String> text = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Takes the first recognition result, which RecognizerIntent lists first.
                edtSearch.setText(text.get(0));
                value = text.get(0);
                if (async != null)
                    async.cancel(true);
                async = new GetData();
                async.execute(type, value);
                InputMethodManager imm = (InputMethodManager) edtSearch
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
            }
        }
    }

    /**
     * Loads the first page for the current list kind, reading from the cache unless the call
     * carries a third parameter.
     */
    private class GetData extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray playlists = new JSONArray();
            // A non-empty second parameter replaces value, so later paging for "insets" uses the
            // same key.
            if(params[1] != null && params[1].length() > 0)
                value =  params[1];
            // A third parameter (pull to refresh) skips the cache
            if (params.length < 3)
                playlists = HttpCache.readFromCacheJArray(
                        SlidingFragment.activity, "sets_" + type + "-" + params[0]
                                + "-" + params[1] + "-" + userId + "-" + username);
            // A cache hit returns at once; only an empty cached array falls through to the
            // request.
            if (playlists.length() > 0)
                return playlists;

            // Each list kind has its own request; any kind not matched, such as "search", runs a
            // set search with params[1] at offset 0.
            if (type.equals("mystream"))
                playlists = Sc.getStreamSets();
            else if (type.equals("myfavorites"))
                playlists = Sc.getFavoriteSets(Luser.getId(), 0);
            else if (type.equals("favorites"))
                playlists = Sc.getFavoriteSets(userId, 0);
            else if (type.equals("reposts"))
                playlists = Sc.getRepostedSets(userId, 0);
            else if (type != null && type.equals("mysets"))
                playlists = Sc.getMySets(0);
            else if (type != null && type.equals("myplaylists"))
                playlists = Sc.getAllPlayListsJson(
                        SlidingFragment.activity, Luser.getPermalink(), true);
            else if (type != null && type.equals("sets"))
                playlists = Sc.getSetsByUserID(userId, 0);
            else if (type != null && type.equals("insets"))
                playlists = Sc.getSetsWithTrack(value, 0);
            else if (type != null && type.equals("playlists"))
                playlists = Sc.getAllPlayListsJson(
                        SlidingFragment.activity, value, true);
            else if (type.equals("likedstations"))
                playlists = Sc.getLikedStations();
            else
                playlists = Sc.searchSets((String) params[1], 0, SlidingFragment.activity);

            // The result is cached even when empty, and a refresh writes under the same key, so it
            // replaces the old entry.
            HttpCache.writeToCacheJArray(
                    SlidingFragment.activity,
                    "sets_" + type + "-" + params[0] + "-" + params[1] + "-"
                            + userId + "-" + username, playlists);
            return playlists;
        }

        @Override
        protected void onPreExecute() {
            // Marks loading so that scroll paging does not start while the first page is in
            // flight.
            flag_loading = true;
            // Turning on the spinner is posted 5 ms later instead of done directly, so it runs
            // after the current main-thread message.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            flag_loading = false;
            swipeLayout.setRefreshing(false);
            // An empty result hides the list and shows the "no sets" text; BindData reverses both
            // when results arrive.
            if (result.length() > 0) {
                BindData(result);
            } else {
                gv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(R.string.no_sets);
            }
        }
    }

    /**
     * Fetches the next page and appends it; the offset is the number of rows already loaded, for
     * example 50 rows ask from offset 50.
     */
    private class GetMoreData extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                // "mystream" pages with a call that takes no offset, so its position is kept
                // outside this fragment.
                if (type.equals("mystream"))
                    return Sc.getNextSets();
                else if (type.equals("search"))
                    return Sc.searchSets(
                            params[1], adapter2.data.length(), SlidingFragment.activity);
                else if (type != null && type.equals("mysets"))
                    return Sc.getMySets(adapter2.data.length());
                else if (type.equals("myfavorites")) {
                    return Sc.getFavoriteSets(
                            Luser.getId(), adapter2.data.length());
                } else if (type.equals("favorites")) {
                    return Sc.getFavoriteSets(userId, adapter2.data.length());
                } else if (type != null && type.equals("sets"))
                    return Sc.getSetsByUserID(userId, adapter2.data.length());
                else if (type != null && type.equals("insets"))
                    return Sc.getSetsWithTrack(value, adapter2.data.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kinds without a paging call here, such as "playlists", "myplaylists", "reposts" or
            // "likedstations", get an empty array, which sets no_more_results after the first
            // page.
            return new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            swipeLayout.setRefreshing(false);
            try {
                if (result.length() > 0) {
                    // New rows are appended to the adapter's own array; playlists refers to the
                    // same array after BindData, so context menu positions stay valid.
                    for (int i = 0; i < result.length(); i++)
                        adapter2.data.put(result.optJSONObject(i));

                    adapter2.notifyDataSetChanged();
                } else
                    no_more_results = true;
            } catch (Exception e) {
                no_more_results = true;
                e.printStackTrace();
            }
            // Cleared in every case, including after an exception, so paging can resume.
            flag_loading = false;
        }
    }

    /**
     * Saves a playlist from bracketed track ids, a title, an artwork and a guid, then reloads the
     * user's playlists.
     */
    private class SavePlaylistAsync extends AsyncTask<String, Void, String> {

        Boolean saved = false;
        String title;
        String artwork;
        JSONArray tracks;
        String guid;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Throws if params[0] is not valid JSON, which leaves saved false and shows the
                // server error toast.
                tracks = new JSONArray(
                        params[0]);
                title = params[1];
                artwork = params[2];
                guid = params[3];
                saved = Sc.savePlaylistPost(title, "",
                        tracks, artwork, guid);

                // On success the playlist list in Luser is reloaded and the ids are saved to
                // settings.
                if (saved) {
                    SlidingMenuActivity nav = SlidingFragment.activity;
                    Luser._playlists = Sc
                            .getAllPlayListsJson(SlidingFragment.activity, Luser.getPermalink(), false);
                    mcpVars.saveIdsToSettings(nav);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The returned string is not used; onPostExecute decides from the saved field set in
            // the background.
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            if (saved) {
                Toast.makeText(
                        SlidingFragment.activity,
                        String.format(
                                getString(R.string.playlist_created),
                                title), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(SlidingFragment.activity, R.string.mcp_server_error, Toast.LENGTH_SHORT)
                        .show();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Fetches search suggestions for the typed text and shows them in the box's dropdown.
     */
    private class GetSuggestions extends
            AsyncTask<String, Void, JSONArray> {

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected JSONArray doInBackground(String... params) {
            try {
                JSONArray suggestions = Sc.getSuggestions(params[0]);
                return suggestions;
            } catch (Exception e) {
                return new JSONArray();
            }
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                if (result.length() == 0)
                    return;
                List<String> suggestions = new ArrayList<String>();
                for (int i = 0; i < result.length(); i++) {

                    try {
                        // Each suggestion entry is an array whose first element is HTML text,
                        // converted here to plain text; entries that fail to parse are skipped.
                        suggestions.add(Html.fromHtml(
                                result.getJSONArray(i).getString(0)).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Replaces the dropdown's adapter; the history adapter is set again when the text
                // gets short or the box is tapped empty.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        SlidingFragment.activity, R.layout.acc_list_item,
                        suggestions);
                edtSearch.setAdapter(adapter);
                edtSearch.showDropDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flips the favorite state of one set on the server and reports the new state.
     */
    private class ToggleFavoriteSet extends AsyncTask<String, Void, Boolean> {

        private String setId;
        Boolean nowFavorite = false;

        protected Boolean doInBackground(String... params) {
            setId = params[0];
            // Without a loaded favorite list nothing is sent and no toast appears.
            if (Luser.getFavoriteSets() == null)
                return false;
            // The new state is the opposite of the current membership: a guid already in the list
            // is removed, one not in it is added.
            nowFavorite = Luser.getFavoriteSets().contains(setId) ? false
                    : true;

            try {
                Sc.toggleFavoriteSet(setId, nowFavorite);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                if (result) {
                    // The rows are redrawn so a favorite marker, if the adapter shows one,
                    // reflects the new state.
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                    Toast.makeText(
                            SlidingFragment.activity,
                            nowFavorite ? getString(R.string.toast_add_favorite_set)
                                    : getString(R.string.toast_remove_favorite_set),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Sorts the list in place by orderBy and returns the same list.
     */
    private ArrayList<JSONObject> SortItems(ArrayList<JSONObject> items) {

        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject p1, JSONObject p2) {
                // Titles sort case-insensitively, A to Z, whatever orderAsc holds.
                if (orderBy.equals("title"))
                    return (int) Math.signum(p1.optString(orderBy)
                            .compareToIgnoreCase(p2.optString(orderBy)));
                else {
                    // Missing or non-numeric fields read as 0 through optInt.
                    int result1 = p1.optInt(orderBy);
                    int result2 = p2.optInt(orderBy);
                    // With orderAsc true larger values come first: counts 5 and 3 compare as -1,
                    // so 5 sorts before 3; with orderAsc false, 3 comes first.
                    if (orderAsc) {
                        if (result1 > result2)
                            return -1;
                        else if (result1 < result2)
                            return 1;
                        else
                            return 0;
                    } else {
                        if (result1 < result2)
                            return -1;
                        else if (result1 > result2)
                            return 1;
                        else
                            return 0;
                    }
                }
            }
        });
        return items;
    }

    /**
     * Handles the sort items, also reached from openPopup; it returns false when there is no
     * adapter or the fragment is not visible.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (adapter2 == null)
            return false;
        // Sorting works on a copy of the loaded rows, which BindData then binds as a new array.
        for (int i = 0; i < adapter2.data.length(); i++)
            list.add(adapter2.data.optJSONObject(i));

        if (getUserVisibleHint()) {
            if (item.getItemId() == R.id.by_title) {
                // Choosing the same sort twice in a row flips the order, for example track count
                // twice gives orderAsc true then false; a different sort resets it to true.
                if (orderBy == "title")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "title";
                SortItems(list);
                BindData(list);
                return true;
            } else if (item.getItemId() == R.id.by_tracks) {
                if (orderBy == "track_count")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "track_count";
                SortItems(list);
                BindData(list);
                return true;
            } else if (item.getItemId() == R.id.by_favs) {
                if (orderBy == "likes_count")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "likes_count";
                SortItems(list);
                BindData(list);
                return true;
            } else if (item.getItemId() == R.id.by_reposts) {
                if (orderBy == "reposts_count")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "reposts_count";
                SortItems(list);
                BindData(list);
                return true;
            } else if (item.getItemId() == R.id.by_length) {
                if (orderBy == "duration")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "duration";
                SortItems(list);
                BindData(list);
                return true;
            } else if (item.getItemId() == R.id.by_date) {
                if (orderBy == "id")
                    orderAsc = !orderAsc;
                else
                    orderAsc = true;
                orderBy = "id";
                SortItems(list);
                BindData(list);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the sorted list back into a JSON array for binding.
     */
    private void BindData(ArrayList<JSONObject> items) {
        BindData(Utils.listToArray(items));
    }

    private void BindData(JSONArray playlists) {
        if (edtSearch != null)
            edtSearch.dismissDropDown();

        // playlists must be replaced together with the adapter so that context menu positions
        // index the order on screen.
        this.playlists = playlists;
        // Each bind creates a new adapter with stable ids and a fade-in animator, which also
        // resets the scroll state.
        adapter2 = new PlaylistAdapterRV(SlidingFragment.activity, this, playlists);
        adapter2.setHasStableIds(true);
        FadeInDownAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2f));
        gv.setItemAnimator(animator);
        gv.setAdapter(adapter2);
        adapter2.notifyDataSetChanged();
        gv.scheduleLayoutAnimation();
        tv.setVisibility(View.GONE);
        gv.setVisibility(View.VISIBLE);
        if (edtSearch != null && edtSearch.isPopupShowing())
            edtSearch.dismissDropDown();

        if (ibFind != null) {
            if (playlists.length() > 0) {
                // The find button shows for non-empty lists of any kind except "search", where
                // mcpVars.enableSearchInResults decides.
                if ((type != null && !"search".equals(type)) || mcpVars.enableSearchInResults)
                    ibFind.setVisibility(View.VISIBLE);
                else
                    ibFind.setVisibility(View.GONE);
            } else
                ibFind.setVisibility(View.GONE);
        }

        // Binding any results makes the activity's sort button visible.
        SlidingFragment.activity.btnSort.setVisibility(View.VISIBLE);

    }

    public void findSet(String index) {

    }

    /**
     * Pull to refresh reloads the first page; the third parameter makes GetData skip the cache,
     * and clearing no_more_results lets paging start again.
     */
    @Override
    public void onRefresh() {
        if (async != null)
            async.cancel(true);
        no_more_results = false;
        async = new GetData();
        async.execute(type, value, "");
    }

    /** Whether this list holds cloud sets, rather than the app's own playlists. */
    private boolean holdsSets() {
        // True for any kind containing "sets" ("sets", "mysets", "insets") and for "myfavorites",
        // "favorites", "mystream" and "search"; "playlists", "myplaylists", "reposts" and
        // "likedstations" give false.
        return type.contains("sets") || type.equals("myfavorites") || type.equals("favorites") || type.equals("mystream") || type.equals("search");
    }

    /**
     * Stores the find button and sets its visibility by the same rule as BindData, hiding it when
     * nothing is loaded.
     */
    public void toggleFind(View view) {
        ibFind = view;
        if(adapter2 != null && adapter2.data.length() > 0) {
            if ((type != null && !"search".equals(type)) || mcpVars.enableSearchInResults) {
                ibFind.setVisibility(View.VISIBLE);
            } else
                ibFind.setVisibility(View.GONE);
        } else
            ibFind.setVisibility(View.GONE);
    }

    public int index = -1;
    public int top = 0;

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Records the first visible position and its top offset; with no child row the offset
            // is 0.
            index = mLayoutManager.findFirstVisibleItemPosition();
            View v = gv.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    /**
     * Shows the sort menu as a popup anchored to the given view; each choice goes to
     * onOptionsItemSelected.
     */
    public void openPopup(View view, final Activity context) {
        try {
            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.sort_sets, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
            // If the popup cannot be built, the options menu is enabled and opened instead, so the
            // same sort items are still reachable.
            setHasOptionsMenu(true);
            context.openOptionsMenu();
        }
    }
}
