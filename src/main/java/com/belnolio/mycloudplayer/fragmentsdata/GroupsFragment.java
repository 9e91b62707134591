/*
 * Shows a list of groups in a RecyclerView, in one of several modes chosen by the "type" argument.
 * GroupLoadTask reads the list from HttpCache under "groups_"+type+"-"+value. On a cache miss or a
 * refresh it calls Sc.searchGroups or Sc.getGroups and writes the result back to the cache.
 * BindData then stores it in `groups` and builds a new GroupAdapter. In "search" mode, an
 * autocomplete box offers recent history, online suggestions and speech input, and each of these
 * starts a new load. The context menu, the find box and the sort popup all work on `groups`,
 * `selected` and `orderBy`; onPause saves `index`, which BindData scrolls back to.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.GroupAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.JsonUtils;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends FindFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * type picks the mode: "search" shows the search bar and uses Sc.searchGroups, while
	 * setTitleText knows "mygroups", "groups" and "addtracktogroup". value is the query or list
	 * selector and is overwritten by each load that passes a non-empty one. trackId is only read
	 * by the add-track-to-group menu item.
	 */
	public String type = "", value = "", username = "", trackId = "";
	
	public JSONObject selected; // save selected item for context menu
	public int selectedIndex; // save index of selected item
	private SwipeRefreshLayout swipeLayout;
    private GroupAdapter adapterT;
    private RecyclerView gv;
    private TextView tv;
    /**
     * First visible position seen on the previous scroll event, so the next event can tell scroll
     * direction.
     */
    int myLastVisiblePos = 0;
    LinearLayoutManager mLayoutManager;
    private AutoCompleteTextView edtSearch;
	ArrayAdapter<String> recentAdapter;
	private View rlSearch;
	
	/**
	 * Context menu positions index into this array, so it must hold exactly what the adapter
	 * shows; BindData replaces it.
	 */
	private JSONArray groups = new JSONArray();
	private boolean no_more_results = false;
	/**
	 * Request code that onActivityResult matches to recognise the speech result.
	 */
	protected static final int RESULT_SPEECH = 1;
	/**
	 * Position of the last find match; it is passed back to JsonUtils.FindGroupPosition as the
	 * start, so repeated finds move on through the list.
	 */
	private int findPos = 0;
	private View ibFind;
	/**
	 * JSON key read by the SortItems comparator; onOptionsItemSelected sets it before each sort.
	 */
	private String orderBy = "";
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    
    
    
    /**
     * These ids are shared by onCreateContextMenu, which adds the items, and
     * onContextItemSelected, which dispatches on them.
     */
    private static final int MENU_ITEM_PLAY_ALL = 1;
	private static final int MENU_ITEM_BROWSE = 2;
	private static final int MENU_ITEM_JOIN_LEAVE = 3;
	private static final int MENU_ITEM_ADD_TRACK_TO_GROUP = 4;
	
	
    
    public GroupsFragment()
    {
    	
    }
        
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited field v is kept because later lookups in onViewCreated, setupSearchUI and
		// browseMembers go through it.
		v = inflater.inflate(R.layout.list_r, container,false);	
		return v; 
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The arguments bundle must be present and carry "type"; every later branch calls equals
		// on type.
		type = getArguments().getString("type"); // type of content
		value = getArguments().getString("value"); // value of content (follwing, followers, favorites, etc..)
		username = getArguments().getString("username"); // usernam eused for user list
		if (getArguments().containsKey("trackId"))
			trackId =getArguments().getString("trackId");
				
		
		
		gv = (RecyclerView) v.findViewById(R.id.list);
		this.registerForContextMenu(gv);
		// The parent receives the swipe layout through setSwiper, and the local field lets the
		// load task drive the spinner directly.
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		
		mLayoutManager = new LinearLayoutManager(activity);
		gv.setLayoutManager(mLayoutManager);
		gv.addItemDecoration(new Utils.SampleDivider(getActivity()));	
		gv.setHasFixedSize(false);
		activity.isSearchUp = false;

		// Compares the first visible row with the previous one. Going from row 3 to row 5 counts
		// as scrolling down: controls hide and the search bar slides away. Going back up shows the
		// controls, but with glass enabled the bar returns only once row 0 is visible. Equal
		// positions change nothing.
		gv.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
			@Override
    		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
            	pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
            	boolean isScrollingDown = (pastVisiblesItems>myLastVisiblePos);
            	
            	if (isScrollingDown)
            	{
					activity.hideControls(true, false, true);
					activity.moveViewFrame(rlSearch, true);
            	}				
            	else if (pastVisiblesItems < myLastVisiblePos)
				{
					activity.hideControls(false, true, true);
					if (!mcpVars.glassEnable || (mcpVars.glassEnable && pastVisiblesItems == 0))
						activity.moveViewFrame(rlSearch, false);
				}
            	
				
            	myLastVisiblePos = pastVisiblesItems;
            }
        });
		// Top padding leaves room for overlaid bars: 48dp by default, 96dp in search mode where
		// the search bar sits below, and 56dp when a "padding" argument is present.
		gv.setPadding(0,Utils.dpToPixel(48, activity),0,Utils.dpToPixel(8, activity));
		this.setupEdtFindListeners();
		setupFind(true);
		// tv must be found before setupSearchUI runs, because that method hides it.
		tv = (TextView)v.findViewById(R.id.tvNoData);
		
		if (type.equals("search")){ //shows search only for search
			gv.setPadding(0,Utils.dpToPixel(96, activity),0,Utils.dpToPixel(8, activity));
							
			rlSearch = v.findViewById(R.id.rlSearch);
			if (!mcpVars.glassEnable)
			{
				if (mcpVars.isHoloDark)
					rlSearch.setBackgroundColor(this.getResources().getColor(R.color.background_material_dark));
				else
					rlSearch.setBackgroundColor(this.getResources().getColor(R.color.background_material_light));
			}
				
			setupSearchUI();
			// If the fragment still holds adapter data from an earlier view, it is rebound instead
			// of reloaded. Otherwise search mode searches for the first history entry; with empty
			// history nothing loads until the user searches.
			if (adapterT!=null && adapterT.data.length()> 0)
			{
				BindData(adapterT.data);
			}
			else if (recentAdapter.getCount()> 0)
				new GroupLoadTask().execute(type,recentAdapter.getItem(0));
		}
		else
		{
			if (getArguments().containsKey("padding"))
				gv.setPadding(0,Utils.dpToPixel(56, activity),0,Utils.dpToPixel(8, activity));
			else
				gv.setPadding(0,Utils.dpToPixel(48, activity),0,Utils.dpToPixel(8, activity));
			// Non-search modes hide the search bar entirely.
			v.findViewById(R.id.rlSearch).setVisibility(View.GONE);
			// get data from server or cache
			if (adapterT!=null && adapterT.data.length()> 0)
				BindData(adapterT.data);
			else
				new GroupLoadTask().execute(type,value);
		}
		
		
		setTitleText();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onRefresh() {
		// The third argument makes values.length 3, which skips the cache read in doInBackground
		// and forces a server fetch.
		new GroupLoadTask().execute(type,value, "");
	}
    private class GroupLoadTask extends AsyncTask<String, Void, JSONArray>{
    	boolean failed = false;
    	
    	@Override
    	protected void onPreExecute() {
    		// The Handler belongs to the calling UI thread, so the spinner is switched on there
    		// 5ms later rather than inside onPreExecute itself.
    		Handler handler = new Handler();
	    	handler.postDelayed(new Runnable() {
	    	            public void run() {
	    	                swipeLayout.setRefreshing(true);
	    	            }
	    	        }, 5);
    	}
    	
    	@Override
    	protected JSONArray doInBackground(String... values) {
    		JSONArray result = new JSONArray();
    		// An empty or null second argument keeps the current value field, so the cache key and
    		// query stay on the previous selection.
    		if (values[1] != null && values[1].length() > 0)
				value = values[1];
            if (values.length < 3){
            	// With type "mygroups" and value "42", the key is "groups_mygroups-42". Each
            	// distinct query or list therefore has its own cache entry.
            	result = HttpCache.readFromCacheJArray(SlidingFragment.activity, "groups_"+type+"-"+value);
            }
        	// read from server if cache is empty or this is a refresh
        	if (result == null || result.length() <= 0 )
        	{
        		try { 
					// Any exception marks the task as failed and returns an empty array, so
					// nothing is cached and onPostExecute shows the error dialog instead of
					// binding.
					if (type.equals("search"))
						result = Sc.searchGroups(value,SlidingFragment.activity);
					else
						result = Sc.getGroups(value,"");
						
				} catch (Exception e) {
					failed = true;
					return new JSONArray();
				}
        		// The server result is cached even when it is empty; an empty cached array still
        		// counts as a miss on the next read.
        		HttpCache.writeToCacheJArray(SlidingFragment.activity, "groups_"+type+"-"+value, result);
        	}
    		
    		
    		return result;
    	}
    	@Override
        protected void onPostExecute(JSONArray result) {    		
    		if (failed)
    		{
    			GenericOKDialog d = new GenericOKDialog(SlidingFragment.activity,R.string.service_error,R.string.sc_server_error);
    			d.show();
    		}
    		else
    		{
    			swipeLayout.setRefreshing(false);
    			// An empty result swaps the list for the no-data text rather than binding an empty
    			// adapter.
    			if (result.length()>0)
    			{
    				BindData(result);
    			}
    			else
    			{
    				gv.setVisibility(View.GONE);
    				tv.setVisibility(View.VISIBLE);
    				tv.setText("No groups found.");
    			}
    			
    		}    	
        }
    }

	/**
	 * Every load and every sort ends here. A fresh GroupAdapter is built over the new array, and
	 * the list scrolls to the position saved in onPause. The dropdown is dismissed both before and
	 * after binding.
	 */
	private void BindData(JSONArray data){
		if (edtSearch!= null)
			edtSearch.dismissDropDown();
    	groups = data;
    	
    	adapterT = new GroupAdapter(activity, this, (JSONArray)groups); 
    			
    	
    	gv.setVisibility(View.VISIBLE);
    	tv.setVisibility(View.GONE);
		gv.setAdapter(adapterT);	
		// index stays -1 until onPause has run once, so a first bind leaves the scroll position
		// alone.
		if (index!=-1)
		{
			gv.smoothScrollToPosition(index);
		}
		if (edtSearch != null && edtSearch.isPopupShowing())
			edtSearch.dismissDropDown();
		
		// ibFind is set only by toggleFind. The find and sort buttons appear only when there are
		// items and the mode is not search, unless enableSearchInResults allows it.
		if (ibFind != null && (groups.length() > 0) && 
				((type !=null && !"search".equals(type))|| mcpVars.enableSearchInResults))
			{ibFind.setVisibility(View.VISIBLE);activity.btnSort.setVisibility(View.VISIBLE);}	
    }
    private void setTitleText() {
    	// Types not listed here, including "search", leave the title unchanged.
    	switch (type) {
			case "mygroups":
				setTitle(R.string.my_groups);
				break;
			case "groups":
				setTitle(username+getString(R.string.groups));
				break;
			case "addtracktogroup":
				setTitle(getString(R.string.menu_item_add_track_to_group));
				break;
		}
	}
    
    
    /**
     * Copies the "creator" object into the item under "user" before opening the group info screen.
     * Because org.json put with a null value removes the key, an item without a creator ends up
     * with no "user" and an empty username. The item is the same object held in groups, so the
     * change persists in the list.
     */
    public void openInfo(JSONObject item)
	{				
    	JSONObject user = item.optJSONObject("creator");
    	String username = "";
    	if (user != null)
    		username = user.optString("username");
    	try {
			item.put("user", user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		activity.showFragment(activity.getGroupInfoFragment(gv, item.optString("name"),
				username, "group", item.optString("id"),
				item.optString("artwork_url"),item.optString("description"),
				item.optString("short_description"),item)); 
	}              
    /**
     * A null tag plays the group's tracks from index 0; any other tag enqueues them. Items without
     * "tracks" do nothing, and any exception is swallowed.
     */
    public void playAll(JSONObject item, Object tag){
		try {
			if (item.has("tracks")){
				if (tag ==null)
					PlayAll(0,item.optJSONArray("tracks"));
				else
					EnqueueAll(item.optJSONArray("tracks"));
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * Opens the users list in "members" mode for this group's id.
     */
    public void browseMembers(JSONObject item)
	{
    	// browse members    	
		String id = item.optString("id");
		activity.showFragment(activity.getUsersFragment(v, "members", id, "")); 					
	}
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    { 
    	// context menu for group item
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	try {
			// When menuInfo is null, the position cannot be read, so selected must already have
			// been set by whoever opened the menu.
			if (info!=null) {
				selectedIndex = info.position;            
				
				selected = groups.getJSONObject(selectedIndex);
			}
			menu.setHeaderTitle(selected.optString("name"));
			// Join/leave and add-track entries appear only for a logged-in user. The join or leave
			// label depends on whether the group id is in Luser.getGroups(); play-all and browse
			// are always added.
			if (Luser.isLoggedIn()){
				if (type.equals("addtracktogroup"))
					menu.add(0, MENU_ITEM_ADD_TRACK_TO_GROUP, 0, activity.getString(R.string.menu_item_add_track_to_group));
				
				if (Luser.getGroups().contains(selected.optString("id")))
					menu.add(0, MENU_ITEM_JOIN_LEAVE, 0,activity.getString(R.string.menu_item_leave));
				else
					menu.add(0, MENU_ITEM_JOIN_LEAVE, 0,activity.getString(R.string.menu_item_join));
			}
			menu.add(0, MENU_ITEM_PLAY_ALL, 0,activity.getString(R.string.menu_item_play_all));
			menu.add(0, MENU_ITEM_BROWSE, 0, activity.getString(R.string.menu_item_browse_playlist));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Fragments receive context item callbacks in turn, so the visibility check makes only the
     * visible fragment act; returning false lets others handle the item.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {        
    	// handle context menu item selection    	
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	if(getUserVisibleHint()) {
	    	if (menuInfo != null)
	        	selected = groups.optJSONObject(menuInfo.position);
	
	        if (selected == null) // Not on an item
	        	return true;
	        else
			switch (item.getItemId()) {
			   case MENU_ITEM_PLAY_ALL:
				   playAll(selected, null);
					return true;
				case MENU_ITEM_BROWSE:
					openInfo(selected);
					return true;
				case MENU_ITEM_JOIN_LEAVE:
					toggleJoin(selected);
					return true;
				case MENU_ITEM_ADD_TRACK_TO_GROUP:			
					try {
						// Called directly here rather than in a task. The toast names the group
						// only when the call returns true, and exceptions are printed.
						boolean result = Sc.addTrackToGroup(selected.optString("id"), trackId, true);
						if (result)
							Toast.makeText(activity, String.format(activity.getString(R.string.toast_track_added_to_group), selected.optString("name")), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				return true;
				default:
					return true;
			}
        }
		return false;
    }
    public void toggleJoin(JSONObject item) {
		new ToggleJoinTask().execute(item.optString("id"), item.optString("name"));
	}
    /**
     * Runs the join/leave call off the main thread. Whether to join or leave comes from membership
     * at the moment doInBackground runs.
     */
    private class ToggleJoinTask extends AsyncTask<String, String, Boolean>{
    	String groupId;
    	String groupName;
		@Override
		protected Boolean doInBackground(String... params) {
			groupId = params[0];
			groupName = params[1];
	    	boolean toggle =  !Luser.getGroups().contains(groupId); 
	    	return Sc.toggleGroup(groupId,toggle);
		}
		@Override
        protected void onPostExecute(Boolean result) {
			// Membership is read again at this point to choose between the added and removed
			// toast; nothing is shown when the call returns false.
			boolean toggle =  !Luser.getGroups().contains(groupId);
			if (result)
			{
				if (toggle)
					Toast.makeText(SlidingFragment.activity, String.format(SlidingFragment.activity.getString(R.string.toast_add_group), groupName) , Toast.LENGTH_SHORT).show();
				else	    				
					Toast.makeText(SlidingFragment.activity, String.format(SlidingFragment.activity.getString(R.string.toast_remove_group), groupName) , Toast.LENGTH_SHORT).show();
				
    		}
			super.onPostExecute(result);
        }
    }
    /**
     * Starts the speech recognizer with request code RESULT_SPEECH. Devices without a recognizer
     * throw ActivityNotFoundException, which is turned into a toast.
     */
    public void onMicClick(View v){// starts speech recognition
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"en-US");
	    try {
	        startActivityForResult(intent, RESULT_SPEECH);
	    } catch (ActivityNotFoundException a) {
	        Toast t = Toast.makeText(activity,
	                "Opps! Your device doesn't support Speech to Text",
	                Toast.LENGTH_SHORT);
	        t.show();
	    }
	} 
	

    /**
     * Fetches online suggestions for the typed text. Any failure yields an empty array, so the
     * dropdown simply keeps its current adapter.
     */
    private class SuggestionsTask extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
        	
        	//search online
        	JSONArray dummy;
			try{
					dummy = Sc.getSuggestions(params[0]);
			}catch(Exception ex){
				dummy = new JSONArray();
			}
	    	return dummy;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
        	//now show the online suggestions in the dropdown
        	List<String> suggestions;
        	ArrayAdapter<String> suggestionsAdapter = null;
        	try {        		
	        	if (result.length() != 0){
	        		suggestions = new ArrayList<String>();
	    	
	        	
	        		for (int i = 0; i < result.length(); i++)
	        			try
						{
							// Each entry is read as an array whose first element is HTML text;
							// fromHtml turns it into plain text. A malformed entry is skipped
							// without dropping the others.
							suggestions.add(Html.fromHtml(result.getJSONArray(i).getString(0)).toString());	
						} catch (Exception e) {
							e.printStackTrace();
						}
	        		suggestionsAdapter = new ArrayAdapter<String>(SlidingFragment.activity, R.layout.acc_list_item,suggestions); // manually set
	        		// This replaces the history adapter on the box, which is why the click and
	        		// text listeners set recentAdapter back.
	        		edtSearch.setAdapter(suggestionsAdapter);
	        		edtSearch.showDropDown();
	        	}
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}    	   	

        }
    }
    private void setupSearchUI() {
    	edtSearch = (AutoCompleteTextView) v.findViewById(R.id.edtSearch);
    	// The box starts filtering its dropdown after two typed characters.
    	edtSearch.setThreshold(2); //lower threshold
    	edtSearch.setHint(activity.getString(R.string.groups_search_hint));
    	tv.setVisibility(View.GONE);
		
    	
    	recentAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
		// Blank history entries are skipped. Order matters because onViewCreated auto-searches
		// item 0.
		mcpVars.GroupsSearchHistory = Utils.LoadSearchHistory("groupsSearchHistory", activity);
		for (String s:mcpVars.GroupsSearchHistory)			
			if (s.trim().length() > 0)
				recentAdapter.add(s);
		
		edtSearch.setAdapter(recentAdapter);
			    	
    	// Tapping an empty box shows the recent searches.
    	edtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edtSearch.getText().length() == 0)
				{
					edtSearch.setAdapter(recentAdapter);
					edtSearch.showDropDown();
				}
			}
    	});
		edtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
						// Typing "abc" one letter at a time gives length 3 and count 1 on the
						// third letter, so suggestions are fetched. Pasting "rock" has count 4, so
						// history is shown instead. Deleting a letter from a longer text has count
						// 0 and also fetches. Clearing the box gives start 0, before equal to the
						// old length and count 0; the sum is positive and the length is 0, so
						// history is shown.
						if (start+before+count > 0){
							if (s.length() > 2  && count < 2){
								new SuggestionsTask().execute(edtSearch.getText().toString());
							}else{
								edtSearch.setAdapter(recentAdapter);
								edtSearch.showDropDown();
							}
						}
				}
		});
		edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchUsers();	    			    		
            }
    	});
		edtSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter runs the search. Returning false lets the event continue
                // to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                	searchUsers();	    			    	
                }
                return false;
            }				
        });
		v.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);
		
    }
    /**
     * Stores the query in value, so a later pull-to-refresh and the cache key use it, then hides
     * the keyboard and dropdown.
     */
    private void searchUsers(){
    	value = edtSearch.getText().toString();
		new GroupLoadTask().execute(type,value);
			
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)edtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		edtSearch.dismissDropDown();
    }
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {     
    	//handle speech callback
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SPEECH: {
                // The first recognition result becomes both the box text and the query before
                // loading.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    edtSearch.setText(text.get(0));
                    value = text.get(0);
        			new GroupLoadTask().execute(type,value);
        			
        			// hide keyboard
        			InputMethodManager imm = (InputMethodManager)edtSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                }
                break;
            }
        }
    }
    public void findGroup(String value){
    	Utils.l(value);
    	if (adapterT != null)
    	{
	    	// Nothing happens before any data is bound, because adapterT is null until then.
	    	findPos = JsonUtils.FindGroupPosition(value, adapterT.data, findPos);
			gv.scrollToPosition(findPos);
    	}
    	
    }
    @Override
    public void onDestroy()
    {
    	// The list's adapter is detached and the adapter's data and reference are dropped before
    	// the fragment is destroyed.
    	if (gv!=null)
    		gv.setAdapter(null);
    	if (gv!=null)
    		gv.setAdapter(null);
    	if (adapterT!=null)
    	{
    		adapterT.data = null;
    		adapterT = null;
    	}
    	super.onDestroy();
    }

	public void toggleFind(View v)
	{
		// The button is kept so BindData can reveal it once data arrives; the visibility rule
		// matches BindData's.
		ibFind = v;
		if (adapterT != null && (adapterT.data.length() > 0) && 
				((type !=null && !"search".equals(type))|| mcpVars.enableSearchInResults))
		{
			ibFind.setVisibility(View.VISIBLE);
		}
		else
		{
			ibFind.setVisibility(View.GONE);
		}
	}	  
    /**
     * Shows the sort menu anchored to v and routes clicks to onOptionsItemSelected. If the popup
     * fails, it falls back to the options menu.
     */
    public void openPopup(View v, Activity activity){
		//sorting options for groups
		try{
			PopupMenu popup = new PopupMenu(activity, v);
	        MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.sort_groups, popup.getMenu());
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	             public boolean onMenuItemClick(MenuItem item) {
	             	return onOptionsItemSelected(item);
	             }
	        });
	        popup.show();		
		}catch(Exception ex){
			ex.printStackTrace();
			setHasOptionsMenu(true);
			activity.openOptionsMenu();
		}
	}
    /**
     * Rebuilds a JSONArray in list order so a sorted list goes through the same binding path.
     */
    private void BindData(ArrayList<JSONObject> data) {
		JSONArray items = new JSONArray();
		for (JSONObject item:data)
		{
			items.put(item);
		}
		BindData(items);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true when there is no adapter, since there is nothing to sort. Returns false
    	// when this fragment is not visible. Ids not handled here go to super.
    	ArrayList<JSONObject> resulttList = new ArrayList<JSONObject>();    	
    	if (adapterT != null) // no need to sort when there is no data
		{    		
    		for (int i = 0;i<adapterT.data.length();i++)
    			resulttList.add(adapterT.data.optJSONObject(i));
    		
    		if (getUserVisibleHint())
    		{
		    	// sort by name, tracks, members, contributors or date
		    	if (item.getItemId() == R.id.by_title) {    	        	
		    		orderBy = "name";
		    		BindData(SortItems(resulttList));
		    		return true;
		    	}        	
		    	else if (item.getItemId() == R.id.by_tracks) {     
		    		orderBy = "track_count";
		    		BindData(SortItems(resulttList));
		    		return true;
		    	}
		    	else if (item.getItemId() == R.id.by_members) {     
		    		orderBy = "members_count";
		    		BindData(SortItems(resulttList));
		    		return true;
		    	}
		    	else if (item.getItemId() == R.id.by_contributors) {     
		    		orderBy = "contributors_count";
		    		BindData(SortItems(resulttList));
		    		return true;
		    	}else if (item.getItemId() == R.id.by_date) {     
		    		// The date option sorts on the numeric "id" field, highest first, like the
		    		// other numeric keys.
		    		orderBy = "id";
		    		BindData(SortItems(resulttList));
		    		return true;
		    	}
		    	return super.onOptionsItemSelected(item);
    		}
    		return false;
    	}
    	return true;
	}
	/**
	 * Sorts the given list in place and returns it. "name" sorts A to Z ignoring case, with signum
	 * reducing the difference to -1, 0 or 1. Every other key sorts as an int in descending order,
	 * and a missing key counts as 0 through optInt. For example, track_count 10 sorts before 3.
	 */
	private ArrayList<JSONObject> SortItems(final ArrayList<JSONObject> list_)
	{
		Collections.sort(list_, new Comparator<JSONObject>() {
    	          public int compare(JSONObject o1, JSONObject o2) {
		    	          	        			
    	        	  if (orderBy.equals("name"))
    	        		  return (int) Math.signum(o1.optString(orderBy).compareToIgnoreCase(o2.optString(orderBy)));
   	        	  
    	        	  int newO1 = o1.optInt(orderBy);
	        		  int newO2 = o2.optInt(orderBy);
	        		  if (newO1>newO2)
	        			  return -1;
	        		  else if (newO1<newO2)
	        			  return 1;
	        		  else
	        			  return 0;		  
   	          }
    	      });
		return list_;
	}
	/**
	 * index holds the first visible row saved in onPause, and -1 means none saved yet.
	 */
	private int index = -1, top = 0;
	@Override
	public void onPause() {
		super.onPause();
		try
		{
			index = mLayoutManager.findFirstVisibleItemPosition();
			View v = gv.getChildAt(0);
			// An empty list has no child 0, so top falls back to 0. Any failure, such as a pause
			// before the layout manager exists, is printed rather than thrown.
			top = (v == null) ? 0 : v.getTop();		
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
}
