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
 * The sign-up form, built in code. Ids: 1 heading; then label/field pairs 2/3 user name,
 * 4/5 password, 6/7 password again, 8/9 e-mail, 10/11 full name, 12/13 phone; 14 create.
 */
final class CreateAccountLayout {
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
        final LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);

        final TextView heading = new TextView(context);
        heading.setId(1);
        heading.setText("Create an account");
        form.addView(heading);
        for (int i = 0; i < LABELS.length; i++) {
            final TextView label = new TextView(context);
            label.setId(2 + 2 * i);
            label.setText(LABELS[i]);
            form.addView(label);
            final EditText field = new EditText(context);
            field.setId(3 + 2 * i);
            field.setSingleLine(true);
            field.setInputType(TYPES[i]);
            form.addView(field);
        }
        final Button create = new Button(context);
        create.setId(14);
        create.setText("Create account");
        create.setEnabled(false); // enabled once every field is filled
        form.addView(create);

        final ScrollView root = new ScrollView(context);
        root.addView(form);
        return root;
    }
}
