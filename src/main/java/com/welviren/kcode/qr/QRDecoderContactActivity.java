/*
 * Shows a contact read from a scanned QR code and lets the user save it. onCreate takes the global
 * address-book parse result, fills the profile form with it, and lists any code that follows the
 * app URL in the note. The save button writes the edited card to SQLite, to Android contacts on a
 * background thread, and to the cloud through the XMPP service. The service is bound in onResume
 * and unbound in onPause, so saving only works while it is connected.
 */
package com.welviren.kcode.qr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.DeletedAccountException;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.ProfileView;

public class QRDecoderContactActivity extends KylookBaseActivity {

	/**
	 * Stays null when onCreate finishes early, which is one of the two conditions the save handler
	 * checks.
	 */
	private AddressBookParsedResult parsedResult;
	ProfileView profileView;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; the save handler reads it
	 * from the UI thread.
	 */
	XMPPService xmppService;

	private ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast holds only for a binder returned in-process by XMPPService.
				XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
				xmppService = binder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				xmppService = null;
			}
	  };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast); 
		setContentView(R.layout.qrdecoder_contact);
		
		Resources r = getResources();
		
		//Config the ButtonsBar
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.addLeftButton(getString(R.string.back), r.getDrawable(R.drawable.button_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnsBar.addRightButton(getString(R.string.save), r.getDrawable(R.drawable.button_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The save button is registered before the parsed result is checked below, so a
				// click must do nothing until a result has been loaded and the service is bound.
				if (parsedResult != null && xmppService != null) {
					// Built from the form rather than parsedResult, so edits the user made are
					// what gets saved.
					final LxCard card = profileView.getLXCARDfromForm();
					
					//Save them in SQL
					SQLiteHelper dbManager = Globals.getDbManager(getBaseContext());
					// A database failure is only logged; the contacts sync, cloud call and toast
					// still run.
					try {
						dbManager.addOrUpdateContact(card);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//Sync them in Android contacts
					(new Thread() {
						public void run() {
							try {
								ContactsManager.addContact(getBaseContext(), card, false);
							} catch (DeletedAccountException e) {
								e.printStackTrace();
							}
						}
					}).start();
					
					//Sync them in-cloud
					xmppService.services.altaContacto(card);

					//Confirm visually
					Toast toast = Toast.makeText(getBaseContext(), getString(R.string.confirmation_SaveContact), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		if (Globals.getParsedResult() == null) {
			finish();
			return;
		}
		this.profileView = (ProfileView) findViewById(R.id.profileView);
		// Assumes the global result is an address-book result; any other parsed type throws
		// ClassCastException here.
		this.parsedResult = (AddressBookParsedResult) Globals.getParsedResult();
		this.profileView.completeForm(parsedResult);

		String kylookUrl = getString(R.string.url_kylook);
		String note = this.parsedResult.getNote();
		if (note != null && note.contains(kylookUrl)) {
			// Everything after the first occurrence of the URL becomes the code: a note of
			// "<url>AB12" yields "AB12".
			String kcode = note.substring(note.indexOf(kylookUrl) + kylookUrl.length());
			Spinner spinner = (Spinner) findViewById(R.id.spinner);
			// The spinner gets one entry, the extracted code.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter.add(kcode);
			spinner.setAdapter(adapter);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(this, XMPPService.class);
		// Pairs with the unbind in onPause, so each resume adds one binding and each pause removes
		// it.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindService(serviceConnection);
	}
	
}
