/*
 * Lets a user apply for a new account: five text fields are checked on every edit, and the
 * register button is enabled only when all are non-empty and the email matches a pattern. Pressing
 * the button reads the fields on the UI thread. A worker thread then checks connectivity, sends
 * the fields through NetworkManager.addUser and parses the reply with
 * UserApplicationResponseHandler. Success ends the screen with RESULT_OK, and a rejection
 * highlights each blamed field and toasts its error code. The highlight, clear and toast helpers
 * all post to the UI thread, so the worker thread can call them.
 */
package com.calrevex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calrevex.app.R;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.network.UserApplicationResponseHandler;
import com.calrevex.app.utils.Log;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CalrevexSignUp extends Activity {
	/**
	 * Loose pattern, used only when the flag below is false: any text, an at sign, any text, a
	 * dot, then two or more letters.
	 */
	private static final String LIGHT_EMAIL_FILTER = ".+@.+\\.[A-Za-z]{2}[A-Za-z]*";
	private static final String STRICT_EMAIL_FILTER = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
	private static final boolean STRICT_EMAIL_FILTER_ON = true;

	/**
	 * Error codes as they appear as values in the map from getBlamed; informOnUiThread also turns
	 * them into toast text.
	 */
	private static final String ERROR_USED = "IS_USED";
	private static final String ERROR_INVALID = "IS_INVALID";
	private static final String ERROR_NO_CONNECTION = "NO_CONNECTION";

	/**
	 * Field keys shared by the blamed map and by highlightField and clearFieldHighlighting, which
	 * use them to pick an EditText.
	 */
	private static final String FIELD_USERNAME = "USERNAME";
	private static final String FIELD_PASSWORD = "PASSWORD";
	private static final String FIELD_NAME = "NAME";
	private static final String FIELD_EMAIL = "EMAIL";
	private static final String FIELD_SERVER = "SERVER";

	/**
	 * Compiles the chosen pattern on every call, and matches() requires the whole address to fit
	 * it, not just a part.
	 */
	private static boolean checkEmailValidity(String email) {
		String emailRegex;
		if (STRICT_EMAIL_FILTER_ON)
			emailRegex = STRICT_EMAIL_FILTER;
		else
			emailRegex = LIGHT_EMAIL_FILTER;

		Pattern pattern = Pattern.compile(emailRegex);
		Matcher matcher = pattern.matcher(email);

		return matcher.matches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup);
		final EditText editUsername = (EditText) findViewById(R.id.editUsername);
		final EditText editPassword = (EditText) findViewById(R.id.editPassword);
		final EditText editName = (EditText) findViewById(R.id.editName);
		final EditText editEmail = (EditText) findViewById(R.id.editEmail);
		final EditText editServer = (EditText) findViewById(R.id.editServer);

		final ImageView dismissView = (ImageView) findViewById(R.id.dismissImageView);
		dismissView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		final Button buttonRegister = (Button) findViewById(R.id.buttonRegister);
		// Starts disabled because the watcher below only runs after a field changes, so an
		// untouched form cannot be submitted.
		buttonRegister.setEnabled(false);

		final OnClickListener registerListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is read here on the UI thread and captured as final strings, since the
				// worker thread below must not touch the views.
				final String username = editUsername.getText().toString();
				final String password = editPassword.getText().toString();
				final String name = editName.getText().toString();
				final String email = editEmail.getText().toString();
				final String server = editServer.getText().toString();

				Thread addUserThread = new Thread() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								// The progress indicator is shown before the request and hidden at
								// the end of run(), on every path including the exceptions caught
								// below.
								findViewById(R.id.uploading_progress).setVisibility(View.VISIBLE);
							}
						});
						boolean hasConnection;
						try {
							// Any of Wi-Fi, WiMAX or mobile being connected counts; otherwise no
							// request is sent and the no-connection toast is shown.
							hasConnection = hasConnection();
							if (hasConnection) {

								// A new NetworkManager is built for the server the user typed, so
								// each attempt targets whatever is in that field at the moment of
								// the click.
								ByteArrayInputStream resultStream = new NetworkManager(getApplicationContext(), server)
										.addUser(username, password, name, email);
								UserApplicationResponseHandler responseHandler = new UserApplicationResponseHandler(
										resultStream);
								if (responseHandler.isApplicationSuccessfull()) {
									// CalrevexSplash waits for RESULT_OK on its sign-up request
									// before opening the account wizard.
									setResult(RESULT_OK);
									finish();
								} else {
									// Each field present in the map is highlighted and may produce
									// its own toast, so a reply blaming both username and email
									// shows two; a code other than the ones checked still
									// highlights the field, but without a message.
									Map<String, String> errorMap = responseHandler.getBlamed();
									if (errorMap != null) {
										if (errorMap.containsKey(FIELD_USERNAME)) {
											highlightField(FIELD_USERNAME);
											if (errorMap.get(FIELD_USERNAME).equals(ERROR_USED)) {
												informOnUiThread(ERROR_USED);
											}
											if (errorMap.get(FIELD_USERNAME).equals(ERROR_INVALID)) {
												informOnUiThread(ERROR_INVALID);
											}
										}
										if (errorMap.containsKey(FIELD_PASSWORD)) {
											highlightField(FIELD_PASSWORD);
											if (errorMap.get(FIELD_PASSWORD).equals(ERROR_INVALID)) {
												informOnUiThread(ERROR_INVALID);
											}
										}
										if (errorMap.containsKey(FIELD_NAME)) {
											highlightField(FIELD_NAME);
											if (errorMap.get(FIELD_NAME).equals(ERROR_INVALID)) {
												informOnUiThread(ERROR_INVALID);
											}
										}
										if (errorMap.containsKey(FIELD_EMAIL)) {
											highlightField(FIELD_EMAIL);
											if (errorMap.get(FIELD_EMAIL).equals(ERROR_INVALID)) {
												informOnUiThread(ERROR_INVALID);
											}
											if (errorMap.get(FIELD_EMAIL).equals(ERROR_USED)) {
												informOnUiThread(ERROR_USED);
											}
										}
									} else {
										// Unable to read response
										informOnUiThread(ERROR_NO_CONNECTION);
									}
								}
							} else { 							// No data connection
								informOnUiThread(ERROR_NO_CONNECTION);
							}
						} catch (Exception e) {
							// A failure anywhere in the request or parsing is logged and reported
							// with the same toast as a missing network.
							Log.e(getClass().getName(), e.getMessage(), e); 	// Connection
																				// problems
							informOnUiThread(ERROR_NO_CONNECTION);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								findViewById(R.id.uploading_progress).setVisibility(View.GONE);
							}
						});
						yield();
					}

				};
				addUserThread.start();
			}

		};

		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// NOP
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NOP
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after any of the five fields changes and re-evaluates all of them, not just
				// the edited one.
				boolean usernameValid = editUsername.getText().length() > 0;
				boolean passwordValid = editPassword.getText().length() > 0;
				boolean nameValid = editName.getText().length() > 0;
				boolean emailNotEmpty = editEmail.getText().length() > 0;
				final boolean serverValid = editServer.getText().length() > 0;
				// Do validations
				String tempEmail = editEmail.getText().toString();
				boolean emailValid = false;
				// The email pattern is tried only once every field is non-empty; until then the
				// branch below marks each empty field and clears the filled ones.
				if (usernameValid && passwordValid && nameValid && emailNotEmpty && serverValid) {
					try {
						emailValid = checkEmailValidity(tempEmail);
					} catch (PatternSyntaxException ex) {
						Log.e(getClass().getName(), "Regexp matching exception caught", ex);
					}
					if (emailValid) {
						// Clears all five highlights, including those set from a server rejection.
						CalrevexSignUp.this.clearHighlighting();
						buttonRegister.setEnabled(true);
					} else {
						// Tell that email is invalid
						highlightField(FIELD_EMAIL);
						// Shown on each edit that leaves all fields filled but the email
						// unmatched, so typing an address toasts repeatedly until it matches; the
						// other fields keep whatever highlight they had.
						informOnUiThread(ERROR_INVALID);
						buttonRegister.setEnabled(false);
					}

				} else {
					if (!usernameValid) {
						highlightField(FIELD_USERNAME);
					} else {
						clearFieldHighlighting(FIELD_USERNAME);
					}
					if (!passwordValid) {
						highlightField(FIELD_PASSWORD);
					} else {
						clearFieldHighlighting(FIELD_PASSWORD);
					}
					if (!nameValid) {
						highlightField(FIELD_NAME);
					} else {
						clearFieldHighlighting(FIELD_NAME);
					}
					if (!emailNotEmpty) {
						highlightField(FIELD_EMAIL);
					} else {
						clearFieldHighlighting(FIELD_EMAIL);
					}
					if (!serverValid) {
						highlightField(FIELD_SERVER);
					} else {
						clearFieldHighlighting(FIELD_SERVER);
					}
					buttonRegister.setEnabled(false);
				}

			}

		};

		editUsername.addTextChangedListener(textWatcher);
		editPassword.addTextChangedListener(textWatcher);
		editName.addTextChangedListener(textWatcher);
		editEmail.addTextChangedListener(textWatcher);
		editServer.addTextChangedListener(textWatcher);

		buttonRegister.setOnClickListener(registerListener);

	}

	/**
	 * Returns true if any of the three network types is connected; a type the device lacks yields
	 * null and is skipped. Otherwise it logs and returns false.
	 */
	private boolean hasConnection() {

		boolean connected = true;
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mWiMax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((mWifi != null && mWifi.isConnected()) || (mWiMax != null && mWiMax.isConnected())
				|| (mMobile != null && mMobile.isConnected())) {
			return connected;
		}

		Log.i(getClass().getName(), "Network settings unsupported");
		connected = false;
		return connected;
	}

	/**
	 * Background resource 0 removes the background outright, which also drops the tint colour set
	 * by highlightField.
	 */
	private void clearHighlighting() {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.editUsername).setBackgroundResource(0);
				findViewById(R.id.editPassword).setBackgroundResource(0);
				findViewById(R.id.editName).setBackgroundResource(0);
				findViewById(R.id.editEmail).setBackgroundResource(0);
				findViewById(R.id.editServer).setBackgroundResource(0);
			}
		});
	}

	/**
	 * Clears only the field named by the key; an unknown key changes nothing. Posting to the UI
	 * thread lets the worker thread call it as well.
	 */
	protected void clearFieldHighlighting(final String field) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (field.equals(FIELD_USERNAME)) {
					findViewById(R.id.editUsername).setBackgroundResource(0);
				}
				if (field.equals(FIELD_PASSWORD)) {
					findViewById(R.id.editPassword).setBackgroundResource(0);
				}
				if (field.equals(FIELD_NAME)) {
					findViewById(R.id.editName).setBackgroundResource(0);
				}
				if (field.equals(FIELD_EMAIL)) {
					findViewById(R.id.editEmail).setBackgroundResource(0);
				}
				if (field.equals(FIELD_SERVER)) {
					findViewById(R.id.editServer).setBackgroundResource(0);
				}
			}
		});
	}

	/**
	 * Tints the field named by the key with colorAccentTint; an unknown key changes nothing.
	 */
	protected void highlightField(final String field) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (field.equals(FIELD_USERNAME)) {
					findViewById(R.id.editUsername).setBackgroundColor(
							CalrevexSignUp.this.getResources().getColor(R.color.colorAccentTint));
				}
				if (field.equals(FIELD_PASSWORD)) {
					findViewById(R.id.editPassword).setBackgroundColor(
							CalrevexSignUp.this.getResources().getColor(R.color.colorAccentTint));
				}
				if (field.equals(FIELD_NAME)) {
					findViewById(R.id.editName).setBackgroundColor(
							CalrevexSignUp.this.getResources().getColor(R.color.colorAccentTint));
				}
				if (field.equals(FIELD_EMAIL)) {
					findViewById(R.id.editEmail).setBackgroundColor(
							CalrevexSignUp.this.getResources().getColor(R.color.colorAccentTint));
				}
				if (field.equals(FIELD_SERVER)) {
					findViewById(R.id.editServer).setBackgroundColor(
							CalrevexSignUp.this.getResources().getColor(R.color.colorAccentTint));
				}

			}
		});
	}

	/**
	 * Maps a code to text: NO_CONNECTION gives the server message, IS_USED gives "already in use",
	 * and any other code gives "invalid". The toast uses the application context and is posted to
	 * the UI thread.
	 */
	private void informOnUiThread(final String error) {
		final String message = !error.equals(ERROR_NO_CONNECTION) ?
				"The highlighted entry is " + ((error.equals(ERROR_USED) ? "already in use"
						: "invalid"))
				:"Server couldn't be reached. Please, check your network settings";
		
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
				}
			});
	}

}
