/*
 * Shows a user's profile page and refreshes it in up to three rendering passes as more data
 * arrives. A user JSON passed in the arguments is drawn at once (pass 1). GetUser then replaces it
 * using the "upermalink" argument (pass 2), and on success starts GetUserExtra, which fills
 * playlists, webprofiles and isMcpUser (pass 3). The avatar load chains into a theme colour and
 * then a visuals banner. Clicks go through one onClick switch that opens other fragments, toggles
 * following with ToggleFollow, posts a message, or opens a web-profile URL.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.ScrollViewFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.MenuItemView;
import com.belnolio.mycloudplayer.views.ObservableScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields v, activity, paraImg and artworkUrl used throughout are not declared here, so they
 * are inherited from ScrollViewFragment.
 */
public class UserInfoFragment extends ScrollViewFragment implements View.OnClickListener {

    /**
     * Count buttons: setupUserUI fills or hides each through Utils.setTextViewValueOrHide, and
     * onClick routes their taps by view id.
     */
    public View btnTracks;
    public View btnFavorites;
    public View btnReposts;
    public View btnFollowers;
    public View btnFollowings;
    public View btnPlaylists;
    public View btnSets;
    public View btnComments;

    /**
     * Square crop of the visuals banner; loadParaImage hides it, and loadVisuals shows it again
     * only when a visual URL is found.
     */
    public ImageView paraVisImg;
    /**
     * Null until GetUserExtra runs; setupUserUI treats null as zero playlists, both for the count
     * and for the charts-button rule.
     */
    public JSONArray playlists;
    /**
     * Null until GetUserExtra runs, so only pass 3 can add rows beyond the fixed SoundCloud entry.
     */
    public JSONArray webprofiles;
    /**
     * Cleared inside loadParaImage before the request starts, so later passes that test it do not
     * request the avatar again.
     */
    public boolean imageNotSet=true;
    /**
     * Set in GetUserExtra; when true, the charts button is shown even for a viewer who is not
     * logged in.
     */
    public boolean isMcpUser=false;

    /**
     * Shared by every task, handler and pass; read mostly through optString/optInt, so missing
     * keys give "" or 0 instead of throwing.
     */
    public JSONObject user;
    /**
     * Kept in a field so the OK listener in onWriteMsgClick can look up edtMessage on the dialog
     * after it was built.
     */
    public AlertDialog commentDialog;

    public AdView adViewBanner;
    /**
     * Ensures loadAd is issued only once per fragment instance, even if setAdView runs again.
     */
    public boolean adSet=false;


