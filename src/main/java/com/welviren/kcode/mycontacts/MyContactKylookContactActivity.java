/*
 * Shows a user found by a search and lets the user add them as a contact, or send them a request
 * that shares one of the user's own codes. onCreate finishes at once when Globals.jsonUser is
 * null; otherwise it copies that user and Globals.mCard, then initViews and onResumeFromBackground
 * show or hide the request and add controls according to the user's flags. AddContactTask and
 * SendRequestTask call the SOAP services in the background with the stored username and password.
 * Each marks the matching entry in Globals.usersSearch, then reports on the UI thread with a
 * toast. A successful request also starts an add when the user is not yet a contact.
 */
package com.welviren.kcode.mycontacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.ProfileView;

import java.util.List;

public class MyContactKylookContactActivity extends KylookBaseActivity{

	//LxCard
	private LxCard card = null;
	/**
	 * Its flagContact is 0 while the user is not a contact and flagRequest is 0 while no request
	 * has been sent; these choose which controls are shown.
	 */
	private JsonUserResponse jsonUser = null;

	//Layout components
	private ImageButton backButton;
	private ImageButton okButton;
	private ImageButton requestButton;
	private ProfileView profileView;
	private Spinner spinner;
	private EditText kCodeField;
	private LinearLayout requestLayout;

