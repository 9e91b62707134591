// Stand-in for the TransCommu account API client (com.lorralix, not served by any registry).
package com.lorralix.api.client;

import com.lorralix.api.client.errors.AccountExistsException;
import com.lorralix.api.client.errors.InvalidCredentialsException;
import com.lorralix.api.client.errors.NetworkException;

import java.io.IOException;

/**
 * There is no account service, so sign-in never succeeds and an account can never be created.
 */
public class AccountApi {
    public void createAccount(String username, String password, String email, String fullName, String phone)
            throws IOException, AccountExistsException, NetworkException {
        throw new IOException("The account service cannot be reached");
    }

    public Account verifyCredentials(String username, String password) throws IOException, InvalidCredentialsException {
        throw new InvalidCredentialsException("Invalid username or password");
    }
}
