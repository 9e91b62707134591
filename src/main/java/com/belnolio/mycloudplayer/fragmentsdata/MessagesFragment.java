/*
 * Shows either the logged-in user's list of conversations or, when the arguments carry a "msg"
 * JSON string, the messages of that one conversation. getData builds the API URL from the user id
 * and the optional "msg", fetches JSON asynchronously and passes the response to bindData for the
 * list or to bindConversation for a thread. Each binder rebuilds the messages list and a
 * CommentsAdapter. A tapped conversation opens a new instance of this fragment with that row as
 * "msg". In thread mode the floating button opens a dialog whose text postMessage sends, and the
 * thread is then reloaded. The swipe spinner is switched on before each request and off on success
 * or, through RefreshHandler, on failure.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.CommentsAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.IconTextView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends SlidingFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Item ids for the context menu. onCreateContextMenu adds them and onContextItemSelected
     * dispatches on them.
     */
    public static final int MENU_ITEM_PLAY_NEXT = 10;
    public static final int MENU_ITEM_ADD_TO_CURRENT_PLAYLIST = 11;
    public static final int MENU_ITEM_PLAY_ALL = 12;
    public static final int MENU_ITEM_PLAY_NOW= 16;
    public static final int MENU_ITEM_DELETE = 17;
	public FloatingActionButton mFab;
    public FloatingActionsMenu fam_m;
    public View fam;
    public CommentsAdapter adapter;
    public int totalItemCount;
    public LinearLayoutManager mLayoutManager;
    public TextView tv;
    public IconTextView tvRead;
    public RecyclerView gv;
    public boolean flag_loading;
    public int pastVisiblesItems;
    public int visibleItemCount;
    /**
     * The first visible position seen by the previous scroll callback. Comparing the new position
     * with it gives the scroll direction.
     */
    public int myLastVisiblePos = 0;
    public boolean no_more_results = false;
    public int index = -1;
    public int top;
    /**
     * The rows now bound. Each bind replaces this list and hands it to a new adapter, so
     * onItemClick positions index the same rows the adapter shows.
     */
    public ArrayList<JSONObject> messages;
    public Animation in;
    public Animation out;
	/**
	 * The row and position recorded when the context menu is built. A later menu selection reuses
	 * them when it gets no menu info of its own.
	 */
	public JSONObject selected;
	public int selectedIndex;
    public SwipeRefreshLayout swipeLayout;
	/**
	 * Kept in a field so the OK listener can read the EditText of the dialog that was actually
	 * shown.
	 */
	public AlertDialog commentDialog;

    public MessagesFragment(){
    	top = 0;
    }

    /**
     * Builds and shows the message-writing dialog from the new_comment_dialog layout. The
     * timed-comment checkbox is hidden because it has no use here.
     */
    private void CreateWriteMessageDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setView(activity.getLayoutInflater().inflate(R.layout.new_comment_dialog, null))
    	.setTitle(getString(R.string.write_message))
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// commentDialog is assigned below, before the dialog is shown, so it is set by the
				// time OK can be pressed.
				String msg = ((EditText)commentDialog.findViewById(R.id.edtMessage)).getText().toString();
				try {
					// The "msg" argument is parsed again to find the conversation. The button that
					// opens this dialog is visible only when "msg" exists. A parse failure is only
					// logged, and nothing is sent.
					postMessage(new JSONObject(getArguments().getString("msg", null)), msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null);
    	commentDialog = builder.create();
    	commentDialog.show();
    	// These lookups come after show(), once the dialog's layout has been installed.
    	commentDialog.findViewById(R.id.cbTimedComment).setVisibility(View.GONE);
    	((EditText)commentDialog.findViewById(R.id.edtMessage)).setHint("");
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// When the menu info is null, selected and selectedIndex keep the values that
		// onCreateContextMenu stored.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		 try{
			if (info!=null) {
	            selectedIndex = info.position;
	            selected = adapter.data.get(selectedIndex);
	        }
			
			switch (item.getItemId()){
				case MENU_ITEM_PLAY_ALL:
				    PlayAll(selectedIndex);
					return true;
				case MENU_ITEM_PLAY_NOW:
					PlayNow(selected, selectedIndex);
					return true;
				case MENU_ITEM_PLAY_NEXT:
					PlayNext(selected, selectedIndex);
					return true;
				case MENU_ITEM_ADD_TO_CURRENT_PLAYLIST:
					PlayLast(selected, selectedIndex);
					return true;
				case MENU_ITEM_DELETE:
					JSONObject comment = null;
					comment = selected;
					// Deletes through Sc using the row's track id and the row's own id. It then
					// drops the bound rows and reloads the same mode, thread or list, that this
					// fragment shows.
					Sc.removeComment(comment.getJSONObject("track").getString("id"), comment.optString("id"));
					messages = new ArrayList<JSONObject>();
					if (getArguments()!=null && getArguments().containsKey("msg")){
						getData(getArguments().getString("msg"));
					}else{
						getData(null);
					}
					return true;
			}
		 } catch(JSONException ex){
			 ex.printStackTrace();
		 }
		// Returns true for every item, including unknown ids and JSON failures, so the event
		// always counts as handled here.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		try{
	        if (info!=null) {
	            selectedIndex = info.position;
	            selected = adapter.data.get(selectedIndex);
	        }
			// Any exception, such as selected being null, is swallowed, which can leave the menu
			// partly built.
			menu.setHeaderTitle(selected.getJSONObject("user").getString("username"));
			// Delete is offered only when a user is logged in and the row's user id equals that
			// user's id.
			if (Luser.isLoggedIn() && selected.getJSONObject("user").optString("id").equals(Luser.getId()))
				menu.add(0, MENU_ITEM_DELETE, 0, getString(R.string.menu_item_delete_comment));
			menu.add(0, MENU_ITEM_PLAY_ALL, 0, getString(R.string.menu_item_play_all));
			menu.add(0, MENU_ITEM_PLAY_NOW, 0, getString(R.string.menu_item_play_now));
			// Play-next and add-to-playlist appear only when the current track list is non-empty.
			if (mcpVars.getTracks().length()>0){
				menu.add(0, MENU_ITEM_PLAY_NEXT, 0, getString(R.string.menu_item_play_next));
				menu.add(0, MENU_ITEM_ADD_TO_CURRENT_PLAYLIST, 0, getString(R.string.menu_item_add_to_current_playlist));
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Collects each row's "track" object into a queue and starts the two-argument PlayAll at
	 * position 0. List.contains compares JSONObjects by identity because JSONObject does not
	 * override equals. So a track is skipped only when the same object instance already appears:
	 * rows A, B, A give [A, B].
	 */
	private void PlayAll (int index){
		JSONArray sets = new JSONArray();
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (int i=0; i<adapter.data.size(); i++){
			try {
					if (!l.contains(adapter.data.get(i).getJSONObject("track"))){
						l.add(adapter.data.get(i).getJSONObject("track"));
						sets.put(adapter.data.get(i).getJSONObject("track"));
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		PlayAll(0, sets);
	}
	
	@Override
	public void onDestroy (){
		// Detaches the adapter and drops its data before the fragment is destroyed, so the view
		// and adapter no longer hold the rows.
		if (gv!=null) gv.setAdapter(null);
		if (adapter!=null) {
			adapter.data=null;
			adapter=null;
		}
		super.onDestroy();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v =inflater.inflate(R.layout.activity_comments, container, false);
		
    	super.onCreateView(inflater, container, savedInstanceState);
        gv = (RecyclerView)v.findViewById(R.id.list);
        tv = (TextView)v.findViewById(R.id.tvNoData);
        gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
        mLayoutManager = new LinearLayoutManager(activity);
        gv.setLayoutManager(mLayoutManager);

        in  = AnimationUtils.loadAnimation(activity, R.anim.in_animation_down);
        out = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);
        // The same SwipeRefreshLayout goes to setSwiper and is also kept locally, so the refresh
        // callbacks can start and stop it.
        setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

    	setTitle(R.string.messages);

        // The first load picks the mode: a thread when "msg" is present, otherwise the
        // conversation list.
        if (getArguments()!=null && getArguments().containsKey("msg")){
        	getData(getArguments().getString("msg"));
        }else
        	getData(null);
        // Compares the first visible position with the previous one. If it goes from 3 to 5, the
        // controls and the button hide with the out animation. If it goes from 5 to 3, they show
        // with the in animation. An equal position changes nothing.
        gv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // hide the controls while scrolling down, show them again while scrolling up
                if (pastVisiblesItems > myLastVisiblePos  ) {
                    activity.hideControls(true, false, true);
                    Utils.hide(mFab, out);
                } else if (pastVisiblesItems < myLastVisiblePos) {
                    activity.hideControls(false, true, true);
                    Utils.show(mFab, in);
                }
                myLastVisiblePos = pastVisiblesItems;
            }
        });


        mFab = (FloatingActionButton)v.findViewById(R.id.fabbutton);
    	mFab.setColorNormal(Utils.getFullVibrantColor(activity.isHoloDark));
    	// The white edit icon is used only when the theme is neither holo dark nor flat.
    	mFab.setIconDrawable(getResources().getDrawable((!mcpVars.isHoloDark && !mcpVars.isFlat)?R.drawable.ic_action_content_edit_w:R.drawable.ic_action_content_edit));
    	// The write button shows only in thread mode, since a message needs a target conversation.
    	if (getArguments()!=null && getArguments().containsKey("msg"))
    		mFab.setVisibility(View.VISIBLE);
    	else
    		mFab.setVisibility(View.GONE);
    	mFab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateWriteMessageDialog();
			}
		});
    	return v;
    }
	
	@Override
	public void onResume(){
		// In thread mode, the activity's ibHelp view becomes an info icon that opens the other
		// participant's profile. onPause restores it.
		if (getArguments()!=null && getArguments().containsKey("msg")){
			try {
                final JSONObject msgJson = new JSONObject(getArguments().getString("msg"));
				((TextView)activity.findViewById(R.id.ibHelp)).setText(R.string.ic_info);
				activity.findViewById(R.id.ibHelp).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.ibHelp).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.showFragment(activity.getUserInfoFragment(getOtherUser(msgJson).optString("permalink"), getOtherUser(msgJson)));
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}

    @Override
	public void onPause(){
		// Undoes the onResume change: it puts back the help icon text and hides the view.
		if (getArguments()!=null && getArguments().containsKey("msg")){
			((TextView)activity.findViewById(R.id.ibHelp)).setText(R.string.ic_help);
			activity.findViewById(R.id.ibHelp).setVisibility(View.GONE);
		}
		super.onPause();		
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads whichever mode this instance shows.
		if (getArguments()!=null && getArguments().containsKey("msg")){
        	getData(getArguments().getString("msg"));
        }else
        	getData(null);		
	}

	/**
	 * In thread mode a tap opens the profile of the message's poster. In list mode it opens a new
	 * MessagesFragment whose "msg" is the tapped row (user, user2, id, created_at, body).
	 */
	public void onItemClick(int position) {
		if (getArguments()!=null && getArguments().containsKey("msg")){
			Utils.l(View.class.getSimpleName());
			activity.showFragment(activity.getUserInfoFragment(messages.get(position).optJSONObject("user").optString("permalink"), messages.get(position).optJSONObject("user")));
		}else{
			Fragment frag = new MessagesFragment();
			Bundle args = new Bundle();
			args.putString("msg", messages.get(position).toString());
			args.putString("title", getString(R.string.messages));
			frag.setArguments(args);
	    	activity.showFragment(frag);	
		}
		
	}
	
	/**
	 * Turns the conversation-list response into rows. If "collection" is missing, the
	 * NullPointerException is caught and messages stays empty with the views unchanged. The
	 * caller's onSuccess still stops the spinner.
	 */
	private void bindData(JSONObject response){
		try{
			messages = new ArrayList<JSONObject>();

            JSONArray arr = response.optJSONArray("collection");
			for (int i=0; i<arr.length(); i++){
                JSONObject element = arr.optJSONObject(i);
				JSONObject obj = new JSONObject();
                // Users index 1 becomes "user" and index 0 becomes "user2". getOtherUser and
                // getData later choose whichever is not the logged-in user. Rebuilding from
                // toString gives each row its own parsed objects.
                obj.put("user", new JSONObject(element.optJSONArray("users").getJSONObject(1).toString()));
                obj.put("user2", new JSONObject(element.optJSONArray("users").getJSONObject(0).toString()));
                JSONObject last_message = element.getJSONObject("last_message");
                obj.put("id",element.optString("id"));
                // The row's time and text come from the conversation's last message.
                obj.put("created_at", last_message.optString("sent_at"));
                obj.put("body", last_message.optString("content"));
                messages.add(obj);
			}
			if (messages.size()>0){
				adapter = new CommentsAdapter(activity, this, messages);
                adapter.isHtml = true;
				gv.setVisibility(View.VISIBLE);
				gv.setAdapter(adapter);
				tv.setVisibility(View.GONE);
				swipeLayout.setRefreshing(false);
			}else{
				// The empty branch leaves the spinner alone, but the caller's onSuccess stops it.
				gv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
			}
        }
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * msg is the conversation row passed as the argument. Each message gets the user of that row
     * whose id matches its sender, so the adapter shows who wrote it.
     */
    private void bindConversation(JSONObject response, String msg){
        try{
            JSONObject user = new JSONObject(msg);
            messages = new ArrayList<JSONObject>();
            JSONArray arr = response.optJSONArray("collection");
            for (int i=0; i<arr.length(); i++){
                JSONObject element = arr.optJSONObject(i);
                JSONObject obj = new JSONObject();
                // the sender id is the last part of the sender urn
                String ID = element.optString("sender_urn").split(":")[element.optString("sender_urn").split(":").length -1];
                Utils.l(ID + ":"+user.optJSONObject("user").optString("id"));
                // On a match the sender is "user"; any other sender is taken to be "user2".
                if (ID.equals(user.optJSONObject("user").optString("id")))
                    obj.put("user", user.optJSONObject("user"));
                else
                    obj.put("user", user.optJSONObject("user2"));
                obj.put("created_at", element.optString("sent_at"));
                obj.put("body", element.optString("content"));
                messages.add(obj);
            }
            if (messages.size()>0){
                adapter = new CommentsAdapter(activity, this, messages);
                adapter.isHtml = true;
                // Links are turned on only for thread messages, not for the conversation list.
                adapter.addLinks = true;
                gv.setVisibility(View.VISIBLE);
                gv.setAdapter(adapter);
                tv.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
            }else{
                gv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

	private void getData(final String msg){
        // The spinner is switched on through a Handler post with a 5 ms delay, not directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }, 5);

    	try {
			// The default URL lists up to 50 conversations from offset 0.
			String url = "https://api-v2.soundcloud.com/users/" + Luser.getId() + "/conversations?force=1&limit=50&offset=0&linked_partitioning=1";
			if (msg!=null){
				JSONObject obj = new JSONObject(msg);
                Utils.l(msg, false);
                JSONObject user = obj.optJSONObject("user");
				// Picks the participant who is not the logged-in user. The thread URL and the
				// title use that person.
				if (user.optString("id").equals(Luser.getId())) user = obj.optJSONObject("user2");

                // The thread URL fetches the 10 messages starting at offset 0.
                url = "https://api-v2.soundcloud.com/users/" + Luser.getId() + "/conversations/" + user.optString("id") + "/messages?limit=10&offset=0&linked_partitioning=1";

				setTitle(user.optString("username") + " " + getResources().getString(R.string.messages));
			}
			url = Sc.formatScUrl(url);
            Utils.l("url:" + url, false);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, null, new RefreshHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// A null msg means list mode, so the response goes to bindData.
					if (msg==null)
						bindData(response);
					else
                        bindConversation(response, msg);
					swipeLayout.setRefreshing(false);
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts mes as the "contents" form field to the conversation with the other user of msg. On
	 * success it reloads that thread through getData. Exceptions are swallowed, so a failed build
	 * sends nothing and shows nothing.
	 */
	private void postMessage(final JSONObject msg, String mes){
		try {
			String url = "https://api-v2.soundcloud.com/users/" + Luser.UserId + "/conversations/"+getOtherUser(msg).optString("id")+"?app_version=6749d1a0";

            final HashMap<String,String> params = new HashMap<String, String>();
            params.put("contents",mes);
            RequestParams r = new RequestParams(params);

			url = Sc.formatScUrl(url);
            Utils.l("post:" + url, false);
			AsyncHttpClient client = new AsyncHttpClient();
			// The spinner starts before the request. Success stops it, and RefreshHandler stops it
			// on failure.
			swipeLayout.setRefreshing(true);
			client.post(url, r, new RefreshHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					getData(msg.toString());
					swipeLayout.setRefreshing(false);
				}
				
			});
		} catch (Exception e) {
		}
	}

    /** A request shown by the refresh spinner, which a failure stops as well. */
    private class RefreshHandler extends JsonHttpResponseHandler {
		/**
		 * Only the failure callbacks are defined here. Each request adds its own onSuccess.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			swipeLayout.setRefreshing(false);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			swipeLayout.setRefreshing(false);
		}
    }

    /**
     * Returns "user" unless it is missing or its id equals Luser.UserId, in which case it returns
     * "user2". For a row whose "user" is the logged-in account, the result is "user2", which may
     * be null.
     */
    private JSONObject getOtherUser (JSONObject msg){
        JSONObject user = msg.optJSONObject("user");
        if (user==null || user.optString("id").equals(Luser.UserId))
            user = msg.optJSONObject("user2");
        return user;
    }

    /**
     * Sends a PUT with conversation[read] set to the opposite of the current flag: "true" sends
     * "false", and anything else sends "true".
     */
    public void toggleRead (final JSONObject conversation){
        String url = "https://api.soundcloud.com/me/conversations/" + conversation.optString("id");
        final HashMap<String,String> params = new HashMap<String, String>();
        params.put("conversation[read]", Boolean.toString(!"true".equals(conversation.optString("read"))));
        RequestParams r = new RequestParams(params);

        url = Sc.formatScUrl(url);
        Utils.l("post:" + url, false);
        AsyncHttpClient client = new AsyncHttpClient();
        swipeLayout.setRefreshing(true);
        client.put(url, r, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                swipeLayout.setRefreshing(false);
                Utils.l(response.toString(), false);
                ((TextView)activity.findViewById(R.id.btnSaveSet)).setText(("true".equals(conversation.optString("read")))?R.string.ic_messages:R.string.ic_read);
                Toast.makeText(activity, ("true".equals(conversation.optString("read")))?R.string.message_marked_as_unread:R.string.message_marked_as_read, Toast.LENGTH_SHORT).show();
                try {
                    // Stored as a boolean. optString turns it back into "true" or "false", so the
                    // next toggle compares correctly.
                    conversation.put("read", !"true".equals(conversation.optString("read")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
	
}