    /**
     * Order matters: views and listeners are wired first, so setupUserUI(1) finds them when it
     * renders the argument JSON before any network task starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_user_info, container, false);
        onCreateViewMine(v);
        paraVisImg=(ImageView)v.findViewById(R.id.paraVisImg);
        setTitle(R.string.user_info);

        btnTracks=v.findViewById(R.id.btnTracks);
        btnFavorites=v.findViewById(R.id.btnFavorites);
        btnReposts=v.findViewById(R.id.btnReposts);
        btnFollowers=v.findViewById(R.id.btnFollowers);
        btnFollowings=v.findViewById(R.id.btnFollowings);
        btnPlaylists=v.findViewById(R.id.btnPlaylists);
        btnSets=v.findViewById(R.id.btnSets);
        btnComments=v.findViewById(R.id.btnComments);

        mcpVars.setShadowTrans(v.findViewById(R.id.shadowTitle));


        v.findViewById(R.id.btnStation).setOnClickListener(this);
        v.findViewById(R.id.btnWriteMsg).setOnClickListener(this);
        v.findViewById(R.id.btnCharts).setOnClickListener(this);

        btnTracks.setOnClickListener(this);
        btnFavorites.setOnClickListener(this);
        btnReposts.setOnClickListener(this);
        btnFollowers.setOnClickListener(this);
        btnFollowings.setOnClickListener(this);
        btnSets.setOnClickListener(this);
        btnPlaylists.setOnClickListener(this);
        btnComments.setOnClickListener(this);
        v.findViewById(R.id.llFollow).setOnClickListener(this);
        // The title row's children start hidden.
        hideAllChildren((ViewGroup) v.findViewById(R.id.llDetailsTitle));
        // In flat mode the header text is set to white with alpha 0xee; setThemeColor applies the
        // same colours again after a theme colour is chosen.
        if(mcpVars.isFlat){
            ((TextView)v.findViewById(R.id.tvFullName)).setTextColor(0xeeffffff);
            ((TextView)v.findViewById(R.id.tvUserName)).setTextColor(0xeeffffff);
            ((TextView)v.findViewById(R.id.tvAddress)).setTextColor(0xeeffffff);
        }
        // getArguments() must be non-null here; a bad "user" string is only printed, leaving user
        // as it was and skipping pass 1.
        if(getArguments().containsKey("user")){
            try {
                user=new JSONObject(getArguments().getString("user"));
                setupUserUI(1);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        // Starts the GetUser → GetUserExtra chain; the ad banner is set up while it runs.
        new GetUser().execute();
        setAdView();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs off the UI thread and replaces user with the result of Sc.getUser when an "upermalink"
     * argument exists. When Luser._followers is still null it also calls Luser.getFollowers(). Any
     * exception returns false, which skips pass 2 and never starts GetUserExtra.
     */
    public class GetUser extends AsyncTask<String, Void, Boolean> {

        @Override
        public Boolean doInBackground(String... strings) {
            try{
                if(getArguments().containsKey("upermalink"))user=Sc.getUser(getArguments().getString("upermalink"));

                if(Luser._followers==null) {
                    Luser.getFollowers();
                }
                return true;
            }catch(Exception e){
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // GetUserExtra starts only after pass 2, so it reads the id of the refreshed user
            // object.
            if(success) {
                setupUserUI(2);
                new GetUserExtra().execute();
            }
        }
    }

    /**
     * Reads user's "id" and the "upermalink" argument, then assigns playlists, webprofiles and
     * isMcpUser from the background thread. onPostExecute runs on the UI thread after
     * doInBackground, so setupUserUI(3) sees all three.
     */
    public class GetUserExtra extends AsyncTask<String, Void, Boolean> {

