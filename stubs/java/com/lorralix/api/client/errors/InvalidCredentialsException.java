// Stand-in for the TransCommu account API client (com.lorralix, not served by any registry).
package com.lorralix.api.client.errors;

public class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
