package com.welviren.kcode.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.kylook.R;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;
import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;
import com.welviren.kcode.storage.StorageHelper;

import java.util.Collections;

public class ProfileView extends LinearLayout {

	boolean typeContact=true;
	public boolean isContact=true;

	/**
	 * Objetos del ProfileView
	 */
	EditText nameEdit,surnameEdit;

	ProfileFolder phoneFolder, emailFolder, othersFolder,addressFolder,  companyFolder,urlFolder, eventsFolder, relationsFolder,notesFolder;

	Spinner typeSpinner;
	
	public ImageView image;
	public ImageView imageViewDefault;

	private OnLongClickMyViewListener longClickListener;

	/**
	 * The layout is inflated into this view, so the ids below must exist in profile_view. The
	 * folder ids must be ProfileFolder views or the casts throw.
	 */
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infalter.inflate(R.layout.profile_view, this);
		containerView=(LinearLayout)this.findViewById(R.id.containerViewKcode);

		/**
		 * Cargamos los recursos
		 */
		image = (ImageView) this.findViewById(R.id.imageView);
		imageViewDefault = (ImageView) this.findViewById(R.id.imageViewDefault);		
		nameEdit = (EditText) this.findViewById(R.id.editName);
		surnameEdit = (EditText) this.findViewById(R.id.editSurname);

