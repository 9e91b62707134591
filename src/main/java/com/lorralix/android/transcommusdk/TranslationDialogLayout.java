/*
 * Builds, on each call to build, a new view tree for the dialog on top of LoginLayout's form, bar,
 * button and text helpers, and gives each part a fixed small id that callers use to find it again.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Content of the dialog that pages through existing translations, built in code. Ids: 1 bar with
 * 2 previous and 3 next, 4/5 description label/text, 6/7 value label/text.
 */
final class TranslationDialogLayout {
    private final Context context;

    TranslationDialogLayout(final Context context) {
        this.context = context;
    }

    View build() {
        final LinearLayout root = LoginLayout.form(context);

        final LinearLayout bar = new LinearLayout(context);
        bar.setId(1);
        // A width of 0 with weight 1f on both buttons splits the bar's width evenly between
        // Previous and Next.
        bar.addView(LoginLayout.button(context, 2, "Previous"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(LoginLayout.button(context, 3, "Next"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar);
        root.addView(LoginLayout.text(context, 4, "Description"));
        // Created empty so the description can be filled in later.
        root.addView(LoginLayout.text(context, 5, ""));
        root.addView(LoginLayout.text(context, 6, "Translation"));
        root.addView(LoginLayout.text(context, 7, ""));
        return root;
    }
}
