/*
 * Shows one saved contact read-only and lets the user edit or delete it. onCreate attaches the
 * button listeners, then initViews picks the card from the "pos" intent extra: either a database
 * row or the card already held in Globals.mCard. Each onResume binds the XMPP service and redraws
 * the form in refreshContact, which reloads the card from the database when Globals.mCardChanged
 * is set. The card reaches the editor through Globals.mCard, and refreshContact clears that global
 * after each display. Deleting removes the local copy and then asks the bound service to remove
 * the contact remotely.
 */
package com.welviren.kcode.mycontacts;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.ProfileView;
import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;

public class MyContactContactActivity extends KylookBaseActivity{

	//LxCard
	private LxCard card = null;

	//Layout components
	private ImageButton backButton;
	private ImageButton editButton;
	private ProfileView profileView;
	private Spinner spinner;
	private EditText kCodeField;
	// Services
	XMPPService xmppService;
	/**
	 * xmppService is non-null only between onServiceConnected and onServiceDisconnected;
	 * deleteContact dereferences it, so it needs the binding made in onResume to have completed.
	 */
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
		// Clears any flag left from an earlier editor session, so the first onResume shows the
		// card chosen in initViews instead of reloading it from the database.
		Globals.mCardChanged = false;
		getWindow().setWindowAnimations(android.R.style.Animation_Toast); 
		setContentView(R.layout.show_contact);
		editButton = (ImageButton) findViewById(R.id.editBarEdit);
		backButton = (ImageButton) findViewById(R.id.editBarBack);
		editButton.setVisibility(View.VISIBLE);

		/*
		 * Agrego eventos a botones
		 */
		onResumeFromBackground();
		initViews();
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Bind to the service
		bindService(new Intent(this, XMPPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		refreshContact();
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
		ImageButton ok=(ImageButton) findViewById(R.id.editBarOk);
		ok.setVisibility(View.INVISIBLE);

		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openEditor();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isWindowFocused = true;
				onBackPressed();
			}
		});
	}

	/**
	 * Abre la ventana para editar el contacto
	 */
	private void openEditor(){
		// refreshContact later reads this card's id when Globals.mCardChanged is set, so the card
		// handed over here is the one reloaded on return.
		Globals.mCard = card;
		Intent i = new Intent(getBaseContext(),MyContactsContactEditActivity.class);
		startActivity(i);
	}

	/**
	 * Borra el contacto
	 */
	private void deleteContact() {
		// Holding the ContactsManager class lock keeps this local delete and the remote removal
		// from interleaving with other code that synchronizes on the same class; the local copy is
		// removed first.
		synchronized (ContactsManager.class) {
			LxCard lxcard = card;
			lxcard.deleteLocal(getBaseContext());
			xmppService.services.borrarContacto(lxcard);	

		}
		finish();
	}

	/**
	 * onCreateContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Adds a single item with id 0; onContextItemSelected opens the editor whatever item
		// arrives.
		menu.add(0, 0, 0, getString(R.string.editar));
	}


	/**
	 * onContextItemSelected
	 */
	@Override
	public  boolean onContextItemSelected(MenuItem item){
		openEditor();
		return true;

	}

	/**
	 * initViews
	 */
	private void initViews() {
		/*
		 * BEGIN
		 * Inicializacion de componentes generales
		 */
		profileView = (ProfileView)findViewById(R.id.profileView);
		profileView.setOnLongClickMyViewListener(new OnLongClickMyViewListener() {
			@Override
			public void onLongClick(View view) {
				// Registering, opening and then unregistering limits the context menu to this
				// long-press path.
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
			}
		});
		profileView.setTypeContact(true);
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);
		kCodeField = (EditText) findViewById(R.id.editKCode);
		kCodeField.setVisibility(View.VISIBLE);
		kCodeField.setClickable(false);
		kCodeField.setEnabled(false);
		kCodeField.setTextColor(Color.parseColor("#000000"));
		kCodeField.setBackgroundResource(R.drawable.background_edittext_new);

		/*
		 * Obtengo el contacto seleccionado
		 */
		int pos = getIntent().getIntExtra("pos", -1);
		if (pos == -1)
			finish();
		else if (pos == -2) {
			if (Globals.mCard==null)
				finish();
			card = Globals.mCard;
		} else
			card = Globals.getDbManager(this).getContact(pos);

	}

	/**
	 * refreshContact
	 */
	private void refreshContact(){
		// Example: the user opens the editor and saves, so on return mCardChanged is true; the
		// card is reloaded by the id of Globals.mCard and the flag is reset.
		if ( Globals.mCardChanged ){
			card = Globals.getDbManager(getBaseContext()).getContact(Globals.mCard.getId());
			Globals.mCardChanged = false;
		}
		// Cleared on every refresh so a card handed over earlier does not linger in the global.
		Globals.mCard = null;
		if ( card != null ) {
			profileView.isContact = true;
			profileView.completeForm(card);
			// With no id, the code field keeps whatever text it already had.
			if (card.getKylookId()!=null)
				kCodeField.setText(card.getKylookId());
		} else
			finish();
	}


	/*
	 * MENU
	 */

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_edit:
			openEditor();
			return true;
		case R.id.btn_delete:
			confirmDelete();
			// Only shows the confirmation dialog; deletion happens when its R.string.ok button is
			// pressed.
			return false;
		}
		return false;
	}

	/**
	 * Confirm delete
	 */
	private void confirmDelete(){
		// The R.string.ok button calls deleteContact, which also finishes the activity; the
		// R.string.cancel button just closes the dialog.
		new AlertDialog.Builder(this) 
		.setTitle(R.string.delete_contact) 
		.setMessage(R.string.delete_this_contact) 
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.dismiss();
				deleteContact();
			}
		})
		.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.cancel();
			}
		})
		.create()
		.show(); 
	}
}
