// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
