package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.welviren.kcode.Globals;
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

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {
	
	private SQLiteDatabase database;
	
	/**
	 * Writes each pending added item into the child table for its type and appends it to the
	 * card's list. The type comes only from getTable(), so the cast is right only when that string
	 * matches the item's subclass. Items whose table matches no branch are skipped with no write.
	 */
	public void addNewItems(long idRaw, LxCard card, SQLiteDatabase db, boolean myProfile) {
		
		// myProfile switches all writes to the "my_profile_" tables instead of the "contacts_"
		// ones.
		String tablePrefix="contacts_";
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		for(Object added : Globals.getAddedItems()) {
			ItemClass item = (ItemClass)added;
			if(item.getTable().equals("table_emails")) {
				EmailClass emC = (EmailClass)item;
				SQLiteOperations.addOrUpdateEmail(idRaw, emC, db, tablePrefix+"table_emails");
				card.getEmails().add(emC);
			} else if(item.getTable().equals("table_urls")) {
				UrlClass urC = (UrlClass)item;
				SQLiteOperations.addOrUpdateUrl(idRaw, urC, db, tablePrefix+"table_urls");
				card.getUrls().add(urC);
			} else if(item.getTable().equals("table_orgs")) {
				OrgClass orC = (OrgClass)item;
				SQLiteOperations.addOrUpdateOrg(idRaw, orC, db, tablePrefix+"table_orgs");
				card.getOrgs().add(orC);
			} else if(item.getTable().equals("table_address")) {
				AddressClass adC = (AddressClass)item;
				SQLiteOperations.addOrUpdateAddress(idRaw, adC, db, tablePrefix+"table_address");
				card.getAddresses().add(adC);
			} else if(item.getTable().equals("table_others")) {
				OtherClass otC = (OtherClass)item;
				SQLiteOperations.addOrUpdateOther(idRaw, otC, db, tablePrefix+"table_others");
				card.getOthers().add(otC);
			} else if(item.getTable().equals("table_phones")){
				PhoneClass phC = (PhoneClass)item;
				SQLiteOperations.addOrUpdatePhone(idRaw, phC, db, tablePrefix+"table_phones");
				card.getPhones().add(phC);
			} else if(item.getTable().equals("table_events")){
				EventClass evC = (EventClass)item;
				SQLiteOperations.addOrUpdateEvent(idRaw, evC, db, tablePrefix+"table_events");
				card.getEvents().add(evC);
			} else if(item.getTable().equals("table_relations")){
				RelationClass rlC = (RelationClass)item;
				SQLiteOperations.addOrUpdateRelation(idRaw, rlC, db, tablePrefix+"table_relations");
				card.getRelations().add(rlC);
			} 
		}	
	}


	/**
	 * Deletes each listed item from its table and drops the matching item from the card's
	 * in-memory lists. The table name is the prefix plus the item's table, e.g. "contacts_" +
	 * "table_emails" gives "contacts_table_emails". Each item has its own try, so one failure does
	 * not stop the rest. If the DELETE throws, that item stays in the card's list.
	 */
	private void removeCardItems(LxCard contactWeb,List<RemoveClass> removes,SQLiteDatabase db, boolean myProfile) {
		
		String tablePrefix="contacts_";
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		
		for(RemoveClass removeItem: removes){
			try {
				db.execSQL("DELETE FROM "+tablePrefix+removeItem.getTable().toString()+" WHERE _id= " + Integer.toString(removeItem.getId()));
				
				
				if(removeItem.getTable().equals("table_address")){
					
					for(ItemClass it : contactWeb.getAddresses()) {
						if(it.getId()==removeItem.getId()){
							// Break right after removing so the for-each does not go on over a
							// changed list, which would throw ConcurrentModificationException.
							// Only the first item with that id is removed.
							contactWeb.getAddresses().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_emails")){
					for(ItemClass it : contactWeb.getEmails()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getEmails().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_orgs")){
					for(ItemClass it : contactWeb.getOrgs()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getOrgs().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_others")){
					for(ItemClass it : contactWeb.getOthers()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getOthers().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_urls")){
					for(ItemClass it : contactWeb.getUrls()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getUrls().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_phones")){
					for(ItemClass it : contactWeb.getPhones()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getPhones().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_events")){
					for(ItemClass it : contactWeb.getEvents()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getEvents().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_relations")){
					for(ItemClass it : contactWeb.getRelations()) {
						if(it.getId()==removeItem.getId()){
							contactWeb.getRelations().remove(it);
							break;
						}
					}
				} 
			} catch(Exception e) {
				String stErr = e.getMessage();
			}
		}
		
	}

	/**
	 * Same as removeCardItems, but takes its removals from Globals.getRemoveItems(). Each failure
	 * is ignored without a trace.
	 */
	public void removeItems(LxCard contact,SQLiteDatabase db, boolean myProfile) {
		
		String tablePrefix="contacts_";
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		for(RemoveClass removeItem: Globals.getRemoveItems()){
			try {
				db.execSQL("DELETE FROM "+tablePrefix+removeItem.getTable().toString()+" WHERE _id= " + Integer.toString(removeItem.getId()));
				
				
				if(removeItem.getTable().equals("table_address")){
					
					for(ItemClass it : contact.getAddresses()) {
						if(it.getId()==removeItem.getId()){
							contact.getAddresses().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_emails")){
					for(ItemClass it : contact.getEmails()) {
						if(it.getId()==removeItem.getId()){
							contact.getEmails().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_orgs")){
					for(ItemClass it : contact.getOrgs()) {
						if(it.getId()==removeItem.getId()){
							contact.getOrgs().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_others")){
					for(ItemClass it : contact.getOthers()) {
						if(it.getId()==removeItem.getId()){
							contact.getOthers().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_urls")){
					for(ItemClass it : contact.getUrls()) {
						if(it.getId()==removeItem.getId()){
							contact.getUrls().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_phones")){
					for(ItemClass it : contact.getPhones()) {
						if(it.getId()==removeItem.getId()){
							contact.getPhones().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_events")){
					for(ItemClass it : contact.getEvents()) {
						if(it.getId()==removeItem.getId()){
							contact.getEvents().remove(it);
							break;
						}
					}
				} else if(removeItem.getTable().equals("table_relations")){
					for(ItemClass it : contact.getRelations()) {
						if(it.getId()==removeItem.getId()){
							contact.getRelations().remove(it);
							break;
						}
					}
				} 
			} catch(Exception e) {
				
			}
		}
		
	}

	/**
	 * Lists every item of the stored card found by idWeb as a removal, so applying the result
	 * clears all of that card's child rows. The order is phones, emails, urls, others, orgs,
	 * addresses, events, relations.
	 */
	public List<RemoveClass> getRemoves(LxCard contactNative) {
		
		LxCard contactWeb = getContactWeb(contactNative.getIdWeb());
		List<RemoveClass> removes = new ArrayList<RemoveClass>();
		
		for (ItemClass item : contactWeb.getPhones()) {
			removes.add(new RemoveClass(item.getId(), "table_phones"));
		}
		for (ItemClass item : contactWeb.getEmails()) {
			removes.add(new RemoveClass(item.getId(), "table_emails"));
		}
		for (ItemClass item : contactWeb.getUrls()) {
			removes.add(new RemoveClass(item.getId(), "table_urls"));
		}
		for (ItemClass item : contactWeb.getOthers()) {
			removes.add(new RemoveClass(item.getId(), "table_others"));
		}
		for (ItemClass item : contactWeb.getOrgs()) {
			removes.add(new RemoveClass(item.getId(), "table_orgs"));
		}
		for (ItemClass item : contactWeb.getAddresses()) {
			removes.add(new RemoveClass(item.getId(), "table_address"));
		}
		for (ItemClass item : contactWeb.getEvents()) {
			removes.add(new RemoveClass(item.getId(), "table_events"));
		}
		for (ItemClass item : contactWeb.getRelations()) {
			removes.add(new RemoveClass(item.getId(), "table_relations"));
		}
		
		return removes;
	}
	
	/**
	 * Same as getRemoves, but finds the stored card by the contact's local id instead of idWeb.
	 */
	public List<RemoveClass> getRemovesWithIdDisp(LxCard contactNative) {
		
		LxCard contactLast = getContact(contactNative.getId());
	
		List<RemoveClass> removes = new ArrayList<RemoveClass>();
		
		for (ItemClass item : contactLast.getPhones()) {
			removes.add(new RemoveClass(item.getId(), "table_phones"));
		}
		for (ItemClass item : contactLast.getEmails()) {
			removes.add(new RemoveClass(item.getId(), "table_emails"));
		}
		for (ItemClass item : contactLast.getUrls()) {
			removes.add(new RemoveClass(item.getId(), "table_urls"));
		}
		for (ItemClass item : contactLast.getOthers()) {
			removes.add(new RemoveClass(item.getId(), "table_others"));
		}
		for (ItemClass item : contactLast.getOrgs()) {
			removes.add(new RemoveClass(item.getId(), "table_orgs"));
		}
		for (ItemClass item : contactLast.getAddresses()) {
			removes.add(new RemoveClass(item.getId(), "table_address"));
		}
		for (ItemClass item : contactLast.getEvents()) {
			removes.add(new RemoveClass(item.getId(), "table_events"));
		}
		for (ItemClass item : contactLast.getRelations()) {
			removes.add(new RemoveClass(item.getId(), "table_relations"));
		}
		
		return removes;
	}
	
	
	
	/**
	 * Writes the contact row, then rewrites its child items under the row id. The contact's _id is
	 * sent only when it is not -1, so -1 lets SQLite assign a new id. Any exception is caught here
	 * and not passed to the caller.
	 */
	public void addOrUpdateContactFromZero(LxCard contactNative, List<RemoveClass> removes) {

		   SQLiteDatabase db = this.getDB();

		 // 2.1 create ContentValues to add key "column"/value  
		   ContentValues contactValues =  new ContentValues();
		   // 2.2 insert key value    
		   if(contactNative.getId()!=-1)
			   contactValues.put("_id",  contactNative.getId());		  		   

		   
		   contactValues.put("kylookId",contactNative.getKylookId());
		   contactValues.put("prefix", contactNative.getPrefix());
		   contactValues.put("name",  contactNative.getName());
		   contactValues.put("version",  contactNative.getVersion());
		   contactValues.put("contactVersion",  contactNative.getContactVersion());	
		   
		   contactValues.put("idDisp", contactNative.getIdDisp());
		   contactValues.put("idRawContact",  contactNative.getIdRawContact());
		   contactValues.put("idWeb", contactNative.getIdWeb());

		   contactValues.put("secondName", contactNative.getSecondName());
		   contactValues.put("familyName",  contactNative.getFamilyName());
		   contactValues.put("sufix", contactNative.getSufix());
		   contactValues.put("nameExt", contactNative.getNameExt());
		   contactValues.put("nickname",  contactNative.getNickname());

		   contactValues.put("title", contactNative.getTitle());
		   contactValues.put("note", contactNative.getNote());
	
		   contactValues.put("role", contactNative.getRole());
		   
		   contactValues.put("accountName", contactNative.getAccountName());	
		   contactValues.put("accountType", contactNative.getAccountType());
		   contactValues.put("numberAccounts", contactNative.getNumberAccounts());
		   contactValues.put("accountRawId", contactNative.getAccountRawId());
		   contactValues.put("accountContactVersion", contactNative.getAccountContactVersion());	
		   // Flags are stored as 1 or 0.
		   contactValues.put("toNative", contactNative.toNative?1:0);
		   if(contactNative.getBday()!=null){
			   // Stored as the number from getTime(); a missing birthday is stored as SQL NULL,
			   // not 0.
			   contactValues.put("bday",contactNative.getBday().getTime());
		   }	
		   else{
			   contactValues.putNull("bday");
		   }
		   
		   if(contactNative.isHasImage())
			   contactValues.put("image",1);
		   else
			   contactValues.put("image",0); 
		   
		   
		  // 2.3 insert to TB
		   try {
			    // replace() works as INSERT OR REPLACE, so a row with the same _id is overwritten.
			    // It returns -1 on failure, and then no child items are written.
			    long rowIDcontactNative = db.replace("contacts_table", null, contactValues);
			   	
			   	if (rowIDcontactNative != -1) {
			   		
			   	  // The row id is cut to int here, so ids above Integer.MAX_VALUE would not
			   	  // round-trip. The full long is still passed to the child writes below.
			   	  contactNative.setId((int)rowIDcontactNative);	
			   	  
			   	// Delete the items we removed
					removeCardItems(contactNative, removes, db, false);

					// Add to the database the items in  lists
					
					SQLiteOperations.addOrUpdateEmails(rowIDcontactNative, contactNative.getEmails(), db, "contacts_table_emails");
					SQLiteOperations.addOrUpdateUrls(rowIDcontactNative, contactNative.getUrls(), db, "contacts_table_urls");	
					SQLiteOperations.addOrUpdatePhones(rowIDcontactNative, contactNative.getPhones(), db, "contacts_table_phones");
					SQLiteOperations.addOrUpdateOthers(rowIDcontactNative, contactNative.getOthers(), db, "contacts_table_others");
					SQLiteOperations.addOrUpdateAddresses(rowIDcontactNative, contactNative.getAddresses(), db, "contacts_table_address");
					SQLiteOperations.addOrUpdateOrgs(rowIDcontactNative, contactNative.getOrgs(), db, "contacts_table_orgs");
					SQLiteOperations.addOrUpdateEvents(rowIDcontactNative, contactNative.getEvents(), db, "contacts_table_events");
					SQLiteOperations.addOrUpdateRelations(rowIDcontactNative, contactNative.getRelations(), db, "contacts_table_relations");
					
					
			   	}
			    
		   } catch(Exception e) {
			   
		   }
	   }
}
