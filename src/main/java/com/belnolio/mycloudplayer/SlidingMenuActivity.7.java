package com.belnolio.mycloudplayer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentpagers.FavoritesFragment;
import com.belnolio.mycloudplayer.fragmentpagers.RepostsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsdata.SetsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.StationInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AnimatedLinearLayoutView;
import com.belnolio.mycloudplayer.views.IconTextView;
import java.util.List;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the play queue, the sliding menus and the main fragment area. Every queue
 * edit below keeps mcpVars and the queue list adapter in step and saves the track ids.
 */
public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener, com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2, AsyncTaskListener<Boolean, String>, UpnpActionListener<Boolean,String,Integer>, XBMCTaskListener<Boolean,String,Integer> {
    public Fragment fragment;
    public boolean isLargeScreen;
    public TextView tvTrackTitleS;
    public TextView tvTrackAuthorS;
    public ImageView ivThumbS;
    public IconTextView btnShuffle;
    public IconTextView btnRepeat;
    public IconTextView btnPrev;
    private View llTrackTitleS;
    public View llWaveform;
    public TextView ibFind;
    public TextView ibDlna;
    public AnimatedLinearLayoutView llTitleV;
    public AnimatedLinearLayoutView llUndo;
    public DragSortListView mDslv;
    public SlidingMenu menu;
    public CurrentTrackAdapter adapter;
    private JSONObject removedTrack;
    private int removedPos;
    public MediaRouteButton mMediaRouteButton;
    private Timer mSeekbarTimer;
    private Handler mHandler;

    public void playLast(int pos,BaseAdapter adapter) {
        // Any change to the queue drops the shuffled order, so it has to be rebuilt from the new
        // queue.
        mcpVars.shuffledIds = null;
        mcpVars.addTrack((JSONObject) adapter.getItem(pos));
        mcpVars.saveTrackIds();
        this.adapter.data = mcpVars.getTracks();
        this.adapter.notifyDataSetChanged();
    }

    public void playNext(int pos,BaseAdapter adapter) {
        mcpVars.shuffledIds = null;
        // The slot after the current track changes here, so any next track that was already
        // prepared is no longer valid.
        mcpVars.isNextPrepared = false;
        JSONObject t = (JSONObject)adapter.getItem(pos);
        mcpVars.addTrack(mcpVars.currentTrackNo + 1,t);
        mcpVars.saveTrackIds();
        this.adapter.data = mcpVars.getTracks();
        this.adapter.notifyDataSetChanged();
    }
    public void PlayNow(int pos,BaseAdapter adapter) {
        mcpVars.shuffledIds = null;
        final boolean s = mcpVars.isShuffle;
        if(mcpVars.isShuffle) mcpVars.isShuffle = false;
        mcpVars.isNextPrepared = false;
        playNext(pos, adapter);
        hideControls(false, true, false);
        Intent i = new Intent("com.belnolio.mycloudplayer.action.SKIP");
        i.setPackage(getPackageName());
        startService(i);
        // Shuffle is switched off before the SKIP intent is sent and turned back on 1000 ms later,
        // but only if it was on at the start. Removing this delay brings shuffle back before the
        // service handles the skip.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(s) mcpVars.isShuffle = true;
            }
        },1000);
    }

    public void playAll(int pos,BaseAdapter    adapter) {
        playAll(pos,adapter,false);
    }

    public void playAll(final int pos,BaseAdapter adapter,boolean popBackStack) {
        Utilities.l("playAll");
        mcpVars.shuffledIds = null;
        mcpVars.isNextPrepared=false;
        JSONArray a = new JSONArray();
        if(adapter != null) {
            for(int i=0;i < adapter.getCount();i++) {
                // Only items that have a "stream_url" key go into the queue. The "pos" value is
                // still passed to the service exactly as given.
                if(((JSONObject)adapter.getItem(i)).has("stream_url"))
                    a.put(adapter.getItem(i));
            }
            // The loaded id is cleared so the track at "pos" does not count as already loaded.
            mcpVars.loadedTrackId = "";
            mcpVars.currentTrackNo = pos;
            mcpVars.setTracks(a);
            mcpVars.saveTrackIds();
            hideControls(false);
            this.adapter.data = a;
            this.adapter.notifyDataSetChanged();
            Intent i = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
            i.setPackage(getPackageName());
            i.putExtra("pos", pos);
            startService(i);
            if(popBackStack)
                onBackPressed();
            else
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showArtwork();
                    }
                },150);
        }
    }

    public void PlayNow(JSONObject pos) {
        mcpVars.shuffledIds = null;
        final boolean s = mcpVars.isShuffle;
        if(mcpVars.isShuffle) mcpVars.isShuffle = false;
        mcpVars.isNextPrepared = false;
        playNext(pos);
        hideControls(false, true, false);
        Intent i = new Intent("com.belnolio.mycloudplayer.action.SKIP");
        i.setPackage(getPackageName());
        startService(i);
        // Same shuffle restore as the adapter overload: off while SKIP is handled, back on after
        // 1000 ms only if it was on before.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(s) mcpVars.isShuffle = true;
            }
        },1000);
    }

    public void playNext(final JSONObject pos) {
        mcpVars.shuffledIds = null;
        try {
            mcpVars.isNextPrepared=false;
            // The track is inserted just after the current one. Any failure is printed and leaves
            // the stored queue unchanged.
            adapter.insert(pos, mcpVars.currentTrackNo + 1);
            adapter.notifyDataSetChanged();
            mcpVars.setTracks(adapter.data);
            mcpVars.saveTrackIds();
        }catch(Exception e){e.printStackTrace();}
    }
    public void playLast(final JSONObject pos) {
        mcpVars.shuffledIds = null;
        mcpVars.isNextPrepared=false;
        // The track is appended at the end of the queue. Unlike playNext, nothing here is caught.
        adapter.data.put(pos);
        adapter.notifyDataSetChanged();
        mcpVars.setTracks(adapter.data);
        mcpVars.saveTrackIds();
    }

    public void playAll(int pos,JSONArray a) {
        playAll(pos,a,false);
    }

    public void playAll(final int pos,JSONArray a,boolean popBackStack) {
        mcpVars.shuffledIds = null;
        // The queue is stored before the null check, so mcpVars holds the new tracks even when
        // there is no adapter to show them.
        mcpVars.setTracks(a);
        if(adapter != null) {
            adapter.data = a;
            adapter.notifyDataSetChanged();
            hideControls(false);
            mcpVars.loadedTrackId = "";
            mcpVars.saveTrackIds();
            mcpVars.currentTrackNo = pos;
            Intent i = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
            i.setPackage(getPackageName());
            i.putExtra("pos", pos);
            startService(i);
            if(popBackStack)
                onBackPressed();
            else
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showArtwork();
                    }
                },150);
        }
    }

    public void enqueueAll(BaseAdapter adapter) {
        mcpVars.shuffledIds = null;
        JSONArray a = mcpVars.getTracks();
        // The old length is the index of the first appended item, and the list later scrolls to
        // it. Example: with 10 tracks already queued, the new ones start at index 10.
        int pcount = a.length();
        for (int i = 0; i < adapter.getCount(); i++) {
         // Only items that have a "streamable" key are queued from an adapter. The JSONArray and
         // List overloads append every item.
         if(((JSONObject)adapter.getItem(i)).has("streamable"))
            a.put(adapter.getItem(i));
        }
        mcpVars.setTracks(a);
        mcpVars.saveTrackIds();
        if(this.adapter != null) {
            this.adapter.data = a;
            this.adapter.notifyDataSetChanged();
        }else{
            if(mDslv != null) {
                // If the list exists but has no adapter yet, one is built from the stored queue.
                this.adapter = new CurrentTrackAdapter(this, mcpVars.getTracks());
                mDslv.setAdapter(this.adapter);
            }
        }
        if(!isLargeScreen) {
            // The menu mode is set before showSecondaryMenu so that the queue panel can open on
            // small screens.
            menu.setMode(2);
            menu.showSecondaryMenu();
            mDslv.setSelection(pcount);
        }
    }

    public void enqueueAll(JSONArray adapter) {
        mcpVars.shuffledIds = null;
        JSONArray a = mcpVars.getTracks();
        int pcount = a.length();
        for (int i = 0; i < adapter.length(); i++) {
                a.put(adapter.optJSONObject(i));
        }
        mcpVars.setTracks(a);
        mcpVars.saveTrackIds();
        if(this.adapter != null) {
            this.adapter.data = a;
            this.adapter.notifyDataSetChanged();
        }else{
            if(mDslv != null) {
                this.adapter = new CurrentTrackAdapter(this, mcpVars.getTracks());
                mDslv.setAdapter(this.adapter);
            }
        }
        if(!isLargeScreen) {
            menu.setMode(2);
            menu.showSecondaryMenu();
            mDslv.setSelection(pcount);
        }
    }

    public void enqueueAll(List<JSONObject> adapter) {
        mcpVars.shuffledIds = null;
        JSONArray a = mcpVars.getTracks();
        int pcount = a.length();
        for (int i = 0; i < adapter.size(); i++) {
            a.put(adapter.get(i));
        }
        // Unlike the other overloads, this one writes to this.adapter with no null check.
        this.adapter.data = a;
        this.adapter.notifyDataSetChanged();
        mcpVars.setTracks(a);
        mcpVars.saveTrackIds();
        if(!isLargeScreen) {
            menu.setMode(2);
            menu.showSecondaryMenu();
            mDslv.setSelection(pcount);
        }
    }

    protected void stopTrickplayTimer() {
        Utilities.l("Stopped TrickPlay Timer");
        if (mSeekbarTimer != null) {
            mSeekbarTimer.cancel();
        }
    }

    protected void restartTrickplayTimer() {
        // Any running timer is cancelled first so two timers never tick at the same time.
        stopTrickplayTimer();
        mSeekbarTimer = new Timer();
        // The first tick comes after 100 ms, then one every 1000 ms, on the Timer's own thread.
        mSeekbarTimer.scheduleAtFixedRate(new SeekbarTimerTask(), 100, 1000);
        Utilities.l("Restarted TrickPlay Timer");
    }

    public void onHide() {
        // -1 and null mark that nothing can be undone.
        removedPos = -1;
        removedTrack = null;
    }
    public void doUndo(View view) {
        llUndo.hide();
        onUndo(null);
    }

    public void onUndo(Parcelable token) {
        Utilities.l("onUndoSMA");
        // Undo only runs while a removed track and its position are both held.
        if(removedPos != -1 && removedTrack != null) {
            try {
                // shift the entries after the removed slot one place to the right
                for(int i=adapter.data.length()-1;i>=removedPos;i--)
                adapter.data.put(i+1,adapter.data.optJSONObject(i));
                adapter.data.put(removedPos,removedTrack);
                mcpVars.saveTrackIds();
                mDslv.setSelection(removedPos);
                adapter.notifyDataSetChanged();
                // The state is reset after one undo, so a second undo does nothing.
                removedPos = -1;
                removedTrack = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onXBMCCallBack(final Boolean complete,final String response,final Integer int1) {
        String s_response = response;
        Utilities.l("s_response:" + s_response + ":" + int1);
        // Only callbacks with complete set to false are read. Code 5 carries the player volume in
        // "result.volume".
        if(!complete) {
            switch (int1) {
                case 5:
                    try {
                        JSONObject jData = new JSONObject(response);
                        JSONObject jResult = jData.optJSONObject("result");
                        XbmcHelper.volume = jResult.optInt("volume");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isFirstScreen() {
        // True when the back stack is empty, which means the root fragment is showing.
        return getSupportFragmentManager().getBackStackEntryCount() < 1;
    }

    public boolean isCurrentTrack() {
        Fragment f = getCurrentFragment();
        if(f instanceof TrackInfoFragment) {
            return ((TrackInfoFragment) f).isCurrentTrack;
        }
        return false;
    }

    public void btnMenuShowClick(View view) {
        if(!isFirstScreen()) {
            onBackPressed();
        }else
            menu.toggle();
    }

    @Override
    public void onBackPressed() {
        // While the showcase overlay is visible, back presses its OK button and does nothing else.
        if(mcpVars.showCaseVisible) try {
            findViewById(R.id.btnOk).performClick();
            return;
        }catch(Exception e){e.printStackTrace();}
        Utilities.l("onbackpressed");
        if(mMediaRouteButton != null)
         mMediaRouteButton.setVisibility(View.GONE);
        // LocalFragment handles back first, and the activity stays where it is if the fragment
        // consumed it.
        if(fragment != null && fragment instanceof LocalFragment && ((LocalFragment)fragment).onBackPressed()) {
            Utilities.l("BackLevel");
        }else {
            if(this instanceof MainActivity)
            mHandler.postDelayed(new Runnable() {
              public void run() {
                  try {
                  if(isCurrentTrack() || isFirstScreen()) {
                      Utilities.l("backArtwork");
                      setupArtworkUI();
                  }else
                      hideControls(true, false, false, 800);
                  }catch (Exception e){}
              }
            },400);
            super.onBackPressed();
        }
    }

    private void setupArtworkUI() {
        Utilities.l("setupArtworkUI");
        // This restores the full-screen swipe and both menus for the now-playing view.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        if(!isLargeScreen) menu.setMode(SlidingMenu.LEFT_RIGHT);
        hideControls(false, true,true);
        showPlaybackControlBtns(true);
        if (isFirstScreen()) {
            showMenuIcon(true);
            Utilities.l("showCtrls2");
        }
    }

    public Fragment getSetInfoFragment(View view,String title,String scId,String scT,String scV,String artwork,String desc,JSONObject jsonObject) {
        Bundle args = new Bundle();
        args.putString("type", scT);
        args.putString("value", scV);
        args.putString("username", scId);
        args.putString("title", title);
        args.putString("artwork", artwork);
        args.putString("description", desc);
        args.putString("padding", "1");
        // jsonObject must not be null, because its text is stored as "extra". The same holds for
        // getStationInfoFragment.
        args.putString("extra", jsonObject.toString());
        SetInfoFragment f = new SetInfoFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getStationInfoFragment(View view,String title,String scId,String scT,String scV,String artwork,String desc,JSONObject jsonObject) {
        Bundle args = new Bundle();
        args.putString("type", scT);
        args.putString("value", scV);
        args.putString("username", scId);
        args.putString("title", title);
        args.putString("artwork", artwork);
        args.putString("description", desc);
        args.putString("padding", "1");
        args.putString("extra", jsonObject.toString());
        StationInfoFragment f = new StationInfoFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getTracksFragment(View view,String title,String scT,String scV,String uname) {
        Bundle args = new Bundle();
        args.putString("type", scT);
        args.putString("value", scV);
        args.putString("username", uname);
        args.putString("title", title);
        TracksFragment f = new TracksFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getLikesFragment(View view,JSONObject jsonObject) {
        Bundle args = new Bundle();
        // optString gives an empty string for a missing key instead of throwing.
        args.putString("userId", jsonObject.optString("id"));
        args.putString("username",jsonObject.optString("username"));
        FavoritesFragment f = new FavoritesFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getRepostsFragment(View view,JSONObject jsonObject) {
        Bundle args = new Bundle();
        args.putString("userId", jsonObject.optString("id"));
        args.putString("username",jsonObject.optString("username"));
        RepostsFragment f = new RepostsFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getUsersFragment(View view,String scT,String scV,String scId) {
        Bundle args = new Bundle();
        args.putString("type", scT);
        args.putString("value", scV);
        args.putString("username", scId);
        UsersFragment f = new UsersFragment();
        f.setArguments(args);
        return f;
    }

    public Fragment getSetsFragment(View view,String scT,String scV,String scId,String scTi) {
        Bundle args = new Bundle();
        args.putString("type", scT);
        args.putString("value", scV);
        args.putString("userid", scId);
        args.putString("username", scTi);
        SetsFragment f = new SetsFragment();
        f.setArguments(args);
        return f;
    }

    public void showPlaybackControlBtns(boolean show) {
        // Visibility toggles between two sets of views: the full controls with the waveform, or
        // the mini player's title and thumbnail.
        btnPrev.setVisibility(show?View.VISIBLE:View.GONE);
        btnShuffle.setVisibility(show?View.VISIBLE:View.GONE);
        btnRepeat.setVisibility(show?View.VISIBLE:View.GONE);
        llTrackTitleS.setVisibility(show?View.GONE:View.VISIBLE);
        ivThumbS.setVisibility(show?View.GONE:View.VISIBLE);
        llWaveform.setVisibility(show?View.VISIBLE:View.GONE);
    }

    private void setMiniPlayerValues() {
        if(ivThumbS != null) {
            // A recycled bitmap cannot be drawn, so the thumbnail is cleared instead.
            if (mcpVars.currentArtwork != null && !mcpVars.currentArtwork.isRecycled())
                ivThumbS.setImageBitmap(mcpVars.currentArtwork);
            else
                ivThumbS.setImageDrawable(null);
            JSONObject track = mcpVars.getCurrentTrack();
            String user = Sc.getUserDisplayText(track);
            tvTrackTitleS.setText(Sc.getTrackTitleText(track));
            // With no author line, the title may use two lines.
            if (user.length() > 0) {
                tvTrackTitleS.setMaxLines(1);
                tvTrackAuthorS.setText(user);
                tvTrackAuthorS.setVisibility(View.VISIBLE);
            } else {
                tvTrackTitleS.setMaxLines(2);
                tvTrackAuthorS.setVisibility(View.GONE);
            }
        }
    }

    public Fragment getCurrentTrackInfoFragment() {
        return getTrackInfoFragment(mcpVars.getCurrentTrack());
    }

    public void addFirstFragment() {
        // The whole back stack is popped, including the first entry, so this fragment becomes the
        // only one showing.
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment = getCurrentTrackInfoFragment();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is added without addToBackStack, so back from it is not handled as a
        // fragment pop.
        ft.add(R.id.fragMain, fragment, "now_playing");
        ft.commit();
    }

    public void showArtwork() {
        showFragment(getTrackInfoFragment(mcpVars.getCurrentTrack()));
        // This delay of 100 ms is counted from now, while showFragment itself waits 150 ms before
        // committing.
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
              setupArtworkUI();
          }
        }, 100);
    }

    public void showFragment(final Fragment fragment) {
        // The transaction is committed 150 ms later on the handler, not right away.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFragment(fragment, null, "");
            }
        }, 150);
    }

    public void showFragment(Fragment fragment,View view,String session_id) {
        try {
            this.fragment = fragment;
            llTitleV.show();
            showMenuIcon(false);
            fragment.setRetainInstance(true);
            // setElevation only exists from API 21.
            if (Build.VERSION.SDK_INT >= 21)
                ((View)findViewById(R.id.llTitleBackFill).getParent()).setElevation(Utilities.dpToPixel(8,this));
            // SlidingFragment pages hide the search, DLNA and cast buttons.
            if(fragment instanceof SlidingFragment) {
                Utilities.hide(null, 0, ibFind, ibDlna);
                if (mMediaRouteButton != null)
                    Utilities.hide(null, 0, mMediaRouteButton);
            }
            if (fragment instanceof TracksFragment || fragment instanceof UsersFragment || fragment instanceof SetsFragment)
                fragment.getArguments().putString("padding", "1");
            if(mcpVars.enableChromeCast) {
                if (mMediaRouteButton != null)
                    mMediaRouteButton.setVisibility(View.GONE);
            }
            this.fragment.setAllowEnterTransitionOverlap(true);
            this.fragment.setAllowReturnTransitionOverlap(true);
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.in_animation_right, R.anim.out_animation_left,
                    R.anim.in_animation_left, R.anim.out_animation_right);
            fragment.setAllowReturnTransitionOverlap(true);
            String flabel = null;
            if (fragment.getArguments() != null)
                flabel = fragment.getArguments().getString("title");
            ft.replace(R.id.fragMain, this.fragment, flabel);
            // The back stack entry is named by the "title" argument, or by the class name when
            // there are no arguments.
            ft.addToBackStack((fragment.getArguments() != null) ? fragment.getArguments().getString("title") : fragment.getClass().getName());
            ft.commit();

            // Every fragment except the track info view hides the controls. The buttons switch to
            // the mini player 300 ms later.
            if (!(fragment instanceof TrackInfoFragment)) {
                hideControls(true,false,false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlaybackControlBtns(false);
                    }
                },300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Fragment getUserInfoFragment(String permalink,JSONObject jsonObject) {
        Bundle args = new Bundle();
        args.putString("upermalink", permalink);
        // The user JSON is optional. Without it, only the permalink is passed.
        if(jsonObject != null) args.putString("user", jsonObject.toString());
        Fragment f = new UserInfoFragment();
        f.setArguments(args);
        return f;
    }

}
