/*
 * Holds the SDK screens' English texts as methods grouped for login, sign-up and translation;
 * MessageSource hands out a single shared instance. The class is not final and its methods are
 * package-private, so a subclass in this package can override any text.
 */
package com.lorralix.android.transcommusdk;

/** The user-visible texts of the SDK screens (English). */
class Messages {
    // login
    String loginPrompt() { return "Log in with your translation community account."; }
    /**
     * Shown in place of the normal login prompt.
     */
    String invalidCredentialsPrompt() { return "Your saved user name or password is no longer valid. Please log in again."; }
    String signedOutPrompt() { return "You have been signed out. Please log in again."; }
    String loggingInTitle() { return "Logging in"; }
    String loggingInMessage() { return "Checking your user name and password..."; }
    /**
     * Same wording as getConnectionErrorMessage(); the login and translation screens each have
     * their own method.
     */
    String connectionError() { return "Could not connect to the server. Check your connection and try again."; }
    String invalidCredentialsError() { return "Wrong user name or password."; }

    // sign-up
    String usernameLengthError() { return "The user name must be 5 to 20 characters long."; }
    String usernameCharactersError() { return "The user name may only contain letters and digits."; }
    /**
     * The 5 to 50 limit is text only, as with the other sign-up limits.
     */
    String passwordLengthError() { return "The password must be 5 to 50 characters long."; }
    String passwordMismatchError() { return "The two passwords do not match."; }
    String emailLengthError() { return "The e-mail address may be at most 50 characters long."; }
    String creatingAccountTitle() { return "Creating account"; }
    String creatingAccountMessage() { return "Creating your account..."; }
    String accountExistsError() { return "An account with this user name already exists."; }
    /**
     * General failure text, distinct from the specific duplicate-user case above.
     */
    String accountCreationFailedError() { return "The account could not be created. Please try again later."; }

    // translation
    String getLoadingTitle() { return "Loading"; }
    String getLoadingMessage() { return "Loading the texts waiting for translation..."; }
    String getSubmittingTitle() { return "Submitting"; }
    String getSubmittingMessage() { return "Sending your translation..."; }
    String getNoPendingMessage() { return "There is nothing left to translate. Thank you!"; }
    String getConnectionErrorMessage() { return "Could not connect to the server. Check your connection and try again."; }
    String getAuthenticationError() { return "The application could not be identified by the translation service."; }
    String getValidationError() { return "The translation service did not accept the request."; }
    String getPermissionError() { return "You are not allowed to translate this application."; }
    /**
     * Tells the user the text changed and that the list will be reloaded.
     */
    String getConflictMessage() { return "This text has changed in the meantime. The list will be reloaded."; }
    String getDefaultDescription() { return "No description"; }
    /**
     * Wrapping texts for moving past the last text or before the first.
     */
    String getWrappedToStartMessage() { return "Last text reached, back to the first one."; }
    String getWrappedToEndMessage() { return "First text reached, going to the last one."; }
    /**
     * Names the Submit, Skip, Next and Previous buttons by the labels TranslateLayout gives them,
     * so renaming a button means updating this text too.
     */
    String getHelpText() {
        return "Each page shows one text of the application and its accepted translation. Type your "
                + "translation and, if useful, a note on it, then press Submit. Skip or Next moves on "
                + "without submitting, Previous goes back. The buttons below show the translations you "
                + "and other people have already sent for this text.";
    }
}
