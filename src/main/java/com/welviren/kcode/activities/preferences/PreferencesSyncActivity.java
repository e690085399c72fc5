/*
 * Edits the device's sync settings: a phone–server sync checkbox, a device description stored on
 * the server, and a link to a group-settings web page. On create it loads the checkbox from
 * PreferencesHelper and starts GetDeviceDescriptionTask, which fills and enables the description
 * field only when the server answers with something other than "KO". Editing either control
 * reveals the OK button, but OK gets its click listener only after XMPPService is bound in
 * onResume. Saving runs SaveTask, which applies a changed checkbox through the bound service and
 * also sends the description when that field is enabled. The screen then closes unless the
 * description send failed.
 */
package com.welviren.kcode.activities.preferences;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.mycontacts.MyContactsGroupsWebviewActivity;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBarEdit;

public class PreferencesSyncActivity extends KylookBaseActivity {
	
	public static final int RESULT_SYNC_ACTIVITY = 100;
	
	CheckBox syncCheckBox;
	Spinner accountsSpinner;
    
    EditText deviceDescriptionEdit;
    ImageButton okButton;
    
    int syncState = 0;
    
    Button groupsButton;

    XMPPService service;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.preferences_sync);
        
        initBars();
		
		syncCheckBox = (CheckBox) findViewById(R.id.cbPhoneServer);
		// The checkbox starts from the saved state, and applySyncSetting later compares against
		// the same saved value to decide whether anything changed.
		syncCheckBox.setChecked(PreferencesHelper.getSyncked(getBaseContext()));
		
		accountsSpinner = (Spinner) findViewById(R.id.spinnerAccounts);
		
		deviceDescriptionEdit = (EditText) findViewById(R.id.txtDeviceDescription);
				
		syncCheckBox.setOnClickListener(clickListener);
		
		groupsButton = (Button) findViewById(R.id.btnGroupsSettings);
		groupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// This reports only whether a network is connected; taps made while offline get a
				// toast instead of opening the web view.
				if(!onResumeFromBackground()){
					Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
				} else {
					try {
						Intent groupsWebviewActivity = new Intent(getBaseContext(), MyContactsGroupsWebviewActivity.class);
						Context context = getBaseContext();
						// The page is opened with the username, a SHA1 of the stored password and
						// the GID as query parameters, together with a route of
						// sync/deviceGroupSettings.
						groupsWebviewActivity.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + Globals.getUsername(context) 
						        + "&pass=" + Utils.SHA1(Globals.getPassword(context)) + "&gid=" + Globals.getGID(context) + "&route=sync/deviceGroupSettings");
						startActivity(groupsWebviewActivity);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Runs once per creation; the description field becomes editable only if this fetch
		// succeeds.
		new GetDeviceDescriptionTask().execute();
	}

	private boolean onResumeFromBackground() {
		ConnectivityManager connManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself both connected and
		// available; failing any one of these checks returns false.
		if (networkInfo == null)
			return false;

		if (!networkInfo.isConnected())
			return false;

		if (!networkInfo.isAvailable())
			return false;
		return true;
	}

	@SuppressLint("ParserError")
	private void initBars() {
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
				PreferencesSyncActivity.this.onBackPressed();
			}
		});
	}

	public TextWatcher changedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This watcher is attached to the description field only after the server text has
			// been loaded, so the programmatic fill does not count as an edit.
			okButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any click on the checkbox reveals OK, even one that restores the original state; in
			// that case applySyncSetting finds no change and leaves the sync setting alone.
			okButton.setVisibility(View.VISIBLE);
		}
	}; 
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((XMPPService.LocalBinder) binder).getService();
            
            // Until this runs, OK has no listener. Whether the description field is enabled, which
            // follows from GetDeviceDescriptionTask succeeding, decides whether the comment is
            // saved.
            okButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {		
    				if (deviceDescriptionEdit.isEnabled())
    					new SaveTask(true).execute();
    				else
    					new SaveTask(false).execute();
    			}
    		});
            
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	service = null;
        }

    };
		
	private void applySyncSetting(){
		Boolean previousState = PreferencesHelper.getSyncked(getBaseContext());
		// Acts only when the checkbox differs from the saved value. Example: saved false and box
		// checked saves true, calls _onStartWithoutSync if services is not connected, records "1"
		// with the current time and calls updateOnDeviceOnOff(true). Turning sync off skips the
		// start call and records "0".
		if(syncCheckBox.isChecked() != previousState){
			PreferencesHelper.setSyncked(getBaseContext(), syncCheckBox.isChecked());
			// start service
			if(!previousState && !service.services.isConnected())
				service.services._onStartWithoutSync();
				
			Globals.lastDeviceActiveResponse = syncCheckBox.isChecked() ? "1" : "0";
        	Globals.lastDeviceActiveTs = System.currentTimeMillis();
            service.services.updateOnDeviceOnOff(syncCheckBox.isChecked());
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts XMPPService if needed. Each resume binds again, and
		// onServiceConnected re-attaches OK's listener.
		bindService(new Intent(this, XMPPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        unbindService(serviceConnection);
	}
	
	public class SaveTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		boolean failed = false;
		String comment = "";
		boolean saveComment = false;
		
		public SaveTask(boolean saveComment2) {
			this.saveComment = saveComment2;
		}

		@Override
		protected void onPreExecute() {
			
			try {
				progressDialog = new ProgressDialog(PreferencesSyncActivity.this);
				progressDialog.setTitle(R.string.loading);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {			

			try {
				// The sync setting is applied before the description is sent, so it takes effect
				// even when the description send fails.
				applySyncSetting();
				if (saveComment) {				
					String res = SoapServices.setDeviceComment(PreferencesSyncActivity.this, 
							Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), deviceDescriptionEdit.getText().toString());
					if (res.equals("KO"))
						failed = true;
				}
			} catch (ConnectionException e) {
				failed = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Dismissal is guarded by null and isShowing checks, and any IllegalArgumentException
			// thrown by dismiss is logged and ignored.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			// The screen stays open only when a description send failed; when saveComment is
			// false, failed is never checked and the activity always closes.
			if (saveComment) {
				if (failed)
					Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
				else 
					onBackPressed();
			} else	
					onBackPressed();
			
			super.onPostExecute(result);
		}
	}
	
	public class GetDeviceDescriptionTask extends AsyncTask<Void, Void, Void> {

		boolean failed = false;
		String description = "";

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String res = SoapServices.getDeviceComment(PreferencesSyncActivity.this,
						Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()));
				// A "KO" reply or a ConnectionException counts as failure and leaves the field
				// untouched; any other reply becomes the description text.
				if (res.equals("KO")) {
					failed = true;
				} else
					description = res;
			} catch (ConnectionException e) {
				failed = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (failed)
				Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_LONG).show();
			else {
				deviceDescriptionEdit.setText(description);
				deviceDescriptionEdit.setEnabled(true);
				// Added after setText so that filling in the loaded text does not reveal OK, while
				// later typing does.
				deviceDescriptionEdit.addTextChangedListener(changedListener);
			}
			super.onPostExecute(result);
		}
	}
	
	public static final String ACTION_FINISH = "com.welviren.kcode.actionFinish";
	public static final String ACCOUNT = "com.kylook.account";
	
}
