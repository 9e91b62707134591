/*
 * Builds one settings page per fragment instance and turns each user change on that page into a
 * write to the shared mcpVars state and the "MyCloudPlayer" preferences. onCreateView inflates the
 * layout named by the "type" argument and calls the matching setup routine, which wires listeners
 * and copies current values into the views. After that, onClick dispatches by view id to a small
 * handler per setting, while spinners and seek bars save through their own anonymous listeners.
 * Some handlers go further: they recreate the activity, redraw home screen widgets, probe the
 * XbmcHelper server or move the download folder on a background task. The visual page runs a
 * one-second Handler loop that animates a waveform preview, and the UI page connects the
 * activity's Google API client; onDestroyView undoes both.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import outline.shared.support.helpers.DebugTrace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.belnolio.mycloudplayer.MainActivity;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.Settings;
import com.belnolio.mycloudplayer.SlidingMenuActivity;
import com.belnolio.mycloudplayer.dialogs.BtDevicesDialog;
import com.belnolio.mycloudplayer.dialogs.DirectoryChooserDialog;
import com.belnolio.mycloudplayer.dialogs.GenericOKDialog;
import com.belnolio.mycloudplayer.utils.Const;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AmbilWarnaDialog;
import com.belnolio.mycloudplayer.views.CoveredParallaxImageView;
import com.belnolio.mycloudplayer.widget.McpWidgetProvider;
import com.belnolio.mycloudplayer.widget.McpWidgetProviderAlt;
import com.belnolio.mycloudplayer.widget.McpWidgetProviderArt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * A single fragment class serves every settings page and is the click listener for every view it
 * wires with setOnClickListener(this). Its fields are set in onCreateView and read by all the
 * handlers, so no handler may run before the view is inflated.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout. The private findViewById, testCall and the XbmcHelper panel
     * code all search inside this view, so it must be assigned before any of them run.
     */
    public View v;
    /**
     * Preview seek bar on the visual page, mirrored from the playing track and advanced by moveOne
     * once a second.
     */
    public DiscreteSeekBar seekBar;
    /**
     * Controls the waveform scale; its progress maps to a scale factor through (progress + 20) /
     * 40.
     */
    public SeekBar seekBarScale;
    public Locale myLocale;
    public SharedPreferences settings;
    /**
     * Both seek bar listeners write mProgress, so it holds whichever bar moved last. layout is the
     * layout resource id taken from the arguments; onDestroyView checks it again.
     */
    public int mProgress, layout;
    /**
     * Created lazily in setupVisuals and kept for the fragment's lifetime so later calls can
     * remove the pending moveOne callback before posting a new one.
     */
    public Handler h;
    public TextView tvDownloadFolder;
    /**
     * Progress dialog owned by MoveDownloadedTracks. It is created in onPreExecute, its message is
     * updated from the worker through runOnUiThread, and it is dismissed in onPostExecute.
     */
    public ProgressDialog dialog;
    /**
     * Host activity, cast once in onCreateView; handlers use it for the Google API client,
     * backgroundTrackId and setupAppBackground.
     */
    public Settings activity;

    public SignInButton btnGpSignIn;
    public ConnectionResult mConnectionResult;
    /**
     * Progress counter for a folder move. moveDownloadedFiles resets it to 1 and increments it
     * after each copy, and the message runnable reads it on the UI thread.
     */
    public int fileInProcess = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "type" argument is a layout resource id. It chooses both the layout to inflate and,
        // in the switch below, the setup routine that binds it.
        layout = getArguments().getInt("type");
        v = inflater.inflate(layout, container, false);
        // Mode 0 is Context.MODE_PRIVATE. The same preference file is opened again in
        // onXBMCSaveClick.
        settings = getActivity().getSharedPreferences("MyCloudPlayer", 0);
        // A ClassCastException is thrown here if the host is not a Settings activity. Every
        // handler that touches activity depends on this cast.
        activity = ((Settings) getActivity());
        // setup fragment layout
        switch (layout) {
            case R.layout.activity_settings_visual:
                setupVisuals();
                break;
            case R.layout.activity_settings_ui:
                setupUITab();
                break;
            case R.layout.activity_settings_other:
                setupOther();
                break;
            case R.layout.activity_settings_devices:
                setupDevices();
                break;
            case R.layout.activity_settings_widgets:
                setupWidget();
                break;
        }
        return v;
    }

    /**
     * Looks up ids inside the inflated root rather than the activity window. It therefore works
     * only after onCreateView has assigned v, and only for views of this page.
     */
    private View findViewById(int id) {
        return v.findViewById(id);
    }

    private void setupShortCuts() {}

    /**
     * Binds the devices page: listeners for the Bluetooth, Cast, XbmcHelper and DLNA controls,
     * their checked state from mcpVars, and then the embedded server panel.
     */
    private void setupDevices() {
        findViewById(R.id.cbBTAutoPlay).setOnClickListener(this);
        findViewById(R.id.btnBtDevices).setOnClickListener(this);
        findViewById(R.id.cbChromeCastEnable).setOnClickListener(this);
        findViewById(R.id.cbChromeCastAutoPlay).setOnClickListener(this);
        findViewById(R.id.cbXBMCEnable).setOnClickListener(this);
        findViewById(R.id.cbDlnaEnable).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.cbBTAutoPlay)).setChecked(mcpVars.enableBTAutoPlay);

        ((TextView) findViewById(R.id.tvBtDevices)).setText(mcpVars.btSelectedDevices.toString());

        // The selected-devices text appears only when at least one device is selected, and the
        // whole device row only when any devices are known.
        findViewById(R.id.tvBtDevices).setVisibility(mcpVars.btSelectedDevices.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.llBtDevices).setVisibility(mcpVars.btDevices.size() > 0 ? View.VISIBLE : View.GONE);

        ((CheckBox) findViewById(R.id.cbXBMCEnable)).setChecked(mcpVars.enableXBMC);
        // The server panel stays hidden until the feature is enabled; enableXBMC toggles it the
        // same way.
        findViewById(R.id.incXBMC).setVisibility(mcpVars.enableXBMC ? View.VISIBLE : View.GONE);

        ((CheckBox) findViewById(R.id.cbDlnaEnable)).setChecked(mcpVars.enableDlna);

        // The two Cast checkboxes are filled only when enableGPS returns true; otherwise they keep
        // their layout defaults.
        if (mcpVars.enableGPS(getActivity())) {
            ((CheckBox) findViewById(R.id.cbChromeCastAutoPlay)).setChecked(mcpVars.CCAutoPlay);
            ((CheckBox) findViewById(R.id.cbChromeCastEnable)).setChecked(mcpVars.enableChromeCast);
        }

        // Runs last, so the fields and the inner enable checkbox of the included panel exist and
        // can be filled from XbmcHelper.
        setupXBMCLayout();
    }

    /**
     * Typical checkbox handler: copy the checked state into mcpVars, then pass the checkbox, a
     * fresh editor and the preference key to DebugTrace.saveCheckBox. The same pattern repeats in
     * most handlers below with different keys.
     */
    private void setupControls(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.alwaysShowControls = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "alwaysShowControls");
    }

    /**
     * Turning the blurred (glass) background off always forces tinting back on, so glass disabled
     * implies enableTinting true in mcpVars. The background is then rebuilt at once, without
     * recreating the activity.
     */
    private void setupGlass(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.glassEnable = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "glassEnable");

        if (!mcpVars.glassEnable) { // force tinting
            mcpVars.enableTinting = true;
            editor.putBoolean("enableTinting", true);
        }

        // backgroundTrackId is reset before setupAppBackground runs, so that call sees the cleared
        // value; setTheme does the same reset before recreating.
        activity.backgroundTrackId = 0;
        activity.setupAppBackground();

        // The full-transparency option only makes sense over glass, so it is shown exactly while
        // glass is on. setupVisuals applies the same rule at start.
        findViewById(R.id.cbFullTransparent).setVisibility(mcpVars.glassEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * The checkbox is inverted relative to the stored flag: checking "full transparent" stores
     * enableTinting false, and unchecking stores true.
     */
    private void setupTransparent(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableTinting = !((CheckBox) v).isChecked();
        editor.putBoolean("enableTinting", mcpVars.enableTinting);
        editor.apply();
    }

    /**
     * Checked means automatic colors: the flag is saved under "ColorThemeEnabled" and the manual
     * color row is hidden. Unchecked saves false and shows the row, so a fixed color can be picked
     * with showColorDialog.
     */
    private void setupColor(View v) {
        if (((CheckBox) v).isChecked()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ColorThemeEnabled", true);
            mcpVars.AutoColorEnabled = true;
            editor.apply();
            findViewById(R.id.llColorPick).setVisibility(View.GONE);
        } else {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ColorThemeEnabled", false);
            editor.apply();
            mcpVars.AutoColorEnabled = false;
            findViewById(R.id.llColorPick).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saved under the "RemoteClient" key, which setupWidget reads back with a default of true.
     */
    private void setupRC(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableRemoteClient = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "RemoteClient");
    }

    /**
     * Besides saving the outer flag, this copies it into the panel's inner enable checkbox and
     * replays that checkbox's click. For example, checking the outer box checks cbEnable,
     * onEnableClick sets XbmcHelper.enabled true and starts testCall("uncheck"); a failed probe
     * then unchecks cbEnable again.
     */
    private void enableXBMC(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableXBMC = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableXBMC");
        findViewById(R.id.incXBMC).setVisibility(mcpVars.enableXBMC ? View.VISIBLE : View.GONE);
        ((CheckBox) findViewById(R.id.cbEnable)).setChecked(mcpVars.enableXBMC);
        onClick(findViewById(R.id.cbEnable));
    }

    private void enableDlna(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableDlna = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableDlna");
    }

    /**
     * Enabling Cast when the host has no mCastManager yet calls setupCast and restarts the app at
     * MainActivity. Enabling it while a manager exists only saves the flag, and disabling it stops
     * the cast manager.
     */
    private void enableCC(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableChromeCast = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableChromeCast");

        if (mcpVars.enableChromeCast) {
            if (((SlidingMenuActivity) getActivity()).mCastManager == null) {

                ((SlidingMenuActivity) getActivity()).setupCast();

                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in
                // the task. finish() then also ends this settings activity.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        } else {
            mcpVars.stopCastManager();
        }
    }

    private void setupSwipe(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.disableSwipe = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "disableSwipe");
    }

    private void setupTrackAdvancedMenu(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.showAdvancedMenu = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "ShowAdvancedMenu");
    }

    private void setupId3(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableID3Tag = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableID3Tag");
    }

    private void setupSearchButton(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.showSearchInActionBar = ((CheckBox) v).isChecked();
        editor.putBoolean("showSearchInActionBar", mcpVars.showSearchInActionBar);
        editor.apply();
    }

    private void setupSearchResults(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableSearchInResults = ((CheckBox) v).isChecked();
        editor.putBoolean("enableSearchInResults", mcpVars.enableSearchInResults);
        editor.apply();
    }

    private void setupShowGenre(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.showGenre = ((CheckBox) v).isChecked();
        editor.putBoolean("showGenre", mcpVars.showGenre);
        editor.apply();
    }

    /**
     * Only the preference is written; no mcpVars field follows this setting here. setupOther reads
     * it back with a default of true.
     */
    private void setupCachePath(View v) {
        SharedPreferences.Editor editor = settings.edit();
        CheckBox view = (CheckBox) v;
        DebugTrace.saveCheckBox(view, editor, "useExternalCache");
    }

    /**
     * Saves the flag to both mcpVars and preferences. setupOther restores it from preferences with
     * a default of false.
     */
    private void setupDownloadOriginal(View v) {
        SharedPreferences.Editor editor = settings.edit();
        CheckBox cb = (CheckBox) v;
        editor.putBoolean("downloadOriginal", cb.isChecked());
        mcpVars.downloadOriginal = cb.isChecked();
        editor.apply();
    }

    /**
     * setupOther restores this box from the "allowOnlyWIFI" preference with a default of false,
     * not from mcpVars.
     */
    private void setupWifiOnly(View v) {
        SharedPreferences.Editor editor = settings.edit();
        CheckBox view = (CheckBox) v;
        mcpVars.allowOnlyWIFI = view.isChecked();
        DebugTrace.saveCheckBox(view, editor, "allowOnlyWIFI");
    }

    /**
     * Binds the storage and services page: listeners, podcast controls, download folder, SLS
     * status, service toggles and the cache block, whose visibility depends on allowCaching.
     */
    private void setupOther() {
        findViewById(R.id.cbPodcastMode).setOnClickListener(this);
        findViewById(R.id.btnInstallSLS).setOnClickListener(this);
        findViewById(R.id.cbWifiOnly).setOnClickListener(this);
        findViewById(R.id.cbPreloadNext).setOnClickListener(this);
        findViewById(R.id.cbDownloadOriginal).setOnClickListener(this);
        findViewById(R.id.cbCachePath).setOnClickListener(this);
        findViewById(R.id.btnDownloadFolder).setOnClickListener(this);
        findViewById(R.id.btnClearDownloaded).setOnClickListener(this);
        findViewById(R.id.btnClearCached).setOnClickListener(this);

        // When allowCaching is true, the cache branch below makes this button visible again, so
        // this hide only stands when caching is off, where the else branch hides it anyway.
        if (!mcpVars.enableGPS(activity)) {
            findViewById(R.id.btnClearCached).setVisibility(View.GONE);
        }

        findViewById(R.id.cbHearThis).setOnClickListener(this);
        findViewById(R.id.cbAnalytics).setOnClickListener(this);
        findViewById(R.id.cbAppIndexing).setOnClickListener(this);
        findViewById(R.id.cbDisableAll).setOnClickListener(this);

        findViewById(R.id.cbHttpCaching).setOnClickListener(this);
        findViewById(R.id.cbMp3Caching).setOnClickListener(this);

        // The label shows the saved podcast time, or 5 when it is 0. For example, a stored 0
        // renders the format string with "5", and a stored 12 renders it with "12".
        int podcastTime = settings.getInt("podcastMode", mcpVars.podcastMode);
        ((CheckBox) findViewById(R.id.cbPodcastMode)).setText(String.format(getString(R.string.settings_enable_podcast_mode), Integer.toString(podcastTime > 0 ? podcastTime : 5)));

        ((CheckBox) findViewById(R.id.cbPodcastMode)).setChecked(mcpVars.podcastMode > 0);
        // The time slider is shown only while podcast mode is on, meaning mcpVars.podcastMode is
        // above 0.
        findViewById(R.id.sbPodcastTime).setVisibility(mcpVars.podcastMode > 0 ? View.VISIBLE : View.GONE);
        ((SeekBar) findViewById(R.id.sbPodcastTime)).setProgress(mcpVars.podcastMode);
        ((SeekBar) findViewById(R.id.sbPodcastTime)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The value is saved only when the finger lifts, not on every step while dragging.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setupPodcastMode(findViewById(R.id.sbPodcastTime));
            }
        });

        Utils.getMusicPathFromPrefs(getActivity());

        ((CheckBox) findViewById(R.id.cbWifiOnly)).setChecked(settings.getBoolean("allowOnlyWIFI", false));
        tvDownloadFolder = (TextView) findViewById(R.id.tvDownloadFolder);
        tvDownloadFolder.setText(mcpVars.downloadFolder);

        // The status text and install button switch together: installed shows the HTML text and
        // hides the button, and not installed shows the plain text and the button.
        if (Utils.isSLSInstalled(getActivity())) {
            ((TextView) findViewById(R.id.tvSLS)).setText(Html.fromHtml(getString(R.string.sls_installed)));
            findViewById(R.id.btnInstallSLS).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvSLS)).setText(R.string.sls_not_installed);
            findViewById(R.id.btnInstallSLS).setVisibility(View.VISIBLE);
        }

        ((CheckBox) findViewById(R.id.cbHearThis)).setChecked(mcpVars.enableHearThis);
        ((CheckBox) findViewById(R.id.cbAnalytics)).setChecked(mcpVars.enableGoogleAnalytics);
        ((CheckBox) findViewById(R.id.cbAppIndexing)).setChecked(mcpVars.enableAppIndexing);
        ((CheckBox) findViewById(R.id.cbDisableAll)).setChecked(!mcpVars.enableGooglePlayServices);
        ((CheckBox) findViewById(R.id.cbHttpCaching)).setChecked(mcpVars.enableHttpCache);
        ((CheckBox) findViewById(R.id.cbMp3Caching)).setChecked(mcpVars.enableMp3Cache);

        ((CheckBox) findViewById(R.id.cbPreloadNext)).setChecked(mcpVars.preloadNextTrack);

        // All download and cache controls depend on allowCaching. The two size summaries are
        // computed only in this branch, which avoids creating and scanning the folders when
        // caching is off.
        if (mcpVars.allowCaching) {
            ((CheckBox) findViewById(R.id.cbCachePath)).setChecked(settings.getBoolean("useExternalCache", true));
            ((CheckBox) findViewById(R.id.cbCachePath)).setText(Html.fromHtml(getString(R.string.cache_ext_dir_cb)));

            ((CheckBox) findViewById(R.id.cbDownloadOriginal)).setChecked(settings.getBoolean("downloadOriginal", false));
            ((CheckBox) findViewById(R.id.cbDownloadOriginal)).setText(Html.fromHtml(getString(R.string.cb_download_original)));
            updateDownloadedInfo();
            updateCachedInfo();

            findViewById(R.id.cbCachePath).setVisibility(View.VISIBLE);
            findViewById(R.id.tvCachedTracks).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClearCached).setVisibility(View.VISIBLE);
            findViewById(R.id.llDownload).setVisibility(View.VISIBLE);
            findViewById(R.id.llDownloadedDelete).setVisibility(View.VISIBLE);
            findViewById(R.id.llCachedDelete).setVisibility(View.VISIBLE);
            findViewById(R.id.cbDownloadOriginal).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cbCachePath).setVisibility(View.GONE);
            findViewById(R.id.tvCachedTracks).setVisibility(View.GONE);
            findViewById(R.id.btnClearCached).setVisibility(View.GONE);
            findViewById(R.id.llDownload).setVisibility(View.GONE);
            findViewById(R.id.llDownloadedDelete).setVisibility(View.GONE);
            findViewById(R.id.llCachedDelete).setVisibility(View.GONE);
            findViewById(R.id.cbDownloadOriginal).setVisibility(View.GONE);
        }
    }

    /**
     * Derives podcastMode from the checkbox and slider together, treating a slider at 0 as 5. For
     * example, checked with the bar at 0 stores 5, checked at 12 stores 12, and unchecked stores
     * 0, which hides the bar and resets it to 0.
     */
    private void setupPodcastMode(View v) {
        SharedPreferences.Editor editor = settings.edit();
        int time = ((SeekBar) findViewById(R.id.sbPodcastTime)).getProgress();
        if (time == 0) {
            time = 5;
        }
        mcpVars.podcastMode = ((CheckBox) findViewById(R.id.cbPodcastMode)).isChecked() ? time : 0;
        editor.putInt("podcastMode", mcpVars.podcastMode);
        editor.apply();
        findViewById(R.id.sbPodcastTime).setVisibility(mcpVars.podcastMode > 0 ? View.VISIBLE : View.GONE);
        ((SeekBar) findViewById(R.id.sbPodcastTime)).setProgress(mcpVars.podcastMode);
        // apply() updates the in-memory preferences at once, so this read returns the value just
        // stored. After unchecking it is 0, so the label falls back to "5".
        int podcastTime = settings.getInt("podcastMode", mcpVars.podcastMode);
        ((CheckBox) findViewById(R.id.cbPodcastMode)).setText(String.format(getString(R.string.settings_enable_podcast_mode), Integer.toString(podcastTime > 0 ? podcastTime : 5)));
    }

    /**
     * Writes the animation flag to mcpVars and to the "enableAnimations" preference.
     */
    private void setupAnimations(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableAnimations = ((CheckBox) v).isChecked();
        editor.putBoolean("enableAnimations", mcpVars.enableAnimations);
        editor.apply();
    }

    /**
     * Unlike setBtDevices, both the devices button and the device list text follow the checkbox
     * here, so the list text is shown even when no device is selected.
     */
    private void setupBTAutoPlay(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.enableBTAutoPlay = ((CheckBox) v).isChecked();
        editor.putBoolean("enableBTAutoPlay", mcpVars.enableBTAutoPlay);


        findViewById(R.id.btnBtDevices).setVisibility(mcpVars.enableBTAutoPlay ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvBtDevices).setVisibility(mcpVars.enableBTAutoPlay ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.tvBtDevices)).setText(mcpVars.btSelectedDevices.toString());

        editor.apply();
    }

    /**
     * Written to mcpVars.CCAutoPlay and passed to DebugTrace.saveCheckBox under "CCAutoPlay".
     */
    private void setupCCAutoPlay(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.CCAutoPlay = ((CheckBox) v).isChecked();

        DebugTrace.saveCheckBox(((CheckBox) v), editor, "CCAutoPlay");
    }

    /**
     * Written to mcpVars.colorish and passed to DebugTrace.saveCheckBox under "colorish".
     */
    private void setupColorish(View v) {
        SharedPreferences.Editor editor = settings.edit();
        mcpVars.colorish = ((CheckBox) v).isChecked();

        DebugTrace.saveCheckBox(((CheckBox) v), editor, "colorish");
    }

    /**
     * Binds the visual page: theme radios, glass and tint options, color controls and the waveform
     * preview with its two seek bars. It ends by starting the one-second moveOne loop.
     */
    private void setupVisuals() {
        findViewById(R.id.radioDark).setOnClickListener(this);
        findViewById(R.id.radioFlat).setOnClickListener(this);
        findViewById(R.id.radioLight).setOnClickListener(this);
        findViewById(R.id.cbBlurBg).setOnClickListener(this);
        findViewById(R.id.cbFullTransparent).setOnClickListener(this);
        findViewById(R.id.cbColorish).setOnClickListener(this);
        findViewById(R.id.cbSetupControls).setOnClickListener(this);
        findViewById(R.id.cbDynamicColorTheme).setOnClickListener(this);
        findViewById(R.id.llColorPick).setOnClickListener(this);
        findViewById(R.id.btnShowPicker).setOnClickListener(this);
        findViewById(R.id.cbAnimations).setOnClickListener(this);
        findViewById(R.id.cbNewWaveform).setOnClickListener(this);


        ((CheckBox) findViewById(R.id.cbSetupControls)).setChecked(mcpVars.alwaysShowControls);

        // The saved color takes precedence; mcpVars.ColorTheme is only the fallback when no
        // "ColorTheme" key exists.
        int color = settings.getInt("ColorTheme", mcpVars.ColorTheme);

        findViewById(R.id.vColor).setBackgroundColor(color);

        ((CheckBox) findViewById(R.id.cbNewWaveform)).setChecked(mcpVars.newWaveform);

        findViewById(R.id.llWaveform).setVisibility(mcpVars.newWaveform ? View.VISIBLE : View.GONE);

        CheckBox cbBlurBg = (CheckBox) findViewById(R.id.cbBlurBg);
        cbBlurBg.setChecked(mcpVars.glassEnable);
        // Glass is not offered in the flat theme; setTheme hides or shows this checkbox the same
        // way when the theme changes.
        findViewById(R.id.cbBlurBg).setVisibility(mcpVars.isFlat ? View.GONE : View.VISIBLE);


        CheckBox cbFullTransparent = (CheckBox) findViewById(R.id.cbFullTransparent);
        // Inverted as in setupTransparent: checked here means tinting is off.
        cbFullTransparent.setChecked(!mcpVars.enableTinting);
        findViewById(R.id.cbFullTransparent).setVisibility(mcpVars.glassEnable ? View.VISIBLE : View.GONE);


        CheckBox cbColorish = (CheckBox) findViewById(R.id.cbColorish);
        cbColorish.setChecked(mcpVars.colorish);

        ((CheckBox) findViewById(R.id.cbAnimations)).setChecked(mcpVars.enableAnimations);

        // color theme picker dialog
        CheckBox colorCheck = (CheckBox) findViewById(R.id.cbDynamicColorTheme);
        colorCheck.setChecked(mcpVars.AutoColorEnabled);
        // The picker row is only ever made visible here; when auto color is on, the layout's
        // default visibility applies.
        if (!mcpVars.AutoColorEnabled) {
            findViewById(R.id.llColorPick).setVisibility(View.VISIBLE);
        }

        ((CoveredParallaxImageView) findViewById(R.id.ivWaveformParallaxLoaded)).setInterpolator(new DecelerateInterpolator(2F));

        // Does nothing unless the new waveform is enabled; the cbNewWaveform click calls it again
        // after a toggle.
        loadWaveform();

        // The preview starts at the current track's position and duration, so its fraction matches
        // playback.
        seekBar = (DiscreteSeekBar) findViewById(R.id.seekBar);
        seekBar.setProgress(mcpVars.currentTrackPosition);
        seekBar.setMax(mcpVars.currentTrackDuration);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            // Converts progress to a 0..1 fraction of the maximum for the parallax view. For
            // example, 30000 of 120000 gives 0.25; fromUser tells it whether the user dragged.
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                mProgress = seekBar.getProgress();

                ((CoveredParallaxImageView) findViewById(R.id.ivWaveformParallaxLoaded)).updateScrollPerc((float) mProgress / seekBar.getMax(), fromUser);

            }

            // On release the same fraction is committed with setValue, passing true.
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar, MotionEvent event) {
                mProgress = seekBar.getProgress();

                ((CoveredParallaxImageView) findViewById(R.id.ivWaveformParallaxLoaded)).setValue((float) mProgress / seekBar.getMax(), true);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                // empty handler
            }
        });

        seekBarScale = (SeekBar) findViewById(R.id.seekBarScale);
        seekBarScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Maps progress to scale as (value + 20) / 40 and shows twice that value in the label.
            // For example, progress 0 gives 0.5, shown as "1.0"; 20 gives 1.0, shown as "2.0"; 60
            // gives 2.0, shown as "4.0". Each change is saved at once.
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                mProgress = seekBar.getProgress();
                float scale = (value + 20) / 40F;

                mcpVars.waveformScale = scale;

                ((CoveredParallaxImageView) findViewById(R.id.ivWaveformParallaxLoaded)).setScale(mcpVars.waveformScale);

                ((TextView) findViewById(R.id.tvWaveformScale)).setText(String.format(getResources().getString(R.string.settings_waveform_scale), Float.toString(2 * mcpVars.waveformScale)));

                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("waveform_scale", mcpVars.waveformScale);
                editor.apply();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty handler
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Inverse of the mapping above: a stored scale of 1.0 becomes 1.0 * 40 - 20 = 20. The
        // listener is attached first, so if this changes the progress, the restore also updates
        // the view, the label and the preference.
        seekBarScale.setProgress((int) (settings.getFloat("waveform_scale", mcpVars.waveformScale) * 40 - 20));


        // Reusing the Handler and removing any pending moveOne before posting keeps a repeated
        // setupVisuals from running two loops at once.
        if (h == null) {
            h = new Handler();
        } else {
            h.removeCallbacks(moveOne);
        }
        h.postDelayed(moveOne, 1000);
    }

    /**
     * Draws the current track's waveform with two vibrant colors, the second chosen for dark or
     * flat themes, at the current scale. It is skipped while the new waveform is off.
     */
    private void loadWaveform() {
        if (mcpVars.newWaveform) {
            ((CoveredParallaxImageView) findViewById(R.id.ivWaveformParallaxLoaded))
                    .loadWaveform(mcpVars.getCurrentTrack(),
                            Utils.getVibrantColor(activity),
                            Utils.getFullVibrantColor(mcpVars.isHoloDark || mcpVars.isFlat),
                            mcpVars.waveformScale);
        }
    }

    /**
     * Ticks once a second while the page is visible to the user and the new waveform is on. During
     * playback it mirrors the track position; when paused it steps 1000 ahead and wraps, so with a
     * max of 5000, progress 4500 becomes 5500 % 5000 = 500. A paused bar at 0 stays still. Once
     * either condition fails, it stops reposting until setupVisuals runs again.
     */
    public final Runnable moveOne = new Runnable() {
        public void run() {
            if (getUserVisibleHint() && mcpVars.newWaveform) {
                if (mcpVars.isPlaying) {
                    seekBar.setProgress((mcpVars.currentTrackPosition));
                } else if (seekBar.getMax() > 0 && seekBar.getProgress() > 0) {
                    seekBar.setProgress((seekBar.getProgress() + 1000) % (seekBar.getMax()));
                }

                h.postDelayed(moveOne, 1000);
            }
        }
    };

    /**
     * Moves the download folder off the UI thread. args[0] is the current music path and args[1]
     * the target folder with a trailing "/"; the target is kept so onPostExecute can store and
     * show it.
     */
    private class MoveDownloadedTracks extends AsyncTask<String, Void, Boolean> {

        private String targetPath;

        @Override
        protected Boolean doInBackground(String... args) {
            String folderToCopy = args[0];
            targetPath = args[1];

            return moveDownloadedFiles(new File(folderToCopy), targetPath);
        }

        /**
         * Runs on the UI thread before doInBackground, so dialog exists when moveDownloadedFiles
         * starts updating its message.
         */
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.working));
            dialog.show();
        }

        /**
         * On success the new path is saved, the folder label and downloaded summary are refreshed
         * and a toast names the target. Any false result shows an error dialog instead, and the
         * old path stays in preferences.
         */
        protected void onPostExecute(final Boolean success) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {

                Utils.setMusicPathToPrefs(getActivity(), targetPath);

                tvDownloadFolder.setText(targetPath);

                ((TextView) findViewById(R.id.tvDownloadedTracks)).setText(Html.fromHtml(getResources().getString(R.string.downloaded) + " <small>" + getDownloadedTracksInfo() + getPartitionInfo(mcpVars.downloadFolder) + "</small>"));

                Toast.makeText(getActivity(), getString(R.string.download_folder_changed) + " " + targetPath, Toast.LENGTH_LONG).show();
            } else {
                new GenericOKDialog(getActivity(), getString(R.string.error), getString(R.string.cant_move_downloaded_tracks)).show();
            }
        }
    }

    /**
     * Copies src to dst with one transferTo over the whole source size. Any exception, including
     * opening a directory as src, which FileInputStream rejects, returns false;
     * moveDownloadedFiles relies on that false.
     */
    private boolean copyFile(File src, File dst) {

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            inChannel.close();
            if (outChannel != null) {
                outChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Copies each file of f into newPath and deletes each source file whose copy succeeded. It
     * returns true when every file step succeeded.
     */
    private boolean moveDownloadedFiles(File f, String newPath) {

        // A target equal to the source path string counts as already moved.
        if (f.toString().equals(newPath)) {
            return true;
        }

        boolean error = false;

        File newDir = new File(newPath);
        // A missing source folder also counts as success; otherwise the target folder and its
        // parents are created first.
        if (f.exists()) {
            newDir.mkdirs();
        } else {
            return true;
        }
        fileInProcess = 1;

        final int count = f.listFiles().length;
        if (count > 0) {
            for (final File file : f.listFiles()) {
                try {
                    // This runs inside doInBackground, so the dialog may only be touched through
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(getString(R.string.working) + "\nMoving track " + ((fileInProcess / 3) + 1) + " out of " + (((count - 1) / 3) + 1));
                        }
                    });
                    // The target name is newPath joined directly with the file name, so newPath
                    // must already end with a separator; openDirChooser appends "/".
                    boolean copied = copyFile(file, new File(newPath + file.getName()));
                    ++fileInProcess;
                    if (copied) {
                        // The source is removed only after a successful copy. A file whose copy
                        // returns false stays in place and sets error; a subfolder is left behind.
                        file.delete();
                    } else if (file.isFile()) {
                        error = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (!error) {
            // The old folder is deleted only when no file step failed.
            f.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums the sizes of the plain files directly inside the folder, without descending into
     * subfolders. If the folder cannot be listed, listFiles returns null and the loop throws;
     * getTracksFolderInfo catches that.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
        }
        return length;
    }

    /**
     * Summary for the music path; Utils.getMusicPath decides which folder that is.
     */
    private String getDownloadedTracksInfo() {
        return getTracksFolderInfo(new File(Utils.getMusicPath()), false);
    }

    /**
     * Summary for the cache path, which Utils.getCachePath resolves from the activity.
     */
    private String getCachedTracksInfo() {
        return getTracksFolderInfo(new File(Utils.getCachePath(getActivity())), false);
    }

    /**
     * mkdirs runs first so a missing folder is created and then counts as empty. The count passes
     * through Sc.FileExtensionFilter unless anyFormat is true, but the size covers every file. For
     * example, 12 matching files totalling 5,767,168 bytes give "12 <tracks text>, 5 MB"; any
     * exception yields an empty string.
     */
    private String getTracksFolderInfo(File folder, boolean anyFormat) {
        try {
            folder.mkdirs();
            int c;
            if (anyFormat) {
                c = folder.listFiles().length;
            } else {
                c = folder.listFiles(new Sc.FileExtensionFilter()).length;
            }
            long l = folderSize(folder);

            return c + " " + getString(anyFormat ? R.string.files : R.string.tracks) + ", " + (l / 1024 / 1024) + " MB";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The flat theme forces glass off and tinting on, persists both and hides the glass option.
     * Dark and light set isHoloDark from which radio was tapped and clear the glass flag in
     * mcpVars. Both paths mark the theme switched and recreate the activity, which destroys this
     * fragment's view.
     */
    private void setTheme(View v) {
        int id = v.getId();
        boolean isDarkChecked = id == R.id.radioDark;
        boolean isFlatChecked = id == R.id.radioFlat;

        if (isFlatChecked) {
            SharedPreferences.Editor editor = settings.edit();
            mcpVars.isHoloDark = false;
            mcpVars.isFlat = true;

            mcpVars.glassEnable = false;
            mcpVars.enableTinting = true;

            editor.putBoolean("isHoloDark", mcpVars.isHoloDark);
            editor.putBoolean("isFlat", mcpVars.isFlat);

            editor.putBoolean("glassEnable", mcpVars.glassEnable);
            editor.putBoolean("enableTinting", mcpVars.enableTinting);

            editor.apply();

            findViewById(R.id.cbBlurBg).setVisibility(View.GONE);

            // themeSwitched is set, and the cached artwork background and backgroundTrackId are
            // cleared, before recreate so the new activity starts without the old background.
            mcpVars.themeSwitched = true;
            mcpVars.currentArtworkBg = null;
            activity.backgroundTrackId = 0;
            getActivity().recreate();
        } else {
            SharedPreferences.Editor editor = settings.edit();
            mcpVars.isHoloDark = isDarkChecked;
            mcpVars.isFlat = false;

            editor.putBoolean("isHoloDark", mcpVars.isHoloDark);
            editor.putBoolean("isFlat", mcpVars.isFlat);

            editor.apply();

            findViewById(R.id.cbBlurBg).setVisibility(View.VISIBLE);
            mcpVars.themeSwitched = true;
            mcpVars.currentArtworkBg = null;

            mcpVars.glassEnable = false;

            activity.backgroundTrackId = 0;
            getActivity().recreate();
        }

        Utils.clearPalette();
    }

    /**
     * Opens the color picker at the saved color, or at mcpVars.ColorTheme when none is saved. OK
     * stores the choice in preferences and mcpVars and repaints the swatch; cancel changes
     * nothing.
     */
    private void showColorDialog(View v) {
        int color = settings.getInt("ColorTheme", mcpVars.ColorTheme);

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, color, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onOk(AmbilWarnaDialog dialog, final int color) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("ColorTheme", color);
                mcpVars.ColorTheme = color;

                editor.apply();

                findViewById(R.id.vColor).setBackgroundColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

        });
        dialog.show();
    }

    /**
     * Maps the four buttons to modes 1–4. Button 1, or any other id, keeps the default 1. Only the
     * "RenderMode" preference is written.
     */
    private void setRenderMode(View v) {
        int id = v.getId();
        int mode = 1;
        switch (id) {
            case R.id.btnRenderMode2:
                mode = 2;
                break;
            case R.id.btnRenderMode3:
                mode = 3;
                break;
            case R.id.btnRenderMode4:
                mode = 4;
                break;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("RenderMode", mode);
        editor.apply();
    }

    /**
     * Clearing the default account is attempted only while the client is connected; otherwise the
     * tap does nothing.
     */
    private void btnSignOutClick(View v) {
        if (activity.mGoogleApiClient.isConnected()) {
            activity.mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
    }

    /**
     * Binds the interface page: checkboxes, the optional sign-in button and a set of spinners,
     * each restored from preferences and saved on selection. It finally connects the Google API
     * client.
     */
    private void setupUITab() {
        findViewById(R.id.btnResetShowcase).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.cbAdvancedMenu).setOnClickListener(this);
        findViewById(R.id.cbShowSearch).setOnClickListener(this);
        findViewById(R.id.cbSearchInResults).setOnClickListener(this);
        findViewById(R.id.cbSwipeTabs).setOnClickListener(this);
        findViewById(R.id.cbID3).setOnClickListener(this);
        findViewById(R.id.cbShowGenre).setOnClickListener(this);
        findViewById(R.id.btnRenderMode1).setOnClickListener(this);
        findViewById(R.id.btnRenderMode2).setOnClickListener(this);
        findViewById(R.id.btnRenderMode3).setOnClickListener(this);
        findViewById(R.id.btnRenderMode4).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.cbShowSearch)).setChecked(mcpVars.showSearchInActionBar);
        ((CheckBox) findViewById(R.id.cbSearchInResults)).setChecked(mcpVars.enableSearchInResults);

        LinearLayout llGPS = (LinearLayout) findViewById(R.id.llGPS);
        if (mcpVars.enableGPS(activity)) {
            llGPS.setVisibility(View.VISIBLE);

            // The button is built in code and inserted at index 1, after the layout's first child.
            // It gets no id from the layout, so onClick finds it only in the default branch by
            // comparing ids with btnGpSignIn.
            btnGpSignIn = new SignInButton(llGPS.getContext());
            btnGpSignIn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llGPS.addView(btnGpSignIn, 1);
            btnGpSignIn.setOnClickListener(this);
        }

        Spinner spinner = (Spinner) findViewById(R.id.spiTrackAction);
        ArrayAdapter<CharSequence> adapterTrackAction = ArrayAdapter.createFromResource(getActivity(), R.array.track_action, android.R.layout.simple_spinner_item);
        adapterTrackAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterTrackAction);
        spinner.setSelection(settings.getInt("DefaultTrackAction", 0));
        // Spinners report the initial selection through onItemSelected once laid out, so each
        // listener below also runs once for the restored value. The orientation and language
        // listeners compare before writing, which keeps that first call from changing state or
        // recreating.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("DefaultTrackAction", pos);
                editor.apply();
                mcpVars.defaultTrackAction = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });


        Spinner spinner2 = (Spinner) findViewById(R.id.spiScreen);
        ArrayAdapter<CharSequence> adapterScreen = ArrayAdapter.createFromResource(getActivity(), R.array.screen_orientations, android.R.layout.simple_spinner_item);
        adapterScreen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapterScreen);
        // Orientation is stored offset by one from the spinner position: a stored -1 selects
        // position 0, and a stored 1 selects position 2. The listener stores pos - 1 and marks the
        // theme switched when it differs from mcpVars.screenOrientation.
        int newOrientation = settings.getInt("screenOrientation", mcpVars.screenOrientation) + 1;
        spinner2.setSelection(newOrientation);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != mcpVars.screenOrientation + 1) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("screenOrientation", pos - 1);
                    editor.apply();
                    mcpVars.screenOrientation = pos - 1;
                    mcpVars.themeSwitched = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        Spinner spinnerSetAction = (Spinner) findViewById(R.id.spiSetAction);
        ArrayAdapter<CharSequence> adapterSetAction = ArrayAdapter.createFromResource(getActivity(), R.array.set_action, android.R.layout.simple_spinner_item);
        adapterSetAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSetAction.setAdapter(adapterSetAction);
        spinnerSetAction.setSelection(settings.getInt("DefaultSetAction", 0));
        spinnerSetAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("DefaultSetAction", pos);
                editor.apply();
                mcpVars.defaultSetAction = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        Spinner spinnerTrackResults = (Spinner) findViewById(R.id.spiTrackResults);
        ArrayAdapter<CharSequence> adapterTrackResults = ArrayAdapter.createFromResource(getActivity(), R.array.track_results, android.R.layout.simple_spinner_item);
        adapterTrackResults.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTrackResults.setAdapter(adapterTrackResults);
        Sc.trackResultsLimit = settings.getInt("trackResultsLimit", 100);
        int adapterTrackResultsInt = Sc.trackResultsLimit;
        // Maps the stored limit to a position: 50→0, 100→1, 150→2, and any other value→3. Since
        // position 3 saves 200, an unlisted stored value such as 120 becomes 200 once the listener
        // fires.
        int trackResultsSelection = adapterTrackResultsInt == 50 ? 0 : adapterTrackResultsInt == 100 ? 1 : adapterTrackResultsInt == 150 ? 2 : 3;
        spinnerTrackResults.setSelection(trackResultsSelection);
        spinnerTrackResults.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                // Inverse of the selection mapping above; the limit lives in Sc.trackResultsLimit
                // and in preferences, with no mcpVars field.
                Sc.trackResultsLimit = pos == 0 ? 50 : pos == 1 ? 100 : pos == 2 ? 150 : 200;
                editor.putInt("trackResultsLimit", Sc.trackResultsLimit);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        Spinner spinnerUserResults = (Spinner) findViewById(R.id.spiUserResults);
        ArrayAdapter<CharSequence> adapterUserResults = ArrayAdapter.createFromResource(getActivity(), R.array.user_results, android.R.layout.simple_spinner_item);
        adapterUserResults.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUserResults.setAdapter(adapterUserResults);
        Sc.userResultsLimit = settings.getInt("userResultsLimit", 50);
        int adapterUserResultsInt = Sc.userResultsLimit;
        // Same scheme for user results: 25→0, 50→1, 75→2, anything else→3, and position 3 saves
        // 100.
        int userResultsSelection = adapterUserResultsInt == 25 ? 0 : adapterUserResultsInt == 50 ? 1 : adapterUserResultsInt == 75 ? 2 : 3;
        spinnerUserResults.setSelection(userResultsSelection);
        spinnerUserResults.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                Sc.userResultsLimit = pos == 0 ? 25 : pos == 1 ? 50 : pos == 2 ? 75 : 100;
                editor.putInt("userResultsLimit", Sc.userResultsLimit);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        Spinner spinnerShareAction = (Spinner) findViewById(R.id.spiShareAction);
        String[] shareList = getResources().getStringArray(R.array.share_action);
        ArrayList<String> shareFiltered = new ArrayList<>();

        // Copies every entry except the last, so the spinner offers one fewer action than the
        // share_action array. For example, a four-entry array gives three choices.
        for (int i = 0; i < shareList.length; i++) {
            if (i < shareList.length - 1) {
                shareFiltered.add(shareList[i]);
            }
        }

        ArrayAdapter<String> adapterShareAction = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, shareFiltered);
        adapterShareAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerShareAction.setAdapter(adapterShareAction);
        spinnerShareAction.setSelection(settings.getInt("DefaultShareAction", 0));
        spinnerShareAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("DefaultShareAction", pos);
                editor.apply();
                mcpVars.defaultShareAction = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        ((CheckBox) findViewById(R.id.cbShowGenre)).setChecked(settings.getBoolean("showGenre", false));

        Spinner spinnerLanguage = (Spinner) findViewById(R.id.spiLanguage);
        ArrayAdapter<CharSequence> adapterLanguage = ArrayAdapter.createFromResource(getActivity(), R.array.languages_array, android.R.layout.simple_spinner_item);
        adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapterLanguage);
        // The stored value is a locale code, not a position; getLocaleIndexByLang finds its entry
        // and falls back to position 0 when none matches.
        spinnerLanguage.setSelection(getLocaleIndexByLang(settings.getString("Language", "en")));
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The chosen display entry is turned into a locale code. Only a code different
                // from the stored one is saved and applied, and setLocale then recreates the
                // activity.
                String language = Utils.getLocaleByLang(getResources().getStringArray(R.array.languages_array)[pos]);
                if (!settings.getString("Language", "en").equals(language)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("Language", language);
                    editor.apply();
                    setLocale(language);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        Spinner spinnerFirstScreen = (Spinner) findViewById(R.id.spiFirstScreen);
        ArrayAdapter<CharSequence> adapterFirstScreen = ArrayAdapter.createFromResource(getActivity(), R.array.first_screens, android.R.layout.simple_spinner_item);
        adapterFirstScreen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFirstScreen.setAdapter(adapterFirstScreen);
        spinnerFirstScreen.setSelection(settings.getInt(Const.SELECTED_FIRST_SCREEN, 0));
        spinnerFirstScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(Const.SELECTED_FIRST_SCREEN, pos);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        ((CheckBox) findViewById(R.id.cbAdvancedMenu)).setChecked(mcpVars.showAdvancedMenu);

        ((CheckBox) findViewById(R.id.cbID3)).setChecked(mcpVars.enableID3Tag);

        ((CheckBox) findViewById(R.id.cbSwipeTabs)).setChecked(mcpVars.disableSwipe);

        // setupUITab is reached only for this layout, so the layout check mirrors the one in
        // onDestroyView. Connecting here pairs with the disconnect there under the same
        // conditions.
        if (layout == R.layout.activity_settings_ui && mcpVars.enableGPS(activity)) {
            if (activity.mGoogleApiClient != null) {
                activity.mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Binds the widget page: notification and widget theme checkboxes, the remote client option
     * and the transparency slider.
     */
    private void setupWidget() {
        findViewById(R.id.cbDarkNotification).setOnClickListener(this);
        findViewById(R.id.cbDarkWidget).setOnClickListener(this);
        findViewById(R.id.cbRemoteClient).setOnClickListener(this);

        ((SeekBar) findViewById(R.id.sbTransparency)).setProgress(mcpVars.widgetTransparency);
        ((SeekBar) findViewById(R.id.sbTransparency)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty handler
            }

            // Transparency is saved only on release, and then every widget variant is redrawn so
            // the change shows at once.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mcpVars.widgetTransparency = seekBar.getProgress();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("widgetTransparency", mcpVars.widgetTransparency);
                editor.apply();
                updateWidget(mcpVars.isWidgetDark);
            }
        });

        // On API 21 and above the remote client option is hidden, though its checkbox is still
        // filled below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.cbRemoteClient).setVisibility(View.GONE);
        }

        ((CheckBox) findViewById(R.id.cbRemoteClient)).setChecked(settings.getBoolean("RemoteClient", true));
        ((CheckBox) findViewById(R.id.cbDarkNotification)).setChecked(mcpVars.isNotificationDark);
        ((CheckBox) findViewById(R.id.cbDarkWidget)).setChecked(!mcpVars.isWidgetDark);
    }

    /**
     * Stores the inverse of the checkbox as isWidgetDark, persists it and redraws the widgets.
     */
    private void darkWidgetToggle(View v) {
        mcpVars.isWidgetDark = !((CheckBox) v).isChecked();

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isWidgetDark", mcpVars.isWidgetDark);
        editor.apply();

        updateWidget(mcpVars.isWidgetDark);
    }

    private void onDarkNotification(View v) {
        SharedPreferences.Editor editor = settings.edit();

        mcpVars.isNotificationDark = ((CheckBox) v).isChecked();
        DebugTrace.saveCheckBox(((CheckBox) v), editor, "isNotificationDark");
    }

    /**
     * Redraws all three widget provider variants by looking up each one's placed widget ids and
     * calling onUpdate on a new provider instance. A single catch covers all three, so an
     * exception in one variant skips the ones after it.
     */
    private void updateWidget(boolean dark) {
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
            ComponentName widgetComponent = new ComponentName(getActivity().getApplicationContext(), McpWidgetProvider.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            McpWidgetProvider widget = new McpWidgetProvider();
            widget.onUpdate(getActivity(), widgetManager, widgetIds);

            widgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
            widgetComponent = new ComponentName(getActivity().getApplicationContext(), McpWidgetProviderAlt.class);
            widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            McpWidgetProviderAlt widgetAlt = new McpWidgetProviderAlt();
            widgetAlt.onUpdate(getActivity(), widgetManager, widgetIds);

            widgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
            widgetComponent = new ComponentName(getActivity().getApplicationContext(), McpWidgetProviderArt.class);
            widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
            McpWidgetProviderArt widgetArt = new McpWidgetProviderArt();
            widgetArt.onUpdate(getActivity(), widgetManager, widgetIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the selected-devices text; unlike setupBTAutoPlay, visibility here depends only on
     * whether any device is selected.
     */
    public void setBtDevices() {
        findViewById(R.id.tvBtDevices).setVisibility(mcpVars.btSelectedDevices.size() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvBtDevices)).setText(mcpVars.btSelectedDevices.toString());
    }

    public void onBtnBackClick(View v) {
        getActivity().finish();
    }

    private void onBtnChangeDownloadFolder(View v) {
        openDirChooser();
    }

    public void onCancelClick(View v) {
        activity.onBackPressed();
    }

    /**
     * Builds an HTML label: the cached text, the file summary, then the partition details inside a
     * small tag. An unreadable folder gives an empty summary rather than an error.
     */
    private void updateCachedInfo() {
        ((TextView) findViewById(R.id.tvCachedTracks))
                .setText(Html.fromHtml(getResources().getString(R.string.cached) + ": " + getCachedTracksInfo() + "<small>" + getPartitionInfo(Utils.getCachePath(getActivity())) + "</small>"));
    }

    /**
     * Same layout as the cached label, using the music path for both the file summary and the
     * partition details.
     */
    private void updateDownloadedInfo() {
        ((TextView) findViewById(R.id.tvDownloadedTracks))
                .setText(Html.fromHtml(getResources().getString(R.string.downloaded) + ": " + getDownloadedTracksInfo() + "<small>" + getPartitionInfo(Utils.getMusicPath()) + "</small>"));
    }

    /**
     * Deletes downloaded files only after a positive answer in the confirmation dialog. The
     * outcome is shown in a toast, the summary is refreshed, and mcpVars.downloadedTracks is
     * cleared in both outcomes.
     */
    private void ClearDownloaded(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (Utils.DeleteFilesInFolder(new File(Utils.getMusicPath()))) {
                        Toast.makeText(getActivity(), getString(R.string.downloaded_tracks_deleted), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.downloaded_tracks_delete_error), Toast.LENGTH_LONG).show();
                    }
                    updateDownloadedInfo();
                    mcpVars.downloadedTracks = null;
                }
            }
        };

        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-delete flow for the cache folder, clearing mcpVars.cachedTracks
     * afterwards.
     */
    private void ClearCached(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (Utils.DeleteFilesInFolder(new File(Utils.getCachePath(getActivity())))) {
                        Toast.makeText(getActivity(), getString(R.string.cached_tracks_deleted), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.cached_tracks_delete_error), Toast.LENGTH_LONG).show();
                    }
                    updateCachedInfo();
                    mcpVars.cachedTracks = null;
                }
            }
        };

        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Converts total and usable bytes to MB by integer division and shows values above 1000 MB in
     * GB, dividing by 1024. For example, 30000 MB total and 800 MB free give "29 GB", "800 MB" and
     * 800 * 100 / 30000 = 2%. A path whose total space reads 0 yields an empty string.
     */
    private String getPartitionInfo(String fullPath) {
        File stat = new File(fullPath);
        long partitionSize = stat.getTotalSpace() / 1024 / 1024;
        long free = stat.getUsableSpace() / 1024 / 1024;

        String partitionSizeHR = partitionSize + " MB";
        if (partitionSize > 1000) {
            partitionSizeHR = (partitionSize / 1024) + " GB";
        }

        String freeHR = free + " MB";
        if (free > 1000) {
            freeHR = (free / 1024) + " GB";
        }

        int percentage = 0;

        if (partitionSize > 0) {
            percentage = (int) (free * 100 / partitionSize);
            // The builder starts from "<br/>", so the drive details go on a new line after the
            // track summary in the HTML label.
            return DebugTrace.newBuilder("<br/>")
                    .append(String.format(
                            getString(R.string.settings_drive_info),
                            percentage + "%",
                            freeHR,
                            partitionSizeHR
                    ))
                    .toString();
        }

        return "";
    }

    /**
     * Saves the language, puts a Locale for it into the resources' configuration and recreates the
     * activity so the screens reload with the new locale. themeSwitched is set as for other
     * changes that recreate.
     */
    private void setLocale(String lang) {

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Language", lang);
        editor.apply();

        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        getResources().updateConfiguration(conf, dm);

        mcpVars.themeSwitched = true;

        getActivity().recreate();
    }

    /**
     * Returns the first entry of languages_array whose locale code equals lang, or 0 when none
     * matches.
     */
    private int getLocaleIndexByLang(String lang) {
        String[] languages = getResources().getStringArray(R.array.languages_array);
        for (int i = 0; i < languages.length; i++) {
            if (Utils.getLocaleByLang(languages[i]).equals(lang)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Central dispatcher for every view wired with this listener. The editor created here is used
     * only by the inline cases; the called handlers create their own.
     */
    @Override
    public void onClick(View v) {

        final SharedPreferences.Editor editor = settings.edit();
        switch (v.getId()) {
            case R.id.btnClearCached:
                ClearCached(v);
                break;
            case R.id.btnClearDownloaded:
                ClearDownloaded(v);
                break;
            case R.id.cbCachePath:
                setupCachePath(v);
                break;
            case R.id.cbDownloadOriginal:
                setupDownloadOriginal(v);
                break;
            case R.id.cbPreloadNext:
                // Handled inline: the flag goes to mcpVars and the checkbox to
                // DebugTrace.saveCheckBox under "preloadNextTrack".
                mcpVars.preloadNextTrack = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "preloadNextTrack");
                break;

            case R.id.cbWifiOnly:
                setupWifiOnly(v);
                break;

            // All three theme radios share setTheme, which tells them apart by view id.
            case R.id.radioDark:
            case R.id.radioFlat:
            case R.id.radioLight:
                setTheme(v);
                break;
            case R.id.cbDynamicColorTheme:
                setupColor(v);
                break;
            case R.id.cbBlurBg:
                setupGlass(v);
                break;
            case R.id.cbFullTransparent:
                setupTransparent(v);
                break;
            case R.id.cbColorish:
                setupColorish(v);
                break;
            case R.id.cbSetupControls:
                setupControls(v);
                break;
            case R.id.cbRemoteClient:
                setupRC(v);
                break;
            case R.id.cbShowSearch:
                setupSearchButton(v);
                break;
            case R.id.cbSearchInResults:
                setupSearchResults(v);
                break;
            case R.id.cbSwipeTabs:
                setupSwipe(v);
                break;
            case R.id.cbShowGenre:
                setupShowGenre(v);
                break;
            case R.id.cbDarkNotification:
                onDarkNotification(v);
                break;
            case R.id.cbDarkWidget:
                darkWidgetToggle(v);
                break;
            case R.id.cbAdvancedMenu:
                setupTrackAdvancedMenu(v);
                break;
            case R.id.cbID3:
                setupId3(v);
                break;
            case R.id.cbHearThis:
                mcpVars.enableHearThis = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableHearThis");
                break;
            case R.id.cbAnalytics:
                mcpVars.enableGoogleAnalytics = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableGoogleAnalytics");
                // Turning analytics on unchecks the disable-all box in the view only. setChecked
                // does not fire its click listener, so enableGooglePlayServices is not changed
                // here.
                if (mcpVars.enableGoogleAnalytics) {
                    ((CheckBox) findViewById(R.id.cbDisableAll)).setChecked(false);
                }
                mcpVars.themeSwitched = true;
                break;
            case R.id.cbAppIndexing:
                mcpVars.enableAppIndexing = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableAppIndexing");
                mcpVars.themeSwitched = true;
                // Same as analytics: enabling app indexing unchecks disable-all in the view
                // without running its handler.
                if (mcpVars.enableAppIndexing) {
                    ((CheckBox) findViewById(R.id.cbDisableAll)).setChecked(false);
                }
                break;
            // The checkbox is the inverse of enableGooglePlayServices. Both child boxes are set to
            // the services state and their clicks replayed, so their flags and keys follow;
            // checking disable-all thus stores analytics and indexing as false and marks the theme
            // switched.
            case R.id.cbDisableAll:
                mcpVars.enableGooglePlayServices = !((CheckBox) v).isChecked();
                editor.putBoolean("enableGooglePlayServices", !((CheckBox) v).isChecked());
                editor.apply();

                ((CheckBox) findViewById(R.id.cbAnalytics)).setChecked(mcpVars.enableGooglePlayServices);
                ((CheckBox) findViewById(R.id.cbAppIndexing)).setChecked(mcpVars.enableGooglePlayServices);
                onClick(findViewById(R.id.cbAnalytics));
                onClick(findViewById(R.id.cbAppIndexing));
                break;
            case R.id.cbHttpCaching:
                mcpVars.enableHttpCache = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableHttpCache");
                break;
            case R.id.cbMp3Caching:
                mcpVars.enableMp3Cache = ((CheckBox) v).isChecked();
                DebugTrace.saveCheckBox(((CheckBox) v), editor, "enableMp3Cache");
                break;
            // Toggling the new waveform shows or hides the preview row and reloads the waveform
            // when it is turned on.
            case R.id.cbNewWaveform:
                mcpVars.newWaveform = ((CheckBox) v).isChecked();
                editor.putBoolean("new_waveform", mcpVars.newWaveform);
                findViewById(R.id.llWaveform).setVisibility(mcpVars.newWaveform ? View.VISIBLE : View.GONE);
                editor.apply();
                loadWaveform();
                break;

            case R.id.cbAnimations:
                setupAnimations(v);
                break;

            case R.id.cbPodcastMode:
                setupPodcastMode(v);
                break;

            case R.id.llColorPick:
                showColorDialog(v);
                break;

            case R.id.btnShowPicker:
                showColorDialog(v);
                break;
            case R.id.cbBTAutoPlay:
                setupBTAutoPlay(v);
                break;
            case R.id.btnBtDevices:
                showBtDevices(v);
                break;
            case R.id.cbChromeCastAutoPlay:
                setupCCAutoPlay(v);
                break;
            case R.id.cbChromeCastEnable:
                enableCC(v);
                break;

            case R.id.btnRenderMode1:
            case R.id.btnRenderMode2:
            case R.id.btnRenderMode3:
            case R.id.btnRenderMode4:
                setRenderMode(v);
                break;

            case R.id.sign_out_button:
                btnSignOutClick(v);
                break;

            case R.id.cbXBMCEnable:
                enableXBMC(v);
                break;

            case R.id.cbDlnaEnable:
                enableDlna(v);
                break;

            // Inner enable checkbox of the server panel, also replayed from enableXBMC.
            case R.id.cbEnable:
                onEnableClick(v);
                break;

            case R.id.btnTest:
                onTestClick(v);
                break;

            case R.id.btnInstallSLS:
                onInstallSLS(v);
                break;

            case R.id.btnResetShowcase:
                onResetShowCase(v);
                break;

            case R.id.btnDownloadFolder:
                openDirChooser();
                break;

            default:
                // Any other view is matched against the programmatic sign-in button. Without Play
                // services nothing happens. Otherwise the stored connection result is asked to
                // start its resolution; if that throws, including when mConnectionResult is null,
                // the client connects again instead.
                if (btnGpSignIn != null && v.getId() == btnGpSignIn.getId()) {
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) !=
                            ConnectionResult.SUCCESS) {
                        return;
                    }
                    try {
                        mConnectionResult.startResolutionForResult(activity, 5001);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (activity.mGoogleApiClient != null) {
                            activity.mGoogleApiClient.connect();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Empties both the in-memory list and its stored string, so every showcase counts as unseen
     * again.
     */
    private void onResetShowCase(View v) {
        mcpVars.showCasesShown = new ArrayList<>();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("showCasesShown", "");
        editor.apply();
        Toast.makeText(getActivity(), R.string.settings_show_showcase_reset, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries the store's market: URI first; if starting it throws, for example when no app handles
     * that scheme, the same page is opened over https. Utils.SLSInstalled is then set to null.
     */
    private void onInstallSLS(View v) {
        try {
            Uri mCallbackUri = Uri.parse("market://details?id=com.adam.aslfms");
            startActivity(new Intent(Intent.ACTION_VIEW, mCallbackUri));
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.adam.aslfms"));
            startActivity(intent);
        }
        Utils.SLSInstalled = null;
    }

    /**
     * Probes without a parameter, so a failed test only shows a toast and leaves the enable
     * checkbox as it is.
     */
    private void onTestClick(View v) {
        testCall test = new testCall();
        test.execute();
    }

    /**
     * The "uncheck" parameter makes a failed probe clear the enable checkbox and
     * XbmcHelper.enabled.
     */
    private void onEnableClick(View v) {
        XbmcHelper.enabled = ((CheckBox) v).isChecked();
        testCall test = new testCall();
        test.execute("uncheck");
    }

    /**
     * Tests the server settings typed in the panel. onPreExecute copies the fields into
     * XbmcHelper, doInBackground fetches the version, and onPostExecute restores the earlier
     * values, then reports the result and saves on success.
     */
    private class testCall extends AsyncTask<String, String, String> {

        /**
         * These values are captured when the task is created, before onPreExecute copies the field
         * text into XbmcHelper. They are written back after the test, and on success
         * onXBMCSaveClick then reads the fields again.
         */
        final String username = XbmcHelper.username;
        final String password = XbmcHelper.password;
        final String ip = XbmcHelper.IP;
        final String port = XbmcHelper.Port;

        @Override
        protected String doInBackground(String... param) {
            try {
                // -1 marks "no version known". If the fetch throws or leaves them untouched,
                // onPostExecute still sees -1 and treats the test as failed.
                XbmcHelper.version = -1;
                XbmcHelper.versionMinor = -1;
                XbmcHelper.getXbmcJsonVersion(activity);
            } catch (Exception e) {
                // empty handler
            }

            // Passes the first parameter, or null when none was given, to onPostExecute, where
            // non-null means a failure should uncheck the box.
            return param != null && param.length > 0 ? param[0] : null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background fetch, so the fetch uses what is typed
            // now rather than the saved values.
            XbmcHelper.username = ((EditText) v.findViewById(R.id.edtUsername)).getText().toString();
            XbmcHelper.password = ((EditText) v.findViewById(R.id.edtPassword)).getText().toString();
            XbmcHelper.IP = ((EditText) v.findViewById(R.id.edtHost)).getText().toString();
            XbmcHelper.Port = ((EditText) v.findViewById(R.id.edtPort)).getText().toString();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String param) {
            // The earlier values are put back whatever the result, so a failed test leaves the
            // live settings as they were.
            XbmcHelper.username = username;
            XbmcHelper.password = password;
            XbmcHelper.IP = ip;
            XbmcHelper.Port = port;
            // When the feature is disabled, the result is ignored silently once the values are
            // restored.
            if (!XbmcHelper.enabled) {
                return;
            }

            if (XbmcHelper.version == -1) {
                Toast.makeText(activity, R.string.xbmc_server_error, Toast.LENGTH_SHORT).show();
                if (param != null) {
                    ((CheckBox) v.findViewById(R.id.cbEnable)).setChecked(false);
                    XbmcHelper.enabled = false;
                }
            } else {
                Toast.makeText(activity, String.format(getResources().getString(R.string.xbmc_server_success), XbmcHelper.version + "." + XbmcHelper.versionMinor), Toast.LENGTH_SHORT).show();
                // Success persists the panel through onXBMCSaveClick, which reads the fields and
                // checkbox again, so the tested values become the saved ones.
                onXBMCSaveClick(null);
            }
            super.onPostExecute(param);
        }
    }

    /**
     * Wires the server panel's enable and test controls and fills its fields from XbmcHelper.
     * Pressing Enter in the password field saves.
     */
    private void setupXBMCLayout() {
        v.findViewById(R.id.cbEnable).setOnClickListener(this);
        v.findViewById(R.id.btnTest).setOnClickListener(this);
        ((EditText) findViewById(R.id.edtUsername)).setText(XbmcHelper.username);
        ((EditText) findViewById(R.id.edtPassword)).setText(XbmcHelper.password);
        ((EditText) findViewById(R.id.edtHost)).setText(XbmcHelper.IP);
        ((EditText) findViewById(R.id.edtPort)).setText(XbmcHelper.Port);
        ((CheckBox) findViewById(R.id.cbEnable)).setChecked(XbmcHelper.enabled);
        findViewById(R.id.edtPassword).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter saves the panel and hides the keyboard. Returning false leaves the key
                // event unconsumed, so normal handling continues.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onXBMCSaveClick(v);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Copies all panel fields and the enable state into XbmcHelper and the preferences; the view
     * argument is not read. Any exception, for example a missing field, is only logged and nothing
     * is saved.
     */
    private void onXBMCSaveClick(View view) {
        try {
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences("MyCloudPlayer", 0).edit();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a directory chooser at the current music path. The chosen folder must be listable and
     * empty: listFiles returning null shows a change-error toast, a non-empty folder shows a
     * not-empty toast, and only an empty folder starts MoveDownloadedTracks with "/" appended to
     * its path.
     */
    private void openDirChooser() {
        DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {
            @Override
            public void onChosenDir(String chosenDir) {
                File f = new File(chosenDir);
                if (f.listFiles() == null) {
                    Toast.makeText(getActivity(), getString(R.string.toast_folder_change_error), Toast.LENGTH_LONG).show();
                } else if (f.listFiles().length > 0) {
                    Toast.makeText(getActivity(), getString(R.string.toast_folder_not_empty), Toast.LENGTH_LONG).show();
                } else {
                    MoveDownloadedTracks moveFolder = new MoveDownloadedTracks();
                    moveFolder.execute(Utils.getMusicPath(), DebugTrace.concat(chosenDir, "/"));
                }
            }
        });

        directoryChooserDialog.chooseDirectory(Utils.getMusicPath());
    }

    private void showBtDevices(View v) {
        BtDevicesDialog dlg = new BtDevicesDialog(getActivity());
        dlg.show();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Removes the pending moveOne so the loop cannot touch views after they are destroyed. It
     * disconnects the Google API client under the same conditions used to connect it in
     * setupUITab.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (h != null) {
            h.removeCallbacks(moveOne);
        }
        if (layout == R.layout.activity_settings_ui && mcpVars.enableGPS(activity)) {
            if (activity.mGoogleApiClient != null) {
                activity.mGoogleApiClient.disconnect();
            }
        }
    }
}
