/*
 * Activity that edits one contact card. It loads the card from a contacts-provider URI sent with a
 * VIEW intent, or else from Globals.mCard, fills a ProfileEditView form, and lets the user change
 * typed lines, addresses, the photo and a kcode lookup that merges a remote card into the local
 * one. Any edit raises hasChanges, which shows the OK button and makes finish() ask before
 * leaving. Saving runs on an AsyncTask that reads the form back, drops blank entries, writes
 * SQLite, then updates device contacts and the bound XMPP service.
 */
package com.welviren.kcode.mycontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.LocalizedString;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.exceptions.DeletedAccountException;
import com.welviren.kcode.interfaces.MyFilterableAdapter;
import com.welviren.kcode.storage.RemoveClass;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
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

public class MyContactsContactEditActivity extends KylookBaseActivity
{

    /**
     * ISO country codes from Locale.getISOCountries(), refilled each time the address dialog is
     * opened.
     */
    String[] countries;
    /**
     * Receives messages from profileView, keyed by the id of the view that was touched; see the
     * dispatch in onCreate.
     */
    Handler messageHandler;
    Button mapButton;
    /**
     * Non-null only while a country picker is showing. The focus and click listeners on the
     * address country field open a picker only when this is null, and every close path (item
     * click, OK, Cancel, back) resets it to null so the picker can open again.
     */
    AlertDialog countryDialog;
    private ProfileEditView profileView;
    private ImageButton backButton;
    private ImageButton okButton;
    /**
     * The card being edited. saveContact replaces it with the card read back from the form, and
     * LoadingKCodeTask replaces it with the merged card from a kcode lookup.
     */
    private LxCard contact;
    /**
     * Set by serviceConnection when the bind in onResume completes and cleared on disconnect;
     * saveContact reaches the server through it.
     */
    XMPPService xmppService;
    /**
     * Set to true when saving finds blank entries to drop or the card XML differs from its state
     * before the edit; it forces saveContact to push the card to the device contacts.
     */
    Boolean contactChanged = false;
    /**
     * True once the user has edited anything since the form was filled. It controls the OK button
     * and makes finish() show the keep/save/discard prompt; saveContact clears it only after a
     * successful database write.
     */
    private boolean hasChanges = false;
    /**
     * Set by saveContact when the SQLite write throws; SaveContactTask then skips the success
     * toast.
     */
    private boolean saveFailed = false;
    /**
     * True only after a new photo was decoded into profileView.tempImage; saveContact writes the
     * picture file only when this and tempImage are both set.
     */
    private boolean imageSet = false;
    private ImageView photoImageView;
    private ImageView photoPickerView;
    private ImageView defaultPhotoView;
    /**
     * Last kcode sent to LoadingKCodeTask, stored from the worker thread. The kcode focus listener
     * skips a lookup when the field still holds this same code.
     */
    String lastKCode = "";
    private AlertDialog photoDialog;
    /**
     * Exactly one of folderLine and folderLineAutocomplete is non-null after onCreateContextMenu;
     * onContextItemSelected uses whichever is set as the line the chosen type applies to.
     */
    private ProfileEditFolderLine folderLine;
    private ProfileEditFolderLineAutocomplete folderLineAutocomplete;
    /**
     * Location text sent to the map activity: the parsed GPS value if there is one, else the
     * address parts joined by ", ".
     */
    private String currentDir;

