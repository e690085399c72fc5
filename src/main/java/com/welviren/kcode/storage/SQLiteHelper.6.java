package com.welviren.kcode.storage;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;

import com.welviren.kcode.Constants;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.InfoAccount;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper{

	/**
	 * Returns the contact information. Receives the ID of the contact.
	 * Returns an individual conteto with a LxCard class
	 * 
	 * @param id Contact ID that you want to get the information
	 * @return Individual contact with an object LxCard
	 */
	public LxCard getContact(Integer id){
		
		// Stays null when no row has this _id, so callers must handle a null result.
		LxCard contacto = null;
		SQLiteDatabase db = this.getDB();
		//Table data contacts >> SELECT * FROM contacts_table WHERE (index)
		Cursor cursor = db.query("contacts_table", null, "_id=?", new String[]{ id.toString() }, null, null, null);
		Cursor cursor1 =  null;
		Integer id_profile;
		try{
			// The query is on _id, so this loop runs once for a match and not at all otherwise.
			// Any exception here is caught silently and returns whatever was filled in so far.
			while (cursor!=null && cursor.moveToNext()) {
				contacto = new LxCard();
				id_profile = cursor.getInt(cursor.getColumnIndex("_id"));
				contacto.setId(id_profile);
				contacto.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				contacto.setContactVersion(cursor.getString(cursor.getColumnIndex("contactVersion")));
				contacto.setKylookId(cursor.getString(cursor.getColumnIndex("kylookId")));  					
				contacto.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));
				contacto.setName(cursor.getString(cursor.getColumnIndex("name")));
				contacto.setSecondName(cursor.getString(cursor.getColumnIndex("secondName")));
				contacto.setFamilyName(cursor.getString(cursor.getColumnIndex("familyName")));
				contacto.setIdDisp(cursor.getInt(cursor.getColumnIndex("idDisp")));
				contacto.setIdRawContact(cursor.getInt(cursor.getColumnIndex("idRawContact")));					
				contacto.setIdWeb(cursor.getString(cursor.getColumnIndex("idWeb")));
				contacto.setFamilyName(cursor.getString(cursor.getColumnIndex("familyName")));
				contacto.setSufix(cursor.getString(cursor.getColumnIndex("sufix")));
				contacto.setNameExt(cursor.getString(cursor.getColumnIndex("nameExt")));
				contacto.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
				contacto.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				contacto.setNote(cursor.getString(cursor.getColumnIndex("note")));
				contacto.setRole(cursor.getString(cursor.getColumnIndex("role")));
				contacto.setAccountName(cursor.getString(cursor.getColumnIndex("accountName")));
				contacto.setAccountType(cursor.getString(cursor.getColumnIndex("accountType")));
				contacto.setAccountRawId(cursor.getInt(cursor.getColumnIndex("accountRawId")));
				contacto.setNumberAccounts(cursor.getInt(cursor.getColumnIndex("numberAccounts")));
				contacto.setAccountContactVersion(cursor.getInt(cursor.getColumnIndex("accountContactVersion")));
				
				// Only 0 means false. Any other stored value, including negatives, sets toNative
				// to true.
				if ((cursor.getInt(cursor.getColumnIndex("toNative")))==0) {
					contacto.toNative = false;
				}else{
					contacto.toNative = true;
				}
				
				// bday is stored as epoch milliseconds. A NULL column is passed on as a null date
				// rather than read as 0.
				if (!cursor.isNull(cursor.getColumnIndex("bday"))) {
					long var = (cursor.getLong(cursor.getColumnIndex("bday")));
					contacto.setBday(new Date(var));
				} else
					contacto.setBday(null);
				
				// Only a positive value counts as having an image. Zero and negatives both mean no
				// image.
				if (cursor.getInt(cursor.getColumnIndex("image"))>0) {
					contacto.setHasImage(true);
				}
				else contacto.setHasImage(false);
				//Extraigo emails
				List <EmailClass> Emails = new ArrayList<EmailClass>();
				//Table child mails >> SELECT * FROM contacts_table_emails WHERE profile_id = (id del contacto)
			    cursor1 = db.query("contacts_table_emails", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					// Child rows are read by column position. Column 0 is the row id and column 1
					// is skipped, so these indexes depend on the table's column order.
					while(cursor1.moveToNext()) {  
						EmailClass mail = new EmailClass();
						mail.setId(cursor1.getInt(0));
						mail.setType((cursor1.getString(2)));
						mail.setValue(cursor1.getString(3));
						mail.setLabel(cursor1.getString(4));
						Emails.add(mail);
					}
				} catch (Exception e) {
					e.getMessage();
				}
				contacto.setEmails(Emails);
				cursor1.close();

				//Extraigo adress
				List <AddressClass> Addresses = new ArrayList<AddressClass>();
				cursor1 = db.query("contacts_table_address", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						AddressClass address = new AddressClass();
						address.setId(cursor1.getInt(0));	
						address.setType((cursor1.getString(2)));
						address.setApCorreos((cursor1.getString(3)));
						address.setDirExt((cursor1.getString(4)));
						address.setDir((cursor1.getString(5)));
						address.setLoc((cursor1.getString(6)));
						address.setRegion((cursor1.getString(7)));
						address.setCp((cursor1.getString(8)));
						address.setCountry((cursor1.getString(9)));
						address.setLabel(cursor1.getString(10));
						// A missing GPS value is stored as an empty string, so callers never get
						// null here.
						if (cursor1.getString(11)!= null) 
							address.setGps(cursor1.getString(11));
						else address.setGps("");
						
						Addresses.add(address);
					}
				} catch (Exception e) {
				}
				contacto.setAddresses(Addresses);
				cursor1.close();

				//Extraigo urls
				List <UrlClass> Urls = new ArrayList<UrlClass>();
				cursor1 = db.query("contacts_table_urls", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						UrlClass url = new UrlClass();
						url.setId(cursor1.getInt(0));
						url.setType((cursor1.getString(2)));
						url.setValue(cursor1.getString(3));
						// Unlike the other fields, label is looked up by name, so it does not
						// depend on its column position.
						url.setLabel(cursor1.getString(cursor1.getColumnIndex("label")));
						Urls.add(url);
					}
				} catch (Exception e) {
				}
				contacto.setUrls(Urls);
				cursor1.close();
				
				//Extraigo organizaciones y puestos
				List <OrgClass> Orgs = new ArrayList<OrgClass>();
				cursor1 = db.query("contacts_table_orgs", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						OrgClass org = new OrgClass();
						org.setId(cursor1.getInt(0));
						org.setOrganization(cursor1.getString(2));
						org.setJob(cursor1.getString(3));
						Orgs.add(org);
					}
				} catch (Exception e) {
				}
				contacto.setOrgs(Orgs);
				cursor1.close();
				
				//Extraigo telefonos
				List <PhoneClass> Phones = new ArrayList<PhoneClass>();
				cursor1 = db.query("contacts_table_phones", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						PhoneClass phone = new PhoneClass();
						phone.setId(cursor1.getInt(0));
						phone.setPlace((cursor1.getString(2)));
						phone.setType(cursor1.getString(3));
						phone.setValue(cursor1.getString(4));
						phone.setLabel(cursor1.getString(cursor1.getColumnIndex("label")));
						Phones.add(phone);
					}
				} catch (Exception e) {
				}
				contacto.setPhones(Phones);
				cursor1.close();
				
				//Extraigo Otros
				List <OtherClass> Others = new ArrayList<OtherClass>();
				cursor1 = db.query("contacts_table_others", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						OtherClass other = new OtherClass();
						other.setId(cursor1.getInt(0));
						other.setType((cursor1.getString(2)));
						other.setValue(cursor1.getString(3));
						other.setLabel(cursor1.getString(cursor1.getColumnIndex("label")));
						Others.add(other);
					}
				} catch (Exception e) {
				}
				contacto.setOthers(Others);
				cursor1.close();
				
				//Extraigo eventos
				List <EventClass> events = new ArrayList<EventClass>();
				cursor1 = db.query("contacts_table_events", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						EventClass event = new EventClass();
						event.setId(cursor1.getInt(0));
						event.setType((cursor1.getString(2)));
						// Event values are epoch milliseconds like bday. NULL becomes a null date.
						if (!cursor1.isNull(cursor1.getColumnIndex("value"))) {
							Long var = (cursor1.getLong(cursor1.getColumnIndex("value")));
							event.setValue(new Date(var));
						} else
							event.setValue(null);
						event.setLabel(cursor1.getString(cursor1.getColumnIndex("label")));
						events.add(event);
					}
				} catch (Exception e) {
				}
				contacto.setEvents(events);
				cursor1.close();
				
				//Extraigo relaciones
				List <RelationClass> Relations = new ArrayList<RelationClass>();
				cursor1 = db.query("contacts_table_relations", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						RelationClass relation = new RelationClass();
						relation.setId(cursor1.getInt(0));
						relation.setType((cursor1.getString(2)));
						relation.setValue(cursor1.getString(3));
						relation.setLabel(cursor1.getString(cursor1.getColumnIndex("label")));
						Relations.add(relation);
					}
				} catch (Exception e) {
				}
				contacto.setRelations(Relations);
				cursor1.close();

			}
		}catch(Exception ex){
		} finally {	
			// The per-table cursors are closed inline. This second close covers a cursor left open
			// when an exception skipped the inline close.
			if (cursor1 != null)
				cursor1.close();
			if (cursor != null)
				cursor.close();
		}
		return contacto;
	}
	
	/**
	 * Method that comprobates if contact belong to the app's account and if exist the RawContactId with param "_id". Method return a InfoAccount class.
	 * Receive int contactId, Context.
	 * 
	 * @param contactId Raw id of contact
	 * @param context The context from which it is called 
	 * @return A class InfoAccount with a contact
	 */
	public InfoAccount existContactWithContactId(int contactId,Context context){
		ContentResolver cr = context.getContentResolver();
		Cursor cRaw = null;
		InfoAccount account = null;

		String[] projection = new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.VERSION,
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.ACCOUNT_NAME,
		};
		// Only raw contacts owned by the app's own account type are matched. contactId is an int,
		// so concatenating it cannot add SQL text.
		String selection = "contact_id"+" = "+ contactId+" AND " + ContactsContract.RawContacts.ACCOUNT_TYPE+"='com.kylook.account'";
		Log.d("Contacts/ContactsManager","SELECTION="+ selection);
		cRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection,selection, null, null);
		if (cRaw != null){
			try {
				// Only the first matching raw contact is used, even when several belong to the
				// same contact.
				if (cRaw.moveToNext()) {
					String accountName = cRaw.getString(cRaw.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
					int rawId = cRaw.getInt(cRaw.getColumnIndex(ContactsContract.RawContacts._ID));
					int version = cRaw.getInt(cRaw.getColumnIndex(ContactsContract.RawContacts.VERSION));
					account = new InfoAccount(accountName,"com.kylook.account",rawId,version);
				}

			} catch (Exception ex){
				Log.e("Contacts/ContactsManager","ERROR", ex);
			} finally{
				if (cRaw!=null)
					cRaw.close();
			}
		}
		// Null when the provider returns no cursor, no raw contact matches, or reading the row
		// fails.
		return account;
	}

	/**
	 * Method that comprobates if there is a conctact with RawContactId
	 * 
	 * @param idRawContact RawContactId
	 * @param idContact  ContactId
	 * @param googleAcount The google account
	 * @param context The context
	 * @return Return true if existing contacto and return false if dont existing
	 */
	public boolean existContactWithRawContactId(int idRawContact, int idContact, Account googleAcount,Context context) {
		SQLiteDatabase db = this.getDB();
		Cursor cursor = null;
		Boolean exist = false;
		// The same raw id is checked against both idRawContact and accountRawId, which is why it
		// is bound twice.
		String query = "select count(*) from contacts_table where idRawContact=? OR accountRawId=?";
		cursor= db.rawQuery(query,new String[]{String.valueOf(idRawContact),String.valueOf(idRawContact)});
		try{
			if (cursor!=null){
				// count(*) always yields exactly one row, so moving to the first row cannot leave
				// the cursor empty.
				cursor.moveToFirst();
				int count= cursor.getInt(0);
				cursor.close();
				if (count!=0)
					exist = true;
				else {//Si no existe, comprobamos en la tabla account
					// account_table is consulted only when multiple accounts are enabled.
					// Otherwise a miss in contacts_table is final.
					if (Constants.MULTIACCOUNTS) {

						// The first cursor is already closed, so reusing the variable leaves only
						// this one for the finally block to close.
						cursor = db.rawQuery("select count(*) from account_table where accountRawId=?", new String[]{String.valueOf(idRawContact)});
						cursor.moveToFirst();
						count = cursor.getInt(0);
						cursor.close();
						if (count == 0) {
							exist = false;
						} else {
							exist = true;
						}
					} else {
						exist = false;
					}
				}
				
				
				
			}else exist=false;

		}catch(Exception ex){
			// On any error the method returns false, because exist keeps its initial value unless
			// a count was read.
			Log.e("Contacts/ContactsManager","ERROR", ex);

		} finally{
			if (cursor!=null)
				cursor.close();
		}
		return exist;

	}	
}
