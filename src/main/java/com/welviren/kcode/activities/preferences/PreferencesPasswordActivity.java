/*
 * Lets the user change the account password. The OK button is shown only while the old-password
 * field is filled and the new and repeat fields are equal and non-empty. A tap runs validateInput
 * and, if that passes, ChangePasswordTask sends the change through SOAP using the stored
 * credentials. On success the stored password is replaced and the screen closes, returning the new
 * password to the caller when the old one arrived as a "PASSWORD" intent extra.
 */
package com.welviren.kcode.activities.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBarEdit;

public class PreferencesPasswordActivity extends KylookBaseActivity {

	public static final int RESULT_PASSWORD = 1000;

	EditText oldPasswordEdit;
	EditText newPasswordEdit;
	EditText repeatPasswordEdit;
	ImageButton okButton;
	
	/**
	 * True only when the old password was pre-filled from the intent; it decides whether
	 * onPostExecute sets a result carrying the new password.
	 */
	boolean passwordFromIntent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.preferences_password);
        
        // Must run before the listeners are attached and before the intent pre-fill. setText on
        // the old field fires changedListener, which reads okButton, and okButton is assigned in
        // this call.
        onResumeFromBackground();

		oldPasswordEdit = (EditText) findViewById(R.id.txtOldPassword);
		newPasswordEdit = (EditText) findViewById(R.id.txtNewPassword);
		repeatPasswordEdit = (EditText) findViewById(R.id.txtRepeatNewPassword);

		oldPasswordEdit.addTextChangedListener(changedListener);
		newPasswordEdit.addTextChangedListener(changedListener);
		repeatPasswordEdit.addTextChangedListener(changedListener);

		Intent intent = getIntent();
		if (intent != null) {
			// The extra is removed after use so it is read only once. Filling the field fires
			// changedListener, but with the new fields still empty OK stays hidden.
			String password = intent.getStringExtra("PASSWORD");
			if (password != null) {
				oldPasswordEdit.setText(password);
				intent.removeExtra("PASSWORD");
				passwordFromIntent = true;
			}
		}

	}

	public TextWatcher changedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Compares the raw, untrimmed text, so a trailing space in only one new field keeps OK
			// hidden. Example: "abc" against "abc " hides it.
			if (oldPasswordEdit.getText().toString().isEmpty() || newPasswordEdit.getText().toString().isEmpty()
					|| !newPasswordEdit.getText().toString().equals(repeatPasswordEdit.getText().toString()))
				okButton.setVisibility(View.GONE);
			else
				okButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void onResumeFromBackground() {
		Resources res = getResources();

		MainBarEdit v = (MainBarEdit) findViewById(R.id.mainBar);
		okButton = (ImageButton) findViewById(R.id.editBarOk);
		okButton.setVisibility(View.GONE);

		ImageButton editButton = (ImageButton) findViewById(R.id.editBarEdit);
		editButton.setVisibility(View.GONE);

		ImageButton backButton = (ImageButton) findViewById(R.id.editBarBack);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesPasswordActivity.this.onBackPressed();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validateInput())
					return;
				// Sends the trimmed new password; validation has already compared it with the
				// trimmed repeat.
				new ChangePasswordTask().execute(newPasswordEdit.getText().toString().trim());
			}
		});
	}

	private boolean validateInput() {
		// All three values are trimmed here, so "abc " and "abc" count as equal in this method
		// even though the watcher treats them as different.
		String oldPassword = oldPasswordEdit.getText().toString().trim();
		String newPassword = newPasswordEdit.getText().toString().trim();
		String repeatPassword = repeatPasswordEdit.getText().toString().trim();

		// validar que no haya campos vacios
		if (oldPassword.equals("") || newPassword.equals("") || repeatPassword.equals("")) {
			Toast.makeText(getBaseContext(), R.string.Error_incomplete, Toast.LENGTH_SHORT).show();
			return false;
		}

		// validar que la contraseña actual sea correcta
		String password = Globals.getPassword(getBaseContext());

		if (!oldPassword.equals(password)) {
			Toast.makeText(getBaseContext(), R.string.error_password, Toast.LENGTH_SHORT).show();
			return false;
		}

		// The strength rule lives in Utils.checkPassword. A failure shows a dialog the user must
		// dismiss, rather than a toast.
		if (!Utils.checkPassword(newPassword)) {
			new AlertDialog.Builder(PreferencesPasswordActivity.this)
					.setTitle(R.string.caution)
					.setMessage(getString(R.string.password_characters))
					.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			return false;
		}

		// validar que las contraseñas coincidan
		if (!newPassword.equals(repeatPassword)) {
			Toast.makeText(getBaseContext(), R.string._new_password_and_repeat_password_are_not_equals_,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// Reached only when no field is empty, the old password matches, the new one passes
		// Utils.checkPassword and both new entries agree.
		return true;
	}

	// Update Password
	public class ChangePasswordTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PreferencesPasswordActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Sends the stored password as the current one; validateInput has already required
				// it to equal the typed old password.
				SoapServices.changePassword(Globals.getUsername(getBaseContext()),
						Globals.getPassword(getBaseContext()), params[0]);
			} catch (ConnectionException e) {
				e.printStackTrace();
				return "";
			} catch (Exception e) {
				return "KO";
			}

			// Reached only when changePassword returned without throwing, so the locally saved
			// password changes only after the server call succeeds.
			Globals.setPassword(getBaseContext(), params[0]);
			return "OK";
		}

		@Override
		protected void onCancelled() {
			// Closes the dialog on cancellation, because onPostExecute does not run for a
			// cancelled task.
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if (result.equals(""))
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
			else if (result.equals("KO"))
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			else {
				Toast.makeText(getBaseContext(), R.string.password_changed_successfully_, Toast.LENGTH_SHORT).show();
				// Hands the new password back under the same "PASSWORD" key to the caller that
				// supplied the old one, before the screen closes.
				if(passwordFromIntent){
					Intent resultData = new Intent();
					resultData.putExtra("PASSWORD", newPasswordEdit.getText().toString().trim());
					setResult(RESULT_OK, resultData);
				}
				onBackPressed();
			}

			super.onPostExecute(result);
		}
	}
}
