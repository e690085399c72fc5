/*
 * Offers alternative codes for the code passed in as "KCODE_COMPRAR". On create it asks
 * SoapServices.suggestedKCodes for suggestions, passing the current username, that code and a
 * count of 5. The suggestions appear as list rows, each with a radio button, next to a separate
 * custom radio button and text field. selectedKCode is the shared selection state: list rows and
 * the custom radio button write it, and getView reads it to decide which row is checked. Buy
 * validates the chosen code and runs the same check-then-reserve task pair as the first screen.
 * Rejections of certain kinds reload the suggestions instead of leaving, and success opens
 * BuyWebViewActivity, forwarding the "ISOLD" extra.
 */
package com.welviren.kcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

import java.util.List;

public class RegisterPaidKcodeSuggestionsActivity extends KylookBaseListActivity {
	EditText kcodeEditText;
	ButtonsBar buttonsBar;
	/**
	 * Read from the "KCODE_COMPRAR" extra and used as the base for suggestions.
	 */
	String purchaseKCode;
	/**
	 * Forwarded unchanged to the purchase screen; null when the extra is absent.
	 */
	String isOld=null;
	RadioButton customRadioButton;
	KCodeAdapter adapter;
	/**
	 * Starts empty so no list row is checked until one is chosen.
	 */
	String selectedKCode="";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		// Set the path for the Layout used.
		setContentView(R.layout.register_suggested_kcode);

		buttonsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		kcodeEditText = (EditText) findViewById(R.id.txtPersoKcode);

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
						String kCode;
						
						// The custom option reads the raw text, which is not trimmed here, so a
						// trailing space fails validation. Otherwise it uses the last row chosen,
						// and an empty selection fails with the incomplete message.
						if (customRadioButton.isChecked())
							kCode = kcodeEditText.getText().toString();
						else
							kCode = selectedKCode;
						
