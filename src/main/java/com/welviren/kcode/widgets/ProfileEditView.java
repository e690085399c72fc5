/*
 * Inflates a contact or own-profile editing form, fills it from an LxCard in completeForm and
 * writes the edited values back into a card in getLXCARDfromForm. Each folder keeps one line per
 * item, and the item object is that line's tag, so saving means copying line text and type back
 * into the tags. New blank phones, emails, others, urls, orgs and relations are registered in
 * Globals.getAddedItems(), while new addresses and events go into tempAddresses and tempEvents.
 * Folder handlers pass some messages on to the handler given through setHandler. setTypeContact
 * should run before completeForm, which branches on typeContact and isContact.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.interfaces.OnAddClickListener;
import com.welviren.kcode.mycontacts.OnEditTextListener;
import com.welviren.kcode.storage.StorageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The view holds working state between completeForm and getLXCARDfromForm: the item lists, the
 * birthday Date and the picture flag.
 */
public class ProfileEditView extends LinearLayout {

	ImageView pictureView, defaultPictureView;
	EditText nameEdit, surnameEdit, kCodeEdit;
	public ImageButton btnKCode;
	/**
	 * Static, so it is shared by every instance; completarImage stores the loaded picture here and
	 * getLXCARDfromForm hands it to the card when isSetImage is true.
	 */
	public static Bitmap tempImage;
	
	Spinner spinnerType;
	/**
	 * Each folder exposes its line views through lines and a Count, which the fill and save code
	 * walk by index.
	 */
	public ProfileEditFolder folderTelephone, folderOthers, folderUrl, folderAddress, folderCompany, folderEvents, folderRelations, folderNotes;
	public ProfileEditFolderAutocomplete folderEmail;
	/**
	 * Set true only when completarImage loaded a bitmap; getLXCARDfromForm uses it to choose
	 * setHasImage(true) and setImage, or setHasImage(false).
	 */
	public boolean isSetImage = false;
	/**
	 * Set by completeForm only when the card has no phones and isContact is false.
	 */
	public PhoneClass haveNewPhone = null;
	/**
	 * Set by setTypeContact; selects the code field over the spinner and enables relations and
	 * extra events on fill and save.
	 */
	boolean typeContact = false;
	/**
	 * Starts as an empty list, but clearForm sets it to null, and completeForm rebuilds it from
	 * the card only while it is null.
	 */
	public List<AddressClass> tempAddresses = new ArrayList<AddressClass>();
	public List<EventClass> tempEvents = new ArrayList<EventClass>();
	Date birthDate = null;
	
	/**
	 * Always given the same value as typeContact by setTypeContact; when false the device number
	 * prefills the phone and notes are hidden.
	 */
	public Boolean isContact = true;
	/**
	 * Last card passed to completeForm or getLXCARDfromForm; completeForm adds the prefilled phone
	 * to it.
	 */
	LxCard card;
	/**
	 * Destination for messages forwarded by the folder handlers; it must be set through setHandler
	 * before those messages arrive.
	 */
	Handler handler;
	public OnEditTextListener listener;
	/**
	 * Kept so the next completeForm can detach it before attaching a new one; otherwise every
	 * refill would add one more onEditText call per keystroke.
	 */
	TextWatcher textWatcher;
	
