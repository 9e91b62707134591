/*
 * Shows the chart track list of a user for one date range (a week, a month or a custom span) and
 * lets the user page through ranges, play or queue tracks and download or cache them. The shared
 * fields type, startdate and enddate describe the current range. The arrow buttons, the title-bar
 * spinner and the date picker change these fields, then call setDateText and start a GetData task.
 * GetData reads them to build a cache key and to call Sc.getCharts, then rebuilds the list adapter
 * on the UI thread. Context-menu actions act on the selected track, and saveTrack hands downloads
 * to DownloadManager, whose completion broadcasts are handled by a receiver that exists between
 * onResume and onPause.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.ChartsAdapter;
import com.belnolio.mycloudplayer.fragmentpagers.NeighborhoodFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartsFragment extends SlidingFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Average month length in milliseconds: 365.24 days / 12 = 30.4367 days, times 86,400,000 ms,
     * gives 2,629,728,000. With this value a limit of 6 months in monthsBetween is about 182.6
     * days.
     */
    public static final double AVERAGE_MILLIS_PER_MONTH = 2.629728E9;
    /**
     * The only id createDialog knows; any other id makes it return null.
     */
    public static final int DATE_DIALOG_ID = 0;

    /**
     * Track list; its adapter is replaced with a new ChartsAdapter after each non-empty load in
     * GetData.onPostExecute.
     */
    public RecyclerView gv;

    /**
     * Track chosen by the last long press, set in onCreateContextMenu and again in
     * onContextItemSelected; selectedIndex is its position and stays -1 until the first long
     * press.
     */
    public JSONObject selectedTrack;
    /**
     * Permalink whose charts are shown: it is passed to Sc.getCharts and is part of the cache key,
     * while username is only used in the title.
     */
    public String user;
    public String username;

    /**
     * Last task started from onCreateView or onRefresh; tasks started by the arrows, spinner and
     * date picker are not stored, so onRefresh and onDestroy cancel only this one.
     */
    public GetData async;
    public ChartsAdapter adapterCharts;

    public Spinner spinner;
    /**
     * Label formats: month_date for the monthly label, week_date for the weekly label and
     * custom_date for the two custom bounds, the last two with the same pattern.
     */
    public final SimpleDateFormat month_date = new SimpleDateFormat("MMMM yy", Locale.getDefault());
    public final SimpleDateFormat week_date = new SimpleDateFormat("d MMM yy", Locale.getDefault());
    public final SimpleDateFormat custom_date = new SimpleDateFormat("d MMM yy", Locale.getDefault());
    /**
     * Scratch Calendar shared by navigation, the spinner, the date listener and setDateText. Most
     * callers call setTime first; the date listener only sets year, month and day, so its time of
     * day comes from whatever was set last.
     */
    public final Calendar cal = Calendar.getInstance();
    public LinearLayout ll;
    /**
     * Range kind: "m" monthly, "w" weekly, and any other value (the spinner sets "c") is custom.
     * It is sent to Sc.getCharts and is part of the cache key.
     */
    public String type = "m";

    public int selectedIndex = -1;

    /**
     * Download-completion receiver, created anew on every onResume by setupDownloadReceiver.
     */
    public BroadcastReceiver receiver;

    /**
     * Enqueues a DownloadManager request for the track's MP3 stream, to the download path when
     * isDownload is true and to the cache path otherwise. Returns true only when enqueue is
     * reached; privately shared activity items and any exception on the way give false.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean saveTrack(JSONObject track, boolean isDownload) {
        boolean wasDownloaded = false;

        try {
            // Items that have an "activity" key and are shared privately are refused before dm is
            // looked up.
            if (track.has("activity") && track.optString("sharing").equals("private")) {
                return false;
            } else {
                // Kept in a field because the download receiver queries this manager when a
                // download finishes.
                dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            }
            String url;

            url = Sc.getStreamMp3Url(track);

            // Create request for android download manager
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Set filename

            String filename = Utils.getMusicPathFromPrefs(activity);

            // The preference path read above is overwritten in both branches, so isDownload alone
            // picks the destination.
            if (isDownload) {
                filename = activity.trackLoader.getMp3DownloadFilename(track);
            } else {
                filename = activity.trackLoader.getMp3CacheFilename(track);
            }
            Uri destinationUri = Uri.fromFile(new File(filename));

            // Allows Wi-Fi or mobile but not roaming, and shows the entry in the Downloads UI only
            // for real downloads. The receiver compares the description with "downloading track"
            // to tell downloads from cache jobs, so both strings must stay equal.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setVisibleInDownloadsUi(isDownload) // only visible if downloading
                    .setTitle(track.optString("title"))
                    .setDescription(isDownload ? "downloading track" : "caching track")
                    .setDestinationUri(destinationUri);

            // The returned id is not stored; the receiver finds the finished job through the id
            // carried by the broadcast.
            dm.enqueue(request);

            wasDownloaded = true;

        } catch (Exception e) {
        }

        return wasDownloaded;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four navigation views registered in onCreateView; clicks from any other
        // id do nothing.
        switch (v.getId()) {
            case R.id.tvPrev:
                onPrevDateClick(v);
                break;
            case R.id.tvNext:
                onNextDateClick(v);
                break;
            case R.id.tvHeighbors:
                onNeighborsClick(v);
                break;
            case R.id.tvFriends:
                onFriendsClick(v);
                break;

        }
    }

    private void onFriendsClick(View v) {
        // Opens the friends list of the logged-in user's permalink, not of the user whose charts
        // are shown.
        activity.showFragment(activity.getUsersFragment(v, "friends", Luser.getPermalink(),""));
    }

    private void onNeighborsClick(View v) {
        activity.showFragment(activity.getFragmentWithTitle(new NeighborhoodFragment(), R.string.neighbors));
    }

    /**
     * Range bounds, sent to Sc.getCharts as M/d/yyyy. Both start at the current moment and are
     * aligned in onCreateView to the first day of this month and the first day of the next.
     */
    public Date startdate = new Date();
    public Date enddate = new Date();

    /**
     * Moves the range forward by one period and reloads; for a custom range it opens the picker on
     * the end date instead. Start and end are shifted one after the other with cal, so a range
     * from the first of one month to the first of the next becomes the next full month.
     */
    private void onNextDateClick(View v) {
        cal.setTime(startdate);
        switch (type) {
            case "m":
                cal.add(Calendar.MONTH, 1);
                startdate = cal.getTime();
                cal.setTime(enddate);
                cal.add(Calendar.MONTH, 1);
                enddate = cal.getTime();

                setDateText();
                new GetData().execute();
                break;
            case "w":
                cal.add(Calendar.DAY_OF_YEAR, 7);
                startdate = cal.getTime();
                cal.setTime(enddate);
                cal.add(Calendar.DAY_OF_YEAR, 7);
                enddate = cal.getTime();
                setDateText();
                new GetData().execute();
                break;
            default:
                pickStartDate = false;
                createDialog(DATE_DIALOG_ID).show();
                break;
        }
    }

    /**
     * Moves the range back by one period and reloads, or shows the limit toast when the range
     * would go more than 6 average months into the past. For a custom range it opens the picker on
     * the start date.
     */
    private void onPrevDateClick(View v) {
        cal.setTime(startdate);
        switch (type) {
            case "w":
                cal.add(Calendar.DAY_OF_YEAR, -7);
                // The weekly check tests the new start: a start 180 days ago moved back 7 days is
                // 187 days ago, about 6.15 months, so the move is refused.
                if (monthsBetween(cal.getTime()) > 6) {
                    showDateLimitToast();
                    return;
                }
                startdate = cal.getTime();
                cal.setTime(enddate);
                cal.add(Calendar.DAY_OF_YEAR, -7);
                enddate = cal.getTime();
                setDateText();
                new GetData().execute();
                break;
            case "m":
                // The monthly check tests the current start, before the month is subtracted.
                if (monthsBetween(cal.getTime()) > 6) {
                    showDateLimitToast();
                    return;
                }
                cal.add(Calendar.MONTH, -1);
                startdate = cal.getTime();
                cal.setTime(enddate);
                cal.add(Calendar.MONTH, -1);
                enddate = cal.getTime();
                setDateText();
                new GetData().execute();
                break;
            default:
                pickStartDate = true;
                createDialog(DATE_DIALOG_ID).show();
                break;
        }
    }

    /**
     * Fractional months from the given date to now, negative for future dates. A date 182.62 days
     * ago gives 6.0; anything older exceeds the 6-month limit used by the callers.
     */
    public static double monthsBetween(Date earalier) {
        return (double) (new Date().getTime() - earalier.getTime()) / AVERAGE_MILLIS_PER_MONTH;
    }


    /**
     * Loads the chart tracks for the current user, type and range in the background. With no
     * arguments it tries the cache first; with any argument, as onRefresh passes "", it always
     * fetches from the network. Either way a fetched result is written back to the cache.
     */
    private class GetData extends AsyncTask<String, Void, JSONArray> {
        public GetData() {

        }

        @Override
        public JSONArray doInBackground(String... key) {
            JSONArray data = new JSONArray();
            // Only a call with no arguments reads the cache; the key is "charts_" + user + "-" +
            // type + "-" + start + "-" + end with both dates as M/d/yyyy, passed through
            // cleanFileName.
            if (key.length < 1) {
                data = HttpCache.readFromCacheJArray(
                        activity,
                        TrackLoader.cleanFileName("charts_" + user + "-" + type + "-" + formatDate(startdate) + "-" + formatDate(enddate)));
            }
            // An empty cached array counts as a miss, so a range with no tracks is fetched again
            // on every visit.
            if (data.length() > 0) {
                return data;
            }
            // Non-streamable tracks are removed before caching, so the cache holds the filtered
            // list.
            data = Sc.removeNonStreamableTracksJArray(Sc.getCharts(user, type, formatDate(startdate), formatDate(enddate)));
            // Written under the same key as the read above, so the next no-argument load for this
            // range is served from the cache.
            HttpCache.writeToCacheJArray(
                    activity,
                    TrackLoader.cleanFileName("charts_" + user + "-" + type + "-" + formatDate(startdate) + "-" + formatDate(enddate)),
                    data);
            return data;
        }

        @Override
        public void onPreExecute() {
            // The spinner is turned on 5 ms later through a Handler on the UI thread rather than
            // at once.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            }, 5);
        }

        @Override
        public void onPostExecute(JSONArray result) {
            // A detached fragment ignores the result.
            if (isDetached()) return;
            try {
                swipeLayout.setRefreshing(false);
                // A non-empty result gets a fresh adapter and animator, and the list scrolls back
                // to the position saved in onPause when there is one.
                if (result.length() > 0) {
                    adapterCharts = new ChartsAdapter(activity, ChartsFragment.this, result);
                    gv.setVisibility(View.VISIBLE);
                    FadeInDownAnimator animators = new FadeInDownAnimator(new DecelerateInterpolator(2.0f));
                    gv.setItemAnimator(animators);
                    gv.setAdapter(adapterCharts);
                    adapterCharts.notifyDataSetChanged();
                    gv.scheduleLayoutAnimation();
                    // index stays -1 until onPause has saved a position.
                    if (index != -1) {
                        mLayoutManager.scrollToPosition(index);
                    }

                    Animation an = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
                    Utils.show(fam, an);
                    activity.hideControls(true);
                    tv.setVisibility(View.GONE);
                } else {
                    gv.setVisibility(View.GONE);
                    tv.setText(getString(R.string.no_charts));
                    tv.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * tv shows the empty message; fam is the floating menu container hidden and shown while
     * scrolling, fam_m the menu itself, and rlSearch the navigation bar moved by the scroll
     * listener.
     */
    public TextView tv;
    public View fam;
    public FloatingActionsMenu fam_m;
    public View rlSearch;
    public SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view tree into v, which setDateText later reads, so no range change may
        // happen before this assignment.
        v = inflater.inflate(R.layout.charts, container, false);
        gv = (RecyclerView) v.findViewById(R.id.list);
        tv = (TextView) v.findViewById(R.id.tvNoData);
        user = Luser.getPermalink();
        username = Luser.getUsername();
        // The sort and find buttons of the activity are hidden while this screen is built.
        activity.findViewById(R.id.btnSort).setVisibility(View.GONE);
        activity.findViewById(R.id.ibFind).setVisibility(View.GONE);
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        setTitle(R.string.my_charts);

        rlSearch = v.findViewById(R.id.llNav);
        v.findViewById(R.id.tvPrev).setOnClickListener(this);
        v.findViewById(R.id.tvNext).setOnClickListener(this);
        v.findViewById(R.id.tvHeighbors).setOnClickListener(this);
        v.findViewById(R.id.tvFriends).setOnClickListener(this);

        if (mcpVars.enableTinting) {
            v.findViewById(R.id.llNav).setBackgroundColor(Utils.getVibrantColor(activity));
            v.findViewById(R.id.llBrowse).setBackgroundColor(Utils.getVibrantColor(activity));
        }
        if (mcpVars.isFlat) {
            ((TextView) v.findViewById(R.id.tvFriends)).setTextColor(0xeeffffff);
            ((TextView) v.findViewById(R.id.tvHeighbors)).setTextColor(0xeeffffff);

            ((TextView) v.findViewById(R.id.tvPrev)).setTextColor(0xeeffffff);
            ((TextView) v.findViewById(R.id.tvNext)).setTextColor(0xeeffffff);
            ((TextView) v.findViewById(R.id.tvCurrentDate)).setTextColor(0xeeffffff);

        }

        // A "permalink" argument switches to another user's charts, and the browse bar is hidden
        // unless that is the logged-in user.
        if (getArguments() != null && getArguments().containsKey("permalink")) {
            user = getArguments().getString("permalink");
            username = getArguments().getString("username");
            if (!user.equals(Luser.getPermalink())) {
                v.findViewById(R.id.llBrowse).setVisibility(View.GONE);
            }
        }
        // For any user other than the logged-in one, the title becomes user_charts formatted with
        // the username.
        if (!user.equals(Luser.getPermalink())) {
            setTitle(String.format(getString(R.string.user_charts), username));
        }

        // On API 21 and later the parent of llTitleBackFill gets zero elevation.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            View view = activity.findViewById(R.id.llTitleBackFill);
            ((View) view.getParent()).setElevation(0f);
        }
        // Needed so a long press on the list reaches onCreateContextMenu.
        registerForContextMenu(gv);
        fam = v.findViewById(R.id.fam);


        fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
        // The dimmed background fam_bg follows the menu: shown on expand, hidden on collapse;
        // tapping it also collapses the menu.
        fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                Animation an = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
                Utils.hide(v.findViewById(R.id.fam_bg), an);
            }

            @Override
            public void onMenuExpanded() {
                Animation an = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
                Utils.show(v.findViewById(R.id.fam_bg), an);
            }
        });
        v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation an = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
                Utils.hide(v.findViewById(R.id.fam_bg), an);
                fam_m.collapse();
            }
        });

        // Linear layout with 96 dp top padding and 8 dp bottom padding.
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);
        gv.setPadding(0, Utils.dpToPixel(96, activity), 0, Utils.dpToPixel(8, activity));
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));


        gv.setHasFixedSize(false);
        activity.isTabsUp = false;
        activity.tabsView = null;
        // Compares the first visible position with the one from the previous callback: a larger
        // value hides the controls, moves the navigation bar and hides the floating menu, a
        // smaller one does the reverse, and an equal one changes nothing.
        gv.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if (pastVisiblesItems > myLastVisiblePos) {
                    activity.hideControls(true, false, true);
                    activity.moveView(rlSearch, true);
                    if (fam_m.isExpanded()) {
                        fam_m.collapse();
                    }
                    Animation an = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
                    Utils.hide(fam, an);

                }
                if (pastVisiblesItems < myLastVisiblePos) {
                    activity.hideControls(false, true, true);
                    activity.moveView(rlSearch, false);
                    if (fam_m.isExpanded()) {
                        fam_m.collapse();
                    }
                    Animation an = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
                    Utils.show(fam, an);
                }
                // Kept for the comparison in the next scroll callback.
                myLastVisiblePos = pastVisiblesItems;
            }
        });

        // Initial range is the current month, from its first day to the first day of the next
        // month; the time of day of the current moment is kept.
        cal.setTime(startdate);

        // rewind to the first day of the month
        while (cal.get(Calendar.DATE) != 1) {
            cal.add(Calendar.DATE, -1);
        }
        startdate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        enddate = cal.getTime();
        setDateText();

        // Stored in async so onRefresh and onDestroy can cancel it.
        async = new GetData();
        async.execute();
        Drawable play = getResources().getDrawable(R.drawable.ic_av_play_arrow);
        Drawable enqueue = getResources().getDrawable(R.drawable.ic_av_playlist_add);

        // Icons are multiplied with a dark color only when neither the Holo dark nor the flat
        // theme is on.
        if (!mcpVars.isHoloDark && !mcpVars.isFlat) {
            play.setColorFilter(0xde000000, PorterDuff.Mode.MULTIPLY);
            enqueue.setColorFilter(0xde000000, PorterDuff.Mode.MULTIPLY);
        }

        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setIconDrawable(play);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setIconDrawable(enqueue);
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setColorNormal(Utils.getVibrantColor(activity));
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setColorNormal(Utils.getVibrantColor(activity));
        fam_m.setAddButtonColorNormal(Utils.getVibrantColor(activity));
        fam_m.setAddButtonPlusColor(getResources().getColor(!mcpVars.isHoloDark && !mcpVars.isFlat ? R.color.primary_item_text_w : R.color.primary_item_text));
        // Plays from position 0 of the loaded data; adapterCharts is assigned only by a non-empty
        // load.
        v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View por) {
                FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
                floatingActionsMenu.collapse();
                PlayAll(0, adapterCharts.data);
            }
        });
        // Queues the whole loaded list, with the same reliance on adapterCharts as play-all.
        v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingActionsMenu floatingActionsMenu = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
                floatingActionsMenu.collapse();
                EnqueueAll(adapterCharts.data);
            }
        });
        return v;
    }

    /**
     * Which bound the date picker edits: set to true by the previous button and false by the next
     * button.
     */
    public boolean pickStartDate = true;

    /**
     * Returns a DatePickerDialog preset to the chosen bound. Date.getYear counts from 1900 and
     * getMonth is 0-based, which matches the 0-based month DatePickerDialog expects; unknown ids
     * give null.
     */
    private Dialog createDialog(int id) {
        Date date = enddate;
        if (pickStartDate) {
            date = startdate;
        }
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(activity, mDateSetListener,
                        date.getYear() + 1900, date.getMonth(),
                        date.getDate());
        }
        return null;
    }

    /**
     * Builds M/d/yyyy with no zero padding, for example 3/7/2024. The month from Calendar is
     * 0-based, so 1 is added. A local Calendar is used, so the shared cal is not changed.
     */
    private String formatDate(Date _date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(_date);
        int year = cal.get(Calendar.YEAR);
        int date = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        return month + "/" + date + "/" + year;
    }

    /**
     * Applies a picked date to the bound chosen by pickStartDate, then redraws the labels and
     * reloads. Dates more than 6 average months back are refused with a toast and change nothing.
     */
    public final DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    cal.set(year, monthOfYear, dayOfMonth);

                    if (monthsBetween(cal.getTime()) > 6) {
                        showDateLimitToast();
                        return;
                    }
                    if (pickStartDate) {
                        startdate = cal.getTime();
                    } else {
                        enddate = cal.getTime();
                    }
                    // Keeps start not after end: a start picked later than the end is set to the
                    // end, and an end picked earlier than the start is set to the start, leaving a
                    // zero-length range.
                    if (startdate.compareTo(enddate) > 0) {
                        if (pickStartDate) {
                            startdate = enddate;
                        } else {
                            enddate = startdate;
                        }
                    }
                    setDateText();
                    new GetData().execute();
                }
            };

    /**
     * Weekly shows the start date in the centre and prev/next labels; monthly shows the month
     * name. A custom range blanks the centre and writes the two bounds onto the prev and next
     * buttons, which then open the picker for those bounds.
     */
    private void setDateText() {
        switch (type) {
            case "w":
                cal.setTime(startdate);
                ((TextView) v.findViewById(R.id.tvCurrentDate)).setText(week_date.format(cal.getTime()));
                ((TextView) v.findViewById(R.id.tvPrev)).setText(getString(R.string.prev));
                ((TextView) v.findViewById(R.id.tvNext)).setText(getString(R.string.next));
                break;
            case "m":

                ((TextView) v.findViewById(R.id.tvCurrentDate)).setText(month_date.format(startdate));
                ((TextView) v.findViewById(R.id.tvPrev)).setText(getString(R.string.prev));
                ((TextView) v.findViewById(R.id.tvNext)).setText(getString(R.string.next));
                break;
            default:

                ((TextView) v.findViewById(R.id.tvCurrentDate)).setText("");
                cal.setTime(startdate);

                ((TextView) v.findViewById(R.id.tvPrev)).setText(custom_date.format(cal.getTime()));
                cal.setTime(enddate);

                ((TextView) v.findViewById(R.id.tvNext)).setText(custom_date.format(cal.getTime()));
                break;
        }
    }

    /**
     * Delegates to createDialog, so only DATE_DIALOG_ID gives a dialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    /**
     * Runs the chosen menu action on the selected track. When menuInfo is null the track stored by
     * onCreateContextMenu is used. Every path returns true, including unknown ids and JSON errors,
     * so the item is always consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            if (menuInfo != null) {
                selectedTrack = adapterCharts.data.getJSONObject(menuInfo.position);
                selectedIndex = menuInfo.position;
            }

            boolean isDownload = false;
            switch (item.getItemId()) {
                // The second argument to CacheTrack is true only when saveTrack did not enqueue
                // the request.
                case ContextMenuHelper.MENU_ITEM_CACHE: // cache track
                    isDownload = saveTrack(selectedTrack, isDownload);
                    activity.trackLoader.CacheTrack(selectedTrack, isDownload != true);
                    return true;
                case ContextMenuHelper.MENU_ITEM_PLAY_NOW: // play now
                    PlayNow(selectedTrack, selectedIndex);
                    return true;
                case ContextMenuHelper.MENU_ITEM_PLAY_NEXT: // play next
                    PlayNext(selectedTrack, selectedIndex);
                    return true;
                case ContextMenuHelper.MENU_ITEM_ADD_TO_CURRENT_PLAYLIST: // play last
                    PlayLast(selectedTrack, selectedIndex);
                    return true;
                case ContextMenuHelper.MENU_ITEM_ENQUEUE_ALL: // enqueue all
                    EnqueueAll(adapterCharts.data);
                    return true;
                case ContextMenuHelper.MENU_ITEM_PLAY_ALL: // play all from the selected track
                    PlayAll(selectedIndex, adapterCharts.data);
                    return true;
                case ContextMenuHelper.MENU_ITEM_BROWSE_USER: // user info
                    // getJSONObject throws when the track has no "user" object; the catch below
                    // logs it and still returns true.
                    activity.showFragment(activity.getUserInfoFragment(selectedTrack.getJSONObject("user").optString("permalink"), selectedTrack.getJSONObject("user")));
                    return true;
                case ContextMenuHelper.MENU_ITEM_DESCRIPTION: // track info
                    activity.showFragment(SlidingMenuActivity.getTrackInfoFragment(selectedTrack));
                    return true;
                case ContextMenuHelper.MENU_ITEM_DOWNLOAD_ORIGINAL: // download original
                    activity.trackLoader.DownloadOriginalAsync(selectedTrack);
                    return true;
                // Same pattern as caching: DownloadTrack gets true as its second argument only
                // when saveTrack failed.
                case ContextMenuHelper.MENU_ITEM_DOWNLOAD: // download track
                    isDownload = true;
                    isDownload = saveTrack(selectedTrack, isDownload);
                    activity.trackLoader.DownloadTrack(selectedTrack, isDownload != true);
                    return true;
                case ContextMenuHelper.MENU_ITEM_BROWSE_AFF_USER: // browse user of the activity
                    // Uses the permalink of the track's "activity" object, with no user object
                    // passed.
                    activity.showFragment(activity.getUserInfoFragment(selectedTrack.getJSONObject("activity").getString("permalink"), null));
                    return true;
            }
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (mcpVars.downloadOriginal == null) {
            SharedPreferences prefs = activity.getSharedPreferences("MyCloudPlayer", android.content.Context.MODE_PRIVATE);
            mcpVars.downloadOriginal = prefs.getBoolean("downloadOriginal", false);
        }

        try {
            if (info != null) {
                selectedTrack = adapterCharts.data.getJSONObject(info.position);
                selectedIndex = info.position;
            }
            menu.setHeaderTitle(selectedTrack.optString("title"));
            ContextMenuHelper.CreateTrackContextMenu(menu, v, menuInfo,
                    selectedTrack, activity, mcpVars.showAdvancedMenu, "chart");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the spinner from the title bar, cancels the stored task and drops the adapter and
     * its data.
     */
    @Override
    public void onDestroy() {
        if (spinner != null) {
            ll.removeView(spinner);
        }
        if (async != null) {
            async.cancel(true);
        }

        if (gv != null) gv.setAdapter(null);
        if (adapterCharts != null) {
            adapterCharts.data = null;
            adapterCharts = null;
        }
        super.onDestroy();
    }

    /**
     * Scroll position saved in onPause; index is read back after the next load, while top is only
     * stored.
     */
    public int index = -1, top = 0;

    @Override
    public void onPause() {
        // Fragment.onPause() only sets mCalled, to satisfy the fragment's check
        // that super ran.
        super.onPause();
        try {
            index = mLayoutManager.findFirstVisibleItemPosition();
            View v = gv.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The spinner is removed on pause because setupSpinner adds a new one on every resume,
        // which keeps one spinner in the title bar.
        try {
            if (spinner != null) {
                ((LinearLayout) spinner.getParent()).removeView(spinner);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While paused no receiver is registered, so downloads that finish then give no toast.
        unregisterDownloadReceiver();
    }

    public DownloadManager dm;

    /**
     * Cancels the stored task and starts one with an argument, which skips the cache read and
     * fetches fresh data.
     */
    @Override
    public void onRefresh() {
        if (async != null) {
            async.cancel(true);
        }
        async = new GetData();
        async.execute("");
    }

    @Override
    public void onResume() {
        // Spinner and receiver are set up before super.onResume and torn down again in onPause.
        setupSpinner();
        setupDownloadReceiver();

        super.onResume();
    }

    /**
     * First visible position seen by the previous scroll callback.
     */
    public int myLastVisiblePos = 0;

    public LinearLayoutManager mLayoutManager;
    public int visibleItemCount;
    public int totalItemCount;
    public int pastVisiblesItems;

    /**
     * Creates a new chart-type spinner and inserts it into the title bar before its last five
     * children. Selecting position 1 makes monthly the initial type.
     */
    private void setupSpinner() {

        ll = (LinearLayout) activity.findViewById(R.id.llTitleV);

        spinner = new Spinner(ll.getContext());

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.chart_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // weekly
                    cal.setTime(startdate);
                    // DAY_OF_WEEK 2 is Calendar.MONDAY; the loop steps back at most 6 days and the
                    // week ends 7 days later.
                    while (cal.get(Calendar.DAY_OF_WEEK) != 2) {
                        // rewind to Monday
                        cal.add(Calendar.DATE, -1);
                    }
                    startdate = cal.getTime();
                    cal.add(Calendar.DATE, 7);
                    enddate = cal.getTime();
                    type = "w";
                } else if (position == 1) {
                    // monthly
                    cal.setTime(startdate);
                    // Monthly rewinds to day 1 and ends one month later, as in onCreateView.
                    while (cal.get(Calendar.DAY_OF_MONTH) != 1) {
                        cal.add(Calendar.DATE, -1);
                    }
                    startdate = cal.getTime();
                    cal.add(Calendar.MONTH, 1);
                    enddate = cal.getTime();
                    type = "m";
                } else {
                    // custom
                    type = "c";
                }
                // In the flat theme the selected item's view is recolored.
                if (mcpVars.isFlat) {
                    ((TextView) parent.getChildAt(0)).setTextColor(0xeeffffff);
                }
                setDateText();
                // Each selection reloads with the cache allowed.
                new GetData().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(1);
        ll.addView(spinner, ll.getChildCount() - 5);
    }


    /**
     * The limit itself is applied by the monthsBetween(...) > 6 checks.
     */
    private void showDateLimitToast() {
        Toast.makeText(activity, "Charts before 6 months are unavailable", Toast.LENGTH_SHORT).show();
    }

    private void unregisterDownloadReceiver() {
        // The flag stops a second unregister, which would throw IllegalArgumentException for a
        // receiver that is not registered.
        if (isDownloadReceiverRegistered) {
            activity.unregisterReceiver(receiver);
            isDownloadReceiverRegistered = false;
        }
    }

    /**
     * Builds and registers a receiver for ACTION_DOWNLOAD_COMPLETE. It looks the finished job up
     * in dm, which saveTrack assigns, and any exception in the body is ignored.
     */
    private void setupDownloadReceiver() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        // Falls back to 0 when the broadcast carries no id.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = dm.query(query);
                        if (c.moveToFirst()) {

                            // Only successful jobs get a toast; the description written by
                            // saveTrack tells a download from a cache job.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                                // Tells the media scanner to scan a finished download, so it
                                // shows up in media apps; cached tracks stay out.
                                if (desc.equals("downloading track"))
                                    MediaScannerConnection.scanFile(activity, new String[]{Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()}, null, null);

                                // Uses toast_download_completed for downloads and
                                // toast_caching_completed for cache jobs, filled with the job
                                // title.
                                Toast.makeText(activity, String.format(getString(desc.equals("downloading track")
                                        ? R.string.toast_download_completed : R.string.toast_caching_completed), title), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Lets unregisterDownloadReceiver know there is something to unregister.
        isDownloadReceiverRegistered = true;
    }

    public boolean isDownloadReceiverRegistered = false;

}
