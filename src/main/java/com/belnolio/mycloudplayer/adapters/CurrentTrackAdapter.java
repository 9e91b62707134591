/*
 * Builds the rows of a track list from a JSONArray of track objects and tints the row whose
 * position matches the globally stored playing index. getView inflates the item layout only when
 * no recycled view is offered and caches its child views in a ViewHolder kept as the view's tag.
 * setupTrackLayout then fills that holder from one track's JSON, using shared state from mcpVars
 * and Luser. insert and remove swap in a new array from Utils but do not notify the list, so the
 * caller must call notifyDataSetChanged for the change to show.
 */
package com.belnolio.mycloudplayer.adapters;

import outline.shared.support.helpers.DebugTrace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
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
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.MusicRetriever;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track adapter that highlights the currently playing track.
 */

public class CurrentTrackAdapter extends BaseAdapter {
    public final Activity activity;
    public JSONArray data;
    /**
     * Static, so every adapter instance shares one inflater; each constructor replaces it with the
     * inflater of its own activity.
     */
    public static LayoutInflater inflater = null;
    public final GImageLoader gImgLoader;
    /**
     * A single retriever per adapter, reused by every local-track row to read embedded artwork.
     */
    public final MediaMetadataRetriever retriever;

    public CurrentTrackAdapter(Activity activity, JSONArray d) {
        this.activity = activity;
        data = d;
        gImgLoader = new GImageLoader(activity);
        retriever = new MediaMetadataRetriever();
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// optJSONObject returns null for an index out of range or an entry that is not an object,
		// instead of throwing.
		return data.optJSONObject(position);

	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift after insert or remove and are not stable.
		return position;
	}

	public void insert(JSONObject object, int index) {
		// Utils returns a new array that replaces the field; no observer is notified here.
		data = Utils.insertItem(data, object, index);
	}

