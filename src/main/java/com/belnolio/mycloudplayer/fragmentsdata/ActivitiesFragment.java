/*
 * Loads the /me/activities feed page by page, turns each entry into a row built on the acting
 * user, and shows the rows with ActivityAdapter. The first page, from onViewCreated or
 * pull-to-refresh, replaces the adapter, while later pages, fetched when the list is scrolled to
 * its end, are appended. flag_loading and nextHref together stop overlapping requests and end
 * paging after the last page. adapter2 outlives the view, so a recreated view reuses rows already
 * loaded.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.ActivityAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.KeyValuePair;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's activity feed (/me/activities, cursor paged): one row per entry, showing
 * who did it (their user object, so the row's buttons open that user's tracks, likes, reposts,
 * sets and info) with what they did.
 */
public class ActivitiesFragment extends SlidingFragment implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView gv;
    LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout swipeLayout;
    TextView tv;
    ActivityAdapter adapter2;
    /** next_href of the last page; "" when there is no more. */
    String nextHref = "";
    boolean flag_loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_r, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gv = (RecyclerView) v.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
        gv.setPadding(0, Utils.dpToPixel(48, activity), 0, Utils.dpToPixel(8, activity));
        gv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The index just past the last visible row. For example, a first visible position
                // of 15 with 6 children gives 21, and with 21 items loaded that counts as the end.
                int last = mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.getChildCount();
                // flag_loading blocks a second request while one is running. An empty nextHref
                // means the last page was reached.
                if (last >= mLayoutManager.getItemCount() && !flag_loading && nextHref.length() > 0) {
                    load(nextHref);
                }
            }
        });
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        setSwiper(swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        tv = (TextView) v.findViewById(R.id.tvNoData);
        v.findViewById(R.id.fam).setVisibility(View.GONE);
        setTitle(R.string.activities);
        // When the view is recreated and rows were already loaded, they are shown again without a
        // new request.
        if (adapter2 != null && adapter2.data.length() > 0) {
            gv.setAdapter(adapter2);
        } else {
            load(null);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // Reloads from page one, and onPostExecute then replaces the adapter rather than
        // appending.
        load(null);
    }

    /** Loads the first page (next == null) or the page at next. */
    void load(String next) {
        // Set before the task starts and cleared in onPostExecute, which blocks scroll-triggered
        // loads meanwhile.
        flag_loading = true;
        new GetData(next).execute();
    }

    /** Opens the info screen of the row's user. */
    public void showInfo(JSONObject item) {
        // The item is a row from toRows, which is a copy of the user object, so it carries the
        // permalink.
        if (item != null && activity != null)
            activity.showFragment(activity.getUserInfoFragment(item.optString("permalink"), item));
    }

    class GetData extends AsyncTask<Void, Void, JSONObject> {
        final String next;

        GetData(String next) {
            this.next = next;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // A later page's next_href is requested as is. The first page's response is read as an
            // object holding "collection" and "next_href".
            KeyValuePair<Boolean, JSONObject> r = Sc.getAuthRequestObject(next != null ? next
                    : "/me/activities?limit=" + Sc.userResultsLimit + "&linked_partitioning=1");
            // A failed request is passed on as null.
            return r.t ? r.u : null;
        }

        @Override
        protected void onPostExecute(JSONObject page) {
            flag_loading = false;
            // The flag is cleared before the isAdded check, so a detached fragment never leaves it
            // set.
            if (!isAdded()) return;
            swipeLayout.setRefreshing(false);
            if (page == null) {
                // A failed first page shows an error, or the login text when signed out. A failed
                // later page keeps the rows and nextHref, so the next scroll retries it.
                if (next == null) showEmpty(Luser.isLoggedIn() ? R.string.sc_server_error : R.string.sc_login_descr);
                return;
            }
            // isNull covers both a missing key and a JSON null, and either one ends paging.
            nextHref = page.isNull("next_href") ? "" : page.optString("next_href");
            JSONArray rows = toRows(page.optJSONArray("collection"));
            // A first page replaces the adapter. Any later page appends to the existing data
            // instead.
            if (next == null || adapter2 == null) {
                adapter2 = new ActivityAdapter(activity, ActivitiesFragment.this, rows);
                gv.setAdapter(adapter2);
            } else {
                for (int i = 0; i < rows.length(); i++) adapter2.data.put(rows.opt(i));
                adapter2.notifyDataSetChanged();
            }
            // Also reached when a refresh returns an empty collection.
            if (adapter2.data.length() == 0) {
                showEmpty(R.string.no_activities);
            } else {
                gv.setVisibility(View.VISIBLE);
                tv.setVisibility(View.GONE);
            }
        }
    }

    private void showEmpty(int text) {
        gv.setVisibility(View.GONE);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Entries {type, created_at, origin[, user]} to rows: a copy of the acting user with title,
     * descr (html), timestamp, img and activity (repost/follow/favorite/comment or the type).
     */
    static JSONArray toRows(JSONArray entries) {
        JSONArray rows = new JSONArray();
        // A null collection gives an empty array.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            JSONObject origin = e == null ? null : e.optJSONObject("origin");
            // Non-object entries and entries without an origin object are dropped.
            if (origin == null) continue;
            String type = e.optString("type");
            JSONObject user = e.optJSONObject("user");
            // For an "affiliation" entry without a user, the origin itself is the user. Other
            // entries fall back to origin.user, and an entry with no user at all is dropped.
            if (user == null) user = type.equals("affiliation") ? origin : origin.optJSONObject("user");
            if (user == null) continue;
            JSONObject track = origin.optJSONObject("track");
            String descr;
            String activityType;
            // For example, "track-repost" becomes repost with the origin's title and "affiliation"
            // becomes follow with an empty description. "favoriting" becomes favorite with the
            // track title, "comment" becomes the body plus a small track-title line, and any other
            // type is kept with the origin's title.
            if (type.endsWith("-repost")) {
                activityType = "repost";
                // Text is HTML-escaped because descr is HTML, so "Rock & Roll" becomes "Rock &amp;
                // Roll".
                descr = TextUtils.htmlEncode(origin.optString("title"));
            } else if (type.equals("affiliation")) {
                activityType = "follow";
                descr = "";
            } else if (type.equals("favoriting")) {
                activityType = "favorite";
                descr = TextUtils.htmlEncode(Sc.getTrackTitleText(track));
            } else if (type.equals("comment")) {
                activityType = "comment";
                descr = TextUtils.htmlEncode(origin.optString("body"))
                        + (track != null ? "<br/><small>" + TextUtils.htmlEncode(Sc.getTrackTitleText(track)) + "</small>" : "");
            } else {
                activityType = type;
                descr = TextUtils.htmlEncode(origin.optString("title"));
            }
            try {
                // Parsing the user's string form makes a new object, so the puts below leave the
                // entry's user unchanged.
                JSONObject row = new JSONObject(user.toString());
                row.put("title", Sc.GetUserDisplayName(user));
                row.put("descr", descr);
                row.put("timestamp", e.optString("created_at"));
                row.put("img", user.optString("avatar_url"));
                row.put("activity", activityType);
                rows.put(row);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return rows;
    }
}
