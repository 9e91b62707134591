/*
 * Binds a list of track JSON objects to ListView rows, inflating one item_track row per visible
 * item and reusing recycled rows through a ViewHolder kept in each row's tag. getView reads each
 * track's fields and decides, row by row, which stats, icons, labels and texts appear. Because
 * rows are recycled, each branch sets a view's state both ways so nothing carries over from the
 * row's previous track. Tracks with a "type" key take a reduced path without play, comment, repost
 * or genre stats, while the others get full stats, favorite and repost markers from Luser, and a
 * relative date label when they are recent. insert and remove change the shared list in place but
 * do not call notifyDataSetChanged, which a BaseAdapter needs before the list redraws.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

//=== TrackAdapter =============================================

public class TrackAdapter extends BaseAdapter {
    public final static SimpleDateFormat f = new SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss ZZZZZ", Locale.getDefault());
    public final static SimpleDateFormat mcpf = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSzzz", Locale.getDefault());
    /**
     * Static and reassigned by every constructor, so all instances share the inflater from the
     * most recently built adapter.
     */
    public static LayoutInflater inflater = null;
    public final Activity activity;
    /**
     * The caller's list is held directly, so changes made by its owner or by insert and remove
     * show up in getCount and getView.
     */
    public final ArrayList<JSONObject> data;

    public TrackAdapter(Activity a, ArrayList<JSONObject> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a track's id changes whenever items move.
        return position;
    }

    /**
     * Caches the findViewById lookups for one row so a recycled row skips them. It is stored as
     * the row view's tag.
     */
    static class ViewHolder {
        public TextView title;
        public TextView author;
        public TextView activityText;
        public TextView genre;
        public ImageView artwork;
        public ImageView downloadableIcon;
        public TextView plays;
        public TextView favs;
        public TextView reposts;
        public TextView comments;
        public TextView duration;
        public LinearLayout statsLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Only a fresh row is inflated. A recycled convertView already carries its holder in the
        // tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_track, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.textTitle);
            holder.author = (TextView) vi.findViewById(R.id.textAuthor);
            holder.activityText = (TextView) vi.findViewById(R.id.textActivity);
            holder.genre = (TextView) vi.findViewById(R.id.textGenre);
            holder.artwork = (ImageView) vi.findViewById(R.id.paraImg);
            holder.downloadableIcon = (ImageView) vi.findViewById(R.id.imageTrDownloadable);
            holder.plays = (TextView) vi.findViewById(R.id.textTrPlays);
            holder.favs = (TextView) vi.findViewById(R.id.textTrFavs);
            holder.reposts = (TextView) vi.findViewById(R.id.textTrReposts);
            holder.comments = (TextView) vi.findViewById(R.id.textTrComments);
            holder.duration = (TextView) vi.findViewById(R.id.textTrDuration);
            holder.statsLayout = (LinearLayout) vi.findViewById(R.id.llStats);
            vi.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) vi.getTag();
        // Any exception during binding, such as a track with no "title", is printed and the row is
        // still returned with whatever was set before the failure.
        try {
            JSONObject track = data.get(position);
            // Recycled rows may hold the other layout, so the stats bar and title line count are
            // reset in both branches.
            if ("local".equals(track.optString("type"))) {
                holder.statsLayout.setVisibility(View.GONE);
                holder.title.setLines(3);
            } else {
                holder.statsLayout.setVisibility(View.VISIBLE);
                holder.title.setLines(2);
            }
            // A track with no "id" is compared as "1" against the id of the currently playing
            // track.
            if (track.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {// track is playing
                float[] hsv = new float[3];
                Color.colorToHSV(Utils.getVibrantColor(activity) , hsv);
                // Alpha 30 out of 255 gives a faint, roughly 12 percent tint in the hue of the
                // vibrant color.
                vi.setBackgroundColor(Color.HSVToColor(30, hsv));
            } else {
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable. The background is cleared so that a recycled row that
                // used to hold the playing track loses its tint.
                if (Build.VERSION.SDK_INT < 16) {
                    vi.setBackgroundDrawable(null);
                } else {
                    vi.setBackground(null);
                }
            }
            // The icon is shown only when caching is allowed and download_url contains "http".
            // INVISIBLE keeps its space in the layout.
            if (mcpVars.allowCaching
                && track.has("download_url")
                && track.getString("download_url").contains("http")) {
                holder.downloadableIcon.setVisibility(View.VISIBLE);
            } else {
                holder.downloadableIcon.setVisibility(View.INVISIBLE);
            }
            // Any "type" key, whatever its value, hides the play, genre, comment and repost stats
            // and blanks the favorites text.
            if (track.has("type")) {
                holder.plays.setVisibility(View.INVISIBLE);
                holder.genre.setVisibility(View.GONE);
                holder.favs.setText("");
                holder.comments.setVisibility(View.GONE);
                holder.reposts.setVisibility(View.GONE);
            } else {
                holder.plays.setText(Utils.formatNumber(track.optInt("playback_count", 0)));
                holder.plays.setVisibility(View.VISIBLE);
                // likes_count is used when present, favoritings_count otherwise, and 0 when
                // neither is there.
                holder.favs.setText(Utils.formatNumber(
                    track.optInt(track.has("likes_count") ? "likes_count" : "favoritings_count", 0)));
                holder.comments.setText(Utils.formatNumber(track.optInt("comment_count", 0)));
                holder.comments.setVisibility(View.VISIBLE);
                // getString("id") throws when the id is missing, which sends the row to the catch
                // block.
                if (Luser.isLoggedIn() && Luser.getFavorites().contains(track.getString("id"))) {
                    holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
                } else {
                    holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                }
                if (track.has("reposts_count")) {
                    holder.reposts.setText(Utils.formatNumber(track.optInt("reposts_count", 0)));
                    holder.reposts.setVisibility(View.VISIBLE);
                    if (Luser.isLoggedIn() && Luser.getReposts().contains(track.getString("id"))) {
                        holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item_on, 0, 0, 0);
                    } else {
                        holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                    }
                } else {
                    // Reposts are hidden here and shown again when a track has a reposts count.
                    holder.reposts.setVisibility(View.GONE);
                }
                // genre
                if (mcpVars.showGenre
                    && track.optString("genre").length() > 0
                    && !track.optString("genre").equals("null")) {
                    // optString returns the text "null" for a JSON null, so the check above
                    // rejects that text as well as an empty genre.
                    holder.genre.setText(activity.getString(R.string.genre) + ": " + track.optString("genre"));
                    holder.genre.setVisibility(View.VISIBLE);
                } else {
                    holder.genre.setVisibility(View.GONE);
                }
            }
            // Holds an HTML prefix that marks private tracks in the author line, or stays empty.
            String privat = "";
            if (track.optString("sharing").equals("private")) {
                privat = "<font color='#ff8800'><small><small>"
                    + activity.getString(R.string.private_track) + "</small></small></font> ";
            }
            // tracks created within the last 48 hours get a relative date label
            String art = "";
            if (!track.has("type")) {
                if (track.has("created_at")) {
                    Date addedDate = Utils.parseDate(track.getString("created_at"));
                    if (addedDate != null) {
                        // Elapsed milliseconds divided by 3,600,000 gives whole hours, truncated.
                        // A track created 47.9 hours ago counts as 47 and gets the label, while
                        // one created 48 hours ago does not.
                        if (((System.currentTimeMillis() - addedDate.getTime()) / (1000*60*60)) < 48) {
                            art = "<font color='#ff8800'><small><small>"
                                + DateUtils.getRelativeTimeSpanString(addedDate.getTime())
                                + "</small></small></font> ";
                        }
                    }
                }
            }
            // A missing title throws here, and the author and title texts are then left as they
            // were.
            String title = track.getString("title");
            String user = "";
            if (track.has("user")) {
                user = track.getJSONObject("user").getString("username");
            }
            // When "extra" is present it leads the author line. The username follows after " - "
            // unless it contains "unknown", in which case it is dropped.
            if (track.has("extra")) {
                if (user.contains("unknown")) {
                    holder.author.setText(Html.fromHtml(art + privat
                        + track.getString("extra").trim()));
                } else {
                    holder.author.setText(Html.fromHtml(art + privat
                        + track.getString("extra").trim() + " - " + user));
                }
            } else {
                holder.author.setText(Html.fromHtml(art + privat
                    + (user.contains("unknown") ? "" : user)));
            }
            // Both views start hidden and are shown again only when their data is present, which
            // clears what a recycled row last showed.
            holder.activityText.setVisibility(View.GONE);
            holder.title.setText(title);
            holder.duration.setVisibility(View.INVISIBLE);
            if (track.has("duration")) {
                // A duration of -1 means none is known. The view stays hidden in that case.
                if (!track.getString("duration").equals("-1")) {
                    // getInt takes the duration in milliseconds, and milliSecondsToTimer turns it
                    // into the label text.
                    String durationStr = Utils.milliSecondsToTimer(track.getInt("duration"));
                    holder.duration.setText(durationStr);
                    holder.duration.setVisibility(View.VISIBLE);
                }
            }
            // Only one activity line is shown. A parsable timestamp wins over "plays", and "plays"
            // wins over "activity". Each of them forces the title to a single line, overriding the
            // line count set earlier.
            if (track.has("timestamp")) {
                Date actDate = Utils.parseDate(track.getString("timestamp"));
                if (actDate != null) {
                    holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plays_item, 0, 0, 0);
                    holder.activityText.setText(DateUtils.getRelativeTimeSpanString(actDate.getTime()));
                    holder.activityText.setVisibility(View.VISIBLE);
                    holder.title.setSingleLine();
                }
            } else if (track.has("plays")) {
                holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plays_item, 0, 0, 0);
                holder.activityText.setText(track.optString("plays") + " " + activity.getString(R.string.plays));
                holder.activityText.setVisibility(View.VISIBLE);
                holder.title.setSingleLine();
            } else if (track.has("activity")) {
                // "uploaded" and "track" share the tracks icon. Any other type clears the compound
                // drawable so a recycled row drops its old icon.
                switch (track.getJSONObject("activity").optString("type")) {
                    case "track-repost":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                        break;
                    case "favoriting":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                        break;
                    case "uploaded":
                    case "track":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tracks_item, 0, 0, 0);
                        break;
                    case "track-sharing":
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_item, 0, 0, 0);
                        break;
                    default:
                        holder.activityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        break;
                }
                // Private tracks get the private label after the activity username.
                if (track.optString("sharing").equals("private")) {
                    holder.activityText.setText(track.getJSONObject("activity").optString("username")
                        + " - " + activity.getResources().getString(R.string.private_track));
                } else {
                    holder.activityText.setText(track.getJSONObject("activity").optString("username"));
                }
                holder.activityText.setVisibility(View.VISIBLE);
                holder.title.setSingleLine();
            }
            if (!track.has("type")) {
                // getString throws if "artwork_url" is absent. A JSON null arrives as the text
                // "null", and in that case the user's avatar is used when there is one.
                String artwork = track.getString("artwork_url");
                if (artwork.equals("null")) {
                    if (track.has("user")) {
                        if (track.getJSONObject("user").has("avatar_url")) {
                            artwork = track.getJSONObject("user").getString("avatar_url");
                        }
                    }
                }
                Picasso.with(activity).load(artwork).into(holder.artwork);
            } else {
                if ("local".equals(track.optString("type"))) {
                    // A failed load retries with the media store album art URI built from the
                    // track's albumId.
                    Picasso.with(activity).load(track.optString("artwork_url")).into(holder.artwork, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // fall back to the media store album art
                            Picasso.with(activity).load("content://media/external/audio/albumart/"
                                + track.optString("albumId")).into(holder.artwork);
                        }
                    });
                } else {
                    Picasso.with(activity).load(track.getString("artwork_url")).into(holder.artwork);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vi;
    }

    /**
     * Moves an existing object. For [A, B, C], insert(A, 2) first gives [B, C] and then [B, C, A].
     * It throws IndexOutOfBoundsException when location exceeds the size after removal.
     */
    public void insert(JSONObject object, int location) {
        data.remove(object);
        data.add(location, object);
    }

    public void remove(int position) {
        // Removes by index. The ids of later rows shift down by one because ids are positions.
        data.remove(position);
    }
}