	public void remove(int index) {
		data = Utils.remove(data, index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with attach=false lets the parent build layout params without adding
			// the row twice.
			convertView = inflater.inflate(R.layout.item_track, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.textTitle);
			holder.textAuthor = (TextView) convertView.findViewById(R.id.textAuthor);
			holder.textAct = (TextView) convertView.findViewById(R.id.textActivity);
			holder.textGenre = (TextView) convertView.findViewById(R.id.textGenre);
			holder.textExtra = (TextView) convertView.findViewById(R.id.textExtra);
			holder.image = (ImageView) convertView.findViewById(R.id.paraImg);
			holder.down = (ImageView) convertView.findViewById(R.id.imageTrDownloadable);
			holder.plays = (TextView) convertView.findViewById(R.id.textTrPlays);
			holder.favs = (TextView) convertView.findViewById(R.id.textTrFavs);
			holder.reposts = (TextView) convertView.findViewById(R.id.textTrReposts);
			holder.comments = (TextView) convertView.findViewById(R.id.textTrComments);
			holder.duration = (TextView) convertView.findViewById(R.id.textTrDuration);
			holder.llStats = (LinearLayout) convertView.findViewById(R.id.llStats);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		try {
			// If the entry is not a JSONObject, getJSONObject throws and the recycled view keeps
			// whatever the previous row bound into it.
			setupTrackLayout(holder, convertView, position, data.getJSONObject(position), activity, gImgLoader);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		public View imageX;
		public TextView text;
		public TextView textAuthor;
		public ImageView image, down;
		public TextView comments, plays, reposts, favs, duration;
		public TextView textAct, textGenre, textExtra;
		public LinearLayout llStats;
	}

	/**
	 * NewApi is suppressed because setBackground is only reached behind the SDK version check
	 * below.
	 */
	@SuppressLint({ "NewApi" })
	private void setupTrackLayout(final ViewHolder holder, View view, final int position, final JSONObject t,
								  final Activity activity, final GImageLoader gImgLoader) {

		try {
			// The match is by position, so an insert or remove above the playing track moves the
			// highlight unless currentTrackNo is also updated.
			if (position == mcpVars.currentTrackNo) {// if adapter playing track
				// highlight it
				float[] hsv = new float[3];
				Color.colorToHSV(Utils.getVibrantColor(activity), hsv);

				// Round-tripping through HSV keeps the vibrant hue, and HSVToColor applies alpha
				// 30 of 255 on top of it.
				view.setBackgroundColor(Color.HSVToColor(30, hsv)); // 12% alpha
			} else {
				// compatibility with < Jelly bean
				if (Build.VERSION.SDK_INT < 16) {
					// Each branch clears the background so a recycled row that was highlighted
					// loses its tint.
					view.setBackgroundDrawable(null);
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackgroundDrawable(null);

					} else {
						view.setBackground(null);
					}
				}
			}

			// The private badge is HTML that Html.fromHtml renders orange and smaller in front of
			// the author name.
			String sPrivate = "";
			if (t.optString("sharing").equals("private"))
				sPrivate = "<font color='#ff8800'><small><small>" + activity.getString(R.string.private_track)
						+ "</small></small></font> ";

			String sTitle = t.getString("title");
			String sUser = Sc.GetUserDisplayName(t.optJSONObject("user"));

			holder.text.setText(sTitle);
			// When the display name contains "unknown", only the badge (or nothing) is shown.
			holder.textAuthor.setText(Html.fromHtml(""
																+ sPrivate
																+ (sUser
																				.contains("unknown") ? ""
																									: sUser)));

			// Duration is in milliseconds; a missing or zero value hides the field, so a recycled
			// row shows no stale time.
			if (t.has("duration") && (t.optInt("duration") > 0)) {
				holder.duration.setText(Utils.milliSecondsToTimer(t.getInt("duration")));
				holder.duration.setVisibility(View.VISIBLE);
			}
			else
				holder.duration.setVisibility(View.GONE);

			// The genre row starts hidden on every bind; only a parsable timestamp or an activity
			// object below shows it again. In practice genre text appears only on rows that have
			// one of those.
			holder.textAct.setVisibility(View.INVISIBLE);// by default invisible, see below
			((ViewGroup) holder.textGenre.getParent()).setVisibility(View.GONE);

			// Local files have no online stats or activity, so those rows are hidden and the title
			// may wrap to three lines.
			if ("local".equals(t.optString("type"))) {
				holder.textAct.setVisibility(View.GONE);
				holder.llStats.setVisibility(View.GONE);
				((ViewGroup) holder.textExtra.getParent()).setVisibility(View.GONE);
				holder.text.setMaxLines(3);
			}
			else {
				holder.llStats.setVisibility(View.VISIBLE);
				holder.textAct.setVisibility(View.VISIBLE);
				((ViewGroup) holder.textExtra.getParent()).setVisibility(View.VISIBLE);
				holder.text.setMaxLines(1);
			}

			// show the downloadable indicator only when caching is allowed
			if (mcpVars.allowCaching && t.has("download_url")
					&& t.getString("download_url").contains("http")) {
				holder.down.setVisibility(View.VISIBLE);
			}
			else {
				holder.down.setVisibility(View.INVISIBLE);
			}

			// Only entries without any "type" key get stats filled in; local tracks skip this
			// block.
			if (!t.has("type")) {
				holder.plays.setVisibility(View.VISIBLE);
				holder.comments.setVisibility(View.VISIBLE);
				holder.favs.setVisibility(View.VISIBLE);
                holder.plays.setText(Utils.formatNumber(t.optInt("playback_count", 0)));

                // likes_count is preferred when present, otherwise favoritings_count, and a
                // missing count shows 0.
                String favCount = "favoritings_count";
                if (t.has("likes_count"))
                    favCount = "likes_count";

                holder.favs.setText(Utils.formatNumber(t.optInt(favCount, 0)));

                // Each row shows either reposts or comments, never both: reposts_count present
                // picks reposts.
                if (t.has("reposts_count")) {
                    holder.reposts.setText(Utils.formatNumber(t.optInt("reposts_count", 0)));
                    holder.comments.setVisibility(View.GONE);

                    // A missing "id" makes getString throw; the outer catch then skips the rest of
                    // the binding, artwork included.
                    if (Luser.isLoggedIn() && Luser.getReposts().contains(t.getString("id"))) {
                        holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item_on, 0, 0, 0);
                    }
                    else {
                        holder.reposts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                    }
                    holder.reposts.setVisibility(View.VISIBLE);
                } else {
                    holder.reposts.setVisibility(View.GONE);
                    holder.comments.setVisibility(View.VISIBLE);
                    holder.comments.setText(Utils.formatNumber(t.optInt("comments_count", 0)));
                }

                // check if this track has been favorited by us
                if (Luser.isLoggedIn() && Luser.getFavorites().contains(t.getString("id"))) {
                    holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_on_item, 0, 0, 0);
                } else {
                    holder.favs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                }

                // The literal text "null" is rejected along with an empty string, since a JSON
                // null can come back from optString as that text.
                if (mcpVars.showGenre && t.optString("genre").length() > 0 && !t.optString("genre").equals("null")) {
                    holder.textGenre.setText(t.optString("genre"));
                    holder.textGenre.setVisibility(View.VISIBLE);
                } else {
                    holder.textGenre.setVisibility(View.GONE);
                }

                // An unparsable timestamp gives null, and then this step changes nothing.
                if (t.has("timestamp")) {
                    Date ts = Utils.parseDate(t.optString("timestamp"));
                    if (ts != null) {
                        holder.textAct.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plays_item, 0, 0, 0);
                        // Produces text relative to now, such as "5 minutes ago".
                        CharSequence aTiming = DateUtils.getRelativeTimeSpanString(
                                ts.getTime());
                        holder.textAct.setText(aTiming);
                        holder.textAct.setVisibility(View.VISIBLE);
                        ((ViewGroup) holder.textGenre.getParent()).setVisibility(View.VISIBLE);
                        holder.text.setSingleLine();
                    }
                }

                // This runs after the timestamp step, so an activity replaces both the icon and
                // the text set there.
                if (t.has("activity")) {
                    String activityType = t.getJSONObject("activity").optString("type");

                    switch (activityType) {
                        case "track": {
                            holder.textAct
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tracks_item, 0, 0, 0);
                            break;
                        }

                        case "favoriting": {
                            holder.textAct
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favs_item, 0, 0, 0);
                            break;
                        }

                        case "track-repost": {
                            holder.textAct
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reposts_item, 0, 0, 0);
                            break;
                        }

