/*
 * Activity that answers the launcher's create-shortcut request. It shows a grid of the app logo
 * tinted in each color of Utils.holoColorsRes, and tapping one returns a shortcut whose icon uses
 * that color. Any other launch finishes this activity and starts SplashScreen. The shortcut itself
 * targets this same class with ACTION_MAIN, so opening it lands in that branch and forwards to the
 * splash screen.
 */
package com.belnolio.mycloudplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.SplashScreen;

public class LauncherShortcuts extends SlidingMenuActivity {
    /**
     * Key of the extra set on the shortcut intent; its value is the app name string.
     */
    public static final String EXTRA_KEY = "com.belnolio.mycloudplayer.LauncherShortcuts";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // The launcher sends ACTION_CREATE_SHORTCUT and waits for a result; only in that case is
        // the picker UI built.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.gridview);
            setFakeMenu();
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            showMenuIcon(false);
            setupAppBackground();

            setTitle(R.string.settings_select_icon);
            // The title-bar back area goes through btnMenuShowClick, which is overridden below to
            // call onBackPressed.
            findViewById(R.id.llTitleBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMenuShowClick(v);
                }
            });

            IconsAdapter ic = new IconsAdapter(LauncherShortcuts.this);
            GridView grid = (GridView) findViewById(R.id.gvList);
            grid.setAdapter(ic);
        } else {
            // finish() only marks the activity for teardown after onCreate returns, so the splash
            // screen is still started.
            finish();
            Intent intentSp = new Intent(this, SplashScreen.class);
            startActivity(intentSp);
        }
    }

    /**
     * Each item is a color resource id from Utils.holoColorsRes, and position indexes that same
     * array when the shortcut is built.
     */
    public class IconsAdapter extends ArrayAdapter<Integer> {
        public final LayoutInflater myInflater;

        public IconsAdapter(Activity act) {
            super(act.getApplicationContext(), R.layout.icon, Utils.holoColorsRes);
            myInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return Utils.holoColorsRes.length;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The listener is set on every bind, not only on inflation, because a recycled view
            // must point at its new position.
            if (view == null) view = myInflater.inflate(R.layout.icon, parent, false);

            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_logo);
            ImageView im = (ImageView) view.findViewById(R.id.paraImg);
            im.setImageBitmap(Utils.getLauncherIcon(src, getResources().getColor(Utils.holoColorsRes[position])));

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setupShortcut(position);
                }
            });
            return view;
        }
    }

    /**
     * Builds the result the launcher reads: EXTRA_SHORTCUT_INTENT is what the shortcut launches,
     * EXTRA_SHORTCUT_NAME its label, and EXTRA_SHORTCUT_ICON a logo bitmap tinted with the chosen
     * color. RESULT_OK followed by finish() hands this back to the launcher.
     */
    private void setupShortcut(int position) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // Pointing the shortcut at this class means a tap reopens LauncherShortcuts, whose
        // onCreate forwards to SplashScreen.
        shortcutIntent.setClassName(this, LauncherShortcuts.class.getName());
        shortcutIntent.putExtra(EXTRA_KEY, getString(R.string.app_name));

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_logo);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.getLauncherIcon(src, getResources().getColor(Utils.holoColorsRes[position])));

        setResult(RESULT_OK, intent);
        finish();
    }

    //region MenuHandler
    @Override
    public void btnMenuShowClick(View view) {
        // Overridden so the title-bar tap acts like the Back key.
        onBackPressed();
    }
    //endregion
}
