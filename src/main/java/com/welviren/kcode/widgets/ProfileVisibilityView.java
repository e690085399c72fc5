/*
 * Shows a card's photo, name and grouped fields (phones, emails, URLs, addresses, organizations,
 * birthday) and lets the user pick a per-item privacy state from a three-choice dialog.
 * completeForm fills the folders from an LxCard and stores the change listener. setCheckBoxesForm
 * then turns a VisibilityClass into icons plus Integer tags on the icon views and wires every
 * spinner button. getVisibilityFromForm reads those tags back into a VisibilityClass. Because the
 * tags (0, 1 or 2) are the shared state between these steps, the calls must come in that order.
 */
package com.welviren.kcode.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;
import com.welviren.kcode.mycontacts.OnCheckListener;
import com.welviren.kcode.storage.StorageHelper;

public class ProfileVisibilityView extends LinearLayout{

	/**
	 * Chooses which stored picture key completarImage uses. It must be set through setTypeContact
	 * before completeForm for the right photo to load.
	 */
	boolean isContact=false;
	ImageView photoView;
	ImageView statePhotoView;
	ImageView defaultPhotoView;
	EditText nameField;
	EditText surnameField;
	ProfileVisibilityFolder telephoneFolder, emailFolder, addressFolder,companyFolder, urlFolder,birthdayFolder;
	CheckBox kcodeCheckBox;
	/**
	 * Assigned by completeForm and called by every privacy dialog when the choice changes, so
	 * completeForm must run before a spinner button can be pressed.
	 */
	OnCheckListener checkListener;
	ImageButton photoSpinner;
	public ProfileVisibilityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.profile_visibility_view,this);
		photoView=(ImageView)findViewById(R.id.imageView);
		defaultPhotoView=(ImageView)findViewById(R.id.imageViewDefault);
		statePhotoView=(ImageView)findViewById(R.id.imageStatePhoto);
		photoSpinner=(ImageButton)findViewById(R.id.btnSpinnerPhoto);

		nameField=(EditText)findViewById(R.id.editName);
		surnameField=(EditText)findViewById(R.id.editSurname);
		telephoneFolder=(ProfileVisibilityFolder)findViewById(R.id.folderTelephone);
		emailFolder=(ProfileVisibilityFolder)findViewById(R.id.folderEmail);
		addressFolder=(ProfileVisibilityFolder)findViewById(R.id.folderAddress);
		companyFolder=(ProfileVisibilityFolder)findViewById(R.id.folderCompany);
		urlFolder=(ProfileVisibilityFolder)findViewById(R.id.folderUrl);	
		birthdayFolder=(ProfileVisibilityFolder)findViewById(R.id.folderBirthday);	
		kcodeCheckBox=(CheckBox)findViewById(R.id.cbKCode);
		
	}
	
	public void setTypeContact(boolean isContact){
		this.isContact=isContact;
	}
	
	
	
	/**
	 * Shows the stored photo when the card has one and it loads. In every other case, meaning no
	 * image flag or a null bitmap, it shows the default photo view instead.
	 */
	public void completarImage(LxCard card){
		if(card.isHasImage()){
			Bitmap bitmap=null;
			// Cargar desde el almacenamiento interno
			if(isContact){
				// For card id 42 the key is "contact42" here and "42" in the branch below; both
				// are read from internal storage with a size argument of 96.
				bitmap = StorageHelper.getPicture(getContext(), "contact"+Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);	
			}
			else{
				bitmap = StorageHelper.getPicture(getContext(), Integer.toString(card.getId()), 96, StorageHelper.MODE.INTERNAL);	
			}
			if (bitmap!=null) {
				photoView.setImageBitmap(bitmap);
				defaultPhotoView.setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.VISIBLE);
			} else {
				photoView.setVisibility(View.INVISIBLE);
				defaultPhotoView.setVisibility(View.VISIBLE);
			}
		}
		else{
			photoView.setVisibility( View.INVISIBLE);
			defaultPhotoView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears all folders first, so calling this again for another card replaces the lines rather
	 * than appending to them. Each folder with no items is set to GONE.
	 */
	public void completeForm(LxCard card,OnCheckListener listener){
		clearForm();
		completarImage(card);
		this.checkListener=listener;
		// Joins first and second name with a space; when both are empty the result " " trims to
		// "", so the field keeps the empty text from clearForm.
		String name=card.getName()+" "+card.getSecondName();
		if(!name.trim().equals(""))
			nameField.setText(name);
		String surName=card.getFamilyName();
		surnameField.setText(surName);
		
		//Telefonos
		if(card.getPhones()!=null && card.getPhones().size()>0){
			for(PhoneClass i:card.getPhones()){
				// Uses the localized type name when typeToString gives one, otherwise falls back
				// to the item's own label.
				String name2=i.typeToString(getContext());
				if(name2==null)
					name2=i.getLabel(); //Retorno el Custom label
				// The item object becomes the line's tag; setCheckBoxesForm and
				// getVisibilityFromForm later cast it to ItemClass to get its id and table.
				telephoneFolder.addLine(name2, i.getValue(),i, listener);
			}
			telephoneFolder.setVisibility(View.VISIBLE);
		}
		else
			telephoneFolder.setVisibility(View.GONE);
		
		//Emails
		if(card.getEmails()!=null && card.getEmails().size()>0){
			for(EmailClass i:card.getEmails()){
				String name2=i.typeToString(getContext());
				if(name2==null){
					name2=i.getLabel(); //Retorno el Custom label
					
				}
				emailFolder.addLine(name2, i.getValue(),i, listener);
			}
			emailFolder.setVisibility(View.VISIBLE);
		}
		else
			emailFolder.setVisibility(View.GONE);
		
		//Urls
		if(card.getUrls()!=null && card.getUrls().size()>0){
			for(UrlClass i:card.getUrls()){
				String name2=i.typeToString(getContext());
				if(name2==null)
					name2=i.getLabel(); //Retorno el Custom label
				urlFolder.addLine(name2, i.getValue(),i, listener);
			}
			urlFolder.setVisibility(View.VISIBLE);
		}
		else
			urlFolder.setVisibility(View.GONE);

		if(card.getAddresses()!=null && card.getAddresses().size()>0){
			for(AddressClass i:card.getAddresses()){
				String name2=i.typeToString(getContext());
				if(name2==null)
					name2=i.getLabel(); //Retorno el Custom label
				addressFolder.addLine(name2, i.getAddressFormated(),i, listener);
			}
			addressFolder.setVisibility(View.VISIBLE);
		}
		else
			addressFolder.setVisibility(View.GONE);
		
		if(card.getOrgs()!=null && card.getOrgs().size()>0){
			for(OrgClass i:card.getOrgs()){
				// For organizations, the organization is the line label and the job is the
				// displayed value.
				companyFolder.addLine(i.getOrganization(), i.getJob(),i, listener);
			}
			for(int x=0;x<companyFolder.container.getChildCount();x++){
				ProfileVisibilityFolderLine pl=(ProfileVisibilityFolderLine)companyFolder.container.getChildAt(x);
			}
			companyFolder.setVisibility(View.VISIBLE);
		}
		else
			companyFolder.setVisibility(View.GONE);
		
			if(card.getBday()!=null){
				// The birthday line's tag is the card's birthday value itself, not an item, which
				// is why this folder is handled apart from the ItemClass-based loops.
				birthdayFolder.addLine(getResources().getString(R.string.birthdate),Utils.toDateSimple(card.getBday()) , card.getBday(), listener);
				birthdayFolder.setVisibility(View.VISIBLE);
			}
			else
				birthdayFolder.setVisibility(View.GONE);
		
		invalidate();
	}

	/**
	 * Sets the birthday line's icon from vc.getBday() and wires its spinner. It does nothing if
	 * completeForm added no birthday line.
	 */
	private void setCheckBoxBDay(final VisibilityClass vc){
		if(birthdayFolder.container.getChildCount()==0)
			return;
		final ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)birthdayFolder.container.getChildAt(0);
		// State values map to icons: 0 gives the inactive icon, 1 the lock and 2 the eye. Any
		// other value also shows the inactive icon.
		switch(vc.getBday()){
		case 0:
			l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			break;
		case 1:
			l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
			break;
		case 2:
			l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
			break;
		default:
			l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			break;
		}
		// The raw state value is kept as the icon's tag; both the dialog below and
		// getVisibilityFromForm read it back.
		l.iconView.setTag(vc.getBday());
		
		final String menu1=getContext().getString(R.string.public_);
		final String menu2=getContext().getString(R.string.private_);
		final String menu3=getContext().getString(R.string.only_contacts);
		
		l.spinnerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog lists items in reverse state order, so the preselected index is 2
				// minus the state. For example, tag 2 (eye) selects index 0 (public_), tag 1
				// selects 1 (only_contacts) and tag 0 selects 2 (private_).
				final int selectedIndex=2-(Integer)l.iconView.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getContext().getString(R.string.privacy))
				.setSingleChoiceItems(new CharSequence[] 
						{menu1,menu3,menu2}, selectedIndex, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						
						  // Maps the chosen index back to a state: index 0 stores 2 with the eye
						  // icon, index 1 stores 1 with the lock, and index 2 stores 0 with the
						  // inactive icon.
						  switch(which){
						  case 0:
							  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
							  l.iconView.setTag(2);
							  // The listener is told only when the pick differs from the
							  // preselected index, so re-choosing the current option raises no
							  // change.
							  if(selectedIndex!=0)
								  checkListener.onCheck(null,true);
					
							  break;
						  case 1:
							  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
							  l.iconView.setTag(1);
							  if(selectedIndex!=1)
								  checkListener.onCheck(null,true);
							  
							  break;
						  case 2:
							  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
							  l.iconView.setTag(0);
							  if(selectedIndex!=2)
								  checkListener.onCheck(null,true);
						
							  break;
						  default:
							  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
							  l.iconView.setTag(0);
							  
							  break;
						  }			
						 // Closes the dialog right after one pick, so no confirm button is needed.
						 dialog.cancel();
						
					}
				});
		
		Dialog dialog=builder.create();
		dialog.show();


	}

	});
		
	}

	/**
	 * Requires completeForm to have run for the same card, since it walks the lines that
	 * completeForm created. It sets the photo state, the birthday state and every item line's
	 * state, then attaches a privacy dialog to each spinner.
	 */
	public void setCheckBoxesForm(final VisibilityClass vc){
		// Cargar States
		
		switch(vc.getImage()){
		case 0:
			statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			break;
		case 1:
			statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
			break;
		case 2:
			statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
			break;
		default:
			statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			break;
		}
		final String menu1=getContext().getString(R.string.public_);
		final String menu2=getContext().getString(R.string.private_);
		final String menu3=getContext().getString(R.string.only_contacts);
		
		// This tag must hold an Integer before getVisibilityFromForm runs, because that method
		// unboxes it.
		statePhotoView.setTag(vc.getImage());	
		
		photoSpinner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Uses the same index mapping as the birthday dialog: the preselected item is 2
				// minus the stored state, and the chosen item is converted back to state 2, 1 or
				// 0.
				final int selectedIndex=2-(Integer)statePhotoView.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getContext().getString(R.string.privacy))
				.setSingleChoiceItems(new CharSequence[] 
						{menu1,menu3,menu2}, selectedIndex, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						
						  switch(which){
						  case 0:
							  statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
							  statePhotoView.setTag(2);
							  if(selectedIndex!=0)
								  checkListener.onCheck(null,true);
							  break;
						  case 1:
							  statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
							  statePhotoView.setTag(1);
							  if(selectedIndex!=1)
								  checkListener.onCheck(null,true);
							  break;
						  case 2:
							  statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
							  statePhotoView.setTag(0);
							  if(selectedIndex!=2)
								  checkListener.onCheck(null,true);
							  break;
						  default:
							  statePhotoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
							  statePhotoView.setTag(0);							  
							  break;
						  }			
						 dialog.cancel();
					}
				});
		
		Dialog dialog=builder.create();
		dialog.show();
			
			}
		});
		
		setCheckBoxBDay(vc);

		// The birthday folder is left out because its line's tag is not an ItemClass;
		// setCheckBoxBDay above handles it.
		ProfileVisibilityFolder[] folders=new ProfileVisibilityFolder[]{telephoneFolder,addressFolder,urlFolder,companyFolder,emailFolder};
		for(ProfileVisibilityFolder f: folders)
		for(int i=0;i<f.container.getChildCount();i++){
			final ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)f.container.getChildAt(i);
			int index;
			// Looks up a row keyed by the item's id and table, with 0 as the second argument. When
			// there is no match (-1) the line gets state 0 and the inactive icon.
			if((index=vc.getIndexRow(new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable())))==-1){
				l.iconView.setTag(0);
				l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
			}
			else{
				VisibilityRow vr=(VisibilityRow)vc.getVisibilityRows().get(index);
				// A stored value of 1 shows the lock; any other stored value shows the eye. The
				// tag keeps the exact stored value.
				if(vr.getValue()==1)
					l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
				else
				l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
				l.iconView.setTag(vr.getValue());
			}
			
			
			// Each line gets its own listener that captures that line, so a pick only changes that
			// line's icon and tag. The index mapping is the same as in the photo and birthday
			// dialogs.
			l.spinnerButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
						final int selectedIndex=2-(Integer)l.iconView.getTag();
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(getContext().getString(R.string.privacy))
							.setSingleChoiceItems(new CharSequence[] 
									{menu1,menu3,menu2}, selectedIndex, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(final DialogInterface dialog, int which) {
									
									  switch(which){
									  case 0:
										  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_eye));
										  l.iconView.setTag(2);
										  if(selectedIndex!=0)
											  checkListener.onCheck(null,true);
								
										  break;
									  case 1:
										  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_lock));
										  l.iconView.setTag(1);
										  if(selectedIndex!=1)
											  checkListener.onCheck(null,true);
										  
										  break;
									  case 2:
										  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
										  l.iconView.setTag(0);
										  if(selectedIndex!=2)
											  checkListener.onCheck(null,true);
									
										  break;
									  default:
										  l.iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_innactive));
										  l.iconView.setTag(0);
										  
										  break;
									  }			
									 dialog.cancel();
									
								}
							});
					
					Dialog dialog=builder.create();
					dialog.show();
					
					}
			});
				
			}
	}
	/**
	 * Empties the name fields and removes all folder lines. The photo views and the photo state
	 * icon are left as they are.
	 */
	public void clearForm(){
		nameField.setText("");
		surnameField.setText("");
		telephoneFolder.clearLines();
		emailFolder.clearLines();
		addressFolder.clearLines();
		companyFolder.clearLines();
		urlFolder.clearLines();
		birthdayFolder.clearLines();
	}

	/**
	 * Writes the form's current states into vc and returns the same object. The photo state is
	 * always written; the birthday state is written only when a birthday line exists.
	 */
	public VisibilityClass getVisibilityFromForm(final VisibilityClass vc){
		// Unboxes the tag stored by setCheckBoxesForm, so that method must have run first.
		vc.setImage((Integer) statePhotoView.getTag());
		if(birthdayFolder.container.getChildCount()>0){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)birthdayFolder.container.getChildAt(0);
			vc.setBday((Integer) l.iconView.getTag());
		}
			
		VisibilityRow vr; 
		for(int i=0;i<telephoneFolder.container.getChildCount();i++){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)telephoneFolder.container.getChildAt(i);
			// Builds a row with the same id, 0 and table key that setCheckBoxesForm used for its
			// lookup, stamped with vc's kcode and the line's current state.
			vr=new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable() );
			vr.setKcode(vc.getKcode());
			vr.setValue((Integer) l.iconView.getTag());
			// Passes the state value along with the row to addOrDeleteRow, which decides what
			// happens to the row in vc. The same steps repeat for URLs, addresses, emails and
			// organizations.
			vc.addOrDeleteRow((Integer) l.iconView.getTag(), vr);
		}
		for(int i=0;i<urlFolder.container.getChildCount();i++){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)urlFolder.container.getChildAt(i);
			vr=new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable() );
			vr.setKcode(vc.getKcode());
			vr.setValue((Integer) l.iconView.getTag());
			vc.addOrDeleteRow((Integer) l.iconView.getTag(), vr);
		}
		for(int i=0;i<addressFolder.container.getChildCount();i++){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)addressFolder.container.getChildAt(i);
			vr=new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable() );
			vr.setKcode(vc.getKcode());
			vr.setValue((Integer) l.iconView.getTag());
			vc.addOrDeleteRow((Integer) l.iconView.getTag(), vr);
		}
		for(int i=0;i<emailFolder.container.getChildCount();i++){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)emailFolder.container.getChildAt(i);
			vr=new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable() );
			vr.setKcode(vc.getKcode());
			vr.setValue((Integer) l.iconView.getTag());
			vc.addOrDeleteRow((Integer) l.iconView.getTag(), vr);
		}
		for(int i=0;i<companyFolder.container.getChildCount();i++){
			ProfileVisibilityFolderLine l=(ProfileVisibilityFolderLine)companyFolder.container.getChildAt(i);
			vr=new VisibilityRow(((ItemClass)l.getTag()).getId(), 0,((ItemClass)l.getTag()).getTable() );
			vr.setKcode(vc.getKcode());
			vr.setValue((Integer) l.iconView.getTag());
			vc.addOrDeleteRow((Integer) l.iconView.getTag(), vr);
		}
		
		// Returns the vc that was passed in, now updated in place.
		return vc;
	}
	
}
