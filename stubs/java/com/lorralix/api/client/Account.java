// Stand-in for the TransCommu account API client (com.lorralix, not served by any registry): a verified account.
package com.lorralix.api.client;

public final class Account {
    private final String username;

    public Account(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
