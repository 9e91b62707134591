/*
 * Supplies the rows of an app widget's list from a JSON array of tracks taken from mcpVars. The
 * array is a static snapshot, read when the class loads and read again in onDataSetChanged, so
 * getCount and getViewAt index the same data between refreshes. Each row shows author and title,
 * duration, artwork and a highlight for the current track. Tapping a row sends its position back
 * through a fill-in intent.
 */
package com.belnolio.mycloudplayer.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Static, so every factory instance shares one array.
     */
    public static JSONArray tracks = mcpVars.getTracks();
    public Context context = null;

    public final int selectableBackgroundId;

    public WidgetFactory(Context c){
        context=c;
        mcpVars.initApp(context);
        TypedArray array;
        // Reads the theme's selectableItemBackground id for rows that are not current; the
        // TypedArray must be recycled afterwards.
        array = c.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        selectableBackgroundId = array.getResourceId(0, 0);
        array.recycle();

    }
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return(tracks.length());
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews row=new RemoteViews(context.getPackageName(),( mcpVars.isWidgetDark?R.layout.item_widget_w :R.layout.item_widget));
        JSONObject json;
        try {
            json=tracks.getJSONObject(position);
            String trackauthor= Sc.getUserDisplayText(json);
            row.setTextViewText(R.id.textTitle,  trackauthor + "\n" + Sc.getTrackTitleText(json));
            row.setTextViewText(R.id.textDuration, Utils.milliSecondsToTimer(json.getInt("duration")));

            // For example, with currentTrackNo 3 only row 3 gets the selector drawable.
            if(position== mcpVars.currentTrackNo)
                row.setInt(R.id.llwitem, "setBackgroundResource",  mcpVars.isWidgetDark?R.drawable.list_selector_e :R.drawable.list_selector_3);
            else
                row.setInt(R.id.llwitem, "setBackgroundResource", selectableBackgroundId);

            try {
                // Picasso's get() blocks until the image loads; an IOException leaves the artwork
                // unset but the row is still returned.
                row.setImageViewBitmap(R.id.llartwork, Picasso.with(context).load(Sc.GetArtworkUrl(json,"")).get());
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bundle extras = new Bundle();
            extras.putInt("pos", position);
            Intent fillInIntent = new Intent(context,AppWidgetProviderParent.class);
            fillInIntent.putExtras(extras);
            // The action and the "pos" extra are merged into the click template set on the
            // widget's list.
            fillInIntent.setAction("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
            row.setOnClickFillInIntent(R.id.llwitem, fillInIntent);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return(row);
    }

    @Override
    public RemoteViews getLoadingView() {
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, while hasStableIds reports true.
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(true);
    }

    @Override
    public void onDataSetChanged() {
        tracks=mcpVars.getTracks();
    }
}
