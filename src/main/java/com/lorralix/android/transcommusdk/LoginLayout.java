package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The login form, built in code. Ids: 1 message, 2/3 user name label/field, 4/5 password
 * label/field, 6 log in, 7 create account, 8 cancel.
 */
final class LoginLayout {
    private final Context context;

    LoginLayout(final Context context) {
        this.context = context;
    }

    View buildView() {
        final LinearLayout form = form(context);

        // Left empty for a message set later.
        form.addView(text(context, 1, ""));
        form.addView(text(context, 2, "User name"));
        form.addView(field(context, 3, InputType.TYPE_CLASS_TEXT));
        form.addView(text(context, 4, "Password"));
        form.addView(field(context, 5, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        final Button login = button(context, 6, "Log in");
        login.setEnabled(false); // enabled once both fields are filled
        form.addView(login);
        form.addView(button(context, 7, "Create account"));
        form.addView(button(context, 8, "Cancel"));

        return scroll(form);
    }

    /** A vertical column with the 16dp padding all the SDK's forms have. */
    static LinearLayout form(final Context context) {
        final LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // dp to pixels, truncated; 16 at density 2.0 gives 32 px.
        final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        return form;
    }

    /**
     * Keeps the whole form reachable on small screens.
     */
    static ScrollView scroll(final View form) {
        final ScrollView root = new ScrollView(form.getContext());
        root.addView(form);
        return root;
    }

    /** A label; the SDK's other layouts build theirs with it too. */
    static TextView text(final Context context, final int id, final String s) {
        final TextView v = new TextView(context);
        // These small literal ids are unique only within one form, since every layout starts again
        // from 1.
        v.setId(id);
        v.setText(s);
        return v;
    }

    static EditText field(final Context context, final int id, final int inputType) {
        final EditText v = new EditText(context);
        v.setId(id);
        v.setSingleLine(true);
        v.setInputType(inputType);
        return v;
    }

    static Button button(final Context context, final int id, final String s) {
        final Button v = new Button(context);
        v.setId(id);
        v.setText(s);
        return v;
    }
}