						if (isValidKCode(kCode)) {
							new checkKCodeTask().execute(kCode);
						}
					}
				});
		
		purchaseKCode = getIntent().getStringExtra("KCODE_COMPRAR");
		isOld = getIntent().getStringExtra("ISOLD");

		// finish() only schedules the close, so the statements below still execute.
		if(purchaseKCode == null)
			RegisterPaidKcodeSuggestionsActivity.this.finish();
				
		customRadioButton = (RadioButton)findViewById(R.id.cb);
		customRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Copies the current text into selectedKCode so that, after the redraw, only a row
				// whose text equals it stays checked. Later edits to the field are not copied, but
				// Buy reads the field directly when custom is checked.
				if (isChecked) {
					selectedKCode = kcodeEditText.getText().toString();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				
			}
		});
		kcodeEditText.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(kcodeEditText.getWindowToken(), 0);
		new suggestionsKCodeTask().execute();

	}

	private boolean isValidKCode(String kCode) {
		if (kCode.equals("")) {
			Toast.makeText(getBaseContext(), R.string.Error_incomplete, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (kCode.indexOf(" ") != -1 || kCode.length() < 2) {
			Toast.makeText(getBaseContext(), getString(R.string.please_a_kcode_should_be_a_string_whithout_whitespaces_and_should_have_at_least_two_characters_), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * suggestions is filled on the background thread and read in onPostExecute after the
	 * background work completes.
	 */
	public class suggestionsKCodeTask extends AsyncTask<Void, Void, String> {
		List<String> suggestions;
		ProgressDialog progressDialog;
		
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// "KO" covers both a thrown exception and a null list. In that case any previous
			// adapter stays in place.
			if (result.equals("KO")) {
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A new adapter is built on every run, so a reload after a rejected code replaces the
			// whole list.
			adapter = new KCodeAdapter(getBaseContext(), R.layout.kcode_checkbox, R.id.text, suggestions);
			getListView().setAdapter(adapter);

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					RegisterPaidKcodeSuggestionsActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try {
				suggestions = SoapServices
						.suggestedKCodes(Globals.getUsername(getBaseContext()),
								purchaseKCode, 5);
			} catch (Exception e) {
				return "KO";
			}
			if (suggestions == null)
				return "KO";

			return "OK";
			
		}
	}
	
	/**
	 * Makes the rows behave as a single-choice group through selectedKCode rather than a
	 * RadioGroup.
	 */
	public class KCodeAdapter extends ArrayAdapter<String> {
        public KCodeAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
                super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on every call, ignoring convertView, so each row gets
                // its own tag and listener.
                View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.kcode_checkbox, null);
                EditText kcode = (EditText)view.findViewById(R.id.text);
                RadioButton  checkbox = (RadioButton)view.findViewById(R.id.cb);
                
                // For example, with selectedKCode "abc" and items ["abc","abd"], row 0 is checked,
                // row 1 is unchecked, and the custom radio is cleared. Clearing the custom radio
                // changes nothing else, because its listener acts only on true.
                if (selectedKCode.equals(this.getItem(position))) {
                	checkbox.setChecked(true);
                	customRadioButton.setChecked(false);
                }
                else
                	checkbox.setChecked(false);
                
                // The tag carries the position so the listener can look up the item without
                // capturing the loop state.
                checkbox.setTag(Integer.valueOf(position));
                kcode.setText(this.getItem(position));
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	if (isChecked) {
                		Integer i = (Integer)buttonView.getTag();
                		selectedKCode = getItem(i.intValue());
                	}
                	// Every change redraws the list, including an uncheck, so all rows re-read
                	// selectedKCode.
                	adapter.notifyDataSetChanged();
                }
        });
                
                return view;
        }
}


	/**
	 * Same flow as the first screen's check task, but a "2" reply stays on this screen and reloads
	 * suggestions. The dialog is also cancelled without a try/catch.
	 */
	public class checkKCodeTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String kcode;
		
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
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
			if (result.equals("2")) {
				Toast.makeText(getBaseContext(), R.string.error_aliasexists, Toast.LENGTH_SHORT).show();
				
				// Clearing the selection first keeps a stale value from pre-checking a row in the
				// reloaded list.
				selectedKCode = "";
				new suggestionsKCodeTask().execute();
				return;
			}
			if (result.equals("OK")) {
				
				// Comprar kcode con web sevice entregandoselo a una activity custom
				new reservationKCodeTask().execute();
			}
			
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(RegisterPaidKcodeSuggestionsActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			kcode = params[0];
			String result="";
			try {
				result = SoapServices.isKCodeFree(kcode);
			} catch (Exception e) {
			}
			
			return result;
		}
		
		/**
		 * Shares the enclosing task's kcode and progressDialog and shows no dialog of its own.
		 */
		public class reservationKCodeTask extends AsyncTask<Void, Void, String> {
			protected void onCancelled() {
				progressDialog.cancel();
				super.onCancelled();
			}
			@Override
			protected void onPostExecute(String result) {
				progressDialog.cancel();
				if (result.equals("")) {
					Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
					return;
				}
				// A "0" reply also clears the selection and reloads suggestions instead of opening
				// another screen.
				if (result.equals("0")) {
					selectedKCode = "";
					new suggestionsKCodeTask().execute();
					return;
				}
				// isOld is passed as read in onCreate and may be null.
				Intent intent = new Intent(RegisterPaidKcodeSuggestionsActivity.this, BuyWebViewActivity.class);
				intent.putExtra("KCODE_COMPRAR", kcode);
				intent.putExtra("TOKEN_COMPRAR", result);
				intent.putExtra("ISOLD", isOld);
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
					// Any exception leaves result as "", which onPostExecute reports as a
					// connection problem.
					result = SoapServices.kcodeReservation(Globals.getUsername(getBaseContext()), kcode);
				} catch (Exception e) {
				}
				
				return result;
			}
		}
	}
}
