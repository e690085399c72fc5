/*
 * This is the second step of registration. The screen shows the kcode passed in the KCODE and
 * ISOLD extras and lets the user keep it or type a personal alias. Keeping it passes both extras
 * on to the password screen. An alias is checked on the device, then on the server by
 * checkKCodeTask, which on success chains a reservation and opens the purchase web view or the
 * suggestions screen. Closing while kcode and isOld are set first cancels the pending user on the
 * server, then finishes for real.
 */
package com.welviren.kcode.login;

import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.BuyWebViewActivity;
import com.welviren.kcode.Globals;
import com.welviren.kcode.RegisterPaidKcodeSuggestionsActivity;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

public class RegisterIdActivity extends AccountAuthenticatorActivity {

	RadioButton defaultKcodeRadio;
	RadioButton persoKcodeRadio;
	EditText defaultKcodeInput;
	EditText persoKcodeInput;
	Button advantagesButton;
	/**
	 * These hold the values read from the launching intent. While both are non-null, finish()
	 * cancels on the server instead of closing. CancelarUserAsyncTask sets both to null once its
	 * reply arrives.
	 */
	String kcode = null;
	String isOld = null;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Every later getString and getResources call in this activity resolves through the
		// context returned by PreferencesHelper.onAttach.
		super.attachBaseContext(PreferencesHelper.onAttach(newBase));
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		setContentView(R.layout.login_register_id);
		
		if(getIntent() == null ){
			finish();
		}
		
	    kcode = getIntent().getStringExtra("KCODE");
	    isOld = getIntent().getStringExtra("ISOLD");

