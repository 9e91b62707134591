/*
 * Builds a screen where the user sets the name and image shown for their station. The fields are
 * prefilled with the username and avatar, then with the stored station values once the background
 * load returns. Typing in the image field reloads the preview. Save sends either the two fields
 * or, when the anonymous box is checked, two empty strings, and both buttons leave through the
 * activity's back handling. The banner ad is hidden for logged-in users with an admin level of at
 * least one, or when the licence flag is set.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;

public class StationSetupFragment extends SlidingFragment{

    public AdView adViewBanner;
    
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.station_setup_activity, container, false);
    			
    	AdRequest adRequest = new AdRequest.Builder().addTestDevice("BC5D9485A8E35855672A8F72C085119D").build();
    	
    	// Java binds && before ||, so the licence flag alone hides the banner whatever the login
    	// state; in that branch adViewBanner stays null, which onDestroyView checks for.
    	if(Luser.isLoggedIn() && Luser.isAdmin()>=1 || mcpVars.getLicence())
    	{
    		v.findViewById(R.id.adViewBanner).setVisibility(View.GONE);
    	}
    	else
    	{
	        adViewBanner = (AdView) v.findViewById(R.id.adViewBanner);
	        adViewBanner.loadAd(adRequest);
    	}
    	
    	setTitle(R.string.set_your_radio);

    	((EditText) v.findViewById(R.id.edtImage)).addTextChangedListener(new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count)
		    {
		    	// Only text longer than five characters is tried as an image URL, so a partial
		    	// entry such as "http" starts no load; each later keystroke starts a fresh load
		    	// into the same image view.
		    	if(s.length()>5)
		    	{
		    		Picasso.with(getActivity())
					.load(s.toString())
			    	.into(((ImageView) v.findViewById(R.id.ivArtwork)));
		    	}
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after)
		    {
		    }

		    @Override
		    public void afterTextChanged(Editable s)
		    {
		    }
		});
    	
		// onPostExecute runs on the main thread, so it cannot run until onCreateView has returned;
		// the stored values therefore land after, and override, the username and avatar defaults
		// set below.
		new GetUserStation().execute();
		
		((EditText) v.findViewById(R.id.edtName)).setText(Luser.getUsername());

		((EditText) v.findViewById(R.id.edtImage)).setText(Luser.getAvatarUrl());
		
		v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	onSCancel(view);
		    }
		});
		
		v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	onSSave(view);
		    }
		});
		
		Picasso.with(activity)
		.load(Luser.getAvatarUrl())
    	.into(((ImageView) v.findViewById(R.id.ivArtwork)));
		
		return v;
	}

    @Override
    public void onDestroyView() {
    	
    	if (adViewBanner != null) {
    		adViewBanner.destroy(); 
    	}  	
    	
    	super.onDestroyView();
	}
    
    /*on Cancel Click*/
    private void onSCancel(View view)
	{
		activity.onBackPressed();
	}
    
    /*On Save Click*/
    private void onSSave(View view)
	{
		try
		{
			// When anonymous is checked, the typed name and image are ignored and two empty
			// strings are saved instead.
			if(((CheckBox) v.findViewById(R.id.cbAnonimous)).isChecked())
			{
				Sc.saveStation("", "");
			}
			else
			{
				Sc.saveStation(((EditText) v.findViewById(R.id.edtName)).getText().toString(), 
						((EditText) v.findViewById(R.id.edtImage)).getText().toString());
			}
			
			Toast.makeText(activity, R.string.radio_saved, Toast.LENGTH_LONG).show();
			
			// The screen closes only if saveStation returns without throwing; on an exception the
			// trace is printed and the screen stays open with no message.
			activity.onBackPressed();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    /*Get User Station*/
    public class GetUserStation extends AsyncTask<Void, Void, JSONArray> {
    	@Override
    	public JSONArray doInBackground(Void... params) {        	
    		try
    		{
    			// Runs off the main thread; any exception from the load is printed and turned into
    			// a null result, which onPostExecute treats as nothing to apply.
    			return Sc.loadStation(Luser.getMcpToken());
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		
    		return null;
	    }
    	
    	@Override
    	public void onPostExecute(JSONArray result) {
    		// Index 1 is read as the station name and index 2 as the image URL; optString gives an
    		// empty string for missing entries, so a short array leaves the prefilled text
    		// unchanged.
    		if (result != null) {

    			if(!result.optString(1).trim().isEmpty())
    			{
    				((EditText) v.findViewById(R.id.edtName)).setText(result.optString(1));
    			}
    			
    			if(!result.optString(2).trim().isEmpty())
    			{
    				((EditText) v.findViewById(R.id.edtImage)).setText(result.optString(2));
    				Picasso.with(activity)
					.load(result.optString(2))
			    	.into(((ImageView) v.findViewById(R.id.ivArtwork)));
    			}
    			((CheckBox) v.findViewById(R.id.cbAnonimous)).setChecked(result.optString(1).trim().isEmpty());
    		}
    		super.onPostExecute(result);
    	}
    }
}
