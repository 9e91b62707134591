// Stand-in for the TransCommu account API client (com.lorralix, not served by any registry).
package com.lorralix.api.client.errors;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
