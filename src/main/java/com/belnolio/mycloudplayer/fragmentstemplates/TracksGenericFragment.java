/*
 * Holds the selected track, its index and floating action menu views, and on resume applies
 * themeColor through the activity unless it is the default 0.
 */
package com.belnolio.mycloudplayer.fragmentstemplates;

import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.json.JSONObject;

public class TracksGenericFragment extends FindFragment {
		public int selectedIndex;
		public JSONObject selectedTrack;
		public int themeColor = 0;
		public View fam;
		public FloatingActionsMenu fam_m;
			
	    public TracksGenericFragment() {
	      // Required empty public constructor
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	if(themeColor != 0)	
				activity.setAppColor(themeColor);
	    }

}
