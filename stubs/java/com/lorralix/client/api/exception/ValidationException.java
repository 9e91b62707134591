// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api.exception;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
