/*
 * Shows the comments a user has posted as a scrolling list, pulled page by page through
 * Sc.getUserComments and offered for playback through a context menu. GetData fills the list from
 * the first page, taking it from HttpCache when it can. GetMoreData appends the next page when the
 * scroll listener sees the end of the list. The comments list, the adapter, flag_loading and
 * no_more_results are shared between the scroll listener and both tasks. The context menu records
 * the chosen row in selected and selectedIndex before onContextItemSelected acts on it.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.CommentsAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsUserFragment extends SlidingFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final int MENU_ITEM_PLAY_NEXT = 10;
    public static final int MENU_ITEM_ADD_TO_CURRENT_PLAYLIST = 11;
    public static final int MENU_ITEM_PLAY_ALL = 12;
    public static final int MENU_ITEM_PLAY_NOW = 16;
    public static final int MENU_ITEM_DELETE = 17;
    /**
     * Every comment loaded so far, in page order. Its size is the offset GetMoreData asks the
     * server for next.
     */
    public ArrayList<JSONObject> comments;
    /**
     * Set by the scroll listener before a page load starts and cleared when that load finishes, so
     * at most one GetMoreData runs at a time.
     */
    public boolean flag_loading;
    public CommentsAdapter adapter;
    public String userId;
    public TextView tv;
    public RecyclerView gv;
    public FloatingActionsMenu fam_m;
    public Animation in;
    public Animation out;
    public View fam;
    public JSONObject selected;
    public int selectedIndex;
    public int pastVisiblesItems;
    public int visibleItemCount;
    public int totalItemCount;
    /**
     * First visible position at the last scroll event, compared with the new one to tell the
     * scroll direction.
     */
    public int myLastVisiblePos = 0;
    /**
     * Set once a page comes back empty. From then on the scroll listener starts no further page
     * loads.
     */
    public boolean no_more_results = false;
    public LinearLayoutManager mLayoutManager;

    public SwipeRefreshLayout swipeLayout;

    /**
     * Builds one playlist from the track of each loaded comment, in list order, and starts it at
     * its first entry. A track object already in seen is not added twice. A comment without a
     * track is skipped after its JSONException is printed.
     */
    private void PlayAll(int index) {
        JSONArray tracks = new JSONArray();
        ArrayList<JSONObject> seen = new ArrayList<>();
        for (int i = 0; i < adapter.data.size(); i++) {
            try {
                if (!seen.contains(adapter.data.get(i).getJSONObject("track"))) {
                    seen.add(adapter.data.get(i).getJSONObject("track"));
                    tracks.put(adapter.data.get(i).getJSONObject("track"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PlayAll(0, tracks);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When the menu info is null, the row recorded by onCreateContextMenu stays in selected
        // and selectedIndex.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (cmi != null) {
                selected = adapter.data.get(cmi.position);
                selectedIndex = cmi.position;
            }
            switch (item.getItemId()) {
                case MENU_ITEM_PLAY_NOW:
                    // Every play action reads the row at selectedIndex from adapter.data, so the
                    // index must still match the adapter's list.
                    PlayNow(adapter.data.get(selectedIndex), selectedIndex);
                    break;
                case MENU_ITEM_DELETE:
                    // Deleting needs the comment's track id and its own id. The list is then
                    // emptied and reloaded from the first page, past the cache.
                    Sc.removeComment(selected.getJSONObject("track").getString("id"), selected.optString("id"));
                    comments = new ArrayList<>();
                    new GetData().execute(userId, "");
                    Toast.makeText(activity, R.string.toast_comment_deleted, Toast.LENGTH_LONG).show();
                    break;
                case MENU_ITEM_PLAY_NEXT:
                    PlayNext(adapter.data.get(selectedIndex), selectedIndex);
                    break;
                case MENU_ITEM_ADD_TO_CURRENT_PLAYLIST:
                    PlayLast(adapter.data.get(selectedIndex), selectedIndex);
                    break;
                case MENU_ITEM_PLAY_ALL:
                    PlayAll(selectedIndex);
                    break;
                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Records the row under the menu so the later onContextItemSelected call can act on it.
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            if (cmi != null) {
                selected = adapter.data.get(cmi.position);
                selectedIndex = cmi.position;
            }
            menu.setHeaderTitle(selected.getJSONObject("user").getString("username"));
            // Delete is only offered when someone is logged in and the comment's user id equals
            // theirs.
            if (Luser.isLoggedIn() && selected.getJSONObject("user").optString("id").equals(Luser.getId())) {
                menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, getString(R.string.menu_item_delete_comment));
            }
            menu.add(Menu.NONE, MENU_ITEM_PLAY_ALL, Menu.NONE, getString(R.string.menu_item_play_all));
            menu.add(Menu.NONE, MENU_ITEM_PLAY_NOW, Menu.NONE, getString(R.string.menu_item_play_now));
            // Play next and add to current playlist only make sense with a queue, so they appear
            // only when mcpVars holds at least one track.
            if (mcpVars.getTracks().length() > 0) {
                menu.add(Menu.NONE, MENU_ITEM_PLAY_NEXT, Menu.NONE, getString(R.string.menu_item_play_next));
                menu.add(Menu.NONE, MENU_ITEM_ADD_TO_CURRENT_PLAYLIST, Menu.NONE, getString(R.string.menu_item_add_to_current_playlist));
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is assigned to v before super.onCreateView runs.
        v = inflater.inflate(R.layout.activity_comments, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        gv = (RecyclerView) v.findViewById(R.id.list);
        tv = (TextView) v.findViewById(R.id.tvNoData);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        in = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
        out = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
        // The user whose comments are listed comes from the "value" argument, so the fragment
        // needs arguments that carry it.
        userId = getArguments().getString("value");
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        setTitle(getText(R.string.user) + " " + getText(R.string.comments));
        registerForContextMenu(gv);
        gv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    if (totalItemCount != 0 && !flag_loading && !no_more_results) {
                        flag_loading = true;
                        new GetMoreData().execute(userId);
                    }
                }
                // A growing first visible position means scrolling down, which hides the controls.
                // Scrolling back up shows them again.
                if (pastVisiblesItems > myLastVisiblePos) {
                    activity.hideControls(true, false, true);
                } else if (pastVisiblesItems < myLastVisiblePos) {
                    activity.hideControls(false, true, true);
                }
                myLastVisiblePos = pastVisiblesItems;
            }
        });
        // The single argument lets this first load use the cache.
        new GetData().execute(userId);
        return v;
    }

    @Override
    public void onDestroy() {
        if (gv != null) {
            // Detaching the adapter and dropping its data lets GetMoreData see a null adapter if
            // it finishes after destruction.
            gv.setAdapter(null);
        }
        if (adapter != null) {
            adapter.data = null;
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The second argument makes GetData skip the cache and fetch the first page again.
        new GetData().execute(userId, "");
    }

    /**
     * Loads page zero for the user in the first argument. A second argument of any value skips the
     * cache read. The list is then rebuilt from scratch.
     */
    private class GetData extends AsyncTask<String, Void, JSONArray> {
        @Override
        public JSONArray doInBackground(String... UserName) {
            JSONArray jsonObject = new JSONArray();
            if (UserName.length < 2) {
                jsonObject = HttpCache.readFromCacheJArray(activity, new StringBuilder().append("cu").append(UserName[0]).toString()); // find cache
            }
            // An empty cached array counts as a miss, so an empty result is fetched again on the
            // next load.
            if (jsonObject.length() > 0) {
                return jsonObject;
            } else {
                jsonObject = Sc.getUserComments(UserName[0], 0);
                // Each network fetch overwrites the cache entry, even when it returns no comments.
                HttpCache.writeToCacheJArray(activity, new StringBuilder().append("cu").append(UserName[0]).toString(), jsonObject); // set cache
                return jsonObject;
            }
        }

        @Override
        public void onPreExecute() {
            // The spinner is switched on through a Handler with a 5 ms delay rather than set
            // directly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);
        }

        @Override
        public void onPostExecute(JSONArray result) {
            // When the fragment is not visible to the user, the result is dropped and the spinner
            // is not switched off here.
            if (!getUserVisibleHint()) return;
            try {
                // Replacing comments also restarts paging, because GetMoreData's offset is
                // comments.size().
                comments = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    comments.add(result.optJSONObject(i));
                }
                if (comments.size() > 0) {
                    // A new adapter is built on every full load rather than refilling the old one.
                    adapter = new CommentsAdapter(activity, CommentsUserFragment.this, comments);

                    gv.setVisibility(View.VISIBLE);
                    FadeInDownAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2f));
                    gv.setItemAnimator(animator);
                    gv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    gv.scheduleLayoutAnimation();
                    tv.setVisibility(View.GONE);
                } else {
                    gv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(getString(R.string.no_comments_found));
                }
                swipeLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class GetMoreData extends AsyncTask<String, Void, JSONArray> {
        @Override
        public JSONArray doInBackground(String... UserName) {
            // The offset is the number of comments already held. For example, with 20 loaded, the
            // request asks for items starting at 20.
            return Sc.getUserComments(UserName[0], comments.size());
        }

        @Override
        public void onPreExecute() {
            swipeLayout.setRefreshing(true);
        }

        @Override
        public void onPostExecute(JSONArray result) {
            swipeLayout.setRefreshing(false);
            // An empty page marks the end of the user's comments rather than an error.
            if (result.length() > 0) {
                for (int i = 0; i < result.length(); i++) {
                    comments.add(result.optJSONObject(i));
                }
                // The adapter, when it still exists, is pointed at the grown list again. onDestroy
                // drops the adapter together with its data.
                if (adapter != null) {
                    adapter.data = comments;
                    adapter.notifyDataSetChanged();
                }
            } else {
                no_more_results = true;
            }
            // Cleared in both branches, so the next scroll to the end can load again unless
            // no_more_results was set.
            flag_loading = false;
        }
    }

}
