/*
 * Lets the user pick which profile fields are visible for each of the profile's visibility
 * entries: a spinner chooses the entry and a ProfileVisibilityView shows its checkboxes. All edits
 * go to a clone of the profile. Switching the spinner writes the form back into the entry that was
 * active before switching. Any checkbox change reveals the save button and sets modificado, which
 * routes back and finish() through a confirmation dialog. Saving runs SaveTask, which writes the
 * form into the active entry, updates the profile with its stored picture, then closes the
 * activity, starting an optional intent first.
 */
package com.welviren.kcode.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.ProfileHelper;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.mycontacts.OnCheckListener;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.widgets.CustomArrayAdapter;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileVisibilityView;

public class ChooseVisibilityActivity extends KylookBaseActivity {
	/**
	 * Set by any checkbox change. While true, finish() and the back button open dialogSalir
	 * instead of closing. It is cleared before every deliberate close.
	 */
	public boolean modificado = false;
	protected ProfileClass mProfile;
	protected ProfileVisibilityView profileView;
	protected Spinner spinner;
	/**
	 * Lets onSpinnerChange skip the write-back on the first selection event, which comes from the
	 * setSelection call in onCreate rather than from the user.
	 */
	boolean firstSelection = true;
	ImageButton saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		setContentView(R.layout.choose_visibility);
		configBars();
		profileView = (ProfileVisibilityView) findViewById(R.id.profileView);

		mProfile = Globals.getMyProfileClone(getBaseContext());

		spinner = (Spinner) findViewById(R.id.spinner);

		ArrayAdapter<String> adapter;
		// With fewer than two entries there is nothing to choose, so the spinner gets the custom
		// adapter and is disabled further down.
		if (mProfile.getVisibility().size() < 2) {
			adapter = new CustomArrayAdapter<String>(this, R.layout.spinner_item);
		} else {
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Adapter positions follow the order of getVisibility(), which setActual relies on. The
		// label is the kcode, plus ": " and the comment when the comment is not blank. For
		// example, kcode "A1" with comment "work" shows "A1: work".
		for(VisibilityClass vc:mProfile.getVisibility()) {			
			String kcode = vc.getKcode();
			if (vc.getComment()!=null && !vc.getComment().trim().equals("")){
				kcode += ": "+ vc.getComment();
			}
			adapter.add(kcode);
		}
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parentView, View selectedItemView, int position, long id) {

				onSpinnerChange(position);

			}

			public void onNothingSelected(AdapterView parentView) {
			}
		});

		profileView.setCheckBoxesForm(mProfile.getVisibilityActual(getBaseContext()));

		spinner.setAdapter(adapter);
		// Selecting the stored active entry fires onSpinnerChange while firstSelection is still
		// true.
		spinner.setSelection(mProfile.getActual());
		if (mProfile.getVisibility().size() < 2) {
			spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_edittext_new));
			spinner.setClickable(false);
			spinner.setEnabled(false);
		}
		completeForm();
	}

	/**
	 * Order matters here. The form is read into the old entry before setActual switches, and only
	 * then is the new entry loaded. Switching from 0 to 2 saves the checkboxes into entry 0, then
	 * shows entry 2.
	 */
	protected void onSpinnerChange(int selectedPosition) {
		if (!firstSelection) {
			profileView.getVisibilityFromForm(mProfile.getVisibilityActual(getBaseContext()));
		}
		firstSelection = false;
		mProfile.setActual(selectedPosition);
		profileView.setCheckBoxesForm(mProfile.getVisibilityActual(getBaseContext()));
	}
	
	protected void completeForm(){
		// Any toggle marks the profile modified and reveals the hidden save button.
		profileView.completeForm(mProfile.getCard(), new OnCheckListener() {
			public void onCheck(Object sender, boolean isChecked) {
				saveButton.setVisibility(View.VISIBLE);
				modificado = true;
			}
		});			
	}

	protected void configBars() {
		//Buttons
		final Resources r = getResources();
		MainBar menuBar = (MainBar) findViewById(R.id.mainBar);
		((ImageView)findViewById(R.id.logo)).setVisibility(View.INVISIBLE);
		menuBar.addButton(null, new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		// The first bar button has no icon and is hidden. The second, a lock icon, is shown as
		// selected. Neither click handler does anything.
		menuBar.hideShowButton(0, false);
		menuBar.addButton(r.getDrawable(R.drawable.btn_mydata_lock_hl), new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		menuBar.setSelectedButton(1);

		//Edit BAR
		saveButton = (ImageButton) findViewById(R.id.editBarOk);
		// Stays hidden until the first checkbox change in completeForm.
		saveButton.setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.editBarEdit)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.editBarBack)).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.editBarBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(modificado)
					dialogSalir(null);
				else
					onBackPressed();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveProfile(null);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	/**
	 * Overridden so that every close path checks for unsaved changes.
	 */
	public void finish() {
		if(modificado)
			dialogSalir(null);
		else
			super.finish();
	};
	
	protected void saveProfile(Intent i) {
		SaveTask contactsLoader = new SaveTask(this,i);
		contactsLoader.execute();
	}
	/**
	 * The negative "continue" button discards changes. The neutral button saves and then proceeds
	 * through SaveTask. The positive button, labelled cancel, only dismisses the dialog. i is an
	 * optional activity to start on leaving.
	 */
	public void dialogSalir(final Intent i){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.caution))
		.setMessage(getResources().getString(R.string.modified_contact))
		.setNegativeButton(getString(R.string.continueString),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cleared first, otherwise finish() would open this dialog again.
						modificado=false;
						if(i!=null){
							startActivity(i);
							setResult(Activity.RESULT_OK);
						}
						finish();
					}
				})
		.setNeutralButton(getString(R.string.saveandquit),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveProfile(i);				
			}
		})
		.setPositiveButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		}).create().show();
	}
	public class SaveTask extends AsyncTask<Void, Void, String>{
		ProgressDialog progressDialog;
		Activity activity;
		Intent i;
		public SaveTask(Activity activity, Intent i){
			this.activity = activity; this.i=i;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			// Non-cancelable so the user cannot interact while the save runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... arg0) {
			// Copies the checkboxes into the active entry. Other entries were already written back
			// on spinner changes.
			profileView.getVisibilityFromForm(mProfile.getVisibilityActual(getBaseContext()));
			// Loads the stored picture from internal storage, keyed by the card id at size 96, to
			// pass along with the profile.
			Bitmap bm = StorageHelper.getPicture(getBaseContext(),
					Integer.toString(mProfile.getCard().getId()),
					96, StorageHelper.MODE.INTERNAL);
			// The result string is "OK" when updateProfile returns true, otherwise "KO".
			if (ProfileHelper.updateProfile(getBaseContext(), mProfile, bm)){
				return "OK";
			}
			else{
				return "KO";
			}
		}
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// Cleared before activity.finish() so the overridden finish() closes the activity
			// instead of showing the dialog.
			modificado=false;
			View focused = activity.getCurrentFocus();
			if (focused != null)
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
			Toast.makeText(getBaseContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
			// Starts the intent handed over by dialogSalir's save option before this activity
			// closes.
			if (i!=null)
				startActivity(i);
			activity.finish();
			super.onPostExecute(result);
		}
	}
	
}
