/*
 * Shows all comments of one track in a list, with replies nested under the comment they answer.
 * GetTrack fetches the track to read its comment count and starts one GetData per page of 200.
 * Each GetData appends its page to the shared comments list and calls BindData, which re-sorts,
 * nests and rebinds the whole list. Posting or deleting a comment adjusts the count locally and
 * reloads every page into a fresh list, past the cache. The sort popup toggles orderByTimeStamp
 * and rebinds, and onDestroy cancels the page tasks that GetTrack recorded in asyncs.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import outline.shared.support.helpers.DebugTrace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.adapters.CommentsAdapter;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.HttpCache;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and refresh listener, so the fab, add and sort buttons go to
 * onClick and the swipe gesture goes to onRefresh.
 */
public class CommentsFragment extends FindFragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	public AlertDialog commentDialog;
	public RecyclerView gv;
	public CommentsAdapter adapter;
	/**
	 * First visible position seen by the previous scroll callback; the next callback compares
	 * against it to tell scrolling down from scrolling up.
	 */
	public int myLastVisiblePos = 0;
	public View fam;
	public FloatingActionsMenu fam_m;
	public FloatingActionButton mFab;

	/** The swipe layout. */
	public SwipeRefreshLayout swipeLayout;

	/**
	 * Set when the context menu is built and again when an item is chosen if menu info is present;
	 * otherwise the earlier value is reused.
	 */
	public JSONObject selected;
	public int selectedIndex;

	public TextView tv;
	@SuppressWarnings("unused")
	public int visibleItemCount;
	@SuppressWarnings("unused")
	public int totalItemCount;
	public int pastVisiblesItems;

	/**
	 * Shared by all page tasks, which append to it; replaced by a new list before each full reload
	 * and reordered in place by BindData.
	 */
	public ArrayList<JSONObject> comments;

	/**
	 * pagesTotal is floor(commentsCount / pageSize) + 1, so 450 comments give 3 pages at offsets
	 * 0, 200 and 400, and exactly 400 also gives 3, the last one empty.
	 */
	public int pagesLoaded, pagesTotal, commentsCount;

	public String trackId;
	public JSONObject track;
	public final int pageSize = 200;
	/**
	 * Only the page tasks started by GetTrack are recorded here for cancelling.
	 */
	public final ArrayList<GetData> asyncs = new ArrayList<GetData>();
	public boolean orderByTimeStamp = true;
	public LinearLayoutManager mLayoutManager;
	public Animation in;
	public Animation out;

	/**
	 * Runs after every page arrives, so with several pages the adapter is rebuilt once per page.
	 */
	private void BindData() {


		try {
			// After a timestamp sort only comments sharing the previous one's timestamp are
			// checked for a parent; after an id sort every comment is checked.
			if(orderByTimeStamp) {
				SortCommentsByTimeStamp();
				ManageComments(false);
			} else {
				SortCommentsByTime();
				ManageComments(true);
			}


			// An empty list hides the RecyclerView and shows the "no comments" text instead.
			if (comments.size() > 0) {
				adapter = new CommentsAdapter(activity, this, comments);
				gv.setVisibility(View.VISIBLE);
				RecyclerView.ItemAnimator animator = new FadeInDownAnimator(new DecelerateInterpolator(2));
				gv.setItemAnimator(animator);
				gv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// show it
				gv.scheduleLayoutAnimation();
				tv.setVisibility(View.GONE);
			} else {
				gv.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.no_comments_found));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void CreateAddCommentDialog(final String permalink,final int timestamp) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(activity.getLayoutInflater().inflate(
						R.layout.new_comment_dialog, null))
				.setTitle(getString(R.string.add_comment))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String msgComment = ((EditText) commentDialog
										.findViewById(R.id.edtMessage))
										.getText().toString();
								boolean isTimedComment = ((CheckBox) commentDialog
										.findViewById(R.id.cbTimedComment))
										.isChecked();
								
								// A reply keeps the parent's timestamp, while a new comment reads
								// the playback position when OK is pressed, which can differ from
								// the time shown on the checkbox label.
								int pos = timestamp;
								
								if( permalink.length() == 0 )
									pos = mcpVars.currentTrackPosition;

								new PostComment(msgComment, pos,
										isTimedComment).execute();
							}
						}).setNegativeButton(android.R.string.cancel, null);

		// The fields are looked up only after show(), because the custom view is attached once the
		// dialog is created.
		commentDialog = builder.create();
		commentDialog.show();

		if( permalink.length() > 0 ) {	
			((EditText) commentDialog.findViewById(R.id.edtMessage)).setText("");
			((EditText) commentDialog.findViewById(R.id.edtMessage)).append("@" + permalink + ": ");
			((CheckBox) commentDialog.findViewById(R.id.cbTimedComment))
					.setText(DebugTrace.newBuilder("timed comment @ ")
							.append(Utils.milliSecondsToTimer(timestamp)).toString());
			// For replies the timed checkbox is forced on and locked, so a reply is always posted
			// at the parent's position.
			commentDialog.findViewById(R.id.cbTimedComment).setEnabled(false);
			((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setChecked(true);
		} else {
			((EditText) commentDialog.findViewById(R.id.edtMessage)).setText("");
			((CheckBox) commentDialog.findViewById(R.id.cbTimedComment))
					.setText(DebugTrace.newBuilder("timed comment @ ")
							.append(Utils.milliSecondsToTimer(mcpVars.currentTrackPosition)).toString());
			commentDialog.findViewById(R.id.cbTimedComment).setEnabled(true);
			((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setChecked(true);
		}
	}

	private void ManageComments(boolean doAll) {
		JSONObject comment = new JSONObject();
		JSONObject prev = new JSONObject();
		String parentPermalink = "", body;
		if(comments==null)
			comments = new ArrayList<>();
		for (int i = 0; i < comments.size(); i++) {
			comment = comments.get(i);

			if (comment.optString("timestamp").equals(
					prev.optString("timestamp"))
					|| doAll) {

				// rawBody is preferred because commentFindParent rewrites body with the username,
				// and the permalink is needed again on each rebind.
				body = comment.optString("rawBody", comment.optString("body"));

				// Needs "@" first and a colon after at least one character, so "@bob: hi" yields
				// "bob", while "@: hi" and "bob: hi" are skipped.
				if (body.indexOf("@") == 0 && body.indexOf(":") > 1) {
					parentPermalink = body.substring(1, body.indexOf(":"));

					commentFindParent(i, parentPermalink);
				}
			}
			prev = comment;
		}
	}

	/**
	 * Orders by numeric id ascending; a missing id reads as 0 and sorts first.
	 */
	private void SortCommentsByTime() {
		try {
			Collections.sort(comments, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) {
					int o1i = o1.optInt("id");
					int o2i = o2.optInt("id");
					if (o1i > o2i)
						return 1;
					else if (o1i < o2i)
						return -1;
					else
						return 0;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders by track timestamp, breaking ties by id, so comments at the same position stay in id
	 * order.
	 */
	private void SortCommentsByTimeStamp() {
		Collections.sort(comments, new Comparator<JSONObject>() {
			public int compare(JSONObject o1, JSONObject o2) {
				int o1i = o1.optInt("timestamp");
				int o2i = o2.optInt("timestamp");
				if (o1i > o2i)
					return 1;
				else if (o1i < o2i)
					return -1;
				else {
					o1i = o1.optInt("id");
					o2i = o2.optInt("id");
					if (o1i > o2i)
						return 1;
					else if (o1i < o2i)
						return -1;
					else
						return 0;
				}
			}
		});
	}

	private void btnAddCommentClick(View v) {
		CreateAddCommentDialog("",0);
	}

	/**
	 * Scans backward from the comment for the nearest earlier comment by the mentioned user;
	 * without a match the comment is left as it is.
	 */
	private void commentFindParent(int currentCommentIndex, String parentPermalink) {
		JSONObject parentComment = new JSONObject(), currentComment = comments.get(currentCommentIndex);
		for (int i = currentCommentIndex -1; i >= 0 ; i--) {
			parentComment = comments.get(i);
			// A candidate without a user object throws and is skipped, and the scan goes on.
			try {
				if (parentComment.getJSONObject("user")
						.getString("permalink")
						.equals(parentPermalink)) {
					int isReplyOffset = 1;

					if (parentComment.has("isReply")) {
						// Depth is one more than the parent's, so replying to a comment with
						// isReply 1 stores 2.
						isReplyOffset += parentComment.getInt("isReply");
					}

					currentComment.put("isReply", isReplyOffset);
					// keep the original body so later rebinds parse the permalink again
					if (!currentComment.has("rawBody"))
						currentComment.put("rawBody", currentComment.optString("body"));
					// format comment body
					currentComment.put(
							"body",
							currentComment.optString("rawBody").replace(
									"@" + parentPermalink + ":",
									"@"
											+ parentComment.getJSONObject(
											"user")
											.getString(
													"username")
											+ ": "));

					// The insertion index i + 1 lies at or before the removed position, so
					// removing first does not shift it and the reply lands right after its parent.
					comments.remove(currentCommentIndex);
					comments.add(i + 1, currentComment);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The fab and the add button both open an empty new-comment dialog.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.fabbutton || v.getId() == R.id.btnAddComment ) {
			CreateAddCommentDialog("",0);
		} else if(v.getId() == R.id.btnSort) {
			openPopup(v);
		}
	}

	/**
	 * Always reports the item as handled; a JSON error only prints a stack trace.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null) {
			selectedIndex = info.position;
			selected = adapter.data.get(selectedIndex);
		}

		try {
			switch (item.getItemId()) {
				case MENU_ITEM_REPLY:
					CreateAddCommentDialog(selected.getJSONObject(
							"user").getString("permalink"),selected.optInt("timestamp"));
					return true;
				case MENU_ITEM_BROWSE_USER:
					activity.showFragment(
							activity.getUserInfoFragment(
									selected.getJSONObject("user")
											.getString("permalink"),
									selected.getJSONObject("user")));
					return true;
				case MENU_ITEM_DELETE:
					// Deletes by the comment's id as a string; the list reloads in
					// DeleteComment.onPostExecute.
					new DeleteComment().execute(selected.optString("id"));
					return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Every viewer gets user info; logged-in users also get reply, and delete only on comments
	 * whose author id equals their own.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Any exception, such as no selection yet, silently stops building the menu and keeps the
		// items already added.
		try {
			if (info != null) {
				selected = adapter.data.get(info.position);
				selectedIndex = info.position;
			}

			menu.setHeaderTitle(selected.getJSONObject("user").getString(
					"username"));
			if (Luser.isLoggedIn()) {

				if (selected.getJSONObject("user").optString("id").equals(Luser.getId()))
					menu.add(0, MENU_ITEM_DELETE, 0,
							getString(R.string.menu_item_delete));
				menu.add(0, MENU_ITEM_REPLY, 0, getString(R.string.menu_item_reply));
			}

			menu.add(0, MENU_ITEM_BROWSE_USER, 0, R.string.user_info);
		} catch (Exception e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The inflated root is stored before super.onCreateView runs.
		v = inflater.inflate(R.layout.activity_comments, container,
				false);
		super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);

		gv = (RecyclerView) v.findViewById(R.id.list);

		registerForContextMenu(gv);

		gv.addItemDecoration(new Utils.SampleDivider(getActivity()));
		mLayoutManager = new LinearLayoutManager(activity);
		gv.setLayoutManager(mLayoutManager);

		// initialize floating button animation
		in = AnimationUtils.loadAnimation(activity,
				R.anim.in_animation_down);
		out = AnimationUtils.loadAnimation(activity, R.anim.out_animation_down_d);

		tv = (TextView) v.findViewById(R.id.tvNoData);
		// The same swipe layout is handed to the base class and kept here for the page tasks'
		// progress spinner.
		setSwiper((SwipeRefreshLayout) v.findViewById(R.id.swipe_container));
		swipeLayout = (SwipeRefreshLayout)  v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		activity.setTitle(getString(R.string.comments));

		try {
			// A missing argument bundle lands in the catch and shows the "can't display comments"
			// toast.
			trackId = getArguments().getString("trackid");
			new GetTrack().execute();

			gv.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

					// Scrolling down hides the activity controls and, for logged-in users, the
					// fab; scrolling up shows them again.
					if (pastVisiblesItems > myLastVisiblePos) {
						activity.hideControls(true,false,true);
						if (Luser.isLoggedIn())
							Utils.hide(mFab, out);
					} else if (pastVisiblesItems < myLastVisiblePos) {
						activity.hideControls(false,true,true);
						if (Luser.isLoggedIn())
							Utils.show(mFab, in);
					}
					myLastVisiblePos = pastVisiblesItems;
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity,
					R.string.cant_display_comments,
					Toast.LENGTH_LONG
			).show();
		}

		// The fab is set up outside the try so it exists even when loading failed; it becomes
		// visible only for logged-in users.
		mFab = (FloatingActionButton) v.findViewById(R.id.fabbutton);

		mFab.setColorNormal(Utils.getFullVibrantColor(activity.isHoloDark));
		mFab.setIconDrawable(getResources().getDrawable(
				!mcpVars.isHoloDark && !mcpVars.isFlat ? R.drawable.ic_action_content_edit_w : R.drawable.ic_action_content_edit));
		mFab.setOnClickListener(this);

		if (Luser.isLoggedIn()) {
			mFab.setVisibility(View.VISIBLE);
		}

		// The activity-wide sort button is shown while this fragment lives and hidden again in
		// onDestroy.
		activity.btnSort.setVisibility(View.VISIBLE);

		return v;
	}

	@Override
	public void onDestroy() {

		activity.btnSort.setVisibility(View.GONE);

		// cancel all http request not finished yet
		for (GetData as : asyncs) {
			// Only running tasks are cancelled, and the post and delete reloads are never in this
			// list.
			if (as.getStatus() == AsyncTask.Status.RUNNING) {
				as.cancel(true);
			}
		}

		// destroy stored data
		if( gv != null )
			gv.setAdapter(null);

		// Dropping the adapter's data and the adapter releases the comment objects with the
		// fragment.
		if (adapter != null) {
			adapter.data = null;
			adapter = null;
		}
		super.onDestroy();
	}

	/**
	 * A tap opens the same context menu as a long press.
	 */
	public void onItemClick(View v, int position, long id) {
		gv.showContextMenuForChild(v);
	}

	@Override
	public void onRefresh() {
        // Passing any argument makes GetTrack skip the page cache, so a pull refresh always hits
        // the network.
        new GetTrack().execute("");
	}

	/**
	 * If the popup cannot be built, the activity's options menu is opened instead.
	 */
	public void openPopup(View v) {
		PopupMenu popup;
		try {
			popup = new PopupMenu(activity, v);
			popup.getMenuInflater().inflate(R.menu.comments,
					popup.getMenu());

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				public boolean onMenuItemClick(MenuItem item) {
					if(item.getItemId() == R.id.by_timestamp) {
						orderByTimeStamp = true;
						BindData();
						return true;
					} else if(item.getItemId() == R.id.by_date) {
						orderByTimeStamp = false;
						BindData();
						return true;
					}
					return false;
				}
			});

			popup.show();
		} catch (Exception e) {
			e.printStackTrace();
			activity.openOptionsMenu();
		}
	}

	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected.
	 */
	public static final int MENU_ITEM_REPLY = 1;
	public static final int MENU_ITEM_BROWSE_USER = 2;
	public static final int MENU_ITEM_DELETE = 4;

	public class DeleteComment extends AsyncTask<String, Void, Void> {

		@Override
		public Void doInBackground(String... parameters) {
			Sc.removeComment(trackId, parameters[0]);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// The count is adjusted locally, so exactly 200 comments becoming 199 drops from 2
			// pages to 1.
			commentsCount-- ;
			
			pagesLoaded = 0;
			pagesTotal = (int) Math.floor(commentsCount / (double) pageSize) + 1;

			// The list is rebuilt from scratch because every page is refetched past the cache;
			// these tasks are not added to asyncs, so onDestroy does not cancel them.
			comments = new ArrayList<>();
			for (int i = 0; i < pagesTotal; i++)
				new GetData().execute(trackId,
						Integer.toString(i * pageSize), "");
			Toast.makeText(activity,
					R.string.toast_comment_deleted,
					Toast.LENGTH_LONG
			).show();
			super.onPostExecute(result);
		}

	}

	private class PostComment extends AsyncTask<Void, Void, Void> {
		public final String message;
		public final int position;
		public final boolean isTimed;

		public PostComment(String message, int position, boolean isTimed) {
			this.message = message;
			this.position = position;
			this.isTimed = isTimed;
		}

		@Override
		public Void doInBackground(Void... parameters) {
			Sc.postComment(trackId, message, position, isTimed);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Adding one to 199 comments makes floor(200 / 200) + 1 = 2 pages.
			commentsCount++;

			pagesLoaded = 0;
			pagesTotal = (int) Math.floor(commentsCount / (double) pageSize) + 1;

			// Same reload as after a delete: count adjusted locally, every page requested again
			// into a fresh list, past the cache.
			comments = new ArrayList<>();
			for (int i = 0; i < pagesTotal; i++)
				new GetData().execute(trackId,
						Integer.toString(i * pageSize), "");
			Toast.makeText(activity,
					R.string.toast_comment_added,
					Toast.LENGTH_LONG
			).show();
			super.onPostExecute(result);
		}

	}

	/**
	 * Takes trackId, an offset and, for reloads, a third argument that skips the cache read.
	 */
	private class GetData extends AsyncTask<String, Void, JSONArray> {

		/** Set when loading failed. */
		public boolean hasError = false;

		@Override
		public JSONArray doInBackground(String... params) {
			try {
				// check for cache
				JSONArray ja = null;
				// Read under the "cc" key with the offset that the write below uses ("cu" is the
				// user comments' key); a third argument (the reload after a post) skips it.
				if (params.length < 3)
					ja = HttpCache.readFromCacheJArray(activity, "cc" + params[0] + "-" + params[1]);

				// An empty cached page counts as a miss and is fetched again.
				if (ja != null && ja.length() > 0)
					return ja;

				ja = Sc.getComments(params[0], pageSize, params[1]);

				// Every fetched page is written back, including reloads that skipped the read, so
				// later cached reads see fresh data.
				HttpCache.writeToCacheJArray(activity, "cc" + params[0] + "-"
						+ params[1], ja);

				return ja;
			} catch (Exception e) {
				hasError = true;
				return DebugTrace.errorArray(e);
			}

		}

		@Override
		public void onPreExecute() {

			// start swipe up progress
			new Handler().postDelayed(new Runnable() {
				// The spinner is started 5 ms later through a Handler rather than set directly.
				@Override
				public void run() {
					swipeLayout.setRefreshing(true);
				}
			}, 5);

		}

		@Override
		public void onPostExecute(JSONArray ja) {
			if (hasError)
				new GenericOKDialog(activity, R.string.service_error,
						R.string.sc_server_error).show();

			// Pages can finish in any order; each adds its items and BindData re-sorts the whole
			// list, so arrival order does not change the result.
			pagesLoaded++;

			for (int i = 0; i < ja.length(); i++)
				comments.add(ja.optJSONObject(i));

			BindData();
			// stop swipe up progress
			if (pagesLoaded == pagesTotal) {
				swipeLayout.setRefreshing(false);
				if (Luser.isLoggedIn())
					mFab.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fetches the track to learn its comment count, then starts the page loads.
	 */
	private class GetTrack extends AsyncTask<String, Void, JSONArray> {

		/** Set when loading failed. */
		public boolean hasError = false;

		/** Set when the pages must be fetched past the cache. */
		private boolean skipCache = false;

		@Override
		public JSONArray doInBackground(String... params) {
			// Any argument at all, even an empty string, turns on skipCache.
			skipCache = params.length > 0;
			try {
				return Sc.getTracksByIds(trackId);
			} catch (Exception e) {
				hasError = true;
				return DebugTrace.errorArray(e);
			}

		}

		@Override
		public void onPreExecute() {

			// start swipe up progress
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checks first so a refresh already shown by the swipe gesture is not started
					// twice.
					if( !swipeLayout.isRefreshing() )
						swipeLayout.setRefreshing(true);
				}
			}, 5);

		}

		@Override
		public void onPostExecute(JSONArray ja) {
			if (hasError)
				new GenericOKDialog(activity, R.string.service_error,
						R.string.sc_server_error).show();
			if (ja.length() > 0) {
				try {
					track = ja.getJSONObject(0);

					if (track != null
							&& track.optString("comment_count").length() > 0) {
						String count = track.optString("comment_count");
						commentsCount = Integer.parseInt(count);
						pagesLoaded = 0;
						pagesTotal = (int) Math.floor(commentsCount / (double) pageSize) + 1;

						// The new list is created before any page starts, so every page task
						// appends to the same list.
						comments = new ArrayList<>();
						for (int i = 0; i < pagesTotal; i++) {
							GetData getData = new GetData();
							if (skipCache)
								getData.execute(trackId,
										Integer.toString(i * pageSize), "");
							else
								getData.execute(trackId,
										Integer.toString(i * pageSize));
							// Only these tasks are recorded for cancellation in onDestroy.
							asyncs.add(getData);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