	/**
	 * Looks up the child views from the inflated layout and gives each folder an add action that
	 * appends a blank line tagged with a new item.
	 */
	public ProfileEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.profile_edit_view, this);

		pictureView = (ImageView)findViewById(R.id.imageView);
		defaultPictureView = (ImageView)findViewById(R.id.imageViewDefault);
		
		nameEdit = (EditText)findViewById(R.id.editName);
		surnameEdit = (EditText)findViewById(R.id.editSurname);
		kCodeEdit = (EditText)findViewById(R.id.editKCode);
		btnKCode = (ImageButton)findViewById(R.id.btnKCode);		
		spinnerType = (Spinner)findViewById(R.id.spinner);
		
		folderTelephone = (ProfileEditFolder)findViewById(R.id.folderTelephone);
		folderTelephone.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				// Allows only one blank new phone at a time: if a registered line is still empty,
				// haveEmptyLine focuses it and nothing is added.
				if(!haveEmptyLine(folderTelephone.lines)){
					PhoneClass newPhone = new PhoneClass();
					// Registration marks the item as new; haveEmptyLine and
					// removeEmptyLineFromGlobalAdd only act on items found in this collection.
					Globals.getAddedItems().add(newPhone);
					String newLabel = newPhone.typeToString(getContext());
					// The new PhoneClass becomes the line's tag, which getLXCARDfromForm later
					// fills with the line's type, label and text.
					folderTelephone.addLine(newLabel, "", newPhone, 0);
					folderTelephone.requestFocusLast();
				}
			}
		});
		
		// Message.obtain(msg) sends a copy because the looper recycles the original once
		// handleMessage returns; only btnName messages are passed on.
		folderTelephone.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
			}
		};
		 
		
		// Emails use the autocomplete folder, whose lines are ProfileEditFolderLineAutocomplete,
		// so they are checked with haveEmptyLineAuto.
		folderEmail = (ProfileEditFolderAutocomplete)findViewById(R.id.folderEmail);
		folderEmail.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				if(!haveEmptyLineAuto(folderEmail.lines)){
					EmailClass obj = new EmailClass();
					Globals.getAddedItems().add(obj);
					String newLabel = obj.typeToString(getContext());
					folderEmail.addLine(newLabel, "", obj, 0);
					folderEmail.requestFocusLast();
				}
			}
		});
		
		
		// The autocomplete folder names this field forwardHandler, but it forwards btnName
		// messages just like the other folders.
		folderEmail.forwardHandler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
			}
		};
		
		folderOthers = (ProfileEditFolder)findViewById(R.id.folderOthers);
		folderOthers.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				if(!haveEmptyLine(folderOthers.lines)){
					OtherClass obj = new OtherClass();
					Globals.getAddedItems().add(obj);
					String newLabel = obj.typeToString(getContext());
					folderOthers.addLine(newLabel, "", obj, 0);
					folderOthers.requestFocusLast();
				}
			}
		});
		
		folderOthers.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
			}
		};		
		
		folderUrl = (ProfileEditFolder)findViewById(R.id.folderUrl);
		folderUrl.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				if(!haveEmptyLine(folderUrl.lines)){
					UrlClass obj = new UrlClass();
					Globals.getAddedItems().add(obj);
					String newLabel = obj.typeToString(getContext());
					folderUrl.addLine(newLabel, "", obj, 0);
					folderUrl.requestFocusLast();
				}
			}
		});
		
		folderUrl.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
			}
		};
		
		folderAddress = (ProfileEditFolder)findViewById(R.id.folderAddress);
		folderAddress.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				if(!haveEmptyLine(folderAddress.lines)){
					// Addresses are not registered in Globals.getAddedItems(); they live in
					// tempAddresses, which may be null after clearForm, so it is recreated here.
					AddressClass addr = new AddressClass();
					if(tempAddresses == null) tempAddresses = new ArrayList<AddressClass>();
					tempAddresses.add(addr);
					String newLabel = addr.typeToString(getContext());					
					folderAddress.addLine(newLabel, "", addr, 0);
					folderAddress.requestFocusLast();
				}
				else {
					folderAddress.requestFocusLast();
				}
			}
		});
		
		folderAddress.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
				else if(msg.what == R.id.editText){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);					
				}
			}
		};
		
		folderCompany = (ProfileEditFolder)findViewById(R.id.folderCompany);
		folderCompany.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				// A company line counts as blank only when both the job text and the organization
				// name button are empty.
				if(!haveEmptyOrg(folderCompany.lines)){
					OrgClass obj = new OrgClass();
					Globals.getAddedItems().add(obj);
					// Company lines are built with addLineCompany and take no type label, only the
					// organization and job.
					folderCompany.addLineCompany("", "", obj, 0);
					folderCompany.requestFocusLast();
				}
				else {
					folderCompany.requestFocusLast();
				}
			}
		});
		
		folderEvents = (ProfileEditFolder)findViewById(R.id.folderEvents);
		birthDate = new Date();
		folderEvents.addLine(getContext().getString(R.string.birthdate), "", birthDate, 0);
		folderEvents.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				// Unlike the other folders, events have no blank-line check, so each tap appends
				// another EventClass to tempEvents.
				EventClass evnt = new EventClass();
				if(tempEvents == null) tempEvents = new ArrayList<EventClass>();
				tempEvents.add(evnt);
				String newLabel = evnt.typeToString(getContext());
				
				folderEvents.addLine(newLabel, "", evnt, 0);
				folderEvents.requestFocusLast();
			}
		});
		// Forwards both btnName and editText messages from event lines.
		folderEvents.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
				else if(msg.what == R.id.editText){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);					
				}
			}
		};
		
		folderRelations = (ProfileEditFolder)findViewById(R.id.folderRelations);
		folderRelations.setOnAddClickListener(new OnAddClickListener() {			
			@Override
			public void onClick(String type) {
				if(!haveEmptyLine(folderRelations.lines)){
					RelationClass obj = new RelationClass();
					Globals.getAddedItems().add(obj);
					String newLabel = obj.typeToString(getContext());
					folderRelations.addLine(newLabel, "", obj, 0);
					folderRelations.requestFocusLast();
				}
			}
		});
		// Relation lines forward btnName and editText messages just as the address and event
		// folders do.
		folderRelations.handler  = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == R.id.btnName){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);
				}
				else if(msg.what == R.id.editText){
					Message m = Message.obtain(msg);
					handler.sendMessage(m);					
				}
			}
		};
		
		folderNotes = (ProfileEditFolder)findViewById(R.id.folderNotes);
		// The notes folder keeps its title button hidden.
		folderNotes.setBtnTitleVisibility(View.GONE);
	}
	
	/**
	 * Casts every line to ProfileEditFolderLine, so it only suits plain folders. Returns true at
	 * the first line whose tag is a registered new item and whose trimmed text is empty, and also
	 * makes that line visible and focuses it. Example: lines [card phone "", new phone " "] give
	 * true and focus the second line; the first is not registered, so it is ignored.
	 */
	public Boolean haveEmptyLine(List<LinearLayout> lines){
		Boolean result = false;
		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLine playout = (ProfileEditFolderLine)lines.get(i);
			ItemClass currTag = (ItemClass)playout.tag;
			if(Globals.getAddedItems().contains(currTag) && playout.getText().trim().isEmpty()){
				result = true;
				playout.setVisibility(View.VISIBLE);
				playout.requestFocusText();
				break;
			}
		}
		
		return result;		
	}
	
	/**
	 * Same search for company lines, but a line is blank only if both getText and getBtnName trim
	 * to empty.
	 */
	public Boolean haveEmptyOrg(List<LinearLayout> lines){
		Boolean result = false;
		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLineCompany playout = (ProfileEditFolderLineCompany)lines.get(i);
			ItemClass currTag = (ItemClass)playout.tag;
			if(Globals.getAddedItems().contains(currTag) && playout.getText().trim().isEmpty() && playout.getBtnName().trim().isEmpty()){
				result = true;
				playout.setVisibility(View.VISIBLE);
				playout.requestFocusText();
				break;
			}
		}
		
		return result;		
	}
	
	/**
	 * Same search as haveEmptyLine for autocomplete (email) lines.
	 */
	public Boolean haveEmptyLineAuto(List<LinearLayout> lines){
		Boolean result = false;
		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLineAutocomplete playout = (ProfileEditFolderLineAutocomplete)lines.get(i);
			ItemClass currTag = (ItemClass)playout.tag;
			if(Globals.getAddedItems().contains(currTag) && playout.getText().trim().isEmpty()){
				result = true;
				playout.setVisibility(View.VISIBLE);
				playout.requestFocusText();
				break;
			}
		}
		
		return result;		
	}
	
	/**
	 * Unregisters the tags of lines whose trimmed text is empty; the line views stay in the
	 * folder.
	 */
	public void removeEmptyLineFromGlobalAdd(List<LinearLayout> lines){
		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLine playout = (ProfileEditFolderLine)lines.get(i);
			
			if(playout.getText().trim().isEmpty()){
				ItemClass currTag = (ItemClass)playout.tag;
				if(Globals.getAddedItems().contains(currTag)){
					Globals.getAddedItems().remove(currTag);
				}
			}
		}		
	}
	
	/**
	 * Iterates over a copy so entries can be removed from tempAddresses during the loop. An
	 * address is kept if any one of its eight fields is non-null and non-empty. Example: only
	 * getCp() = "28001" keeps it; all null or "" drops it.
	 */
	public void removeEmptyAddressFromGlobalAdd(){
		if(tempAddresses == null) return;
		for(AddressClass ac : new ArrayList<AddressClass>(tempAddresses)){
			if((ac.getApCorreos() != null && !ac.getApCorreos().isEmpty()) ||
			   (ac.getCountry() != null && !ac.getCountry().isEmpty() ) ||
			   (ac.getCp() != null && !ac.getCp().isEmpty()) ||
			   (ac.getDir() != null && !ac.getDir().isEmpty()) ||
			   (ac.getGps() != null && !ac.getGps().isEmpty()) ||
			   (ac.getRegion() != null && !ac.getRegion().isEmpty()) ||
			   (ac.getDirExt() != null && !ac.getDirExt().isEmpty()) ||
			   (ac.getLoc() != null && !ac.getLoc().isEmpty())){
				
				// do nothing
			}
			else {
				if(tempAddresses.contains(ac)){
					tempAddresses.remove(ac);
				}
			}
		}
	}
	
	/**
	 * Autocomplete counterpart of removeEmptyLineFromGlobalAdd, used for the email folder.
	 */
	public void removeEmptyLineFromGlobalAddAutocomplete(List<LinearLayout> lines){		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLineAutocomplete playout = (ProfileEditFolderLineAutocomplete)lines.get(i);
			
			if(playout.getText().trim().isEmpty()){
				ItemClass currTag = (ItemClass)playout.tag;
				if(Globals.getAddedItems().contains(currTag)){
					Globals.getAddedItems().remove(currTag);
				}
			}
		}
	}
	
	/**
	 * Unregisters a company tag only when both the job and the organization text are empty.
	 */
	public void removeEmptyLineFromGlobalAddOrg(List<LinearLayout> lines){		
		for(int i = 0; i < lines.size(); i++){
			ProfileEditFolderLineCompany playout = (ProfileEditFolderLineCompany)lines.get(i);
			
			if(playout.getText().trim().isEmpty() && playout.getBtnName().trim().isEmpty()){
				ItemClass currTag = (ItemClass)playout.tag;
				if(Globals.getAddedItems().contains(currTag)){
					Globals.getAddedItems().remove(currTag);
				}
			}
		}
	}
	
	/**
	 * Prunes blank entries in every folder that creates new items, except events, which are not
	 * pruned. Notes are not covered either.
	 */
	public void removeEmptyLinesFromGlobalAdd(){
		removeEmptyLineFromGlobalAdd(folderTelephone.lines);
		removeEmptyLineFromGlobalAdd(folderOthers.lines);
		removeEmptyLineFromGlobalAdd(folderUrl.lines);
		removeEmptyLineFromGlobalAdd(folderRelations.lines);
		
		removeEmptyLineFromGlobalAddOrg(folderCompany.lines);
		removeEmptyLineFromGlobalAddAutocomplete(folderEmail.lines);
		removeEmptyAddressFromGlobalAdd();
	}
	
	/**
	 * Hooks the code field; setTypeContact and completeForm decide whether the field is shown.
	 */
	public void setKCodeFocusListener(View.OnFocusChangeListener listener){
		kCodeEdit.setOnFocusChangeListener(listener);
	}
	
	/**
	 * Adds to, rather than replaces, the watchers already on the code field.
	 */
	public void setKCodeTextWatcherListener(TextWatcher listener){
		kCodeEdit.addTextChangedListener(listener);
	}
	
	/**
	 * Stores the listener for the name watcher and hands the same listener to all nine folders.
	 * The watcher calls it directly, so it must be set before the name fields are edited.
	 */
	public void setEditTextListener(OnEditTextListener listener){
		this.listener = listener;
		this.folderAddress.listener = this.listener;
		this.folderCompany.listener = this.listener;
		this.folderEmail.listener = this.listener;
		this.folderNotes.listener = this.listener;
		this.folderOthers.listener = this.listener;
		this.folderUrl.listener = this.listener;
		this.folderTelephone.listener = this.listener;
		this.folderEvents.listener = this.listener;
		this.folderRelations.listener = this.listener;
	}
	
	/**
	 * Only the address lines present at call time get the listener; lines added later by
	 * completarAddresses or the add button do not.
	 */
	public void setItemOnClickListener(View.OnClickListener listener){
		for(int i = 0; i< this.folderAddress.lines.size(); i++){
			this.folderAddress.getLine(i).setOnClickListener(listener);
		}
	}
	
	/**
	 * Contacts show the code button and relations. Otherwise both are hidden, and the events
	 * folder is reduced to a birthdate title with no add button.
	 */
	public void setTypeContact(boolean isVip){
		this.typeContact = isVip;
		folderEmail.readOnly = this.typeContact;
		isContact = this.typeContact;
		
		if(this.typeContact){
			btnKCode.setVisibility(View.VISIBLE);
			folderRelations.setVisibility(View.VISIBLE);
		} else {
			btnKCode.setVisibility(View.GONE);
			folderRelations.setVisibility(View.GONE);
			
			folderEvents.setBtnTitleVisibility(View.GONE);
			folderEvents.setTitleText(R.string.birthdate);
		}
	}

	/**
	 * Returns false for a null card after storing null in card. Otherwise it clears the form,
	 * fills each folder from the card and returns true.
	 */
	public boolean completeForm(LxCard aCard){
		card = aCard;
		
		if(aCard == null) return false;
		
		// clearForm sets tempAddresses and tempEvents to null, so the null checks below always
		// rebuild them from this card.
		clearForm();
		
		if (typeContact){
			kCodeEdit.setVisibility(View.VISIBLE);
			spinnerType.setVisibility(View.GONE);
			
			if(aCard != null && aCard.getKylookId() != null){
				kCodeEdit.setText(aCard.getKylookId());
			}
		} else { 
			kCodeEdit.setVisibility(View.GONE);
			spinnerType.setVisibility(View.VISIBLE);
		}
		
		if(aCard.getAddresses() != null && tempAddresses == null){
			tempAddresses = new ArrayList<AddressClass>();
			for (AddressClass ac : aCard.getAddresses()) {
				// The form edits clones; the card receives the list only when getLXCARDfromForm
				// calls setAddresses.
				tempAddresses.add((AddressClass)ac.clone());
			}
		}
		
		if(aCard.getEvents() != null && tempEvents == null){
			tempEvents = new ArrayList<EventClass>();
			for (EventClass ev : aCard.getEvents()) {
				if (ev != null) {
					// If one event fails to clone, only that event is skipped.
					try {
						tempEvents.add((EventClass)ev.clone());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
   		
   		completarImage(aCard);
		
		// name + second name
		String name = aCard.getName();
		// The second name is merged into the name field. Example: "Ana" and "María" show as "Ana
		// María"; on save the whole text becomes the name and secondName is set to "".
		if(!TextUtils.isEmpty(aCard.getSecondName())) name += " " + aCard.getSecondName();
		nameEdit.setText(name);
		surnameEdit.setText(aCard.getFamilyName());
		
		if(textWatcher != null){
			nameEdit.removeTextChangedListener(textWatcher);
			surnameEdit.removeTextChangedListener(textWatcher);
		}
		// The new watcher is attached only after setText, so filling the form does not trigger
		// onEditText.
		textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	listener.onEditText();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        };
		nameEdit.addTextChangedListener(textWatcher);
		surnameEdit.addTextChangedListener(textWatcher);
		
        //telefonos
		if(aCard.getPhones() != null && aCard.getPhones().size() > 0){
			for (PhoneClass ph : aCard.getPhones()) {
				String label = ph.typeToString(getContext());
				// Types that typeToString cannot render give null, so the item's own label is
				// shown instead.
				if(label == null) label = ph.getLabel();
				folderTelephone.addLine(label, ph.getValue(), ph, 0);
			}
			folderTelephone.setVisibility(View.VISIBLE);
		} else {
			// Without phones, the own profile is prefilled with the device line number.
			// getLine1Number may return null, and any exception leaves the phone as "".
			String phone = "";
			if(!isContact){
				try {
					TelephonyManager tMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
					phone = tMgr.getLine1Number();
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			if (phone == null) phone = "";
			
			// noPhone is only stored in haveNewPhone; newPhone is the object that goes into the
			// line and, for the own profile, into the card.
			PhoneClass noPhone = new PhoneClass();
			PhoneClass newPhone = new PhoneClass();
			Globals.getAddedItems().add(newPhone);			
			String label = newPhone.typeToString(getContext());
			folderTelephone.addLine(label, phone, newPhone, 0);
			
			if(!isContact){
				haveNewPhone = noPhone;
				newPhone.setValue(phone);			
				// For the own profile the prefilled phone is added to the card at once and is also
				// registered as a new item.
				card.addPhone(newPhone);
			}
			
		}
		
		// EMAILS
		if(aCard.getEmails() != null && aCard.getEmails().size() > 0){
			for (EmailClass em : aCard.getEmails()) {
				String label = em.typeToString(getContext());
				if(label == null) label = em.getLabel();
				folderEmail.addLine(label, em.getValue(), em, 0);
			}
			folderEmail.setVisibility(View.VISIBLE);
		} else {
			
			// add empty row
			EmailClass newEmail = new EmailClass();
			Globals.getAddedItems().add(newEmail);			
			String label = newEmail.typeToString(getContext());
			folderEmail.addLine(label, "", newEmail, 0);
		}
		
		// OTHERS
		if(aCard.getOthers() != null && aCard.getOthers().size() > 0){
			for (OtherClass oth : aCard.getOthers()) {
				String label = oth.typeToString(getContext());
				if(label == null) label = oth.getLabel();
				folderOthers.addLine(label, oth.getValue(), oth, 0);
			}
			folderOthers.setVisibility(View.VISIBLE);
		}
		
		// URLS
		if(aCard.getUrls() != null && aCard.getUrls().size() > 0){
			for (UrlClass u : aCard.getUrls()) {
				String label = u.typeToString(getContext());
				if(label == null) label = u.getLabel();
				folderUrl.addLine(label, u.getValue(), u, 0);
			}
			folderUrl.setVisibility(View.VISIBLE);
		}
		
		// ADDRESSES
		if(tempAddresses != null && tempAddresses.size() > 0){
			for (AddressClass a : tempAddresses) {
				String label = a.typeToString(getContext());
				if(label == null) label = a.getLabel();
				folderAddress.addLine(label, a.getAddressFormated(), a, 0);				
			}
			folderAddress.setVisibility(View.VISIBLE);
		}
		
		// ORGS
		if(aCard.getOrgs() != null && aCard.getOrgs().size() > 0) {
			for (OrgClass org : aCard.getOrgs()) {
				// Organization and job go into separate fields of the company line, and the
				// OrgClass is its tag.
				folderCompany.addLineCompany(org.getOrganization(), org.getJob(), org, 0);
			}
			folderCompany.setVisibility(View.VISIBLE);
		}
		
		
		if (aCard.getBday() != null) {			
			birthDate = (Date)aCard.getBday().clone(); 			
			ProfileEditFolderLine lineEvent = (ProfileEditFolderLine)folderEvents.getLine(0);
			lineEvent.setHandler(handler);
			lineEvent.setText(Utils.toDateSimple(birthDate));
			lineEvent.setTag(birthDate);			
		}
		
		// Extra events and relations are only filled for contacts.
		if(typeContact){
			if(tempEvents != null && tempEvents.size() > 0){
				for (EventClass evn : tempEvents) {
					if (evn != null) {
						String label = evn.typeToString(getContext());
						if(label == null) label = evn.getLabel();
						// Event dates are shown with Utils.toDateSimple; only type and label are
						// read back on save.
						folderEvents.addLine(label, Utils.toDateSimple(evn.getValue()), evn, 0);
					}
				}
				folderEvents.setVisibility(View.VISIBLE);
			}
			
			// RELATIONS
			if(aCard.getRelations() != null && aCard.getRelations().size() > 0){
				for (RelationClass rc : aCard.getRelations()) {
					String label = rc.typeToString(getContext());
					if(label == null) label = rc.getLabel();
					folderRelations.addLine(label, rc.getValue(), rc, 0);
				}
				folderRelations.setVisibility(View.VISIBLE);
			}			
		}
			
		// The own profile hides notes. A contact with a non-blank note shows it and makes the
		// folder visible; otherwise an empty note line is added and visibility is left unchanged.
		if(!isContact){
			folderNotes.setVisibility(View.GONE);	
		} else if (aCard.getNote() != null && !aCard.getNote().trim().equals("")) {			
			folderNotes.addLineNote(getContext().getString(R.string.note), aCard.getNote(), null, 4);
			folderNotes.setVisibility(View.VISIBLE);
		} else {
			folderNotes.addLineNote(getContext().getString(R.string.note), "", null, 4);
		}
		
		return true;
	}
	
	/**
	 * Rebuilds the address lines from tempAddresses in list order, keeping line i matched to
	 * tempAddresses i.
	 */
	public void completarAddresses(){
		
		folderAddress.clearLines();

		if(tempAddresses != null && tempAddresses.size() > 0){
			for (AddressClass a : tempAddresses) {
				String label = a.typeToString(getContext());
				if(label == null) label = a.getLabel();
				folderAddress.addLine(label, a.getAddressFormated(), a, 0);
			}
			folderAddress.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The picture key is "contact" plus the id for contacts and the id alone otherwise; e.g. id 42
	 * gives "contact42" or "42". Without an image, or if loading returns null, the default picture
	 * is shown and isSetImage becomes false.
	 */
	public void completarImage(LxCard aCard){
		
		if(aCard.isHasImage()){
			if (typeContact) {
				tempImage = StorageHelper.getPicture(getContext(), "contact" + Integer.toString(aCard.getId()), 96, StorageHelper.MODE.INTERNAL);
			} else {
				tempImage = StorageHelper.getPicture(getContext(), Integer.toString(aCard.getId()), 96, StorageHelper.MODE.INTERNAL);
			}

			if(tempImage != null){
				pictureView.setImageBitmap(tempImage);
				defaultPictureView.setVisibility(View.INVISIBLE);
				pictureView.setVisibility(View.VISIBLE);
				isSetImage = true;
			} else {
				getResources();
				pictureView.setVisibility(View.INVISIBLE);
				defaultPictureView.setVisibility(View.VISIBLE);				
				isSetImage = false;
			}
		} else {
			getResources();
			pictureView.setVisibility(View.INVISIBLE);
			defaultPictureView.setVisibility(View.VISIBLE);				
			isSetImage = false;
		}
	}
	
	/**
	 * Writes the form into aCard and returns it. Setters change the tag objects in place, so items
	 * already in the card's lists are updated. New items created by the add buttons are updated
	 * too, but this method does not attach them to aCard.
	 */
	public LxCard getLXCARDfromForm(LxCard aCard){
		
		if(isSetImage){
			aCard.setHasImage(true);			
			aCard.setImage(tempImage);
		} else {
			aCard.setHasImage(false);
		}
		aCard.setName(nameEdit.getText().toString().trim());
		aCard.setSecondName("");
		aCard.setFamilyName(surnameEdit.getText().toString().trim());
		if(typeContact) {
			aCard.setKylookId(kCodeEdit.getText().toString().trim());
		}
		
		
		// Each line's tag is cast to the folder's item type; tempType, tempLabel and the text
		// replace the item's type, label and value.
		for (int child = 0; child < folderTelephone.Count; child ++){
			ProfileEditFolderLine lineElement = (ProfileEditFolderLine)folderTelephone.getLine(child);			
			((PhoneClass)lineElement.getTag()).setType(lineElement.tempType);
			((PhoneClass)lineElement.getTag()).setLabel(lineElement.tempLabel);
			((PhoneClass)lineElement.getTag()).setValue(lineElement.getText());
		}
		
		for (int child = 0; child < folderEmail.Count; child ++){
			ProfileEditFolderLineAutocomplete lineElement = (ProfileEditFolderLineAutocomplete)folderEmail.getLine(child);			
			((EmailClass)lineElement.getTag()).setType(lineElement.tempType);
			((EmailClass)lineElement.getTag()).setLabel(lineElement.tempLabel);
			((EmailClass)lineElement.getTag()).setValue(lineElement.getText());
		}
		
		for (int child = 0; child < folderOthers.Count; child ++){
			ProfileEditFolderLine lineElement = (ProfileEditFolderLine)folderOthers.getLine(child);			
			((OtherClass)lineElement.getTag()).setType(lineElement.tempType);
			((OtherClass)lineElement.getTag()).setLabel(lineElement.tempLabel);
			((OtherClass)lineElement.getTag()).setValue(lineElement.getText());
		}
		
		for (int child = 0; child < folderUrl.Count; child ++){
			ProfileEditFolderLine lineElement = (ProfileEditFolderLine)folderUrl.getLine(child);			
			((UrlClass)lineElement.getTag()).setType(lineElement.tempType);
			((UrlClass)lineElement.getTag()).setLabel(lineElement.tempLabel);
			((UrlClass)lineElement.getTag()).setValue(lineElement.getText());			
		}
		
		// Addresses are matched to tempAddresses by position, and only label and type come from
		// the line, because its text is the formatted address.
		for (int child = 0; child < folderAddress.Count; child ++){
			ProfileEditFolderLine lineElement = (ProfileEditFolderLine)folderAddress.getLine(child);			
			if(tempAddresses.size() > 0){
				if(child < tempAddresses.size()){
					tempAddresses.get(child).setLabel(lineElement.tempLabel);
					tempAddresses.get(child).setType(lineElement.tempType);
				}
			}
		}
		// An empty or null list leaves the card's existing addresses untouched.
		if (tempAddresses != null && tempAddresses.size() > 0) {
			aCard.setAddresses(tempAddresses);
		}		
		
		// ORGS
		for (int child = 0; child < folderCompany.Count; child ++){
			ProfileEditFolderLineCompany lineElement = (ProfileEditFolderLineCompany)folderCompany.getLine(child);			
			((OrgClass)lineElement.getTag()).setOrganization(lineElement.getBtnName());
			((OrgClass)lineElement.getTag()).setJob(lineElement.getText());				
		}
		
		ProfileEditFolderLine lineElement = (ProfileEditFolderLine)folderEvents.getLine(0);
		if (lineElement.getText().equals("")) {
			aCard.setBday(null);
		} else {
			aCard.setBday(birthDate);
		}
		
		if(typeContact) {
			
			// Starts at 1 to skip the birthday line; null temp values keep the event's current
			// type and label.
			for (int child = 1; child < folderEvents.Count; child ++){
				lineElement = (ProfileEditFolderLine)folderEvents.getLine(child);
				EventClass evn = (EventClass)lineElement.getTag();
				((EventClass)lineElement.getTag()).setType(lineElement.tempType == null ? evn.getType(): lineElement.tempType);
				((EventClass)lineElement.getTag()).setLabel(lineElement.tempLabel == null ? evn.getLabel(): lineElement.tempLabel);
			}
			// As with addresses, the events are only replaced when the list is non-empty.
			if(tempEvents != null && tempEvents.size() > 0)
				aCard.setEvents(tempEvents);
			
			// RELATIONS
			for (int child = 0; child < folderRelations.Count; child ++){
				lineElement = (ProfileEditFolderLine)folderRelations.getLine(child);
				((RelationClass)lineElement.getTag()).setType(lineElement.tempType);
				((RelationClass)lineElement.getTag()).setLabel(lineElement.tempLabel);
				((RelationClass)lineElement.getTag()).setValue(lineElement.getText());
			}
		}
		
		// NOTE
		for (int child = 0; child < folderNotes.Count; child ++){
			lineElement = (ProfileEditFolderLine)folderNotes.getLine(child);
			aCard.setNote(lineElement.getText());
		}
		
		// Stores the card that was just written back.
		this.card = aCard;
		return aCard;
	}
	
	public void clearForm(){
		
		tempAddresses = null;
		tempEvents = null;
		
		nameEdit.setText("");
		surnameEdit.setText("");

		folderTelephone.clearLines();
		folderEmail.clearLines();
		folderOthers.clearLines();
		folderAddress.clearLines();
		folderCompany.clearLines();
		folderUrl.clearLines();
		folderNotes.clearLines();
		if(typeContact){
			folderEvents.clearLines();
			folderRelations.clearLines();
			
			// The events folder is looked up again and gets a new birthday line with a fresh Date,
			// restoring the line-0 rule for the next fill.
			folderEvents = (ProfileEditFolder)findViewById(R.id.folderEvents);
			birthDate = new Date();
			folderEvents.addLine(getContext().getString(R.string.birthdate), "", birthDate, 0);
		}
		
		
	}
	
	/**
	 * Overrides View.getHandler, so callers get the forwarding target set by setHandler, or null,
	 * instead of the view's UI-thread handler.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}


	/**
	 * Target for the messages the folder handlers forward, and for the birthday line set up in
	 * completeForm.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}


	/**
	 * Returns the working list itself, so changes made by the caller are seen by
	 * completarAddresses and getLXCARDfromForm.
	 */
	public List<AddressClass> getTempAddresses() {
		return tempAddresses;
	}


	/**
	 * Replacing the list changes what completarAddresses shows and what getLXCARDfromForm saves.
	 */
	public void setTempAddresses(List<AddressClass> tempAddresses) {
		this.tempAddresses = tempAddresses;
	}


	/**
	 * The list given here is what the add action extends and what getLXCARDfromForm saves for
	 * contacts.
	 */
	public void setTempEvents(List<EventClass> tempEvents) {
		this.tempEvents = tempEvents;
	}
	
	/**
	 * Only enables or disables the button; its visibility is set by setTypeContact.
	 */
	public void setKCodeButtonEnabled(boolean enabled) {
		this.btnKCode.setEnabled(enabled);
	}

	public void setBtnKCodeClickListener(View.OnClickListener listener) {
		btnKCode.setOnClickListener(listener);
	}

	/**
	 * Returns the raw text; getLXCARDfromForm trims the same text before storing it.
	 */
	public String getKCode() {
		return kCodeEdit.getText().toString();
	}

	/**
	 * Forma alternativa de hacer que la opción request focus no se produzca en los edittext
	 * del perfil
	 */
	public void clearFocusKCode() {
		// Making the field unfocusable drops any focus it holds, and restoring both flags straight
		// away lets the user focus it again by touch.
		kCodeEdit.setFocusableInTouchMode(false);
		kCodeEdit.setFocusable(false);
		kCodeEdit.setFocusableInTouchMode(true);
		kCodeEdit.setFocusable(true);
	}
}
