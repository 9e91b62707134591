/*
 * Builds the translation screen in code as one scrolling, padded column using LoginLayout's
 * helpers. From top to bottom it holds a bar of four equal-width buttons, the description and
 * accepted-text labels, a translation input and a note input, a disabled submit button, and a row
 * of two hidden panels. Every view is looked up by the fixed ids in the class comment.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The translation screen, built in code. Ids: 1 button bar with 20 previous, 4 skip, 3 next,
 * 21 help; 5/6 description label/text, 7/8 accepted value label/text; 10/9 translation
 * label/input, 18/19 note label/input, 2 submit; 11 panel row with 12 own panel (14 label,
 * 13 button) and 15 others' panel (17 label, 16 button).
 */
final class TranslateLayout {
    private final Context context;

    TranslateLayout(final Context context) {
        this.context = context;
    }

    View build() {
        final LinearLayout form = LoginLayout.form(context);

        // The bar's button ids do not follow screen order: previous 20, skip 4, next 3, help 21.
        final LinearLayout bar = row(1);
        bar.addView(LoginLayout.button(context, 20, "Previous"), weighted());
        bar.addView(LoginLayout.button(context, 4, "Skip"), weighted());
        bar.addView(LoginLayout.button(context, 3, "Next"), weighted());
        bar.addView(LoginLayout.button(context, 21, "Help"), weighted());
        form.addView(bar);

        form.addView(LoginLayout.text(context, 5, "Description"));
        // The description text starts empty, as does the accepted value at id 8.
        form.addView(LoginLayout.text(context, 6, ""));
        form.addView(LoginLayout.text(context, 7, "Text to translate"));
        form.addView(LoginLayout.text(context, 8, ""));
        form.addView(LoginLayout.text(context, 10, "Your translation"));
        // The translation input is multi-line, while the note input below is single-line.
        form.addView(input(9, false));
        form.addView(LoginLayout.text(context, 18, "Note on your translation (optional)"));
        form.addView(input(19, true));
        final Button submit = LoginLayout.button(context, 2, "Submit");
        submit.setEnabled(false); // enabled while the translation is not empty
        form.addView(submit);

        // Both panels share this row equally and start hidden.
        final LinearLayout panels = row(11);
        panels.addView(panel(12, 14, "Your translations", 13), weighted());
        panels.addView(panel(15, 17, "Other translations", 16), weighted());
        form.addView(panels);

        return LoginLayout.scroll(form);
    }

    /**
     * A panel is created GONE, holding its label and a "Show" button; the caller must make it
     * visible.
     */
    private View panel(final int id, final int labelId, final String label, final int buttonId) {
        final LinearLayout p = column();
        p.setId(id);
        p.setVisibility(View.GONE);
        p.addView(LoginLayout.text(context, labelId, label));
        p.addView(LoginLayout.button(context, buttonId, "Show"));
        return p;
    }

    private LinearLayout column() {
        final LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row(final int id) {
        final LinearLayout l = new LinearLayout(context);
        l.setId(id);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    /**
     * Zero width with weight 1 splits the row equally, so the four bar buttons each get a quarter
     * and the two panels a half each.
     */
    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Unlike LoginLayout.field(), no input type is set, so the EditText keeps its default.
     */
    private EditText input(final int id, final boolean singleLine) {
        final EditText v = new EditText(context);
        v.setId(id);
        v.setSingleLine(singleLine);
        return v;
    }
}
