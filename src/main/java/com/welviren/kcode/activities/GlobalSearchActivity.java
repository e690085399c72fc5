/*
 * Collects contact search criteria from seven text fields and runs a web-service search off the
 * main thread. The shared text watcher shows the toolbar search button once any field has text,
 * and a tap on that button runs startSearch. startSearch validates the input and copies the
 * trimmed values into fields. SearchTask then reads those fields in the background and returns a
 * status string, which onPostExecute turns into a toast or a hand-off of the results to
 * GlobalSearchListResultActivity through Globals.usersSearch.
 */
package com.welviren.kcode.activities;

import android.app.ProgressDialog;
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
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBarEdit;

import java.util.ArrayList;

public class GlobalSearchActivity extends KylookBaseActivity {


	EditText kCodeEdit;
	EditText nameEdit;
	EditText familyNameEdit;
	EditText phoneEdit;
	EditText emailEdit;
	EditText countryEdit;
	EditText companyEdit;
	/**
	 * Trimmed snapshots of the edit fields taken by validateInputs; SearchTask reads these on its
	 * background thread instead of touching the views there.
	 */
	String kCodeValue;
	String nameValue;
	String familyNameValue;
	String emailValue;
	String phoneValue;
	String companyValue;
	String countryValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.globalsearch);

		// Must run after setContentView, because it looks up the toolbar views from the inflated
		// layout.
		onResumeFromBackground();

		kCodeEdit = (EditText) findViewById(R.id.txtKCode);
		nameEdit = (EditText) findViewById(R.id.txtName);
		familyNameEdit = (EditText) findViewById(R.id.txtFamilyName);
		emailEdit = (EditText) findViewById(R.id.txtEmail);
		phoneEdit = (EditText) findViewById(R.id.txtPhone);
		companyEdit = (EditText) findViewById(R.id.txtCompany);
		countryEdit = (EditText) findViewById(R.id.txtCountry);

		// All seven fields share one watcher, so a change in any of them re-evaluates the search
		// button against every field.
		kCodeEdit.addTextChangedListener(changedListener);
		nameEdit.addTextChangedListener(changedListener);
		familyNameEdit.addTextChangedListener(changedListener);
		emailEdit.addTextChangedListener(changedListener);
		phoneEdit.addTextChangedListener(changedListener);
		companyEdit.addTextChangedListener(changedListener);
		countryEdit.addTextChangedListener(changedListener);

	}

	private void onResumeFromBackground() {

		Resources res = this.getResources();

		// Show (to toolbar) a search button to do global search.
		MainBarEdit mainBar = (MainBarEdit) findViewById(R.id.mainBar);

		ImageButton searchButton = (ImageButton) findViewById(R.id.editBarEdit);
		searchButton.setImageResource(R.drawable.ic_search_black_24dp);
		// The button starts hidden and only the text watcher makes it visible, so a search cannot
		// start while every field is empty.
		searchButton.setVisibility(View.GONE);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

		ImageButton backButton = (ImageButton) findViewById(R.id.editBarBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	// This method validates fields and call  the method to
	// call to web service
	private void startSearch() {

		// The task is created fresh on each search because an AsyncTask instance can only be
		// executed once.
		if (validateInputs() == true)
			new SearchTask().execute();

		return;

	}

	private boolean validateInputs() {

		// Store values at the time of the search attempt.
		kCodeValue = kCodeEdit.getText().toString().trim();
		nameValue = nameEdit.getText().toString().trim();
		familyNameValue = familyNameEdit.getText().toString().trim();
		emailValue = emailEdit.getText().toString().trim();
		phoneValue = phoneEdit.getText().toString().trim();
		companyValue = companyEdit.getText().toString().trim();
		countryValue = countryEdit.getText().toString().trim();

		// check that mandatory fields are textBoxes OK
		if (kCodeValue.equals("") && nameValue.equals("") && familyNameValue.equals("")){
			Toast.makeText(getBaseContext(),R.string.you_should_complete_at_least_kcode_name_or_family_name, Toast.LENGTH_SHORT).show();
			return false;
		}

		// then do the same for some other fields

		if (!emailValue.equals("") && !Utils.isValidEmailAddress(emailValue)) {
			Toast.makeText(getBaseContext(), getString(R.string.errorIncorrectMail), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// This method give user visual feedback of what values entered

	public TextWatcher changedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			Boolean isEmpty = true;
			ImageButton searchButton = (ImageButton) findViewById(R.id.editBarEdit);
			// The button check uses untrimmed text and any of the seven fields, while
			// validateInputs needs a non-blank kCode, name or family name. For example, with only
			// the phone filled the button shows, but a tap only brings up a toast.
			if (!kCodeEdit.getText().toString().isEmpty()
					|| !nameEdit.getText().toString().isEmpty()
					|| !familyNameEdit.getText().toString().isEmpty()
					|| !emailEdit.getText().toString().isEmpty()
					|| !phoneEdit.getText().toString().isEmpty()
					|| !companyEdit.getText().toString().isEmpty()
					|| !countryEdit.getText().toString().isEmpty())
				isEmpty = false;
			if (isEmpty == true) {
				searchButton.setVisibility(View.GONE);
			}
			 else {
				searchButton.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public class SearchTask extends AsyncTask<Void, Void, String> {

		/**
		 * Filled by doInBackground and read in onPostExecute; it is only valid when the result is
		 * "OK".
		 */
		ArrayList<JsonUserResponse> results;
		ProgressDialog dialog;

		public SearchTask() {

		}
		@Override
		protected void onCancelled() {

			dialog.cancel();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {


			// The dialog opened in onPreExecute is closed first, whatever the outcome.
			dialog.cancel();

			// An empty string means a ConnectionException, "KO" means any other failure or a null
			// result list, and "OK" means a list came back, possibly an empty one.
			if(result.equals("")) {
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
				return;
			}
			else if(result.equals("KO")) {
				Toast.makeText(getBaseContext(), R.string.there_are_too_many_results_please_restrict_your_search_,Toast.LENGTH_SHORT).show();
				return;
			}
			else if(result.equals("OK")) {

				if(results.size() ==0){
					Toast.makeText(getBaseContext(), R.string.there_is_not_results_,Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					//pass results to the static variable
					Globals.usersSearch = results;
					// Set both before and after starting the results screen.
					isWindowFocused = true;
					Intent intent = new Intent(GlobalSearchActivity.this, GlobalSearchListResultActivity.class);
					startActivity(intent);
					isWindowFocused = true;
				}
			}

				super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(GlobalSearchActivity.this);
			dialog.setTitle(R.string.loading);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();

			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Void... params) {


			try {

				results = SoapServices.globalSearch(
						Globals.getUsername(getBaseContext()),
						kCodeValue,
						nameValue,
						familyNameValue,
						emailValue,
						phoneValue,
						companyValue,
						countryValue);
			}
			catch  (ConnectionException e)
			{
				// Returning from the catch skips the null check, so a connection failure always
				// maps to the connection toast.
				return "";
			}
			catch (Exception e) {
				return  "KO";
			}
			if(results == null)
			{
				return  "KO";
			}

			return "OK";

		}
	}

}
