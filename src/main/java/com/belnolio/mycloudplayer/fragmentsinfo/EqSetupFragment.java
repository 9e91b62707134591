/*
 * Builds and runs an equalizer settings screen. It creates an Equalizer on a private MediaPlayer's
 * audio session, then builds one seek bar per band and a spinner of presets from the effect and
 * from saved JSON. Every user change updates the effect, then the shared mcpVars state and the
 * "MyCloudPlayer" shared preferences through SaveEQ, and sets mcpVars.setEQ. A system DSP checkbox
 * can hand control to the platform's audio effect panel; while it is on, the built-in equalizer
 * and bass boost controls are disabled. The seek bars, spinner positions and CSV strings all use
 * band levels offset by the effect's minimum level.
 */
package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose views are in the inherited field v and whose host is the inherited activity;
 * every click is routed through onClick.
 */
public class EqSetupFragment extends SlidingFragment implements View.OnClickListener {
    public MediaPlayer mMediaPlayer;
    /**
     * Attached to mMediaPlayer's own session, not to a playing track; the levels reach playback
     * only through the saved preferences and mcpVars.
     */
    public Equalizer mEqualizer;
    /**
     * One bar per band, indexed like the equalizer bands; it stays null if the equalizer could not
     * be created.
     */
    public SeekBar[] bars;
    public LinearLayout mLinearLayout;
    /**
     * Saved user presets as objects with "title" and an "eq" string of comma-separated band
     * levels; spinner positions 1..length map to indexes 0..length-1.
     */
    public JSONArray custom_presets = new JSONArray();
    /**
     * Count of built-in presets reported by the effect; they sit in the spinner after the saved
     * presets.
     */
    public short mNumberOfPresets = 0;
    public Spinner spinner;
    /**
     * Last state of the system DSP checkbox, read again by the delayed runnable in
     * onEnableSystemDSPClick.
     */
    public boolean dspEnabled;

