/*
 * Shows radio stations, each paired with the track it names, and lets the user tune in, queue that
 * track, browse or share a station from a context menu. onCreateView wires the list, help button
 * and swipe refresh, then starts a GetData task that fetches stations, fetches the tracks their
 * "tid" values name, attaches each match under "track", sorts the result and hands it to a
 * StationAdapter. The stations field is the list that context-menu positions index into, so it is
 * replaced together with the adapter. GetTracksByIds stores a station's tracks in mcpVars and asks
 * the playback service to jump to the last one.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.StationAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentsinfo.StationSetupFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TextViewerFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsFragment extends SlidingFragment implements OnRefreshListener {

	/**
	 * Item ids added in onCreateContextMenu and switched on in onContextItemSelected; they must
	 * stay distinct.
	 */
	public static final int MENU_ITEM_BROWSE = 3;
	public static final int MENU_ITEM_PLAY_NEXT = 2;
	public static final int MENU_ITEM_ADD_TO_CURRENT_PLAYLIST = 5;
	public static final int MENU_ITEM_PLAY_NOW = 6;
	public static final int MENU_ITEM_SHARE = 4;
	public static final int MENU_ITEM_TUNE_IN = 1;

	public View v;

	public ListView gv;
	public StationAdapter adapter;
	public GetData async;

	public TextView tv;

	/**
	 * First visible row seen by the previous onScroll call, used to tell the scroll direction.
	 */
	public int myLastVisiblePos = 0;

	/**
	 * Replaced only when a load returns at least one station, so an empty refresh leaves the old
	 * entries here while the list is hidden.
	 */
	public ArrayList<JSONObject> stations = new ArrayList<JSONObject>();

	public SwipeRefreshLayout swipeLayout;

	@Override
	public void onAttach(Context activity) {
		// The help button is hidden on attach and detach and shown again in onCreateView.
		SlidingFragment.activity.findViewById(R.id.ibHelp).setVisibility(View.GONE);
		super.onAttach(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		JSONObject d;
		try {
			// info.position indexes this list, which is the same list given to the adapter, so
			// rows and entries line up.
			d = stations.get(info.position);
			switch (item.getItemId()) {
			case MENU_ITEM_TUNE_IN:
				GetTracksByIds getTracks = new GetTracksByIds();
				// Passes the station's comma-separated "ids" and its name; a missing "ids" throws
				// JSONException, which is caught below so nothing is started.
				getTracks.execute(d.getString("ids"), d.optString("station"));
				break;
			case MENU_ITEM_PLAY_NEXT:
				// The track object was attached under "track" by GetData, so every listed station
				// has one.
				PlayNext(d.getJSONObject("track"), info.position);
				break;
			case MENU_ITEM_ADD_TO_CURRENT_PLAYLIST:
				PlayLast(d.getJSONObject("track"), info.position);
				break;
			case MENU_ITEM_PLAY_NOW:
				PlayNow(d.getJSONObject("track"), info.position);
				break;
			case MENU_ITEM_SHARE:
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						d.getString("stitle"));
				sharingIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								"http://radio.example/stations/#!/station="
										+ d.getString("station"));
				startActivity(Intent.createChooser(sharingIntent,
						"Share Station"));
				break;
			case MENU_ITEM_BROWSE:
				SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(
										gv,
										d.optString(
												"stitle"),
										"radio",
										d.optString(
												"station"), ""));
				break;
			// Unknown ids are still reported as handled.
			default:
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	// custom menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		JSONObject d = stations.get(info.position);
		// org.json's optString turns a JSON null into the text "null", so such titles get no
		// header.
		if (!d.optString("stitle").equals("null"))
			menu.setHeaderTitle(d.optString("stitle"));
		menu.add(0, MENU_ITEM_TUNE_IN, 0, this.getResources().getString(R.string.menu_item_tune_in)); 
		menu.add(0, MENU_ITEM_PLAY_NOW, 0, this.getResources().getString(R.string.menu_item_play_now)); 
		// Queue options are offered only when the current playlist already holds tracks.
		if (mcpVars.getTracks().length()>0) {
			menu.add(0, MENU_ITEM_PLAY_NEXT, 0, this.getResources().getString(R.string.menu_item_play_next)); 
			menu.add(0, MENU_ITEM_ADD_TO_CURRENT_PLAYLIST, 0, this.getResources().getString(R.string.menu_item_add_to_current_playlist)); 
		}
		menu.add(0, MENU_ITEM_BROWSE, 0, this.getResources().getString(R.string.menu_item_browse_station)); 
		menu.add(0, MENU_ITEM_SHARE, 0, this.getResources().getString(R.string.menu_item_share_playlist)); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.stations, rootView, false);

		gv = (ListView) v.findViewById(R.id.lvList);
		tv = (TextView) v.findViewById(R.id.tvNoData);
		
		v.findViewById(R.id.tvStationsInfo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SlidingFragment.activity.showFragment(SlidingFragment.activity.getFragmentWithTitle(new StationSetupFragment(),
						R.string.set_your_radio));
				
			}
		});

		SlidingFragment.activity.findViewById(R.id.ibHelp).setVisibility(View.VISIBLE);
		SlidingFragment.activity.findViewById(R.id.ibHelp)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SlidingFragment.activity.showFragment( TextViewerFragment
								.newInstance("s"));
					}
				});
		registerForContextMenu(gv);
		// A plain tap opens the same context menu as a long press, which works because the list
		// was registered above.
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View child, int pos,
					long id) {
				gv.showContextMenuForChild(child);
			}
		});
		gv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisiblePosition,
					int visibleItemCount, int totalItemCount) {
				// Moving down hides the controls and moving up shows them; e.g. last 4, now 6
				// hides, then 5 shows, and an unchanged row does nothing.
				int firstVisibleRow = view.getFirstVisiblePosition();
				if (firstVisibleRow > myLastVisiblePos)
					SlidingFragment.activity.hideControls(true);
				if (firstVisibleRow < myLastVisiblePos)
					SlidingFragment.activity.hideControls(false);
				myLastVisiblePos = firstVisibleRow;

			}
		});

		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// The fragment itself handles pull-to-refresh through onRefresh.
		swipeLayout.setOnRefreshListener(this);
		// A fresh load starts every time the view is created.
		async = new GetData();
		async.execute();

		return v;
	}

	@Override
	public void onDestroy() {
		// Clearing the adapter and cancelling the task here means a load finishing later sees
		// isCancelled and leaves the views alone.
		if (adapter != null) {
			adapter.data = null;
			adapter = null;
		}
		if (async != null)
			async.cancel(true);
		if (gv != null)
			gv.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		SlidingFragment.activity.findViewById(R.id.ibHelp).setVisibility(View.GONE);
		// Fragment.onDetach() only marks the lifecycle call as handled
		super.onDetach();
	}

	private class GetTracksByIds extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONArray t;
			try {
				// A failure here is only printed, so mcpVars keeps its previous station and
				// tracks, yet onPostExecute still runs.
				t = Sc.getTracksByIds(params[0]);
				mcpVars.currentStation = params[1];
				mcpVars.currentTracks = t;
				mcpVars.saveCurrentStateAndIds(getActivity(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			SlidingFragment.activity.setCurrentPlaylist();
			SlidingFragment.activity.hideControls(false);
			Intent i = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
			i.setPackage(SlidingFragment.activity.getPackageName());
			// Points the service at the last track; with an empty playlist this sends -1.
			i.putExtra("pos", mcpVars.getTracks().length() - 1);
			SlidingFragment.activity.startService(i);
			super.onPostExecute(result);
		}
	}

	private class GetData extends AsyncTask<String, Void, ArrayList<JSONObject>> {
		@Override
		protected void onPreExecute() {
			// The spinner is switched on through a handler post 5 ms later rather than directly.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			}, 5);
		}

		@Override
		protected ArrayList<JSONObject> doInBackground(String... params) {
			JSONArray stations = Sc.getRadios("", "");
			
			// Builds a comma list with a trailing comma, e.g. tids 10 and 20 give "10,20,".
			StringBuilder sIds = new StringBuilder();
			for (int i=0;i< stations.length();i++) {
				sIds.append(stations.optJSONObject(i).optString("tid"));
				sIds.append(",");
			}

			// Cancellation is checked between network steps and yields an empty list instead of
			// continuing.
			if (this.isCancelled())
				return new ArrayList<JSONObject>();

			JSONArray tracks;
			try {
				tracks = Sc.getTracksByIds(sIds.toString());

				if (this.isCancelled())
					return new ArrayList<JSONObject>();

				ArrayList<JSONObject> radTracks = new ArrayList<JSONObject>();
				try {
					// Keeps only entries that have a "station" key and whose "tid" equals some
					// track "id"; stations without a matching track are dropped, and a track id
					// returned twice adds the station twice.
					for (int i = 0; i < stations.length(); i++) {
						for (int j = 0; j < tracks.length(); j++) {
							if (stations.getJSONObject(i).has("station"))
								if (stations.getJSONObject(i)
										.getString("tid")
										.equals(tracks.getJSONObject(j).getString(
												"id"))) {
									// The station object from the fetched array is changed in
									// place by the put below, not copied.
									JSONObject newStation = stations
											.getJSONObject(i);
									newStation.put("track",
											tracks.getJSONObject(j));
									radTracks.add(newStation);
								}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (this.isCancelled())
					return new ArrayList<JSONObject>();

				// Titled stations sort before untitled ones; within each group, earlier
				// "streamStarted" comes first, and an unparseable date makes the pair equal. E.g.
				// titled 9:00 and 10:00 keep that order, and titled before untitled regardless of
				// dates.
				Collections.sort(radTracks, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						String name1 = lhs.optString("stitle", "");
						String name2 = rhs.optString("stitle", "");
						String loc1 = lhs.optString("streamStarted");
						String loc2 = rhs.optString("streamStarted");
						Date date1 = Utils.parseDate(loc1);
						Date date2 = Utils.parseDate(loc2);
						// The "null" text from a JSON null is treated as no title.
						if (name1.equals("null"))
							name1 = "";
						if (name2.equals("null"))
							name2 = "";

						if ((name1.length() == 0 && name2.length() == 0)
								|| (name1.length() != 0 && name2.length() != 0)) {
							if (date1 != null && date2 != null)
								return date1.compareTo(date2);
							else
								return 0;
						} else if (name1.length() != 0 && name2.length() == 0)
							return -1;
						else if (name1.length() == 0 && name2.length() != 0)
							return 1;
						return 0;
					}
				});
				return radTracks;
			} catch (Exception e) {
				// Any failure after the station fetch ends in an empty list, so onPostExecute
				// shows the no-radios message.
				new GenericOKDialog(SlidingFragment.activity, R.string.service_error,
						R.string.sc_server_error).show();
				return new ArrayList<JSONObject>();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<JSONObject> result) {
			// A cancelled load must not touch views that onDestroy may already have released.
			if (this.isCancelled())
				return;

			swipeLayout.setRefreshing(false);
			// A non-empty result replaces both stations and the adapter so context-menu positions
			// match the rows; the setup link is shown only to logged-in users.
			if (result.size() > 0) {
				stations = result;
				adapter = new StationAdapter(SlidingFragment.activity, stations);
				gv.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
				gv.setAdapter(adapter);
				if (Luser.isLoggedIn())
					v.findViewById(R.id.tvStationsInfo).setVisibility(View.VISIBLE);
			} else {
				// On an empty result only the visibility changes, and the previous stations list
				// is kept.
				gv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				tv.setText(getResources().getString(
						R.string.no_radios_active));
			}
		}
	}

	@Override
	public void onRefresh() {
		// Cancels any running load so only the newest request updates the list.
		if (async != null)
			async.cancel(true);
		async = new GetData();
		async.execute();
	}

}
