/*
 * Sign-in screen. The LoginReason extra chooses the prompt and whether cancelling is allowed. The
 * login button is enabled only while both fields are non-empty. On click, the credentials are
 * verified on a background thread behind a progress dialog, and results are posted back to the UI
 * thread. Success stores the verified credentials and finishes with RESULT_OK. The create-account
 * button opens CreateAccountActivity, and its RESULT_OK also finishes this screen. Cancel finishes
 * with RESULT_FIRST_USER.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorralix.api.client.AccountApi;
import com.lorralix.api.client.errors.InvalidCredentialsException;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;

import java.io.IOException;

public final class LoginActivity extends Activity {
    private TextView messageView;
    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    private Button createAccountButton;
    private Button cancelButton;

    @Override protected final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(new LoginLayout(this).buildView());

        // view ids as assigned by LoginLayout
        messageView = (TextView)findViewById(1);
        usernameField = (EditText)findViewById(3);
        passwordField = (EditText)findViewById(5);
        loginButton = (Button)findViewById(6);
        createAccountButton = (Button)findViewById(7);
        cancelButton = (Button)findViewById(8);

        // A missing extra counts as 2, which is the only value that enables cancel. Reasons 1 and
        // 3 pick their own prompts, and any other value keeps the default prompt and disables
        // cancel.
        final int loginReason = getIntent().getIntExtra("LoginReason", 2);
        cancelButton.setEnabled(loginReason == 2);

        {
            final Messages messages = MessageSource.getMessages();
            String messageText = messages.loginPrompt();
            if (loginReason == 1) {
                messageText = messages.invalidCredentialsPrompt();
            } else if (loginReason == 3) {
                messageText = messages.signedOutPrompt();
            }
            messageView.setText(messageText);
        }

        // Both fields carry the same check, so editing either one updates the button.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                loginButton.setEnabled(!username.equals("") && !password.equals(""));
            }
            @Override public final void afterTextChanged(final Editable s) {}
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                loginButton.setEnabled(!username.equals("") && !password.equals(""));
            }
            @Override public final void afterTextChanged(final Editable s) {}
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View v) {
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                final AccountApi accountApi = new AccountApi();
                final Messages messages = MessageSource.getMessages();
                final ProgressDialog dialog = ProgressDialog.show(
                        LoginActivity.this,
                        messages.loggingInTitle(),
                        messages.loggingInMessage()
                );
                // Created on the UI thread inside the click handler, so the posted runnables run
                // there and can touch the dialog.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override public final void run() {
                        try {
                            // The username returned by the server is stored, not the typed one,
                            // together with the typed password.
                            final String verifiedUsername = accountApi.verifyCredentials(username, password).getUsername();
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    dialog.dismiss();
                                    new CredentialStore(LoginActivity.this).setUserCredentials(verifiedUsername, password);
                                    finishWithResult();
                                }
                            });
                        } catch (final IOException e) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    dialog.dismiss();
                                    Alerts.show(LoginActivity.this, MessageSource.getMessages().connectionError());
                                }
                            });
                        } catch (final InvalidCredentialsException e) {
                            handler.post(new Runnable() {
                                @Override public final void run() {
                                    dialog.dismiss();
                                    Alerts.show(LoginActivity.this, MessageSource.getMessages().invalidCredentialsError());
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View v) {
                // Request code 0. onActivityResult ignores the code and looks only at the result.
                startActivityForResult(new Intent(LoginActivity.this, CreateAccountActivity.class), 0);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(final View v) {
                // RESULT_FIRST_USER lets the caller tell a cancel apart from a successful login.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }

    @Override protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // CreateAccountActivity has already stored the credentials before returning RESULT_OK, so
        // this screen only needs to finish. Any other result keeps it open.
        if (resultCode == RESULT_OK) {
            finishWithResult();
        }
    }

    /**
     * The common exit for both a successful login and a successful account creation.
     */
    final void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
