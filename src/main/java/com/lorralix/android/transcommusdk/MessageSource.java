package com.lorralix.android.transcommusdk;

/** Where the SDK screens take their texts from (one shared set of messages). */
final class MessageSource {
    /**
     * The single shared instance; get() and getMessages() both return it.
     */
    private static final Messages MESSAGES = new Messages();

    private MessageSource() {
    }

    static Messages get() {
        return MESSAGES;
    }

    /** Same as {@link #get()}; the login and sign-up screens use this name. */
    static Messages getMessages() {
        return MESSAGES;
    }
}
