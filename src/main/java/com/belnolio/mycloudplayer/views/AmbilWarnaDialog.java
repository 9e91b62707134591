/*
 * Builds an AlertDialog whose content is a preview strip above three or four SeekBars. The sliders
 * write into the shared hsv array and alpha field, and each change recolours the preview through
 * getColor. OK passes that same colour to the listener. The constructor fills hsv and alpha before
 * any slider or the preview reads them.
 */
package com.belnolio.mycloudplayer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker dialog: a preview strip and sliders for hue, saturation, brightness and (when
 * supported) alpha; OK hands the colour to the listener, Cancel and Back tell it nothing was chosen.
 */
public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    /**
     * Filled by Color.colorToHSV: hue in degrees, saturation and brightness as fractions 0..1.
     */
    private final float[] hsv = new float[3];
    private int alpha;
    private final View preview;

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, final OnAmbilWarnaListener listener) {
        Color.colorToHSV(color, hsv);
        // Without alpha support the colour is forced opaque, so a translucent input comes back
        // opaque from OK.
        alpha = supportsAlpha ? Color.alpha(color) : 0xFF;
        // 16dp in pixels, reused for the padding and as a third of the preview height; at density
        // 2 pad is 32 px and the preview is 96 px tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        // Saturation and brightness are scaled to whole percents, truncating: 0.755 becomes 75.
        addSlider(context, root, 360, (int) hsv[0], 0);
        addSlider(context, root, 100, (int) (hsv[1] * 100), 1);
        addSlider(context, root, 100, (int) (hsv[2] * 100), 2);
        if (supportsAlpha) addSlider(context, root, 255, alpha, 3);
        // addSlider sets each start value before attaching its listener, so no slider callback has
        // coloured the preview yet.
        updatePreview();
        dialog = new AlertDialog.Builder(context).setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onOk(AmbilWarnaDialog.this, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs when the dialog is cancelled, e.g. by Back, so the listener hears about
                    // it like a Cancel press.
                    public void onCancel(DialogInterface d) {
                        if (listener != null) listener.onCancel(AmbilWarnaDialog.this);
                    }
                }).create();
    }

    /** Slider for one component: 0 hue, 1 saturation, 2 brightness, 3 alpha. */
    private void addSlider(Context context, LinearLayout root, int max, int progress, final int component) {
        SeekBar sb = new SeekBar(context);
        sb.setMax(max);
        sb.setProgress(progress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Hue is held just below 360, which is the same hue as 0; alpha is stored as
                // 0..255, and the other sliders map 0..100 back to 0..1.
                if (component == 0) hsv[0] = Math.min(p, 359.99f);
                else if (component == 3) alpha = p;
                else hsv[component] = p / 100f;
                updatePreview();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        root.addView(sb);
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void updatePreview() {
        preview.setBackgroundColor(getColor());
    }

    public void show() {
        dialog.show();
    }
}
