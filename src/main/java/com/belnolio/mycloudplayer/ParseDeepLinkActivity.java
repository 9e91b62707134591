/*
 * Finishes at once in onCreate; processDeepLinkId builds an intent to MainActivity whose data is
 * the given id parsed as a Uri.
 */
package com.belnolio.mycloudplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ParseDeepLinkActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finish();

	}

	private Intent processDeepLinkId(String id) {
		Intent intent = new Intent().setClass(this, MainActivity.class);
		intent.setData(Uri.parse(id));
		return intent;
	}
}
