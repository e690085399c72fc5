/*
 * Lets the user type a code, checks it locally, then runs two chained background tasks:
 * checkKCodeTask sends the trimmed code to SoapServices.isKCodeFree and, when the reply is "OK",
 * starts its inner reservationKCodeTask, which requests a reservation for the current username and
 * that code. The check task stores the code in its kcode field, and the inner task reads it from
 * there. That code goes out as the "KCODE_COMPRAR" extra to either the suggestions screen or
 * BuyWebViewActivity. The purchase screen also gets the reservation reply as "TOKEN_COMPRAR". The
 * Buy button and the Enter key both go through the same validation and task start.
 */
package com.welviren.kcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

public class RegisterPaidKcodeActivity extends KylookBaseActivity {
	EditText kcodeEditText;
	ButtonsBar buttonsBar;
	Button advantagesButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		// Set the path for the Layout used.
		setContentView(R.layout.register_paid_kcode);

		buttonsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		kcodeEditText = (EditText) findViewById(R.id.txtPersoKcode);
		advantagesButton = (Button) findViewById(R.id.btnAdvantages);
		// Opens the advantages URL from string resources in whatever app handles ACTION_VIEW.
		advantagesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.url_advantages_kcode)));
				startActivity(intent);
			}
		});

		Resources res = getResources();
		buttonsBar.addLeftButton(getString(R.string.back),
				res.getDrawable(R.drawable.button_back),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});

		buttonsBar.addRightButton(getString(R.string.buy),
				res.getDrawable(R.drawable.button_ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Trimming first means " ab " is sent as "ab", while an inner space, as in
						// "a b", still fails validation.
						String kCode = kcodeEditText.getText().toString().trim();
						if (isValidKCode(kCode)) {
							new checkKCodeTask().execute(kCode);
						}
					}
				});

		kcodeEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// A key press delivers both a down and an up event. Only the down event starts
					// a check, and the up event is consumed, so one press starts exactly one task.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					String kCode = kcodeEditText.getText().toString().trim();
					if (isValidKCode(kCode)) {
						new checkKCodeTask().execute(kCode);
					}
					return true;
				}
				// Returning false for other keys lets the EditText handle normal typing.
				return false;
			}
		});
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(kcodeEditText.getWindowToken(), 0);

	}

	/**
	 * Shows its own toast on failure so callers only need to skip the task. "" gets the incomplete
	 * message, and "a" or "a b" gets the invalid message. Only a code of two or more characters
	 * with no space returns true.
	 */
	private boolean isValidKCode(String kCode) {
		if (kCode.equals("")) {
			Toast.makeText(getBaseContext(), R.string.Error_incomplete, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (kCode.indexOf(" ") != -1 || kCode.length() < 2) {
			Toast.makeText(getBaseContext(), R.string.is_not_a_valid_kcode_please_kcode_should_have_at_least_two_characters_, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * One instance is created per submission. kcode is filled in doInBackground and later read by
	 * onPostExecute and the nested reservation task.
	 */
	public class checkKCodeTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String kcode;
		
		protected void onCancelled() {
			// Any exception from cancelling the dialog is printed and swallowed so the rest of the
			// callback still runs.
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// doInBackground returns "" when the service call throws, so an empty reply maps to
			// the connection-problem message.
			if (result.equals("")) {
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.equals("0")) {
				Toast.makeText(getBaseContext(), R.string.is_not_a_valid_kcode_please_kcode_should_have_at_least_two_characters_, Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.equals("1")) {
				Toast.makeText(getBaseContext(), R.string.error_yetvalided, Toast.LENGTH_SHORT).show();
				return;
			}
			// Besides the message, this branch hands the same code to the suggestions screen and
			// finishes this activity, so Back does not return here.
			if (result.equals("2")) {
				Toast.makeText(getBaseContext(), R.string.error_aliasexists, Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(RegisterPaidKcodeActivity.this, RegisterPaidKcodeSuggestionsActivity.class);
				intent.putExtra("KCODE_COMPRAR", kcode);
				startActivity(intent);
				finish();
				return;
			}
			// A reply other than "", "0", "1", "2" or "OK" shows nothing and starts no further
			// task.
			if (result.equals("OK")) {
				
				// Comprar kcode con web sevice entregandoselo a una activity custom
				new reservationKCodeTask().execute();
			}
			
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(RegisterPaidKcodeActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Saved before the call so the code is still available after the background work ends.
			kcode = params[0];
			String result="";
			try {
				// A thrown exception is ignored, leaving result as "".
				result = SoapServices.isKCodeFree(kcode);
			} catch (Exception e) {
			}
			
			return result;
		}
		
		/**
		 * Nested in checkKCodeTask so it shares that task's kcode and progressDialog. It shows no
		 * dialog of its own; its callbacks cancel the enclosing task's dialog.
		 */
		public class reservationKCodeTask extends AsyncTask<Void, Void, String> {
			protected void onCancelled() {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onCancelled();
			}
			@Override
			protected void onPostExecute(String result) {
				try {
					progressDialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result.equals("")) {
					Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
					return;
				}
				// Unlike the "2" branch of the check task, this opens the suggestions screen
				// without finishing this activity.
				if (result.equals("0")) {
					Intent intent = new Intent(RegisterPaidKcodeActivity.this, RegisterPaidKcodeSuggestionsActivity.class);
					intent.putExtra("KCODE_COMPRAR", kcode);
					startActivity(intent);
					return;
				}
				// Any other non-empty reply is passed on as the purchase token.
				Intent intent = new Intent(RegisterPaidKcodeActivity.this, BuyWebViewActivity.class);
				intent.putExtra("KCODE_COMPRAR", kcode);
				intent.putExtra("TOKEN_COMPRAR", result);
				startActivity(intent);

				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {

				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String result="";
				try {
					// The username comes from Globals for the base context. Any exception leaves
					// result as "".
					result = SoapServices.kcodeReservation(Globals.getUsername(getBaseContext()), kcode);
				} catch (Exception e) {
				}
				
				return result;
			}
		}
	}
}
