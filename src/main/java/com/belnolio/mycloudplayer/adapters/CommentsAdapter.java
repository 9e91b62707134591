/*
 * Binds comment or message JSON objects to RecyclerView rows, with ad rows mixed in as view type
 * 1. Positions map to data indexes by subtracting mcpVars.getAdCount, as in getItemId and getItem.
 * Tapping or long-pressing a row records the comment and its data index on the owning fragment
 * when it is a CommentsFragment, CommentsUserFragment or MessagesFragment; the first two then open
 * a context menu, while MessagesFragment handles the click itself. Binding shows a user's name and
 * avatar, an optional track timestamp, the body as plain text or HTML, reply indentation and a
 * relative creation time.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsUserFragment;
import com.belnolio.mycloudplayer.fragmentsdata.MessagesFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter {

	public final Activity activity;
	public final Fragment fragment;
	public static LayoutInflater inflater = null;
	public ArrayList<JSONObject> data;
	public static final SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZZZ", Locale.getDefault());
	public static final SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzz", Locale.getDefault());
	public static final SimpleDateFormat mcf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
	public static final SimpleDateFormat mcpf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.getDefault());
	/**
	 * Both default to false, so the body is shown as plain text; addLinks only has an effect when
	 * isHtml is set.
	 */
	public boolean isHtml = false, addLinks = false;

	public CommentsAdapter(final Activity activity, final Fragment fragment, ArrayList<JSONObject> dataArrayList) {
		super();
		this.activity = activity;
		this.fragment = fragment;
		this.data = dataArrayList;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public long getItemId(int position) {
		// The id is the data index, so position 5 with getAdCount(5) returning 1 gives id 4.
		return position - mcpVars.getAdCount(position);
	}
	public Object getItem(int position) {
		return data.get(position - mcpVars.getAdCount(position));
	}
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
		int viewType = viewHolder.getItemViewType();
		if (viewType == 1) return;
		final ViewHolder holder = (ViewHolder) viewHolder;
		// Any exception while binding, such as getInt failing on a non-numeric isReply, is printed
		// and the row is left partly bound.
		try {
			final JSONObject comment = data.get(i - mcpVars.getAdCount(i));
			((ViewGroup)holder.itemView).getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View p1) {
					if (fragment instanceof CommentsFragment) {
						((CommentsFragment) fragment).selected = comment;
						((CommentsFragment) fragment).selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
					} else if (fragment instanceof CommentsUserFragment) {
						((CommentsUserFragment) fragment).selected = comment;
						((CommentsUserFragment) fragment).selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
					} else if (fragment instanceof MessagesFragment) {
						((MessagesFragment) fragment).selected = comment;
						((MessagesFragment) fragment).selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
					}

					// Returning false leaves the long click unconsumed; a fragment of any other
					// type records nothing.
					return false;
				}
			});
			((ViewGroup)holder.itemView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
				// The two comments fragments get the selection and then a context menu on the
				// tapped view; MessagesFragment receives the raw adapter position, ads included.
				public void onClick(View p1) {
					if (fragment instanceof CommentsFragment) {
						((CommentsFragment) fragment).selected = comment;
						((CommentsFragment) fragment).selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
						((CommentsFragment) fragment).gv.showContextMenuForChild(p1);
					} else if (fragment instanceof CommentsUserFragment) {
						((CommentsUserFragment) fragment).selected = comment;
						((CommentsUserFragment) fragment).selectedIndex = viewHolder.getAdapterPosition() - mcpVars.getAdCount(viewHolder.getAdapterPosition());
						((CommentsUserFragment) fragment).gv.showContextMenuForChild(p1);
					} else if (fragment instanceof MessagesFragment) {
						((MessagesFragment) fragment).onItemClick(viewHolder.getAdapterPosition());
					}
				}
			});
			JSONObject user = comment.optJSONObject("user");
			// When user2 is present and user is the logged-in account, the row shows user2
			// instead, so the name and avatar belong to the other account.
			if (comment.has("user2") && user.optString("id").equals(Luser.getId())) {
				user = comment.optJSONObject("user2");
			}
			String timestamp = "";
			// timestamp is in milliseconds; a positive value adds a grey suffix formatted by
			// Utils.milliSecondsToTimer, which is why the user line goes through Html.fromHtml.
			if (!comment.optString("timestamp").equals("null") && comment.optInt("timestamp") > 0)
				timestamp = "<font color=\"#aaaaaa\"> @ " + Utils.milliSecondsToTimer(comment.optInt("timestamp")) + "</font>";
			String username = user.optString("username");
			// optString gives the text "null" for a JSON null name.
			if (username.equals("null")) {
				username = "Missing user";
			}
			holder.userView.setText(Html.fromHtml(username + timestamp));
			String text = comment.optString("body");
			if (isHtml) {
				holder.messageView.setText(Html.fromHtml(text));
				if (addLinks) {
					// Linkify runs after setText because it scans the text already in the view;
					// the movement method makes the links tappable.
					Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
					holder.messageView.setTextIsSelectable(true);
					holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				holder.messageView.setText(text);
			}
			// After the avatar loads, replies are indented by isReply times 16 dp, so isReply 2
			// gives 32 dp of left padding; other rows reset padding to 0 because holders are
			// recycled.
			Picasso.with(activity).load(user.optString("avatar_url")).into(holder.avatarView);
			//handle reply
			if (comment.has("isReply"))
				holder.itemView.setPadding(comment.getInt("isReply") * Utils.dpToPixel(16, activity), 0, 0, 0);
			else
				holder.itemView.setPadding(0, 0, 0, 0);
			// Utils.parseDate may return null, and then the time text is not set.
			Date date = Utils.parseDate(comment.optString("created_at"));
			if (date != null)
				holder.timeView.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView userView;
		public final TextView messageView;
		public final TextView timeView;
		public final ImageView avatarView;
		public ViewHolder(View itemView) {
			super(itemView);
			messageView = (TextView) itemView.findViewById(R.id.textMessage);
			userView = (TextView) itemView.findViewById(R.id.textUser);
			timeView = (TextView) itemView.findViewById(R.id.textActivity);
			avatarView = (ImageView) itemView.findViewById(R.id.paraImg);
		}
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		if (viewType == 1) {
			AdView adView = mcpVars.getAdViewRecycler(activity);
			// Ad rows wrap the AdView from mcpVars in this class's ViewHolder; onBindViewHolder
			// returns before touching its fields.
			vh = new ViewHolder(adView);
		} else {
			View view = inflater.inflate(R.layout.item_comment, parent, false);
			vh = new ViewHolder(view);
		}
		return vh;
	}
	@Override
	public int getItemCount() {
		// 20 comments with getAdCount(20) returning 2 give 22 rows.
		return data.size() + mcpVars.getAdCount(data.size());
	}
	@Override
	public int getItemViewType(int position) {
		// Type 1 marks ad rows for onCreateViewHolder and onBindViewHolder.
		if (mcpVars.isAdItemType(position)) {
			return 1;
		}
		return 0;
	}
}
