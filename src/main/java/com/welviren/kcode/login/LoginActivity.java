/*
 * Runs the login screen of an account authenticator activity. The login button appears only while
 * both the kcode and the password are non-blank. A click validates input, requests contacts
 * permissions on Android M and later when they are missing, and then starts LoginTask. LoginTask
 * calls SoapServices.login off the main thread behind a cancellable progress dialog and routes on
 * the string result: "OK" leads to a password check and the loading screen, "KO" to an
 * incorrect-password toast, and anything else to a connection-problem toast. A password that fails
 * the check goes to PreferencesPasswordActivity under code 1000, and the password it returns
 * triggers a new login.
 */
package com.welviren.kcode.login;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_CONTACTS;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.activities.NotificationMessageWebViewActivity;
import com.welviren.kcode.activities.preferences.PreferencesPasswordActivity;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;

public class LoginActivity extends AccountAuthenticatorActivity {
	EditText kcodeText;
	EditText passwordText;

	Button nextButton;
	/**
	 * Holds the most recently started task; each start from the button or the permission result
	 * replaces this reference.
	 */
	AsyncTask loginTask;
	TextView forgotText;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The context returned by PreferencesHelper.onAttach becomes this activity's base, so
		// strings and layouts loaded later come through it.
		super.attachBaseContext(PreferencesHelper.onAttach(newBase));
	}

	@Override
	@SuppressLint("ResourceType")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		setContentView(R.layout.login_login);
		this.kcodeText = (EditText) findViewById(R.id.txtKCode);
		// Prefills the last used kcode in upper case. This runs before the text watcher is
		// attached, so it does not make the login button visible.
		kcodeText.setText(Globals.lastKcodeUsed.toUpperCase());
		this.passwordText = (EditText) findViewById(R.id.txtPass);

		getResources();

		nextButton = (Button) findViewById(R.id.editBarNext);
		nextButton.setText(R.string.loginMayus);
		// Starts GONE; the text watcher later switches it only between VISIBLE and INVISIBLE.
		nextButton.setVisibility(View.GONE);


		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Short-circuit order means hasRequiredInput runs first and shows its toast on
				// missing input. Only after that is an attached debugger checked, which lets a
				// debugging session go on with empty fields.
				if (hasRequiredInput() || Debug.isDebuggerConnected()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Only the two contacts permissions are tested, but the request also asks
						// for phone state. The answer comes back in onRequestPermissionsResult
						// under code 100, which starts the task there.
						if (checkSelfPermission(READ_CONTACTS) !=
								PackageManager.PERMISSION_GRANTED || checkSelfPermission(WRITE_CONTACTS) !=
								PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{READ_CONTACTS, WRITE_CONTACTS, READ_PHONE_STATE}, 100);
						} else {
							loginTask = new LoginTask();
							loginTask.execute();
						}
					} else {
						// Before Android M permissions are granted at install time, so the task
						// starts directly.
						loginTask = new LoginTask();
						loginTask.execute();
					}
				}
			}
		});

		ImageButton bar_Edit = (ImageButton) findViewById(R.id.editBarEdit);
		bar_Edit.setVisibility(View.GONE);

		ImageButton bar_Back = (ImageButton) findViewById(R.id.editBarBack);
        bar_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		forgotText = (TextView) findViewById(R.id.txt_forgot);
		SpannableString s = new SpannableString(forgotText.getText());
		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		forgotText.setText(s);
		forgotText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Any failure to open the reminder URL, such as no app able to handle it, is only
				// logged.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.url_remember_pass)));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		kcodeText.addTextChangedListener(textWatcher);
		passwordText.addTextChangedListener(textWatcher);

		// When this flag is false, a notice screen opens on top of login at startup; the same
		// notice is shown again after a successful login.
		if (!Globals.comAndroidContacts) {
			Intent notif = new Intent(getBaseContext(), NotificationMessageWebViewActivity.class);
			notif.putExtra("title_string_extra", getString(R.string.no_com_android_contacts_title));
			notif.putExtra("html_string_extra", getString(R.string.no_com_android_contacts));
			this.startActivity(notif);
		}

		// set cursor to password edit if there is a kcode when starting the app
		if (!Globals.lastKcodeUsed.isEmpty())
			passwordText.requestFocus();


		if (Constants.NOXMPP_MESSAGE) {
			// The flag is cleared before the dialog is built, so the connection notice appears
			// once each time the flag is set, not on every recreation of the screen.
			Constants.NOXMPP_MESSAGE = false;
			AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
			alertDialog.setTitle(getString(R.string.connection_error));
			alertDialog.setMessage(getString(R.string.problem_conection_xmpp));
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.help),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.problem_conection_xmpp_url)));
							startActivity(intent);
						}
					});
			alertDialog.show();
		}
	}

    /**
     * Only afterTextChanged acts, and the watcher is shared by both fields, so editing either one
     * re-evaluates both.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only input counts as empty: a field holding "  " trims to "" and hides
            // the button.
            if (kcodeText == null || kcodeText.getText().toString().trim().equals("")
                    || passwordText == null || passwordText.getText().toString().trim().equals("")) {
                nextButton.setVisibility(View.INVISIBLE);
            }else {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    };

	/**
	 * Checks the kcode before the password and returns at the first blank one, so only one toast
	 * with the same message is shown whichever field is missing.
	 */
	private boolean hasRequiredInput() {

		// Ensure a user name was provided
		if (kcodeText == null || kcodeText.getText().toString().trim().equals("")) {
			Toast.makeText(this, this.getString(R.string.errorIncompleteData), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Ensure a password was provided
		if (passwordText == null || passwordText.getText().toString().trim().equals("")) {
			Toast.makeText(this, this.getString(R.string.errorIncompleteData), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void openLoadingScreen() {
		Utils.goActivity(this, LoginLoadingActivity.class);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read; it belongs to READ_CONTACTS, the first name in the
		// request array. Other request codes are ignored.
		if (requestCode == 100) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loginTask = new LoginTask();
				loginTask.execute();
			}else{
				Toast.makeText(this, getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1000 is the one used by showInvalidPasswordDialog, so this handles the password
        // chosen there.
        if (requestCode == 1000
                && resultCode == RESULT_OK) {
            if (data != null) {
                String password = data.getStringExtra("PASSWORD");
                if (password != null) {
                    passwordText.setText(password);

                    // The retry task starts without being stored in loginTask.
                    new LoginTask().execute();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showInvalidPasswordDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.caution)
                .setMessage(R.string.sorry_your_current_password_contains_invalid_character)
                .setNegativeButton(R.string.accept, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(LoginActivity.this, PreferencesPasswordActivity.class);
                        // The current password is passed along and then cleared from the field;
                        // the replacement comes back only through onActivityResult.
                        intent.putExtra("PASSWORD", passwordText.getText().toString().trim());
                        startActivityForResult(intent, 1000);
                        passwordText.setText("");

                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

	public class LoginTask extends AsyncTask {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setTitle(LoginActivity.this.getString(R.string.checking));
			progressDialog.setMessage(LoginActivity.this.getString(R.string.log_user));
			// Cancelling the dialog, for example with back, cancels the task with interruption.
			// getThis is needed because this inside the listener refers to the listener.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getThis().cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The fourth argument is the literal "0". A ConnectionException yields "", which
				// later falls into the connection-problem branch.
				return SoapServices.login(LoginActivity.this.getBaseContext(),
						LoginActivity.this.kcodeText.getText().toString().trim(),
						LoginActivity.this.passwordText.getText().toString().trim(), "0");
			} catch (ConnectionException e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				progressDialog.cancel();
				// Any exception from here on, including a failed cast or a null result, is caught
				// below and only logged, after the dialog has already closed.
				String res = (String) result;

				// A successful login while the flag is false shows the notice and does not open
				// the loading screen.
				if (!Globals.comAndroidContacts && res.equals("OK")) {
					Intent notif = new Intent(getBaseContext(), NotificationMessageWebViewActivity.class);
					notif.putExtra("title_string_extra", getString(R.string.no_com_android_contacts_title));
					notif.putExtra("html_string_extra", getString(R.string.no_com_android_contacts));
					startActivity(notif);
				} else {
					if (res.equals("OK")) {
						// checking password
						String newPass = passwordText.getText().toString().trim();
                        // The server accepted the password, but Utils.checkPassword can still
                        // reject it; the user is then led to set a new one.
                        if (Utils.checkPassword(newPass)) {
                            openLoadingScreen();
                        } else {
                            showInvalidPasswordDialog();
                        }
					} else {
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater
								.inflate(R.layout.custom_toast,
										(ViewGroup) findViewById(R.id.custom_toast_layout_id));

						// "KO" marks rejected credentials. Any other text, including the ""
						// returned on ConnectionException, is reported as a connection problem.
						if (res.equals("KO")) {
							Utils.customToast(getBaseContext(), getString(R.string.incorrect_password_try_again),
									Toast.LENGTH_SHORT, layout);
						} else {
							Utils.customToast(getBaseContext(), getString(R.string.problem_conection),
									Toast.LENGTH_SHORT, layout);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Lets the anonymous cancel listener reach this task.
		 */
		public AsyncTask getThis() {
			return this;
		}
	}
}
