/*
 * Android screen that loads the pending translation strings for a source and target translation
 * pair, shows them one at a time and lets the user submit a new value and optional description for
 * the current string. Loading and submitting each run on a new thread and post their outcome back
 * through a Handler, and that posted code is what replaces translationStrings, moves currentIndex
 * or closes the screen. Moving forward or back wraps around at either end with a toast. Existing
 * entries for a string are split into the user's own and everyone else's, each browsable in its
 * own cycling dialog. An OK result from LoginActivity rebuilds the API client and retries the
 * submission.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorralix.client.api.AccountApi;
import com.lorralix.client.api.exception.AuthenticationException;
import com.lorralix.client.api.exception.ConflictException;
import com.lorralix.client.api.exception.InvalidCredentialsException;
import com.lorralix.client.api.exception.PermissionException;
import com.lorralix.client.api.exception.ValidationException;
import com.lorralix.client.api.model.TranslationEntry;
import com.lorralix.client.api.model.TranslationString;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.lorralix.android.transcommusdk.credentials.Credentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TranslateActivity extends Activity {

	/**
	 * Read from the starting intent and 0 when the extra is absent; passed to the load call
	 * together with targetTranslationId.
	 */
	int sourceTranslationId;

	int targetTranslationId;

	private TextView descriptionView;

	private TextView valueView;

	EditText valueInput;

	private EditText descriptionInput;

	private Button skipButton;

	private Button nextButton;

	private Button previousButton;

	Button submitButton;

	private Button helpButton;

	private View ownTranslationsPanel;

	private View otherTranslationsPanel;

	private Button ownTranslationsButton;

	private Button otherTranslationsButton;

	/**
	 * Null until the first load posts a non-empty result; navigation and submission index into it
	 * with currentIndex.
	 */
	TranslationString[] translationStrings;

	/**
	 * Kept between 0 and translationStrings.length - 1 by the wrap-around in nextTranslation and
	 * the previous button.
	 */
	int currentIndex;

	private String applicationCode;

	/**
	 * Rebuilt by showCurrentTranslation for each string and null when there are no entries of that
	 * kind, so its button does nothing.
	 */
	AlertDialog otherTranslationsDialog;

	AlertDialog ownTranslationsDialog;

	/**
	 * Replaced by createAccountApi after a successful login, so threads started later use the new
	 * credentials.
	 */
	AccountApi accountApi;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TranslateLayout layout = new TranslateLayout(this);
		setContentView(layout.build());

		// Views are looked up by plain integer ids, so these must match the ids given to the views
		// that TranslateLayout builds.
		descriptionView = (TextView)findViewById(6);
		valueView = (TextView)findViewById(8);
		valueInput = (EditText)findViewById(9);
		descriptionInput = (EditText)findViewById(19);
		skipButton = (Button)findViewById(4);
		nextButton = (Button)findViewById(3);
		previousButton = (Button)findViewById(20);
		submitButton = (Button)findViewById(2);
		helpButton = (Button)findViewById(21);
		ownTranslationsPanel = findViewById(12);
		otherTranslationsPanel = findViewById(15);
		ownTranslationsButton = (Button)findViewById(13);
		otherTranslationsButton = (Button)findViewById(16);

		// Skip does not submit anything; the typed text is dropped when showCurrentTranslation
		// clears the inputs.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextTranslation();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextTranslation();
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Wraps backwards, e.g. with 5 strings, going back from index 0 lands on index 4
				// and shows the wrapped-to-end toast.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = translationStrings.length - 1;
					Toast.makeText(TranslateActivity.this, MessageSource.get().getWrappedToEndMessage(),
							Toast.LENGTH_LONG).show();
				}

				showCurrentTranslation();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitTranslation();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Alerts.show(TranslateActivity.this, MessageSource.get().getHelpText());
			}
		});

		ownTranslationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is null when the current string has no entries of this kind, and then
				// the click is ignored.
				if (ownTranslationsDialog != null) {
					ownTranslationsDialog.show();
				}
			}
		});

		otherTranslationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (otherTranslationsDialog != null) {
					otherTranslationsDialog.show();
				}
			}
		});

		valueInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				//Not used
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Submit is only enabled while the value field holds text; the description may
				// stay empty.
				boolean hasInput = valueInput.getText().length() > 0;
				submitButton.setEnabled(hasInput);
			}

			@Override
			public void afterTextChanged(Editable editable) {
				//Not used
			}
		});

		Intent intent = getIntent();
		sourceTranslationId = intent.getIntExtra("SourceTranslationId", 0);
		targetTranslationId = intent.getIntExtra("TargetTranslationId", 0);

		applicationCode = intent.getStringExtra("ApplicationCode");
		// The application code is required to build the AccountApi, so a null or empty extra stops
		// creation with an exception.
		if (applicationCode == null || applicationCode.equals("")) {
			throw new MissingApplicationCodeException("No application code found in the intent that started " +
					"the Translate activity");
		}
		// The client must exist before loading, because the loading thread calls accountApi
		// straight away.
		createAccountApi();

		loadTranslationStrings();
	}

	/**
	 * Shows a modal progress dialog, fetches on a new thread, and dismisses the dialog in every
	 * posted outcome; also called again after a submission conflict.
	 */
	final void loadTranslationStrings() {
		final Messages messages = MessageSource.get();
		final ProgressDialog dialog = ProgressDialog.show(TranslateActivity.this, messages.getLoadingTitle(),
				messages.getLoadingMessage());
		// The Handler binds to the calling thread, the UI thread at every call site here, so the
		// posted runnables may touch views.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TranslationString[] pendingTranslationStrings = accountApi.getPendingTranslationStrings(
							sourceTranslationId, targetTranslationId);

					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// With nothing pending the screen has no work, so the alert closes the
							// activity once dismissed.
							if (pendingTranslationStrings.length == 0) {
								Alerts.show(TranslateActivity.this, messages.getNoPendingMessage(),
										new Alerts.AlertCallback() {
									@Override
									public void onDismissed() {
										finish();
									}
								});
							} else {
								// A fresh array always restarts at the first string, including
								// after a conflict reload.
								translationStrings = pendingTranslationStrings;
								currentIndex = 0;
								showCurrentTranslation();
							}
						}
					});
				} catch (IOException e) {
					// Load failures leave nothing to show, so each one closes the activity after
					// its alert.
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getConnectionErrorMessage(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				} catch (AuthenticationException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getAuthenticationError(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				} catch (ValidationException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getValidationError(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				} catch (PermissionException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getPermissionError(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fills the main views from the accepted entry of the current string and rebuilds both entry
	 * dialogs.
	 */
	final void showCurrentTranslation() {
		TranslationString current = translationStrings[currentIndex];
		final Messages messages = MessageSource.get();
		TranslationEntry accepted = current.getAcceptedTranslationStringValue();
		String description = accepted.getDescription();
		if (description == null || description.equals("")) {
			descriptionView.setText(messages.getDefaultDescription());
			descriptionView.setTextColor(Color.GRAY);
		} else {
			descriptionView.setText(description);
			descriptionView.setTextColor(Color.BLACK);
		}

		String value = accepted.getValue();
		valueView.setText(value);

		// With no username every entry counts as someone else's; otherwise entries whose username
		// differs are kept.
		String username = accountApi.getUsername();
		TranslationEntry[] allTranslations = current.getTranslations();
		List<TranslationEntry> otherEntries = new ArrayList<TranslationEntry>();
		for (TranslationEntry entry : allTranslations) {
			String entryUsername = entry.getUsername();
			if (username == null || !username.equals(entryUsername)) {
				otherEntries.add(entry);
			}
		}
		TranslationEntry[] others = otherEntries.toArray(new TranslationEntry[0]);

		boolean otherEntriesExist = others.length > 0;
		otherTranslationsPanel.setVisibility(otherEntriesExist ? View.VISIBLE : View.GONE);

		// Own and other entries partition the list, e.g. user "ana" with entries by ana, bo and a
		// null user gives own [ana] and others [bo, null].
		TranslationEntry[] own = getOwnTranslations(current);
		boolean ownEntriesExist = own.length > 0;
		ownTranslationsPanel.setVisibility(ownEntriesExist ? View.VISIBLE : View.GONE);

		otherTranslationsDialog = otherEntriesExist ? createTranslationDialog(others) : null;
		ownTranslationsDialog = ownEntriesExist ? createTranslationDialog(own) : null;

		// Clearing the value field fires the text watcher, which disables submit for the new
		// string.
		valueInput.setText("");
		descriptionInput.setText("");
	}

	/**
	 * Mirrors the filter in showCurrentTranslation, keeping only entries whose username equals the
	 * account's.
	 */
	private TranslationEntry[] getOwnTranslations(TranslationString translationString) {
		String username = accountApi.getUsername();
		if (username != null) {
			List<TranslationEntry> entries = new ArrayList<TranslationEntry>();
			TranslationEntry[] all = translationString.getTranslations();
			for (TranslationEntry entry : all) {
				if (username.equals(entry.getUsername())) {
					entries.add(entry);
				}
			}
			return entries.toArray(new TranslationEntry[0]);
		}
		//No username means no translations by this user
		return new TranslationEntry[0];
	}

	/**
	 * Stored credentials are optional; without them the client is built without setCredentials
	 * being called.
	 */
	private void createAccountApi() {
		AccountApi api = new AccountApi(applicationCode);
		CredentialStore store = new CredentialStore(this);
		Credentials credentials = store.getUserCredentials();
		if (credentials != null) {
			api.setCredentials(credentials.getUsername(), credentials.getPassword());
		}

		accountApi = api;
	}

	/**
	 * Builds a dialog that starts on the first entry and lets next and previous step through all
	 * entries.
	 */
	private AlertDialog createTranslationDialog(TranslationEntry[] entries) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		TranslationDialogLayout dialogContentLayoutLayout = new TranslationDialogLayout(this);
		View dialogLayout = dialogContentLayoutLayout.build();
		dialogBuilder.setView(dialogLayout);

		// These ids are looked up within the dialog's own layout, separate from the activity's
		// ids.
		TextView descriptionView = (TextView)dialogLayout.findViewById(5);
		TextView valueView = (TextView)dialogLayout.findViewById(7);

		Button nextButton = (Button)dialogLayout.findViewById(3);
		Button previousButton = (Button)dialogLayout.findViewById(2);
		// With a single entry there is nothing to cycle, so both buttons are disabled.
		boolean hasMultiple = entries.length > 1;
		nextButton.setEnabled(hasMultiple);
		previousButton.setEnabled(hasMultiple);
		// One listener for both buttons so they share the current index
		View.OnClickListener listener = createCycleListener(entries, descriptionView, valueView);
		nextButton.setOnClickListener(listener);
		previousButton.setOnClickListener(listener);

		// Callers only pass non-empty arrays, so entries[0] exists.
		TranslationEntry entry = entries[0];
		showTranslation(descriptionView, valueView, entry);

		return dialogBuilder.create();
	}

	private View.OnClickListener createCycleListener(final TranslationEntry[] entries, final TextView descriptionView,
													 final TextView valueView) {
		return new View.OnClickListener() {
			// Starts at 0 to match the entry createTranslationDialog shows first; each dialog gets
			// its own listener and index.
			private int index;

			@Override
			public void onClick(View view) {
				// Id 3 is the next button; any other id steps back. E.g. 3 entries at index 2:
				// next goes to 3, which is past 2, so it wraps to 0.
				if (view.getId() == 3) {
					index++;
					if (index > entries.length - 1) {
						index = 0;
					}
				} else {
					index--;
					if (index < 0) {
						index = entries.length - 1;
					}
				}
				TranslationEntry entry = entries[index];
				showTranslation(descriptionView, valueView, entry);
			}
		};
	}

	/**
	 * Same empty-description fallback as in showCurrentTranslation: the default text in gray,
	 * otherwise the description in black.
	 */
	private static void showTranslation(TextView descriptionView, TextView valueView, TranslationEntry entry) {
		String desc = entry.getDescription();
		if (desc == null || desc.equals("")) {
			Messages messages = MessageSource.get();
			descriptionView.setText(messages.getDefaultDescription());
			descriptionView.setTextColor(Color.GRAY);
		} else {
			descriptionView.setText(desc);
			descriptionView.setTextColor(Color.BLACK);
		}

		String value = entry.getValue();
		valueView.setText(value);
	}

	/**
	 * Reads the inputs and current string on the UI thread before the worker starts, so the thread
	 * works on fixed values.
	 */
	final void submitTranslation() {
		final String value = valueInput.getText().toString();
		final String description = descriptionInput.getText().toString();
		final TranslationString current = translationStrings[currentIndex];

		final int translationStringId = current.getTranslationStringId();
		final int targetId = targetTranslationId;

		final Messages messages = MessageSource.get();
		final ProgressDialog dialog = ProgressDialog.show(TranslateActivity.this, messages.getSubmittingTitle(),
				messages.getSubmittingMessage());
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					accountApi.addTranslationStringValue(value, description, translationStringId, targetId);

					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// The new entry is appended locally, so the own-translations dialog
							// includes it without a reload.
							TranslationEntry entry = new TranslationEntry(value, description, accountApi.getUsername());
							TranslationEntry[] entries = current.getTranslations();
							List<TranslationEntry> entryList = new ArrayList<TranslationEntry>();
							for (TranslationEntry translationEntry : entries) {
								entryList.add(translationEntry);
							}
							entryList.add(entry);
							current.setTranslations(entryList.toArray(new TranslationEntry[0]));

							// Moving on after success rebuilds the views and clears the inputs.
							nextTranslation();
						}
					});
				} catch (IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// Unlike the other failures this keeps the screen open and the typed
							// text in place so the user can retry.
							Alerts.show(TranslateActivity.this, messages.getConnectionErrorMessage());
						}
					});
				} catch (AuthenticationException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getAuthenticationError(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				} catch (PermissionException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Alerts.show(TranslateActivity.this, messages.getPermissionError(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											finish();
										}
									});
						}
					});
				} catch (ConflictException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// A conflict means the list is out of date, so dismissing the alert
							// reloads all pending strings.
							Alerts.show(TranslateActivity.this, messages.getConflictMessage(),
									new Alerts.AlertCallback() {
										@Override
										public void onDismissed() {
											loadTranslationStrings();
										}
									});
						}
					});
				} catch (InvalidCredentialsException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// Invalid credentials send the user to log in with reason 3;
							// onActivityResult resumes the submission.
							Intent intent = new Intent(TranslateActivity.this, LoginActivity.class);
							intent.putExtra("LoginReason", 3);
							startActivityForResult(intent, 0);
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result retries; the request code is not checked. The inputs and currentIndex
		// are unchanged since the failed attempt, so submitTranslation sends the same text for the
		// same string.
		if (resultCode == Activity.RESULT_OK) {
			createAccountApi();
			submitTranslation();
		}
	}

	final void nextTranslation() {
		// Wraps forward, e.g. with 3 strings, index 2 becomes 3, which is past the end, so it
		// returns to 0 with the wrapped-to-start toast.
		currentIndex++;
		if (currentIndex > translationStrings.length - 1) {
			currentIndex = 0;
			Toast.makeText(TranslateActivity.this, MessageSource.get().getWrappedToStartMessage(), Toast.LENGTH_LONG)
					.show();
		}

		showCurrentTranslation();
	}
}
