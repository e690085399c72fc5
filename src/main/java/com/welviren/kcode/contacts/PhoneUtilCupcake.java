package com.welviren.kcode.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.People;

import java.util.ArrayList;

/**
 * PhoneUtil for SDK 4 and earlier, on the old Contacts API (People). A Contact is one person: id
 * is the person's id, with the name, the primary phone number and the notes; there are no raw
 * contacts, so rawid stays null.
 */
public class PhoneUtilCupcake extends PhoneUtil {

	private ContentResolver resolver;

	public PhoneUtilCupcake(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The person on the phone that equals the given contact (by id when both have one, else by
	 * name and number), or null if there is none.
	 */
	@Override
	public Uri retrieveContactUri(Contact contact) {
		for (Contact phoneContact : retrievePhoneContacts()) {
			if (phoneContact.equals(contact)) {
				return ContentUris.withAppendedId(People.CONTENT_URI, Long.parseLong(phoneContact.id));
			}
		}
		return null;
	}

	/**
	 * Adds a person to My Contacts with the contact's name and notes, and its number as a mobile
	 * phone. Returns the person's uri, or null if it could not be written.
	 */
	@Override
	public Uri createContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put(People.NAME, contact.name);
		values.put(People.NOTES, contact.notes);
		Uri personUri = People.createPersonInMyContactsGroup(resolver, values);
		if (personUri == null) {
			return null;
		}
		if (contact.number != null) {
			values = new ContentValues();
			values.put(People.Phones.TYPE, People.Phones.TYPE_MOBILE);
			values.put(People.Phones.NUMBER, contact.number);
			resolver.insert(Uri.withAppendedPath(personUri, People.Phones.CONTENT_DIRECTORY), values);
		}
		return personUri;
	}

	/**
	 * One Contact per person.
	 */
	@Override
	public ArrayList<Contact> retrievePhoneContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		String[] projection = new String[] { People._ID, People.NAME, People.NUMBER, People.NOTES };
		Cursor cursor = resolver.query(People.CONTENT_URI, projection, null, null, People._ID);
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				contacts.add(new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2), null, cursor.getString(3)));
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}
}
