// Stand-in for the TransCommu account API client (com.lorralix, not served by any registry).
package com.lorralix.api.client.errors;

public class AccountExistsException extends Exception {
    public AccountExistsException(String message) {
        super(message);
    }
}
