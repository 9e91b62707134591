// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry): one translation.
package com.lorralix.client.api.model;

public class TranslationEntry {
    private final String value;
    private final String description;
    private final String username;

    public TranslationEntry(String value, String description, String username) {
        this.value = value;
        this.description = description;
        this.username = username;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getUsername() {
        return username;
    }
}
