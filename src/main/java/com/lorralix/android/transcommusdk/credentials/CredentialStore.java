package com.lorralix.android.transcommusdk.credentials;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the translation-service login in the app's private preferences. */
public final class CredentialStore {
    private static final String PREFS = "transcommusdk_credentials";
    private final SharedPreferences prefs;

    public CredentialStore(final Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setUserCredentials(final String username, final String password) {
        // apply() writes to disk in the background, but a later read through the same
        // SharedPreferences already sees both values.
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    /** The stored login, or null when none has been saved. */
    public Credentials getUserCredentials() {
        final String username = prefs.getString("username", null);
        final String password = prefs.getString("password", null);
        // Both parts must be present; a login with only one part stored counts as none.
        return username == null || password == null ? null : new Credentials(username, password);
    }
}
