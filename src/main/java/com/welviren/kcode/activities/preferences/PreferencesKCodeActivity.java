/*
 * Lets the user review their KCodes, edit each one's comment and active flag, and save the changes
 * to the server. onCreate runs GetKcodesTask, which loads the stored profile and calls the service
 * only when the profile's visibility list is empty, then binds KCodesAdapter to that list. Tapping
 * a row's text opens the comment dialog and its spinner button opens the active/inactive dialog;
 * both change that VisibilityClass in place and swap the add button for the save button. Saving
 * sends each entry that has a KCode through SaveTask and closes the screen on success.
 */
package com.welviren.kcode.activities.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseListActivity;
import com.welviren.kcode.RegisterPaidKcodeActivity;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.webservices.JsonKCodeResponse;
import com.welviren.kcode.webservices.JsonKCodeSender;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.MainBarEdit;

import java.util.ArrayList;
import java.util.List;

public class PreferencesKCodeActivity extends KylookBaseListActivity { 

	/**
	 * Profile loaded by GetKcodesTask; its visibility list is what the adapter shows and what
	 * SaveTask sends.
	 */
	ProfileClass profile;
	KCodesAdapter adapter;
	/**
	 * Save and add share the edit bar: with pending changes save is shown and add hidden,
	 * otherwise the reverse.
	 */
	ImageButton saveButton;
	ImageButton addButton;
	
