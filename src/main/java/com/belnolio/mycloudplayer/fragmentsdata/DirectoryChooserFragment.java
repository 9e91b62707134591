/*
 * Shows one device folder at a time as a list of subfolders and tracks, and starts playback or
 * queueing from it. The current folder lives in lastDir; it is restored from and saved to the
 * "LastDir" preference. The background task GetData reads lastDir, calls getDirectories, and hands
 * the rows to BindData, which puts a fresh adapter on the list. Clicking a folder row or the
 * parent row moves lastDir and reloads, while clicking a track runs the configured default action.
 * Context menus, the floating play and enqueue buttons, and pull-to-refresh all act on the same
 * adapter data.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.FileAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.utils.Const;
import com.belnolio.mycloudplayer.utils.ContextMenuHelper;
import com.belnolio.mycloudplayer.utils.MusicRetriever;
import com.belnolio.mycloudplayer.utils.MyCloudCastHelper;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows without a stream_url are folders or the parent row, and rows with one are tracks; click and
 * menu handling branch on that difference.
 */
public class DirectoryChooserFragment extends SlidingFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Menu ids for the two items added to folder rows in onCreateContextMenu;
     * onContextItemSelected handles them next to the track-menu ids.
     */
    public static final int MENU_ITEM_BROWSE = 60001;
    public static final int MENU_ITEM_PLAY_ALL = 60002;

    /**
     * Holds the rows from the last successful bind; the same list is handed to the adapter that
     * displays it.
     */
    public ArrayList<JSONObject> data;
    public View v;
    public ListView gv;
    public SwipeRefreshLayout swipeLayout;

    public Animation out, in;
    public FileAdapter adapterT;

    /**
     * First visible position seen by the previous onScroll call, compared with the new one to tell
     * the scroll direction.
     */
    public int myLastVisiblePos = 0;

    public MediaScannerConnection msc;
    /**
     * Current folder: onItemClicked changes it on the UI thread and GetData reads it in the
     * background, so every change is followed by a reload.
     */
    public File lastDir;
    public GImageLoader gImgLoader;
    public View fam;
    public FloatingActionsMenu fam_m;
    public SharedPreferences settings;
    public MusicRetriever mRetriever;

    public DirectoryChooserFragment() {

    }

    /**
     * Each load builds a new FileAdapter instead of updating the old one; an exception is only
     * printed and leaves whatever adapter was set before.
     */
    private void BindData(ArrayList<JSONObject> datal) {
        try {
            data = datal;
            adapterT = new FileAdapter(activity, data, gImgLoader);
            gv.setAdapter(adapterT);
            gv.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows in a fixed order: the parent row (when rootPath has a parent), then folders
     * sorted by title, then tracks. If MediaStore finds tracks for this path those are used;
     * otherwise the tracks built from the files here are used. An exception ends the work and
     * returns the rows gathered so far. For example, a folder that cannot be listed makes the loop
     * throw, leaving at most the parent row.
     */
    private ArrayList<JSONObject> getDirectories(File rootPath) {
        ArrayList<JSONObject> items = new ArrayList<>();
        ArrayList<JSONObject> dirs = new ArrayList<>();
        ArrayList<JSONObject> songs = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        try {
            // Non-greedy capture of the first bracketed text in a title, used to split it off as
            // "extra".
            Pattern p = Pattern.compile("\\((.*?)\\)");
            // No parent row is added at the filesystem root, so the root list offers no way
            // further up.
            if (rootPath.getParentFile() != null) {
                items.add(new JSONObject("{title:\"" + Const.parentString + "\"}"));
            }
            for (File f : rootPath.listFiles()) {
                final String name = f.getName();
                if (f.isDirectory()) {
                    dirs.add(new JSONObject("{title:\"" + f.getName() + "\"}"));
                } else {
                    JSONObject obj = new JSONObject();
                    JSONObject usrObj = new JSONObject();
                    // The id is the file's index among the tracks found so far, taken before
                    // sorting; menu actions later match the clicked row against queue entries by
                    // this id.
                    obj.put("id", songs.size());
                    obj.put("title", f.getName().replaceAll(".mp3", "").replaceAll(".wav", ""));

                    try {
                        Matcher m = p.matcher(obj.optString("title"));
                        StringBuffer sb = new StringBuffer();
                        // Only the first bracketed part is removed and stored. Example: "Song
                        // (Live) Mix" gives extra "Live" and title "Song  Mix", since appendTail
                        // keeps the text after the match.
                        if (m.find()) {
                            obj.put("extra", m.group(1));
                            m.appendReplacement(sb, "");
                        }
                        m.appendTail(sb);
                        obj.put("title", sb.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    obj.put("duration", 0);
                    // The artwork key drops the last four characters of the file name, so
                    // "song.mp3" gives "song".
                    obj.put("artwork_url", TrackLoader.getLocalArtworkFilename("local", name.substring(0, name.length() - 4)));
                    usrObj.put("username", "<unknown>");
                    obj.put("user", usrObj);
                    obj.put("type", "local");

                    // The file path doubles as the stream URL, and its presence is what marks a
                    // row as a track in onCreateContextMenu.
                    obj.put("stream_url", f.getPath());

                    Sc.setupExtraInfo(obj);

                    songs.add(obj);
                }
            }
            // Folders and tracks are sorted separately and case-insensitively, and the parent row
            // was added before both, so it stays first.
            Collections.sort(dirs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject object1, JSONObject object2) {
                    return object1.optString("title").compareToIgnoreCase(object2.optString("title"));
                }
            });
            Collections.sort(songs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject object1, JSONObject object2) {
                    return object1.optString("title").compareToIgnoreCase(object2.optString("title"));
                }
            });

            String pathTmp = rootPath.toString();

            // Paths of three characters or fewer are kept as they are. Longer paths drop their
            // first two characters, then everything before the next '/'. Example:
            // "/storage/emulated/0/Music" becomes "/emulated/0/Music". The DATA match takes any
            // leading segment before it.
            if (pathTmp.length() > 3) {
                pathTmp = rootPath.toString().substring(2);
                if (pathTmp.contains("/")) {
                    pathTmp = pathTmp.substring(pathTmp.indexOf('/'));
                }
            }

            // quotes in folder names must not end the SQL string literal
            String escapedPath = pathTmp.replace("'", "''");

            String where;

            // With zero or one subfolder, tracks below this path at any depth match. With two or
            // more, the NOT LIKE drops paths that contain two more slashes after the folder path,
            // which leaves only files stored directly in it. Example: ".../Music/A/x.mp3" is
            // dropped for "/emulated/0/Music", while ".../Music/x.mp3" is kept.
            if (dirs.size() <= 1) {
                where = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " + MediaStore.Audio.Media.DATA + " LIKE '%" + escapedPath + "%'";
            } else {
                where = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " + MediaStore.Audio.Media.DATA + " LIKE '%" + escapedPath + "%'" + " AND " + MediaStore.Audio.Media.DATA + " NOT LIKE '%" + escapedPath + "/%/%'";
            }
            Utils.l("path:" + pathTmp);
            // Results are ordered by the TITLE column. Any non-empty result replaces the
            // file-based tracks entirely, so a file MediaStore does not return shows up only when
            // the query returns nothing.
            ArrayList<JSONObject> songsFromPath = mRetriever.getLocalMediaArray(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null, MediaStore.Audio.AudioColumns.TITLE);
            items.addAll(dirs);
            if (songsFromPath.size() > 0) {
                items.addAll(songsFromPath);
            } else {
                items.addAll(songs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * The parent row moves lastDir up, or leaves it unchanged at the root. Any other row is first
     * treated as a child folder. The new lastDir is written to preferences before reloading, so
     * the next onCreateView opens the same folder.
     */
    private void onItemClicked(View view, int position) {
        final JSONObject track = adapterT.getItem(position);
        if (track.optString("title").equals(Const.parentString)) {
            final File temp = lastDir.getParentFile();
            if (temp != null)
                lastDir = temp;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LastDir", lastDir.toString());
            editor.apply();
            new GetData().execute();
        } else {
            // The child path is built from the row's display title, so a row whose title differs
            // from its file name does not resolve to a directory.
            lastDir = new File(lastDir.toString() + "/" + track.optString("title"));
            if (!lastDir.isDirectory()) {
                // The row was not a folder, so lastDir is set back to its parent before acting on
                // the track; later reloads then still list the current folder.
                lastDir = lastDir.getParentFile();
                // Values 0 to 4 open the menu, play now, play next, play last or play all; any
                // other value does nothing.
                int defaultTrackClickAction = mcpVars.defaultTrackAction;
                if (defaultTrackClickAction == 0)
                    gv.showContextMenuForChild(view);
                else if (defaultTrackClickAction == 1)
                    PlayNow(position, adapterT);
                else if (defaultTrackClickAction == 2)
                    PlayNext(position, adapterT);
                else if (defaultTrackClickAction == 3)
                    PlayLast(position, adapterT);
                else if (defaultTrackClickAction == 4)
                    PlayAll(position, adapterT);
            } else {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("LastDir", lastDir.toString());
                editor.apply();
                new GetData().execute();
            }
        }
    }

    /**
     * Finishes the hosting activity; the null check covers a fragment that is no longer attached.
     */
    public void goBack() {
        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only the visible fragment handles the selection. Returning false lets Android offer the
        // same menu event to other fragments.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            try {
                switch (menuItem.getItemId()) {
                    case 16:
                        PlayNow(info.position, adapterT);
                        return true;
                    case 10:
                        PlayNext(info.position, adapterT);
                        return true;
                    case 11:
                        PlayLast(info.position, adapterT);
                        return true;
                    // Builds a queue of only the local track rows, skipping folder and parent
                    // rows, and finds the clicked track's index in it by matching ids. Example:
                    // with rows [parent, folder, t0, t1], clicking t1 (id 1) queues [t0, t1] and
                    // starts at index 1. If ids repeat, the last match wins.
                    case 12: {
                        JSONArray localSongs = new JSONArray();
                        int localPos = 0;
                        int localId = 0;
                        for (int i = 0; i < adapterT.data.size(); i++) {
                            if ("local".equals(adapterT.data.get(i).optString("type"))) {
                                localSongs.put(adapterT.data.get(i));
                                if (adapterT.data.get(i).optString("id").equals(adapterT.data.get(info.position).optString("id")))
                                    localPos = localId;
                                localId++;
                            }
                        }
                        PlayAll(localPos, localSongs);
                        return true;
                    }
                    case 54:
                        MyCloudCastHelper.pushTo(getActivity(), adapterT.data.get(info.position));
                        return true;
                    case MENU_ITEM_BROWSE:
                        onItemClicked(info.targetView, info.position);
                        return true;
                    case MENU_ITEM_PLAY_ALL:
                        // The clicked folder (the parent one for the parent row) is listed on the
                        // UI thread to build the queue. The clicked row is a directory, so its id
                        // matches no track and playback starts at the first track.
                        String folder = adapterT.data.get(info.position).optString("title");
                        // A parent row resolves through lastDir's parent, and any other folder
                        // resolves as a child of lastDir.
                        ArrayList<JSONObject> datal = getDirectories(folder.equals(Const.parentString) ? lastDir.getParentFile() : new File(lastDir, folder));
                        JSONArray songs = new JSONArray();
                        int id = 0;
                        int pos = 0;
                        for (JSONObject track : datal) {
                            if ("local".equals(track.optString("type"))) {
                                songs.put(track);
                                if (track.optString("id").equals(adapterT.data.get(info.position).optString("id")))
                                    pos = id;
                                id++;
                            }
                        }
                        PlayAll(pos, songs);
                        return true;
                    case 22:
                        EnqueueAll(adapterT);
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        // Ids not handled here and caught exceptions still return true, so the event counts as
        // consumed.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Track rows get the shared track menu in "local" mode. Folder and parent rows get only
        // Play All and Browse, which onContextItemSelected routes back through getDirectories or
        // onItemClicked.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Utils.l(adapterT.data.get(info.position).optString("title"));
        adapterT.data.get(info.position).optString("stream_url");
        if (adapterT.getItem(info.position).has("stream_url")) {
            ContextMenuHelper.CreateTrackContextMenu(menu, this.v, menuInfo, adapterT.getItem(info.position), getActivity(), mcpVars.showAdvancedMenu, "local");
        } else {
            menu.add(Menu.NONE, MENU_ITEM_PLAY_ALL, Menu.NONE, getString(R.string.menu_item_play_all));
            menu.add(Menu.NONE, MENU_ITEM_BROWSE, Menu.NONE, getString(R.string.menu_item_browse_playlist));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The image loader, retriever, preferences and lastDir are all set up before GetData
        // starts at the end, because the background load reads them.
        v = inflater.inflate(R.layout.list, container, false);

        gv = (ListView) v.findViewById(R.id.lvList);
        gv.setVisibility(View.VISIBLE);
        gImgLoader = new GImageLoader(getActivity());

        registerForContextMenu(gv);
        mRetriever = new MusicRetriever(getActivity().getContentResolver(), activity);

        // Mode 0 is Context.MODE_PRIVATE; the "LastDir" key here is the one onItemClicked writes.
        settings = getActivity().getSharedPreferences("MyCloudPlayer", 0);

        // With no saved folder, browsing starts at the public Music directory.
        lastDir = new File(settings.getString("LastDir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()));

        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        gv.setPadding(0, Utils.dpToPixel(48, activity), 0, Utils.dpToPixel(8, activity));
        v.findViewById(R.id.rlSearch_FK).setVisibility(View.GONE);

        in = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
        out = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);

        fam = v.findViewById(R.id.fam);
        fam_m = (FloatingActionsMenu) v.findViewById(R.id.fam_m);
        // The dimming background behind the action menu fades in when the menu expands and out
        // when it collapses; tapping it collapses the menu.
        fam_m.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuCollapsed() {
                Utils.hide(v.findViewById(R.id.fam_bg), out);
            }

            @Override
            public void onMenuExpanded() {
                Utils.show(v.findViewById(R.id.fam_bg), in);
            }
        });

        v.findViewById(R.id.fam_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hide(view.findViewById(R.id.fam_bg), out);
                fam_m.collapse();
            }
        });

        Drawable originalDrawable = getResources().getDrawable(R.drawable.ic_av_play_arrow);
        Drawable originalDrawable1 = getResources().getDrawable(R.drawable.ic_av_playlist_add);

        // The icon tint is applied only when neither the dark nor the flat theme is on.
        if (!mcpVars.isHoloDark && !mcpVars.isFlat) {
            originalDrawable.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
            originalDrawable1.setColorFilter(0xDE000000, PorterDuff.Mode.MULTIPLY);
        }

        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setIconDrawable(originalDrawable);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setIconDrawable(originalDrawable1);

        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setSize(FloatingActionButton.SIZE_MINI);
        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setSize(FloatingActionButton.SIZE_MINI);

        ((FloatingActionButton) v.findViewById(R.id.action_enqueue_all)).setColorNormal(Utils.getVibrantColor(activity));
        ((FloatingActionButton) v.findViewById(R.id.action_play_all)).setColorNormal(Utils.getVibrantColor(activity));
        fam_m.setAddButtonColorNormal(Utils.getVibrantColor(activity));
        fam_m.setAddButtonPlusColor(getResources().getColor(mcpVars.isHoloDark || mcpVars.isFlat ? R.color.primary_item_text : R.color.primary_item_text_w));

        v.findViewById(R.id.action_play_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
                // The buttons can be pressed before the first load has bound an adapter, so
                // nothing happens until adapterT exists.
                if (adapterT != null)
                    PlayAll(0, adapterT.data);
            }
        });

        v.findViewById(R.id.action_enqueue_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FloatingActionsMenu) v.findViewById(R.id.fam_m)).collapse();
                if (adapterT != null)
                    EnqueueAll(adapterT.data);
            }
        });

        Utils.show(fam, in);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {
                onItemClicked(view, position);
            }
        });

        // Compares the first visible position with the one from the last callback. A higher value
        // means scrolling down, which hides the player controls and the action buttons; a lower
        // value shows them again; an equal value changes nothing. An expanded menu is collapsed in
        // both cases.
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int currentLastVisiblePos = view.getFirstVisiblePosition();
                if (currentLastVisiblePos > myLastVisiblePos) {
                    //scrolling down
                    activity.hideControls(true, false, true);
                    if (fam_m.isExpanded())
                        fam_m.collapse();
                    Utils.hide(fam, out);
                }
                if (currentLastVisiblePos < myLastVisiblePos) {
                    //scrolling up
                    activity.hideControls(false, true, true);
                    if (fam_m.isExpanded())
                        fam_m.collapse();
                    Utils.show(fam, in);
                }
                //lets keep last visible position to our class
                myLastVisiblePos = currentLastVisiblePos;
            }
        });


        // Starts the first load for the restored folder; the list stays empty until onPostExecute
        // binds it.
        new GetData().execute();
        return v;
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter and clearing the image cache releases the rows and images held for
        // this screen.
        if (gv != null) {
            gv.setAdapter(null);
        }
        gImgLoader.clearCache();
        super.onDestroy();
    }

    /**
     * Pull-to-refresh reloads the current folder; the spinner is stopped in GetData.onPostExecute.
     */
    @Override
    public void onRefresh() {
        new GetData().execute();
    }

    /**
     * Runs getDirectories off the UI thread and binds or hides the list on the UI thread. Each
     * reload starts a new task instance, because an AsyncTask can run only once.
     */
    private class GetData extends AsyncTask<String, Void, ArrayList<JSONObject>> {

        GetData() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public ArrayList<JSONObject> doInBackground(String... uri) {
            return getDirectories(lastDir);
        }

        @Override
        public void onPostExecute(ArrayList<JSONObject> result) {
            // The spinner is stopped whether or not rows were found.
            swipeLayout.setRefreshing(false);
            // An empty result hides the list. Because the parent row is added first, this happens
            // only when the folder has no parent row, such as the root.
            if (result.size() > 0) {
                BindData(result);
            } else
                gv.setVisibility(View.GONE);
        }
    }
}
