/*
 * Lets the user log out of the account from the preferences screen. The activity binds to
 * XMPPService on each resume and unbinds on pause, and only once that binding is live is the
 * logout button shown and wired to LogoutTask. LogoutTask shows a progress dialog kept in an
 * activity field, then calls the SOAP logout with the stored credentials off the main thread. Back
 * on the main thread it either reports a connection problem or shuts down the service's connection
 * and stops the service.
 */
package com.welviren.kcode.activities.preferences;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBarEdit;

public class PreferencesLogoutActivity extends KylookBaseActivity {

	public static final int RESULT_PASSWORD = 1000;

	Button logoutButton;
	
	boolean loggingOut = false;
	/**
	 * Held by the activity rather than the task so that onDestroy can dismiss a dialog that is
	 * still showing when the activity goes away.
	 */
	ProgressDialog progressDialog;
	
	XMPPService service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.preferences_logout);
        
        // Builds the bar and hides the logout button; the button becomes visible only in
        // onServiceConnected.
        onResumeFromBackground();

		// validate if internet is available
        if (!Utils.checkConnection(getBaseContext()))
			showDialogConnectionProblem();
	}
	
	private void onResumeFromBackground() {
		Resources res = getResources();

		MainBarEdit v = (MainBarEdit) findViewById(R.id.mainBar);
		logoutButton = (Button) findViewById(R.id.btnLargeText);

		Drawable icon = res.getDrawable(R.drawable.action_exit);
		logoutButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

		logoutButton.setText(R.string.log_out);
		// Hidden until the service binds, so a tap cannot start LogoutTask before service has been
		// set.
		logoutButton.setVisibility(View.GONE);

		ImageButton editButton = (ImageButton) findViewById(R.id.editBarEdit);
		editButton.setVisibility(View.GONE);

		ImageButton okButton = (ImageButton) findViewById(R.id.editBarBack);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesLogoutActivity.this.onBackPressed();
			}
		});
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The button is revealed and wired only here, after service is set, because
            // onPostExecute dereferences service.
            service = ((XMPPService.LocalBinder) binder).getService();
    		logoutButton.setVisibility(View.VISIBLE);
    		logoutButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				new LogoutTask().execute();
    			}
    		});
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	service = null;
        }

    };
		
 
	@Override
	public void onResume() {
		super.onResume();
		// Paired with unbindService in onPause. BIND_AUTO_CREATE starts the service if it is not
		// running, and each new binding calls onServiceConnected again, which re-wires the button.
		bindService(new Intent(this, XMPPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        unbindService(serviceConnection);
	}
	
	private void dismissProgress(){
		// The isShowing check makes this a no-op when no logout ran or the task already dismissed
		// the dialog.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
			
	@Override
	protected void onDestroy() {
		dismissProgress();
		super.onDestroy();
	}
	
	public class LogoutTask extends AsyncTask<Void, Void, Void> {
		boolean failed = false;
		String logoutResult = null;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PreferencesLogoutActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the username and password saved in Globals. ContactsManager.reiniciarApp
				// is called when the reply is "OK" and Globals.isLogout is false. It is also
				// called when a ConnectionException marks the task as failed.
				logoutResult = SoapServices.logout(getBaseContext(), Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()));
				if(logoutResult.equals("OK") && !Globals.isLogout)
					ContactsManager.reiniciarApp(getBaseContext());
			} catch (ConnectionException e) {
				failed = true;
				e.printStackTrace();
				ContactsManager.reiniciarApp(getBaseContext());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress();
			// Any outcome other than an exact "OK", including a null result or a
			// ConnectionException, shows the connection-problem dialog and leaves the service
			// running. Example: the server returns "KO", so failed stays false but the dialog
			// still appears.
			if (failed || logoutResult == null || !logoutResult.equals("OK")) {
				showDialogConnectionProblem();
			} else {
				// stop service completely
				service.services.clearConn();
				// The service's own connection is cleared and destroyed before the service itself
				// is stopped.
				service.services.onDestroy();
				
				// stop
				stopService(new Intent(getBaseContext(), XMPPService.class));
			}
			
			if (!failed && "OK".equals(logoutResult))
				stopService(new Intent(getBaseContext(), XMPPService.class));
			
			super.onPostExecute(result);
		}
	}

}