    /**
     * Rebuilds the spinner as [default, saved presets..., built-in presets..., custom]; for
     * example 2 saved and 10 built-in presets give 14 entries, with custom at position 13.
     */
    private void setupPresets() {


        ArrayList<String> commands = new ArrayList<>();

        commands.add(getString(R.string.default_));
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
        //try to get custom presets
        try {
            // A missing key parses as an empty array; malformed JSON is caught, and the titles
            // read before the failure stay in the list.
            custom_presets = new JSONArray(sharedPreferences.getString("EQPresets", "[]"));
            for (int i = 0; i < custom_presets.length(); i++)
                commands.add(custom_presets.optJSONObject(i).optString("title"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        //fill standard equalizer presets
        for (short i = 0; i < mNumberOfPresets; i++)
            commands.add(mEqualizer.getPresetName(i));
        // The custom entry is always last, so spinner.getCount() - 1 is used throughout to mean
        // unsaved custom levels.
        commands.add(getString(R.string.custom));

        ArrayAdapter<String> aa = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, commands);

        spinner.setVisibility(View.VISIBLE);
        v.findViewById(R.id.tvSelectPreset).setVisibility(View.VISIBLE);
        spinner.setAdapter(aa);
        // A negative stored position means custom levels, so the last entry is selected; only
        // selections inside the saved-preset range show the toggle button, which is how delete
        // becomes reachable.
        if (mcpVars.EQpresetPos >= 0)
            spinner.setSelection(mcpVars.EQpresetPos);
        else
            spinner.setSelection(spinner.getCount() - 1);

        // show save_ or delete_ button if necessary
        if (spinner.getSelectedItemPosition() > 0 && spinner.getSelectedItemPosition() < custom_presets.length() + 1)//custom presets - show delete button
            v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);

        // Each branch sets the effect's band levels in its own way; afterwards the bars are
        // synced, the state is persisted and setEQ is raised so the new levels get applied.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // Stored as the raw spinner position, so in onCreateView and SaveEQ a value of 0
                // or more means a preset and -1 means custom bars.
                mcpVars.EQpresetPos = (short) position;

                // The default entry sets every band to 0 mB, a flat response.
                if (position == 0) {//do not apply any preset
                    short numberOfBands = mEqualizer.getNumberOfBands();
                    for (short l = 0; l < numberOfBands; l++) {
                        mEqualizer.setBandLevel(l, (short) 0);
                    }
                    v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);
                } else if (position == spinner.getCount() - 1) {//custom preset, not saved yet
                    mcpVars.EQpresetPos = -1;
                    ((TextView) v.findViewById(R.id.btnToggleCustomPreset)).setText(R.string.ic_save);
                    v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
                } else if (position > 0 && position < custom_presets.length() + 1) {//custom preset is saved
                    short numberOfBands = mEqualizer.getNumberOfBands();
                    // Band i of the preset is the i-th CSV field; the trailing comma written by
                    // the save code yields no extra field, because split drops trailing empty
                    // strings.
                    String[] bands = custom_presets.optJSONObject(position - 1).optString("eq").split(",");
                    for (short l = 0; l < numberOfBands; l++) {
                        mEqualizer.setBandLevel(l, (short) Integer.parseInt(bands[l]));
                    }
                    v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.btnToggleCustomPreset)).setText(R.string.ic_delete);
                } else {//standard preset
                    try {
                        // Standard presets follow the saved ones in the spinner, so the number of
                        // saved presets is subtracted along with the default entry.
                        mEqualizer.usePreset((short) (position - 1 - custom_presets.length()));
                        setBarValues();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    v.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);

                }
                // Runs for every branch, including the built-in branch that already called it, so
                // the bars always match the levels just applied.
                setBarValues();
                SaveEQ();
                mcpVars.setEQ = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Seek bar progress is level minus the minimum level; with a range of -1500..1500 mB, a level
     * of 300 gives progress 1800.
     */
    private void setBarValues() {

        //set values (current or seekbar positions)
        try {
            // For custom levels the bars come from the saved CSV; an empty CSV leaves them
            // untouched. Parse or index errors are only logged.
            if (mcpVars.EQpresetPos == -1) {
                if (mcpVars.EQcsv.length() > 0) {
                    short min = mEqualizer.getBandLevelRange()[0];
                    String[] levels = mcpVars.EQcsv.split(",");
                    short bands = mEqualizer.getNumberOfBands();
                    for (short b = 0; b < bands; b++)
                        bars[b].setProgress(Short.parseShort(levels[b]) - min);
                }
            } else {
                short numberOfBands = mEqualizer.getNumberOfBands();
                short min = mEqualizer.getBandLevelRange()[0];
                for (short l = 0; l < numberOfBands; l++) {
                    bars[l].setProgress(mEqualizer.getBandLevel(l) - min);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds each band's row once; it must run after bars is allocated and before setupPresets,
     * whose listener writes into bars.
     */
    private void setupEqualizerFxAndUI() {
        // Add a row for each equalizer band.

        final short minEQLevel = mEqualizer.getBandLevelRange()[0];
        final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

        String[] levels = mcpVars.EQcsv.split(",");

        short numberFrequencyBands = mEqualizer.getNumberOfBands();

        for (short i = 0; i < numberFrequencyBands; i++) {
            TextView freqTextView = new TextView(mLinearLayout.getContext());
            freqTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            freqTextView.setText((mEqualizer.getCenterFreq(i) / 1000) + " Hz");
            mLinearLayout.addView(freqTextView);

            LinearLayout row = new LinearLayout(mLinearLayout.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView minDbTextView = new TextView(mLinearLayout.getContext());
            minDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            // Band levels are in millibels, so dividing by 100 gives whole dB with truncation;
            // -1500 mB shows as -15 dB.
            minDbTextView.setText((minEQLevel / 100) + " dB");

            TextView maxDbTextView = new TextView(mLinearLayout.getContext());
            maxDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            maxDbTextView.setText((maxEQLevel / 100) + " dB");

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams1.weight = 1.0f;
            bars[i] = new SeekBar(mLinearLayout.getContext());
            bars[i].setLayoutParams(layoutParams1);
            // Progress runs 0..max-min because a SeekBar cannot go below 0; the listener adds
            // minEQLevel back.
            bars[i].setMax(maxEQLevel - minEQLevel);
            // A non-empty saved CSV wins over the effect's current level, so the bars reopen
            // showing the last saved levels.
            if (mcpVars.EQcsv.length() > 0)
                bars[i].setProgress(Short.parseShort(levels[i]) - minEQLevel);
            else
                bars[i].setProgress(mEqualizer.getBandLevel(i) - minEQLevel);

            final short index = i;
            bars[i].setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Any manual drag moves the spinner to the custom entry and marks the state as
                    // custom, so SaveEQ takes the levels from the bars.
                    spinner.setSelection(spinner.getCount() - 1); //custom preset
                    mEqualizer.setBandLevel(index, (short) (seekBar.getProgress() + minEQLevel));
                    mcpVars.EQpresetPos = -1;
                    SaveEQ();
                    mcpVars.setEQ = true;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }
            });

            row.addView(minDbTextView);
            row.addView(bars[i]);
            row.addView(maxDbTextView);
            mLinearLayout.addView(row);
        }

    }

    /**
     * Writes all equalizer, bass boost and DSP settings. The CSV holds one "level," per band,
     * either from the effect (preset selected) or from bars plus the minimum (custom).
     */
    private void SaveEQ() {
        // Returns before anything is written, so no flag is saved when the effect was never
        // created.
        if (mEqualizer == null)
            return;
        short bands = mEqualizer.getNumberOfBands();

        SharedPreferences.Editor editor = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit();
        try {
            StringBuilder builder = new StringBuilder();
            final short minEQLevel = mEqualizer.getBandLevelRange()[0];
            for (short l = 0; l < bands; l++) {
                if (mcpVars.EQpresetPos >= 0) {// get it from current bandlevels if preset selected
                    builder.append(mEqualizer.getBandLevel(l));
                    builder.append(",");
                } else { //get it from seekbar positions if custom preset
                    builder.append(bars[l].getProgress() + minEQLevel);
                    builder.append(",");

                }
            }
            // The empty catch skips only the band string, for example when bars is null; the flags
            // below are still written.
            mcpVars.EQcsv = builder.toString();
            editor.putString("EQBands", builder.toString());
        } catch (Exception e) {
        }
        editor.putBoolean("EQEnabled", mcpVars.EQEnabled);
        editor.putInt("EQPreset", mcpVars.EQpresetPos);
        editor.putBoolean("BassBoostEnabled", mcpVars.BassBoostEnabled);
        editor.putInt("BassBoostValue", mcpVars.BassBoostValue);
        editor.putBoolean("DSPEnabled", mcpVars.DSPEnabled);

        // apply() writes the preferences asynchronously; mcpVars already holds the new values for
        // in-process readers.
        editor.apply();


    }

    /**
     * Opens the platform's effect panel, passing the player's session only when a positive session
     * id is known.
     */
    private void OpenAudioControlPanel(View v) {
        try {
            Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            if (mcpVars.audioSessionID > 0)
                eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mcpVars.audioSessionID);
            startActivityForResult(eqIntent, 0);
        } catch (Exception e) {
            // When no activity handles the intent, the DSP checkbox is unchecked and its handler
            // runs again, which re-enables the built-in controls.
            Toast.makeText(activity, "No system DSP found", Toast.LENGTH_LONG).show();
            ((CheckBox) v.findViewById(R.id.cbEnableSystemDSP)).setChecked(false);
            onEnableSystemDSPClick(v.findViewById(R.id.cbEnableSystemDSP));
        }

    }


    /**
     * Bass boost is only recorded and saved here; the audio effect itself is not touched.
     */
    private void onEnableBassBoostClick(View view) {
        mcpVars.BassBoostEnabled = ((CheckBox) view).isChecked();
        SaveEQ();
        mcpVars.setEQ = true;
    }

    /**
     * Disables the built-in controls while DSP is on and forces their flags off at once; the full
     * state is persisted two seconds later.
     */
    private void onEnableSystemDSPClick(View view) {
        dspEnabled = ((CheckBox) view).isChecked();

        // With DSP on, both flags are false whatever the checkboxes show; with it off, they follow
        // the checkboxes.
        mcpVars.BassBoostEnabled = !dspEnabled && ((CheckBox) v.findViewById(R.id.cbEnableBassBoost)).isChecked();
        mcpVars.EQEnabled = !dspEnabled && ((CheckBox) v.findViewById(R.id.cbEnableEQ)).isChecked();

        spinner.setEnabled(!dspEnabled);
        v.findViewById(R.id.sbBassBoost).setEnabled(!dspEnabled);
        v.findViewById(R.id.cbEnableEQ).setEnabled(!dspEnabled);
        v.findViewById(R.id.cbEnableBassBoost).setEnabled(!dspEnabled);
        try {
            // Wrapped because bars is null when the equalizer failed to initialize.
            for (SeekBar bar : bars)
                bar.setEnabled(!dspEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Handler binds to the calling thread's looper; after 2000 ms the runnable enables the
        // setup button, re-reads both checkboxes into the flags, stores dspEnabled, and saves.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Null checks are needed because this runs two seconds later, when the
                        // view may no longer be present.
                        if (v != null && v.findViewById(R.id.btnSetupDSP) != null)
                            v.findViewById(R.id.btnSetupDSP).setEnabled(dspEnabled);
                    }
                });

                try {
                    mcpVars.BassBoostEnabled = ((CheckBox) v.findViewById(R.id.cbEnableBassBoost)).isChecked();
                    mcpVars.EQEnabled = ((CheckBox) v.findViewById(R.id.cbEnableEQ)).isChecked();
                    mcpVars.DSPEnabled = dspEnabled;
                    v.findViewById(R.id.btnSetupDSP).setVisibility(dspEnabled ? View.VISIBLE : View.GONE);
                    SaveEQ();
                    mcpVars.setEQ = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 2000);


        // Raised at once so the forced-off flags take effect before the delayed save.
        mcpVars.setEQ = true;
    }

    /**
     * Records the equalizer on/off state without changing band levels; the flag is saved with the
     * rest.
     */
    private void onEnableEQClick(View view) {
        mcpVars.EQEnabled = ((CheckBox) view).isChecked();
        SaveEQ();
        mcpVars.setEQ = true;
    }

    /**
     * Asks for a title and appends the current levels as a new saved preset; titles are not
     * checked, so empty or duplicate names are stored as given.
     */
    private void onSavePreset(View view) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.preset_title);

