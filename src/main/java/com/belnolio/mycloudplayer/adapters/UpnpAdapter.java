/*
 * Shows discovered UPnP devices in a ListView, one row_layout row per cybergarage Device, giving
 * its friendly name, its model name and an icon. Rows are recycled through a ViewHolder stored in
 * the view's tag. For the icon, loadIcon walks the device's icon list, keeps the widest one,
 * resolves its URL against the device's base URL and hands it to Picasso.
 */
package com.belnolio.mycloudplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;

//=== UpnpAdapter =============================================
public class UpnpAdapter extends BaseAdapter {
	public final Activity activity;
	public static LayoutInflater inflater = null;
	/**
	 * The caller's list is held directly, so devices added to it appear after the list is
	 * refreshed.
	 */
	public ArrayList<Device> data;
	public final String DLNADOC = "dlna:X_DLNADOC";

	public UpnpAdapter(Activity a, ArrayList<Device> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_layout, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) vi.findViewById(R.id.text1);
			holder.subtitle = (TextView) vi.findViewById(R.id.text2);
			holder.icon = (ImageView) vi.findViewById(R.id.icon);
			vi.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) vi.getTag();
		// Any failure during binding, including an icon width that is not a number, is printed and
		// the row is returned partly bound.
		try {
			Device device = data.get(position);
			holder.title.setText(device.getFriendlyName());
			holder.subtitle.setText(device.getModelName());
			loadIcon(device, holder.icon, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}

	// loads the widest icon of the device
	private void loadIcon(Device device, ImageView mImageView, int width) {
		String location = "";
		int maxSize = 0;
		// The comparison is strict, so among icons of equal width the first one is kept. With no
		// icons, location stays empty.
		for (int i = 0; i < device.getIconList().size(); i++) {
			if (Integer.parseInt(device.getIcon(i).getWidth()) > maxSize) {
				maxSize = Integer.parseInt(device.getIcon(i).getWidth());
				// Relative icon URLs resolve against URLBase when it is non-empty, and otherwise
				// against the device description location.
				location = org.cybergarage.http.HTTP.getAbsoluteURL(device.getURLBase().length() > 0 ? device.getURLBase() : device.getLocation(), device.getIcon(i)
						.getURL());
			}
		}
		// with two '?' in the URL, drop the part between them
		if (location.split("\\?").length > 2) {
			location = location.split("\\?")[0] + "?"
					+ location.split("\\?")[2];
		}
		Picasso.with(activity).load(location).into(mImageView);
	}

}//END UpnpAdapter