    /**
     * Shows a searchable country list for the address dialog and copies the chosen or typed
     * country into the address dialog's country field. It reads that field from addressView, so it
     * must only be called while the address dialog built in the message handler is the current
     * addressView.
     */
    public void openCountryDialog(AddressClass address, MyFilterableAdapter adapter) {

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alertbox_edit_country, null);
        ListView lv = (ListView) dialogLayout.findViewById(R.id.listViewCountries);
        final EditText txtCountry = (EditText) dialogLayout.findViewById(R.id.txtCountry);
        final EditText addressCountry = (EditText) addressView.findViewById(R.id.txtCountry);
        // The filter watcher is attached before the text is copied in, so typing in the search box
        // narrows the list as the user types; the initial filter from the copied text is reset
        // again in onShow.
        txtCountry.addTextChangedListener(new AdapterFilterWatcher(adapter));
        txtCountry.setText(addressCountry.getText());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds country display names, so the picked item is a String and goes
                // to both the search box and the address field.
                String selectedItem = (String) adapter.getItem(position);
                txtCountry.setText(selectedItem);
                addressCountry.setText(txtCountry.getText());
                if (countryDialog != null) {
                    countryDialog.dismiss();
                }
                countryDialog = null;
            }
        });
        // Dialog theme: Holo light without action bar from Honeycomb on, the plain light no-title
        // theme on older versions.
        Context dialogListContext;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            dialogListContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            dialogListContext = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogListContext);
        // As in the other dialogs of this class, the OK label sits on the negative slot and Cancel
        // on the positive slot. OK copies whatever is typed in the search box, even text that
        // matches no country.
        builder.setView(dialogLayout)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addressCountry.setText(txtCountry.getText());
                        countryDialog = null;
                    }
                })
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        countryDialog = null;
                    }
                });
        countryDialog = builder.create();
        // Transparent window background so only the inflated layout's own background is drawn.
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
                // Clears the filter once the dialog is visible, so the whole country list is shown
                // even though the search box already holds the current country.
                adapter.getFilter().filter("");
            }
        });
        countryDialog.show();
    }

    /**
     * Builds the edit screen: finds the bar buttons, wires them, sets up the form's message
     * handler and kcode listeners, resets shared edit state, then loads the contact and fills the
     * form. The activity finishes when no contact can be found or the form cannot be filled.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.edit_contact_view);
        okButton = (ImageButton)findViewById(R.id.editBarOk);
        backButton = (ImageButton)findViewById(R.id.editBarBack);
        // Must run after okButton and backButton are found, since it attaches their click
        // listeners.
        onResumeFromBackground();
        profileView = (ProfileEditView)findViewById(R.id.profileView);
        profileView.setTypeContact(true);
        // Dispatches profileView events by message id: btnRemove clears a date or event line,
        // btnName opens the type menu for a line, editText opens the address editor or just marks
        // the card as changed.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                if(inputMessage.what == R.id.btnRemove)
                {
                    ProfileEditFolderLine aux = (ProfileEditFolderLine)inputMessage.obj;
                    // Only date and event lines are cleared here; a remove message for any other
                    // line type is ignored by this handler.
                    if(aux.getTag() instanceof Date || aux.getTag() instanceof EventClass)
                    {
                        aux.setText("");
                        hasChanges = true;
                        okButton.setVisibility(View.VISIBLE);
                    }
                }
                else if(inputMessage.what == R.id.btnName)
                {
                    if(inputMessage.obj instanceof ProfileEditFolderLine) {
                        ProfileEditFolderLine aux = (ProfileEditFolderLine) inputMessage.obj;
                        // The view is unregistered and registered again just before
                        // openContextMenu, so the menu built in onCreateContextMenu is for this
                        // exact line.
                        unregisterForContextMenu(aux);
                        registerForContextMenu(aux);
                        openContextMenu(aux);
                    }
                    else {
                        ProfileEditFolderLineAutocomplete aux = (ProfileEditFolderLineAutocomplete) inputMessage.obj;
                        unregisterForContextMenu(aux);
                        registerForContextMenu(aux);
                        openContextMenu(aux);
                    }
                }
                else if(inputMessage.what == R.id.editText)
                {
                    ProfileEditFolderLine aux = (ProfileEditFolderLine)inputMessage.obj;
                    // Any editText message whose tag is not a Date or EventClass is treated as an
                    // address line; the tag is cast to AddressClass.
                    if(!(aux.getTag() instanceof Date || aux.getTag() instanceof EventClass)) {
                        final AddressClass address = (AddressClass) (aux.getTag());
                        LayoutInflater inflater = getLayoutInflater();
                        // The inflated dialog view is kept in the addressView field because
                        // openCountryDialog, mapClickListener and fillAddressFromGeocode all read
                        // its fields later.
                        addressView = inflater.inflate(R.layout.alertbox_edit_address, null);

                        mapButton = (Button)addressView.findViewById(R.id.mapButton);
                        mapButton.setOnClickListener(mapClickListener);

                        countries = Locale.getISOCountries();

                        List<LocalizedString> myCountries = new ArrayList<LocalizedString>();
                        List<String> displayCountries = new ArrayList<String>();

                        // Each code is turned into its name in the default locale; for example
                        // code "DE" gives the display name of Germany in the user's language.
                        for(String country : countries) {
                            Locale locale = new Locale("", country);
                            String countryName = locale.getDisplayCountry(java.util.Locale.getDefault()).toString();
                            LocalizedString pair = new LocalizedString(countryName, country);
                            displayCountries.add(pair.name);
                            myCountries.add(pair);
                        }
                        // Only myCountries is sorted, using LocalizedString's natural order;
                        // displayCountries stays in ISO-code order and feeds the searchable
                        // picker.
                        Collections.sort(myCountries);

                        // Filterable adapter over the plain display names, used by
                        // openCountryDialog's search list.
                        final MyFilterableAdapter countriesAdapter = new MyFilterableAdapter(getBaseContext(), R.layout.simple_list_line_spinner, displayCountries);

                        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        EditText dir = (EditText)addressView.findViewById(R.id.editDir);
                        EditText dirExt = (EditText)addressView.findViewById(R.id.editDirExt);
                        EditText poBox = (EditText)addressView.findViewById(R.id.editPoBox);
                        EditText cp = (EditText)addressView.findViewById(R.id.editCP);
                        EditText loc = (EditText)addressView.findViewById(R.id.editLoc);
                        EditText region = (EditText)addressView.findViewById(R.id.editRegion);
                        final EditText country = (EditText)addressView.findViewById(R.id.txtCountry);
                        // Focus and click both open the picker, guarded by countryDialog so a
                        // second picker is never stacked while one is open.
                        country.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(hasFocus) {
                                    if(countryDialog == null) {
                                        openCountryDialog(address, countriesAdapter);
                                    }
                                }
                            }
                        });
                        country.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(countryDialog == null) {
                                    openCountryDialog(address, countriesAdapter);
                                }
                            }
                        });
                        // Final alias so the spinner's dialog callback can write into the country
                        // field.
                        final EditText country2 = country;
                        final EditText gps = (EditText)addressView.findViewById(R.id.editGPS);
                        ImageButton spinner = (ImageButton)addressView.findViewById(R.id.btnSpinner);

                        // Postal code and PO box accept general text with word capitalisation
                        // rather than a numeric keyboard.
                        cp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        poBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                        final ArrayAdapter<LocalizedString> adapter = new ArrayAdapter<LocalizedString>(getBaseContext(),R.layout.simple_list_line_spinner,R.id.text, myCountries);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
                                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the row index in the dialog, and the rows come
                                        // from the sorted myCountries, so the same index gives the
                                        // chosen country.
                                        country2.setText(myCountries.get(which).name);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });

                        // Fills the dialog from the address as it is now; nothing is written back
                        // unless OK is pressed.
                        dir.setText(address.getDir());
                        dirExt.setText(address.getDirExt());
                        poBox.setText(address.getApCorreos());
                        cp.setText(address.getCp());
                        loc.setText(address.getLoc());
                        region.setText(address.getRegion());
                        country.setText(address.getCountry());

                        String gpsText = address.getGps();
                        gps.setText(gpsText);
                        // Every text is trimmed before being stored, and the GPS text is
                        // normalised by LxCard.parseGps. completarAddresses then refreshes the
                        // address lines on the form, and the change flag and OK button are set.
                        // Cancel discards the dialog's edits.
                        new AlertDialog.Builder(getDialogContext()).setView(addressView)
                        .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                address.setDir(dir.getText().toString().trim());
                                address.setDirExt(dirExt.getText().toString().trim());
                                address.setApCorreos(poBox.getText().toString().trim());
                                address.setCp(cp.getText().toString().trim());
                                address.setLoc(loc.getText().toString().trim());
                                address.setRegion(region.getText().toString().trim());
                                address.setCountry(country.getText().toString().trim());
                                String gpsAux = LxCard.parseGps(gps.getText().toString().trim());
                                address.setGps(gpsAux);
                                profileView.completarAddresses();
                                hasChanges = true;
                                okButton.setVisibility(View.VISIBLE);
                            }
                        })
                        .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .create()
                        .show();
                    }
                    else
                    {
                        // Date and event lines only mark the card as changed; their values are
                        // taken from the form when saving.
                        hasChanges = true;
                        okButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        profileView.setHandler(messageHandler);
        // Any text edit in the form marks the card as changed and shows the OK button.
        profileView.setEditTextListener(new OnEditTextListener() {
            @Override
            public void onEditText() {
                hasChanges = true;
                okButton.setVisibility(View.VISIBLE);
            }
        });
        // When the kcode field loses focus with a non-empty code, a lookup starts, unless the same
        // code was already looked up last time.
        profileView.setKCodeFocusListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    EditText editKCode = (EditText)view;
                    Editable kCode = editKCode.getText();
                    if(!TextUtils.isEmpty(kCode.toString())) {
                        if(TextUtils.isEmpty(lastKCode) || !lastKCode.equals(kCode.toString())) {

                            new LoadingKCodeTask().execute(kCode.toString());
                        }
                    }
                }
            }
        });
        profileView.setKCodeTextWatcherListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The kcode lookup button is enabled only while the field holds some text.
                if(TextUtils.isEmpty(s.toString())) {
                    profileView.setKCodeButtonEnabled(false);
                } else {
                    profileView.setKCodeButtonEnabled(true);
                }
            }
        });
        profileView.setBtnKCodeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileView.clearFocusKCode();
                // kCodeLoading is set in onPreExecute, so a press while a lookup is still running
                // starts no second task.
                if(!TextUtils.isEmpty(profileView.getKCode()) && !kCodeLoading) {
                    new LoadingKCodeTask().execute(profileView.getKCode());
                }
            }
        });
        photoImageView = (ImageView)findViewById(R.id.imageView);
        photoPickerView = (ImageView)findViewById(R.id.imageViewC);
        defaultPhotoView = (ImageView)findViewById(R.id.imageViewDefault);
        photoPickerView.setOnClickListener(photoClickListener);
        // Clears the global add/remove lists and the form's temporary image, addresses and events,
        // so nothing left from an earlier edit is saved with this card.
        Globals.setRemoveItems(null);
        Globals.setAddedItems(null);
        profileView.tempImage = null;
        profileView.setTempAddresses(null);
        profileView.setTempEvents(null);
        // VIEW intent with data: the URI is a contacts-provider row whose DATA1 column holds this
        // app's contact id.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null) {
            // editando marks that an existing card is being edited, so saveContact updates it
            // instead of adding a new one.
            Globals.editando = true;
            Uri uri = getIntent().getData();
            Cursor contactCursor = getContentResolver().query(uri, null, null, null, null);

            try {
                if (contactCursor != null && contactCursor.moveToNext()) {
                    try {
                        // A DATA1 value that is not a number finishes the activity through the
                        // catch below.
                        int idKyloob = Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex("DATA1")));
                        final SQLiteHelper sqLiteHelper = Globals.getDbManager(this);
                        // An id of -1 is resolved through the row's raw contact id, mapped by
                        // SQLiteHelper.getContactPos to the stored contact position.
                        if (idKyloob == -1) {
                            int rawIdKyloob = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            Integer posicionContacto = sqLiteHelper.getContactPos(rawIdKyloob);
                            idKyloob = posicionContacto;
                        }
                        contact = sqLiteHelper.getContact(idKyloob);
                    } catch (NumberFormatException ex) {
                        finish();
                    }
                } else {
                    finish();
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        } else if (Globals.mCard == null)
        {
            finish();
        }
        else
        {
            contact = Globals.mCard;
        }
        if(contact != null)
        {
            profileView.isContact = true;
            if (!profileView.completeForm(contact)) {
                finish();
            }
            // Cleared after filling so the freshly loaded form counts as unmodified.
            hasChanges = false;
        }
        else
        {
            finish();
        }
        // Hides OK at the end of setup, overriding the visible state set in
        // onResumeFromBackground; edits show it again.
        okButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the edit button of the shared bar and wires OK to save and Back to onBackPressed,
     * which leads to the finish() prompt when there are unsaved edits.
     */
    private void onResumeFromBackground()
    {
        ((ImageButton)findViewById(R.id.editBarEdit)).setVisibility(View.INVISIBLE);
        getResources();
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // lastSearch is set to the separator constant before saving; SaveContactTask sets
                // it to "-1" when done.
                Globals.lastSearch = Constants.SEPARATOR;
                new SaveContactTask().execute();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Keeps the soft keyboard hidden on return and binds the XMPP service each time the activity
     * resumes; the bind is released in onPause, so xmppService is only usable between the two.
     */
    @Override
    public void onResume(){
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = new Intent(this, XMPPService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause(){
        super.onPause();
        unbindService(serviceConnection);
    }

    /**
     * Calls the base finish() directly, so the unsaved-changes prompt of the overridden finish()
     * is not shown while the activity is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        super.finish();
    }

    /**
     * Runs on SaveContactTask's worker thread. It reads the form into the card, drops blank
     * entries, writes SQLite, saves a new photo, pushes the card to the device contacts and sends
     * it through XMPP. On a database failure it sets saveFailed and stops before any of the later
     * steps.
     */
    public void saveContact() {
        String contactXml = null;
        String contactXmlAfter = null;
        saveFailed = false;
        // A snapshot of the XML before the form is read back is taken only when editing an
        // existing card; for a new card contactXml stays null and the change comparison below is
        // skipped.
        if(Globals.editando) {
            contactXml = contact.toXML(getBaseContext(), true);
        }
        // Order matters: the form is read first, blank entries are removed second, and only then
        // is the XML compared, so dropped blank lines also count as a change.
        contact = profileView.getLXCARDfromForm(contact);
        removeEmptyEntries();
        profileView.removeEmptyLinesFromGlobalAdd();
        if(contactXml != null && !contactXml.equals(contact.toXML(getBaseContext(), true))) {
            hasChanges = true;
            contactChanged = true;
        }

        long time1 = System.currentTimeMillis();
        final SQLiteHelper sqLiteHelper = Globals.getDbManager(this);
        try {
            // On failure hasChanges is left as it was, so the finish() that follows in
            // SaveContactTask shows the unsaved-changes prompt again.
            sqLiteHelper.addOrUpdateContact(contact);
        } catch (Exception e) {
            e.printStackTrace();
            saveFailed = true;
            return;
        }
        long time2 = System.currentTimeMillis();

        if(profileView.tempImage != null && imageSet) {
            // The picture is stored under "contact" plus the card id; a card with id 42 is saved
            // as "contact42".
            StorageHelper.savePicture(getApplicationContext(), "contact" + Integer.toString(contact.getId()), profileView.tempImage, StorageHelper.MODE.INTERNAL);
            profileView.tempImage = null;
        }

        final long time3 = System.currentTimeMillis();
        // imageChanged holds the result of ContactsManager.areEqualsImages on the before and after
        // XML, so it is true when that call reports equal images. The card's image-changed flag is
        // set to the opposite value, and false for new cards.
        Boolean imageChanged = false;
        if(Globals.editando) {
            contactXmlAfter = contact.toXML(getBaseContext(), true);
            imageChanged = ContactsManager.areEqualsImages(contactXml, contactXmlAfter);
        }
        if(imageChanged) {
            contact.setImageChanged(false);
        } else {
            contact.setImageChanged(true);
        }
        final Boolean changesInProvider;
        // changesInProvider is the result of ContactsManager.areEquals when nothing was flagged
        // earlier, and false when contactChanged is set; the device contact is updated, with
        // Globals' removal list, only when it is false.
        if(Globals.editando) {
            if(!contactChanged) {
                changesInProvider = ContactsManager.areEquals(contactXml, contactXmlAfter);
            } else {
                changesInProvider = false;
            }
            if (!changesInProvider) {
                new Thread() {
                    public void run() {
                        ContactsManager.updateContact(MyContactsContactEditActivity.this.getBaseContext(), contact, Globals.getRemoveItems());
                    }
                }.run();
            }
        } else {
            // A new card is added to the device contacts on a separate thread; a
            // DeletedAccountException there is only logged.
            changesInProvider = true;
            new Thread() {
                public void run() {
                    try {
                        ContactsManager.addContact(MyContactsContactEditActivity.this.getBaseContext(), contact, false);
                    } catch (DeletedAccountException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }


        final long time4 = System.currentTimeMillis();
        // An existing card is sent with modificarContacto only when the provider step above ran;
        // its second argument is the same value given to setImageChanged. A new card is sent with
        // altaContacto.
        if(Globals.editando) {
            if (!changesInProvider) {
                if (imageChanged) {
                    xmppService.services.modificarContacto(contact, false);
                } else {
                    xmppService.services.modificarContacto(contact, true);
                }
            }
        }
        else
        {
            xmppService.services.altaContacto(contact);
        }
        // Clears the global add/remove lists and sets editando, so a second save of the same card
        // updates it instead of adding it again.
        Globals.setRemoveItems(null);
        Globals.setAddedItems(null);
        Globals.editando = true;
        hasChanges = false;
    }

    /**
     * Removes blank entries from each list on the card. A blank entry that is in Globals' added
     * list was never stored, so it is just taken out of that list; any other blank entry is queued
     * as a RemoveClass (id and table) for deletion when the contact is updated.
     */
    private void removeEmptyEntries() {

        List<EmailClass> listaEmails = contact.getEmails();
        List<EmailClass> listaFiltrada = new ArrayList<EmailClass>();
        for(EmailClass item : listaEmails) {
            // Emails and phones are trimmed first, so a value of only spaces counts as blank.
            if(!item.getValue().trim().isEmpty()) {
                listaFiltrada.add(item);
            } else {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            }
        }
        contact.setEmails(listaFiltrada);
        List<PhoneClass> listaTelefonos = contact.getPhones();
        List<PhoneClass> listaFiltradaTelefonos = new ArrayList<PhoneClass>();
        for(PhoneClass item : listaTelefonos) {
            if(!item.getValue().trim().isEmpty()) {
                listaFiltradaTelefonos.add(item);
            } else {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            }
        }
        contact.setPhones(listaFiltradaTelefonos);

        List<OrgClass> listaOrgs = contact.getOrgs();
        List<OrgClass> listaFiltradaOrgs = new ArrayList<OrgClass>();
        for(OrgClass item : listaOrgs) {
            // An organisation is dropped only when both job and organisation are empty.
            if(item.getJob().isEmpty() && item.getOrganization().isEmpty()) {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            } else {
                listaFiltradaOrgs.add(item);
            }
        }
        contact.setOrgs(listaFiltradaOrgs);

        List<UrlClass> listaUrls = contact.getUrls();
        List<UrlClass> listaFiltradaUrls = new ArrayList<UrlClass>();
        for(UrlClass item : listaUrls) {
            // URLs are not trimmed here, so only an exactly empty value is dropped.
            if(!item.getValue().isEmpty()) {
                listaFiltradaUrls.add(item);
            } else {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            }
        }
        contact.setUrls(listaFiltradaUrls);

        List<OtherClass> listaOthers = contact.getOthers();
        List<OtherClass> listaFiltradaOthers = new ArrayList<OtherClass>();
        for(OtherClass item : listaOthers) {
            // Other and relation entries are dropped only when both label and value are empty.
            if(item.getLabel().isEmpty() && item.getValue().isEmpty()) {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            } else {
                listaFiltradaOthers.add(item);
            }
        }
        contact.setOthers(listaFiltradaOthers);

        List<RelationClass> listaRelations = contact.getRelations();
        List<RelationClass> listaFiltradaRelations = new ArrayList<RelationClass>();
        for(RelationClass item : listaRelations) {
            if(item.getLabel().isEmpty() && item.getValue().isEmpty()) {
                contactChanged = true;
                    if(Globals.getAddedItems().contains(item)) {
                        Globals.getAddedItems().remove(item);
                    } else {
                        RemoveClass removeClass = new RemoveClass(item.getId(), item.getTable());
                        Globals.getRemoveItems().add(removeClass);
                    }
            } else {
                listaFiltradaRelations.add(item);
            }
        }
        contact.setRelations(listaFiltradaRelations);
    }

    /**
     * Root view of the address dialog that is open or was open last; null until the first address
     * line is edited.
     */
    View addressView = null;

    /**
     * Builds the type menu for the line being edited, chosen by the class of the line's tag. Each
     * menu.add passes group 0, an item id that later becomes the line's type, a sort order and a
     * title; item id 0 is always the custom-type entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(v instanceof ProfileEditFolderLine)
        {
            folderLine = (ProfileEditFolderLine)v;
            folderLineAutocomplete = null;
            // isInstance on a new object matches when the tag's class is that class or a supertype
            // of it; the checks run in this order and the first match wins.
            if(folderLine.getTag().getClass().isInstance(new EmailClass())) {
                menu.add(0, 1, 0, getString(R.string.TypeHOME));
                menu.add(0, 3, 1, getString(R.string.TypeWORK));
                menu.add(0, 7, 2, getString(R.string.TypeOTHER));
                menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
            } else if(folderLine.getTag().getClass().isInstance(new UrlClass())) {
                menu.add(0, 1, 0, getString(R.string.TypePERSONAL));
                menu.add(0, 2, 1, getString(R.string.TypeHOMEPAGE));
                menu.add(0, 3, 2, getString(R.string.TypeWORK));
                menu.add(0, 7, 3, getString(R.string.TypeOTHER));
                menu.add(0, 21, 4, getString(R.string.TypeBLOG));
                menu.add(0, 0, 5, getString(R.string.TypeCUSTOM));
            } else if(folderLine.getTag().getClass().isInstance(new AddressClass())) {
                menu.add(0, 1, 0, getString(R.string.TypeHOME));
                menu.add(0, 2, 1, getString(R.string.TypeWORK));
                menu.add(0, 3, 2, getString(R.string.TypeOTHER));
                menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
            } else if(folderLine.getTag().getClass().isInstance(new PhoneClass())) {
                // Phone entries use orders 1 to 8, so they keep the order in which they are added.
                menu.add(0, 1, 1, getString(R.string.TypeHOME));
                menu.add(0, 2, 2, getString(R.string.TypeMOBILE));
                menu.add(0, 3, 3, getString(R.string.TypeWORK));
                menu.add(0, 4, 4, getString(R.string.TypeFAX_WORK));
                menu.add(0, 5, 5, getString(R.string.TypeFAX_HOME));
                menu.add(0, 9, 6, getString(R.string.TypeCAR));
                menu.add(0, 7, 7, getString(R.string.TypeOTHER));
                menu.add(0, 0, 8, getString(R.string.TypeCUSTOM));
            } else if(folderLine.getTag().getClass().isInstance(new OtherClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            } else if(folderLine.getTag().getClass().isInstance(new OrgClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            } else if(folderLine.getTag().getClass().isInstance(new RelationClass())) {
                // The order argument, not the item id, sets the shown order: spouse (order 0)
                // comes first, then child, mother, father, and custom (order 14) is last.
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
            } else if(folderLine.getTag().getClass().isInstance(new EventClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            }
        } else {
            // Any view that is not a ProfileEditFolderLine is cast to the autocomplete line; only
            // these two line types are registered for context menus in this class.
            folderLine = null;
            folderLineAutocomplete = (ProfileEditFolderLineAutocomplete)v;
            if(folderLineAutocomplete.getTag().getClass().isInstance(new EmailClass())) {
                menu.add(0, 1, 0, getString(R.string.TypeHOME));
                menu.add(0, 3, 1, getString(R.string.TypeWORK));
                menu.add(0, 7, 2, getString(R.string.TypeOTHER));
                menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new UrlClass())) {
                menu.add(0, 1, 0, getString(R.string.TypePERSONAL));
                menu.add(0, 2, 1, getString(R.string.TypeHOMEPAGE));
                menu.add(0, 3, 2, getString(R.string.TypeWORK));
                menu.add(0, 7, 3, getString(R.string.TypeOTHER));
                menu.add(0, 21, 4, getString(R.string.TypeBLOG));
                menu.add(0, 0, 5, getString(R.string.TypeCUSTOM));
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new AddressClass())) {
                menu.add(0, 1, 0, getString(R.string.TypeHOME));
                menu.add(0, 2, 1, getString(R.string.TypeWORK));
                menu.add(0, 3, 2, getString(R.string.TypeOTHER));
                menu.add(0, 0, 3, getString(R.string.TypeCUSTOM));
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new PhoneClass())) {
                menu.add(0, 1, 1, getString(R.string.TypeHOME));
                menu.add(0, 2, 2, getString(R.string.TypeMOBILE));
                menu.add(0, 3, 3, getString(R.string.TypeWORK));
                menu.add(0, 4, 4, getString(R.string.TypeFAX_WORK));
                menu.add(0, 5, 5, getString(R.string.TypeFAX_HOME));
                menu.add(0, 9, 6, getString(R.string.TypeCAR));
                menu.add(0, 7, 7, getString(R.string.TypeOTHER));
                menu.add(0, 0, 8, getString(R.string.TypeCUSTOM));
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new OtherClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new OrgClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new RelationClass())) {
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
            } else if(folderLineAutocomplete.getTag().getClass().isInstance(new EventClass())) {
                menu.add(0, 0, 0, R.string.TypeCUSTOM);
            }
        }
    }

    /**
     * Applies the picked type to the line remembered in onCreateContextMenu: the item title
     * becomes the button name and the item id becomes tempType as a string; address tags also get
     * the type set directly on the AddressClass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(folderLine != null) {
            folderLine.setBtnName(item.getTitle().toString());
            folderLine.tempType = String.valueOf(item.getItemId());
            if(folderLine.getTag().getClass().isInstance(new AddressClass())) {
                ((AddressClass)folderLine.getTag()).setType(String.valueOf(item.getItemId()));
            }
            // Item id 0 asks for a custom label. The dialog cannot be cancelled; an empty label
            // shows an error toast and leaves the custom title already set as the button name.
            if (item.getItemId() == 0) {
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.alertbox_edit_type, null);
                final EditText editText = (EditText) dialogLayout.findViewById(R.id.editType);
                new AlertDialog.Builder(this).setTitle(getString(R.string.TypeCUSTOM)).setView(dialogLayout).setCancelable(false)
                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String myCustomString = editText.getText().toString().trim();
                                if (myCustomString.equals("")) {
                                    Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.Error_incomplete), Toast.LENGTH_SHORT).show();
                                } else {
                                    folderLine.tempLabel = myCustomString;
                                    folderLine.setBtnName(myCustomString);
                                }
                            }
                        }).create().show();
            }
        } else if(folderLineAutocomplete != null) {
            folderLineAutocomplete.setBtnName(item.getTitle().toString());
            folderLineAutocomplete.tempType = String.valueOf(item.getItemId());
            if(folderLineAutocomplete.getTag().getClass().isInstance(new AddressClass())) {
                ((AddressClass)folderLineAutocomplete.getTag()).setType(String.valueOf(item.getItemId()));
            }
            if (item.getItemId() == 0) {
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.alertbox_edit_type, null);
                final EditText editText = (EditText) dialogLayout.findViewById(R.id.editType);
                new AlertDialog.Builder(this).setTitle(getString(R.string.TypeCUSTOM)).setView(dialogLayout).setCancelable(false)
                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String myCustomString = editText.getText().toString().trim();
                                if (myCustomString.equals("")) {
                                    Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.Error_incomplete), Toast.LENGTH_SHORT).show();
                                } else {
                                    folderLineAutocomplete.tempLabel = myCustomString;
                                    folderLineAutocomplete.setBtnName(myCustomString);
                                }
                            }
                        }).create().show();
            }
        }
        // Returning true marks the menu item as handled.
        return true;
    }

    /**
     * Handles results by request code: 0 for gallery, 1 for camera, the cropper's code for a
     * cropped image, and 11 for the map search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0)//Gallery
        {
            if(resultCode == RESULT_OK)
            {
                if(data != null)
                {
                    Uri imageUri = data.getData();
                    if(imageUri == null)
                    {
                        // When the gallery returns no data URI, the intent action string is parsed
                        // as the image URI instead.
                        imageUri = Uri.parse(data.getAction());
                    }
                    try
                    {
                        // On success the cropped image comes back under
                        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE. If launching the cropper
                        // throws, the original image is decoded and shown directly without
                        // cropping.
                        Utils.openCropper(this, imageUri);
                    }
                    catch (Exception e)
                    {
                        profileView.isSetImage = true;
                        try
                        {
                            profileView.tempImage = decodeScaledBitmap(imageUri);
                            photoImageView.setImageBitmap(profileView.tempImage);
                            defaultPhotoView.setVisibility(View.INVISIBLE);
                            photoImageView.setVisibility(View.VISIBLE);
                            imageSet = true;
                        } catch (Exception ex) {
                            Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
                            Log.d("adsa", getString(R.string.failed_to_load), ex);
                        }

                        if(photoDialog != null)
                        {
                            photoDialog.cancel();
                        }
                    }
                }
            }
        }
        else if(requestCode == 1)//Camera
        {
            if(resultCode == RESULT_OK)
            {
                try
                {
                    // The camera writes its picture to Utils.photoURI, which is cropped the same
                    // way, or decoded directly if the cropper cannot be started.
                    Utils.openCropper(this, Utils.photoURI);
                }
                catch (Exception e)
                {
                    profileView.isSetImage = true;
                    try {
                        profileView.tempImage = decodeScaledBitmap(Utils.photoURI);
                        photoImageView.setImageBitmap(profileView.tempImage);
                        defaultPhotoView.setVisibility(View.INVISIBLE);
                        photoImageView.setVisibility(View.VISIBLE);
                        imageSet = true;
                    } catch (FileNotFoundException e2) {
                        Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
                        e2.printStackTrace();
                    } catch (IOException e3) {
                        Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
                        e3.printStackTrace();
                    }

                    if(photoDialog != null)
                    {
                        photoDialog.cancel();
                    }
                }
            }
        }
        else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // The crop result is read before the result code is checked; its URI is used only when
            // the result is RESULT_OK.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK)
            {
                Uri imageUri = result.getUri();
                profileView.isSetImage = true;
                try
                {
                    profileView.tempImage = decodeScaledBitmap(imageUri);
                    photoImageView.setImageBitmap(profileView.tempImage);
                    defaultPhotoView.setVisibility(View.INVISIBLE);
                    photoImageView.setVisibility(View.VISIBLE);
                    imageSet = true;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.failed_to_load), Toast.LENGTH_SHORT).show();
                    Log.d("adsa", getString(R.string.failed_to_load), ex);
                }
                if(photoDialog != null)
                {
                    photoDialog.cancel();
                }
            }
        }
        else if(requestCode == 11)//Map search
        {
            if(resultCode == RESULT_OK)
            {
                // The map activity returns a geocoder JSON string under the "json" extra, which
                // fills the address dialog still held in addressView.
                String json = data.getStringExtra("json");
                fillAddressFromGeocode(json);
            }
        }
    }

    /**
     * Fills the open address dialog from a geocoder JSON result. Each part is taken with
     * Utils.getFromGeocode by component type, combined into street, city and region, and written
     * into addressView's fields. A JSON parse error is only logged and leaves the fields as they
     * were.
     */
    private void fillAddressFromGeocode(String json) {
        try {
            JSONObject jsonResponse = new JSONObject(json);
            String googleRoute = Utils.getFromGeocode(jsonResponse, "route", false);
            String googleStreetNumber = Utils.getFromGeocode(jsonResponse, "street_number", false);
            // The street number follows the route after a space; route "High Street" with number
            // "12" gives "High Street 12".
            if(googleStreetNumber != "") {
                if(googleRoute == "") { googleRoute = googleStreetNumber; }
                else { googleRoute += " " + googleStreetNumber; }
            }
            String googleStreet = googleRoute;
            // With no route or number, the street is built from sublocality levels as level 3,
            // then "-" level 4, then ", " level 1, then " " level 2; levels A, B, C, D give "A-B,
            // C D".
            if(googleStreet == "") {
                //Without street or number, build the street from the sublocality levels
                String googleSubLocalityLevel = Utils.getFromGeocode(jsonResponse, "sublocality_level_1", false);
                String googleSubLocalityLevel2 = Utils.getFromGeocode(jsonResponse, "sublocality_level_2", false);
                String googleSubLocalityLevel3 = Utils.getFromGeocode(jsonResponse, "sublocality_level_3", false);
                String googleSubLocalityLevel4 = Utils.getFromGeocode(jsonResponse, "sublocality_level_4", false);
                if(googleSubLocalityLevel3 != "") { googleStreet = googleSubLocalityLevel3; }
                if(googleSubLocalityLevel4 != "") {
                    if(googleStreet != "") { googleStreet += "-" + googleSubLocalityLevel4; }
                    else { googleStreet = googleSubLocalityLevel4; }
                }
                if(googleSubLocalityLevel != "") {
                    if(googleStreet == "") { googleStreet = googleSubLocalityLevel; }
                    else { googleStreet += ", " + googleSubLocalityLevel; }
                }
                if(googleSubLocalityLevel2 != "") {
                    if(googleStreet == "") { googleStreet = googleSubLocalityLevel2; }
                    else { googleStreet += " " + googleSubLocalityLevel2; }
                }
            }
            // The country component is used as a region code below, both for the "GB" test and to
            // build a Locale for its display name.
            String googleCountry = Utils.getFromGeocode(jsonResponse, "country", true);
            String googleCity = Utils.getFromGeocode(jsonResponse, "locality", false);
            String googleNeighborhood = Utils.getFromGeocode(jsonResponse, "neighborhood", false);
            String googlePostTown = Utils.getFromGeocode(jsonResponse, "postal_town", false);
            // City rules, first match wins: postal_town replaces the locality; else the
            // neighbourhood is appended with " - ", so "Springfield" and "Centre" give
            // "Springfield - Centre"; else sublocality level 1 or administrative area level 2 is
            // appended.
            if(googlePostTown != "") {
                googleCity = googlePostTown;
            } else if(googleNeighborhood != "") {
                //Append the neighborhood to the city
                if(googleCity != "") { googleCity += " - " + googleNeighborhood; } else { googleCity = googleNeighborhood; }
            } else {
                String googleSubLocality1 = Utils.getFromGeocode(jsonResponse, "sublocality_level_1", false);
                //Append sublocality level 1 unless it already contains the city name
                if(googleSubLocality1 != "" && googleSubLocality1.indexOf(googleCity) == -1) {
                    if(googleCity != "") { googleCity += " - " + googleSubLocality1; } else { googleCity = googleSubLocality1; }
                } else {
                    String googleAdmin2 = Utils.getFromGeocode(jsonResponse, "administrative_area_level_2", false);
                    // Level 2 is appended only when it differs from the city already found,
                    // avoiding "Springfield - Springfield".
                    if(googleAdmin2 != "" && !googleAdmin2.equals(googleCity)) {
                        if(googleCity != "") { googleCity += " - " + googleAdmin2; } else { googleCity = googleAdmin2; }
                    }
                }
            }
            // For the country code "GB" the region comes from administrative area level 2; for
            // every other country from level 1.
            String googleRegion = "GB".equals(googleCountry) ? Utils.getFromGeocode(jsonResponse, "administrative_area_level_2", false) : Utils.getFromGeocode(jsonResponse, "administrative_area_level_1", false);
            String googleCp = Utils.getFromGeocode(jsonResponse, "postal_code", false);
            String googleGps = Utils.getGPSFromGeocode(jsonResponse);

            EditText editStreet = (EditText) addressView.findViewById(R.id.editDir);
            EditText editCp = (EditText) addressView.findViewById(R.id.editCP);
            EditText editCity = (EditText) addressView.findViewById(R.id.editLoc);
            EditText editRegion = (EditText) addressView.findViewById(R.id.editRegion);
            EditText editCountry = (EditText) addressView.findViewById(R.id.txtCountry);
            EditText editGps = (EditText) addressView.findViewById(R.id.editGPS);

            editStreet.setText(googleStreet);
            editCp.setText(googleCp);
            editCity.setText(googleCity);
            editRegion.setText(googleRegion);
            // The country field shows the localised name made from the code, not the code itself.
            String countryName = new LocalizedString(new Locale("", googleCountry).getDisplayCountry(Locale.getDefault()).toString(), googleCountry).name;
            editCountry.setText(countryName); //Show the country name instead of the country code
            editGps.setText(googleGps);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Decodes an image at reduced size in two passes: first only the bounds are read, then the
     * image is decoded with a power-of-two sample size. Each pass opens its own stream on the URI
     * and closes it. A missing file throws FileNotFoundException from openInputStream.
     */
    private Bitmap decodeScaledBitmap(Uri imageUri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream boundsStream = getContentResolver().openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            Utils.closeQuietly(boundsStream);
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        while(true)
        {
            // Halves the size while both halves stay at least 96 pixels. For 1000x800: 500x400
            // (scale 2), 250x200 (4), 125x100 (8), then 62 is below 96, so scale is 8. Unreadable
            // bounds give no positive size, so scale stays 1.
            if(width/2 < 96 || height/2 < 96)
            {
                break;
            }
            width = width/2;
            height = height/2;
            scale = scale * 2;
        }

        // decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 8 makes the decoder keep every eighth pixel in each direction, so the
        // 1000x800 image comes out at about 125x100.
        o2.inSampleSize = scale;

        InputStream imageStream = getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(imageStream, null, o2);
        } finally {
            Utils.closeQuietly(imageStream);
        }
    }

    /**
     * Opens the map activity for the address dialog. It needs a connection; otherwise a
     * connection-problem dialog is shown. The intent carries a device-login URL routed to the map
     * page, the card's display name from the form, and the current address text, and its result
     * arrives in onActivityResult under request 11.
     */
    View.OnClickListener mapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if(Utils.checkConnection(getBaseContext())) {
                Intent browserIntent = new Intent(getBaseContext(), MyContactsMapWebviewActivity.class);
                final Context context = getBaseContext();
                try {
                    // The login URL carries the user name, a SHA-1 of the stored password and the
                    // GID; Utils.SHA1 can throw the two checked exceptions caught below.
                    browserIntent.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + Globals.getUsername(context) + "&pass=" + Utils.SHA1(Globals.getPassword(getBaseContext())) + "&gid=" + Globals.getGID(context) + "&route=sync/deviceMap");
                    browserIntent.putExtra("fn", profileView.getLXCARDfromForm(contact).getDisplayName());
                    EditText dirEdit = (EditText)addressView.findViewById(R.id.editDir);
                    EditText dirExtEdit = (EditText)addressView.findViewById(R.id.editDirExt);
                    EditText poBoxEdit = (EditText)addressView.findViewById(R.id.editPoBox);
                    EditText cpEdit = (EditText)addressView.findViewById(R.id.editCP);
                    EditText locEdit = (EditText)addressView.findViewById(R.id.editLoc);
                    EditText regionEdit = (EditText)addressView.findViewById(R.id.editRegion);
                    EditText countryEdit = (EditText)addressView.findViewById(R.id.txtCountry);
                    EditText gpsEdit = (EditText)addressView.findViewById(R.id.editGPS);

                    // A GPS value wins. Without one, street, postal code, city, region and country
                    // are joined with ", ", skipping empty parts; "Main St 5", "28001" and "Spain"
                    // give "Main St 5, 28001, Spain".
                    String gps = LxCard.parseGps(gpsEdit.getText().toString());
                    if(gps != "") { currentDir = gps; } else {
                        currentDir = "";
                        if(!dirEdit.getText().toString().isEmpty()) {
                            currentDir = dirEdit.getText().toString();
                        }
                        if(!cpEdit.getText().toString().isEmpty()) {
                            if(!currentDir.isEmpty()) {
                                currentDir += ", ";
                            }
                            currentDir += cpEdit.getText().toString();
                        }
                        if(!locEdit.getText().toString().isEmpty()) {
                            if(!currentDir.isEmpty()) {
                                currentDir += ", ";
                            }
                            currentDir += locEdit.getText().toString();
                        }
                        if(!regionEdit.getText().toString().isEmpty()) {
                            if(!currentDir.isEmpty()) {
                                currentDir += ", ";
                            }
                            currentDir += regionEdit.getText().toString();
                        }
                        if(!countryEdit.getText().toString().isEmpty()) {
                            if(!currentDir.isEmpty()) {
                                currentDir += ", ";
                            }
                            currentDir += countryEdit.getText().toString();
                        }
                    }
                    browserIntent.putExtra("currentdir", currentDir);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                startActivityForResult(browserIntent, 11);
            }
            else
            {
                showDialogConnectionProblem();
            }
        }
    };

    /**
     * Opens the camera, first asking for the camera and storage permissions on Android 6 and
     * later. When permission is requested, onRequestPermissionsResult calls this method again once
     * it is granted.
     */
    public void getFromCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckCamera = checkSelfPermission(Manifest.permission.CAMERA);
            int permissionCheckStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED || permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is the one checked in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            } else
            {
                Utils.openCamera(this);
                // The card is marked as changed as soon as the camera opens, before any picture
                // comes back.
                hasChanges = true;
                okButton.setVisibility(View.VISIBLE);
                if(photoDialog != null)
                {
                    photoDialog.cancel();
                }
            }
        } else {
            Utils.openCamera(this);
            hasChanges = true;
            okButton.setVisibility(View.VISIBLE);
            if(photoDialog != null)
            {
                photoDialog.cancel();
            }
        }
    }

    /**
     * Retries the camera only when at least two results came back and the first two, camera and
     * write storage, were granted; the read-storage result is not checked. Otherwise a
     * no-permissions toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if(requestCode == 101){
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getFromCamera();
            } else {
                Toast.makeText(MyContactsContactEditActivity.this, getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the photo choice dialog. Gallery and camera start the picker flows handled in
     * onActivityResult; "no photo" hides the photo view and clears profileView.isSetImage. The
     * dialog is kept in photoDialog so the result handlers can close it.
     */
    ImageView.OnClickListener photoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View photoClick)
        {
            LayoutInflater inflaterModal = getLayoutInflater();
            View modalPhoto = inflaterModal.inflate(R.layout.alertbox_edit_photo, null);

            Button gallery = (Button) modalPhoto.findViewById(R.id.btnGallery);
            Button camera = (Button) modalPhoto.findViewById(R.id.btnCam);
            Button noPhoto = (Button) modalPhoto.findViewById(R.id.btnNoPhoto);
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasChanges = true;
                    okButton.setVisibility(View.VISIBLE);
                    Utils.openGallery(MyContactsContactEditActivity.this);
                    if(photoDialog != null)
                    {
                        photoDialog.cancel();
                    }
                }
            });
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFromCamera();
                }
            });
            noPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasChanges = true;
                    okButton.setVisibility(View.VISIBLE);
                    // Only the form flag and the views change here; profileView.tempImage is left
                    // as it is.
                    profileView.isSetImage = false;
                    photoImageView.setVisibility(View.INVISIBLE);
                    defaultPhotoView.setVisibility(View.VISIBLE);
                    if(photoDialog != null)
                    {
                        photoDialog.cancel();
                    }
                }
            });

            AlertDialog.Builder builderModal = new AlertDialog.Builder(getDialogContext())
                    .setView(modalPhoto);
            photoDialog = builderModal.create();
            photoDialog.show();
        }
    };
    /**
     * Created once at construction, so the same connection object is used for every bind in
     * onResume and unbind in onPause.
     */
    private ServiceConnection serviceConnection = createServiceConnection();


    /**
     * When there are unsaved edits, asks whether to discard (continue), save and quit, or stay;
     * otherwise closes at once. Any exception while building the dialog is only logged and the
     * activity stays open.
     */
    @Override
    public void finish()
    {
        try {
            if (hasChanges) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.caution))
                        .setMessage(getResources().getString(R.string.modified_contact))
                        .setNegativeButton(getString(R.string.continueString), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // hasChanges is cleared before calling finish() again, so the
                                // second call skips the prompt and reaches the base finish().
                                hasChanges = false;
                                MyContactsContactEditActivity.this.finish();
                            }
                        })
                        .setNeutralButton(getString(R.string.saveandquit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SaveContactTask calls finish() when done; a successful save has
                                // cleared hasChanges so the activity closes, while a failed save
                                // leaves it set and the prompt appears again.
                                new SaveContactTask().execute();
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                super.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the XMPP service from its local binder on connect and drops it on disconnect; the
     * binder must be XMPPService.LocalBinder.
     */
    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Keep a reference to the bound XMPP service
                XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
                xmppService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                xmppService = null;
            }
        };
    }

    /**
     * All dialogs in this class that use this helper are built on the activity itself.
     */
    private Context getDialogContext()
    {
        return this;
    }

    /**
     * True from onPreExecute of a kcode lookup until its onPostExecute or onCancelled; the lookup
     * button checks it before starting another task.
     */
    boolean kCodeLoading = false;
    /**
     * Looks up a kcode on the server and merges the first match into the card being edited, then
     * rebuilds the form from the merged card. A non-cancellable progress dialog blocks the screen
     * while it runs.
     */
    public class LoadingKCodeTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        LxCard fetchedCard = null;
        boolean connectionFailed = false;
        ArrayList<JsonUserResponse> response;

        @Override
        protected void onPreExecute() {
            kCodeLoading = true;
            progressDialog = new ProgressDialog(MyContactsContactEditActivity.this);
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Stored before the search, so the same code is not looked up again on the next
                // focus loss even if this search fails.
                lastKCode = params[0];

                // Only the kcode is passed; every other search criterion is null. Only the first
                // result is used.
                response = SoapServices.globalSearch(Globals.getUsername(getBaseContext()),
                                                    params[0], null, null, null, null, null, null);
                if(response != null && response.size() > 0) {
                    JsonUserResponse jsonUserResponse = response.get(0);
                    fetchedCard = LxCard.fromXML(jsonUserResponse.xml);
                    // The remote card is merged into the local one without repeating entries, and
                    // its server id is copied over; mCardChanged tells other screens the card was
                    // changed.
                    contact = contact.mergeWithoutRepetitions(fetchedCard, true);
                    contact.setKylookId(fetchedCard.getKylookId());
                    Globals.mCardChanged = true;
                }
            } catch (ConnectionException e) {
                // A connection failure is reported in onPostExecute; any other error is only
                // logged, and the result then depends on how far the search got.
                connectionFailed = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            kCodeLoading = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            if (connectionFailed) {
                Toast.makeText(MyContactsContactEditActivity.this,
                        getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // With a result, the form and every global and temporary edit state are reset
                    // before the merged card is filled in, so lines from the old form are not
                    // saved twice.
                    if (response != null && response.size() > 0 && contact != null) {
                        profileView.clearForm();

                        Globals.setRemoveItems(null);
                        Globals.setAddedItems(null);
                        profileView.tempImage = null;
                        profileView.setTempAddresses(null);
                        profileView.setTempEvents(null);
                        profileView.isContact = true;
                        if (!profileView.completeForm(contact)) {
                            finish();
                        }
                        // A base64 photo from the server becomes the new pending photo and sets
                        // imageSet, so saveContact stores it.
                        if (!TextUtils.isEmpty(response.get(0).photoBase64)) {
                            Bitmap photo = Utils.fromBase64ToBitmap(response.get(0).photoBase64);
                            if (photo != null) {
                                profileView.isSetImage = true;
                                profileView.tempImage = photo;
                                photoImageView.setImageBitmap(profileView.tempImage);
                                defaultPhotoView.setVisibility(View.INVISIBLE);
                                photoImageView.setVisibility(View.VISIBLE);
                                imageSet = true;
                            }
                        }
                    } else {
                        // No result, or no card to merge into: tells the user that the kcode does
                        // not exist.
                        AlertDialog alert = new AlertDialog.Builder(getDialogContext()).create();
                        alert.setTitle(getString(R.string.kcode_not_exist_title));
                        alert.setMessage(getString(R.string.kcode_not_exist_message));
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                        alert.show();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Always runs: closes the progress dialog, clears the loading flag and hides the
            // keyboard; any exception here, such as when no view has focus, is caught and logged.
            try {
                progressDialog.dismiss();
                kCodeLoading = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Saves the card with a non-cancellable progress dialog, calling saveContact on the worker
     * thread, then shows a toast when the save worked and calls finish().
     */
    public class SaveContactTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MyContactsContactEditActivity.this);
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveContact();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressDialog.dismiss();
                // Marks the last search as "-1" after the save, replacing the separator set when
                // OK was pressed.
                Globals.lastSearch = "-1";
                if (!saveFailed) {
                    Toast.makeText(getBaseContext(),getString(R.string.saved_successfully),Toast.LENGTH_SHORT).show();
                }
                InputMethodManager imm = (InputMethodManager)MyContactsContactEditActivity.this.getSystemService(MyContactsContactEditActivity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(MyContactsContactEditActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // finish() closes directly after a successful save and shows the unsaved-changes
            // prompt after a failed one, because saveContact clears hasChanges only on success.
            finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Re-filters a MyFilterableAdapter after each text change in the country search box.
     */
    class AdapterFilterWatcher implements TextWatcher {

        private MyFilterableAdapter adapter;

        public AdapterFilterWatcher(MyFilterableAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        public void afterTextChanged(Editable s) {
            // The filter text is lowercased, so matching depends on how MyFilterableAdapter
            // compares it with the country names.
            adapter.getFilter().filter(s.toString().toLowerCase());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }
}