                        case "uploaded": {
                            holder.textAct
                                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tracks_item, 0, 0, 0);
                            break;
                        }

                        case "track-sharing": {
                            holder.textAct.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_share_item, 0, 0, 0);
                            break;
                        }

                        default: {
                            holder.textAct.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            break;
                        }
                    }

                    // The same variable is reused to hold the acting user's name, which becomes
                    // the activity text.
                    activityType = t.getJSONObject("activity").optString("username");
                    holder.textAct.setText(activityType);
                    ((ViewGroup) holder.textGenre.getParent()).setVisibility(View.VISIBLE);
                    holder.textAct.setVisibility(View.VISIBLE);
                    holder.text.setSingleLine();
                }
            }

            // Trimming drops leading and trailing whitespace from the stored extra text.
            if (t.has("extra")) {
                holder.textExtra.setText(t.getString("extra").trim());
                holder.textExtra.setVisibility(View.VISIBLE);
            } else {
                holder.textExtra.setVisibility(View.GONE);
            }

            // Local artwork is tried in order: the picture embedded in the file, then artwork_url,
            // then the media store's album art.
            if ("local".equals(t.optString("type"))) {
                Bitmap image = MusicRetriever.loadSongArtWorkLocal(t.getString("stream_url"), retriever);
                if (image != null) {
                    // Cancelling any pending Picasso load for this recycled ImageView stops it
                    // from later overwriting the embedded bitmap.
                    Picasso.with(activity).cancelRequest(holder.image);
                    holder.image.setImageBitmap(image);
                    Utils.l("id3artwork:found");
                } else {
                    // The error callback fires only if artwork_url fails to load, and it then
                    // builds the album art content URI from albumId.
                    Picasso.with(activity)
                                .load(t.optString("artwork_url"))
                                .into(holder.image, new Callback.EmptyCallback() {
                                    @Override
                                    public void onError() {
                                        // fall back to the album art of the media store
                                        Picasso.with(activity).load(DebugTrace.startBuilder("content://media/external/audio/albumart/").append(t.optString("albumId")).toString()).into(holder.image);
                                    }
                                });
                    Utils.l("id3artwork:missing");
                }
            } else {
                // getString throws when artwork_url is absent; a JSON null comes through as the
                // text "null", which triggers the avatar fallback.
                String artwork = t.getString("artwork_url");
                // we load the user avatar if no cover
                if (artwork.equals("null") && t.has("user")
                            && t.getJSONObject("user").has("avatar_url")) {
                    artwork = t.getJSONObject("user").getString("avatar_url");
                }
                Picasso.with(activity).load(artwork).into(holder.image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after an exception above, so every row gets full width and wrap-content
        // height.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
