/*
 * Feeds a RecyclerView with local library entries whose "type" picks the layout of each row:
 * tracks, artists, albums or genres. Positions that mcpVars.isAdItemType flags get view type 1.
 * For those, onCreateViewHolder wraps mcpVars.getAdViewRecycler's view and onBindViewHolder
 * returns at once. Other rows send taps, long presses and play buttons to LocalFragment. mSelected
 * decides which single row shows its play buttons. The data list is the caller's, so insert and
 * remove change it in place without notifying the RecyclerView.
 */
package com.belnolio.mycloudplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.utils.MusicRetriever;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.CharacterDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class LocalAdapter extends RecyclerView.Adapter {

    public final SlidingMenuActivity activity;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    public static LayoutInflater inflater;
    public ArrayList<JSONObject> data;
    public final GImageLoader gImgLoader;
    public final LocalFragment fragment;
    /**
     * Position of the row whose play-button strip is shown; -1 matches no row, so every strip is
     * hidden.
     */
    public int mSelected = -1;
    public final Locale locale;
    /**
     * One retriever for the adapter's lifetime, passed to each local track's artwork lookup
     * instead of making a new one per bind.
     */
    public final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

    /**
     * Used for both ad and regular rows, so views without the expected children must be tolerated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView durationText, titleText, authorText, activityText, genreText;
        public final LinearLayout buttonsLayout;
        public final ImageView artworkImage, downloadableImage;

        public ViewHolder(View itemView) {
            super(itemView);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.llPlayButtons);
            titleText = (TextView) itemView.findViewById(R.id.textTitle);
            authorText = (TextView) itemView.findViewById(R.id.textAuthor);
            artworkImage = (ImageView) itemView.findViewById(R.id.paraImg);
            activityText = (TextView) itemView.findViewById(R.id.textActivity);
            genreText = (TextView) itemView.findViewById(R.id.textGenre);
            downloadableImage = (ImageView) itemView.findViewById(R.id.imageTrDownloadable);
            durationText = (TextView) itemView.findViewById(R.id.textTrDuration);
            // When the view has no textActivity child, the visibility setup is skipped. The fields
            // that found nothing stay null, which is harmless because ad rows are never bound.
            if (activityText != null) {
                activityText.setVisibility(View.VISIBLE);
                genreText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.llStats).setVisibility(View.GONE);
                downloadableImage.setVisibility(View.GONE);
            }
        }
    }

    public LocalAdapter(SlidingMenuActivity a, LocalFragment pf, ArrayList<JSONObject> d, GImageLoader gImgLoader) {
        this.gImgLoader = gImgLoader;
        activity = a;
        data = d;
        fragment = pf;
        // The locale is captured once and used to lowercase the "albums" and "tracks" labels.
        locale = Locale.getDefault();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    // 1 marks an ad row, 0 a regular item
    @Override
    public int getItemViewType(int position) {
        // Type 1 marks an ad row and 0 a regular row; onCreateViewHolder and onBindViewHolder both
        // branch on this value.
        if (mcpVars.isAdItemType(position))
            return 1;
        else
            return 0;
    }

    public void insert(JSONObject item, int pos) {
        // Moves an existing item, so pos is counted after removal. Example: [a, b, c] with
        // insert(c, 0) gives [c, a, b].
        data.remove(item);
        data.add(pos, item);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int id) {
        // Ad rows carry no track data.
        if (viewHolder.getItemViewType() == 1) {
            return;
        }
        final ViewHolder holder = (ViewHolder) viewHolder;
        final JSONObject track = data.get(id);
        ((ViewGroup) holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.selectedTrack = track;
                fragment.selectedIndex = viewHolder.getAdapterPosition();
                // Returning false leaves the long press unconsumed, so other long-press handling
                // still runs after the selection is stored on the fragment.
                return false;
            }
        });
        ((ViewGroup) holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when tapped, not when bound, so it still matches after
                // items shift.
                fragment.onItemClicked(v, holder.getPosition());
            }
        });
        holder.buttonsLayout.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideControls(false);
                int index = holder.getPosition();
                // Clearing mSelected before playing means the strip is hidden the next time this
                // row binds.
                mSelected = -1;
                fragment.PlayNow(track, index);
            }
        });
        holder.buttonsLayout.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getPosition();
                mSelected = -1;
                // Adds the track at the end of the queue; -1 is passed instead of the row index.
                fragment.PlayLast(track, -1);
            }
        });
        // The third button in the strip is never shown in this list.
        holder.buttonsLayout.getChildAt(2).setVisibility(View.GONE);
        // This row shows its buttons only while its position equals mSelected.
        holder.buttonsLayout.setVisibility(mSelected == holder.getPosition() ? View.VISIBLE : View.GONE);
        try {
            final JSONObject item = data.get(id);

            // Same now-playing tint as the file list; clearing the background otherwise removes a
            // tint left on a recycled view.
            if (item.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {
                float[] hsv = new float[3];
                Color.colorToHSV(Utils.getVibrantColor(activity), hsv);
                holder.itemView.setBackgroundColor(Color.HSVToColor(30, hsv));
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    holder.itemView.setBackgroundDrawable(null);
                } else {
                    holder.itemView.setBackground(null);
                }
            }

            String stream = item.getString("title");
            holder.titleText.setText(stream);
            if (item.has("user")) {
                // The author line comes from Sc.getUserDisplayText and is blank when that text
                // contains "unknown".
                stream = Sc.getUserDisplayText(item);
                holder.authorText.setText(!stream.contains("unknown") ? stream : "");
            }
            // Local tracks have no stats, so both stat fields are emptied and the duration is
            // always shown, even when it is zero.
            if ("local".equals(item.optString("type"))) {
                holder.activityText.setText("");
                holder.genreText.setText("");
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText.setText(Utils.milliSecondsToTimer(track.optInt("duration")));
                Bitmap bitmap = null;
                try {
                    // A lookup failure is logged and leaves bitmap null, which falls through to
                    // the Picasso path below.
                    bitmap = MusicRetriever.loadSongArtWorkLocal(item.optString("stream_url"), mmr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // As in the list adapter, art under 50 pixels high counts as missing. A usable
                // local bitmap is set on the view directly.
                if(bitmap == null || bitmap.getHeight() < 50) {
                    Picasso.with(activity).load(item.optString("artwork_url")).into(holder.artworkImage, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // Once Picasso fails and the device is online, the image loader
                            // searches by title plus artist.
                            if (mcpVars.isOnline)
                                gImgLoader.DisplayImage(item.optString("title") + " " + item.optString("artist"), item.optString("artwork_url"), holder.artworkImage);
                        }
                    });
                } else {
                    Picasso.with(activity).cancelRequest(holder.artworkImage);
                    holder.artworkImage.setImageBitmap(bitmap);
                }
            } else if ("local_artists".equals(item.optString("type"))) {
                // Artist rows show album and track counts, each followed by its string-resource
                // label lowercased in the captured locale.
                holder.activityText.setText(item.optString("albums") + " " + activity.getString(R.string.albums).toLowerCase(locale));
                holder.genreText.setText(item.optString("tracks") + " " + activity.getString(R.string.tracks).toLowerCase(locale));

                Picasso.with(activity).load(item.optString("artwork_url")).into(holder.artworkImage, new Callback.EmptyCallback() {
                    @Override
                    public void onError() {
                        Utils.l("failed:" + item.optString("artwork_url"));
                        if (mcpVars.isOnline)
                            gImgLoader.DisplayImage(item.optString("title"), item.optString("artwork_url"), holder.artworkImage);
                    }
                });
            } else if ("local_albums".equals(item.optString("type"))) {
                // An artist containing "<unknown" is shown as blank.
                holder.activityText.setText(item.optString("artist").contains("<unknown") ? "" : item.optString("artist"));
                holder.genreText.setText(item.optString("tracks") + " " + activity.getString(R.string.tracks).toLowerCase(locale));
                Picasso.with(activity).load(item.optString("artwork_url")).into(holder.artworkImage, new Callback.EmptyCallback() {
                    @Override
                    public void onError() {
                        Utils.l("failed:" + item.optString("artwork_url"));
                        if (mcpVars.isOnline)
                            gImgLoader.DisplayImage(item.optString("title") + " " + item.optString("artist"), item.optString("artwork_url"), holder.artworkImage);
                    }
                });
            } else if ("local_genres".equals(item.optString("type"))) {
                // Hue is the numeric title times 5, wrapped at 360. A title like "7" gives 35, and
                // a non-numeric title reads as 0 through optInt.
                float[] hsv = {
                        (item.optInt("title") * 5) % 360,
                        90.0f,
                        mcpVars.isHoloDark ? 20.0f : 50.0f
                };
                // A blank title gets no letter tile, so a recycled image is not left behind.
                if (item.optString("title").trim().length() > 0)
                    holder.artworkImage.setImageDrawable(new CharacterDrawable(item.optString("title").toCharArray()[0], Color.HSVToColor(hsv), mcpVars.isHoloDark));
                else
                    holder.artworkImage.setImageDrawable(null);

                holder.activityText.setText("");
                holder.genreText.setText("");
            }
        } catch (Exception e) {
            // Failures are logged only; the row stays as far as binding got.
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Both types share ViewHolder, whose constructor copes with missing children.
        if (viewType == 1) {
            v = mcpVars.getAdViewRecycler(activity);
            return new ViewHolder(v);
        } else {
            v = inflater.inflate(R.layout.item_track, parent, false);

            return new ViewHolder(v);
        }
    }

    public void remove(int pos) {
        data.remove(pos);
    }
}
