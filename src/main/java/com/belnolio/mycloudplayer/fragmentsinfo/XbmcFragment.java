/*
 * Edits the connection settings for a media center server: username, password, host, port and an
 * enabled flag, all held as static fields on XbmcHelper and persisted in shared preferences. The
 * form is filled from those fields. Save copies the form back into them, writes them to the
 * "MyCloudPlayer" preferences and closes the screen. Test runs a version query with the typed
 * values, and ticking Enable updates the flag at once and runs the same test. The test task
 * snapshots the current static values when it is constructed, swaps in the form values on the
 * background thread, and restores the snapshot when it finishes.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;

public class XbmcFragment extends SlidingFragment implements View.OnClickListener {

    public AdView adViewBanner;
    
    /**
     * Field initializers run when the task is constructed on the main thread, so the snapshot
     * holds the values in effect before the test, not the form contents.
     */
    private class testCall extends AsyncTask<String, String, String> {
    	public final String savedUsername = XbmcHelper.username;
    	public final String savedPassword = XbmcHelper.password;
    	public final String savedIp = XbmcHelper.IP;
    	public final String savedPort = XbmcHelper.Port;
    	   
    	@Override
    	public String doInBackground(String... params) {     		
    		try{   
    			XbmcHelper.username = ((EditText) v.findViewById(R.id.edtUsername)).getText().toString();
	    		XbmcHelper.password = ((EditText) v.findViewById(R.id.edtPassword)).getText().toString();
	    		XbmcHelper.IP = ((EditText) v.findViewById(R.id.edtHost)).getText().toString();
	    		XbmcHelper.Port = ((EditText) v.findViewById(R.id.edtPort)).getText().toString();
	    		
	    		// Resetting both numbers to -1 makes -1 the failure marker: if the query throws or
	    		// leaves them unchanged, onPostExecute reports the server error.
	    		XbmcHelper.version = -1;
	    		XbmcHelper.versionMinor = -1;
	    		
	    		// The form views are read on the background thread; any exception is swallowed so
	    		// that the -1 markers stand.
	    		XbmcHelper.getXbmcJsonVersion(activity);
    		}
    		catch (Exception ex) { }
    		
    		// Passing the first parameter through as the result lets onPostExecute tell an
    		// Enable-triggered test, which passes "uncheck", from a Test-button run, which passes
    		// nothing and yields null.
    		if (params != null && params.length > 0)
    			return params[0];
    		
    		return null;
	    }
    	
    	@Override
    	public void onPostExecute(String result) {
    		// Only an enable-triggered test turns the connection off on failure.
    		if (XbmcHelper.version == -1) {
    			Toast.makeText(activity, R.string.xbmc_server_error, Toast.LENGTH_SHORT).show();
    			if (result != null) {
    				((CheckBox) v.findViewById(R.id.cbEnable)).setChecked(false);
    				// The enabled flag is not part of the snapshot, so turning it off here
    				// survives the restore below.
    				XbmcHelper.enabled = false;
    			}
    		} else {
    			// The version is shown as major.minor; for example, version 12 and minor 0 give
    			// "12.0".
    			Toast.makeText(activity, String.format(getString(R.string.xbmc_server_success), XbmcHelper.version + "." + XbmcHelper.versionMinor), Toast.LENGTH_SHORT).show();
    		}
    		// Either way the earlier values are put back, so a test never changes the live
    		// settings; Save is what applies them.
    		XbmcHelper.username = savedUsername;
    		XbmcHelper.password = savedPassword;
    		XbmcHelper.IP = savedIp;
    		XbmcHelper.Port = savedPort;
    		super.onPostExecute(result);
    	}   	
	}
    
    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.xbmc_activity, container, false);
    	
    	// The same precedence holds as in the other screens: a licence alone hides the banner and
    	// leaves adViewBanner null.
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
    	
        v.findViewById(R.id.cbEnable).setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        v.findViewById(R.id.btnTest).setOnClickListener(this);
        v.findViewById(R.id.btnSave).setOnClickListener(this);
        setTitle(R.string.xbmc_title);
        
        
		((EditText) v.findViewById(R.id.edtUsername)).setText(XbmcHelper.username);
		((EditText) v.findViewById(R.id.edtPassword)).setText(XbmcHelper.password);
		((EditText) v.findViewById(R.id.edtHost)).setText(XbmcHelper.IP);
		((EditText) v.findViewById(R.id.edtPort)).setText(XbmcHelper.Port);
		((CheckBox) v.findViewById(R.id.cbEnable)).setChecked(XbmcHelper.enabled);
		
		// Enter on the password field saves, which also leaves the screen, and then hides the soft
		// keyboard; returning false leaves the key event unconsumed for other handlers.
		v.findViewById(R.id.edtPassword).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					onSaveClick(view);
					
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		return v;
	}

    @Override
    public void onDestroyView() {
    	
    	if (adViewBanner != null) {
    		adViewBanner.destroy(); 
    	}  	
    	
    	super.onDestroyView();
	}
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
            	activity.onBackPressed();
                break;
            case R.id.btnSave:
            	onSaveClick(view);
                break;            	
            case R.id.btnTest:
            	onTestClick(view);
                break;
            case R.id.cbEnable:
            	onEnableClick(view);
                break;
        }       
    }
    
    /*On Save Click*/
    private void onSaveClick(View view)
	{
		try
		{
			// The static fields are updated before the preferences, and apply() writes
			// asynchronously, so the new values take effect in memory at once, before they reach
			// disk.
			SharedPreferences.Editor editor = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit();
			
			XbmcHelper.username = ((EditText) v.findViewById(R.id.edtUsername)).getText().toString();
			XbmcHelper.password = ((EditText) v.findViewById(R.id.edtPassword)).getText().toString();
			XbmcHelper.IP = ((EditText) v.findViewById(R.id.edtHost)).getText().toString();
			XbmcHelper.Port = ((EditText) v.findViewById(R.id.edtPort)).getText().toString();
			XbmcHelper.enabled = ((CheckBox) v.findViewById(R.id.cbEnable)).isChecked();

			editor.putString("XbmcUsername", XbmcHelper.username);
			editor.putString("XbmcPassword", XbmcHelper.password);
			editor.putString("XbmcIP", XbmcHelper.IP);
			editor.putString("XbmcPort", XbmcHelper.Port);
			editor.putBoolean("XbmcEnabled", XbmcHelper.enabled);
			
			editor.apply();
			
			// The screen closes only if every step above succeeded; on an exception the trace is
			// printed and the screen stays open.
			activity.onBackPressed();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    /*On Test Click*/
    private void onTestClick(View view)
	{	
    		new testCall().execute();
	}
    
    /*On Enable Clicked*/
    private void onEnableClick(View view)
	{	
    		// Unlike the other settings, the enabled flag changes here at once, before any Save;
    		// the test that follows turns it back off if the version stays at -1.
    		XbmcHelper.enabled = ((CheckBox) v.findViewById(R.id.cbEnable)).isChecked();
    		new testCall().execute("uncheck");
	}

}
