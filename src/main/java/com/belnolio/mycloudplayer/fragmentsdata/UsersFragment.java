/*
 * Shows a list of users in a RecyclerView and picks its source from the "type" argument: search,
 * followers, followings, reposters, favoriters, friends or suggestions. onViewCreated reads the
 * arguments, hooks up scroll paging and, for "search", the search field, then either rebinds the
 * adapter it still holds or starts GetData. GetData tries an HttpCache entry keyed on type and
 * value before calling Sc, and hands the result to BindData, which builds a new UserAdapter. Later
 * pages from GetMoreData are appended to that adapter's data, and the sort menu reorders the same
 * array in place. The tasks, the scroll listener and the menus share the fields async, adapter2,
 * users, value and the paging flags.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import outline.shared.support.helpers.DebugTrace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.UserAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.JsonUtils;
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

public class UsersFragment extends FindFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code that onActivityResult checks for speech recognition results. The speech
     * activity is started outside this class.
     */
    public static final int RESULT_SPEECH = 1;
    public String nextHref = null;
    /**
     * Set when a scroll to the end starts a page load. GetMoreData.onPostExecute clears it, so
     * only one page request runs at a time.
     */
    public boolean flag_loading;
    /**
     * Layout-manager snapshot taken on each scroll. myLastVisiblePos keeps the previous first
     * visible position so the scroll direction can be found.
     */
    public int visibleItemCount, totalItemCount, pastVisiblesItems, myLastVisiblePos = 0;
    public LinearLayoutManager mLayoutManager;
    /**
     * True on the first pick of a sort key and flipped when the same key is picked again. What
     * true means depends on the key; see SortUsers.
     */
    public boolean orderAsc = true;
    public UserAdapter adapter2;
    public SwipeRefreshLayout swipeLayout;
    /**
     * The GetData task that is running or ran last. Each new load cancels it first, so an older
     * result is less likely to overwrite a newer one.
     */
    public GetData async;
    public ProgressDialog dialog;
    public TextView tv;
    public ArrayAdapter<String> recentAdapter;
    public AutoCompleteTextView edtSearch;
    /**
     * Array from the last non-empty BindData result. Both context menu callbacks look up the
     * selected user in it by list position.
     */
    public JSONArray users = new JSONArray();
    public JSONObject selected;
    /**
     * type picks the Sc call and the title. value is the query or user key passed to Sc. username,
     * when given, replaces value in follower and following titles.
     */
    public String type = "", username, value = "";
    public int selectedIndex;
    /**
     * Set once a page request returns nothing. From then on the scroll listener stops asking for
     * more pages.
     */
    public boolean no_more_results = false;
    /**
     * Index of the last match from findUser. It is passed back as the start point, so repeated
     * finds step through the matches.
     */
    public int findPos = 0;
    /**
     * JSON key of the current sort, empty until the user picks a sort item.
     */
    public String orderBy = "";
    public RecyclerView gv;
    public View rlSearch, ibFind;

    /**
     * Item ids for the per-user context menu built in onCreateContextMenu and handled in
     * onContextItemSelected.
     */
    public static final int MENU_ITEM_TOGGLE_FOLLOW = 2;
    public static final int MENU_ITEM_INFO = 3;
    public static final int MENU_ITEM_CHARTS = 4;
    /**
     * Position of the first visible row and its pixel offset, saved in onPause. BindData scrolls
     * back to index. -1 means nothing has been saved.
     */
    public int index = -1, top = 0;

    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is not called, and the sort menu never appears.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated root is kept in v. onViewCreated and setupSearchUI look up their child
        // views from it.
        v = inflater.inflate(R.layout.list_r, container, false);
        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment needs its arguments bundle and a non-null "type", because type.equals is
        // called below without a null check.
        type = getArguments().getString("type");
        value = getArguments().getString("value");
        username = getArguments().getString("username");
        gv = (RecyclerView) v.findViewById(R.id.list);
        registerForContextMenu(gv);
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        activity.isSearchUp = false;
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
        // Paging and chrome hiding both run from this scroll callback.
        gv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // The end is reached when the visible rows plus the first visible index cover
                // every item. Example: 10 visible from index 40 out of 50 gives 50 >= 50, so the
                // next page is requested. Only the four follower and following types fetch further
                // pages.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    if (totalItemCount != 0 && !flag_loading && !no_more_results) {
                        flag_loading = true;
                        if (type.equals("following")
                                || type.equals("followers") || type.equals("myfollowers") || type.equals("myfollowings"))
                            new GetMoreData().execute(type, value);
                    }
                }
                // Compares the first visible row with its value from the previous callback.
                // Scrolling down hides the controls and moves the search bar, and scrolling up
                // brings them back.
                if (pastVisiblesItems > myLastVisiblePos) {//Move down
                    activity.hideControls(true, false, true);
                    activity.moveViewFrame(rlSearch, true);
                } else if (pastVisiblesItems < myLastVisiblePos) {//Move up
                    activity.hideControls(false, true, true);
                    if (!mcpVars.glassEnable)
                        activity.moveViewFrame(rlSearch, false);
                }
                myLastVisiblePos = pastVisiblesItems;
            }
        });
        // 48dp top padding leaves room for the bar drawn over the list. The search branch raises
        // it to 96dp, and a "padding" argument makes it 56dp.
        gv.setPadding(0, Utils.dpToPixel(48, activity), 0, Utils.dpToPixel(8, activity));
        setupEdtFindListeners();
        tv = (TextView) v.findViewById(R.id.tvNoData);
        if (type.equals("search")) {
            gv.setPadding(0, Utils.dpToPixel(96, activity), 0, Utils.dpToPixel(8, activity));
            rlSearch = v.findViewById(R.id.rlSearch);
            if (!mcpVars.glassEnable)
                if (mcpVars.isHoloDark)
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.background_material_dark));
                else
                    rlSearch.setBackgroundColor(getResources().getColor(R.color.background_material_light));
            setupSearchUI();
            // adapter2 outlives the view, so a recreated view rebinds the data it already has
            // instead of fetching it again.
            if (adapter2 != null && adapter2.data.length() > 0) {
                BindData(adapter2.data);
            } else if (recentAdapter.getCount() > 0)
            {
                async = new GetData();
                async.execute(type, recentAdapter.getItem(0));
            }
        } else {
            if (getArguments().containsKey("padding"))
                gv.setPadding(0, Utils.dpToPixel(56, activity), 0, Utils.dpToPixel(8, activity));
            else
                gv.setPadding(0, Utils.dpToPixel(48, activity), 0, Utils.dpToPixel(8, activity));
            v.findViewById(R.id.rlSearch).setVisibility(View.GONE);
            if (adapter2 != null && adapter2.data.length() > 0) {
                BindData(adapter2.data);
            } else {
                // Cancels an earlier load before starting the one for this type and value.
                if (async != null)
                    async.cancel(true);
                async = new GetData();
                async.execute(type, value);
            }
        }
        setTitleText();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the title for the current type. "search", "myfriends" and any unlisted type such as
     * "who" set no title. Follower and following titles fall back to value when no username
     * argument was given.
     */
    private void setTitleText() {
        switch (type) {
            case "search":
                break;
            case "myfollowers":
                setTitle(getString(R.string.my_followers));
                break;
            case "myfollowings":
                setTitle(getString(R.string.my_followings));
                break;
            case "reposters":
                setTitle(getString(R.string.menu_item_track_reposted));
                break;
            case "favoriters":
                setTitle(getString(R.string.menu_item_track_favoriters));
                break;
            case "myfriends":

                break;
            case "friends":
                setTitle(Html.fromHtml(getString(R.string.friends)));
                break;
            case "following":
                setTitle(String.format(getString(R.string.user_followings), (username == null ? value : username)));
                break;
            case "followers":
                setTitle(String.format(getString(R.string.user_followers), (username == null ? value : username)));
                break;
        }
    }

    private void setupSearchUI() {
        // Prepares the search field: a history dropdown, remote suggestions while typing, and a
        // search on Enter or on a dropdown pick.
        edtSearch = (AutoCompleteTextView) v
                .findViewById(R.id.edtSearch);
        // The dropdown filters the adapter only after two characters have been typed.
        edtSearch.setThreshold(2);
        edtSearch.setHint(activity.getString(R.string.users_search_hint));
        tv.setVisibility(View.GONE);

        recentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // History is loaded into the shared mcpVars list, and blank entries are skipped when the
        // dropdown adapter is filled.
        mcpVars.UsersSearchHistory = Utils.LoadSearchHistory("usersSearchHistory", activity);
        for (String item : mcpVars.UsersSearchHistory)
            if (item.trim().length() > 0)
                recentAdapter.add(item);
        edtSearch.setAdapter(recentAdapter);
        edtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an empty field brings back the history list, even if a suggestion
                // adapter had replaced it.
                if (edtSearch.getText().length() == 0) {
                    edtSearch.setAdapter(recentAdapter);
                    edtSearch.showDropDown();
                }
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A fetch starts when the text is longer than 2 characters and fewer than 2 were
                // inserted. Typing "abc" one key at a time fetches on the third key (length 3,
                // count 1). Pasting "abcdef" (count 6) shows the history instead, and so does a
                // deletion that leaves 2 or fewer characters.
                if (s.length() > 2 && (count < 2)) {
                    GetSuggestions job = new GetSuggestions();
                    job.execute(edtSearch.getText().toString());
                } else {
                    // Showing a dropdown while the activity is finishing can fail, so that case
                    // returns early and any other failure is only logged.
                    if (getActivity().isFinishing())
                        return;
                    try {
                        edtSearch.setAdapter(recentAdapter);
                        edtSearch.showDropDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion or history entry searches with the text now in the field.
                searchUsers();
            }
        });
        edtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down half of Enter. Returning false leaves the event to the
                // field's default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchUsers();
                }
                return false;
            }
        });
        v.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);
    }
    /**
     * Scrolls to the next user that JsonUtils matches, searching from the last match. Does nothing
     * before any data is bound.
     */
    public void findUser(String data) {
        if (adapter2 != null) {
            findPos = JsonUtils.FindUserPosition(data, adapter2.data, findPos);
            gv.scrollToPosition(findPos);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If Voice Recognition is successful
        if (requestCode == RESULT_SPEECH && resultCode == Activity.RESULT_OK
                && null != data) {
            List<String> textMatchList = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            edtSearch.setText(textMatchList.get(0));
            value = textMatchList.get(0);
            if (async != null)
                async.cancel(true);
            async = new GetData();
            async.execute(type, value);
            InputMethodManager imm = (InputMethodManager) edtSearch.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        // Fragment.onPause() only sets the flag the framework checks after onPause. The
        // current scroll position is then saved for when the data is bound again.
        super.onPause();
        try {
            // Throwable is caught because the layout manager or list may not exist if the view was
            // never created.
            index = mLayoutManager.findFirstVisibleItemPosition();
            View v = gv.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the task keeps its onPostExecute from touching views that are going away.
        // Detaching the adapter and clearing its data drops the list references.
        if (async != null) {
            async.cancel(true);
        }
        if (gv != null)
            gv.setAdapter(null);
        if (adapter2 != null) {
            adapter2.data = null;
            adapter2 = null;
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks also reach other fragments. Returning false while this one is not
        // visible leaves the item to the fragment the user is looking at.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                // When no menu info comes with the item, selected and selectedIndex keep the
                // values stored earlier.
                if (info != null) {
                    selected = users.getJSONObject(info.position);
                    selectedIndex = info.position;
                }
                // Switch based on the selected item
                switch (item.getItemId()) {
                    case MENU_ITEM_TOGGLE_FOLLOW:
                        ToggleFollow async = new ToggleFollow();
                        // Follows or unfollows in the background. ToggleFollow decides which from
                        // the logged-in user's current followings.
                        async.execute(selected.optString("id"), selected.optString("username"));

                        break;
                    case MENU_ITEM_INFO:
                        showInfo(selected);
                        break;
                    case MENU_ITEM_CHARTS:
                        activity.showFragment(activity.getChartsFragment(selected.optString("permalink"), selected.optString("username")));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even when the lookup or the action threw, so a visible fragment always
            // consumes the item.
            return true;
        } else
            return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            if (info != null) {
                selected = users.getJSONObject(info.position);
                selectedIndex = info.position;
            }
            // Header and items come from the user at the pressed position. Without menu info, the
            // previously selected user is used.
            menu.setHeaderTitle(selected.optString("username"));
            // The charts item is offered only for the friends, neighbour and suggestion types.
            if (type.equals("friends") || type.equals("neigh")
                    || type.equals("byfavs") || type.equals("bytracks") || type.equals("latest"))
                menu.add(Menu.NONE, MENU_ITEM_CHARTS, Menu.NONE, activity.getString(R.string.menu_item_charts));
            menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, activity.getString(R.string.user_info));
            // The follow item appears only when a user is logged in. It reads "stop following" if
            // the user is already followed, "follow back" if they follow you, and "follow"
            // otherwise.
            if (Luser.isLoggedIn())
                menu.add(Menu.NONE, MENU_ITEM_TOGGLE_FOLLOW, Menu.NONE, (Luser.getFollowings().contains(selected.optString("id")) ? activity.getString(R.string.stop_following) : (Luser.getFollowers().contains(selected.optString("id")) ? getString(R.string.follow_back) : getString(R.string.follow))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs a search for the field's text, then hides the keyboard and the dropdown. With empty
     * text, GetData keeps the previous value because it ignores an empty parameter.
     */
    private void searchUsers() {
        value = edtSearch.getText().toString();
        if (async != null)
            async.cancel(true);
        async = new GetData();
        async.execute(type, value);
        InputMethodManager imm = (InputMethodManager) edtSearch.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        edtSearch.dismissDropDown();
    }

    /**
     * Fetches the next page for paging types, using the current number of loaded users as the
     * offset. With 50 rows loaded, Sc is asked for results from 50. It reads the field value, not
     * params[1].
     */
    private class GetMoreData extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            swipeLayout.setRefreshing(true);
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray data = new JSONArray();
            // An unmatched type leaves the array empty, which onPostExecute treats as the end of
            // the results.
            switch (params[0]) {
                case "followers":
                    data = Sc.getFollowers(value, adapter2.data.length());
                    break;
                case "myfollowers":
                    data = Sc.getFollowers(value, adapter2.data.length());
                    break;
                case "following":
                    data = Sc.getFollowings(value, adapter2.data.length());
                    break;
                case "myfollowings":
                    data = Sc.getFollowings(value, adapter2.data.length());
                    break;
                case "reposters":
                    data = Sc.getReposters(value, adapter2.data.length());
                    break;
                case "favoriters":
                    data = Sc.getFavoriters(value, adapter2.data.length());
                    break;
            }
            return data;

        }

        @Override
        protected void onPostExecute(JSONArray result) {
            swipeLayout.setRefreshing(false);
            try {
                flag_loading = false;
                // Each result is appended to the adapter's existing array, which keeps the current
                // order and scroll position. An empty page ends paging for good.
                if (result.length() > 0) {

                    for (int i = 0; i < result.length(); i++) {
                        adapter2.data.put(result.optJSONObject(i));
                    }
                    adapter2.notifyDataSetChanged();
                } else
                    no_more_results = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches search suggestions for the typed text. Any error becomes an empty array, and
     * onPostExecute ignores empty results.
     */
    private class GetSuggestions extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray searchResult;
            try {
                searchResult = Sc.getSuggestions(params[0]);
            } catch (Exception e) {
                searchResult = new JSONArray();
            }
            return searchResult;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                if (result.length() == 0)
                    return;
                List<String> arr = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    try {
                        // Each suggestion is itself an array. Its first element is rendered from
                        // HTML to plain text, and entries that fail are skipped.
                        arr.add(Html.fromHtml(result.getJSONArray(i).getString(0)).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Replaces the field's adapter with the suggestions. A tap on the empty field or a
                // short edit switches back to the history.
                ArrayAdapter artists = new ArrayAdapter<>(activity, R.layout.acc_list_item, arr);
                edtSearch.setAdapter(artists);
                edtSearch.showDropDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GetData extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            // The spinner is started through a 5 ms post on the main thread instead of directly.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);

        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray data = new JSONArray();
            // A non-empty second parameter replaces value. An empty or null one leaves the last
            // query in place.
            if (params[1] != null && params[1].length() > 0)
                value = params[1];
            // The cache is read unless exactly three parameters are passed. onRefresh passes
            // three, so a pull-to-refresh always goes to the network.
            if ((params.length < 3 || params.length > 3))
                data = HttpCache.readFromCacheJArray(activity,
                        "users_" + type + "-" + value + "-" + activity);
            // This holds exactly when the cached array is non-empty. An empty cache falls through
            // to a fetch.
            if (data.length() > 0 || data.length() > 3)
                return data;
            else
                try {
                    // Types not listed, such as "byfavs", fall to the default suggestion call.
                    switch (type) {
                        case "reposters":
                            data = Sc.getReposters(value, 0);
                            break;
                        case "favoriters":
                            data = Sc.getFavoriters(value, 0);
                            break;
                        case "neigh":
                            data = Sc.getMCPNeigh(value);
                            break;
                        case "who":
                            data = Sc.getWhoToFollow();
                            break;
                        case "myfriends":
                            data = Sc.getMyFriends();
                            break;
                        case "friends":
                            data = Sc.getMCPFriends();
                            break;
                        case "following":
                            data = Sc.getFollowings(value, 0);
                            break;
                        case "followers":
                            data = Sc.getFollowers(value, 0);
                            break;
                        case "myfollowers":
                            data = Sc.getFollowers(value, 0);
                            break;
                        case "myfollowings":
                            data = Sc.getFollowings(value, 0);
                            break;
                        case "recommended":
                            data = Sc.getRecommendedUsers();
                            break;
                        case "search":
                            data = Sc.searchUsers(value, activity);
                            break;
                        case "latest":
                            data = Sc.getUserSuggestions("l");
                            break;
                        case "bytracks":
                            data = Sc.getUserSuggestions("t");
                            break;
                        default:
                            data = Sc.getUserSuggestions("f");
                            break;
                    }
                    // The fetched array is cached even when it is empty. The empty-cache check
                    // above still forces a fetch next time.
                    HttpCache.writeToCacheJArray(activity, "users_"
                            + type + "-" + value + "-" + activity, data);
                    return data;
                } catch (Exception e) {
                    // Errors become an array from DebugTrace.fromError, and BindData binds it like
                    // normal data.
                    return DebugTrace.fromError(e);
                }
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            BindData(result);
        }
    }

    /**
     * A non-empty result becomes the new users array and a new UserAdapter, followed by an
     * animated layout and a scroll to the saved index. An empty result shows the "no users" text
     * and leaves users and adapter2 unchanged.
     */
    private void BindData(JSONArray result) {
        swipeLayout.setRefreshing(false);
        if (edtSearch != null)
            edtSearch.dismissDropDown();
        if (result.length() > 0) {
            users = result;
            adapter2 = new UserAdapter(activity, this, result, type);
            FadeInDownAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2));
            gv.setItemAnimator(animator);
            gv.setAdapter(adapter2);
            adapter2.notifyDataSetChanged();
            gv.scheduleLayoutAnimation();
            if (index != -1) {
                gv.scrollToPosition(index);
            }
            gv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);

            // ibFind is set only by toggleFind. It is shown for every type except "search", unless
            // search-in-results is turned on.
            if (ibFind != null && ((type != null && !"search".equals(type)) || mcpVars.enableSearchInResults))
                ibFind.setVisibility(View.VISIBLE);
            activity.btnSort.setVisibility(View.VISIBLE);
        } else {
            gv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.no_users);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's sort menu in the options menu.
        menu.clear();
        inflater.inflate(R.menu.sort_users, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.by_tracks) {
            // Picking a new key sets ascending. Picking the same key again flips the direction.
            // by_tracks three times gives: orderBy "" → true; "track_count" with true → false;
            // then → true again.
            orderAsc = !orderBy.equals("track_count") || !orderAsc;
            orderBy = "track_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_name) {
            orderAsc = !orderBy.equals("full_name") || !orderAsc;
            orderBy = "full_name";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_username) {
            orderAsc = !orderBy.equals("username") || !orderAsc;
            orderBy = "username";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_favs) {
            orderAsc = !orderBy.equals("likes_count") || !orderAsc;
            orderBy = "likes_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_reposts) {
            orderAsc = !orderBy.equals("reposts_count") || !orderAsc;
            orderBy = "reposts_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_comment) {
            orderAsc = !orderBy.equals("comments_count") || !orderAsc;
            orderBy = "comments_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_sets) {
            orderAsc = !orderBy.equals("playlist_count") || !orderAsc;
            orderBy = "playlist_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_followers) {
            orderAsc = !orderBy.equals("followers_count") || !orderAsc;
            orderBy = "followers_count";
            BindData();
            return true;
        } else if (item.getItemId() == R.id.by_followings) {
            orderAsc = !orderBy.equals("followings_count") || !orderAsc;
            orderBy = "followings_count";
            BindData();
            return true;
        } else
            return false;
    }

    /**
     * Sorts copies of the array's object references into a new JSONArray. Names compare
     * case-insensitively, A to Z when orderAsc. For numeric keys orderAsc puts larger values
     * first, for example 10, 5, 2. A missing key counts as "" or 0.
     */
    private JSONArray SortUsers(JSONArray users) {
        List<JSONObject> jsons = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            jsons.add(users.optJSONObject(i));
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {

            public int compare(JSONObject predecessor, JSONObject successor) {
                String key = orderBy;
                if (("username").equals(key) || ("full_name").equals(key)) {
                    // Math.signum reduces compareToIgnoreCase's distance to -1, 0 or 1 before the
                    // cast back to int.
                    return (int) (orderAsc ? Math.signum(predecessor.optString(orderBy).compareToIgnoreCase(successor.optString(orderBy))) : Math.signum((successor.optString(orderBy).compareToIgnoreCase(predecessor.optString(orderBy)))));
                } else {
                    int valA = predecessor.optInt(key);
                    int valB = successor.optInt(key);
                    if (orderAsc) {
                        int compare = valA > valB ? -1 : (valA < valB) ? 1 : 0;
                        return compare;

                    } else {
                        int compare = valA < valB ? -1 : (valA > valB) ? 1 : 0;
                        return compare;
                    }
                }
            }
        });
        return new JSONArray(jsons);
    }

    /**
     * Re-sorts the loaded users by the current key and direction without fetching. Does nothing
     * before the first load, and closes an open search popup.
     */
    private void BindData() {
        if (adapter2 != null) {
            adapter2.data = SortUsers(adapter2.data);
            adapter2.notifyDataSetChanged();
            if (edtSearch != null && edtSearch.isPopupShowing())
                edtSearch.dismissDropDown();
        }
    }

    @Override
    public void onRefresh() {
        if (async != null)
            async.cancel(true);
        async = new GetData();
        // The third argument makes GetData skip the cache (see doInBackground).
        async.execute(type, value, "");
    }

    /**
     * Shows the same sort menu as a popup anchored to the given view and routes its picks through
     * onOptionsItemSelected. If the popup fails, the activity's options menu is opened instead.
     */
    public void openPopup(View v, final Activity activity) {
        try {
            PopupMenu popup = new PopupMenu(activity, v);
            MenuInflater i = popup.getMenuInflater();
            i.inflate(R.menu.sort_users, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
            activity.openOptionsMenu();
        }
    }

    public void showInfo(JSONObject item) {
        // Does nothing when there is no item or no activity to show the info fragment in.
        if (item != null && activity != null)
            activity.showFragment(activity.getUserInfoFragment(item.optString("permalink"), item));
    }

    public void toggleFind(View v)
    {
        // The button is kept so that BindData can show it once data arrives. Before that it is
        // hidden.
        ibFind = v;
        if (adapter2 != null && adapter2.data.length() > 0 && ((type != null && !"search".equals(type)) || mcpVars.enableSearchInResults))
            ibFind.setVisibility(View.VISIBLE);
        else
            ibFind.setVisibility(View.GONE);

    }
    /**
     * Follows the user if they are not in the logged-in user's followings, and unfollows them
     * otherwise. Then it shows a matching toast and redraws the list.
     */
    private class ToggleFollow extends AsyncTask<String, Void, String> {
        public String userId, userName;
        public boolean following = false;

        @Override
            protected String doInBackground(String... args) {
            userId = args[0];
            userName = args[1];
            // following is true when this call adds a follow. The toast below uses it to pick its
            // message.
            following = Luser.getFollowings().contains(userId) ? false : true;
            Sc.toggleFollow(userId, following);
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            if (following)
                Toast.makeText(activity, String.format(getString(R.string.toast_add_follow),
                        userName), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(activity, String.format(getString(R.string.toast_remove_follow),
                        userName), Toast.LENGTH_LONG).show();
            // Redraws the rows so follow state drawn from Luser can update.
            if (adapter2 != null)
                adapter2.notifyDataSetChanged();
        }
    }


}
