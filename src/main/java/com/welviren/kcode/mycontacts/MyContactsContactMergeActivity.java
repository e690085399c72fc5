/*
 * Lets the user combine two contact cards into one and save the result. On creation it takes the
 * two cards from Globals.mCard and Globals.cardToDelete, merges the second into the first without
 * repeated entries, and gives both to a ProfileMergeView so the user can choose which values to
 * keep. The view reports clicks through a Handler, which opens either a type menu for a line or an
 * address dialog with a searchable country picker. Saving stores the form's card locally, pushes
 * it to the device contacts on a background thread, deletes the second card, and returns RESULT_OK
 * with the caller's list position. The XMPP service is bound in onResume and unbound in onPause,
 * and finish() asks for confirmation while form edits are unsaved.
 */
package com.welviren.kcode.mycontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.LocalizedString;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.interfaces.MyFilterableAdapter;
import com.welviren.kcode.storage.RemoveClass;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBarEdit;
import com.welviren.kcode.widgets.ProfileEditFolderLine;
import com.welviren.kcode.widgets.ProfileMergeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MyContactsContactMergeActivity extends KylookBaseActivity {

	private ImageButton okButton, backButton;

	/**
	 * Card that receives the merge; on save it is replaced by the card read back from the form.
	 */
	private LxCard mergedCard;
	/**
	 * Second card of the merge; it is deleted locally and through the XMPP service once the merged
	 * card has been stored.
	 */
	private LxCard cardToDelete;
	private ProfileMergeView profileView;
	private ImageView mainPhotoView, mainCameraButton, defaultPhotoView;
	private ImageView photoView2, cameraButton2, defaultPhotoView2;

	/**
	 * Request codes matched in onActivityResult: a gallery pick or a camera capture.
	 */
	protected static final int SELECT_IMAGE = 0;
	protected static final int CAPTURE_IMAGE = 1;

	private static final String TAG = "adsa";

	/**
	 * Text last sent to the map screen, rebuilt from the address dialog on each map click.
	 */
	private String currentDir = "";
	private AlertDialog photoDialog;
	/**
	 * Content of the most recently inflated address dialog; the map listener and the country
	 * picker read fields from it, so an address dialog must have been opened first.
	 */
	View addressView = null;
	
	// Datos para cambiar GPS con el Mapa
	Button mapButton;
	/**
	 * ISO two-letter codes from Locale, refilled each time an address dialog opens; the dialog's
	 * OK handler uses them to turn a typed country name back into a code.
	 */
	String[] countryCodes;
	/**
	 * The open country picker, or null; the address field's listeners check for null so a focus
	 * change followed by a click does not open two pickers.
	 */
	AlertDialog countryDialog;

	/**
	 * Set by any form edit and cleared after loading and after a save; while true, finish() asks
	 * before closing.
	 */
	private boolean contactModified = false;
	private boolean hasPendingChange = false;
	private boolean photoSet = false;

	/**
	 * Set asynchronously once the bound service connects and cleared on disconnect; saveContact
	 * does nothing while it is null.
	 */
	XMPPService xmppService;
	
	/**
	 * List position from the launching intent, returned in the result; stays -1 when the intent
	 * has none.
	 */
	int selectedPosition = -1;
	
	/**
	 * Narrows the country list as the user types by sending the lowercased search text to the
	 * adapter's filter after each change.
	 */
	class CountryFilterWatcher implements TextWatcher{
		
		private MyFilterableAdapter adapter;

		public CountryFilterWatcher(MyFilterableAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void afterTextChanged(Editable s) {
			adapter.getFilter().filter(s.toString().toLowerCase());
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}

	/**
	 * Opens the map screen with a login URL, the form's display name and a location string; it
	 * reads addressView, so it needs an address dialog to have been inflated.
	 */
	View.OnClickListener mapClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getBaseContext(), MyContactsMapWebviewActivity.class);
			Context context = getBaseContext();
			try {
				// The URL carries the stored username, the SHA-1 of the stored password and the
				// GID; if one of the caught exceptions is thrown, the activity is still started,
				// without the remaining extras.
				i.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + Globals.getUsername(context) + "&pass=" + Utils.SHA1(Globals.getPassword(getBaseContext())) +"&gid=" + Globals.getGID(context) + "&route=sync/deviceMap");
				i.putExtra("fn", profileView.getLXCARDfromForm(mergedCard).getDisplayName());
				EditText editDir = (EditText)addressView.findViewById(R.id.editDir);
				EditText editDirExt = (EditText)addressView.findViewById(R.id.editDirExt);
				EditText editPoBox = (EditText)addressView.findViewById(R.id.editPoBox);
				EditText editCP = (EditText)addressView.findViewById(R.id.editCP);
				EditText editLoc = (EditText)addressView.findViewById(R.id.editLoc);
				EditText editRegion = (EditText)addressView.findViewById(R.id.editRegion);
				EditText txtCountry = (EditText)addressView.findViewById(R.id.txtCountry);
				EditText editGPS = (EditText)addressView.findViewById(R.id.editGPS);		
				String gps = LxCard.parseGps(editGPS.getText().toString());
				// A parsable GPS value is used as is; otherwise non-empty fields are joined with
				// ", " in the order street, postcode, locality, region, country, with no leading
				// or doubled separator. Example: street "Main 1", empty postcode and locality
				// "Lyon" give "Main 1, Lyon".
				if(gps != "") {
					currentDir = gps;
				} else {
					currentDir = "";
					if(!editDir.getText().toString().isEmpty()) {
						currentDir = editDir.getText().toString();
					}
					if(!editCP.getText().toString().isEmpty()) {
						if(!currentDir.isEmpty()) {
							currentDir += ", ";
						}
						currentDir += editCP.getText().toString();
					}
					if(!editLoc.getText().toString().isEmpty()) {
						if(!currentDir.isEmpty()) currentDir += ", ";
						currentDir += editLoc.getText().toString();
					}
					if(!editRegion.getText().toString().isEmpty()) {
						if(!currentDir.isEmpty()) currentDir += ", ";
						currentDir += editRegion.getText().toString();
					}
					if(!txtCountry.getText().toString().isEmpty()) {
						if(!currentDir.isEmpty()) currentDir += ", ";
						currentDir += txtCountry.getText().toString();
					}
				}
				i.putExtra("currentdir", currentDir);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			startActivityForResult(i, 11);	
		}
	};
	
	/**
	 * Shows a searchable country list in a dialog. Tapping a row, or pressing the button labelled
	 * OK, copies the search box text into the address dialog's country field. countryDialog is
	 * reset to null on each way out (row tap, either button, cancel), so the address field can
	 * open the picker again.
	 */
	public void openCountryDialog(final AddressClass address, final MyFilterableAdapter adapter) {
		
		LayoutInflater inflater = getLayoutInflater();
        View wv = inflater.inflate(R.layout.alertbox_edit_country, null);
        final ListView lv = (ListView)wv.findViewById(R.id.listViewCountries);
        final EditText txtCountry = (EditText)wv.findViewById(R.id.txtCountry);
        // Country field of the address dialog, the one that receives the choice; addressView must
        // already be inflated.
        final EditText txtCountryActivity = (EditText)addressView.findViewById(R.id.txtCountry);
        
        txtCountry.addTextChangedListener(new CountryFilterWatcher(adapter));
        
        // Seeding the box after the watcher is attached queues a filter for the current country
        // text.
        txtCountry.setText(txtCountryActivity.getText());
        
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				String name = (String) adapter.getItem(position);
				txtCountry.setText(name);
				txtCountryActivity.setText(txtCountry.getText());
				
				if(countryDialog != null) {
					countryDialog.dismiss();
				}
				countryDialog = null;
			}
        	
		});
        
        ContextThemeWrapper ctw = null;
        // Holo themes exist from API 11 on; older devices get the plain light theme without a
        // title bar.
        if (Build.VERSION.SDK_INT >= 11) {
            ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }
		// The negative slot carries the OK label and copies the search text back; the positive
		// slot carries the Cancel label and only clears the reference.
		countryDialog = new AlertDialog.Builder(ctw)
		.setView(wv)
		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				txtCountryActivity.setText(txtCountry.getText());
				countryDialog = null;
			}
		})
		.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				countryDialog = null;	
			}
		})
		.create();
		
		countryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		countryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				countryDialog = null;
			}
		});
	
		countryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Once shown, the picker requests an unfiltered list, after the seeding above has
				// already queued a filter for the current text.
				adapter.getFilter().filter(new String(""));
			}
		});
		
		countryDialog.show();
		
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.merge_contact_view);

		okButton = (ImageButton) findViewById(R.id.editBarOk);
		backButton = (ImageButton) findViewById(R.id.editBarBack);

		// okButton and backButton must be found first, because this call sets their visibility and
		// listeners.
		onResumeFromBackground();
		
		Intent intent = getIntent();
		if(intent!=null)
		{
			if(intent.hasExtra("Position"))
			{
				selectedPosition = intent.getIntExtra("Position", -1);
			}
		}

		profileView = (ProfileMergeView) findViewById(R.id.profileView);
		profileView.setTypeContact(true);
		
		// Handles requests posted by ProfileMergeView. A message whose what is R.id.btnName opens
		// the type menu for the line in msg.obj. A message whose what is R.id.editText opens an
		// address dialog for the line whose tag is an AddressClass; the dialog edits that object
		// in place.
		handler = new Handler() {
	        public void handleMessage(Message msg) {
	        	if (msg.what == R.id.btnName) {
					ProfileEditFolderLine caller = (ProfileEditFolderLine) msg.obj;
					
					// Registering again for each request lets openContextMenu show the menu for
					// whichever line sent it; onCreateContextMenu then stores that line as
					// contextLine.
					unregisterForContextMenu(caller);
	                registerForContextMenu(caller);
	                openContextMenu(caller);
				} else if (msg.what == R.id.editText) {
					final ProfileEditFolderLine line = (ProfileEditFolderLine) msg.obj;
					final AddressClass address = (AddressClass)line.getTag();
					LayoutInflater inflater = getLayoutInflater();
			        // Kept in the field so the map listener and the country picker can reach this
			        // dialog's fields.
			        addressView = inflater.inflate(R.layout.alertbox_edit_address, null);
			        
			        // Datos para cambiar GPS con el Mapa
					mapButton = (Button)addressView.findViewById(R.id.mapButton);
					mapButton = (Button)addressView.findViewById(R.id.mapButton);
			        
					mapButton.setVisibility(View.GONE);
					
					//Country
					countryCodes = Locale.getISOCountries();
					
					// Both lists are built in the same pass. localized is sorted below and feeds
					// the spinner and the binary search; localizedNames stays in Locale's code
					// order and feeds the filterable picker.
					List<LocalizedString> localized = new ArrayList<LocalizedString>();
					List<String> localizedNames = new ArrayList<String>();
					
					for(String country : countryCodes) {
						LocalizedString o = new LocalizedString(new Locale("", country).getDisplayCountry(Locale.getDefault()).toString(), country);
						localizedNames.add(o.name);
						localized.add(o);
					}
					
					// Collections.binarySearch below needs the list sorted by the same ordering it
					// searches with.
					Collections.sort(localized);
					final MyFilterableAdapter adapter = new MyFilterableAdapter(getBaseContext(), R.layout.simple_list_line_spinner, localizedNames);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					Integer index = -1;
					// A negative result means the stored country was not found; the range check
					// below then leaves the spinner on its default first item.
					index = Collections.binarySearch(localized, new LocalizedString(new Locale("", address.getCountry()).getDisplayCountry(Locale.getDefault()).toString(),address.getCountry()));
					
					final EditText editDir = (EditText)addressView.findViewById(R.id.editDir);
					final EditText editDirExt = (EditText)addressView.findViewById(R.id.editDirExt);
					final EditText editPoBox = (EditText)addressView.findViewById(R.id.editPoBox);
					final EditText editCP = (EditText)addressView.findViewById(R.id.editCP);
					final EditText editLoc = (EditText)addressView.findViewById(R.id.editLoc);
					final EditText editRegion = (EditText)addressView.findViewById(R.id.editRegion); 
					
					final EditText txtCountry = (EditText)addressView.findViewById(R.id.txtCountry);
					// Focus and click both open the picker, each guarded by countryDialog being
					// null.
					txtCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus && countryDialog == null) openCountryDialog(address, adapter);
						}
					});
					
					txtCountry.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(countryDialog == null) openCountryDialog(address, adapter);
						}
					});
					
					ArrayAdapter<LocalizedString> countryAdapter =
			                new ArrayAdapter<LocalizedString> (getApplicationContext(), android.R.layout.simple_spinner_item, localized);
					countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    
					Spinner s = (Spinner) addressView.findViewById(R.id.spinnerCountry);
				    s.setAdapter(countryAdapter);
				    
				    if (index != null && index >= 0 && index<localized.size())
				    {
			        	s.setSelection(index);
			        }
					
					editDir.setText(address.getDir());
					editDirExt.setText(address.getDirExt());
					editPoBox.setText(address.getApCorreos());
					editCP.setText(address.getCp());
					editLoc.setText(address.getLoc());
					editRegion.setText(address.getRegion());
					txtCountry.setText(address.getCountry());
					
					AlertDialog dialog = new AlertDialog.Builder(getActivityContext())
			        .setView(addressView)
					.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {					
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Trimmed text is written straight into the AddressClass taken from
							// the line's tag, so the change goes to the object the form holds.
							address.setDir(editDir.getText().toString().trim());
							address.setDirExt(editDirExt.getText().toString().trim());
							address.setApCorreos(editPoBox.getText().toString().trim());
							address.setCp(editCP.getText().toString().trim());
							address.setLoc(editLoc.getText().toString().trim());
							address.setRegion(editRegion.getText().toString().trim());
							// Text that matches a country's display name in the default locale,
							// ignoring case, is stored as that country's two-letter code; any
							// other text is stored as typed. Example: with an English default
							// locale, "germany" matches "Germany" and is stored as "DE", while
							// "Atlantis" matches nothing and is stored unchanged.
							if(!txtCountry.getText().toString().isEmpty()) {
								String country = txtCountry.getText().toString();
								for(String s : countryCodes) {
									LocalizedString o = new LocalizedString(new Locale("", s).getDisplayCountry(Locale.getDefault()).toString(), s);
									if(o.name.equalsIgnoreCase(country)) {
										country = o.isoLetters;
										break;
									}
								}
								address.setCountry(country);
							} else {
								address.setCountry("");
							}
							
							profileView.completarAddresses();
						}
					    	
					    })
						.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface d, int which) {
								
							}
						}).create();
			    	
			    	dialog.show();
					
				}
	        }
	    };
		
	    profileView.setHandler(handler);
	    // Any edit in the form marks the contact modified, so finish() asks before closing.
	    profileView.setEditTextListener(new OnEditTextListener() {
			
			@Override
			public void onEditText() {
				contactModified = true;
				
			}
		});
		
		mainPhotoView = (ImageView) findViewById(R.id.imageView);
		mainCameraButton = (ImageView) findViewById(R.id.imageViewC);
		defaultPhotoView = (ImageView) findViewById(R.id.imageViewDefault);

		// Both camera buttons share one listener, which switches the kept photo rather than
		// picking a new image.
		mainCameraButton.setOnClickListener(photoClickListener);

		photoView2 = (ImageView) findViewById(R.id.imageView2);
		cameraButton2 = (ImageView) findViewById(R.id.imageViewC2);
		defaultPhotoView2 = (ImageView) findViewById(R.id.imageViewDefault2);
		cameraButton2.setOnClickListener(photoClickListener);
		
		// Clears the global removal and addition lists and the view's temporary image and
		// addresses before the form is filled, so values left by an earlier screen are not saved
		// here.
		Globals.setRemoveItems(null);
		Globals.setAddedItems(null);
		profileView.tempImage = null;
		profileView.setTempAddresses(null);
		
		// Both cards must be present in Globals. Otherwise finish() is requested, but onCreate
		// continues, and with both fields null neither branch below fills the form.
		if (Globals.mCard != null && Globals.cardToDelete != null) {
			mergedCard = Globals.mCard;
			cardToDelete = Globals.cardToDelete;
		} else {
			finish();
		}

		if (cardToDelete != null) {
			// The merged result replaces mergedCard, and completeForm receives both this result
			// and the original second card.
			mergedCard = mergedCard.mergeWithoutRepetitions(cardToDelete, false);
			
			// Null name parts are replaced with empty strings before the form reads them.
			if(cardToDelete.getName() == null) cardToDelete.setName("");
			if(cardToDelete.getFamilyName() == null) cardToDelete.setFamilyName("");

			profileView.completeForm(mergedCard, cardToDelete);
		}
		else if(mergedCard != null && profileView != null)
		{
			if(mergedCard.getName() == null) mergedCard.setName("");
			if(mergedCard.getFamilyName() == null) mergedCard.setFamilyName("");
			profileView.completeForm(mergedCard, mergedCard);
		}
		
		// Cleared last, because filling the form may have fired the edit listener.
		contactModified = false;
		
	}
	
	/**
	 * Sets up the edit bar: hides its edit button, shows OK, sends back to onBackPressed and OK to
	 * saveContact.
	 */
	private void onResumeFromBackground()
	{
		getResources();
		
		MainBarEdit mbe = (MainBarEdit) findViewById(R.id.mainBarEdit);
		
		ImageButton button = (ImageButton)findViewById(R.id.editBarEdit);
		button.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener( new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
                // Acciones para el botón pulsado.
            	onBackPressed();
            }
 
        });
		
		okButton.setOnClickListener( new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
                // Acciones para el botón pulsado.
            	saveContact();
            }
 
        });
	}
	
	private ServiceConnection xmppConnection = new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder service) {
        	xmppService = ((XMPPService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        	xmppService = null;
        }
    };
	
	@Override
	public void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// BIND_AUTO_CREATE starts the service if needed. xmppService is set only when
		// onServiceConnected runs, so a save right after resuming can find it still null.
		bindService(new Intent(this, XMPPService.class), xmppConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onPause() {
		super.onPause();
		unbindService(xmppConnection);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		super.finish();
	}
	
	/**
	 * Stays on screen with a toast while both name rows, both surname rows or both kcode rows are
	 * still visible. Otherwise it holds the ContactsManager class lock while it reads the form
	 * into mergedCard, stores it in SQLite, saves the kept temporary photo, starts a thread that
	 * updates the device contacts, deletes the second card and sends the change through the XMPP
	 * service. It then returns RESULT_OK with the position.
	 */
	public void saveContact() 
	{
	    View name1,name2,surname1,surname2;

		View kcode1, kcode2;

	    name1 = findViewById(R.id.name1);
	    name2 = findViewById(R.id.name2);
	    surname1 = findViewById(R.id.surname1);
	    surname2 = findViewById(R.id.surname2);

		kcode1 = findViewById(R.id.kcode1);
		kcode2 = findViewById(R.id.kcode2);
	
	    // Example: if name1 and name2 are both visible, the save is refused even when only one
	    // surname row remains; the kcode check runs only once both name and surname pairs pass.
	    if (((name1.getVisibility() != View.GONE) && (name2.getVisibility() != View.GONE)) || (( surname1.getVisibility() != View.GONE) && ( surname2.getVisibility() != View.GONE))) {
			Toast toast = Toast.makeText(getBaseContext(), getString(R.string.only_one_name), 0);
	        toast.show();
	        return;
	    } else if (((kcode1.getVisibility() != View.GONE) && (kcode2.getVisibility() != View.GONE))) {
	    	Toast toast = Toast.makeText(getBaseContext(), getString(R.string.only_one_kcode), 0);
	        toast.show();
	        return;
	    }
	    else
	    {
		    // With no connected service, nothing is saved and no message is shown.
		    if (xmppService == null) return;
		    // removeContact takes this same lock again on the same thread, which Java monitors
		    // allow.
		    synchronized(ContactsManager.class) {
		    	mergedCard = profileView.getLXCARDfromForm(mergedCard);
				// A failing database write ends the save early: the screen stays open and no
				// photo, device or remote update happens.
				SQLiteHelper db = Globals.getDbManager(this);
				try {
					db.addOrUpdateContact(mergedCard);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				// selectedFoto 0 keeps the first side's photo and any other value keeps the
				// second; a file is written only when that side holds a newly loaded image, named
				// "contact" plus the card id.
				if(profileView.selectedFoto == 0) {
					if(profileView.tempImage != null) {
						StorageHelper.savePicture(getApplicationContext(), "contact" + Integer.toString(mergedCard.getId()), profileView.tempImage, StorageHelper.MODE.INTERNAL);
					}
				} else {
					if(profileView.tempImage2 != null) {
						StorageHelper.savePicture(getApplicationContext(), "contact" + Integer.toString(mergedCard.getId()), profileView.tempImage2, StorageHelper.MODE.INTERNAL);
					}
				}
		    	
				profileView.tempImage = null;
				profileView.tempImage2 = null;
				
				// Taken as a local before Globals is cleared below, so the background thread still
				// gets the removal list.
				final List<RemoveClass> removeItems = Globals.getRemoveItems();
				new Thread() {
					public void run()
					{
						ContactsManager.updateContact(getBaseContext(), mergedCard, removeItems);
					}
				}.start();
				
				// The second card is deleted only after the merged card has been stored.
				removeContact(cardToDelete);

		    	xmppService.services.modificarContacto(mergedCard, true);
		    }
	    }
		// Reached only after a completed save; each refusal or failure returns earlier.
		Globals.setRemoveItems(null);
		Globals.setAddedItems(null);
		
		Globals.editando = true;
		
		Toast toast = Toast.makeText(getBaseContext(),
				getString(R.string.saved_successfully), 0);
		
		toast.show();
         
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) imm.hideSoftInputFromWindow( focus.getWindowToken(), 0);
		
		// Cleared before this.finish() so the override closes without asking.
		contactModified = false;
		
		Intent intent = new Intent();
		
		intent.putExtra("Position", selectedPosition);

		setResult(RESULT_OK, intent);	
		
		this.finish();
	}

	/**
	 * Deletes the card from local storage, then asks the XMPP service to delete it remotely;
	 * xmppService must be connected.
	 */
	private void removeContact(LxCard card) {
		synchronized(ContactsManager.class) {
			card.deleteLocal(getBaseContext());
			xmppService.services.borrarContacto(card);
		}
	}

	/**
	 * Created in onCreate and handed to profileView, which posts line clicks to it.
	 */
	Handler handler;

	/**
	 * Line whose type menu is open; set in onCreateContextMenu and read when an item or the
	 * custom-label dialog completes.
	 */
	ProfileEditFolderLine contextLine;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		contextLine = (ProfileEditFolderLine) v;

		// getClass().isInstance(x) is true when x is of the tag's class or a subclass of it. Item
		// ids become the line's type codes: 0 is the custom entry and is listed first, while other
		// ids depend on the kind. Example: work is 2 for addresses but 3 for URLs, emails and
		// phones.
		if (contextLine.getTag().getClass()
				.isInstance(new AddressClass()))
		{
			menu.add(0, 1, 1, getString(R.string.TypeHOME));
			menu.add(0, 2, 2, getString(R.string.TypeWORK));
			menu.add(0, 3, 3, getString(R.string.TypeOTHER));
			menu.add(0, 0, 0, getString(R.string.TypeCUSTOM));
		}
		else if (contextLine.getTag().getClass().isInstance(new UrlClass()) || contextLine.getTag().getClass().isInstance(new EmailClass()))
		{
			menu.add(0, 1, 1, getString(R.string.TypeHOME));
			menu.add(0, 3, 2, getString(R.string.TypeWORK));
			menu.add(0, 7, 3, getString(R.string.TypeOTHER));
			menu.add(0, 0, 0, getString(R.string.TypeCUSTOM));
		}
		else if  (contextLine.getTag().getClass()
				.isInstance(new PhoneClass()))
		{
			menu.add(0, 1, 1, getString(R.string.TypeHOME));
			menu.add(0, 2, 2, getString(R.string.TypeMOBILE));
			menu.add(0, 3, 3, getString(R.string.TypeWORK));
			menu.add(0, 4, 4, getString(R.string.TypeFAX_WORK));
			menu.add(0, 5, 5, getString(R.string.TypeFAX_HOME));
			menu.add(0, 9, 6, getString(R.string.TypeCAR));
			menu.add(0, 7, 7, getString(R.string.TypeOTHER));
			menu.add(0, 0, 0, getString(R.string.TypeCUSTOM));
		} else if(contextLine.getTag().getClass().isInstance(new UrlClass())) {
			menu.add(0, 0, 0, R.string.TypeCUSTOM);
		} else if(contextLine.getTag().getClass().isInstance(new OtherClass())) {
			menu.add(0, 0, 0, R.string.TypeCUSTOM);
		} else if(contextLine.getTag().getClass().isInstance(new OrgClass())) {
			menu.add(0, 0, 0, R.string.TypeCUSTOM);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {

	    // The item title becomes the button label and its id becomes tempType; for an address the
	    // id is also stored as its type right away.
	    contextLine.setBtnName(aItem.getTitle().toString());
	    contextLine.tempType = String.valueOf(aItem.getItemId());
	    
	    if (contextLine.getTag().getClass().isInstance(new AddressClass())) {
	    	((AddressClass) contextLine.getTag()).setType(String.valueOf(aItem.getItemId()));
	    }
	    
	    // Id 0 asks for a free-text label in a dialog that cannot be cancelled. A blank entry
	    // shows an error toast and leaves the custom title and type 0 already set above.
	    if (aItem.getItemId() == 0) {
			//custom type
			//open set type dialog
			LayoutInflater inflater = getLayoutInflater();
	        View wv = inflater.inflate(R.layout.alertbox_edit_type, null);
	        final EditText txt = (EditText)wv.findViewById(R.id.editType);
	        
	        new AlertDialog.Builder(getActivityContext())
	        .setTitle(getString(R.string.TypeCUSTOM))
			.setView(
					wv)
			.setCancelable(false)
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String labelText = txt.getText()
									.toString().trim();
							if (labelText.equals("")) {
								Toast.makeText(
										getActivityContext(),
										getString(R.string.Error_incomplete),
										0).show();
							} else {
								
								contextLine.tempLabel = labelText;
								contextLine.setBtnName(labelText
										.toString());

								if (contextLine.getTag().getClass().isInstance(new AddressClass())) {
									((AddressClass) contextLine.getTag()).setLabel(labelText);
								}
							}
						}
					}).create().show();
		}

	    return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both a gallery pick and a camera capture load into the first photo slot through
		// decodeSampledBitmap.
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();

				profileView.isSetImage = true;
				try {
					profileView.tempImage = decodeSampledBitmap(selectedImage);
					mainPhotoView.setImageBitmap(profileView.tempImage);
					defaultPhotoView.setVisibility(View.INVISIBLE);
					mainPhotoView.setVisibility(View.VISIBLE);
					
					photoSet = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(
							this,
							getString(R.string.failed_to_load),
							0).show();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(photoDialog != null) photoDialog.cancel();
			}
		} else if (requestCode == CAPTURE_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = null;
				// The camera result is read from a fixed file on external storage, not from the
				// returned intent.
				final String path = Environment.getExternalStorageDirectory()
						+ File.separator + "TakenFromCamera.png";
				File imageFile = new File(path);
				selectedImage = Uri.fromFile(imageFile);
				try {
					profileView.tempImage = decodeSampledBitmap(selectedImage);
					mainPhotoView.setImageBitmap(profileView.tempImage);
					defaultPhotoView.setVisibility(View.INVISIBLE);
					mainPhotoView.setVisibility(View.VISIBLE);
					
					photoSet = true;
				} catch (Exception e) {
					Toast.makeText(
							this,
							getString(R.string.failed_to_load),
							0).show();
					Log.d(TAG, getString(R.string.failed_to_load), e);
				}
				
				if(photoDialog != null) photoDialog.cancel();
				
			}
		}
	}

	/**
	 * Switches the kept photo to the other side only when that side has a photo (foto2 or foto1).
	 * It calls setUnlocked on the newly chosen image and placeholder, setLocked on the other pair,
	 * and moves the selection marker.
	 */
	View.OnClickListener photoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (profileView.selectedFoto == 0) {
				if(profileView.foto2) {
					profileView.setUnlocked(profileView.image2);
					profileView.setLocked(profileView.image);
					profileView.setUnlocked(profileView.imageViewDefault2);
					profileView.setLocked(profileView.imageViewDefault);
					
					profileView.selectedFoto = 1;
					
					profileView.photoSel2.setVisibility(View.VISIBLE);
					profileView.photoSel.setVisibility(View.INVISIBLE);
				}
			} else {
				if(profileView.foto1) {
					profileView.setUnlocked(profileView.image);
					profileView.setLocked(profileView.image2);
					profileView.setUnlocked(profileView.imageViewDefault);
					profileView.setLocked(profileView.imageViewDefault2);
					
					profileView.selectedFoto = 0;
					
					profileView.photoSel.setVisibility(View.VISIBLE);
					profileView.photoSel2.setVisibility(View.INVISIBLE);
				}
			}
		}
	};


	/**
	 * Reads the image twice: the first pass decodes only the bounds to learn its size, the second
	 * decodes it with a power-of-two inSampleSize. The scale is doubled while both halved sides
	 * stay at least 96 pixels. Example: 1000×800 halves to 500×400, 250×200 and 125×100; halving
	 * again would give 62, which is under 96, so scale is 8. Unknown bounds give scale 1.
	 */
	private Bitmap decodeSampledBitmap(Uri selectedImage)
			throws FileNotFoundException {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			Utils.closeQuietly(in);
		}
		final int REQUIRED_SIZE = 96;

	    //Find the correct scale value. It should be the power of 2.
	    int width_tmp = options.outWidth, height_tmp = options.outHeight;
	    int scale = 1;
	    while (true) {
	        if (width_tmp / 2 < REQUIRED_SIZE
	           || height_tmp / 2 < REQUIRED_SIZE) {
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }
	    // Decode with inSampleSize
	    BitmapFactory.Options picOptions = new BitmapFactory.Options();
	    picOptions.inSampleSize = scale;
	    in = getContentResolver().openInputStream(selectedImage);
	    try {
	    	return BitmapFactory.decodeStream(in, null, picOptions);
	    } finally {
	    	Utils.closeQuietly(in);
	    }
	}

	/**
	 * With unsaved edits, shows a dialog instead of closing: continue drops the edits and closes,
	 * save-and-quit saves and then finishes, cancel stays. If that save is refused,
	 * contactModified stays true and the dialog appears again.
	 */
	@Override
	public void finish() {
		if(contactModified) {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.caution))
			.setMessage(getResources().getString(R.string.modified_contact))
			.setNegativeButton(getString(R.string.continueString), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag first makes the following finish() take the closing path.
					contactModified = false;
					finish();
				}
			})
			.setNeutralButton(getString(R.string.saveandquit), new DialogInterface.OnClickListener() {			
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveContact();
					finish();
				}
			})
			.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
				}
			})
			.create()
			.show();
		}
		else
		{
			super.finish();
		}
		
	}
	
	/**
	 * Returns the activity itself, for dialog builders inside anonymous listeners, where this
	 * would refer to the listener.
	 */
	private Context getActivityContext()
	{
		return this;
	}
	
}
