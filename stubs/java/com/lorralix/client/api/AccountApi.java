// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api;

import com.lorralix.client.api.exception.AuthenticationException;
import com.lorralix.client.api.exception.ConflictException;
import com.lorralix.client.api.exception.InvalidCredentialsException;
import com.lorralix.client.api.exception.PermissionException;
import com.lorralix.client.api.exception.ValidationException;
import com.lorralix.client.api.model.TranslationString;

import java.io.IOException;

/**
 * There is no translation service, so every request fails as a network error.
 */
public class AccountApi {
    private final String applicationCode;
    private String username;
    private String password;

    public AccountApi(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** The user set with setCredentials, or null. */
    public String getUsername() {
        return username;
    }

    public TranslationString[] getPendingTranslationStrings(int sourceTranslationId, int targetTranslationId)
            throws IOException, AuthenticationException, ValidationException, PermissionException {
        throw new IOException("The translation service cannot be reached");
    }

    public void addTranslationStringValue(String value, String description, int translationStringId, int targetTranslationId)
            throws IOException, AuthenticationException, PermissionException, ConflictException, InvalidCredentialsException {
        throw new IOException("The translation service cannot be reached");
    }
}
