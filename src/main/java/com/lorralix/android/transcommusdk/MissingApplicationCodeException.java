package com.lorralix.android.transcommusdk;

/** Thrown when a translation screen is started without the "ApplicationCode" extra. */
public class MissingApplicationCodeException extends RuntimeException {
    /**
     * Unchecked, so starting a screen does not need a throws clause.
     */
    public MissingApplicationCodeException(final String message) {
        super(message);
    }
}
