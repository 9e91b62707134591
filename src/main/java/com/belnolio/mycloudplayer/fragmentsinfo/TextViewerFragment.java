/*
 * Displays one block of text chosen by the "type" argument set in newInstance. Types "w" and "a"
 * show HTML resources under a title made of the app name and version, with web links clickable and
 * the text selectable; "s" shows a plain text resource under its own title. The banner ad is
 * hidden for admins or licensed installs. When hidePadding is set before the view is built, the
 * scroll view's padding becomes 16dp on both sides and none at top and bottom.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

public class TextViewerFragment extends SlidingFragment {
    
	public AdView adViewBanner;
	/**
	 * Read only in onCreateView, so it must be set before the view is created to have any effect.
	 */
	public boolean hidePadding = false;
	
	public void hidePadding(boolean hide) {
		hidePadding = hide;
	}
	
	/**
	 * Stores the text type in the arguments bundle, which is kept when the fragment is recreated;
	 * onCreateView reads it back from there.
	 */
	public static TextViewerFragment newInstance(String type) {

		TextViewerFragment f = new TextViewerFragment();

		Bundle args = new Bundle();
		args.putString("type", type);
		f.setArguments(args);

		return f;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		v = inflater.inflate(R.layout.text_view_activity, container, false);
		
    	if(Luser.isLoggedIn() && Luser.isAdmin()>=1 || mcpVars.getLicence())
    	{
    		v.findViewById(R.id.adViewBanner).setVisibility(View.GONE);
    	}
    	else
    	{
        	AdRequest adRequest = new AdRequest.Builder().addTestDevice("BC5D9485A8E35855672A8F72C085119D").build();
        	
            adViewBanner = (AdView) v.findViewById(R.id.adViewBanner);
            adViewBanner.loadAd(adRequest);	
    	}
        
		// Starts as the bare app name, so if the package lookup throws the title still shows, just
		// without the version; on success it reads like "<app name> v1.2".
		String title = getString(R.string.app_name);
		
        try{
	        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
	        
	        title = getString(R.string.app_name) + " v" + packageInfo.versionName;
        }
        catch(Exception ex) { 
        	
        }
        
		TextView tv = (TextView) v.findViewById(R.id.tv);
		
		// An unknown type leaves the text view and title as laid out; a missing "type" argument
		// makes getString return null and this call throw a NullPointerException.
		if(getArguments().getString("type").equals("w")){
	    	setTitle(title);
	    	// The leading line break pushes the what's-new text down by one line.
	    	tv.setText(Html.fromHtml("<br/>" + getString(R.string.whatsnew)));
	    	Linkify.addLinks(tv, Linkify.WEB_URLS);
	    	tv.setTextIsSelectable(true);
	    	
	    	// LinkMovementMethod makes the link spans from Html.fromHtml and Linkify respond to
	    	// taps.
	    	tv.setMovementMethod(LinkMovementMethod.getInstance());
	    }
		else if(getArguments().getString("type").equals("a")){
			setTitle(title);
			tv.setText(Html.fromHtml(getString(R.string.about_txt)));
	    	Linkify.addLinks(tv, Linkify.WEB_URLS);
	    	tv.setTextIsSelectable(true);
	    	
	    	tv.setMovementMethod(LinkMovementMethod.getInstance());
	    }
		else if(getArguments().getString("type").equals("s")){
    		setTitle(R.string.what_are_radios);
        	((TextView) v.findViewById(R.id.tv)).setText(R.string.what_are_radios_text);
	    }
    	
		if(hidePadding)
		{
			// The activity field is used when set, and getActivity() otherwise, only as the
			// context for the dp-to-pixel conversion.
			if(activity != null)
				v.findViewById(R.id.scrText).setPadding(Utils.dpToPixel(16, activity), Utils.dpToPixel(0, activity), Utils.dpToPixel(16, activity), 0);
			else
				v.findViewById(R.id.scrText).setPadding(Utils.dpToPixel(16, getActivity()), Utils.dpToPixel(0, getActivity()), Utils.dpToPixel(16, getActivity()), 0);
		}
    	return v;
	}

    
    @Override
    public void onDestroyView() {
    	
    	if (adViewBanner != null) {
    		adViewBanner.destroy();
    	}  	
    	
    	super.onDestroyView();
	}

}