	// Shows the save button once a comment is edited
	public TextWatcher changedListener = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			saveButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		public void afterTextChanged(Editable s) { }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.preferences_kcode);
		initBars();
		new GetKcodesTask().execute();
	}
	
	private void openRegisterPaidKcode() {
		Intent intent = new Intent(this, RegisterPaidKcodeActivity.class);
		startActivity(intent);
	}
	
	private void initBars() {
		getResources();
		MainBarEdit mainBar = (MainBarEdit) findViewById(R.id.mainBar);
		saveButton = (ImageButton) findViewById(R.id.editBarOk);
		// Hidden until something changes.
		saveButton.setVisibility(View.GONE);
		addButton = (ImageButton) findViewById(R.id.editBarEdit);
		addButton.setImageResource(R.drawable.btn_mydata_add);
		ImageButton backButton = (ImageButton) findViewById(R.id.editBarBack);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveContact();
			}
		});
		
		// This button and the bar's add button open the same paid KCode registration screen.
		Button addKCodeButton = (Button) findViewById(R.id.btnPersonalizedKcode);
		addKCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRegisterPaidKcode();
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openRegisterPaidKcode();
			}
		});

	}
	
	/************************************** Dialogs ************************************/
	
	public void showDialogChangeComment(final VisibilityClass vClass) {
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.alertbox_edit_type, null);
		((TextView)view.findViewById(R.id.textView)).setText("New comment");
		final EditText commentEdit = (EditText) view.findViewById(R.id.editType);
		commentEdit.setText(vClass.getComment());
		// The current comment is filled in before the watcher is attached, so only the user's own
		// typing reveals the save button.
		commentEdit.addTextChangedListener(changedListener);
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("Change KCode comment")
				.setView(view)
				.setCancelable(true)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							// The button labeled ok stores the trimmed text on the entry and
							// redraws the list; the one labeled cancel just closes.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								vClass.setComment(commentEdit.getText().toString().trim());
								adapter.notifyDataSetChanged();
								dialog.cancel();
							}
						})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	public void showDialogChangeActive(final VisibilityClass vClass) {
		final CharSequence[] items = new CharSequence[2];
		items[0] = "Active";
		items[1] = "Inactive";
		
		// Item 0 is Active and item 1 Inactive, so an active entry opens with 0 preselected and an
		// inactive one with 1.
		int initialChoice = 1;
		if (vClass.isActive()) {
			initialChoice = 0;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("KCode")
	           .setSingleChoiceItems(items, initialChoice, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int position) {
	            	   if (position == 0) {
	            		   vClass.setActive(true);
	            	   } else {
	            		   vClass.setActive(false);
	            	   }
	            	   // Any pick, even the one already selected, counts as a change and shows the
	            	   // save button.
	            	   adapter.notifyDataSetChanged();
	            	   addButton.setVisibility(View.GONE);
	            	   saveButton.setVisibility(View.VISIBLE);
	            	   dialog.cancel();
	               }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	public void saveContact() {
		// Passes the activity so the task can leave the screen once saving succeeds.
		new SaveTask(this).execute();
	}

	public class SaveTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		Activity activity;

		public SaveTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if (result.equals("OK")) {
				Toast.makeText(getBaseContext(), getString(R.string.saved_successfully),
						Toast.LENGTH_SHORT).show();
				// On success the screen closes through the normal back path; on failure it stays
				// open with the edits still in place.
				activity.onBackPressed();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "KO";
			ArrayList<JsonKCodeSender> kCodes = new ArrayList<JsonKCodeSender>();
			// Entries without a KCode are skipped; active is sent as 1 and inactive as 0, so an
			// active entry with comment home becomes (kcode, 1, home).
			for (VisibilityClass kCode : profile.getVisibility()) {
				if (kCode.getKcode() != null) {
					kCodes.add(new JsonKCodeSender(kCode.getKcode(), 
							((kCode.isActive()) ? 1:0), kCode.getComment()));
				}
			}
			try {
				result = SoapServices.setKCodesActive(Globals.getUsername(getBaseContext()), 
						Globals.getPassword(getBaseContext()), kCodes);
			} catch (Exception e) {
				// Any failure leaves result at KO, which onPostExecute reports as a connection
				// problem.
				Log.e("Kylook/ContactsManager", "ERROR setKCodesActive", e);
			}
			return result;
		}
	}
	
	public class GetKcodesTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		ArrayList<JsonKCodeResponse> kcodes;

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// KO closes the screen, as there is no list to edit.
			if (result.equals("KO")) {
				Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				adapter = new KCodesAdapter(getBaseContext(), R.layout.list_line_kcode, R.id.btnText, profile.getVisibility());
				getListView().setAdapter(adapter);
			}
			super.onPostExecute(result);
			// Right after loading there are no pending changes, so save is hidden and add shown.
			saveButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PreferencesKCodeActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
			saveButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String ret = "OK";
			try {
				profile = Globals.getMyProfileClone(getBaseContext());
				// A non-empty local list is used as is, with no service call; only an empty one
				// triggers getKCodes, whose reply is merged into the profile.
				if (!profile.getVisibility().isEmpty()) {
					return ret;
				}
				kcodes = SoapServices.getKCodes(Globals.getUsername(getBaseContext()), 
						Globals.getPassword(getBaseContext()));
				if (kcodes != null) {
					profile.processUpdateKcodes(kcodes, getBaseContext());
				} else {
					// A null reply counts as a failure, the same as an exception.
					ret = "KO";
				}
			} catch (Exception e) {
				ret = "KO";
				return ret;
			}
			return ret;
		}
	}
	
	public class KCodesAdapter extends ArrayAdapter<VisibilityClass> {
		public KCodesAdapter(Context context, int resource, int textViewResourceId, List<VisibilityClass> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) { 
			View row;
			ViewHolder holder = null;
			// A row is inflated only when no recycled row is given; otherwise its cached holder is
			// reused.
			if (null == convertView) {
				row =  getLayoutInflater().inflate(R.layout.list_line_kcode, parent, false);
				holder = new ViewHolder();
				holder.kcodeButton = (Button) row.findViewById(R.id.btnText);
				holder.icon = (ImageView) row.findViewById(R.id.image);
				holder.spinnerButton = (ImageButton) row.findViewById(R.id.btnSpinner);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}
			
			final VisibilityClass visibility = getItem(position);
			String buttonText = visibility.getKcode();
			// The comment is appended only when non-blank: KCode ABC with comment home shows ABC:
			// home, and with a blank comment just ABC.
			if (visibility.getComment() != null && !visibility.getComment().trim().equals("")) {
				buttonText += ": " + visibility.getComment();
			}
			holder.kcodeButton.setText(buttonText);
			
			// Listeners are set on every bind because a recycled row must act on the entry it now
			// shows.
			holder.kcodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogChangeComment(visibility);
				}
			});
			
			// The icon shows the entry's current active flag, so a change from the dialog appears
			// after the notify.
			if (visibility.isActive()) {
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_active));
			} else {
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			}
			holder.spinnerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogChangeActive(visibility);
				}
			});

			return row;
		}
	}
	
	/**
	 * Child views of one KCode row, kept as the row's tag.
	 */
	public class ViewHolder {
	    Button kcodeButton;
	    ImageView icon;
	    ImageButton spinnerButton;
	}
}
