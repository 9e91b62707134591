package com.lorralix.android.transcommusdk.credentials;

/** A stored user name and password of the translation service. */
public final class Credentials {
    private final String username;
    private final String password;

    /**
     * Nothing here checks for a null or empty name or password.
     */
    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
