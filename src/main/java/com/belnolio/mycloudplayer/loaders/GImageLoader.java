package com.belnolio.mycloudplayer.loaders;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.belnolio.mycloudplayer.utils.Sc;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Artwork for local media that has none: looks the "title artist" key up with the Google image
 * search, shows the first hit and saves it under the item's local artwork file so the next
 * display finds it on disk. Search results are remembered in memory until clearCache().
 */
public class GImageLoader {

    private final Activity activity;
    private final Map<String, String> urls = Collections.synchronizedMap(new HashMap<String, String>());

    public GImageLoader(Activity activity) {
        this.activity = activity;
    }

    public void clearCache() {
        urls.clear();
    }

    /** Shows the image found for searchKey in the view; localArtwork ("file://...") is where it is saved. */
    public void DisplayImage(final String searchKey, final String localArtwork, final ImageView view) {
        view.setTag(searchKey);
        String known = urls.get(searchKey);
        if (known != null) {
            if (known.length() > 0) Picasso.with(activity).load(known).into(view);
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = "";
                try {
                    url = Sc.getTrackArtworkFromGoogle(searchKey, "");
                    if (url.length() > 0 && localArtwork != null && localArtwork.startsWith("file:")) {
                        Bitmap b = Picasso.with(activity).load(url).get();
                        File f = new File(localArtwork.replace("file:/", ""));
                        FileOutputStream out = new FileOutputStream(f);
                        b.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                urls.put(searchKey, url);
                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                // the view may have been reused for another item meanwhile
                if (url.length() > 0 && searchKey.equals(view.getTag())) Picasso.with(activity).load(url).into(view);
            }
        }.execute();
    }
}
