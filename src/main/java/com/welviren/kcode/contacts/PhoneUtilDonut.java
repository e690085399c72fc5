package com.welviren.kcode.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * PhoneUtil for SDK 5 and later, on ContactsContract. A Contact is one raw contact: id is its
 * aggregated contact's id, rawid the raw contact's id, with its display name, its first phone
 * number and its note.
 */
public class PhoneUtilDonut extends PhoneUtil {

	private ContentResolver resolver;

	public PhoneUtilDonut(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The contact on the phone that equals the given one (by id when both have one, else by name
	 * and number), or null if there is none.
	 */
	@Override
	public Uri retrieveContactUri(Contact contact) {
		for (Contact phoneContact : retrievePhoneContacts()) {
			if (phoneContact.id != null && phoneContact.equals(contact)) {
				return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(phoneContact.id));
			}
		}
		return null;
	}

	/**
	 * Writes a raw contact without account holding the contact's name, number (as mobile) and
	 * note, whichever are set. Returns the uri of the contact it joins, or null if it could not
	 * be written.
	 */
	@Override
	public Uri createContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, values);
		if (rawContactUri == null) {
			return null;
		}
		long rawContactId = ContentUris.parseId(rawContactUri);

		if (contact.name != null) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, contact.name);
			resolver.insert(Data.CONTENT_URI, values);
		}
		if (contact.number != null) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, contact.number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, values);
		}
		if (contact.notes != null) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE, contact.notes);
			resolver.insert(Data.CONTENT_URI, values);
		}

		Uri contactUri = null;
		Cursor cursor = resolver.query(rawContactUri, new String[] { RawContacts.CONTACT_ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			}
			cursor.close();
		}
		return contactUri;
	}

	/**
	 * One Contact per raw contact that is not deleted and has a name, a phone number or a note.
	 */
	@Override
	public ArrayList<Contact> retrievePhoneContacts() {
		LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		// StructuredName.DISPLAY_NAME, Phone.NUMBER and Note.NOTE are all the column data1
		String[] projection = new String[] { Data.RAW_CONTACT_ID, Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1 };
		String selection = Data.MIMETYPE + " IN (?, ?, ?) AND " + RawContacts.DELETED + " = 0";
		String[] selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE };
		Cursor cursor = resolver.query(Data.CONTENT_URI, projection, selection, selectionArgs, Data._ID);
		if (cursor == null) {
			return new ArrayList<Contact>();
		}
		try {
			while (cursor.moveToNext()) {
				String rawId = cursor.getString(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
				Contact contact = contacts.get(rawId);
				if (contact == null) {
					contact = new Contact(cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID)), null, null, rawId, null);
					contacts.put(rawId, contact);
				}
				String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
				String value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					contact.name = value;
				} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					if (contact.number == null) {
						contact.number = value;
					}
				} else {
					contact.notes = value;
				}
			}
		} finally {
			cursor.close();
		}
		return new ArrayList<Contact>(contacts.values());
	}
}
