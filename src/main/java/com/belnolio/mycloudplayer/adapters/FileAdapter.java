/*
 * Binds a list of track JSON objects to rows of an adapter-backed list view. getView reuses rows
 * through a ViewHolder kept as the view's tag. It then fills in the now-playing highlight, the
 * title with uploader, the duration and artwork from the item at that position. The data list is
 * held by reference, so insert and remove change the caller's list in place; neither calls
 * notifyDataSetChanged.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.utils.Const;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.CharacterDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class FileAdapter extends BaseAdapter {

    public final Activity activity;
    /**
     * Static, so it is shared by every FileAdapter and replaced each time one is constructed.
     */
    public static LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; outside changes show on the next getView.
     */
    public ArrayList<JSONObject> data;
    public final GImageLoader gImgLoader;

    public FileAdapter(Activity a, ArrayList<JSONObject> d, GImageLoader gImgLoader) {
        this.gImgLoader = gImgLoader;
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever it moves in the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation and the visibility setup below run only for a fresh row; a recycled row keeps
        // these settings, so they need not be repeated on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_track, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.textTitle);
            holder.durationText = (TextView) convertView.findViewById(R.id.textTrDuration);
            holder.artworkImage = (ImageView) convertView.findViewById(R.id.paraImg);
            holder.activityText = (TextView) convertView.findViewById(R.id.textActivity);
            holder.genreText = (TextView) convertView.findViewById(R.id.textGenre);
            holder.downloadableImage = (ImageView) convertView.findViewById(R.id.imageTrDownloadable);
            holder.activityText.setVisibility(View.VISIBLE);
            holder.genreText.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.llStats).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            final JSONObject track = (JSONObject) data.get(position);

            // A track without "id" is compared as "1". The playing row gets the vibrant colour at
            // alpha 30 of 255 as a faint tint.
            if (track.optString("id", "1").equals(mcpVars.getCurrentTrackId())) {
                float[] hsv = new float[3];
                Color.colorToHSV(Utils.getVibrantColor(activity), hsv);
                convertView.setBackgroundColor(Color.HSVToColor(30, hsv));
            } else {
                // The background is cleared because a recycled view may still carry the tint of
                // the row it showed before. setBackground only exists from API 16, so older
                // devices use the deprecated call.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    convertView.setBackgroundDrawable(null);
                } else {
                    convertView.setBackground(null);
                }
            }

            // The download marker is hidden for every row.
            holder.downloadableImage.setVisibility(View.INVISIBLE);

            // A missing "title" throws here; the outer catch logs it and the row keeps whatever
            // the recycled view last showed. An uploader whose name contains "unknown" is left
            // out, giving just the title.
            String stream = track.getString("title");
            if (track.has("user")) {
                String username = track.getJSONObject("user").getString("username");
                stream += !username.contains("unknown") ? " by " + username : "";
            }
            holder.titleText.setText(stream);

            // Entries without "stream_url" get a placeholder: none for the parent entry, a letter
            // tile otherwise. The artwork branch further down runs afterwards and may replace it.
            if (!track.has("stream_url")) {
                if (track.optString("title").equals(Const.parentString))
                    holder.artworkImage.setImageDrawable(null);
                else
                if (track.optString("title").trim().length() > 0) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(Utils.getVibrantColor(activity, true), hsv);
                    char letter = (char) track.optString("title").toUpperCase(Locale.getDefault()).toCharArray()[0];
                    // Shift the hue by the first letter of the title
                    float hue = hsv[0];
                    // Worked example: with letter 'A' (65) and base hue 100, 65 % 40 = 25, then 25
                    // - 80 + 100 + 360 = 405, and 405 % 360 = 45.
                    hue = (letter * 1 % 40 - 80 + hue + 360) % 360;
                    hsv[0] = hue;
                    holder.artworkImage.setImageDrawable(new CharacterDrawable(letter, Color.HSVToColor(hsv), mcpVars.isHoloDark));
                } else {
                    holder.artworkImage.setImageDrawable(null);
                }
            }

            // Duration is in milliseconds; a zero or missing value hides the field rather than
            // showing zero.
            if (track.optInt("duration") > 0) {
                holder.durationText.setText(Utils.milliSecondsToTimer(track.optInt("duration")));
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.GONE);
            }

            // Local tracks with an artwork URL first try the picture embedded in the audio file at
            // stream_url.
            if ("local".equals(track.optString("type")) && track.has("artwork_url")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                Bitmap bitmap = null;
                try {
                    mmr.setDataSource(track.optString("stream_url"));
                    if (mmr.getEmbeddedPicture() != null)
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mmr.getEmbeddedPicture()));
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource
                    // throws; that exception still reaches the outer catch.
                    mmr.release();
                }
                // Embedded art under 50 pixels high counts as missing. A usable decoded bitmap is
                // shown directly.
                if(bitmap == null || bitmap.getHeight() < 50)
                    Picasso.with(activity).load(track.optString("artwork_url")).into(holder.artworkImage, new Callback.EmptyCallback() {
                        @Override
                        public void onError() {
                            // If the artwork URL fails, the MediaStore album-art URI built from
                            // "albumId" is tried next.
                            Picasso.with(activity).load("content://media/external/audio/albumart/" + track.optString("albumId")).into(holder.artworkImage);
                        }
                    });
                else {
                    // Any pending Picasso load for this recycled ImageView is cancelled first, so
                    // it cannot overwrite the bitmap set here.
                    Picasso.with(activity).cancelRequest(holder.artworkImage);
                    holder.artworkImage.setImageBitmap(bitmap);
                }

                holder.artworkImage.setVisibility(View.VISIBLE);
            } else {
                // Cancelled so a load started for an earlier row cannot arrive later and replace
                // this row's letter tile.
                Picasso.with(activity).cancelRequest(holder.artworkImage);
                if (track.has("title")) {
                    float[] hsv = new float[3];
                    Color.colorToHSV(Utils.getVibrantColor(activity, true), hsv);
                    char letter = (char) track.optString("title").toUpperCase(Locale.getDefault()).toCharArray()[0];
                    float hue = hsv[0];
                    // Worked example: with letter 'A', 65 * 2 - 65 = 65 and 65 % 40 = 25, so base
                    // hue 100 becomes (100 + 25 + 360) % 360 = 125.
                    hue = ((hue + (letter * 2 - 'A') % 40) + 360) % 360;
                    hsv[0] = hue;
                    holder.artworkImage.setImageDrawable(new CharacterDrawable(letter, Color.HSVToColor(hsv), mcpVars.isHoloDark));
                } else {
                    holder.artworkImage.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // Any binding failure is only logged; the row is returned filled as far as binding
            // got.
            e.printStackTrace();
        }
        return convertView;
    }

    public void insert(JSONObject item, int pos) {
        // Moves an existing item: it is removed first, so pos counts positions after removal.
        // Example: [a, b, c] with insert(a, 2) becomes [b, c], then [b, c, a].
        data.remove(item);
        data.add(pos, item);
    }

    public void remove(int pos) {
        data.remove(pos);
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView durationText, titleText, activityText, genreText;
        public ImageView artworkImage, downloadableImage;
    }
}