	// Services
	XMPPService xmppService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service
			xmppService = ((XMPPService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			xmppService = null;
		}
	};

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		/**
		 * Inicilizo el layout
		 */
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast); 
		setContentView(R.layout.kylook_contact);
		okButton = (ImageButton) findViewById(R.id.editBarOk);
		backButton = (ImageButton) findViewById(R.id.editBarBack);
		
		// Checked before initViews and onResumeFromBackground, which both read jsonUser fields;
		// the return stops them from running once finish has been called.
		if (Globals.jsonUser == null) {
			finish();
			return;
		}
		card = Globals.mCard;
		jsonUser = Globals.jsonUser;

		/*
		 * Agrego eventos a botones
		 */
		initViews();
		onResumeFromBackground();
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		/**
		 * Bind to the service
		 */
		bindService(new Intent(this, XMPPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// refreshContact clears Globals.mCard, but card was already copied in onCreate, so later
		// resumes still show it.
		refreshContact();
		// The default image is replaced only when the user has a non-empty Base64 photo; otherwise
		// the default placeholder stays.
		if (jsonUser.photoBase64!=null && !jsonUser.photoBase64.equals("")) {
			Bitmap bMap = jsonUser.getPhoto();
			profileView.image.setImageBitmap(bMap);
			profileView.imageViewDefault.setVisibility(View.INVISIBLE);
			profileView.image.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *  onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Unbind from the service
		unbindService(serviceConnection);
	}

	/**
	 * onResumeFromBackground
	 */
	private void onResumeFromBackground() {
		getResources();
		// Hides the edit button, because this screen only views and adds.
		ImageButton ok=(ImageButton) findViewById(R.id.editBarEdit);
		ok.setVisibility(View.INVISIBLE);

		/*
		 * Añadir el contacto a nuestro directorio
		 */
		if ( jsonUser.flagContact == 0 ) {
			okButton.setVisibility(View.VISIBLE);
			okButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addContact(jsonUser.id,jsonUser.xml);
				}
			});
		}
		else
			okButton.setVisibility(View.INVISIBLE);
		/*
		 * Cerrar la ventana y volver al menu de contactos
		 */
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}


	/**
	 * initViews
	 */
	private void initViews() {
		/*
		 * BEGIN
		 * Inicializacion de componentes generales
		 */
		requestLayout = (LinearLayout) findViewById(R.id.requestLayout);
		// The request button is wired only while no request was sent; otherwise the whole request
		// area is hidden.
		if ( jsonUser.flagRequest == 0 ) {
			requestButton = (ImageButton) findViewById(R.id.btnRequest);
			requestButton.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					AlertDialog.Builder b=new AlertDialog.Builder(MyContactKylookContactActivity.this);
					List<String> kcodes = Globals.getDbManager(getBaseContext()).getKCodes();
					CharSequence[] items=new CharSequence[kcodes.size()];
					for ( int i = 0 ; i < kcodes.size(); i++){
						items[i] = kcodes.get(i);
					}
					// Example: with exactly one stored code "A", the task is sent (id, "A") at
					// once; with zero or several codes the choice dialog opens.
					if ( kcodes.size() == 1 )
						new SendRequestTask().execute(new String[] {jsonUser.id, (String) items[0]});
					else
						chooseKCodeToShare(jsonUser.id);
				}
			});
		}
		else
			requestLayout.setVisibility(View.GONE);
		profileView = (ProfileView)findViewById(R.id.profileView);

		profileView.setTypeContact(true);
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);

		kCodeField = (EditText) findViewById(R.id.editKCode);
		kCodeField.setVisibility(View.VISIBLE);
		kCodeField.setClickable(false);
		kCodeField.setEnabled(false);
		kCodeField.setTextColor(Color.parseColor("#000000"));
		kCodeField.setBackgroundResource(R.drawable.background_edittext_new);
	}

	/**
	 * refreshContact
	 */
	private void refreshContact(){
		Globals.mCard = null;
		if ( card != null ) {
			profileView.completeForm(card);
			if (card.getKylookId()!=null)
				kCodeField.setText(card.getKylookId());
		} else
			finish();
	}

	/**
	 * Crear un contacto para interactuar contigo sin tener que esperar la confirmacion del contacto
	 * @param id	Contacto a agregar
	 */
	private void addContact(String id, String xml){
		new AddContactTask().execute(new String[] {id, xml});
	}

	/**
	 * Selecciona un codigo para compartir los datos
	 */
	private void chooseKCodeToShare(final String contactId){
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		List<String> kcodes = Globals.getDbManager(getBaseContext()).getKCodes();
		// Declared final so the dialog listener can map the tapped index back to its code.
		final CharSequence[] items=new CharSequence[kcodes.size()]; 
		for ( int i = 0 ; i < kcodes.size(); i++){
			items[i] = kcodes.get(i);
		}
		b.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which){
				d.cancel();
				// which is the index of the tapped row, so items[which] is the code sent as the
				// task's second argument.
				new SendRequestTask().execute(new String[] {contactId, (String) items[which]});
			}
		});
		b.setTitle(R.string.choose_kcode_to_share);
		AlertDialog alertDialog=b.create();
		alertDialog.show();
	}

	/**
	 * AddContactTask
	 */
	public class AddContactTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		Integer contactId;

		/**
		 * onCancelled
		 */
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		/**
		 * onPostExecute
		 */
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// The "VOTAR" preference stays false until the user presses either button of the
			// rating dialog, so the prompt appears after every add until then, whatever the
			// result.
			boolean revote = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("VOTAR", false);
			if ( !revote ) {
				new AlertDialog.Builder(MyContactKylookContactActivity.this) 
				.setTitle(R.string.rate_us) 
				.setMessage(R.string.votar_aplicacion) 
				.setNegativeButton(R.string.rate_us, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=com.kylook"));
						// ActivityNotFoundException is caught so that, with no app to open the
						// link, the preference is still saved and the dialog still closes.
						try {
							startActivity(i);
						} catch(ActivityNotFoundException e) {
							e.printStackTrace();
						}
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("VOTAR", true).commit();
						d.cancel();
					}
				})
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("VOTAR", true).commit();
						d.cancel();
					}
				})
				.create()
				.show(); 
			}
			// "OK" closes the screen with a success toast; any other reply, including "KO" from a
			// failed call, shows the error toast and keeps the screen open.
			if ( result.equals("OK") ) {
				MyContactKylookContactActivity.this.finish();
				Toast.makeText(getBaseContext(), R.string.contact_added, Toast.LENGTH_SHORT).show();
				MyContactKylookContactActivity.this.finish();
			}
			else {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * onPreExecute
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactKylookContactActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... userId) {
			try {
				// A non-numeric id throws here and is caught, giving "KO". Ids are compared as
				// integers, so "007" and "7" match.
				contactId = Integer.valueOf(userId[0]);
				String response = SoapServices.addContact(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), userId[0], userId[1]);
				if ( response.equals("OK") ){
					for ( int i = 0 ; i < Globals.usersSearch.size() ; i++ ){
						if ( Integer.valueOf(Globals.usersSearch.get(i).id).equals(contactId) ){
							// Marks the first matching search result as a contact, so the search
							// list shows the change.
							Globals.usersSearch.get(i).flagContact = 1;
							break;
						}
					}
				}
				return response;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "KO";
		}
	}


	/**
	 * SendRequestTask
	 */
	@SuppressLint("ParserError")
	public class SendRequestTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		protected void onPostExecute(String result) {
			progressDialog.cancel();
			// "OK" hides the request area; "0" means a request was already sent; any other reply
			// is an error.
			if ( result.equals("OK") ) {				
				requestLayout.setVisibility(View.GONE);
				Toast.makeText(getBaseContext(), R.string.request_sended_, Toast.LENGTH_SHORT).show();
				// A user who is not yet a contact is then added through AddContactTask, which
				// shows its own progress dialog and rating prompt.
				if ( jsonUser.flagContact == 0 )
					MyContactKylookContactActivity.this.addContact(jsonUser.id, jsonUser.xml);
				
			} else if ( result.equals("0") ) {
				Toast.makeText(getBaseContext(), R.string.this_request_has_been_sended_yet_, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactKylookContactActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		protected String doInBackground(String... userId) {
			try {
				Integer contactId = Integer.valueOf(userId[0]);
				String response = SoapServices.sendRequest(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), userId[0], userId[1]);
				//Update flag
				if ( response.equals("OK") ){
					for ( int i = 0 ; i < Globals.usersSearch.size() ; i++ ){
						if ( Integer.valueOf(Globals.usersSearch.get(i).id).equals(contactId) ){
							// Marks the matching search result as requested; its flagRequest is
							// what initViews checks to hide the request area.
							Globals.usersSearch.get(i).flagRequest = 1;
							break;
						}
					}
				}
				return response;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "KO";
		}
	}
}
