/*
 * Shows a list of genres for choosing one or typing a custom genre. The list holds saved genre
 * searches first, then the built-in genre array. The Go button, the Enter key and a tap on a list
 * row all do the same thing. Each moves the chosen text to the front of the shared
 * mcpVars.GenresHistory, saves it under "GenresHistory", then asks the hosting activity to show a
 * tracks fragment filtered by "genre". onDestroy detaches the list adapter and clears the image
 * loader cache.
 */
package com.belnolio.mycloudplayer.fragmentsdata;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.adapters.FileAdapter;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.loaders.GImageLoader;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GenresFragment extends SlidingFragment {
	public ListView gv;
	public View v;
	public EditText edtCustom;
	public Button btnCustom;
	public FileAdapter adapterT;
	public GImageLoader gImgLoader;
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, 	ViewGroup container, 	Bundle savedInstanceState) {
		this.v = inflater.inflate(R.layout.genres, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		gv = (ListView) v.findViewById(R.id.lvList);
		gv.setVisibility(View.VISIBLE);
		edtCustom = (EditText) v.findViewById(R.id.edtCustom);
		btnCustom = (Button) v.findViewById(R.id.btnCustom);
		gImgLoader = new GImageLoader(getActivity());
		btnCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String search = edtCustom.getText().toString();
				// Whitespace-only input is ignored, but non-blank text is stored and searched
				// exactly as typed, without trimming.
				if (search.trim().length() == 0) {
					return;
				}
				// Removing any earlier copy before inserting at index 0 keeps the history
				// most-recent-first without repeats. For example, [rock, jazz] with search "jazz"
				// becomes [jazz, rock].
				if (mcpVars.GenresHistory.contains(search)) {
					mcpVars.GenresHistory.remove(mcpVars.GenresHistory.indexOf(search));
				}
				mcpVars.GenresHistory.add(0, search);
				Utils.SaveSearchHistory(mcpVars.GenresHistory, "GenresHistory", getActivity());
				SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(v, getResources().getString(R.string.genre) + ": " + search, "genre",search,""));
			}
		});
		edtCustom.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				// Only ACTION_DOWN is handled, so one Enter press starts one search rather than
				// one on down and another on up. Returning false leaves the key event unconsumed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String search = edtCustom.getText().toString();
					if (search.trim().length() == 0) {
						return false;
					}

					if (mcpVars.GenresHistory.contains(search)) {
						mcpVars.GenresHistory.remove(mcpVars.GenresHistory.indexOf(search));
					}
					mcpVars.GenresHistory.add(0, search);
					Utils.SaveSearchHistory(mcpVars.GenresHistory, "GenresHistory", getActivity());
					SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(v, getResources().getString(R.string.genre) + ": " + search, "genre",search,""));
				}
				return false;
			}
		});

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View v, final int position, final long id) {
				// Rows are the JSONObjects built below, each holding only a "title" key.
				JSONObject jAlbums = (JSONObject) gv.getItemAtPosition(position);

				// Unlike typed input, the tapped title is trimmed before it goes into the history.
				if (jAlbums.optString("title").trim().length() == 0) {
					return;
				}
				if (mcpVars.GenresHistory.contains(jAlbums.optString("title").trim())) {
					mcpVars.GenresHistory.remove(mcpVars.GenresHistory.indexOf(jAlbums.optString("title").trim()));
				}
				mcpVars.GenresHistory.add(0, jAlbums.optString("title").trim());
				Utils.SaveSearchHistory(mcpVars.GenresHistory, "GenresHistory", getActivity());

				// The fragment's root view is passed here, not the tapped row view. The heading
				// and query use the untrimmed title.
				SlidingFragment.activity.showFragment(SlidingFragment.activity.getTracksFragment(GenresFragment.this.v, getResources().getString(R.string.genre) + ": " + jAlbums.optString("title"), "genre",jAlbums.optString("title"),""));

			}
		});
		// The shared history is reloaded from storage each time the view is created, replacing
		// whatever list was in memory. This happens before the rows below are built from it.
		mcpVars.GenresHistory = Utils.LoadSearchHistory("GenresHistory",getActivity());

		String[] genre = getResources().getStringArray(R.array.genres);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ArrayList<JSONObject> adapterdata = new ArrayList<JSONObject>();
		ArrayList<String> temp = new ArrayList<String>();
		// search history entries come first, then the built-in genres
		for (String genr : mcpVars.GenresHistory) {
			try {
				adapterdata.add(new JSONObject().put("title", genr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!temp.contains(genr)) {
				temp.add(genr);
				adapter.add(genr);
			}
		}
		if (temp.size() > 0) {
			adapter.add(" ");
		}
		// Built-in genres are appended after the history rows, in their resource order.
		for (String genr : genre) {
			try {
				adapterdata.add(new JSONObject().put("title", genr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!temp.contains(genr)) {
				adapter.add(genr);
			}
		}
		// The list shows adapterdata through FileAdapter, which loads images with the fragment's
		// own loader.
		adapterT = new FileAdapter(getActivity(), adapterdata, gImgLoader);
		gv.setAdapter(adapterT);
		return v;
	}

	@Override
	public void onDestroy()
	{
		// Detaching the adapter and nulling its data drops the list's references to the row
		// objects when the fragment is destroyed.
		if(this.gv!=null)
		{
			this.gv.setAdapter(null);
		}
		if(gImgLoader!=null)
		{
			gImgLoader.clearCache();
		}
		if(adapterT!=null)
		{
			adapterT.data=null;
			adapterT=null;
		}
		super.onDestroy();
	}

}