// Set up the input
        final EditText input = new EditText(activity);
// Set view of the input type
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mString = input.getText().toString();
                short bands = mEqualizer.getNumberOfBands();
                try {
                    SharedPreferences.Editor editor = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit();

                    // adding the eq preset with title in json
                    JSONObject jacket = new JSONObject();
                    StringBuilder builder = new StringBuilder();
                    final short minEQLevel = mEqualizer.getBandLevelRange()[0];

                    // Same CSV rule as SaveEQ: effect levels when a preset is selected, bar
                    // positions plus the minimum when custom.
                    for (short l = 0; l < bands; l++) {
                        if (mcpVars.EQpresetPos >= 0) {// get it from current bandlevels if preset selected
                            builder.append(mEqualizer.getBandLevel(l));
                            builder.append(",");
                        } else { //get it from seekbar positions if custom preset
                            builder.append(bars[l].getProgress() + minEQLevel);
                            builder.append(",");

                        }
                    }
                    jacket.put("title", mString); // title of the custom preset
                    jacket.put("eq", builder.toString());

                    custom_presets.put(jacket);
                    editor.putString("EQPresets", custom_presets.toString());
                    editor.apply();
                    Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
                    // After the append, length equals the new preset's spinner position (saved
                    // presets start at position 1), so setupPresets selects it.
                    mcpVars.EQpresetPos = (short) custom_presets.length();
                    setupPresets(); // repopulate the spinner
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        );
        builder.setNegativeButton(android

                .R.string.cancel, null);
        builder.

                show();

    }

    /**
     * deletes the selected custom preset
     */
    private void onDeletePreset(View view) {
        // Spinner position minus one is the JSON index, since position 0 is the default entry.
        Utils.remove(custom_presets, spinner.getSelectedItemPosition() - 1);
        SharedPreferences.Editor editor = activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE).edit();
        editor.putString("EQPresets", custom_presets.toString());
        editor.apply();
        Toast.makeText(activity, R.string.removed, Toast.LENGTH_SHORT).show();
        // setupPresets reselects mcpVars.EQpresetPos, which still holds the removed entry's
        // position, so the entry now at that position gets selected.
        setupPresets();
    }

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY, which is the set
     * startActivity can resolve.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = activity.getPackageManager().
                queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Single dispatcher for the checkboxes and buttons registered in onCreateView, chosen by view
     * id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cbEnableBassBoost) {
            onEnableBassBoostClick(view);
        } else if (view.getId() == R.id.btnSetupDSP) {
            OpenAudioControlPanel(view);
        } else if (view.getId() == R.id.cbEnableEQ) {
            onEnableEQClick(view);
        } else if (view.getId() == R.id.cbEnableSystemDSP) {
            onEnableSystemDSPClick(view);
        } else if (view.getId() == R.id.btnToggleCustomPreset) {
            // The toggle button's label is its mode: the delete icon text means a saved preset is
            // selected, and anything else means save.
            if ( // when the current preset is a custom(user made) preset.
                    ((TextView) view.findViewById(R.id.btnToggleCustomPreset))
                            .getText().toString()
                            .equals(getString(R.string.ic_delete)))
                onDeletePreset(view);
            else // unsaved custom settings
                onSavePreset(view);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Layout setup comes first; the equalizer part below may fail, but the view is always
        // returned.
        v = inflater.inflate(R.layout.eq, container, false);
        // Volume keys on this screen adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // The DSP section is hidden when no installed activity can show the audio effect panel.
        if (!isCallable(eqIntent)) {
            v.findViewById(R.id.llDSP).setVisibility(View.GONE);
            v.
                    findViewById(R.id.divDSP).setVisibility(View.GONE);
        }
        v.

                findViewById(R.id.cbEnableBassBoost).

                setOnClickListener(this);
               v.

                findViewById(R.id.btnSetupDSP).

                setOnClickListener(this);
           v.

                findViewById(R.id.cbEnableEQ).

                setOnClickListener(this);
        v.

                findViewById(R.id.cbEnableSystemDSP).

                setOnClickListener(this);
        v.
                findViewById(R.id.btnToggleCustomPreset).
                setOnClickListener(this);

        setTitle(R.string.equalizer);
        // The stored preset position is restored before the spinner is built, because setupPresets
        // selects it.
        mcpVars.EQpresetPos = (short) Utils.getEQPreset(activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE));
        mLinearLayout = (LinearLayout) v.findViewById(R.id.llBands);
        spinner = ((Spinner) v.findViewById(R.id.spiPresets));
        try {

            // A new player is created only for its audio session id; the equalizer attaches to
            // that session with priority 0.
            mMediaPlayer = new MediaPlayer();
            mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());

            mNumberOfPresets = mEqualizer.getNumberOfPresets();
            // Sized before setupEqualizerFxAndUI, which fills each slot.
            bars = new SeekBar[mEqualizer.getNumberOfBands()];
            // Setup the Equalizer
            setupEqualizerFxAndUI();
            setupPresets();

            activity.hideControls(true);

            //set switch at top
            ((CheckBox) v.findViewById(R.id.cbEnableEQ)).setChecked(mcpVars.EQEnabled);
            // For positive positions, EQpresetPos - 1 is passed to usePreset as a built-in preset
            // index; a value past the built-in count is reset to 1, giving preset 0.
            if (mcpVars.EQpresetPos != -1 && mcpVars.EQpresetPos > 0) {
                try {

                    if (mcpVars.EQpresetPos - 1 >= mNumberOfPresets)
                        mcpVars.EQpresetPos = 1;
                    short bands = mEqualizer.getNumberOfBands();
                    for (short l = 0; l < bands; l++) {
                        mEqualizer.setBandLevel(l, mEqualizer.getBandLevel(l));
                    }
                    mEqualizer.usePreset((short) (mcpVars.EQpresetPos - 1));
                    // Success clears the failure counter kept in mcpVars, which persists between
                    // openings of this screen.
                    mcpVars.EQSetPresetError = 0;
                } catch (Exception e) {
                    // Each failure closes the screen after 200 ms. On the 11th in a row the
                    // counter resets, and presets are hidden and switched to custom instead of
                    // closing.
                    mcpVars.EQSetPresetError++;
                    //if not applied for some reason - go back
                    if (mcpVars.EQSetPresetError > 10) {
                        mcpVars.EQSetPresetError = 0; // reset the error counter
                        Toast.makeText(activity, R.string.eq_presets_na, Toast.LENGTH_SHORT).show();
                        v.findViewById(R.id.tvSelectPreset).setVisibility(View.GONE);
                        v.findViewById(R.id.spiPresets).setVisibility(View.GONE);
                        spinner.setSelection(spinner.getCount() - 1);
                    } else
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.onBackPressed();
                            }
                        }, 200);
                }
            }
            ((SeekBar)

                    v.findViewById(R.id.sbBassBoost)).

                    setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Only records and saves the strength; the effect itself is not
                            // touched here.
                            mcpVars.BassBoostValue = (short) seekBar.getProgress();
                            SaveEQ();
                            mcpVars.setEQ = true;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }
                    });
            ((SeekBar)

                    v.findViewById(R.id.sbBassBoost))

                    .setProgress(mcpVars.BassBoostValue);

            ((CheckBox)

                    v

                            .findViewById(R.id.cbEnableBassBoost)).

                    setChecked(mcpVars.BassBoostEnabled);
        } catch (
                Exception | VerifyError e
                )

        {
            // Also catches VerifyError, an Error rather than an Exception; the screen shows a
            // notice and closes after 200 ms.
            e.printStackTrace();
            Toast.makeText(activity, R.string.eq_na, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            }, 200);
        }

        ((CheckBox) v.

                findViewById(R.id.cbEnableSystemDSP))

                .

                        setChecked(mcpVars.DSPEnabled);

        // Runs even when the equalizer failed, so the DSP checkbox state sets which controls are
        // enabled and schedules the delayed save.
        onEnableSystemDSPClick(v
                .

                        findViewById(R.id.cbEnableSystemDSP)

        );

        return v;

    }

    @Override
    public void onDetach() {


        // The equalizer is released before the player whose session it uses; nulling the player
        // makes a repeated call skip both releases.
        if (mMediaPlayer != null) {
            if (mEqualizer != null)
                mEqualizer.release();

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDetach();

    }
}
