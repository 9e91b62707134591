// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api.exception;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
