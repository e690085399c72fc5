/*
 * Collects a new user's first name, family name, email and country, then creates the account
 * through a SOAP call on a background task and opens RegisterPassActivity with the returned code.
 * onCreate builds a list of localized country names from the ISO codes, preselects the device's
 * country and wires a filterable picker dialog (openCountryDialog) to the country field;
 * checkValidCountry colors that field when its text is not an exact country name. The Next button
 * is shown only while the three text fields are non-blank and the legal box is checked, and
 * fieldsWatcher and the checkbox listener keep it in sync. Pressing Next runs validateInput and
 * then submitRegistration, which maps the country name back to ISO letters and, on Android M and
 * later, may first request contact permissions and resume from onRequestPermissionsResult.
 */
package com.welviren.kcode.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.LocalizedString;
import com.welviren.kcode.interfaces.MyFilterableAdapter;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RegisterInfoActivity extends KylookBaseActivity{

    EditText                    firstNameField;
    EditText                    familyNameField;
    /**
     * Holds a country display name, not an ISO code; onCreate makes it non-focusable so that taps
     * reach the click listener that opens the picker.
     */
    EditText                    countryField;
    /**
     * Offers device account names as suggestions once initAutocompleteEmails has attached an
     * adapter.
     */
    AutoCompleteTextView        emailField;
    CheckBox                    oldUserCheckBox;
    CheckBox                    legalCheckBox;
    Button                      nextButton;
    Spinner accountSpinner;
    List<EditText> editTexts = new ArrayList<EditText>();
    /**
     * Valid, de-duplicated account names filled by initAutocompleteEmails; stays null until that
     * method runs near the end of onCreate.
     */
    String[]                    emailSuggestions;
    /**
     * The country picker currently shown, or null; the field listeners open a new picker only when
     * this is null, so every close path resets it.
     */
    AlertDialog countryDialog;
    /**
     * Two-letter codes from Locale.getISOCountries, used both to build the name list in onCreate
     * and to map the chosen name back to its code in submitRegistration.
     */
    String[] isoCountries;

    /**
     * Shows a dialog with a search box over the shared filterable adapter, seeded with the field's
     * current text; tapping a row copies it into countryField and closes, while the two buttons
     * copy or keep the text and recolor the field by validity.
     */
    public void openCountryDialog(AddressClass lastValid, MyFilterableAdapter adapter) {
        final LayoutInflater inflater =  getLayoutInflater();
        View v = inflater.inflate(R.layout.alertbox_edit_country, null);
        ListView listCountries = v.findViewById(R.id.listViewCountries);
        final EditText countryEditText = v.findViewById(R.id.txtCountry);
        // The watcher is attached before setText, so seeding the box also runs a filter; onShow
        // later filters with an empty query so the list opens unfiltered.
        countryEditText.addTextChangedListener(new CountryFilterWatcher(adapter));
        countryEditText.setText(countryField.getText());
        listCountries.setAdapter(adapter);
        listCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The item is read from the same adapter the list displays, so the copied text is
                // the name on the tapped row.
                String selectedFromList = (String) adapter.getItem(position);
                countryEditText.setText(selectedFromList);
                countryField.setText(countryEditText.getText());
                // A picked row is always one of the adapter's names, so the valid background is
                // set without calling checkValidCountry.
                countryField.setBackgroundResource(R.drawable.background_edittext);
                if(countryDialog != null) {
                    countryDialog.dismiss();
                }
                // Cleared so the next click or focus on countryField may open a fresh picker.
                countryDialog = null;
            }

        });
        Context context = this;
        // Chooses the Holo dialog theme on Honeycomb and later, and the older light theme
        // otherwise.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }
        countryDialog = new AlertDialog.Builder(context)
                .setView(v)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies whatever was typed in the search box, even a partial name, so the
                        // field is rechecked and turns invalid unless it exactly matches a country
                        // name.
                        countryField.setText(countryEditText.getText());
                        countryDialog = null;
                        if(!checkValidCountry(countryField.getText().toString()))
                            countryField.setBackgroundResource(R.drawable.background_edittext_invalid);
                        else countryField.setBackgroundResource(R.drawable.background_edittext);
                    }
                })
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves the field's text unchanged and only refreshes its valid or
                        // invalid background.
                        countryDialog = null;
                        if(!checkValidCountry(countryField.getText().toString()))
                            countryField.setBackgroundResource(R.drawable.background_edittext_invalid);
                        else countryField.setBackgroundResource(R.drawable.background_edittext);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing by back or an outside tap only clears the reference; the
                        // field text and background stay as they were.
                        countryDialog = null;
                    }
                }).create();
        // A transparent window background lets the inflated layout supply the dialog's visible
        // frame.
        countryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        countryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                adapter.getFilter().filter("");
            }
        });
        countryDialog.show();

    }

    /**
     * Forwards each edit of the search box to the adapter's filter in lowercase, for example
     * typing "Spa" filters with "spa".
     */
    class CountryFilterWatcher implements TextWatcher {
        private MyFilterableAdapter adapter;

        public CountryFilterWatcher(MyFilterableAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            adapter.getFilter().filter(editable.toString().toLowerCase());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the toast animation style for this window's enter and exit transitions.
        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.login_register_info);

        firstNameField =  findViewById(R.id.txtFirstName);
        familyNameField = findViewById(R.id.txtFamilyName);
        countryField = findViewById(R.id.txtCountry);
        // Keeps the keyboard away from the country field; its text is changed only through the
        // picker dialog.
        countryField.setFocusable(false);
        isoCountries = Locale.getISOCountries();
        emailField = findViewById(R.id.txtEmail);
        TextView legalAspects = findViewById(R.id.txtLegalAspects);
        // Underlines the whole legal text so it reads as a link; a click opens the legal URL
        // through an ACTION_VIEW intent.
        SpannableString content = new SpannableString(legalAspects.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        legalAspects.setText(content);
        legalAspects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.urlLegalAspects)));
                startActivity(intent);
            }
        });
        // Builds display names in the default locale and remembers the entry whose code matches
        // the device country, compared in lowercase because the SIM code may be lowercase, e.g.
        // "es" against "ES".
        List<LocalizedString> localizedCountries = new ArrayList<>();
        String localCountry = getLocalCountryISO();
        LocalizedString localizedString = null;
        List<String> countryNames = new ArrayList<>();
        for (String iso : isoCountries) {
            // A Locale with only a country part makes getDisplayCountry return the country name in
            // the default language, e.g. "ES" gives "Spain" under an English locale.
            LocalizedString tempString = new LocalizedString((new Locale("", iso)).getDisplayCountry(Locale.getDefault()).toString(), iso);
            if (localCountry.toLowerCase().equals(iso.toLowerCase())) {
                localizedString = tempString;
            }
            countryNames.add(tempString.name);
            localizedCountries.add(tempString);
        }
        Collections.sort(localizedCountries);
        final MyFilterableAdapter adapter = new MyFilterableAdapter(getBaseContext(), R.layout.simple_list_line_spinner, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Focus and click both open the picker, and the countryDialog null check keeps a second
        // dialog from opening when both events fire.
        countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AddressClass country = new AddressClass();
                country.setCountry(countryField.getText().toString());
                if(hasFocus && countryDialog == null) {
                    openCountryDialog(country, adapter);

                }
            }
        });
        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddressClass country = new AddressClass();
                country.setCountry(countryField.getText().toString());
                 if(countryDialog == null) {
                    openCountryDialog(country, adapter);

                }
            }
        });
        // If the device country is unknown or matches no code, the field stays empty and is marked
        // invalid just below.
        if (localizedString != null) {
            countryField.setText(localizedString.name);
        }
        if(!checkValidCountry(countryField.getText().toString()))
            countryField.setBackgroundResource(R.drawable.background_edittext_invalid);
        else countryField.setBackgroundResource(R.drawable.background_edittext);


        legalCheckBox = findViewById(R.id.cb);
        // Applies the same visibility rule as fieldsWatcher, because toggling the checkbox fires
        // no text change.
        legalCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emailField!=null && !emailField.getText().toString().trim().equals("")&&
                        firstNameField!=null && !firstNameField.getText().toString().trim().equals("")&&
                        familyNameField!=null && !familyNameField.getText().toString().trim().equals("")&&
                        legalCheckBox.isChecked()){
                    nextButton.setVisibility(View.VISIBLE);
                }else{
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        oldUserCheckBox = findViewById(R.id.cb2);

        // Assigns nextButton, which the checkbox listener and fieldsWatcher dereference, so this
        // must run before either can fire.
        onResumeFromBackground();

        firstNameField.addTextChangedListener(fieldsWatcher);
        familyNameField.addTextChangedListener(fieldsWatcher);
        emailField.addTextChangedListener(fieldsWatcher);

        // On gaining focus shows the suggestion dropdown when there are suggestions; on any focus
        // change paints the text red when it is non-empty and not a valid address, and black
        // otherwise, so an empty field is never flagged.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         	@Override
         	public void onFocusChange(View v, boolean hasFocus) {
         		try{
	         		//muestro sugerencias de correo
	         	    if (hasFocus && emailSuggestions.length > 0)
	         	    {
	         	    	try{
	         	    		emailField.showDropDown();
	         	    	}catch (Exception e) {
	         	    		e.printStackTrace();
	         			}
	         	    }
	         	    //compruebo mail
	        		if(!emailField.getText().toString().equals("")){
	        			if(!Utils.isValidEmailAddress(emailField.getText().toString())){
	        				 emailField.setTextColor(Color.RED);
	        			}else{
	           			  	 emailField.setTextColor(Color.BLACK);
	           			}
	        		}else{
	        			  	 emailField.setTextColor(Color.BLACK);
	        		}
         		}catch(RuntimeException e){
         			e.printStackTrace();
	          	}
        	 }
        });

        initAutocompleteEmails();

        //visual
        firstNameField.setFocusableInTouchMode(true);
        // Puts the cursor in the first name field and asks for the soft keyboard without forcing
        // it.
        firstNameField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(firstNameField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sets up the edit bar: Next starts GONE until the visibility rule shows it, Edit is hidden,
     * and Back delegates to onBackPressed.
     */
    private void onResumeFromBackground() {

        getResources();

        nextButton = findViewById(R.id.editBarNext);
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility only proves the fields are non-blank; validateInput also checks the
				// email format and explains each failure with a toast.
				if (validateInput()){
					submitRegistration();
				}
			}
		});

        ImageButton editButton = findViewById(R.id.editBarEdit);
        editButton.setVisibility(View.GONE);

        ImageButton backButton = findViewById(R.id.editBarBack);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterInfoActivity.this.onBackPressed();
			}
		});
    }

    /**
     * Rebuilds the display names in the current default locale on every call and requires an
     * exact, case-sensitive match with a LocalizedString's toString, so trailing spaces or
     * different casing make the country invalid.
     */
    public Boolean checkValidCountry(String country) {
        String[] isoCountries = Locale.getISOCountries();
        List<String> countryNames = new ArrayList<>();
        for (String iso : isoCountries) {
            LocalizedString tempString = new LocalizedString((new Locale("", iso)).getDisplayCountry(Locale.getDefault()).toString(), iso);
            countryNames.add(tempString.toString());
        }
        if(!countryNames.contains(country)) return false;
        return true;
    }
    TextWatcher fieldsWatcher = new TextWatcher() {
        /**
         * This method is called to notify you that, within s, the count characters
         * beginning at start are about to be replaced by new text with length after.
         * It is an error to attempt to make changes to s from this callback.
         *
         * @param s
         * @param start
         * @param count
         * @param after
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        /**
         * This method is called to notify you that, within s, the count
         * characters beginning at start have just replaced old text that had
         * length before. It is an error to attempt to make changes to s from
         * this callback.
         *
         * @param s
         * @param start
         * @param before
         * @param count
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        /**
         * Shows the next button only when all required fields are filled
         * and the legal aspects are accepted.
         *
         * @param s
         */
        @Override
        public void afterTextChanged(Editable s) {

            // Trimming makes a spaces-only field count as empty; hiding uses INVISIBLE, which
            // keeps the button's layout space, unlike the initial GONE.
            if(emailField!=null && !emailField.getText().toString().trim().equals("")&&
                    firstNameField!=null && !firstNameField.getText().toString().trim().equals("")&&
                    familyNameField!=null && !familyNameField.getText().toString().trim().equals("")&&
                    legalCheckBox.isChecked()){
                nextButton.setVisibility(View.VISIBLE);
            }else{
                nextButton.setVisibility(View.INVISIBLE);
            }
        }
    };


    /**
     * Reads the device accounts, keeps names that pass the email check and drops duplicates, so
     * two accounts both named the same address yield one suggestion; the list is then copied into
     * emailSuggestions.
     */
    public void initAutocompleteEmails()
    {
    	Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
    	List<String> possibleEmailsList = new ArrayList<String>();
    	for (Account account : accounts)
        {
			Boolean already_added=false;
            if(possibleEmailsList.contains(account.name)) already_added=true;
        	if (!already_added && Utils.isValidEmailAddress(account.name))possibleEmailsList.add(account.name);
        }
        emailSuggestions =new String[possibleEmailsList.size()];
        int i =0;
        for(String c : possibleEmailsList){
        	emailSuggestions[i]=c;
        	i++;
        }

        // With no usable accounts the field gets no adapter and behaves as a plain text box.
        if (emailSuggestions.length>0)
		{
            ArrayAdapter<String> adapterAutoComplete = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_list, emailSuggestions);
            emailField.setAdapter(adapterAutoComplete);
        }
    }

    /**
     * Lists the device's valid account addresses plus a final custom entry in a single-choice
     * dialog; picking an address hides the keyboard and fills emailField.
     */
    public void showEmailSelector(final View anchor)
	{
    	Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
    	List<String> possibleEmailsList = new ArrayList<String>();
    	for (Account account : accounts)
        {
			Boolean already_added=false;
            if(possibleEmailsList.contains(account.name)) already_added=true;
        	if (!already_added && Utils.isValidEmailAddress(account.name))possibleEmailsList.add(account.name);
        }
        possibleEmailsList.add(getString(R.string.TypeCUSTOM));
        final String[] choices =new String[possibleEmailsList.size()];
        int i =0;
        for(String c : possibleEmailsList){
        	choices[i]=c;
        	i++;
        }
        Context context = new ContextThemeWrapper(this,R.style.AlertDialogTheme);
        AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(getString(R.string.email))
            .setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The custom entry is always last: with two accounts choices has length 3, so
                    // which 2 gives 3 >= 3 and the user is sent back to type the address.
                    if (which + 1 >= choices.length)
                    {
                        dialog.cancel();
                        emailField.requestFocus();
                    }
                    else
                    {
                        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
                        emailField.setText(choices[which]);
                        dialog.cancel();
                        accountSpinner.setFocusable(true);
                        accountSpinner.setFocusableInTouchMode(true);
                        accountSpinner.requestFocus();
                    }
                }
            }).create();
		dialog.show();
    }
	
    /**
     * Checks first name, family name, email presence, email format on the trimmed text, then the
     * legal box, stopping at the first failure with a single toast; a null field counts as
     * missing.
     */
    private boolean validateInput(){
    	if(firstNameField==null || firstNameField.getText().toString().trim().equals("")){
    		Toast.makeText(this, getString(R.string.errorIncompleteData), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	if(familyNameField==null || familyNameField.getText().toString().trim().equals("")){
    		Toast.makeText(this, getString(R.string.errorIncompleteData), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	
    	if(emailField==null || emailField.getText().toString().trim().equals("")){
    		Toast.makeText(this, getString(R.string.errorIncompleteData), Toast.LENGTH_LONG).show();
    		return false;
    	}else{
    		if(!Utils.isValidEmailAddress(emailField.getText().toString().trim())){
    			Toast.makeText(this, getString(R.string.errorIncorrectMail), Toast.LENGTH_LONG).show();
    			return false;
    		}
    	}
    	
    	if(!legalCheckBox.isChecked()){
    		Toast.makeText(this, getString(R.string.errorLegalAspects), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	
    	return true;
    }

    /**
     * submitRegistration reads all fields and repeats the country lookup from scratch, so
     * re-entering it here needs no saved state.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,final  String[] permissions,final int[] grantResults)
    {
    	// 100 is the request code used in submitRegistration. grantResults[0] (READ_CONTACTS) and
    	// grantResults[1] (WRITE_CONTACTS) are checked, the same two that submitRegistration
    	// requires.
    	if (requestCode == 100)
    		if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
    				&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
    			submitRegistration();
    		else Toast.makeText(this,getString(R.string.no_permissions),Toast.LENGTH_SHORT).show();
    }

    private void submitRegistration()
	{
		// Names and email are trimmed; the country text is not, but the lookup below compares it
		// whole.
		String firstname=firstNameField.getText().toString().trim();
		String familyname=familyNameField.getText().toString().trim();
		String mail=emailField.getText().toString().trim();
        String country = countryField.getText().toString();
        String iso_letters = "";
        // Maps the display name back to its code case-insensitively, e.g. "spain" under an English
        // locale yields "ES"; the loop stops at the first match.
        for(String iso : isoCountries) {
            LocalizedString tempString = new LocalizedString((new Locale("", iso)).getDisplayCountry(Locale.getDefault()).toString(), iso);
            if(tempString.name.equalsIgnoreCase(country)) {
                iso_letters = tempString.isoLetters;
                break;
            }
        }
        // An empty code means no country name matched, so registration stops with a toast.
        if(iso_letters.isEmpty()) {
            Toast.makeText(getBaseContext(), getString(R.string.invalid_country), Toast.LENGTH_LONG).show();
            return;
        }
        // On Android M and later, if either contact permission is missing, the three permissions
        // are requested with code 100 and this call ends; the result arrives in
        // onRequestPermissionsResult. Older versions go straight to the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && (RegisterInfoActivity.this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || RegisterInfoActivity.this.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!= PackageManager.PERMISSION_GRANTED))
            RegisterInfoActivity.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_PHONE_STATE},100);
        else
        {
            String appLanguage = PreferencesHelper.getLanguage(getBaseContext());
            // A stored language of "unknown" falls back to "EN" before it is sent.
            if(appLanguage.equals("unknown")) appLanguage = "EN";
            // The order here must match createUser's arguments: first name, family name, email,
            // ISO code, language.
            String params[] = {firstname, familyname, mail, iso_letters, appLanguage};
            AsyncTask<String, Integer,String> createUserAsync = new AsyncTask<String, Integer,String>()
            {
                // Created and shown in onPreExecute on the UI thread; cancelling it cancels the
                // task, which then reaches onCancelled instead of onPostExecute.
                ProgressDialog progressDialog;
                @Override
                protected String doInBackground(String... strings)
                {
                    return createUserRequest(strings);
                }

                @Override
                protected void onPostExecute(String s)
                {
                    handleResult(s);
                }

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(RegisterInfoActivity.this);
                    progressDialog.setTitle(getString(R.string.checking));
                    progressDialog.setMessage(getString(R.string.create_user));
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            getTask().cancel(true);
                        }
                    });
                    progressDialog.show();
                }

                // Runs on the background thread, so it must not touch views.
                protected String createUserRequest(String... strings)
                {
                    return SoapServices.createUser(strings[0],strings[1],strings[2],strings[3],strings[4]);
                }

                @Override
                protected void onCancelled()
                {
                    // Reports the cancellation and closes the progress dialog, which otherwise
                    // stays open because handleResult never runs.
                    Toast.makeText(getBaseContext(), getString(R.string.create_user_cancelled), Toast.LENGTH_LONG).show();
                    progressDialog.cancel();
                    super.onCancelled();
                }

                protected void handleResult(final String s)
                {
                    // null, "" and "0" mean a generic error and "1" means the email already
                    // exists; any other string is taken as the new user's code and passed on as
                    // KCODE, with ISOLD set to "1" or "0" from the old-user checkbox.
                    if (s == null)Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    else if (s.equals("") || s.equals("0"))Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    else if (s.equals("1"))Toast.makeText(getBaseContext(), getString(R.string.error_mailexists), Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent i = new Intent(RegisterInfoActivity.this, RegisterPassActivity.class);
                        i.putExtra("KCODE", s);
                        if(oldUserCheckBox.isChecked()){
                            i.putExtra("ISOLD", "1");
                        }else{
                            i.putExtra("ISOLD", "0");
                        }
                        startActivity(i);
                    }
                    // The progress dialog is closed after every outcome, including the error
                    // toasts.
                    progressDialog.cancel();
                    super.onPostExecute(s);
                }

                // Gives the inner cancel listener a handle on this task, since inside that
                // listener this would be the listener itself.
                public AsyncTask getTask()
                {
                    return this;
                }
            };
            createUserAsync.execute(params);
        }
    }

    /**
     * Prefers the SIM's country code and falls back to the default locale's country when that is
     * null or empty; the result is never null but may be empty, in which case onCreate preselects
     * nothing.
     */
    public String getLocalCountryISO() {
        String iso = null;

        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getSimCountryIso();
        }

        if (TextUtils.isEmpty(iso)) {
            final Locale locale = Locale.getDefault();
            iso = locale.getDefault().getCountry();
        }

        return   iso;
    }
}