        @Override
        public Boolean doInBackground(String... strings) {
            try{
                JSONObject mcpUser=Sc.getMCPUser(user.optString("id"));
                playlists=Sc.getAllPlayListsJson(activity, getArguments().getString("upermalink"),false);
                webprofiles=Sc.getWebProfiles(user.optString("id"));
                // True only when a non-null result carries a "username" key.
                isMcpUser= mcpUser!=null&&mcpUser.has("username");
                if(Luser._followers==null) {
                    Luser.getFollowers();
                }
                return true;
            }catch(Exception e){
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {

            if(success) {
                setupUserUI(3);
            }
        }
    }



    /**
     * Takes the user id as strings[0] and the username as strings[1]. The returned "0" is ignored;
     * onPostExecute relies only on the following flag.
     */
    private class ToggleFollow extends AsyncTask<String, Void, String> {
        public String userId;
        public String username;
        public boolean following=false;
        @Override
        public String doInBackground(String... strings) {
            userId=strings[0];
            username=strings[1];
            // following holds the new state: for id "42" not in Luser.getFollowings() it becomes
            // true, Sc.toggleFollow("42", true) is called, and the button then reads unfollow.
            following=!Luser.getFollowings().contains(userId);
            Sc.toggleFollow(userId, following);
            return "0";
        }

        @Override
        public void onPostExecute(String s) {
            // Wrapped so that a failure in a view lookup or in getString after the fragment has
            // left its activity is only printed.
            try{
                if(following){
                    ((TextView)v.findViewById(R.id.btnFollow)).setText(R.string.unfollow);
                    Toast.makeText(activity, String.format(getString(R.string.toast_add_follow),username),Toast.LENGTH_LONG).show();
                    ((TextView)v.findViewById(R.id.ic_follow)).setText(R.string.ic_minus);
                }else{
                    Toast.makeText(activity, String.format(getString(R.string.toast_remove_follow),username),Toast.LENGTH_LONG).show();
                    ((TextView)v.findViewById(R.id.btnFollow)).setText(R.string.follow);
                    ((TextView)v.findViewById(R.id.ic_follow)).setText(R.string.ic_plus);
                }
            }catch(Exception e){
                e.printStackTrace();
            }


        }
    }





    /**
     * Each navigation handler passes fields of user to a factory method on activity and shows the
     * fragment it returns.
     */
    private void onBtnRepostsClick(View v) {
        activity.showFragment(activity.getRepostsFragment(v, user ));
    }
    private void onBtnTracksClick(View v) {
        activity.showFragment(activity.getTracksFragment(v,user.optString("username") + " "+getString(R.string.tracks),"tracks",user.optString("id"),user.optString("username")));
    }
    private void onBtnPlaylistsClick(View v) {
        // Same factory as onBtnSetsClick; the two differ only in the "playlists" versus "sets"
        // type string.
        activity.showFragment(activity.getSetsFragment(v,"playlists",user.optString("permalink"),user.optString("id"),user.optString("username")));
    }
    private void onBtnSetsClick(View v) {
        activity.showFragment(activity.getSetsFragment(v,"sets",user.optString("permalink"),user.optString("id"),user.optString("username")));
    }


    private void onBtnFavoritesClick(View v) {
        activity.showFragment(activity.getLikesFragment(v, user ));
    }
    private void onBtnFollowingsClick(View v) {
        activity.showFragment(activity.getUsersFragment(v,"following",user.optString("id"),user.optString("username")));
    }
    private void onBtnFollowersClick(View v) {
        activity.showFragment(activity.getUsersFragment(v,"followers",user.optString("id"),user.optString("username")));
    }
    private void onBtnCommentsClick(View v){
        activity.showFragment(activity.getCommentsUserFragment(user.optString("id")));
    }
    /**
     * Decides with the same Luser.getFollowings() check that ToggleFollow uses: unfollowing asks
     * for confirmation first, while following starts at once.
     */
    private void onBtnFollowClick(View v) {
        if(Luser.getFollowings().contains(user.optString("id"))){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            new ToggleFollow().execute(user.optString("id"),user.optString("username"));
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.stop_following) + " " + user.optString("username"))
                    .setMessage(getString(R.string.are_you_sure)).setPositiveButton(android.R.string.yes, dialogClickListener)
                    .setNegativeButton(android.R.string.no, dialogClickListener).show();
        }else {
            //start follow
            new ToggleFollow().execute(user.optString("id"),user.optString("username"));

        }
    }
    private void onBtnChartsClick(View v) {
        activity.showFragment(activity.getChartsFragment(user.optString("permalink"),user.optString("username")));
    }

    /**
     * Builds the station id from a fixed prefix and the user id, e.g. id 123 gives
     * "soundcloud:artist-stations:123". The avatar URL has "large" replaced by "t500x500".
     */
    private void onStationClick(View v){
        String newStationId = "soundcloud:artist-stations:" + user.optString("id");
        activity.showFragment(activity.getStationInfoFragment(v,
                activity.getResources().getString(R.string.station),
                user.optString("username"),
                "station",
                newStationId,
                user.optString("avatar_url").replace("large", "t500x500"),
                "",makeStationFromUser(user, newStationId)));
    }

