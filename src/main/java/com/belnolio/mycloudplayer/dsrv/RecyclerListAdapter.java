/*
 * Binds a JSONArray of track objects to RecyclerView rows, filling each row with title, author
 * line, stats and artwork, and wiring click, long-click and drag handlers. onCreateViewHolder
 * inflates layoutResId into an ItemViewHolder. onBindViewHolder attaches a drag-start touch
 * listener, then setupTrackLayout sets the row's listeners and optional button row, and calls
 * setupValues for texts, colours and images. Drags arrive through onItemMove and onItemDismiss;
 * for the "current" list a move also rewrites the shared track list in mcpVars and keeps
 * currentTrackNo on the same track. mSelected marks the single expanded row and is read and
 * written by both binding and click handlers.
 */
package com.belnolio.mycloudplayer.dsrv;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.dsrv.helper.ItemTouchHelperAdapter;
import com.belnolio.mycloudplayer.dsrv.helper.ItemTouchHelperViewHolder;
import com.belnolio.mycloudplayer.dsrv.helper.OnStartDragListener;
import com.belnolio.mycloudplayer.fragmentstemplates.TracksGenericFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Static, so it holds the type given to whichever adapter was constructed last; per-instance
     * checks read listType instead.
     */
    public static String type = "";
    /**
     * Reassigned from the activity by each constructor; onCreateViewHolder inflates rows with it.
     */
    public static LayoutInflater inflater;
    public final SlidingMenuActivity activity;
    /**
     * Not final because onItemDismiss replaces it with the result of Utils.remove, while remove
     * and insert edit it in place.
     */
    public JSONArray data;
    public final TracksGenericFragment fragment;
    /**
     * Compared with Luser.getId() to tell whether a favorites or reposts list belongs to the
     * logged-in user.
     */
    public final String value;
    public final int layoutResId;
    private final String listType;
    /**
     * Stays null with the first constructor, in which case touching a row's image starts no drag.
     */
    public OnStartDragListener mDragStartListener;
    /**
     * Adapter position of the row whose button row is open; -1 means no row is open.
     */
    public int mSelected = -1;

    /**
     * Uses the fixed R.layout.item_track row and sets no drag listener.
     */
    public RecyclerListAdapter(SlidingMenuActivity context, TracksGenericFragment obj,
                               JSONArray st, String type, String value) {
        RecyclerListAdapter.type = type;
        listType = type;
        this.value = value;
        activity = context;
        data = st;
        fragment = obj;
        layoutResId = R.layout.item_track;
        inflater = activity.getLayoutInflater();
    }

    /**
     * Takes a drag listener and a row layout, so callers can enable dragging and choose a layout
     * that has llPlayButtons.
     */
    public RecyclerListAdapter(SlidingMenuActivity context, TracksGenericFragment obj,
                               JSONArray st, String type, OnStartDragListener listener, int layout, String value) {
        RecyclerListAdapter.type = type;
        listType = type;
        this.value = value;
        activity = context;
        data = st;
        fragment = obj;
        layoutResId = layout;
        inflater = activity.getLayoutInflater();
        mDragStartListener = listener;
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    /**
     * JSONArray.put(index, value) overwrites the slot rather than shifting later entries, so later
     * entries are first moved up by one before the item is placed; a JSON error is only logged.
     */
    private void insert(JSONObject object, int position) {
        // Worked example: data [A,B,C], insert X at 1; the loop puts C at 3 and B at 2, giving
        // [A,B,B,C], then X overwrites slot 1, giving [A,X,B,C].
        try {
            for (int i = data.length(); i > position; i--)
                data.put(i, data.get(i - 1));
            data.put(position, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemDismiss(int position) {
        // Only the data and the RecyclerView animation change here; unlike a move, nothing is
        // written back to mcpVars.
        data = Utils.remove(data, position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the "current" list edits data and shared playback state; for any other type the
        // move is only animated by the notifyItemMoved below.
        if (listType.equals("current")) {
            if (fromPosition == toPosition) {
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            // The item is read before removal; after removing it the later entries shift down, so
            // inserting at toPosition lands it in its final slot, e.g. [A,B,C,D] moved 0 to 2
            // becomes [B,C,D] and then [B,C,A,D].
            JSONObject item = data.optJSONObject(fromPosition);
            remove(fromPosition);
            insert(item, toPosition);
            mcpVars.setTracks(data);
            // Keeps currentTrackNo on the same track: with current 3, moving 1 to 4 shifts it up
            // to 2; moving 5 to 2 shifts it down to 4; moving the current track itself fails both
            // range tests and takes toPosition.
            int i = mcpVars.currentTrackNo;
            if (fromPosition < i && toPosition >= i)
                --mcpVars.currentTrackNo;
            else if (fromPosition > i && toPosition <= i)
                ++mcpVars.currentTrackNo;
            else if (fromPosition == mcpVars.currentTrackNo)
                mcpVars.currentTrackNo = toPosition;
            // Persists the reordered state after each move.
            mcpVars.saveCurrentStateAndIds(activity, true);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * JSONArray.remove shifts later entries down by one.
     */
    public void remove(int item) {
        data.remove(item);
    }

    /**
     * Called from onBindViewHolder with position and index both set to the bound position;
     * position is tested against 0 to find a shuffle header row, index is the track's place in
     * data and is passed to the fragment.
     */
    public void setupTrackLayout(ItemViewHolder holder, final RecyclerListAdapter listAdapter,
                          final int position, final int index, JSONArray data,
                          final SlidingMenuActivity activity, final TracksGenericFragment fragment,
                          Object simpleView) {

        final JSONObject track = data.optJSONObject(index);
        final String type = listAdapter.listType;

        ((ViewGroup) holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Records the pressed track on the fragment and returns false, so the long press
                // is not consumed and further long-press handling still runs.
                fragment.selectedTrack = track;
                fragment.selectedIndex = index;
                return false;
            }
        });
        ((ViewGroup) holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // on the user's own favorites/reposts, the first row without an id shuffles the whole list
                if ("myfavorites".equals(type) || ("favorites".equals(type) && value.equals(Luser.getId()) && position == 0 && !track.has("id"))) {
                    // Shuffles the user's favorite ids, then shows the artwork 150 ms later
                    // through the view's message queue.
                    shuffleAll(Luser._favoriteTracks);
                    view.postDelayed(new Runnable() {
                        public void run() {
                            activity.showArtwork();
                        }
                    }, 150);
                } else if ("myreposts".equals(type) || ("reposts".equals(type) && value.equals(Luser.getId()) &&
                        position == 0 && !track.has("id"))) {
                    // Same as the favorites case, with the user's reposted ids.
                    shuffleAll(Luser._repostedTracks);
                    view.postDelayed(new Runnable() {
                        public void run() {
                            activity.showArtwork();
                        }
                    }, 150);
                } else {
                    // Every other row hides the controls and applies mcpVars.defaultTrackAction: 0
                    // expands the button row, 1 plays now, 2 plays next, 3 plays last, 4 plays the
                    // whole list from here.
                    activity.hideControls(true);
                    int action = mcpVars.defaultTrackAction;
                    if (action == 0) {
                        // Stores the adapter position and rebinds that row so the button row below
                        // becomes visible, and the row opened before so its buttons close.
                        int previous = listAdapter.mSelected;
                        listAdapter.mSelected = holder.getAdapterPosition();
                        // The old row is rebound so its buttons close; tapping the already open
                        // row leaves mSelected unchanged, so it stays open.
                        if (previous != -1 && previous != listAdapter.mSelected) listAdapter.notifyItemChanged(previous);
                        listAdapter.notifyItemChanged(listAdapter.mSelected);
                    } else if (action == 1) {
                        fragment.PlayNow(track, index);
                    } else if (action == 2) {
                        fragment.PlayNext(track, index);
                    } else if (action == 3) {
                        fragment.PlayLast(track, index);
                    } else if (action == 4) {
                        // Because && binds tighter than ||, the position 0 and missing-id test
                        // applies only to the reposts part; myfavorites, myreposts and any row of
                        // the user's own favorites all take the first branch.
                        if ("myfavorites".equals(type) || ("favorites".equals(type) && value.equals(Luser.getId())) ||
                                "myreposts".equals(type) || ("reposts".equals(type) && value.equals(Luser.getId()) &&
                                                                     position == 0 && !track.has("id")))
                            fragment.PlayAll(position - 1, Utils.remove(data, 0));
                        else fragment.PlayAll(position, data);
                    }
                }
            }
        });
        JSONObject trackTMP = track;
        // The button row is wired only for the selected row, matched by layout position at bind
        // time, and only if the row layout contains llPlayButtons.
        if (listAdapter.mSelected == holder.getLayoutPosition() && holder.llPlayButtons != null) {
            // Child 0 shows the controls again and plays the track at once.
            holder.llPlayButtons.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.hideControls(false);
                    fragment.PlayNow(track, index);
                }
            });
            final JSONObject finalTrackTMP = trackTMP;
            // Child 1 queues the track at the end.
            holder.llPlayButtons.getChildAt(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.PlayLast(finalTrackTMP, index);
                }
            });
            final JSONObject finalTrackTMP2 = trackTMP;
            // Child 2 opens the track info fragment; its tag uses the adapter position read at
            // click time, not at bind time.
            holder.llPlayButtons.getChildAt(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showFragment(SlidingMenuActivity.getTrackInfoFragment(finalTrackTMP2), view, "track" + holder.getAdapterPosition());
                }
            });

            // The favorite and repost buttons (children 3 and 4) appear only for logged-in users
            // with showAdvancedMenu on. Their labels take the title's default colour, or a vibrant
            // colour when the track is among the favorites, and the second child (index 1) of each
            // of the first three buttons is hidden.
            if (mcpVars.showAdvancedMenu && Luser.isLoggedIn()) {
                int c = holder.text.getTextColors().getDefaultColor();
                if (Luser.getFavorites().contains(trackTMP.optString("id")))
                    c = Utils.getFullVibrantColor(!mcpVars.isHoloDark);
                ((TextView) ((ViewGroup) holder.llPlayButtons.getChildAt(3)).getChildAt(0)).setTextColor(c);
                ((TextView) ((ViewGroup) holder.llPlayButtons.getChildAt(4)).getChildAt(0)).setTextColor(c);
                ((ViewGroup) holder.llPlayButtons.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
                ((ViewGroup) holder.llPlayButtons.getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
                ((ViewGroup) holder.llPlayButtons.getChildAt(2)).getChildAt(1).setVisibility(View.GONE);


                holder.llPlayButtons.getChildAt(3).setVisibility(View.VISIBLE);
                holder.llPlayButtons.getChildAt(4).setVisibility(View.VISIBLE);
                holder.llPlayButtons.getChildAt(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the selection without notifying the adapter, so the row closes on
                        // its next bind.
                        listAdapter.mSelected = -1;
                        activity.favoriteTrack(finalTrackTMP2.optString("id"));
                    }
                });
                holder.llPlayButtons.getChildAt(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listAdapter.mSelected = -1;
                        activity.repostTrack(finalTrackTMP2.optString("id"));
                    }
                });
            }
        }
        // Visibility is set on every bind because holders are recycled; a holder that showed
        // buttons for another row must hide them here.
        if (holder.llPlayButtons != null)
            holder.llPlayButtons.setVisibility(listAdapter.mSelected == holder.getLayoutPosition() ? View.VISIBLE : View.GONE);
        setupValues(holder, trackTMP, activity);

        // Runs after setupValues, so it overrides the stats visibility set there; shuffle header
        // rows hide their stats.
        holder.llStats.setVisibility(View.VISIBLE);
        if ("myfavorites".equals(type) || ("favorites".equals(type) && value.equals(Luser.getId()) &&
                                                   position == 0 && !track.has("id"))) {
            holder.llStats.setVisibility(View.GONE);
        } else if ("myreposts".equals(type) || ("reposts".equals(type) && value.equals(Luser.getId()) &&
                position == 0 && !track.has("id"))) {
            holder.llStats.setVisibility(View.GONE);
        }
    }

    /**
     * Turns on shuffle with the given ids, then starts the app's own service with the SKIP action;
     * setPackage makes the intent explicit, which startService requires from Android 5.0 on.
     */
    private void shuffleAll(ArrayList<String> ids) {
        mcpVars.isShuffle = true;
        mcpVars.shuffledIds = ids;
        Intent i = new Intent("com.belnolio.mycloudplayer.action.SKIP");
        i.setPackage(activity.getPackageName());
        activity.startService(i);
    }

    private void setupValues(ItemViewHolder holder, JSONObject track, SlidingMenuActivity activity) {
        // The playing track gets a translucent tint of the vibrant colour (alpha 30 of 255); a
        // track without an id is compared as "1".
        if (track.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {
            float[] hsv = new float[3];
            Color.colorToHSV(Utils.getVibrantColor(activity), hsv);
            holder.itemView.setBackgroundColor(Color.HSVToColor(30, hsv));
        } else if (mcpVars.glassEnable && !mcpVars.isFlat) {
            if (Build.VERSION.SDK_INT < 16)
                holder.itemView.setBackgroundDrawable(null);
            else
                holder.itemView.setBackground(null);
        } else {
            // Otherwise the background is the material background colour of the current light or
            // dark theme.
            if (mcpVars.isHoloDark)
                holder.itemView.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.background_material_dark)));
            else
                holder.itemView.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.background_material_light)));
        }

        String trTitle = "";
        String dateFormat = "";
        String artist = "";
        String trDur = "";
        String trSharing = "";
        // Private tracks get a small coloured label in front of the author.
        if (track.optString("sharing").equals("private"))
            trSharing = "<font color='#ff8800'><small><small>" + activity.
                    getString(R.string.private_track) + "</small></small></font> ";
        // The relative time is shortened, " hours" being replaced before " hour" so "2 hours"
        // becomes "2h" and not "2hs". It is kept only for tracks under 48 hours old: dividing by
        // 3600000 ms per hour turns 47.9 hours into 47, which is shown, while 48 hours is cleared.
        if (track.has("created_at")) {
            Date date = Utils.parseDate(track.optString("created_at"));
            if (date != null) {
                dateFormat = DateUtils.getRelativeTimeSpanString(date.getTime()).toString().
                        replace(" minutes", "min").replace(" hours", "h").replace(" hour", "h");
                long now = System.currentTimeMillis();
                if ((now - date.getTime()) / 3600000 < 48) {
                    dateFormat = "<font color='#ff8800'><small>" + dateFormat + "</small></font> ";
                } else
                    dateFormat = "";
            }
        }
        trTitle = track.optString("title", "");
        artist = Sc.GetUserDisplayName(track.optJSONObject("user"));
        Utils.l("title:user:" + trTitle + ":" + artist);
        // Duration is in milliseconds; a missing or zero value hides the duration view.
        if (track.has("duration") && track.optInt("duration") > 0) {
            trDur = Utils.milliSecondsToTimer(track.optInt("duration"));
            holder.duration.setText(trDur);
            holder.duration.setVisibility(View.VISIBLE);
        } else
            holder.duration.setVisibility(View.GONE);
        // The download icon needs caching enabled and a download_url containing "http".
        if (mcpVars.allowCaching && track.has("download_url") && track.optString("download_url").contains("http")) {
            holder.down.setVisibility(View.VISIBLE);
        } else
            holder.down.setVisibility(View.GONE);
        holder.text.setText(trTitle);
        // The author line is HTML: the date label, then the private label, then the artist unless
        // the name contains "unknown".
        holder.textAuthor.setText(Html.fromHtml(dateFormat + trSharing + (artist.contains("unknown") ? "" : artist)));
        // Activity text and the genre row start hidden; the timestamp and activity branches below
        // reveal them.
        holder.textAct.setVisibility(View.INVISIBLE);
        ((ViewGroup) holder.textGenre.getParent()).setVisibility(View.GONE);
        // Local tracks drop the stats, activity and extra rows and let the title use up to three
        // lines.
        if ("local".equals(track.optString("type"))) {
            holder.textAct.setVisibility(View.GONE);
            holder.llStats.setVisibility(View.GONE);
            ((ViewGroup) holder.textExtra.getParent()).setVisibility(View.GONE);
            holder.text.setMaxLines(3);
        } else {
            holder.llStats.setVisibility(View.VISIBLE);
            holder.textAct.setVisibility(View.VISIBLE);
            ((ViewGroup) holder.textExtra.getParent()).setVisibility(View.VISIBLE);
            holder.text.setMaxLines(1);
        }
        // Any track with a "type" key, local or not, hides its counters; only tracks without it
        // show plays, favorites, comments and reposts.
        if (track.has("type")) {
            holder.plays.setVisibility(View.INVISIBLE);
            holder.favs.setText("");
            holder.comments.setVisibility(View.GONE);
            holder.reposts.setVisibility(View.GONE);
        } else {
            holder.plays.setText(Utils.formatNumber(track.optInt("playback_count", 0)));
            holder.plays.setVisibility(View.VISIBLE);
            // likes_count, when present, overrides favoritings_count.
            int val = track.optInt("favoritings_count", 0);
            if (track.has("likes_count"))
                val = track.optInt("likes_count", 0);
            holder.favs.setText(Utils.formatNumber(val));
            holder.comments.setText(Utils.formatNumber(track.optInt("comment_count", 0)));
            holder.comments.setVisibility(View.VISIBLE);
            if (Luser.isLoggedIn() && Luser.getFavorites().contains(track.optString("id")))
                holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
            else
                holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
            // With reposts_count the repost counter is shown; without it the comments counter is
            // filled from comments_count instead of comment_count.
            if (track.has("reposts_count")) {
                holder.reposts.setText(Utils.formatNumber(track.optInt("reposts_count", 0)));
                if (Luser.isLoggedIn() && Luser.getReposts().contains(track.optString("id")))
                    holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item_on, 0, 0, 0);
                else
                    holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                holder.reposts.setVisibility(View.VISIBLE);
            } else {
                holder.reposts.setVisibility(View.GONE);
                holder.comments.setVisibility(View.VISIBLE);
                holder.comments.setText(Utils.formatNumber(track.optInt("comments_count", 0)));
            }
            // optString returns "null" for a JSON null, so that text is skipped along with empty
            // genres; the genre row itself becomes visible only through the timestamp or activity
            // branches.
            if (mcpVars.showGenre && track.optString("genre").length() > 0 && !track.optString("genre").equals("null"))
                holder.textGenre.setText(activity.getString(R.string.genre) + ": " + track.optString("genre"));
            // A parsable timestamp shows the relative time with a plays icon and forces a
            // single-line title.
            if (track.has("timestamp")) {
                Date date = Utils.parseDate(track.optString("timestamp"));
                if (date != null) {
                    holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plays_item, 0, 0, 0);
                    holder.textAct.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    ((ViewGroup) holder.textGenre.getParent()).setVisibility(View.VISIBLE);
                    holder.textAct.setVisibility(View.VISIBLE);
                    holder.text.setSingleLine();
                }
            }
            // The activity type picks the icon; an unknown type clears it.
            if (track.has("activity")) {
                switch (track.optJSONObject("activity").optString("type")) {
                    case "track-repost":
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                        break;
                    case "favoriting":
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                        break;
                    case "track":
                    case "uploaded":
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tracks_item, 0, 0, 0);
                        break;
                    case "track-sharing":
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_item, 0, 0, 0);
                        break;
                    default:
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                }
                if (track.optString("sharing").equals("private")) {
                    holder.textAct.setText(track.optJSONObject("activity").optString("username") + " - " + activity.getResources().getString(R.string.private_track));
                } else
                    holder.textAct.setText(track.optJSONObject("activity").optString("username"));
                ((ViewGroup) holder.textGenre.getParent()).setVisibility(View.VISIBLE);
                holder.textAct.setVisibility(View.VISIBLE);
                holder.text.setSingleLine();
            }
            // The extra text is trimmed and shown only when present.
            if (track.has("extra")) {
                holder.textExtra.setText(track.optString("extra").trim());
                holder.textExtra.setVisibility(View.VISIBLE);
            } else {
                holder.textExtra.setVisibility(View.GONE);
            }
        }
        // Tracks without a type fall back to the user's avatar when artwork_url is the text
        // "null"; an empty URL loads nothing.
        if (!track.has("type")) {
            String s = track.optString("artwork_url");
            if (s.equals("null") && track.has("user") && track.optJSONObject("user").has("avatar_url"))
                s = track.optJSONObject("user").optString("avatar_url");
            if (s != null && s.length() > 0)
                Picasso.with(activity).load(s).into(holder.image);

        } else if ("local".equals(track.optString("type"))) {
            // If the local artwork fails to load, Picasso retries with the media store album art
            // URI built from albumId.
            String s = track.optString("artwork_url");
            if (s != null && s.length() > 0)
                Picasso.with(activity).load(s).into(holder.image, new Callback.EmptyCallback() {
                    @Override
                    public void onError() {
                        // fall back to the media store album art
                        Picasso.with(holder.image.getContext()).load("content://media/external/audio/albumart/" + track.optString("albumId"))
                                .into(holder.image);
                    }
                });

        } else {
            // Other typed tracks load artwork_url directly, with no fallback.
            String s = track.optString("artwork_url");
            if (s != null && s.length() > 0)
                Picasso.with(activity).load(s).into(holder.image);
        }

    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // ACTION_DOWN on the image starts a drag; returning false leaves the event unconsumed.
        holder.image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mDragStartListener != null) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
        // The bound position serves as both the row position and the data index.
        setupTrackLayout(holder, this, position, position, data, activity, fragment, null);

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ItemViewHolder(inflater.inflate(layoutResId, parent, false));
    }

    /**
     * Looks up all row views once per holder; llPlayButtons may be absent from the chosen layout,
     * which is why callers check it for null.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView text;
        public final TextView textAuthor;
        public final TextView textAct;
        public final TextView textGenre;
        public final TextView textExtra;
        public final ImageView image, down;
        public final TextView plays, favs, reposts, comments, duration;
        public final LinearLayout llStats;
        public final LinearLayout llPlayButtons;

        public ItemViewHolder(View parent) {
            super(parent);
            text = (TextView) parent.findViewById(R.id.textTitle);
            textAuthor = (TextView) parent.findViewById(R.id.textAuthor);
            textAct = (TextView) parent.findViewById(R.id.textActivity);
            textGenre = (TextView) parent.findViewById(R.id.textGenre);
            textExtra = (TextView) parent.findViewById(R.id.textExtra);
            image = (ImageView) parent.findViewById(R.id.paraImg);
            down = (ImageView) parent.findViewById(R.id.imageTrDownloadable);
            plays = (TextView) parent.findViewById(R.id.textTrPlays);
            favs = (TextView) parent.findViewById(R.id.textTrFavs);
            reposts = (TextView) parent.findViewById(R.id.textTrReposts);
            comments = (TextView) parent.findViewById(R.id.textTrComments);
            duration = (TextView) parent.findViewById(R.id.textTrDuration);
            llStats = (LinearLayout) parent.findViewById(R.id.llStats);
            llPlayButtons = (LinearLayout) parent.findViewById(R.id.llPlayButtons);
        }

        @Override
        public void onItemSelected() {
            // Elevation exists only from API 21, so older versions get no lift while dragging.
            if (Build.VERSION.SDK_INT >= 21)
                itemView.setElevation(16f);
        }

        @Override
        public void onItemClear() {
            // Clears the background to transparent when a drag ends; setupValues sets it again on
            // the next bind.
            itemView.setBackgroundColor(0);
        }
    }
}
