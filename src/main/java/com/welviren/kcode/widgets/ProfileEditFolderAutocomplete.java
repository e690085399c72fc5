/*
 * Builds a titled folder of editable rows, each a ProfileEditFolderLineAutocomplete whose field
 * can suggest e-mail addresses taken from the device's accounts. addLine creates a row, points the
 * row's Handler back at this view and appends the row to both the lines list and the container.
 * The row's button and field clicks come back here as Messages whose what is a view id. Remove
 * messages update the Globals added and removed item lists and detach the row, while name and edit
 * messages are copied on to forwardHandler. Count, lines and the container's children change
 * together on add, remove and clearLines.
 */
package com.welviren.kcode.widgets;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.interfaces.OnAddClickListener;
import com.welviren.kcode.mycontacts.OnEditTextListener;
import com.welviren.kcode.storage.RemoveClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileEditFolderAutocomplete extends LinearLayout {
	/**
	 * Suggestions from the latest initAutocompleteEmails call; requestFocusLast reads it to decide
	 * whether to open the dropdown.
	 */
	String[] emails;
	/**
	 * Rows in the order they were added, kept in step with the rows placed in container;
	 * requestFocusLast works on the last entry.
	 */
	List<LinearLayout> lines = new ArrayList<LinearLayout>();
	/**
	 * Receives copies of the btnName and editText messages from every row; while it is null those
	 * events go no further than this view.
	 */
	Handler forwardHandler;
	/**
	 * Rows added minus rows removed, reset to zero by clearLines; the last-e-mail guard in the
	 * remove handler reads it.
	 */
	public int Count=0;
	/**
	 * While false, rows get account suggestions and the last e-mail row cannot be removed.
	 */
	boolean readOnly = false;

	/**
	 * Copied into each row when addLine runs, so replacing it later does not reach rows that were
	 * already added.
	 */
	public OnEditTextListener listener;
	ProfileEditFolderTitle title;
	
	 LinearLayout container;
	 
	 /**
	  * Inflates the folder layout into this view, then reads index 0 of the ProfileSup styleable
	  * as the title text and recycles the TypedArray once read; a view built with null attrs keeps
	  * the layout's default title.
	  */
	 public ProfileEditFolderAutocomplete(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        inflater.inflate(R.layout.profile_edit_folder, this);
	        
	        title=(ProfileEditFolderTitle)findViewById(R.id.folderTitle);
	        container=(LinearLayout)findViewById(R.id.container);
	        Count=0;
	        if (attrs != null) {
	        	 TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileSup, 0, 0);
	        	 title.setText(a.getString(0));
	        	 a.recycle();
	        }
	 }

	 public void setOnAddClickListener(OnAddClickListener onAddListener){
		 title.setOnAddClickListener(onAddListener);
	 }
	 
	 public void setBtnTitleVisibility(int visible){
		 title.setBtnVisibility(visible);
	 }
	 
	 /**
	  * The tag sets the row's input behaviour through the row's setTag, and visibility goes
	  * straight to the remove button, for example View.GONE for a row that must not be deleted.
	  */
	 public void addLine(String btnName,String text,Object tag,int visibility){
		 final ProfileEditFolderLineAutocomplete line=new ProfileEditFolderLineAutocomplete(getContext(), null);
		 line.setHandler(new Handler()
		 {
				@Override
				public void handleMessage(Message msg) {
						// Removal is refused with a toast only for an e-mail row in an editable
						// folder while Count is 1 or less. With Count 1 the toast shows; with
						// Count 2 the row is removed and Count drops to 1. Count covers rows of
						// every kind, not just e-mail rows.
						if(msg.what==R.id.btnRemove){
							if((!readOnly) && (((ProfileEditFolderLineAutocomplete)msg.obj).tag instanceof EmailClass)
									&& (Count<=1) ){
								Toast.makeText(getContext(), R.string.cant_delete_email, Toast.LENGTH_SHORT).show();
							}
							else{
								// A Date row is only emptied and stays in the folder.
								if(((ProfileEditFolderLineAutocomplete)msg.obj).tag instanceof Date)
									((ProfileEditFolderLineAutocomplete)msg.obj).txt.setText("");
								else{
									// An item still in the added list is just dropped from that
									// list; any other item is recorded in the remove list by its
									// id and table.
									if(((ProfileEditFolderLineAutocomplete)msg.obj).tag instanceof ItemClass){
										ItemClass ic=(ItemClass)((ProfileEditFolderLineAutocomplete)msg.obj).tag;
										if(Globals.getAddedItems().contains(ic))
											Globals.getAddedItems().remove(ic);
										else
										{	
											RemoveClass rc=new RemoveClass(ic.getId(), ic.getTable());
											Globals.getRemoveItems().add(rc);
										}
									}
									
									if(((ProfileEditFolderLineAutocomplete)msg.obj).tag instanceof Date){
										((ProfileEditFolderLineAutocomplete)msg.obj).tag=null;
										setBtnTitleVisibility(View.VISIBLE);
									}
									((ProfileEditFolderLineAutocomplete)msg.obj).txt.setText( " " );
									((ProfileEditFolderLineAutocomplete)msg.obj).txt.setText( "" );
									// getLine reads positions from the container, so it sees the
									// layout after removals.
									container.removeView((ProfileEditFolderLineAutocomplete)msg.obj);
									// Count, lines and the container are updated together, so the
									// guard above and requestFocusLast see the same rows.
									Count--;
									lines.remove(msg.obj);
								}
							}	
						}else if(msg.what==R.id.btnName){
							// A message that is being dispatched is still in use and cannot be
							// sent again, so a copy with the same what and obj is forwarded
							// instead.
							Message forwardMsg=Message.obtain(msg);
							if(forwardHandler!=null)
								forwardHandler.sendMessage(forwardMsg);
						}else if(msg.what==R.id.editText){
							Message forwardMsg=Message.obtain(msg);
							// The folder's listener hears of the edit before the copy is queued
							// for forwardHandler.
							listener.onEditText();
							if(forwardHandler!=null)
								forwardHandler.sendMessage(forwardMsg);
						}
				}
		 });
		 
		 
		 line.listener=listener;
		 line.setText(text);
		 line.setBtnName(btnName);
		 line.setTag(tag);
		 Count++;
		 line.setVisibilityBtnRemove(visibility);
		 // Read-only rows skip the account lookup and get no suggestions.
		 if(!readOnly)
			 line.txt=initAutocompleteEmails(line.txt);
		 lines.add(line);
		 container.addView(line);
		 invalidate();
	 }

	 /**
	  * Collects each account name once, in account order, keeping only the names
	  * Utils.isValidEmailAddress accepts; two accounts with the same name give one entry. The
	  * array replaces emails on every call. The adapter is attached only when the array is
	  * non-empty, so with no suitable accounts the field keeps whatever adapter it had. Returns
	  * the same view it was given.
	  */
	 public  AutoCompleteTextView initAutocompleteEmails(AutoCompleteTextView text){
		 Account[] accounts = AccountManager.get(getContext()).getAccounts();
		 List<String> emailList = new ArrayList<String>();
		 int i=0;
		 for (Account account : accounts) {
		    Boolean bl=false;
			if(emailList.contains(account.name))
				bl=true;
			if(!bl)
				if(Utils.isValidEmailAddress(account.name)){
					 emailList.add(account.name);
				}
		 }
		 emails = new String[emailList.size()];
		 for(String email:emailList){
			 emails[i]=email;
			 i++;
		 }
		 if(emails.length>0)
			 text.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.autocomplete_dropdown_list, emails));
		 return text;
	 }

	 /**
	  * Detaches all line views, empties lines and resets Count.
	  */
	 public void clearLines(){
		 Count=0;
		 for (LinearLayout lineView : lines) {
			 container.removeView(lineView);
		}
		 lines.clear();
	 }
	 
	 /**
	  * Throws when the folder holds no lines. The dropdown opens only when account suggestions exist.
	  */
	 public void requestFocusLast(){
		 // Focus goes to the newest row, and requestFocusText also asks for the soft keyboard.
		 if(lines.get(lines.size()-1).getClass().equals(ProfileEditFolderLineAutocomplete.class)){
			 ((ProfileEditFolderLineAutocomplete)lines.get(lines.size()-1)).requestFocusText();
			 if(emails!=null && emails.length>0)
				 ((ProfileEditFolderLineAutocomplete)lines.get(lines.size()-1)).txt.showDropDown();
		 }
		 else
			 ((ProfileEditFolderLineAutocomplete)lines.get(lines.size()-1)).requestFocusText();
	 }
	 
	 /**
	  * Returns null when pos is outside the container's children, as ViewGroup.getChildAt does.
	  */
	 public LinearLayout getLine(int pos){
		 return (LinearLayout)container.getChildAt(pos);
	 }
	 
}
