// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api.exception;

public class ConflictException extends Exception {
    public ConflictException(String message) {
        super(message);
    }
}
