/*
 * Lets the user edit their own profile card. onCreate loads the profile from
 * Globals.getMyProfileClone, fills a ProfileEditView form with it, and wires up the toolbar, the
 * photo chooser, the visibility spinner and the two paid-code buttons. Every edit reported by the
 * form, the address and type dialogs or the photo chooser sets the shared modified flag and shows
 * the save button. The overridden finish() reads that flag and asks whether to discard or save
 * before closing. Saving runs SaveTask, which writes the form back into the card and passes it,
 * together with the static ProfileEditView.tempImage, to ProfileHelper.updateProfile. Photo, crop
 * and map results return through onActivityResult, where the request code selects the branch;
 * addressView and countryDialog hold the open address dialog's state for the country picker and
 * the geocode filler.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.RegisterPaidKcodeActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.LocalizedString;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.ProfileHelper;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.interfaces.MyFilterableAdapter;
import com.welviren.kcode.mycontacts.MyContactsMapWebviewActivity;
import com.welviren.kcode.mycontacts.OnEditTextListener;
import com.welviren.kcode.widgets.CustomArrayAdapter;
import com.welviren.kcode.widgets.ProfileEditFolderLine;
import com.welviren.kcode.widgets.ProfileEditFolderLineAutocomplete;
import com.welviren.kcode.widgets.ProfileEditView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDataEditActivity extends KylookBaseActivity {
	
	//TOOLBAR
	private ImageButton saveButton;
	private ImageButton backButton;
	
	/**
	 * Profile being edited, loaded in onCreate before any view setup reads it; SaveTask replaces
	 * its card with the form contents just before saving.
	 */
	ProfileClass profile;
		
	//CONTEXT MENU
	private ProfileEditFolderLine			selectedLine;
	private ProfileEditFolderLineAutocomplete	selectedAutocompleteLine;
	
	/**
	 * Query text that mapClickListener builds from the address dialog and sends to the map screen
	 * as the "currentdir" extra: either the parsed GPS text or the non-empty address fields joined
	 * with ", ".
	 */
	private String currentDir = "";	
	
	//PHOTO
	private ImageView photoView;
	private ImageView photoPickerView;
	private ImageView defaultPhotoView;
	/**
	 * Last photo chooser dialog shown; kept so the chooser buttons and the photo branches of
	 * onActivityResult can close it once a choice has been made.
	 */
	private AlertDialog photoDialog;
	
	private ProfileEditView profileView;
	private Spinner visibilitySpinner;
	
	/**
	 * True once anything has changed since the last load or save; finish() checks it to decide
	 * whether to ask about discarding, and it is cleared after a save or when the user chooses to
	 * continue without saving.
	 */
	private boolean modified = false;
	/**
	 * Set whenever a new bitmap is loaded into photoView from the gallery, camera or cropper path.
	 */
	private boolean photoChanged = false;
	
	//PAID KCODE
	private Button addButton;
	private Button personalizedKcodeButton;
	private LinearLayout paidKcodeContainer;
	private EditText firstLineEditText;
	
	/**
	 * Saves the profile off the main thread behind a progress dialog that cannot be dismissed.
	 * After the save it clears the temporary edit state, hides the keyboard, optionally starts a
	 * follow-up screen and finishes the activity. intent is null when the save comes from the
	 * toolbar, and is the next screen when it comes from the save-and-quit choice in
	 * confirmDiscard.
	 */
	public class SaveTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		Intent intent = null;
		Activity activity;
		
		public SaveTask(Activity activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		protected String doInBackground(Void ... params) {
			// Merges the form into the current card and stores the result on the profile, then
			// hands the profile and the pending photo to updateProfile; its boolean becomes "OK"
			// or "KO".
			profile.setCard(profileView.getLXCARDfromForm(profile.getCard()));
			boolean saved = ProfileHelper.updateProfile(getBaseContext(), profile, ProfileEditView.tempImage);
			
			if(saved) return "OK"; 
			else return "KO";
		}
		
		@Override
		protected void onCancelled() {
			// Closes the dialog opened in onPreExecute so it does not stay on screen after a
			// cancel.
			progressDialog.cancel();
			super.onCancelled();
		}
		
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot interact with the form while the card is being
            // written.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.loading);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

		@Override
		protected void onPostExecute(String result) {
			// progressDialog is created in onPreExecute, so this block runs after any normal
			// execution; everything that resets state and closes the screen sits inside it.
			if(progressDialog != null) {
				progressDialog.cancel();
				// Clears the static pending photo and the removed and added item lists held in
				// Globals, so the next editing session starts empty, the same reset that onCreate
				// performs.
				ProfileEditView.tempImage = null;
				Globals.setRemoveItems(null);
				Globals.setAddedItems(null);
				Toast.makeText(getBaseContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
				// Must be cleared before activity.finish() below; otherwise the overridden
				// finish() would see unsaved changes and open the discard dialog again.
				modified = false;
				
				try {
					if(this.activity != null) {
						// Hides the soft keyboard from whichever view currently has focus, if
						// there is one, before the screen closes.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						View focus = activity.getCurrentFocus();
						if(imm != null && focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
						
						// A follow-up intent exists only when the save came from confirmDiscard;
						// it is started and RESULT_OK is set before this activity finishes.
						if(intent != null) {
							startActivity(intent);
							setResult(Activity.RESULT_OK);
						}
						
						// Calls the overridden finish(), which goes straight to super.finish()
						// because modified was cleared above.
						activity.finish();							
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				super.onPostExecute(result);
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Uses the platform toast animation for this window's enter and exit transitions.
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.edit_contact_view);
		
		saveButton 				= (ImageButton) findViewById(R.id.editBarOk);
		backButton 				= (ImageButton) findViewById(R.id.editBarBack);
		
		initToolbar();
		
		// Must run before initPhotoViews, because initProfileView fills the form from
		// profile.getCard() and initVisibilitySpinner reads profile.getVisibility().
		profile = Globals.getMyProfileClone(getBaseContext());
		
		// Also sets up profileView, which the button lookups below depend on.
		initPhotoViews();
		
		// Reset propiedades borradas
		Globals.setRemoveItems(null);
		// Clearing both lists here keeps removed or added items left over from an earlier session
		// out of this one.
		Globals.setAddedItems(null);
		
		// Both paid-code buttons are found through profileView's root view and both open
		// RegisterPaidKcodeActivity through onResumeFromBackground.
		addButton = (Button) profileView.getRootView().findViewById(R.id.btnAdd);
		personalizedKcodeButton = (Button) profileView.getRootView().findViewById(R.id.btnPersonalizedKcode);
		paidKcodeContainer = (LinearLayout) profileView.findViewById(R.id.containerCompraKcode);
		paidKcodeContainer.setVisibility(LinearLayout.VISIBLE);
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResumeFromBackground();	
			}
		});
		
		personalizedKcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResumeFromBackground();
			}
		});
		
		// Starts in an unchanged state with save hidden (initToolbar had made it visible), so the
		// form setup above is not counted as a user edit.
		modified = false;
		saveButton.setVisibility(View.INVISIBLE);
		
		//Si hay un nuevo teléfono, activar la opción de guardar
		firstLineEditText = (EditText) profileView.folderEvents.getLine(0).findViewById(R.id.editText);
		
		// A non-null haveNewPhone means the form already holds a phone that is not saved yet, so
		// save is offered at once and leaving the screen will prompt.
		if(profileView.haveNewPhone != null) {
			modified = true;
			saveButton.setVisibility(View.VISIBLE);
		}

		profileView.setTypeContact(false);
    }
    
    /**
     * Starts RegisterPaidKcodeActivity without waiting for a result; this is the only thing it
     * does.
     */
    private void onResumeFromBackground() {
    	Intent intent = new Intent(this, RegisterPaidKcodeActivity.class);
		startActivity(intent);
    }
    
    /**
     * Sets up the form first, then the photo views, then the spinner; the photo picker image is
     * the only one of the three photo views that reacts to clicks.
     */
    private void initPhotoViews() {
		initProfileView();
		
		photoView = (ImageView) findViewById(R.id.imageView);
		photoPickerView = (ImageView) findViewById(R.id.imageViewC);
		defaultPhotoView = (ImageView) findViewById(R.id.imageViewDefault);
		
		photoPickerView.setOnClickListener(photoClickListener);

		initVisibilitySpinner();
    }
    
    /**
     * Builds and shows a new three-button chooser on each click. Gallery and camera start an
     * external picker whose result arrives in onActivityResult. "No photo" marks the form as
     * having no image and swaps in the default picture, without touching tempImage. Each button
     * closes the chooser.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View alertContent = getLayoutInflater().inflate(R.layout.alertbox_edit_photo, null);
			
			Button btnGallery = (Button) alertContent.findViewById(R.id.btnGallery);
			Button btnCamera = (Button) alertContent.findViewById(R.id.btnCam);
			Button btnNone = (Button) alertContent.findViewById(R.id.btnNoPhoto);
			
			btnGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marked as modified before the picker even opens, so save stays offered even
					// if the user backs out of the gallery.
					modified = true;
					saveButton.setVisibility(View.VISIBLE);
					
					Utils.openGallery(MyDataEditActivity.this);
					
					if(photoDialog != null) photoDialog.cancel();
				}
			});
			
			btnCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modified = true;
					saveButton.setVisibility(View.VISIBLE);
					
					Utils.openCamera(MyDataEditActivity.this);
					
					if(photoDialog != null) photoDialog.cancel();
				}
			});
			
			btnNone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modified = true;
					saveButton.setVisibility(View.VISIBLE);
					
					// isSetImage false tells the form that no image is set; the visible swap to
					// the default picture matches that state.
					profileView.isSetImage = false;
					photoView.setVisibility(View.INVISIBLE);
					defaultPhotoView.setVisibility(View.VISIBLE);
					
					if(photoDialog != null) photoDialog.cancel();
				}
			});
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(asContext()).setView(alertContent);
			photoDialog = alertBuilder.create();
			photoDialog.show();
		}
	};
	
	/**
	 * Connects the form to this activity. The Handler receives messages whose what is the id of
	 * the tapped control and whose obj is the line it belongs to. The edit listener marks text
	 * changes as modifications. Temporary image and address state is reset before completeForm
	 * fills the fields, and the activity finishes if that fill fails.
	 */
	private void initProfileView() {
		profileView = (ProfileEditView) findViewById(R.id.profileView);
		profileView.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Remove is handled here only for lines tagged with a Date or EventClass: the text
				// is blanked and counted as an edit. Other removals produce no action in this
				// handler.
				if(msg.what == R.id.btnRemove) {
					ProfileEditFolderLine line = (ProfileEditFolderLine)msg.obj;
					
					if(line.getTag() instanceof Date || line.getTag() instanceof EventClass) {
					  line.setText("");
					  modified = true;
					  saveButton.setVisibility(View.VISIBLE);
					}
				}
				else if(msg.what == R.id.btnName) {
					
					// The line is unregistered and then registered again before the menu opens, so
					// it is registered exactly once; onCreateContextMenu then builds the type list
					// from the line's tag.
					if(msg.obj instanceof ProfileEditFolderLine){
						ProfileEditFolderLine line = (ProfileEditFolderLine)msg.obj;
						unregisterForContextMenu(line);
						registerForContextMenu(line);
						openContextMenu(line);
					}
					else {
						ProfileEditFolderLineAutocomplete line = (ProfileEditFolderLineAutocomplete)msg.obj;
						unregisterForContextMenu(line);
						registerForContextMenu(line);
						openContextMenu(line);
					}
				}
				else if(msg.what == R.id.editText) {
					// Date and event lines only count as an edit here. Any other line is cast to
					// an address and opens the full address editor, which writes into that
					// AddressClass when OK is pressed.
					ProfileEditFolderLine line = (ProfileEditFolderLine)msg.obj;
					
					if(line.getTag() instanceof Date || line.getTag() instanceof EventClass) {
						modified = true;
						saveButton.setVisibility(View.VISIBLE);
					}
					else {
						final AddressClass address = (AddressClass) line.getTag();
						
						LayoutInflater inflater = getLayoutInflater();
						// Kept in a field so mapClickListener, openCountryDialog and
						// fillAddressFromGeocode can find the same input fields while this dialog
						// is open.
						addressView = inflater.inflate(R.layout.alertbox_edit_address, null);
						
						mapButton = (Button) addressView.findViewById(R.id.mapButton);
						mapButton.setOnClickListener(mapClickListener);

						/*
						 * Cargamos todos los países ISO, con su nombre en el idioma por defecto
						 */
						isoCountries = Locale.getISOCountries();
						// localizedList pairs each display name with its ISO code and is sorted
						// for the plain list dialog; countryNames keeps the order of
						// getISOCountries and backs the filterable adapter used by the search
						// dialog.
						final List<LocalizedString> localizedList = new ArrayList<LocalizedString>();
						List<String> countryNames = new ArrayList<String>();
						
						for (String actualIso : isoCountries) {
						   Locale locale = new Locale("", actualIso);
						   
						   LocalizedString localizedString = new LocalizedString(locale.getDisplayCountry(Locale.getDefault()).toString(), actualIso);
						   
						   countryNames.add(localizedString.name);
						   localizedList.add(localizedString);
						}
						
						Collections.sort(localizedList);
						// Adapter over the plain names that FilterTextWatcher filters as the user
						// types in the country search dialog.
						final MyFilterableAdapter countryAdapter = new MyFilterableAdapter(getBaseContext(), R.layout.simple_list_line_spinner, countryNames);
						countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
						final EditText dirEdit = (EditText) addressView.findViewById(R.id.editDir); 
						final EditText dirExtEdit = (EditText) addressView.findViewById(R.id.editDirExt); 
						final EditText poBoxEdit = (EditText) addressView.findViewById(R.id.editPoBox); 
						final EditText cpEdit = (EditText) addressView.findViewById(R.id.editCP); 
						// Asks for a numeric keyboard for the postal code.
						cpEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						
						final EditText locEdit = (EditText) addressView.findViewById(R.id.editLoc); 
						final EditText regionEdit = (EditText) addressView.findViewById(R.id.editRegion); 
						final EditText countryEdit = (EditText) addressView.findViewById(R.id.txtCountry); 
												
						// Losing focus re-checks the country and colours the field; gaining focus
						// opens the search dialog only when none is showing, since countryDialog
						// is null exactly when no picker is open.
						countryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(!hasFocus) {
									if(!checkValidCountry(countryEdit.getText().toString())) countryEdit.setBackgroundResource(R.drawable.background_edittext_invalid);
									else countryEdit.setBackgroundResource(R.drawable.background_edittext_new);
								}
								
								if(hasFocus && countryDialog == null) {									
									openCountryDialog(address, countryAdapter);
								}
							}
						});
												
						countryEdit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(countryDialog == null) openCountryDialog(address, countryAdapter);
							}
						});

						// Re-validates on every change, including text set by the dialogs and by
						// fillAddressFromGeocode, so the background always matches the current
						// text.
						countryEdit.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
							
							@Override
							public void afterTextChanged(Editable s) {
								if(!checkValidCountry(countryEdit.getText().toString())) countryEdit.setBackgroundResource(R.drawable.background_edittext_invalid);
								else countryEdit.setBackgroundResource(R.drawable.background_edittext_new);
							}
						});

						final EditText gpsEdit = (EditText) addressView.findViewById(R.id.editGPS); 
						
						ImageButton spinnerButton = (ImageButton) addressView.findViewById(R.id.btnSpinner);
						
						final ArrayAdapter<LocalizedString> lineAdapter = new ArrayAdapter<LocalizedString>(getApplicationContext(), R.layout.simple_list_line_spinner, R.id.text, localizedList);
						lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
						// Offers the sorted name list in a simple dialog; picking a row sets the
						// country text, which the TextWatcher above then validates.
						spinnerButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MyDataEditActivity.this);
								
								builder.setAdapter(lineAdapter, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								        countryEdit.setText(localizedList.get(item).name);
								    }
								});
								
								AlertDialog alert = builder.create();
								alert.show();						
							}
						});
						
						// Pre-fills every field from the address being edited; the country is
						// validated straight away so a stored name that does not match shows as
						// invalid.
						dirEdit.setText(address.getDir());
						dirExtEdit.setText(address.getDirExt());
						poBoxEdit.setText(address.getApCorreos());
						cpEdit.setText(address.getCp());
						locEdit.setText(address.getLoc());
						regionEdit.setText(address.getRegion());
						countryEdit.setText(address.getCountry());
						
						if(!checkValidCountry(countryEdit.getText().toString())) countryEdit.setBackgroundResource(R.drawable.background_edittext_invalid);
						else countryEdit.setBackgroundResource(R.drawable.background_edittext_new);

						String gps = address.getGps();
						gpsEdit.setText(gps);
						
						// The commit action sits in the negative button slot labelled OK, and
						// cancel sits in the positive slot, so the labels and not the slots show
						// which does what.
						AlertDialog.Builder alertb = new AlertDialog.Builder(asContext())
														.setView(addressView)
														.setNegativeButton(R.string.ok,
												                  new DialogInterface.OnClickListener() {
												        
												                  public void onClick(DialogInterface dialog, int whichbtn) {
												            		// Trimmed values are written into the AddressClass
												            		// that is the line's tag, so the form's own address
												            		// object is changed directly.
												            		address.setDir(dirEdit.getText().toString().trim());
												            		address.setDirExt(dirExtEdit.getText().toString().trim());
												            		address.setApCorreos(poBoxEdit.getText().toString().trim());
												            		address.setCp(cpEdit.getText().toString().trim());
												            		address.setLoc(locEdit.getText().toString().trim());
												            		address.setRegion(regionEdit.getText().toString().trim());
												            		// The GPS text is normalised through LxCard.parseGps
												            		// before it is stored.
												            		address.setGps(LxCard.parseGps(gpsEdit.getText().toString().trim()));
												            		
												            		// The country is stored only when it matches a
												            		// localized country name; otherwise the address
												            		// keeps its previous country.
												            		if(checkValidCountry(countryEdit.getText().toString())) {
												            			address.setCountry(countryEdit.getText().toString().trim());
												            		}
												            		
												            		// Called after the tag has been updated, and only
												            		// then is the edit counted and save shown.
												            		profileView.completarAddresses();
												            		
																	modified = true;
																	saveButton.setVisibility(View.VISIBLE);
												                  }
												        })
												        .setPositiveButton(R.string.cancel,
												            new DialogInterface.OnClickListener() {
												            public void onClick(DialogInterface dialog, int whichbtn) {
												                  // Do Nothing.
												            }
												        });
						alertb.create().show();	
					}
				}
			}
		});
		
		// Any text edit the form reports counts as a modification and shows save.
		profileView.setEditTextListener(new OnEditTextListener() {
			@Override
			public void onEditText() {
				modified = true;
				saveButton.setVisibility(View.VISIBLE);
			}
		});
		
		// Clears the static pending image and the temporary addresses before completeForm fills
		// the form, so nothing from an earlier editor carries over; if completeForm returns false
		// the activity finishes while modified is still false, so there is no prompt.
		ProfileEditView.tempImage = null;
		profileView.setTempAddresses(null);
		profileView.isContact = false;
		
		// Profile View en modo edición
		if(! profileView.completeForm(profile.getCard())) finish();
	}

	/**
	 * Adds one entry per VisibilityClass: its kcode, plus ": " and the comment when the comment is
	 * not blank. For example, kcode "ABC" with comment "work" shows "ABC: work", and with a
	 * comment of "  " shows "ABC". With fewer than two entries the spinner is greyed out and
	 * disabled.
	 */
	private void initVisibilitySpinner() {
		visibilitySpinner = (Spinner) findViewById(R.id.spinner);
		
		ArrayAdapter<String> visibilityAdapter;
		
		//Si no hay ninguna visibilidad aparte de Public, deshabilito el spinner y los pongo en gris
		if(profile.getVisibility().size() < 2) {
			// Disabled case: CustomArrayAdapter and the grey edit-text background; the single
			// entry is still added and selected below.
			visibilityAdapter = new CustomArrayAdapter<String>(this, R.layout.spinner_item);
						
			this.visibilitySpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_edittext_new));
			this.visibilitySpinner.setClickable(false);
			this.visibilitySpinner.setEnabled(false);
			
		} else {
			visibilityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		}
		
		visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		for(VisibilityClass vc : profile.getVisibility()) {
			String t = vc.getKcode();

			if(vc.getComment() != null && ! vc.getComment().trim().equals("")) {
				t += ": " + vc.getComment();
			}
			
			visibilityAdapter.add(t);
		}
				
		visibilitySpinner.setAdapter(visibilityAdapter);
		// profile.getActual() is used as an index into the order of the visibility list added
		// above.
		visibilitySpinner.setSelection(profile.getActual());
	}
	
	  
	/**
	 * Hides the edit button and shows save (onCreate hides it again afterwards). Save passes no
	 * follow-up intent. Back goes through onBackPressed, whose default calls finish(), so unsaved
	 * changes still trigger the discard prompt.
	 */
	private void initToolbar() {
		ImageButton editButton = (ImageButton) findViewById(R.id.editBarEdit);

		editButton.setVisibility(View.INVISIBLE);
		
		saveButton.setVisibility(View.VISIBLE);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContact(null);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KylookBaseActivity.isWindowFocused = true;
				onBackPressed();
			}
		});
	}
	  
    /**
     * Map button inside the current address dialog; it is replaced each time that dialog is
     * inflated.
     */
    Button mapButton;
    
    /**
     * Opens the map web view with a login URL built from the stored username, the SHA1 of the
     * stored password, the GID and the sync/deviceMap route, together with the display name as
     * "fn" and the current address as "currentdir". The result comes back under request code 11
     * and is applied by fillAddressFromGeocode.
     */
    View.OnClickListener mapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), MyContactsMapWebviewActivity.class);
			
      Context context = getBaseContext();
      try {
        // If SHA1 throws, the exception is printed and none of the extras after this point are
        // set, but the map activity is still started below.
        intent.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + 
            Globals.getUsername(context)  + "&pass=" + 
            Utils.SHA1(Globals.getPassword(getBaseContext()))  + "&gid=" + 
            Globals.getGID(context) + "&route=sync/deviceMap");
        
        intent.putExtra("fn", Globals.getMyProfileClone(getBaseContext()).getCard().getDisplayName());
        
        EditText dirEdit = (EditText) addressView.findViewById(R.id.editDir); 
        EditText dirExtEdit = (EditText) addressView.findViewById(R.id.editDirExt); 
        EditText poBoxEdit = (EditText) addressView.findViewById(R.id.editPoBox); 
        EditText cpEdit = (EditText) addressView.findViewById(R.id.editCP); 
        EditText locEdit = (EditText) addressView.findViewById(R.id.editLoc); 
        EditText regionEdit = (EditText) addressView.findViewById(R.id.editRegion); 
        EditText countryEdit = (EditText) addressView.findViewById(R.id.txtCountry); 
        EditText gpsEdit = (EditText) addressView.findViewById(R.id.editGPS); 
                    
                    // GPS text is used when parseGps returns something other than the "" literal.
                    // Otherwise the non-empty street, postal code, locality, region and country
                    // are joined with ", "; for example "Main St 5", "28001" and "Spain" give
                    // "Main St 5, 28001, Spain". The extra address line and PO box are not
                    // included.
                    String currentGps = LxCard.parseGps(gpsEdit.getText().toString());
                    if(currentGps != ""){
                        currentDir =currentGps;
                    }
                    else{
                        currentDir = "";
                        if(!dirEdit.getText().toString().isEmpty())
                            currentDir = dirEdit.getText().toString();
                        if(!cpEdit.getText().toString().isEmpty()){
                            if(!currentDir.isEmpty())
                                currentDir += ", ";
                            currentDir += cpEdit.getText().toString();
                        }
                        if(!locEdit.getText().toString().isEmpty()){
                            if(!currentDir.isEmpty())
                                currentDir += ", ";
                            currentDir += locEdit.getText().toString();
                        }
                        if(!regionEdit.getText().toString().isEmpty()){
                            if(!currentDir.isEmpty())
                                currentDir += ", ";
                            currentDir += regionEdit.getText().toString();
                        }
                        if(!countryEdit.getText().toString().isEmpty()){
                            if(!currentDir.isEmpty())
                                currentDir += ", ";
                            currentDir += countryEdit.getText().toString();
                        }
                    }

                    intent.putExtra("currentdir", currentDir);
          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
    				
				// Request code 11 is the value onActivityResult checks before passing the returned
				// JSON to fillAddressFromGeocode.
				startActivityForResult(intent, 11);
			}
    };
    
	/**
	 * Null until the first address dialog is opened; the address-related helpers all read their
	 * fields from it.
	 */
	View addressView = null;

    /**
     * Non-null exactly while a country search dialog is open; every way of closing it (OK, cancel,
     * back, row tap) sets it to null so the focus and click listeners can open a new one.
     */
    AlertDialog countryDialog;
    /**
     * Filled when an address dialog opens; checkValidCountry builds its own local array instead.
     */
    String[] isoCountries;
    
    /**
     * Shows a searchable country list. The search box starts with the address field's current
     * text, and every change filters the adapter in lowercase. Tapping a row or pressing OK copies
     * the search text into the address dialog's country field and re-validates it. Cancel leaves
     * the field unchanged.
     */
    public void openCountryDialog(final AddressClass address, final MyFilterableAdapter adapter) {
    	LayoutInflater inflater = getLayoutInflater();
		View alertContent = inflater.inflate(R.layout.alertbox_edit_country, null);
    	
    	ListView listView = (ListView) alertContent.findViewById(R.id.listViewCountries);
    	final EditText dialogCountryEdit = (EditText) alertContent.findViewById(R.id.txtCountry);

    	final EditText addressCountryEdit = (EditText) addressView.findViewById(R.id.txtCountry);

    	dialogCountryEdit.addTextChangedListener(new FilterTextWatcher(adapter));
    	// The watcher is attached before the text is set, so the initial text already triggers a
    	// filter pass.
    	dialogCountryEdit.setText(addressCountryEdit.getText());
    	
    	listView.setAdapter(adapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// position refers to the filtered list, so the item read here is the row the user
    			// actually sees.
    			String item = (String) adapter.getItem(position);
    			dialogCountryEdit.setText(item);
    			addressCountryEdit.setText(dialogCountryEdit.getText());
    			
    			if(!checkValidCountry(addressCountryEdit.getText().toString())) addressCountryEdit.setBackgroundResource(R.drawable.background_edittext_invalid);
    			else addressCountryEdit.setBackgroundResource(R.drawable.background_edittext_new);
    			
				if(countryDialog != null) countryDialog.dismiss();

				countryDialog = null;
    		}
    	});
    	
    	// Uses a Holo light dialog theme on Honeycomb and later, and the plain light theme on
    	// older versions.
    	ContextThemeWrapper context = null;
    	
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    	} else {
    		context = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
    	}
    	
    	countryDialog = new AlertDialog.Builder(context)
    							.setView(alertContent)
    							.setNegativeButton(getString(R.string.ok),
    					                  new DialogInterface.OnClickListener() {
    					        
    					                  public void onClick(DialogInterface dialog, int whichbtn) {
    					            		addressCountryEdit.setText(dialogCountryEdit.getText());
    					            		
    					            		if(!checkValidCountry(addressCountryEdit.getText().toString())) addressCountryEdit.setBackgroundResource(R.drawable.background_edittext_invalid);
    					            		else addressCountryEdit.setBackgroundResource(R.drawable.background_edittext_new);
    						        		
    					            		countryDialog = null;
    					                  }
    					        })
    					        .setPositiveButton(getString(R.string.cancel),
    					            new DialogInterface.OnClickListener() {
    					            public void onClick(DialogInterface dialog, int whichbtn) {
    					            	countryDialog = null;
    					            }
    					        })
    					        .create();
    	
    	// Transparent window background so that only the inflated layout's own background shows.
    	countryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	countryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				countryDialog = null;
			}
		});
    	// Requests an empty filter once the dialog is visible, which asks the adapter for the
    	// whole list.
    	countryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				adapter.getFilter().filter("");
			}
		});
    	
    	countryDialog.show();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The soft keyboard is hidden each time the screen resumes, so no field grabs it on
		// return.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
		
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calls the base finish() directly, bypassing the override and its discard prompt.
		super.finish();
	}
	
	/**
	 * Entry point for saving: null from the toolbar, or the follow-up screen from confirmDiscard's
	 * save-and-quit; SaveTask finishes the activity when it is done.
	 */
	public void saveContact(Intent intent) {
			SaveTask saveTask = new SaveTask(this, intent);
			saveTask.execute();
	}
	
	/**
	 * Rebuilds the localized names of every ISO country on each call and reports whether the text
	 * equals one of them exactly. The match is case and whitespace sensitive and uses
	 * LocalizedString.toString(), so "spain" or "Spain " only pass if that string matches them.
	 */
	public Boolean checkValidCountry(String validateCountry) {
		boolean result = false;
		String[] isoCountries = Locale.getISOCountries();
		List<String> countryNames = new ArrayList<String>();
		
		for (String actualIso : isoCountries) {
		   Locale locale = new Locale("", actualIso);
		   LocalizedString localizedString = new LocalizedString(locale.getDisplayCountry(Locale.getDefault()).toString(), actualIso);
		   countryNames.add(localizedString.toString());
		}
		
		if(countryNames.contains(validateCountry)) result = true;
		
		return result;
	}
	
	/**
	 * Lowercases the typed text before handing it to the adapter's filter; how rows match is
	 * decided by MyFilterableAdapter.
	 */
	class FilterTextWatcher implements TextWatcher {
		private MyFilterableAdapter adapter;
		
		public FilterTextWatcher(MyFilterableAdapter adapter) {
			super();
			this.adapter = adapter;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			adapter.getFilter().filter(s.toString().toLowerCase());
		}
	}
	
	/**
	 * Builds the type menu for the line that asked for it and records that line for
	 * onContextItemSelected. Each item's id is the type code stored later, and its order value
	 * sets the display position; id 0 is always the custom type. A branch is chosen when a new
	 * instance of that class is an instance of the tag's class, that is, when the tag's class is
	 * that class or one of its supertypes.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(v instanceof ProfileEditFolderLine) {
			selectedLine = (ProfileEditFolderLine) v; 
			selectedAutocompleteLine = null;
			
			if(selectedLine.getTag().getClass().isInstance(new EmailClass())) {
				menu.add(0, 1, 0, getString(R.string.TypeHOME));
				menu.add(0, 3, 1, getString(R.string.TypeWORK));
				menu.add(0, 7, 2, getString(R.string.TypeOTHER));
				menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
			}
			else if(selectedLine.getTag().getClass().isInstance(new UrlClass())) {
				menu.add(0, 1, 0, getString(R.string.TypePERSONAL));
				menu.add(0, 2, 1, getString(R.string.TypeHOMEPAGE));
				menu.add(0, 3, 2, getString(R.string.TypeWORK));
				menu.add(0, 7, 3, getString(R.string.TypeOTHER));
				menu.add(0, 21, 4, getString(R.string.TypeBLOG));
				menu.add(0, 0, 5, getString(R.string.TypeCUSTOM));
			}
			else if(selectedLine.getTag().getClass().isInstance(new AddressClass())) {
				menu.add(0, 1, 0, getString(R.string.TypeHOME));
				menu.add(0, 2, 1, getString(R.string.TypeWORK));
				menu.add(0, 3, 2, getString(R.string.TypeOTHER));
				menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
			}
			else if(selectedLine.getTag().getClass().isInstance(new PhoneClass())) {
				menu.add(0, 1, 1, getString(R.string.TypeHOME));
				menu.add(0, 2, 2, getString(R.string.TypeMOBILE));
				menu.add(0, 3, 3, getString(R.string.TypeWORK));
				menu.add(0, 4, 4, getString(R.string.TypeFAX_WORK));
				menu.add(0, 5, 5, getString(R.string.TypeFAX_HOME));
				menu.add(0, 9, 6, getString(R.string.TypeCAR));
				menu.add(0, 7, 7, getString(R.string.TypeOTHER));
				menu.add(0, 0, 8, getString(R.string.TypeCUSTOM)); 
			}
			else if(selectedLine.getTag().getClass().isInstance(new OtherClass())) {
				menu.add(0, 0, 0, R.string.TypeCUSTOM);
			}
			else if(selectedLine.getTag().getClass().isInstance(new OrgClass())) {
				menu.add(0, 0, 0, R.string.TypeCUSTOM);
			}
			else if(selectedLine.getTag().getClass().isInstance(new RelationClass())) {
				// For relations the ids and the display order differ: spouse has id 14 but is
				// listed first, and custom (id 0) is listed last. Autocomplete lines get no
				// relation menu.
				menu.add(0, 1, 10, R.string.TypeASSISTANT);
				menu.add(0, 2, 5, R.string.TypeBROTHER);
				menu.add(0, 3, 1, R.string.TypeCHILD);
				menu.add(0, 4, 13, R.string.TypeDOMESTICPARTNER);
				menu.add(0, 5, 3, R.string.TypeFATHER);
				menu.add(0, 6, 7, R.string.TypeFRIEND);
				menu.add(0, 7, 9, R.string.TypeMANAGER);
				menu.add(0, 8, 2, R.string.TypeMOTHER);
				menu.add(0, 9, 4, R.string.TypePARENT);
				menu.add(0, 10, 12, R.string.TypePARTNER);
				menu.add(0, 11, 11, R.string.TypeREFERREDBY);
				menu.add(0, 12, 8, R.string.TypeRELATIVE);
				menu.add(0, 13, 6, R.string.TypeSISTER);
				menu.add(0, 14, 0, R.string.TypeSPOUSE);
				menu.add(0, 0, 14, R.string.TypeCUSTOM);
			}
		}
		else if(v instanceof ProfileEditFolderLineAutocomplete) {
			selectedAutocompleteLine = (ProfileEditFolderLineAutocomplete) v; 
			selectedLine = null;
			
			if(selectedAutocompleteLine.getTag().getClass().isInstance(new EmailClass())) {
				menu.add(0, 1, 0, getString(R.string.TypeHOME));
				menu.add(0, 3, 1, getString(R.string.TypeWORK));
				menu.add(0, 7, 2, getString(R.string.TypeOTHER));
				menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
			}
			else if(selectedAutocompleteLine.getTag().getClass().isInstance(new UrlClass())) {
				menu.add(0, 1, 0, getString(R.string.TypePERSONAL));
				menu.add(0, 2, 1, getString(R.string.TypeHOMEPAGE));
				menu.add(0, 3, 2, getString(R.string.TypeWORK));
				menu.add(0, 7, 3, getString(R.string.TypeOTHER));
				menu.add(0, 21, 4, getString(R.string.TypeBLOG));
				menu.add(0, 0, 5, getString(R.string.TypeCUSTOM));
			}
			else if(selectedAutocompleteLine.getTag().getClass().isInstance(new AddressClass())) {
				menu.add(0, 1, 0, getString(R.string.TypeHOME));
				menu.add(0, 2, 1, getString(R.string.TypeWORK));
				menu.add(0, 3, 2, getString(R.string.TypeOTHER));
				menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
			}
			else if(selectedAutocompleteLine.getTag().getClass().isInstance(new PhoneClass())) {
				menu.add(0, 1, 1, getString(R.string.TypeHOME));
				menu.add(0, 2, 2, getString(R.string.TypeMOBILE));
				menu.add(0, 3, 3, getString(R.string.TypeWORK));
				menu.add(0, 4, 4, getString(R.string.TypeFAX_WORK));
				menu.add(0, 5, 5, getString(R.string.TypeFAX_HOME));
				menu.add(0, 9, 6, getString(R.string.TypeCAR));
				menu.add(0, 7, 7, getString(R.string.TypeOTHER));
				menu.add(0, 0, 8, getString(R.string.TypeCUSTOM)); 
			}
			else if(selectedAutocompleteLine.getTag().getClass().isInstance(new OtherClass())) {
				menu.add(0, 0, 0, R.string.TypeCUSTOM);
			}
			else if(selectedAutocompleteLine.getTag().getClass().isInstance(new OrgClass())) {
				menu.add(0, 0, 0, R.string.TypeCUSTOM);
			}
		}
	}
	
	/**
	 * Shows the chosen title on the line's button and stores the item id as its tempType; address
	 * tags also get the id as their type. Id 0 opens a dialog for a custom label. Choosing a type
	 * does not itself set modified. Returns true so the menu selection is treated as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(selectedLine != null) {
			selectedLine.setBtnName(item.getTitle().toString());
			selectedLine.tempType = String.valueOf(item.getItemId());	
			
			if(selectedLine.getTag().getClass().isInstance(new AddressClass())) {
				((AddressClass)selectedLine.getTag()).setType(String.valueOf(item.getItemId()));
			}
			
			if(item.getItemId() == 0) {
				LayoutInflater inflater = getLayoutInflater();
				View alertContent = inflater.inflate(R.layout.alertbox_edit_type, null);
				final EditText typeEdit = (EditText) alertContent.findViewById(R.id.editType);
				
				//Edit personalizado
				new AlertDialog.Builder(this)
								.setTitle(getString(R.string.TypeCUSTOM))
								.setView(alertContent)
								.setCancelable(false)
					    		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String temp = typeEdit.getText().toString().trim();
										
										// A blank label only shows a toast; the dialog still
										// closes, and the button keeps the "custom" title set
										// above.
										if(temp.equals("")) {
											Toast.makeText(MyDataEditActivity.this, getString(R.string.Error_incomplete), Toast.LENGTH_SHORT).show();
											return;
										}
										
										selectedLine.tempLabel = temp;
										selectedLine.setBtnName(temp);
									}
					    		}).create().show();
			}
		}
		else if(selectedAutocompleteLine != null) {
			selectedAutocompleteLine.setBtnName(item.getTitle().toString());
			selectedAutocompleteLine.tempType = String.valueOf(item.getItemId());	
			
			if(selectedAutocompleteLine.getTag().getClass().isInstance(new AddressClass())) {
				((AddressClass)selectedAutocompleteLine.getTag()).setType(String.valueOf(item.getItemId()));
			}
			
			if(item.getItemId() == 0) {
				LayoutInflater inflater = getLayoutInflater();
				View alertContent = inflater.inflate(R.layout.alertbox_edit_type, null);
				final EditText typeEdit = (EditText) alertContent.findViewById(R.id.editType);
				
				//Edit personalizado
				new AlertDialog.Builder(this)
								.setTitle(getString(R.string.TypeCUSTOM))
								.setView(alertContent)
								.setCancelable(false)
					    		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String temp = typeEdit.getText().toString().trim();
										
										if(temp.equals("")) {
											Toast.makeText(MyDataEditActivity.this, getString(R.string.Error_incomplete), Toast.LENGTH_SHORT).show();
											return;
										}
										
										selectedAutocompleteLine.tempLabel = temp;
										selectedAutocompleteLine.setBtnName(temp);
									}
					    		}).create().show();
			}
		}

		return true;
	}
	
	/**
	 * Branches on request code. 0 is a picked image URI, 1 is a camera capture at Utils.photoURI,
	 * 2 loads Utils.photoURI directly, 11 is a geocode result from the map, and the cropper's code
	 * delivers the cropped image. For 0 and 1 the cropper is tried first, and the image is loaded
	 * directly only if opening it throws.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	    if(requestCode == 0) {
			if(resultCode == RESULT_OK && imageReturnedIntent != null){
				Uri selectedImage = imageReturnedIntent.getData();
				
				if(selectedImage == null) {
					// Some pickers return the URI in the action instead of the data, so that
					// string is parsed as a fallback.
					selectedImage = Uri.parse(imageReturnedIntent.getAction());
				}
				
				// OPEN CROPPER
				try {
					// When the cropper opens, the result arrives later under
					// CROP_IMAGE_ACTIVITY_REQUEST_CODE and nothing is shown yet.
					Utils.openCropper(this, selectedImage);
				} catch(Exception e1) {
					profileView.isSetImage = true;
					
					try {
						ProfileEditView.tempImage = loadSampledBitmap(selectedImage);
						photoView.setImageBitmap(ProfileEditView.tempImage);
			    		defaultPhotoView.setVisibility(View.INVISIBLE);
			    		photoView.setVisibility(View.VISIBLE);
			    		photoChanged = true;
					} catch(Exception e2) {
						Toast.makeText(this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
						Log.d("adsa", getString(R.string.failed_to_load), e1);
					}
		    		
		    		if(photoDialog != null) photoDialog.cancel();
				}
		    	
		    }
		}
		else if(requestCode == 1) {
	    	// Camera results carry no data; the captured file is read from Utils.photoURI.
	    	if(resultCode == RESULT_OK) {
		    	// OPEN CROPPER
		    	try {
		    		Utils.openCropper(this, Utils.photoURI);
				} catch(Exception e1) {
					profileView.isSetImage = true;
					
					try {
						ProfileEditView.tempImage = loadSampledBitmap(Utils.photoURI);
						photoView.setImageBitmap(ProfileEditView.tempImage);
			    		defaultPhotoView.setVisibility(View.INVISIBLE);
			    		photoView.setVisibility(View.VISIBLE);
			    		photoChanged = true;
					} catch (FileNotFoundException e2) {
						e1.printStackTrace();
					} catch (IOException e2) {
						e1.printStackTrace();
					}
				}
		    	
		    	if(photoDialog != null) photoDialog.cancel();
		    }
		}
		else if(requestCode == 2) {
		    // Loads Utils.photoURI directly without going through the cropper.
		    if(resultCode == RESULT_OK) {
		    	profileView.isSetImage = true;
		    	
		    	try {
		    		ProfileEditView.tempImage = loadSampledBitmap(Utils.photoURI);
		    		photoView.setImageBitmap(ProfileEditView.tempImage);
		    		defaultPhotoView.setVisibility(View.INVISIBLE);
		    		photoView.setVisibility(View.VISIBLE);
		    		photoChanged = true;
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
					Log.d("adsa", getString(R.string.failed_to_load), e);
				}
		    	
		    	if(photoDialog != null) photoDialog.cancel();
			}
		}
		else if(requestCode == 11) {
		    // The map activity returns the chosen place as a geocode JSON string in the "json"
		    // extra.
		    if(resultCode == RESULT_OK) {
		    	String json = imageReturnedIntent.getStringExtra("json");
		    	
		    	this.fillAddressFromGeocode(json);
		    }
		}
		else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
	        // The cropped file is decoded and becomes the pending photo that SaveTask passes to
	        // updateProfile.
	        CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);
	        
	        if (resultCode == RESULT_OK) {
	            Uri resultUri = result.getUri();
	            profileView.isSetImage = true;
				try {
					ProfileEditView.tempImage = loadSampledBitmap(resultUri);
					photoView.setImageBitmap(ProfileEditView.tempImage);
					defaultPhotoView.setVisibility(View.INVISIBLE);
					photoView.setVisibility(View.VISIBLE);
					photoChanged = true;
				} catch(Exception e) {
					Toast.makeText(this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
					Log.d("adsa", getString(R.string.failed_to_load), e);
				}

				if(photoDialog != null) photoDialog.cancel();
	        }
	    }
	}
	
	/**
	 * Fills the open address dialog's fields from a geocode JSON; the AddressClass itself changes
	 * only when the dialog's OK is pressed. Each component is read through Utils.getFromGeocode
	 * and tested against the "" literal. A JSONException is printed and leaves the fields
	 * unchanged.
	 */
	private void fillAddressFromGeocode(String json) {
		try {
			JSONObject geoJson = new JSONObject(json);
			
			String country = Utils.getFromGeocode(geoJson, "country", true);
			String neighborhood = Utils.getFromGeocode(geoJson, "neighborhood", false);
			String postalTown = Utils.getFromGeocode(geoJson, "postal_town", false);
			String locality = Utils.getFromGeocode(geoJson, "locality", false);
			String sublocality1 = Utils.getFromGeocode(geoJson, "sublocality_level_1", false);
			String sublocality2 = Utils.getFromGeocode(geoJson, "sublocality_level_2", false);
			String sublocality3 = Utils.getFromGeocode(geoJson, "sublocality_level_3", false);
			String sublocality4 = Utils.getFromGeocode(geoJson, "sublocality_level_4", false);
			
			String city = "";
			
			// The city prefers postal_town, then "locality - neighborhood", then locality combined
			// with sublocality_level_1 or with administrative_area_level_2, and otherwise locality
			// alone. For example, locality "Madrid" with neighborhood "Centro" gives "Madrid -
			// Centro".
			if(postalTown != "") city = postalTown;
			else if(neighborhood != "") city = locality != "" ? (locality + " - ") + neighborhood : neighborhood;
			else {
				String loc2 = Utils.getFromGeocode(geoJson, "sublocality_level_1", false);
				
				if(loc2 != "" && loc2.indexOf(locality) == -1) city = locality != "" ? (locality + " - ") + loc2 : loc2;
				else {
					loc2 = Utils.getFromGeocode(geoJson, "administrative_area_level_2", false);
					
					if(loc2 != "" && loc2 != locality) city = locality != "" ? (locality + " - ") + loc2 : loc2;
					else city = locality;
				}
			}
			
			String region = "";
			
			// Country code "GB" takes the region from administrative_area_level_2; every other
			// country uses level 1.
			if("GB".equals(country)) region = Utils.getFromGeocode(geoJson, "administrative_area_level_2", false);
			else region = Utils.getFromGeocode(geoJson, "administrative_area_level_1", false);
			
			String cp = Utils.getFromGeocode(geoJson, "postal_code", false);
			
			String gps = Utils.getGPSFromGeocode(geoJson);
			
			String route = Utils.getFromGeocode(geoJson, "route", false);
			String streetNumber = Utils.getFromGeocode(geoJson, "street_number", false);
			
			String dir = route;
			
			// With a street number, the street becomes "route number", for example "Gran Via" and
			// "12" give "Gran Via 12"; a number without a route is used alone.
			if(streetNumber != "") dir = route != "" ? (route + " " + streetNumber) : streetNumber;
			
			// Sin calle ni número, se compone la dirección con las sublocalidades
			if(dir == "") {
				// Sublocalities are joined as level3-level4, then ", level1", then " level2"; for
				// example "A", "B" and "C" for levels 3, 4 and 1 give "A-B, C".
				route = "";
				
				if(sublocality3 != "") route = sublocality3;
				if(sublocality4 != "") route = route != "" ? (route + "-" + sublocality4) : sublocality4;
				if(sublocality1 != "") route = route != "" ? (route + ", " + sublocality1) : sublocality1;
				if(sublocality2 != "") route = route != "" ? (route + " " + sublocality2) : sublocality2;
				
				dir = route;
			}
			
			EditText dirEdit = (EditText) addressView.findViewById(R.id.editDir); 
			EditText cpEdit = (EditText) addressView.findViewById(R.id.editCP); 
			EditText locEdit = (EditText) addressView.findViewById(R.id.editLoc); 
			EditText regionEdit = (EditText) addressView.findViewById(R.id.editRegion); 
			EditText countryEdit = (EditText) addressView.findViewById(R.id.txtCountry); 
			EditText gpsEdit = (EditText) addressView.findViewById(R.id.editGPS); 
			
			dirEdit.setText(dir);
			cpEdit.setText(cp);
			locEdit.setText(city);
			regionEdit.setText(region);
			// The ISO code is turned into its display name in the default locale, the same form
			// checkValidCountry accepts, so the field validates.
			countryEdit.setText(new LocalizedString(new Locale("", country).getDisplayCountry(Locale.getDefault()).toString(), country).name);		
			gpsEdit.setText(gps);			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Decodes the image at a reduced size. A first pass reads only its bounds, and the stream is
	 * reopened for the real decode because the first pass has consumed it.
	 */
	private Bitmap loadSampledBitmap(Uri selectedImage) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    
    	InputStream in = getContentResolver().openInputStream(selectedImage);
    	try {
    		BitmapFactory.decodeStream(in, null, options);
    	} finally {
    		Utils.closeQuietly(in);
    	}
	    
	    int finalWidth = options.outWidth;
	    int finalHeight = options.outHeight;
	    // The sample size doubles while both halved sides stay at least 96. For 4000x3000 it
	    // halves four times to 250x187 with inSampleSize 16, since the next halving would give 93.
	    // When the bounds are unknown or small, the loop stops at once and the sample stays 1.
	    int inSampleSize = 1;
	    
	    while (true) {
	        if ((finalWidth/2 < 96) || (finalHeight/2 < 96)) {
	            break;
	        }
	        finalWidth /= 2;
	        finalHeight /= 2;
	        inSampleSize *= 2;
	    }

	    options = new BitmapFactory.Options();
	    options.inSampleSize = inSampleSize;
	    
	    in = getContentResolver().openInputStream(selectedImage);
	    try {
	    	return BitmapFactory.decodeStream(in, null, options);
	    } finally {
	    	Utils.closeQuietly(in);
	    }
	}
	
	
	/**
	 * With unsaved changes the close is replaced by the discard dialog; choosing continue clears
	 * modified and calls finish() again, which then reaches super.finish().
	 */
	@Override
	public void finish() {
		if(modified == true) {
			confirmDiscard(null);
		} else {
			super.finish();
		}
	}
	
	/**
	 * The negative slot continues without saving, the neutral slot saves and quits through
	 * SaveTask, and the positive slot cancels and stays on the screen. nextIntent, when given, is
	 * started after either the discard or the save.
	 */
	private void confirmDiscard(final Intent nextIntent) {
		Resources res = getResources();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
        									.setTitle(res.getString(R.string.caution))
        									.setMessage(res.getString(R.string.modified_contact))     			  
        									.setNegativeButton(getString(R.string.continueString), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Cleared first so that the finish() call below
															// closes the screen instead of reopening this
															// dialog.
															modified = false;
															if(nextIntent != null) {
																startActivity(nextIntent);
																setResult(Activity.RESULT_OK);
															}
															finish();
														}
									})
									.setNeutralButton(getString(R.string.saveandquit), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// SaveTask finishes the activity itself after saving,
											// starting nextIntent if there is one.
											saveContact(nextIntent);
										}

									})
        				        		.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.cancel();
														}
									});

		alert.create().show();
	}
		
	  /**
	   * Returns the activity for dialog builders inside anonymous listeners, where this would
	   * refer to the listener instead.
	   */
	  private Context asContext() {
	    return this;
	  }

}