		// Recogemos todos los folder que son parte del profileView
		phoneFolder = (ProfileFolder) this.findViewById(R.id.folderTelephone);
		emailFolder = (ProfileFolder) this.findViewById(R.id.folderEmail);
		othersFolder = (ProfileFolder) this.findViewById(R.id.folderOthers);
		addressFolder = (ProfileFolder) this.findViewById(R.id.folderAddress);
		companyFolder = (ProfileFolder) this.findViewById(R.id.folderCompany);
		urlFolder = (ProfileFolder) this.findViewById(R.id.folderUrl);
		eventsFolder = (ProfileFolder) this.findViewById(R.id.folderEvents);
		relationsFolder = (ProfileFolder) this.findViewById(R.id.folderRelations);
		notesFolder = (ProfileFolder) this.findViewById(R.id.folderNotes);
		typeSpinner=(Spinner)this.findViewById(R.id.spinner);

	}

	/**
	 * typeContact picks the photo storage key, and isContact gates notes and the Kylook container.
	 * Both are set together here, but isContact is public and can drift if assigned directly.
	 */
	public void setTypeContact(boolean typeContact) {
		this.typeContact = typeContact;
		isContact=typeContact;
		if(!isContact){							
			// Non-contacts show the events folder under the birthdate title.
			eventsFolder.setFolderTitle(R.string.birthdate);
		}
	}


	/**
	 * A dynamic ProfileView, fill the ProfileView form with the datas 
	 * of the AddressBookParsedResult parameter
	 * @param parser
	 */
	public void completeForm(AddressBookParsedResult parser) {
		// Folders append lines, so clearing first keeps a second fill from stacking on the first.
		// Clearing does not reset folder visibility.
		clearForm();
		/**
		 * Name
		 */
		if(parser.getNames()!=null && parser.getNames().length>0){
			// The first name entry fills the name field and the second, if present, the surname.
			// Any further entries are ignored.
			nameEdit.setText(parser.getNames()[0]);
			if(parser.getNames().length>1){
				surnameEdit.setText(parser.getNames()[1]);
			}
		}
		/**
		 * Telephone
		 */
		if(parser.getPhoneNumbers()!=null && parser.getPhoneNumbers().length>0){
			for (String p : parser.getPhoneNumbers()) {
				phoneFolder.addLine("Phone", p, new PhoneClass());
			}
			phoneFolder.setVisibility(View.VISIBLE);
		}else{
			phoneFolder.setVisibility(View.GONE);
		}
		/**
		 * Address
		 */
		if(parser.getAddresses()!=null && parser.getAddresses().length>0){
			for (String p : parser.getAddresses()) {
				addressFolder.addLine("Address", p, new AddressClass());
			}
		}else{
			addressFolder.setVisibility(View.GONE);
		}

		/**
		 * Email
		 */
		if(parser.getEmails()!=null && parser.getEmails().length>0){
			for (String p : parser.getEmails()) {
				emailFolder.addLine("Email", p, new EmailClass());
			}
		}else{
			emailFolder.setVisibility(View.GONE);
		}

		/**
		 * Note
		 */
		if(parser.getNote()!=null){
			// The parsed note is added without any blank check; only null hides it.
			notesFolder.addLineNote("Note", parser.getNote(),null);
		}else{
			notesFolder.setVisibility(View.GONE);
		}

		/**
		 * Company
		 */
		if(parser.getOrg()!=null){
			companyFolder.addLine("Company", parser.getOrg(), new OrgClass());
		}else{
			companyFolder.setVisibility(View.GONE);

		}

		/**
		 * url
		 */
		if(parser.getURL()!=null && !parser.getURL().equals("")){
			urlFolder.addLine("Url", parser.getURL(), new UrlClass());
		}else{
			urlFolder.setVisibility(View.GONE);
		}



		// Parsed results carry no events, so that folder is always hidden here.
		eventsFolder.setVisibility(View.GONE);
	}

	/**
	 * Fill the image part of the ProfileView with the LxCard card parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeImage(LxCard card, VisibilityClass vC){
		/**
		  * Image
		  */
		if(card.isHasImage()){
			Bitmap bi=null;
			if (typeContact) {				
				// Contact photos are stored under "contact" plus the id, and own cards under the
				// id alone. For id 42 the keys are "contact42" and "42".
				bi=StorageHelper.getPicture(getContext(), "contact"+Integer.toString(card.getId()), 96,StorageHelper.MODE.INTERNAL);
			}else{
				bi=StorageHelper.getPicture(getContext(), Integer.toString(card.getId()), 96,StorageHelper.MODE.INTERNAL);
			}
			if(bi!=null){
				image.setImageBitmap(bi);
				// Exactly one of the two image views is visible at a time. INVISIBLE keeps its
				// space in the layout, unlike GONE.
				imageViewDefault.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
			}else{
				image.setVisibility(View.INVISIBLE);
				imageViewDefault.setVisibility(View.VISIBLE);
			}
		}else{
			image.setVisibility(View.INVISIBLE);
			imageViewDefault.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fill the Name part of the ProfileView with the LxCard card parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeName(LxCard card, VisibilityClass vC){
		 /**
		  * Name
		  */
				
				surnameEdit.setText(card.getFamilyName());
		 		// Name and second name are joined with a space, so two empty parts give " ". That
		 		// trims to empty, and the name field then keeps whatever it held before.
		 		String fullName=card.getName()+" "+card.getSecondName();
		 		if(!fullName.trim().equals("")){
		 			nameEdit.setText(fullName);		 			
		 		}
	}
	
	/**
	 * Fill the Phones part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completePhones(LxCard card, VisibilityClass vC){
		 /**
		  * Telephone
		  */
		 		boolean hidden=true;
		 		if(card.getPhones() != null && card.getPhones().size()>0){	 			
		 			for (PhoneClass p : card.getPhones()) {
		 				// Collections.binarySearch needs getVisibilityRows() sorted by
		 				// VisibilityRow's own ordering, or the result is undefined. A negative
		 				// result means no matching row, and the field is then left out.
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){		 					
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					phoneFolder.addLine(title, p.getValue(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		if(hidden){
		            phoneFolder.setVisibility(View.GONE);
		 		}else{
					phoneFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Email part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeEmails(LxCard card, VisibilityClass vC){
		 /**
		  * Email
		  */
		 		boolean hidden=true;
		 		if(card.getEmails()!=null && card.getEmails().size()>0){
		 			for (EmailClass p : card.getEmails()) {
		 				// Same lookup as for phones. The visibility rows must be sorted, and the
		 				// key is built from this field's id and table with 0 in the middle slot.
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					emailFolder.addLine(title, p.getValue(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		
		 		if(hidden){
					emailFolder.setVisibility(View.GONE);		 			
		 		}else{
			emailFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Others part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeOthers(LxCard card, VisibilityClass vC){
		 /**
		  * Others
		  */
				boolean hidden=true;
		 		if(card.getOthers()!=null && card.getOthers().size()>0){
		 			for (OtherClass p : card.getOthers()) {
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					othersFolder.addLine(title, p.getValue(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		
		 		if(hidden){
					othersFolder.setVisibility(View.GONE);		 			
		 		}else{
					othersFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Relation part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeRelations(LxCard card, VisibilityClass vC){
		 /**
		  * relations
		  */
		 		boolean hidden=true;
		 		if(card.getRelations()!=null && card.getRelations().size()>0){
		 			for (RelationClass p : card.getRelations()) {
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					relationsFolder.addLine(title, p.getValue(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		if(hidden){
		 			relationsFolder.setVisibility(View.GONE);
		 		}else{
					relationsFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Address part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeAddresses(LxCard card, VisibilityClass vC){
		 /**
		  * Address
		  */
		 		boolean hidden=true;
		 		if(card.getAddresses()!=null && card.getAddresses().size()>0){
		 			for (AddressClass p : card.getAddresses()) {
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					addressFolder.addLine(title, p.getAddressFormated(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		if(hidden){
		 			addressFolder.setVisibility(View.GONE);
		 		}else{
		 			addressFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Organization part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeOrgs(LxCard card, VisibilityClass vC){
		 /**
		  * Organization
		  */
		 		boolean hidden=true;
		 		if(card.getOrgs()!=null && card.getOrgs().size()>0){
		 			for (OrgClass p : card.getOrgs()) {
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					// This line takes the organization as title and the job as text, the
		 					// reverse of completeOrgs(LxCard).
		 					companyFolder.addLine(p.getOrganization(), p.getJob(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		if(hidden){
		 			companyFolder.setVisibility(View.GONE);
		 		}else{
		 			companyFolder.setVisibility(View.VISIBLE);
		 		}
	}
	
	/**
	 * Fill the Url part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	public void completeUrl(LxCard card, VisibilityClass vC){
		/**
		  * Url
		  */
		 		boolean hidden=true;
		 		if(card.getUrls()!=null && card.getUrls().size()>0){
		 			for (UrlClass p : card.getUrls()) {
		 				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
		 					String title=p.typeToString(getContext());
		 					if(title==null)
		 						title=p.getLabel();
		 					urlFolder.addLine(title, p.getValue(), p);
		 					hidden=false;
		 				}
		 			}
		 		}
		 		if(hidden){
		    urlFolder.setVisibility(View.GONE);
		 		}else{
		     urlFolder.setVisibility(View.VISIBLE);			
		 		}
	}
	
	
	/**
	 * Fill the Note part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	private void addFilteredNote(LxCard card, VisibilityClass vC){
		// The note has no visibility row. A zero vC.getNote() hides it even when the card has
		// text.
		if(card.getNote()!=null && !card.getNote().trim().equals("") && vC.getNote()!=0){
			notesFolder.addLineNote(getResources().getString(R.string.note), card.getNote(),null);
			notesFolder.setVisibility(View.VISIBLE);
		}else{
			notesFolder.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Fill the Events part of the ProfileView with the LxCard card parameter and with the
	 * VisibilityClass vC parameter  
	 * param1: The LxCard to parse and add to the form
	 * param2: The VisibilityClass of the card
	 */
	private void addBirthdayAndEvents(LxCard card, VisibilityClass vC){
		boolean hidden=true;
		// A zero vC.getBday() hides the birthday. Events below may still make the folder visible.
		if(card.getBday()!=null && vC.getBday()!=0){
				eventsFolder.addLine(getResources().getString(R.string.birthdate), Utils.toDateSimple(card.getBday()), null);
				hidden=false;
		}
		if(card.getEvents()!=null && card.getEvents().size()>0){
			for (EventClass p : card.getEvents()) {
				// Events share the visibility lookup of the other lists. The birthday above has no
				// row; it is gated by vC.getBday() instead.
				if(Collections.binarySearch(vC.getVisibilityRows(), new VisibilityRow(p.getId(), 0, p.getTable()))>=0 ){
					String title=p.typeToString(getContext());
					if(title==null)
						title=p.getLabel();
					eventsFolder.addLine(title, Utils.toDateSimple(p.getValue()), p);
					hidden=false;
				}
			}
		}
		if(hidden){
			eventsFolder.setVisibility(View.GONE);
		}else{
			eventsFolder.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A dynamic ProfileView, fill the ProfileView with the LxCard card parameter 
	 * showing only the fields visible in the VisibilityClass parameter
	 * @param card LxCard to parse and add to the form
	 * @param vC visibility of the card's fields
	 */
	public void completeForm(LxCard card,
			VisibilityClass vC) {

		// The lookups below binary-search the rows, so a sorted copy is used; the caller's order
		// stays as it was.
		vC = (VisibilityClass) vC.clone();
		Collections.sort(vC.getVisibilityRows());
		// Clear before filling, since every complete* call only appends lines. Each one then sets
		// its own folder's visibility explicitly, because an earlier fill may have hidden it.
		clearForm();
		 /**
		  * Image
		  */
		
		completeImage(card, vC);
		
		 /**
		  * Name
		  */
		
		completeName(card, vC);
		
		/**
		 * Telephone
		 */
		
		completePhones(card, vC);

		/**
		 * Email
		 */
		completeEmails(card, vC);
		
		/**
		 * Address
		 */
		completeAddresses(card, vC);
		
		/**
		 * Organization
		 */
		completeOrgs(card, vC);
		
		/**
		 * Note
		 */
		
		addFilteredNote(card, vC);
		
		/**
		 * events & Birhtdate
		 */
				
		addBirthdayAndEvents(card, vC);
		
		completeOthers(card, vC);
		
		/**
		 * url
		 */
		completeUrl(card, vC);
		/**
		 * Relations
		 */
		if(typeContact){
				// Relations are filled only for contacts.
				completeRelations(card, vC);
		}
		

	}

	/**
	 * A simple ProfileView, fill the image part with the LxCard card parameter (all visibility)
	 * @param card
	 */
	public void completeImage(LxCard card) {
		/**
		  * Image
		  */

				if(card.isHasImage()){
					Bitmap bi=null;
					if (typeContact) {				
						// Same storage key rule as the filtered variant: "contact"+id for contacts
						// and the bare id otherwise.
						bi=StorageHelper.getPicture(getContext(), "contact"+Integer.toString(card.getId()), 96,StorageHelper.MODE.INTERNAL);
					}else{
						bi=StorageHelper.getPicture(getContext(), Integer.toString(card.getId()), 96,StorageHelper.MODE.INTERNAL);
					}
					if(bi!=null){
						image.setImageBitmap(bi);
						imageViewDefault.setVisibility(View.INVISIBLE);
						image.setVisibility(View.VISIBLE);
				}else{
					image.setVisibility(View.INVISIBLE);
					imageViewDefault.setVisibility(View.VISIBLE);
				}
			}else{
				image.setVisibility(View.INVISIBLE);
				imageViewDefault.setVisibility(View.VISIBLE);
			}
	}

	public void completeName(LxCard card) {
		 /**
		  * Name
		  */
		
		 surnameEdit.setText(card.getFamilyName());
 		// When both parts are blank the name field is left unchanged. After clearForm that means
 		// empty.
 		String fullName=card.getName()+" "+card.getSecondName();
 		if(!fullName.trim().equals("")){
 			nameEdit.setText(fullName);		 			
 		}
	}

	public void completePhones(LxCard card) {
		if (card.getPhones() != null && card.getPhones().size() > 0) {
			int fields = 0;
			for (PhoneClass p : card.getPhones()) {
				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				// Blank values are skipped, and the folder is shown only if at least one line was
				// added. getValue() must not be null.
				if (!p.getValue().trim().isEmpty()) {
					phoneFolder.addLine(title, p.getValue(), p);
					fields++;
				}
			}
			if (fields > 0) {
				phoneFolder.setVisibility(View.VISIBLE);
			} else {
				phoneFolder.setVisibility(View.GONE);
			}
		} else {
			phoneFolder.setVisibility(View.GONE);
		}

	}
	
	public void completeEmails(LxCard card) {

		if (card.getEmails() != null && card.getEmails().size() > 0) {
			int fields = 0;

			for (EmailClass p : card.getEmails()) {
				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				if (!p.getValue().trim().isEmpty()) {
					emailFolder.addLine(title, p.getValue(), p);
					fields++;
				}
			}
			if (fields > 0) {
				emailFolder.setVisibility(View.VISIBLE);
			} else {
				emailFolder.setVisibility(View.GONE);
			}
		} else {
			emailFolder.setVisibility(View.GONE);
		}
	}

	public void completeOthers(LxCard card) {

		if (card.getOthers() != null && card.getOthers().size() > 0) {
			int fields = 0;
			for (OtherClass p : card.getOthers()) {

				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				if (!p.getValue().trim().isEmpty()) {
					othersFolder.addLine(title, p.getValue(), p);
					fields++;
				}

			}
			if (fields > 0) {
				othersFolder.setVisibility(View.VISIBLE);
			} else {
				othersFolder.setVisibility(View.GONE);
			}
		} else {
			othersFolder.setVisibility(View.GONE);
		}

	}
	public void completeAddresses(LxCard card) {
		
		if (card.getAddresses() != null && card.getAddresses().size() > 0) {
			int fields = 0;
			for (AddressClass p : card.getAddresses()) {
				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				// The blank check uses the formatted address, the same text that is displayed.
				if (!p.getAddressFormated().trim().isEmpty()) {
					addressFolder.addLine(title, p.getAddressFormated(), p);
					fields++;
				}

			}
			if (fields > 0) {
				addressFolder.setVisibility(View.VISIBLE);
			} else {
				addressFolder.setVisibility(View.GONE);
			}
		} else {
			addressFolder.setVisibility(View.GONE);
		}

	}

	public void completeUrl(LxCard card) {
		
		if (card.getUrls() != null && card.getUrls().size() > 0) {
			int fields = 0;
			for (UrlClass p : card.getUrls()) {
				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				if (!p.getValue().trim().isEmpty()) {
					urlFolder.addLine(title, p.getValue(), p);
					fields++;
				}

			}
			if (fields > 0) {
				urlFolder.setVisibility(View.VISIBLE);
			} else {
				urlFolder.setVisibility(View.GONE);
			}
		} else {
			urlFolder.setVisibility(View.GONE);
		}

	}

	public void completeOrgs(LxCard card) {

		if (card.getOrgs() != null && card.getOrgs().size() > 0) {
			int fields = 0;
			for (OrgClass p : card.getOrgs()) {
				// An org is skipped only when both organization and job are blank; one filled part
				// is enough.
				if(p.getOrganization().trim().isEmpty() && p.getJob().trim().isEmpty()){
				}else{
					fields++;
					// This line takes the job as title and the organization as text.
					// getLXCARDfromForm reads a line's name back as organization and its text as
					// job.
					companyFolder.addLine(p.getJob(), p.getOrganization(), p);
				}
			}
			if (fields > 0) {
				companyFolder.setVisibility(View.VISIBLE);
			} else {
				companyFolder.setVisibility(View.GONE);
			}
		} else {
			companyFolder.setVisibility(View.GONE);
		}
	}
	
	private void addNote(LxCard card){
		// Non-contact cards never show a note.
		if(!isContact){
			notesFolder.setVisibility(View.GONE);;
		}else{
		
			if(card.getNote()!=null && !card.getNote().trim().equals("")){
				notesFolder.addLineNote(getResources().getString(R.string.note), card.getNote(),null);
				notesFolder.setVisibility(View.VISIBLE);
			}else{
				notesFolder.setVisibility(View.GONE);
			}
		}
	}

	public void completeEvents(LxCard card) {

		boolean hidden=true;
		if(card.getBday()!=null){
				eventsFolder.addLine(getResources().getString(R.string.birthdate), Utils.toDateSimple(card.getBday()), null);
				hidden=false;
		}

		if (card.getEvents() != null && card.getEvents().size() > 0) {
			int fields = 0;
			for (EventClass p : card.getEvents()) {
				// The title starts empty, so an event whose type and label both fail still gets a
				// line.
				String title = "";
				if (p != null) {
					try {
							title = p.typeToString(getContext());						
							if (title == null) {
								title = p.getLabel();
							}
					} catch (Exception e) {
						if (p.getLabel() != null) {
							title = p.getLabel();
						}
					}
					// A failing line is skipped and not counted, so one bad event cannot stop the
					// rest.
					try {
						if(eventsFolder!=null && p.getValue()!=null){
							eventsFolder.addLine(title, Utils.toDateSimple(p.getValue()), p);
							fields++;
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				
			}
			// The folder is shown if the birthday was added or at least one event line was.
			if (fields > 0 || !hidden) {
				eventsFolder.setVisibility(View.VISIBLE);
			} else {
				eventsFolder.setVisibility(View.GONE);
			}
		} else {
			if(!hidden){
				eventsFolder.setVisibility(View.VISIBLE);
			}else{
				eventsFolder.setVisibility(View.GONE);
			}
		}
	}

	public void completeRelations(LxCard card) {

		/**
		 * relations
		 */

		if (card.getRelations() != null && card.getRelations().size() > 0) {
			int fields = 0;
			for (RelationClass p : card.getRelations()) {
				String title = p.typeToString(getContext());
				if (title == null)
					title = p.getLabel();
				if (!p.getValue().trim().isEmpty()) {
					relationsFolder.addLine(title, p.getValue(), p);
					fields++;
				}

			}
			if (fields > 0) {
				relationsFolder.setVisibility(View.VISIBLE);
			} else {
				relationsFolder.setVisibility(View.GONE);
			}
		} else {
			relationsFolder.setVisibility(View.GONE);
		}
	}

	LinearLayout containerView;
	
	/**
	 * A simple ProfileView, fill the location ProfileView with the LxCard card parameter (all visibility)
	 */
	public void completeForm(LxCard card) {
		// Clear before filling, because the complete* methods append to the folders rather than
		// replace their lines.
		clearForm();

		/**
		 * Image
		 */
		completeImage(card);
		
		/**
		 * Nombre apellidos
		 */
		completeName(card);
		
		/**
		 * Checkea isContact
		 */
		if(isContact){
			// For contacts without a Kylook id the container is hidden. This method never sets it
			// back to visible.
			if(card.getKylookId() == null || card.getKylookId().isEmpty()){
				containerView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Telephone
		 */
		completePhones(card);
		
		/**
		 * Email
		 */
		completeEmails(card);
		
		/**
		 * Address
		 */
		completeAddresses(card);
		/**
		 * Organization
		 */
		completeOrgs(card);
		
		/**
		 * Note
		 */
		addNote(card);
		
		/**
		 * Birhtdate & events
		 */
		completeEvents(card);
		
		/**
		 * Others
		 */
		completeOthers(card);
		
		/**
		 * url
		 */
		completeUrl(card);
		/**
		 * Relations
		 */
		completeRelations(card);
		
	}

	public void clearForm() {
		
		nameEdit.setText("");
		
		surnameEdit.setText("");

		phoneFolder.clearLines();
		emailFolder.clearLines();
		othersFolder.clearLines();
		addressFolder.clearLines();
		companyFolder.clearLines();
		urlFolder.clearLines();
		eventsFolder.clearLines();
		relationsFolder.clearLines();
		notesFolder.clearLines();

	}

	/**
	 * Builds a new card from the shown lines of phones, addresses, emails, companies and urls
	 * only. Every line becomes a new entry whatever its title.
	 */
	public LxCard getLXCARDfromForm() {
		LxCard card=new LxCard();
		card.setName(nameEdit.getText().toString().trim());
		card.setFamilyName(surnameEdit.getText().toString().trim());

		for (int i = 0; i < phoneFolder.linesLayout.getChildCount(); i++) {
			// Every child of linesLayout must be a ProfileFolderLine, or the cast throws.
			ProfileFolderLine pFL=(ProfileFolderLine)phoneFolder.linesLayout.getChildAt(i);
			PhoneClass p=new PhoneClass();
			// Each phone gets type "1" whatever title it was shown with. Addresses, emails and
			// urls below do the same.
			p.setType("1");
			p.setValue(pFL.getText());
			// Relies on a new LxCard starting with a non-null phone list, and likewise for the
			// other lists below.
			card.getPhones().add(p);
		}
		
		for (int i = 0; i < addressFolder.linesLayout.getChildCount(); i++) {
			ProfileFolderLine pFL=(ProfileFolderLine)addressFolder.linesLayout.getChildAt(i);
			AddressClass p=new AddressClass();
			p.setType("1");
			p.setDir(pFL.getText());
			
			card.getAddresses().add(p);
		}
		
		for (int i = 0; i < emailFolder.linesLayout.getChildCount(); i++) {
			ProfileFolderLine pFL=(ProfileFolderLine)emailFolder.linesLayout.getChildAt(i);
			EmailClass e=new EmailClass();
			e.setType("1");
			e.setValue(pFL.getText());
			
			card.getEmails().add(e);
		}
		
		for (int i = 0; i < companyFolder.linesLayout.getChildCount(); i++) {
			ProfileFolderLine pFL=(ProfileFolderLine)companyFolder.linesLayout.getChildAt(i);
			OrgClass o=new OrgClass();
			// The line's name becomes the organization and its text the job.
			o.setOrganization(pFL.getName());
			o.setJob(pFL.getText());
			card.getOrgs().add(o);
		}
		
		for (int i = 0; i < urlFolder.linesLayout.getChildCount(); i++) {
			ProfileFolderLine pFL=(ProfileFolderLine)urlFolder.linesLayout.getChildAt(i);
			UrlClass u=new UrlClass();
			u.setType("1");
			u.setValue(pFL.getText());
			card.getUrls().add(u);
		}
		
		return card;
	}

	/**
	 * The listener must not be null: every handler below calls it on long click. Handlers read the
	 * field at click time, so a later call here replaces the target for all of them.
	 */
	public void setOnLongClickMyViewListener(OnLongClickMyViewListener longClickListener) {
		this.longClickListener = longClickListener;
		this.setOnLongClickListener(new OnLongClickListener() {
			

			@Override
			public boolean onLongClick(View v) {
				ProfileView.this.longClickListener.onLongClick(v);
				// Returning true consumes the long click, so no other long-click handling runs.
				return true;
			}
		});
		nameEdit.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ProfileView.this.longClickListener.onLongClick(v);
				return true;
			}
		});
		surnameEdit.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ProfileView.this.longClickListener.onLongClick(v);
				return true;
			}
		});
		typeSpinner.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				ProfileView.this.longClickListener.onLongClick(v);
				return true;
			}
		});
		
		EditText kLookCode = (EditText)this.findViewById(R.id.editKCode);
		
		kLookCode.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ProfileView.this.longClickListener.onLongClick(v);
				return true;
			}
		});
		
		// The folders get the listener directly and pass it to their own lines.
		phoneFolder.setOnLongClickMyViewListener(this.longClickListener);
		othersFolder.setOnLongClickMyViewListener(this.longClickListener);
		addressFolder.setOnLongClickMyViewListener(this.longClickListener);
		emailFolder.setOnLongClickMyViewListener(this.longClickListener);
		companyFolder.setOnLongClickMyViewListener(this.longClickListener);
		urlFolder.setOnLongClickMyViewListener(this.longClickListener);
		notesFolder.setOnLongClickMyViewListener(this.longClickListener);
		eventsFolder.setOnLongClickMyViewListener(this.longClickListener);
	}

}
