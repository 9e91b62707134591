/*
 * Shows a support screen with a banner ad and a rectangle ad, both loaded for every user, and two
 * buttons that open the store page for this app's package name with "pro" appended. It asks the
 * host activity to hide its controls while shown, and releases both ads when its view is
 * destroyed.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;

public class SupportFragment extends SlidingFragment implements View.OnClickListener {

    public AdView adViewBanner;
    public AdView adViewRect;
    
    @Override
    public void onClick(View view) {
        // Both buy buttons go to the same handler; any other id falls through and does nothing.
        switch (view.getId()) {
            case R.id.btnBuyPro:
                onBuyProClick(view);
                break;
            case R.id.btnBuyPro_b:
            	onBuyProClick(view);
                break;
        }       
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.support, container, false);
		
    	AdRequest adRequest = new AdRequest.Builder().addTestDevice("BC5D9485A8E35855672A8F72C085119D").build();
    	
        adViewBanner = (AdView) v.findViewById(R.id.adViewBanner);
        adViewBanner.loadAd(adRequest);
        
        adViewRect = (AdView) v.findViewById(R.id.adViewRect);
        adViewRect.loadAd(adRequest);
        
    	activity.hideControls(true);
        
       	v.findViewById(R.id.btnBuyPro).setOnClickListener(this);
       	
       	v.findViewById(R.id.btnBuyPro_b).setOnClickListener(this);
    	
    	setTitle(R.string.title_activity_support);
    	
	    return v;
	}

    @Override
    public void onDestroyView() {
    	
    	if (adViewBanner != null) {
    		adViewBanner.destroy(); 
    	}
    	if (adViewRect != null) {
    		adViewRect.destroy(); 
    	}    	
    	
    	super.onDestroyView();
	}

    
    /*on Buy Pro Click*/
    private void onBuyProClick(View view) {
    	
    	try{
	    	// The suffix is appended with no separator: for a package name a.b the requested id is
	    	// a.bpro.
	    	Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName() + "pro");
		    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(goToMarket);
    	}
    	catch(Exception ex)
    	{
    		// If starting the market intent throws, for example when no app handles market: URIs,
    		// the same id is opened as a web page on the Play Store site instead.
    		Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName() + "pro"));
    		startActivity(i);
    	}
    	
    }
    
}