	    // If either extra is missing, the overridden finish() closes directly, because one field
	    // is null and so no server call is made.
	    if(kcode == null || isOld == null){
	    	finish();
	    }
	    
	    
		advantagesButton = (Button)findViewById(R.id.btnAdvantages);
		advantagesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_advantages_kcode)));
				startActivity(browserIntent);

			}
		});
		
		
		defaultKcodeInput = (EditText)findViewById(R.id.txtDefaultKcode);
		persoKcodeInput = (EditText)findViewById(R.id.txtPersoKcode);
		defaultKcodeInput.setText(kcode);
		defaultKcodeRadio = (RadioButton)findViewById(R.id.rbDefault);
		persoKcodeRadio = (RadioButton)findViewById(R.id.rbPerso);
		// The default option is preselected, so Next goes to the password screen unless the user
		// picks the personal alias.
		defaultKcodeRadio.setChecked(true);

		// Selecting the default option hides the keyboard. The personal option below forces the
		// keyboard open on its own field.
		defaultKcodeRadio
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defaultKcodeInput.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(defaultKcodeInput.getWindowToken(), 0);
				}

			}
		});

		persoKcodeRadio
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {

					persoKcodeInput.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(persoKcodeInput, InputMethodManager.SHOW_FORCED);
				}

			}
		});


		ButtonsBar buttonBar = (ButtonsBar) findViewById(R.id.btnsBar);
		Resources resources = getResources();

		buttonBar.addLeftButton(getString(R.string.back),
				resources.getDrawable(R.drawable.button_back),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back goes through the overridden finish(), so a pending user is
						// cancelled on the server before the screen closes.
						finish();
					}
				});

		buttonBar.addRightButton(getString(R.string.next),
				resources.getDrawable(R.drawable.button_ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(kcode == null || isOld == null){
							finish();
						}

						if (persoKcodeRadio.isChecked()){
							// The alias is trimmed before validation, so only inner spaces make
							// isValidKcode reject it.
							String newAlias = persoKcodeInput.getText().toString().trim();

							if (isValidKcode(newAlias)){ 
								// The original kcode is stored as the username because
								// reservationKCodeTask reads it back with Globals.getUsername when
								// it reserves the alias.
								Globals.setUsername(getBaseContext(), kcode);
								new checkKCodeTask().execute(newAlias);
							}
						}else{
							// Keeping the default kcode skips all server checks and forwards both
							// extras unchanged.
							Intent myIntent = new Intent(RegisterIdActivity.this, RegisterPassActivity.class);
							myIntent.putExtra("KCODE", kcode);
						    myIntent.putExtra("ISOLD", isOld);
							startActivity(myIntent);
						}

					}
				});

	}



	// Cancela en el servidor el usuario pendiente antes de cerrar
	@Override
	public void finish(){
		// With either field null the activity really closes. Otherwise the cancel task runs, and
		// its onPostExecute clears the fields and calls this method again.
		if (kcode == null || isOld == null){
			super.finish();
		}else{

			new CancelarUserAsyncTask().execute(kcode);
		}
	}

	/**
	 * This task asks the server to drop the pending user for the given kcode. It shows a
	 * cancellable progress dialog while the request runs.
	 */
	public class CancelarUserAsyncTask extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(RegisterIdActivity.this);
			progressDialog.setTitle(getString(R.string.checking));
			progressDialog.setMessage(getString(R.string.cancel_create_user));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Inside the anonymous listener, this refers to the listener, so getThis
					// supplies the task. Cancelling runs onCancelled instead of onPostExecute,
					// which leaves the fields set and the activity open.
					getThis().cancel(true);
				}
			});
			progressDialog.show();
		}   

		@Override
		protected String doInBackground(String... uri) {
			return SoapServices.createUserCancel(uri[0]);
		} 

		@Override
		protected void onCancelled() {
			Toast.makeText(getBaseContext(), RegisterIdActivity.this.getString(R.string.create_user_cancelled), Toast.LENGTH_LONG).show();
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {

			// A null reply, "" or "0" shows a generic error, "1" and "2" show their own messages,
			// and any other reply shows nothing.
			if (result == null){
				Toast.makeText(getBaseContext(), RegisterIdActivity.this.getString(R.string.error), Toast.LENGTH_LONG).show();

			}else if (result.equals("") || result.equals("0")){
				Toast.makeText(getBaseContext(), RegisterIdActivity.this.getString(R.string.error), Toast.LENGTH_LONG).show();
			}else if (result.equals("1")){
				Toast.makeText(getBaseContext(), RegisterIdActivity.this.getString(R.string.error_yetvalided), Toast.LENGTH_LONG).show();
			} else if (result.equals("2")){
				Toast.makeText(getBaseContext(), RegisterIdActivity.this.getString(R.string.error_password), Toast.LENGTH_LONG).show();
			}

			// The fields are cleared before finish() is called so the override falls through to
			// super.finish() instead of starting another cancel task. This happens for every
			// reply.
			kcode = null;
			isOld = null;
			RegisterIdActivity.this.finish();
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		public AsyncTask getThis() {
			return this;
		}

	}



	/**
	 * "" fails with the incomplete message. "a" and "a b" fail the length and whitespace rule.
	 * "ab" passes.
	 */
	private boolean isValidKcode(String newAlias){

		if (newAlias.equals("")){
			Toast.makeText(getBaseContext(), R.string.Error_incomplete, Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (newAlias.indexOf(" ")!=-1 || newAlias.length()<2){
			Toast.makeText(getBaseContext(), R.string.please_a_kcode_should_be_a_string_whithout_whitespaces_and_should_have_at_least_two_characters_, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * This task asks the server whether the alias is free and, if it is, starts the nested
	 * reservation task.
	 */
	public class checkKCodeTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String checkedKcode;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(RegisterIdActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(RegisterIdActivity.this
					.getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... uri) {
			// The alias is kept in a field because onPostExecute and the nested reservation task
			// read it after the background call.
			checkedKcode = uri[0];
			String result = "";

			try {
				// Any exception leaves result as "", which onPostExecute reports as a connection
				// problem.
				result = SoapServices.isKCodeFree(checkedKcode);
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// The reply "" means no connection, "0" an invalid alias, and "1" already validated.
			// "2" means taken and opens the suggestions screen. "OK" starts the reservation, and
			// any other reply does nothing.
			if (result.equals("")) { // no hay conexión
				Toast.makeText(getBaseContext(), R.string.problem_conection,
						Toast.LENGTH_SHORT).show();

			}
			// hay conexión, ahora tratamos el resultado
			else if (result.equals("0")) {

				Toast.makeText(
						getBaseContext(),
						R.string.is_not_a_valid_kcode_please_kcode_should_have_at_least_two_characters_,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("1")) {
				Toast.makeText(getBaseContext(), R.string.error_yetvalided,
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("2")) {
				Toast.makeText(getBaseContext(), R.string.error_aliasexists,
						Toast.LENGTH_SHORT).show();
				Intent myIntent = new Intent(RegisterIdActivity.this,
						RegisterPaidKcodeSuggestionsActivity.class);
				myIntent.putExtra("KCODE_COMPRAR", checkedKcode);
				myIntent.putExtra("ISOLD", isOld);
				startActivity(myIntent);
			} else if (result.equals("OK")) {
				new reservationKCodeTask().execute();
			}
			super.onPostExecute(result);
		}

		/**
		 * This task reserves checkedKcode for the username stored before the check. It reuses the
		 * enclosing task's progressDialog and checkedKcode.
		 */
		public class reservationKCodeTask extends AsyncTask<Void, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... uri) {

				String result = "";

				try {
					// Exceptions here also leave result as "", shown below as a connection
					// problem.
					result = SoapServices.kcodeReservation(
							Globals.getUsername(RegisterIdActivity.this
									.getBaseContext()), checkedKcode);
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onCancelled() {
				progressDialog.cancel();
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(String result) {

				progressDialog.cancel();

				// "" means no connection, and "0" opens the suggestions screen with the alias. Any
				// other reply is taken as a purchase token and passed with the alias and isOld to
				// BuyWebViewActivity.
				if (result.equals("")) { // no hay conexión
					Toast.makeText(getBaseContext(), R.string.problem_conection,
							Toast.LENGTH_SHORT).show();
				}
				// hay conexión, ahora tratamos el resultado
				else if (result.equals("0")) {
					Intent myIntent = new Intent(RegisterIdActivity.this,
							RegisterPaidKcodeSuggestionsActivity.class);
					myIntent.putExtra("KCODE_COMPRAR", checkedKcode);
					startActivity(myIntent);
				} else { //hay token_compra
					 Intent myIntent = new
					 Intent(RegisterIdActivity.this,BuyWebViewActivity.class);
					 myIntent.putExtra("KCODE_COMPRAR", checkedKcode);
					 myIntent.putExtra("TOKEN_COMPRAR", result);
					 myIntent.putExtra("ISOLD", isOld);
					 startActivity(myIntent);
				}
				super.onPostExecute(result);
			}

		}
	}

}
