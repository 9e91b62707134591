/*
 * Screen for creating an account. The create button is enabled only while all six fields are
 * filled in and the email matches a pattern. On click, the username, password and email are
 * checked in order and the first failure is shown as an alert. When every check passes,
 * AccountApi.createAccount runs on a new thread behind a progress dialog. Results are posted back
 * to the UI thread; success stores the credentials and finishes with RESULT_OK.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorralix.api.client.AccountApi;
import com.lorralix.api.client.errors.AccountExistsException;
import com.lorralix.api.client.errors.NetworkException;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;

import java.io.IOException;
import java.util.regex.Pattern;

public final class CreateAccountActivity extends Activity {

    /**
     * Package-private so that the anonymous listener classes can read the fields.
     */
    EditText usernameField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText emailField;
    EditText fullNameField;
    EditText phoneField;
    private Button createButton;

    @Override protected final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(new CreateAccountLayout(this).buildView());

        // view ids as assigned by CreateAccountLayout
        usernameField = (EditText)findViewById(3);
        passwordField = (EditText)findViewById(5);
        confirmPasswordField = (EditText)findViewById(7);
        emailField = (EditText)findViewById(9);
        fullNameField = (EditText)findViewById(11);
        phoneField = (EditText)findViewById(13);
        createButton = (Button)findViewById(14);

        // One watcher is shared by all six fields, so an edit in any field re-evaluates whether
        // the button is enabled.
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        fullNameField.addTextChangedListener(textWatcher);
        phoneField.addTextChangedListener(textWatcher);



        createButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View v) {
                // Stays null only if every check below passes. The checks are nested, so only the
                // first failure is reported.
                String errorMessage = null;

                {
                    final Messages messages = MessageSource.getMessages();

                    final String username = usernameField.getText().toString();
                    final int usernameLength = username.length();
                    // Lengths 5 to 20 pass. For example, "abcd" (4) fails here before the
                    // character check runs.
                    if (usernameLength < 5 || usernameLength > 20) {
                        errorMessage = messages.usernameLengthError();
                    } else if (!Pattern.matches("^[a-zA-Z0-9]+$", username)) {
                        errorMessage = messages.usernameCharactersError();
                    } else {
                        final String password = passwordField.getText().toString();
                        final int passwordLength = password.length();
                        // Lengths 5 to 50 pass. The confirmation is compared only once the length
                        // is valid.
                        if (passwordLength < 5 || passwordLength > 50) {
                            errorMessage = messages.passwordLengthError();
                        } else if (!confirmPasswordField.getText().toString().equals(password)) {
                            errorMessage = messages.passwordMismatchError();
                        } else {
                            final String email = emailField.getText().toString();
                            // Only the email's length is checked here; its format is enforced by
                            // the watcher, which keeps the button disabled otherwise.
                            if (email.length() > 50) {
                                errorMessage = messages.emailLengthError();
                            }
                        }
                    }
                }

                if (errorMessage != null) {
                    Alerts.show(CreateAccountActivity.this, errorMessage);
                } else {
                    final AccountApi accountApi = new AccountApi();
                    final Messages messages = MessageSource.getMessages();
                    final ProgressDialog dialog = ProgressDialog.show(
                            CreateAccountActivity.this,
                            messages.creatingAccountTitle(),
                            messages.creatingAccountMessage()
                    );
                    // The click runs on the UI thread, so this Handler posts the result runnables
                    // back to that thread, where the dialog and the views may be touched.
                    final Handler handler = new Handler();
                    // The field values are read on the UI thread before the thread starts, and the
                    // background work uses only these final copies.
                    final String username = usernameField.getText().toString();
                    final String password = passwordField.getText().toString();
                    final String email = emailField.getText().toString();
                    final String fullName = fullNameField.getText().toString();
                    final String phone = phoneField.getText().toString();
                    new Thread(new Runnable() {
                        @Override public final void run() {
                            try {
                                // Blocks until the server answers. Each of the three handled
                                // failures closes the dialog and shows its own message.
                                accountApi.createAccount(username, password, email, fullName, phone);
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        dialog.dismiss();
                                        // Stores the username and password that were just
                                        // registered. RESULT_OK then lets the caller, such as
                                        // LoginActivity's onActivityResult, finish as signed in.
                                        new CredentialStore(CreateAccountActivity.this).setUserCredentials(username, password);
                                        CreateAccountActivity.this.setResult(RESULT_OK);
                                        CreateAccountActivity.this.finish();
                                    }
                                });
                            } catch (final IOException e) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        dialog.dismiss();
                                        Alerts.show(CreateAccountActivity.this, messages.connectionError());
                                    }
                                });
                            } catch (final AccountExistsException e) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        dialog.dismiss();
                                        Alerts.show(CreateAccountActivity.this, messages.accountExistsError());
                                    }
                                });
                            } catch (final NetworkException e) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        dialog.dismiss();
                                        Alerts.show(CreateAccountActivity.this, messages.accountCreationFailedError());
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Created when the activity is constructed, before onCreate. It reads the fields only when
     * text changes, by which point onCreate has assigned them.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
        @Override public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            final String username = usernameField.getText().toString();
            final String password = passwordField.getText().toString();
            final String confirmPassword = confirmPasswordField.getText().toString();
            final String email = emailField.getText().toString();
            final String fullName = fullNameField.getText().toString();
            final String phone = phoneField.getText().toString();
            createButton.setEnabled(
                    Pattern.matches("^[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$", email) &&
                            !username.equals("") &&
                            !password.equals("") &&
                            !confirmPassword.equals("") &&
                            !email.equals("") &&
                            !fullName.equals("") &&
                            !phone.equals("")
            );
        }
        @Override public final void afterTextChanged(final Editable s) {}
    };

}
