/*
 * Builds the sign-up form in code using LoginLayout's static helpers. It adds a heading, then a
 * label and a single-line field for each of the six entries, then a disabled create button, all
 * inside a padded, scrolling column. Callers find the views by the fixed ids given in the class
 * comment.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The sign-up form, built in code. Ids: 1 heading; then label/field pairs 2/3 user name,
 * 4/5 password, 6/7 password again, 8/9 e-mail, 10/11 full name, 12/13 phone; 14 create.
 */
final class CreateAccountLayout {
    /**
     * LABELS and TYPES are parallel arrays of equal length: index i gives both the label and the
     * input type of one field.
     */
    private static final String[] LABELS = {"User name", "Password", "Password again", "E-mail", "Full name", "Phone"};
    private static final int[] TYPES = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_PHONE};
    private final Context context;

    CreateAccountLayout(final Context context) {
        this.context = context;
    }

    View buildView() {
        final LinearLayout form = LoginLayout.form(context);
        form.addView(LoginLayout.text(context, 1, "Create an account"));
        for (int i = 0; i < LABELS.length; i++) {
            // Label id 2+2i and field id 3+2i. The last entry, i=5 (phone), gets 12 and 13, which
            // leaves 14 for the button.
            form.addView(LoginLayout.text(context, 2 + 2 * i, LABELS[i]));
            form.addView(LoginLayout.field(context, 3 + 2 * i, TYPES[i]));
        }
        final Button create = LoginLayout.button(context, 14, "Create account");
        // Nothing in this class enables the button.
        create.setEnabled(false); // enabled once every field is filled
        form.addView(create);
        return LoginLayout.scroll(form);
    }
}
