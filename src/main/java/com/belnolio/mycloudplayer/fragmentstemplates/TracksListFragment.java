/*
 * Gives track-list fragments shared list behaviour: sort menus, a duration range filter panel, the
 * track context menu, generic sharing and styling of the floating buttons. Sorting and filtering
 * change only orderBy, orderAsc, minLength and maxLength, then call the subclass's BindData with
 * the full results array. SortTracks and applyLengthFilter are helpers for that rebinding step.
 * The context menu runs in two steps: onCreateContextMenu records selectedTrack and selectedIndex
 * from the adapter's data, and onContextItemSelected acts on them, mostly through the shared
 * SlidingFragment.activity and its trackLoader.
 */
package com.belnolio.mycloudplayer.fragmentstemplates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.ParallaxRecyclerAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToSetFragment;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.MyCloudCastHelper;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.RangeSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TracksListFragment extends TracksGenericFragment {


    public ParallaxRecyclerAdapter adapterT;

    public LinearLayoutManager mLayoutManager;
    public RecyclerView gv;
    public boolean no_more_results = false;
    public JSONObject masterObject = new JSONObject();


    public int currentPage = 1;



    public SwipeRefreshLayout swipeLayout;


    public String ttitle, tdescription, ttype, tvalue, tsdescription, tusername; // Extras args


    public int visibleItemCount, totalItemCount, pastVisiblesItems;
    public int pastVisiblesItems2;

    /**
     * Whole unfiltered array that sort and filter changes pass to BindData; while it is null, seek
     * bar changes only update the labels.
     */
    public JSONArray results;


    /**
     * Key in each track object to sort on; while empty, optInt returns 0 for every track, so all
     * compare equal and Collections.sort, being stable, keeps the current order.
     */
    public String orderBy = "";
    public boolean orderAsc = true;



    /**
     * Subject is the track title and text is the title plus a link built from the id; if either
     * key is missing, getString throws and nothing is shared.
     */
    private void shareTrackGeneric(JSONObject trackJson) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, trackJson.getString("title"));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackJson.getString("title") + "\nhttp://tracks.example/?id=" + trackJson.getString("id"));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return null;

    }

    public abstract void initView();

    /**
     * Called again with the whole array after each sort or length-range change and from onResume,
     * so implementations must cope with repeated calls.
     */
    public abstract void BindData(JSONArray results);



    /**
     * Sorts the given list in place and returns that same list.
     */
    public ArrayList<JSONObject> SortTracks(ArrayList<JSONObject> tracklist) {
        Collections.sort(tracklist, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {


                // Titles compare case-insensitively, and signum clamps the difference to -1, 0 or
                // 1.
                if (orderBy.equals("title")) {
                    return (int) Math.signum(a.optString(orderBy).compareToIgnoreCase(b.optString(orderBy)));
                } else {
                    // A missing or non-numeric field reads as 0, so such tracks sort as if the
                    // value were zero.
                    int x = a.optInt(orderBy);
                    int y = b.optInt(orderBy);
                    // When orderAsc is true, larger values come first: for x = 10 and y = 3 this
                    // returns -1, so 10 sorts before 3; when false the order flips.
                    if (orderAsc) {
                        if (x > y) {
                            return -1;
                        }
                        if (x < y) {
                            return 1;
                        }
                    } else {
                        if (x < y) {
                            return -1;
                        }
                        if (x > y) {
                            return 1;
                        }
                    }

                    return 0;
                }

            }

        });
        return tracklist;
    }


    public LinearLayout llLengthFilter;
    public TextView tvLengthMin, tvLengthMax;
    public RangeSeekBar<Integer> rbLength;
    /**
     * Durations are compared in milliseconds, and maxLength equal to this constant means no upper
     * limit.
     */
    public final static int cMaxLength = 2 * 3600 * 1000; // two hours;
    public int minLength = 0;
    public int maxLength = cMaxLength;

    /**
     * Repurposes the activity's btnSaveSet as a toggle for a hidden filter panel, which is
     * inserted into v.
     */
    public void addLengthFilter(Bundle args) {

        filterWasVisible = true;

        SlidingFragment.activity.btnSaveSet.setText(R.string.ic_filter);
        SlidingFragment.activity.btnSaveSet.setVisibility(View.VISIBLE);
        // Not attached here, so the inflater uses v only for layout parameters; the panel is added
        // later at a chosen index.
        llLengthFilter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.length_filter, (ViewGroup) v, false);

        // Top padding of one action bar height keeps the panel contents below the bar.
        llLengthFilter.setPadding(0, (int) getResources().getDimension(R.dimen.action_bar_height), 0, 0);


        if (mcpVars.enableTinting) {
            llLengthFilter.setBackgroundColor(Utils.getVibrantColor(SlidingFragment.activity, mcpVars.isHoloDark || mcpVars.isFlat));
        } else {
            llLengthFilter.setBackgroundColor(mcpVars.isHoloDark ? 0xC0000000 : 0xc0ffffff);
        }


        // Requires length_filter to have a row at child 1 holding the min and max labels; these
        // lookups must run before the seek bar is inserted at index 1, which moves that row to
        // index 2.
        tvLengthMin = (TextView) ((LinearLayout) llLengthFilter.getChildAt(1)).getChildAt(0);
        tvLengthMax = (TextView) ((LinearLayout) llLengthFilter.getChildAt(1)).getChildAt(1);


        if (mcpVars.isFlat) {
            ((TextView) llLengthFilter.getChildAt(0)).setTextColor(0xEEffffff);
            tvLengthMin.setTextColor(0xEEffffff);
            tvLengthMax.setTextColor(0xEEffffff);
        }


        // the seek bar works on the square root of the length so short tracks get finer steps
        rbLength = new RangeSeekBar<Integer>(0, (int) Math.sqrt(cMaxLength), SlidingFragment.activity);
        rbLength.setNotifyWhileDragging(true);
        rbLength.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Squaring undoes the square-root scale: thumb value 300 gives 90,000 ms, about
                // one and a half minutes.
                minLength = minValue * minValue;
                maxLength = maxValue * maxValue;


                // The bar tops out at (int) sqrt(7,200,000) = 2683, whose square is only
                // 7,198,489, so thumbs 2681 to 2683 (7,187,761 and up) snap to cMaxLength and the
                // upper limit becomes unset.
                if (maxLength >= cMaxLength - 15000) {
                    maxLength = cMaxLength;
                }

                // Below 2000 ms, for example thumb 44 giving 1936, the label reads not set, though
                // that small minimum still applies when filtering.
                if (minLength > 2000) {
                    tvLengthMin.setText(Utils.milliSecondsToTimer(minLength));
                } else {
                    tvLengthMin.setText(R.string.not_set);
                }
                if (maxLength < cMaxLength) {
                    tvLengthMax.setText(Utils.milliSecondsToTimer(maxLength));
                } else {
                    tvLengthMax.setText(R.string.not_set);
                }

                // While the thumb is moving, only the labels change; the list is rebound once the
                // drag ends.
                if (!bar.mIsDragging && results != null) {

                    BindData(results);
                }

            }

        });

        // Each tap slides the panel in or out.
        SlidingFragment.activity.btnSaveSet.setOnClickListener((view) -> {
            Utils.toggleView(llLengthFilter, R.anim.in_animation_up, R.anim.out_animation_up);
        });
        llLengthFilter.addView(rbLength, 1);
        llLengthFilter.setVisibility(View.GONE);
        ((ViewGroup) v).addView(llLengthFilter, ((ViewGroup) v).getChildCount() - 1);

    }


    /**
     * Builds a new array and leaves src unchanged.
     */
    public JSONArray applyLengthFilter(JSONArray src) {
        JSONArray jr = new JSONArray();


        for (int i = 0; i < src.length(); i++) {
            JSONObject track = src.optJSONObject(i);
            // Tracks without a duration count as 0, so any minimum above zero drops them.
            if (track.optInt("duration", 0) >= minLength) {
                // When maxLength equals cMaxLength there is no upper bound, so a three-hour track
                // still passes.
                if (track.optInt("duration", 0) <= maxLength || maxLength == cMaxLength) {
                    jr.put(track);
                }
            }
        }


        return jr;
    }

    /**
     * Shows the sort choices anchored to v and routes each pick through onOptionsItemSelected, so
     * the popup and the options menu share one handler.
     */
    public void openPopup(View v, Activity act) {
        try {
            PopupMenu popup = new PopupMenu(act, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.sort_tracks, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            // Local tracks keep only the sorts whose fields they can supply, such as title, length
            // and reposts.
            if ("local".equals(ttype)) {
                popup.getMenu().findItem(R.id.by_plays).setVisible(false);
                popup.getMenu().findItem(R.id.by_favs).setVisible(false);
                popup.getMenu().findItem(R.id.by_comment).setVisible(false);
                popup.getMenu().findItem(R.id.by_date).setVisible(false);
            }


            popup.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            setHasOptionsMenu(true);
            act.openOptionsMenu();

        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes the sort items replace any items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.sort_tracks, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fragment not marked visible to the user returns false, leaving the event to others.
        if (!getUserVisibleHint()) {
            return false;
        }


        if (item.getItemId() == R.id.by_title) {

            // A different key starts with orderAsc true, and repeating the same key flips it:
            // tapping by length twice from title goes true, then false.
            orderAsc = !orderBy.equals("title") || !orderAsc;
            orderBy = "title";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_plays) {
            orderAsc = !orderBy.equals("playback_count") || !orderAsc;
            orderBy = "playback_count";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_favs) {
            orderAsc = !orderBy.equals("likes_count") || !orderAsc;
            orderBy = "likes_count";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_length) {
            orderAsc = !orderBy.equals("duration") || !orderAsc;
            orderBy = "duration";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_reposts) {
            orderAsc = !orderBy.equals("reposts_count") || !orderAsc;
            orderBy = "reposts_count";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_comment) {
            orderAsc = !orderBy.equals("comment_count") || !orderAsc;
            orderBy = "comment_count";
            BindData(results);
            return true;
        }
        if (item.getItemId() == R.id.by_date) {
            // Sorting by id is what the date sort uses here.
            orderAsc = !orderBy.equals("id") || !orderAsc;
            orderBy = "id";
            BindData(results);
            return true;
        }


        return false;
    }


    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Records which row the menu is for, so onContextItemSelected can act on the same track.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            selectedTrack = adapterT.data.optJSONObject(info.position);
            selectedIndex = info.position;
        }

        // The preference is read once; later calls find a non-null value and skip the read.
        if (mcpVars.downloadOriginal == null) {
            mcpVars.downloadOriginal = SlidingFragment.activity.getSharedPreferences("MyCloudPlayer", 0).getBoolean("downloadOriginal", false);
        }

        // Builds the menu items whose ids are handled in onContextItemSelected.
        ContextMenuHelper.CreateTrackContextMenu(menu, v, menuInfo, selectedTrack, SlidingFragment.activity, mcpVars.showAdvancedMenu, ttype);

    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        // Re-reads the position when the menu info provides one; otherwise the selection stored by
        // onCreateContextMenu is used.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {


            if (info != null) {
                selectedIndex = info.position;
                selectedTrack = adapterT.data.optJSONObject(info.position);
            }

            // item ids are the ones assigned by ContextMenuHelper.CreateTrackContextMenu
            switch (item.getItemId()) {

                case ContextMenuHelper.MENU_ITEM_PLAY_NOW: {
                    PlayNow(selectedTrack, selectedIndex);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_PLAY_NEXT: {
                    PlayNext(selectedTrack, selectedIndex);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_ADD_TO_CURRENT_PLAYLIST: {
                    PlayLast(selectedTrack, selectedIndex);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_TOGGLE_FAV: {
                    // favorite track
                    SlidingFragment.activity.favoriteTrack(selectedTrack.optString("id"));
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_REPOST: {
                    SlidingFragment.activity.repostTrack(selectedTrack.optString("id"));
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_ADD_TO_PLAYLIST: {
                    Bundle args = new Bundle();
                    // The playlist screen receives the whole track as a one-element JSON array
                    // string under id, while the set screen below gets only the id.
                    args.putString("id", "[" + selectedTrack.toString() + "]");
                    args.putString("title", selectedTrack.optString("title"));
                    args.putString("img", selectedTrack.optString("artwork_url"));

                    Fragment newFragment = new AddToPlaylistFragment();
                    newFragment.setArguments(args);
                    SlidingFragment.activity.showFragment(newFragment);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_ADD_TO_SET: {
                    Bundle args = new Bundle();
                    args.putString("id", selectedTrack.optString("id"));
                    args.putString("title", selectedTrack.optString("title"));
                    args.putString("img", selectedTrack.optString("artwork_url"));

                    Fragment newFragment = new AddToSetFragment();
                    newFragment.setArguments(args);
                    SlidingFragment.activity.showFragment(newFragment);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_ENQUEUE_ALL: {
                    // Queues every track in the adapter, not just the selected one.
                    EnqueueAll(adapterT.data);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_CACHE: {
                    // Returns a flag whose negation is passed on as the second argument to
                    // CacheTrack.
                    boolean trackExists = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(selectedTrack, false);
                    SlidingFragment.activity.trackLoader.CacheTrack(selectedTrack, !trackExists);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_DOWNLOAD: {
                    boolean trackExists = SlidingFragment.activity.trackLoader.saveTrackWithDownloadManager(selectedTrack, true);
                    SlidingFragment.activity.trackLoader.DownloadTrack(selectedTrack, !trackExists);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_PLAY_ALL: {
                    // Starts playback of the adapter's whole list from the selected position.
                    SlidingFragment.activity.playAll(selectedIndex, adapterT.data);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_CAST: {
                    MyCloudCastHelper.pushTo(SlidingFragment.activity, selectedTrack);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_DELETE_CACHED: {
                    if (SlidingFragment.activity.trackLoader.deleteMp3(selectedTrack)) {
                        Toast.makeText(SlidingFragment.activity, R.string.toast_track_removed_cache, Toast.LENGTH_LONG).show();
                        // The row is removed only after the delete succeeds; remove tells the
                        // adapter which row went.
                        adapterT.remove(selectedIndex);
                    } else {
                        Toast.makeText(SlidingFragment.activity, R.string.toast_track_remove_cache_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_DELETE_DOWN: {
                    if (SlidingFragment.activity.trackLoader.deleteMp3Down(selectedTrack)) {
                        Toast.makeText(SlidingFragment.activity, R.string.toast_track_deleted, Toast.LENGTH_LONG).show();
                        adapterT.remove(selectedIndex);
                    } else {
                        Toast.makeText(SlidingFragment.activity, R.string.toast_track_delete_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_DESCRIPTION: {
                    SlidingFragment.activity.showFragment(SlidingMenuActivity.getTrackInfoFragment(selectedTrack));
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_BROWSE_USER: {
                    // Throws JSONException when the track has no user object or permalink; the
                    // catch below prints it and still reports the item as handled.
                    SlidingFragment.activity.showFragment(SlidingFragment.activity.getUserInfoFragment(selectedTrack.getJSONObject("user").getString("permalink"), selectedTrack.getJSONObject("user")));
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_BROWSE_AFF_USER: {
                    SlidingFragment.activity.showFragment(SlidingFragment.activity.getUserInfoFragment(selectedTrack.getJSONObject("activity").getString("permalink"), null));
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_REMOVE: {
                    // The listener reads selectedTrack and selectedIndex when a button is tapped,
                    // not when the dialog opens.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The row leaves the list only if the log record with this logId
                                // was removed.
                                if (Sc.removeLogRecord(selectedTrack.optString("logId"))) {
                                    adapterT.remove(selectedIndex);
                                    adapterT.notifyDataSetChanged();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(SlidingFragment.activity);
                    builder.setMessage(getString(R.string.are_you_sure)).setPositiveButton(android.R.string.yes, dialogClickListener)
                            .setNegativeButton(android.R.string.no, dialogClickListener).show();
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_SHARE_GENERIC: {
                    shareTrackGeneric(selectedTrack);
                    break;
                }
                case ContextMenuHelper.MENU_ITEM_DOWNLOAD_ORIGINAL: {
                    SlidingFragment.activity.trackLoader.DownloadOriginalAsync(selectedTrack);
                    break;
                }
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return true;

    }

    /**
     * Requires v to contain both action_play_all and action_enqueue_all floating buttons.
     */
    public void setupFabColors() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_av_play_arrow);
        Drawable drawable2 = getResources().getDrawable(com.belnolio.mycloudplayer.R.drawable.ic_av_playlist_add);


        // Only the light, non-flat theme gets the near-black MULTIPLY tint; dark and flat themes
        // keep the icons' own colours.
        if (!mcpVars.isHoloDark && !mcpVars.isFlat) {
            drawable.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
            drawable2.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
        }


        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setIconDrawable(drawable);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setIconDrawable(drawable2);
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setSize(FloatingActionButton.SIZE_MINI);

    }

    public boolean flag_loading;

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds from the adapter's own data when it holds tracks but the RecyclerView has no
        // adapter attached.
        if (this.adapterT != null && this.adapterT.data.length() > 0 && this.gv.getAdapter() == null) {
            BindData(this.adapterT.data);
        }


    }

    @Override
    public void onPause() {
        // Fragment.onPause() only sets mCalled, which keeps Fragment's check
        // that super ran from throwing.
        super.onPause();
        // Runs after the superclass pause, on every pause of this fragment.
        SlidingFragment.activity.setAppColor();
    }
}
