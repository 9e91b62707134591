/*
 * Loads one playlist of the app's backend by guid in the background and fills a drag-sort list
 * with its tracks. Dragging and swiping change adapter2's list in place, and nothing is sent until
 * the save button is pressed. On save, SaveAsync posts the title, the description, the tracks in
 * their current order and an artwork to Sc.savePlaylistPost under the same guid. GetDataAsync
 * stores the loaded playlist in the field that SaveAsync later reads for the title and
 * description. adapter2 stays null until a load returns at least one track.
 */
package com.belnolio.mycloudplayer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.TrackAdapter;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reorders and removes the tracks of one of the app's own playlists (extras "id" = guid and
 * "title"); the counterpart of ManageSetActivity for the service's sets. The new order is sent
 * to the app backend only when the save button is pressed.
 */
public class ManagePlaylistActivity extends SlidingMenuActivity {

    public DragSortListView lv;
    public TrackAdapter adapter2;
    public String guid;
    /** The playlist as loaded (title, description). */
    public JSONObject playlist = new JSONObject();
    public ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(mcpVars.isHoloDark ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.drag_sort_list);
        guid = getIntent().getStringExtra("id");

        setFakeMenu();
        showMenuIcon(false);
        setTitle(getString(R.string.menu_item_edit) + ": " + getIntent().getStringExtra("title"));

        lv = (DragSortListView) findViewById(R.id.lvList);
        DragSortController controller = buildController(lv);
        lv.setFloatViewManager(controller);
        lv.setOnTouchListener(controller);
        lv.setDragEnabled(true);
        lv.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Removes the item and inserts it again at the target position. For example, with
                // [A,B,C,D], drop(0,2) removes A to give [B,C,D], then inserts A at 2 to give
                // [B,C,A,D]. When from equals to, nothing changes.
                if (from != to) {
                    // The item is read before removal, because removing it shifts every later
                    // index down by one.
                    JSONObject item = adapter2.data.get(from);
                    adapter2.remove(from);
                    adapter2.insert(item, to);
                    adapter2.notifyDataSetChanged();
                }
            }
        });
        lv.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // A removed track only leaves the list on screen. The playlist on the server
                // changes only when the edited list is saved.
                adapter2.remove(which);
                adapter2.notifyDataSetChanged();
            }
        });

        btnSaveSet = (TextView) findViewById(R.id.btnSaveSet);
        btnSaveSet.setVisibility(View.VISIBLE);
        btnSaveSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter2 is null while the load runs or when it found no tracks. In that case
                // the click saves nothing, so an empty list is never posted.
                if (adapter2 != null) new SaveAsync().execute();
            }
        });
        findViewById(R.id.llTitleBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTitleBgAplha(255);
        new GetDataAsync().execute();
        setupAppBackground();
    }

    @Override
    public void onDestroy() {
        lv.setAdapter(null);
        super.onDestroy();
    }

    /** The playlist and its tracks (given in full, or as an "ids" csv to look up). */
    private class GetDataAsync extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
        @Override
        protected ArrayList<JSONObject> doInBackground(Void... params) {
            ArrayList<JSONObject> data = new ArrayList<JSONObject>();
            // The playlist is the first object of the returned array. A missing one yields an
            // empty list, which shows the no-data text.
            JSONObject p = Sc.getPlayListJson(guid).optJSONObject(0);
            if (p == null) return data;
            // Assigned on the background thread. The playlist field keeps its empty default when
            // no playlist is found, and SaveAsync's title then falls back to the intent extra.
            playlist = p;
            JSONArray tracks = p.optJSONArray("tracks");
            // Playlists without an embedded "tracks" array are resolved through their "ids" csv.
            if (tracks == null) tracks = Sc.getTracksByIds(p.optString("ids"));
            for (int i = 0; i < tracks.length(); i++) {
                // Entries that are not JSON objects are skipped, so every adapter row is an
                // object.
                if (tracks.optJSONObject(i) != null) data.add(tracks.optJSONObject(i));
            }
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> data) {
            // The list is hidden and adapter2 is left null, so the save button then does nothing.
            if (data.isEmpty()) {
                lv.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tvNoData)).setText("No tracks found.");
            } else {
                adapter2 = new TrackAdapter(ManagePlaylistActivity.this, data);
                lv.setAdapter(adapter2);
                lv.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SaveAsync extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ManagePlaylistActivity.this, null, getString(R.string.working));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The array is built from the adapter's list at save time, so the posted order matches
            // the screen after all drags and removals.
            JSONArray tracks = new JSONArray(adapter2.data);
            // The title falls back to the intent's "title" extra when the loaded playlist has
            // none. The artwork is whatever mcpVars.getFirstArtwork picks from the saved tracks.
            return Sc.savePlaylistPost(playlist.optString("title", getIntent().getStringExtra("title")),
                    playlist.optString("description"), tracks, mcpVars.getFirstArtwork(tracks), guid);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // A null or false result keeps the screen open with the edits intact, so the user can
            // save again. Only a true result closes the screen.
            if (success != null && success) {
                Toast.makeText(ManagePlaylistActivity.this, R.string.saved, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(ManagePlaylistActivity.this, R.string.mcp_server_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void btnMenuShowClick(View v) {
        // Here the menu button acts as back, since this screen shows no menu icon.
        onBackPressed();
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }
}