    //create a fake station based on this artist, so it can be sent to services and fragments
    private JSONObject makeStationFromUser(JSONObject user, String newStationId){
        // artwork and id repeat the values passed to getStationInfoFragment, and track_count is an
        // empty string. On JSONException the partly filled object is still returned.
        JSONObject station=new JSONObject();
        try{
            station.put("artwork",user.optString("avatar_url").replace("large", "t500x500"));
            station.put("title",user.optString("username"));
            station.put("guid",newStationId);
            station.put("id",newStationId);
            station.put("track_count","");
            station.put("kind","station");
            station.put("user",user);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return station;
    }


    /**
     * Reuses the new_comment_dialog layout. The timed-comment checkbox lookup and the hint change
     * come after show(), when the dialog's content is in place.
     */
    private void onWriteMsgClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.new_comment_dialog, null))
                .setTitle(getString(R.string.write_message))
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the text when OK is pressed; an empty message is posted as is.
                        String message=((EditText)commentDialog.findViewById(R.id.edtMessage)).getText().toString();
                        postMessage(user.optString("id"), message);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        commentDialog=builder.create();

        commentDialog.show();
        commentDialog.findViewById(R.id.cbTimedComment).setVisibility(View.GONE);
        ((EditText)commentDialog.findViewById(R.id.edtMessage)).setHint("");


    }

    // sends a private message to the given user through the SoundCloud conversations API
    private void postMessage(String userId, String message){
        try{
            // The URL is built from the logged-in id (Luser.getId()) and the recipient id, then
            // passed through Sc.formatScUrl before posting.
            String url = "https://api-v2.soundcloud.com/users/" + Luser.getId() + "/conversations/" + userId;
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("contents", message);
            // The message travels as a single "contents" parameter.
            RequestParams params = new RequestParams(paramMap);
            String scUrl = Sc.formatScUrl(url);
            new AsyncHttpClient().post(scUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure toast shows the status code and body, e.g. "403:…".
                    Toast.makeText(activity, statusCode + ":" + responseString, Toast.LENGTH_SHORT).show();
                    Utils.l(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Toast.makeText(activity, "Success", Toast.LENGTH_SHORT).show();
                    Utils.l(responseString);
                }
            });
        }catch(Exception e){
        }
    }

    /**
     * The view's tag must hold the URL that getWebProfileView stored; a null tag throws here.
     */
    private void openUrl(View view){
        startActivity(new Intent(Intent.ACTION_VIEW,(Uri.parse(view.getTag().toString()))));
    }
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.llFollow: onBtnFollowClick(v); break;
            case R.id.btnTracks: onBtnTracksClick(v); break;
            case R.id.btnPlaylists: onBtnPlaylistsClick(v); break;
            case R.id.btnSets: onBtnSetsClick(v); break;
            case R.id.btnStation: onStationClick(v); break;
            case R.id.btnFavorites: onBtnFavoritesClick(v); break;
            case R.id.btnReposts: onBtnRepostsClick(v); break;
            case R.id.btnFollowers: onBtnFollowersClick(v); break;
            case R.id.btnFollowings: onBtnFollowingsClick(v); break;
            case R.id.btnComments: onBtnCommentsClick(v); break;
            case R.id.btnWriteMsg: onWriteMsgClick(v); break;
            case R.id.btnCharts: onBtnChartsClick(v); break;
            default:{
                if(v instanceof MenuItemView){
                    openUrl(v);
                }
            }
        }
    }

    /**
     * Requests the enlarged avatar into paraImg and records it in artworkUrl. imageNotSet is
     * cleared before the request, so a failed load is not retried. On success the theme colour is
     * chosen and loadVisuals starts; onError does nothing, so then neither happens.
     */
    private void loadParaImage() {
        String stringUrl = user.optString("avatar_url").replace("large", "t500x500");
        paraVisImg.setVisibility(View.GONE);
        imageNotSet=false;
        artworkUrl=stringUrl;
        Picasso.with(activity).load(stringUrl).into(paraImg, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                Bitmap tempBitmap = ((BitmapDrawable) paraImg.getDrawable()).getBitmap();
                // Palette works on a mutable RGB_565 copy of the shown bitmap.
                tempBitmap = tempBitmap.copy(Bitmap.Config.RGB_565, true);
                try {
                    paraImg.setVisibility(View.VISIBLE);
                    if(mcpVars.AutoColorEnabled){
                        // Palette generation is asynchronous with at most 16 colours, so
                        // setThemeColor may run after loadVisuals has already started.
                        Palette.from(tempBitmap).maximumColorCount(16).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                int c = Utils.getVibrantColor(activity,(activity.isHoloDark || mcpVars.isFlat), palette);
                                setThemeColor(c);

                            }
                        });
                    }  else{
                        // With auto colour off, the fixed mcpVars.ColorTheme is applied instead.
                        int c = mcpVars.ColorTheme;
                        setThemeColor(c);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                loadVisuals();
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a local one
     * could be collected before the bitmap arrives. The full bitmap goes to visImg, and a crop
     * sized height by height goes to paraVisImg (e.g. 260×260 for a 1240×260 image).
     */
    public Target visTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ((ImageView)v.findViewById(R.id.visImg)).setImageBitmap(bitmap);
            paraVisImg.setImageBitmap(Utils.scaleCenterCrop(bitmap, bitmap.getHeight(), bitmap.getHeight()));
        }
        @Override
        public void onBitmapFailed(Drawable drawable) {
        }
        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };


    private void loadVisuals() {
        // The user id is read with optInt, so a missing id yields the URN suffix 0.
        String mUrl = "https://visuals.soundcloud.com/visuals?urn=soundcloud%3Ausers%3A" + user.optInt("id") ;
        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.get(Sc.formatScUrl(mUrl), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    JSONObject visualsObj = data.optJSONObject("visuals");
                    // Only the entry under key "0" is used. When it lacks visual_url, both visual
                    // views keep their earlier visibility.
                    if(visualsObj==null)return;
                    JSONObject firstVisual = visualsObj.optJSONObject("0");
                    if(firstVisual!=null&&firstVisual.has("visual_url")){
                        String visualUrl=firstVisual.optString("visual_url");
                        Utils.l("visuals"+visualsObj.toString());
                        paraVisImg.setVisibility(View.VISIBLE);
                        v.findViewById(R.id.visImg).setVisibility(View.VISIBLE);
                        Picasso.with(getActivity()).load(visualUrl).into(visTarget);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The base handler is called after the banner logic, including when it returned
                // early.
                super.onSuccess(statusCode, headers, data);
            }

        });
    }

    /**
     * The icon comes from the first keyword found, in a fixed order, in the lower-cased title.
     * "Last.fm" hits "last", "SoundCloud on Twitter" hits "soundcloud" first, and unmatched titles
     * get the globe. The row's tag holds the URL for openUrl.
     */
    private View getWebProfileView(String title, String url, LinearLayout llWebProfiles){
        MenuItemView m = new MenuItemView(llWebProfiles.getContext(),null);
        Locale locale = Locale.getDefault();
        m.setValues(title,0, title.toLowerCase(locale).contains("soundcloud")? R.string.ic_soundcloud :
                (title.toLowerCase(locale).contains("twitter")? R.string.ic_twitter :
                (title.toLowerCase(locale).contains("google")? R.string.ic_moments :
                (title.toLowerCase(locale).contains("youtube")? R.string.ic_youtube :
                (title.toLowerCase(locale).contains("spotify")? R.string.ic_spotify :
                (title.toLowerCase(locale).contains("tumblr")? R.string.ic_tumblr :
                (title.toLowerCase(locale).contains("hypem")? R.string.ic_hypem :
                (title.toLowerCase(locale).contains("facebook")? R.string.ic_facebook :
                (title.toLowerCase(locale).contains("last")? R.string.ic_lastfm :
                (title.toLowerCase(locale).contains("wordpress")? R.string.ic_wordpress :  R.string.ic_globe))))))))),true);
        m.setOnClickListener(this);
        m.setTag(url);

        return m;
    }

    /**
     * pass is 1 for argument data, 2 after GetUser and 3 after GetUserExtra. It returns early when
     * user has no username, the fragment is not visible to the user, or the layout lacks
     * tvUserName. Errors after the avatar step are only printed.
     */
    private void setupUserUI(int pass){
        // The avatar step runs before the username check, so it can start even for incomplete
        // data.
        if(imageNotSet&&user.has("avatar_url")){
            loadParaImage();
        }
        if (!user.has("username"))return;

        try{
            if(!getUserVisibleHint()) return;
            if(v.findViewById(R.id.tvUserName)==null) return;

            ((TextView)v.findViewById(R.id.tvUserName)).setText(user.optString("username"));
            ((TextView)v.findViewById(R.id.tvFullName)).setText(user.optString("full_name"));
            Utils.l("setUserUI");



            String address="";
            // "null" is rejected as well as "", since a JSON null reads back that way. City
            // "Berlin" and country "Germany" give "Berlin, Germany"; only a country gives
            // "Germany".
            if(user.optString("city").length()>0&&!user.optString("city").equals("null"))address=user.optString("city");
            if(user.optString("country").length()>0&&!user.optString("country").equals("null"))address+=(address.length()>0?", ":"")+user.optString("country");
            // With a blank full name the address goes into tvFullName, and tvAddress is left
            // unchanged.
            if(user.optString("full_name").trim().length()>0) ((TextView)v.findViewById(R.id.tvAddress)).setText(address);
            else ((TextView)v.findViewById(R.id.tvFullName)).setText(address);
            TextView tvDescription = (TextView) v.findViewById(R.id.tvUserDescr);
            String _description= user.optString("description");
            if(_description.equals("null"))_description="";

            LinearLayout llWebProfiles = (LinearLayout)v.findViewById(R.id.llWebProfiles);
            // Cleared because this runs once per pass; the SoundCloud row is always added first.
            llWebProfiles.removeAllViews();
            llWebProfiles.addView(getWebProfileView("Soundcloud", user.optString("permalink_url"), llWebProfiles));

            if(webprofiles!=null&&webprofiles.length()>0){
                for (int i = 0; i < webprofiles.length(); i++) {
                    try {
                        if (webprofiles.getJSONObject(i).optString("title").length() > 0 && !webprofiles.getJSONObject(i).optString("title").equals("null")) {
                            llWebProfiles.addView(getWebProfileView(webprofiles.getJSONObject(i).optString("title"), webprofiles.getJSONObject(i).optString("url"), llWebProfiles));
                        } else{
                            // Without a usable title the service name is used, with underscores
                            // turned into spaces and the first letter capitalised: "last_fm"
                            // becomes "Last fm".
                            StringBuilder s = new StringBuilder(webprofiles.getJSONObject(i).optString("service").replace("_", " "));
                            s.setCharAt(0, Character.toUpperCase(s.charAt(0)));
                            llWebProfiles.addView(getWebProfileView(s.toString(), webprofiles.getJSONObject(i).optString("url"), llWebProfiles));
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            // The plan line is appended whenever a description exists or a "plan" key is present.
            // A description containing "<" is rendered as HTML with <br/> breaks; otherwise plain
            // newlines are used before Linkify marks the web URLs.
            String plan = getString(R.string.soundcloud_subscription) + ": " + user.optString("plan");
            if(_description.length()>0||user.has("plan")){
                if(_description.contains("<")){
                    tvDescription.setText(Html.fromHtml(_description+"<br/><br/>" + plan));
                }else{
                    tvDescription.setText(_description+"\n\n" + plan);
                }

                tvDescription.clearFocus();
                Linkify.addLinks(tvDescription, Linkify.WEB_URLS);
                tvDescription.setTextIsSelectable(true);
                tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The condition holds for every pass this class uses (1, 2 and 3). The playlist count
            // stays 0 until playlists arrives, and btnSets changes only when "playlist_count" is
            // present.
            if (pass==0||pass==3||pass>0){
                Utils.setTextViewValueOrHide(btnTracks, user.optInt("track_count"));
                Utils.setTextViewValueOrHide(btnFavorites, user.optInt("public_favorites_count"));
                Utils.setTextViewValueOrHide(btnReposts, user.optInt("reposts_count"));
                Utils.setTextViewValueOrHide(btnFollowers, user.optInt("followers_count"));
                Utils.setTextViewValueOrHide(btnFollowings, user.optInt("followings_count"));
                Utils.setTextViewValueOrHide(btnPlaylists, playlists != null ? playlists.length() : 0);
                if (user.has("playlist_count"))
                    Utils.setTextViewValueOrHide(btnSets, user.optInt("playlist_count"));
                Utils.setTextViewValueOrHide(btnComments, user.optInt("comments_count"));

                // The charts button is only ever made visible here, never hidden again.
                if((Luser.isLoggedIn() && playlists!=null && playlists.length()>0) || isMcpUser)
                    v.findViewById(R.id.btnCharts).setVisibility(View.VISIBLE);

            }
            // Pass 1 requests the avatar again even when the first step of this method already
            // did.
            if(pass==1||imageNotSet){
                loadParaImage();
            }
            // The follow and message controls appear only for a logged-in viewer on another user's
            // page. The label is unfollow when already following, follow back when that user is in
            // Luser.getFollowers(), and follow otherwise.
            if(Luser.isLoggedIn()&&!user.optString("id").equals(Luser.getId())){
                ((View)v.findViewById(R.id.llFollow)).setVisibility(View.VISIBLE);
                ((View)v.findViewById(R.id.btnWriteMsg)).setVisibility(View.VISIBLE);
                if(Luser.getFollowings().contains(user.optString("id"))){
                    ((TextView)v.findViewById(R.id.btnFollow)).setText(R.string.unfollow);
                    ((TextView)v.findViewById(R.id.ic_follow)).setText(R.string.ic_minus);
                }else{
                    if(Luser.getFollowers().contains(user.optString("id")))
                        ((TextView)v.findViewById(R.id.btnFollow)).setText(R.string.follow_back);
                    else ((TextView)v.findViewById(R.id.btnFollow)).setText(R.string.follow);
                    ((TextView)v.findViewById(R.id.ic_follow)).setText(R.string.ic_plus);
                }
            }
            // The controls are hidden only when the content can scroll.
            if(!canScroll()) {
                activity.hideControls(false);

            } else {
                activity.hideControls(true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        super.onScrollChanged(scrollView, x,y,oldx,oldy);

    }

    /**
     * When ads are off, the banner is hidden and nothing is requested. Otherwise the request is
     * made once (guarded by adSet) and the banner is made visible on each call.
     */
    private void setAdView() {
        adViewBanner=(AdView)v.findViewById(R.id.adViewBanner);
        if (!mcpVars.showAds()){
            if(adViewBanner!=null) adViewBanner.setVisibility(View.GONE);
            return;
        }
        Utils.l("setAdView");
        AdRequest adRe = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        if( adViewBanner!=null ){
            if(!adSet) {
                adViewBanner.loadAd(adRe);
                adSet = true;
            }
            adViewBanner.setVisibility(View.VISIBLE);
        }
    }




    /**
     * Applies the chosen colour to the title gradient and the whole app; in flat mode the header
     * text is set to white again.
     */
    private void setThemeColor(int c){
        setTitleGradient((ViewGroup) v.findViewById(R.id.llDetailsTitle), c);
        activity.setAppColor(c);
        if(mcpVars.isFlat){
            ((TextView)v.findViewById(R.id.tvUserName)).setTextColor(0xeeffffff);

            ((TextView)v.findViewById(R.id.tvFullName)).setTextColor(0xeeffffff);
            ((TextView)v.findViewById(R.id.tvAddress)).setTextColor(0xeeffffff);
        }
    }

}
