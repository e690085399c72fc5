/*
 * Reads and writes the data rows of one Android contact through ContactsContract, keyed by the raw
 * contact id in all but the group lookup. The write methods never change the provider themselves.
 * Each queries the current rows of one MIME type, then returns a ContentProviderOperation (or a
 * list of them) that inserts a row when none exists and otherwise updates or deletes the rows of
 * that type. The caller must gather these operations and apply them as a batch. The read methods
 * map Data rows to the app's value classes, either one kind per query or, in getAllContact, every
 * kind in a single pass that fills an LxCard and adds a phone taken from the WhatsApp profile row.
 */
package com.welviren.kcode.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and no state is kept between calls. The only ordering rule is that
 * operations returned by the write methods take effect when the caller applies them, in the order
 * of the list.
 */
public class ContactOperations {

	/**
	 * Builds a delete for every photo row of the raw contact. It returns null when the query
	 * yields a cursor with no photo row. A null cursor skips that check and still returns the
	 * delete. Callers must drop a null result before putting it in a batch, as addOrUpdatePhoto
	 * does.
	 */
	public static ContentProviderOperation deletePhoto(ContentResolver cr, int rawContactId) {
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
		try {
			if (cur != null && !cur.moveToNext()) {
				return null;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		// The delete's selection repeats the query's filter. It therefore matches the rows just
		// looked for, plus any photo row inserted before the batch runs.
		return ContentProviderOperation
				.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
				.withSelection( ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
				.build();
	}

	/**
	 * Builds one delete covering the raw contact's email, postal address, organization, website
	 * and phone rows. Every other kind, such as name, events, notes and photo, stays in place. No
	 * query runs, so the operation is returned even when nothing matches, and applying it then
	 * deletes nothing.
	 */
	public static ContentProviderOperation deleteAllItems(ContentResolver cr, int rawContactId) {
		// The parentheses around the OR chain keep the raw contact test applied to every MIME
		// branch. Without them, an OR branch would match that kind's rows for every contact. Only
		// the id is a bound argument; the five MIME types are written into the selection as quoted
		// literals.
		return ContentProviderOperation
				.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + "("
								+ ContactsContract.Data.MIMETYPE + " = '"
								+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"
								+ " OR " + ContactsContract.Data.MIMETYPE + " = '"
								+ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'"
								+ " OR " + ContactsContract.Data.MIMETYPE + " = '"
								+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'"
								+ " OR " + ContactsContract.Data.MIMETYPE + " = '"
								+ ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'"+ " OR " + ContactsContract.Data.MIMETYPE + " = '"
								+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
								+ ")",
						new String[] { String.valueOf(rawContactId)}).build();
	}
	
	/**
	 * Deletes every data row of the raw contact except its structured name, group memberships and
	 * photo. The contact keeps its name, its groups and its picture while all other fields go. The
	 * three <> tests bind, in order, to the three MIME arguments that follow the id.
	 */
	public static ContentProviderOperation deleteAllItemsForRemove(ContentResolver cr, int rawContactId) {
		return ContentProviderOperation
				.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
				.withSelection(
						ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " <> ?"
								+ " AND " + ContactsContract.Data.MIMETYPE + " <> ?"
								+ " AND " + ContactsContract.Data.MIMETYPE + " <> ?",
						new String[] { String.valueOf(rawContactId),
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
				.build();
	}

	/**
	 * Returns an update when at least one email row exists, else an insert. The update's selection
	 * matches every email row of the raw contact, so a contact with two addresses ends up with
	 * both rows holding ec's value, type and label. Only the first cursor row is tested, so the
	 * number of existing rows never changes which branch is taken.
	 */
	public static ContentProviderOperation addOrUpdateEmail(ContentResolver cr, int rawContactId, EmailClass ec){

		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
				null);

		try {
			// A null cursor is handled like an empty one and leads to the insert branch.
			if (cur != null && cur.moveToNext()) {
				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, ec.getValue())
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ec.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Email.LABEL, ec.getLabel())
						.build();
			} else {
				// The insert also copies the address into the Email DISPLAY_NAME column, which the
				// update branch leaves as it was.
				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ec.getValue())
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, ec.getValue())
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ec.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Email.LABEL, ec.getLabel())
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Writes the birthday as an event row. The filter TYPE=3 matches only birthday rows, since 3
	 * is Event.TYPE_BIRTHDAY, the type the insert writes, so the contact's other events are never
	 * rewritten. The update changes START_DATE alone and keeps the row's type and label. A null
	 * cursor leads to the insert.
	 */
	public static ContentProviderOperation addOrUpdateBirthday(ContentResolver cr, int rawContactId, Date bday){
		
		// Only two arguments are bound because the birthday type is written into the selection
		// text, not passed as a parameter.
		String[] params = new String[] {String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=3", params, null);

		try {
			if (cur != null && cur.moveToNext()) {
				return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=3", new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE})
						.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, Utils.toTimestamp(bday))
						.build();
			} else {
				return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, Utils.toTimestamp(bday))
						.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Same shape as addOrUpdateEmail for website rows. It updates every website row of the raw
	 * contact with uc's URL, type and label when one exists, and inserts a single row otherwise. A
	 * null cursor leads to the insert.
	 */
	public static ContentProviderOperation addOrUpdateUrl(ContentResolver cr, int rawContactId, UrlClass uc){
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE },
				null);

		try {
			if (cur != null && cur.moveToNext()) {
				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
						.withValue(ContactsContract.CommonDataKinds.Website.URL, uc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Website.TYPE, uc.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Website.LABEL, uc.getLabel())
						.build();
			} else {
				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Website.URL, uc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Website.TYPE, uc.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Website.LABEL, uc.getLabel())
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Writes company and job title as an organization row, always with TYPE_CUSTOM and no label.
	 * The branch test calls moveToNext directly, so this method expects the query to return a
	 * cursor. An update overwrites every organization row of the raw contact with the same company
	 * and title.
	 */
	public static ContentProviderOperation addOrUpdateOrg(ContentResolver cr, int rawContactId, OrgClass oc){
		
		// whereClause and whereParams serve only the existence query. The update branch builds its
		// own selection with the same text and arguments.
		String whereClause = ContactsContract.Data.RAW_CONTACT_ID + " =? AND "	+ ContactsContract.Data.MIMETYPE + " =?";
		String[] whereParams = new String[]{
				String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
		};
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,whereClause,whereParams,null);

		try {
			if (!cur.moveToNext()) {
				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, oc.getOrganization())
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, oc.getJob())
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM)
						.build();

			} else {

				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId),	ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
						.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, oc.getOrganization())
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, oc.getJob())
						.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM)
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Writes one postal address from ac. The branch test is the reverse of the email method's: a
	 * null cursor falls into the update, and only a cursor with no rows leads to the insert. Both
	 * branches write the same nine columns, and the update rewrites every postal row of the raw
	 * contact with them.
	 */
	public static ContentProviderOperation addOrUpdateAddress(ContentResolver cr, int rawContactId, AddressClass ac){
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
				null);
		
		try {
			if (cur == null || cur.moveToNext()) {
				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE })
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
								ac.getAddressFormated())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
								ac.getApCorreos())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
								ac.getCp())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
								ac.getLoc())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
								ac.getCountry())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
								ac.getRegion())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
								ac.getDir())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
								ac.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
								ac.getLabel())
						.build();
			} else {

				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ac.getAddressFormated())
						
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, ac.getApCorreos())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ac.getCp())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,	ac.getLoc())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ac.getCountry())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, ac.getRegion())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, ac.getDir())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ac.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, ac.getLabel())
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
	}
	
	/**
	 * Writes a phone row from pc. The type comes from pc.toTypeAndroid() as a string and is parsed
	 * to an int, so a non-numeric type throws NumberFormatException out of this method, after the
	 * finally block has closed the cursor. The method expects the query to return a cursor. An
	 * update rewrites every phone row of the raw contact with the same number, type and label.
	 */
	public static ContentProviderOperation addOrUpdatePhone(ContentResolver cr, int rawContactId, PhoneClass pc) {
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				null);
		
		try {
			if (!cur.moveToNext()) {

				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, pc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(pc.toTypeAndroid()))
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, pc.getLabel())
						.build();
			} else {

				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId),ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, pc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.parseInt(pc.toTypeAndroid()))
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, pc.getLabel())
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

	}
	
	/**
	 * Writes instant messaging rows from an OtherClass, following the same insert-or-update-all
	 * rule as addOrUpdatePhone. The method expects the query to return a cursor. Here the type
	 * from toTypeAndroid() is passed through without parsing.
	 */
	public static ContentProviderOperation addOrUpdateIm(ContentResolver cr, int rawContactId, OtherClass oc){
		
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE },
				null);
		try {
			
			if (!cur.moveToNext()) {

				return ContentProviderOperation
						.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Im.DATA, oc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Im.TYPE, oc.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Im.LABEL, oc.getLabel())
						.build();

			} else {
				return ContentProviderOperation
						.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE + " =?",
								new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE })
						.withValue(ContactsContract.CommonDataKinds.Im.DATA, oc.getValue())
						.withValue(ContactsContract.CommonDataKinds.Im.TYPE, oc.toTypeAndroid())
						.withValue(ContactsContract.CommonDataKinds.Im.LABEL, oc.getLabel())
						.build();
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Builds a photo insert without querying first. IS_SUPER_PRIMARY 1 makes it the default photo
	 * of the aggregated contact. The raw contact id column is filled by withValueBackReference,
	 * which takes its value from the result of the batch operation at position rawContactId. The
	 * caller must therefore pass the index, within the same batch, of the operation whose result
	 * supplies the raw contact id.
	 */
	public static ContentProviderOperation addPhoto(ContentResolver cr, int rawContactId, byte[] photoData) {
		return ContentProviderOperation
				.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
				.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData)
				.build();
	}

	/**
	 * Returns the operations that set the raw contact's photo. When no photo row exists it returns
	 * a single insert. Otherwise it returns a delete of the old photo rows followed by an insert
	 * marked IS_PRIMARY 1. Order matters: applied as a batch, the delete runs first, so the new
	 * row is the only photo left. Any exception, including one from a null cursor, is logged, and
	 * the list built so far is returned, possibly empty.
	 */
	public static List<ContentProviderOperation> addOrUpdatePhoto(ContentResolver cr, int rawContactId, byte[] photoData) {
		List<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
						+ ContactsContract.Data.MIMETYPE + " =?",
				new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
				null);
		try {
			if (!cur.moveToNext()) {

				list.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData)
						.build());

			} else {
				// deletePhoto queries again on its own cursor. The row just seen makes it return a
				// delete, and the null check covers a photo removed in between.
				ContentProviderOperation op = deletePhoto(cr,rawContactId);
				if (op != null) {
					list.add(op);
				}
				list.add(ContentProviderOperation
								.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true))
								.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.Data.IS_PRIMARY, 1)
								.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData)
								.build());

			}
		}catch(Exception ex){
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return list;
	}
	
	/**
	 * Collects the raw contact's phone rows from the Phone content URI, then adds one more mobile
	 * entry when the raw contact has a WhatsApp profile row. id must parse as an int, because
	 * Integer.valueOf runs outside the try and would throw NumberFormatException to the caller.
	 * The extra entry is added even when the same number is already in the list, and it carries no
	 * label of its own.
	 */
	public static ArrayList<PhoneClass> getPhoneNumbers(ContentResolver cr, String id) {
		ArrayList<PhoneClass> phones = new ArrayList<PhoneClass>();

		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,	ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[] { id }, null);
		try {

			if (pCur != null) {
				while (pCur.moveToNext()) {
					PhoneClass phone = new PhoneClass();
					String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String type = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String label = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
					// Null columns are skipped, so the PhoneClass keeps its defaults for any part
					// the row lacks.
					if (phoneNumber != null)
						phone.setValue(phoneNumber);
					if (type != null)
						phone.fromTypeAndroid(type);
					if (label != null)
						phone.setLabel(label);

					phones.add(phone);
				}
			}

		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (pCur != null)
				pCur.close();
		}

		// This call needs the raw contact id as an int; the phone list above is already complete
		// when it runs.
		String whatsapp = getWhatsappPhoneNumber(cr, Integer.valueOf(id));

		if (!whatsapp.isEmpty()) {
			PhoneClass phoneWhatsApp = new PhoneClass();
			phoneWhatsApp.fromTypeAndroid(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
			phoneWhatsApp.setValue(whatsapp);
			phones.add(phoneWhatsApp);

			Log.d("DEBUG JORDAN", phoneWhatsApp.getLabel() + ":" + phoneWhatsApp.getValue());
		}

		return phones;
	}
	
	/**
	 * Returns "+" followed by the text before the first '@' in the first WhatsApp profile row's
	 * DATA1. It returns an empty string when no such row exists, DATA1 is null, or nothing follows
	 * the '@'. The id is appended to the raw contacts URI, so it must be a raw contact id. For
	 * example, "34600111222@host" splits into two parts and gives "+34600111222", while
	 * "34600111222" or "34600111222@" split into one part and give "".
	 */
	public static String getWhatsappPhoneNumber(ContentResolver cr, int contactId) {

		String whatsappNumber = "";

		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI;

		Uri entityUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(rawContactUri, contactId), ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

		// The entity directory of one raw contact lists its data rows. Column index 3 in the reads
		// below is DATA1, the fourth entry in the projection.
		Cursor c = cr.query(
				entityUri,
				new String[] { ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.RawContacts.Entity.MIMETYPE, ContactsContract.RawContacts.Entity.DATA1 },
				ContactsContract.RawContacts.Entity.MIMETYPE + "= ?",
				new String[] { "vnd.android.cursor.item/vnd.com.whatsapp.profile" }, null);
		try {
			if (c != null && c.moveToNext() && !c.isNull(3)) {
				// Keep the part before '@' as the phone number
				String temp[] = c.getString(3).split("@");
				// A value with several '@' signs still takes only the text before the first one.
				// For example, "12@a@b" gives "+12".
				if (temp.length > 1)
					whatsappNumber = "+" + temp[0];
			}

		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (c != null)
				c.close();
		}
		return whatsappNumber;

	}

	/**
	 * Reads the first birthday row (TYPE=3) of the raw contact and returns its date. It returns
	 * null when there is no cursor or no row, and a query exception is logged with null returned.
	 */
	public static Date getBirthday(ContentResolver cr, String id) {
		
		String[] params = new String[] {String.valueOf(id), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=3", params, null);
		Date birth = null;
		try {
			if(cur != null && cur.moveToNext()){
				try {
					// birth is set to the current time before parsing. If parsing fails, the
					// method returns null, as for a missing row.
					birth = new Date();
					String rawstring = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)).toString();
					// START_DATE is split on '-' into year, month and day. For example,
					// "1990-05-17" gives year 1990, Calendar month 4 (months are zero-based) and
					// day 17. The time of day comes from Calendar.getInstance(), so it is the
					// current hour and minute, not midnight. A value whose first chunk is empty
					// (no year) fails parseInt and gives no birthday.
					String chunks[] = rawstring.split("-");
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
					cal.set(Calendar.MONTH, Integer.parseInt(chunks[1])-1);
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
					birth.setTime(cal.getTime().getTime());
				}catch(Exception e){
					birth = null;
				}
			}
		}catch (Exception ex){
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		}finally{
			if(cur!=null)
			cur.close();
		}
		
		return birth;
	}
	
	/**
	 * Maps every email row of the raw contact to an EmailClass, querying the Email content URI by
	 * raw contact id. A null cursor gives an empty list. On an exception the addresses read so far
	 * are returned. Null columns leave the EmailClass defaults.
	 */
	public static ArrayList<EmailClass>  getEmailAddresses(ContentResolver cr, String id) {
		ArrayList<EmailClass> emails = new ArrayList<EmailClass>();

		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?", new String[] { id }, null);
		try {
			if (emailCur != null) {

				while (emailCur.moveToNext()) {
					EmailClass email = new EmailClass();
					String address = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					String type = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					String label = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
					
					if (address !=null)
						email.setValue(address);
					if (type !=null)
						email.fromTypeAndroid(type);
					if (label !=null)
						email.setLabel(label);
					
					emails.add(email);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (emailCur != null)
				emailCur.close();
		}
		return emails;

	}
	
	/**
	 * Maps every website row of the raw contact to a UrlClass, filtering the Data table by raw
	 * contact id and website MIME type. The null handling matches getEmailAddresses: skipped
	 * columns keep their defaults, and a failure returns what was read.
	 */
	public static ArrayList<UrlClass> getWebsites(ContentResolver cr, String id) {
		ArrayList<UrlClass> urls = new ArrayList<UrlClass>();

		String[] params = new String[] {id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
		Cursor websiteCur = cr.query(ContactsContract.Data.CONTENT_URI, null,	ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, null);

		try {
			if (websiteCur != null) {

				while (websiteCur.moveToNext()) {
					UrlClass url = new UrlClass();
					String address = websiteCur.getString(websiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
					String type = websiteCur.getString(websiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
					String label = websiteCur.getString(websiteCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

					if (address !=null)
						url.setValue(address);
					if (type !=null)
						url.fromTypeAndroid(type);
					if (label !=null)
						url.setLabel(label);
					
					urls.add(url);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (websiteCur != null)
				websiteCur.close();
		}
		return urls;
	}
	
	/**
	 * Returns a list of at most one note. Only the first note row is read, and a null or empty
	 * note gives an empty list. The list form lets callers loop or test isEmpty without a null
	 * check.
	 */
	public static ArrayList<String> getContactNotes(ContentResolver cr, String id) {
		ArrayList<String> urls = new ArrayList<String>();
		
		String[] params = new String[] {id,  ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", params, null);
		
		
		try {
			if (noteCur != null) {
				
				if(noteCur.moveToFirst()){
					String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
					if(note!= null && note.length()>0){
						urls.add(note);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (noteCur != null)
				noteCur.close();
		}
		return urls;
	}
	
	/**
	 * Maps each postal row of the raw contact to an AddressClass. NEIGHBORHOOD is stored with
	 * setDirExt. TYPE is stored as the raw column string with setType instead of being converted
	 * through fromTypeAndroid. Null columns are skipped, leaving that field of the AddressClass at
	 * its default.
	 */
	public static ArrayList<AddressClass> getContactAddresses(ContentResolver cr, String id) {
		ArrayList<AddressClass> ads = new ArrayList<AddressClass>();
		
		String[] params = new String[] {id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
		Cursor addressCur = cr.query(ContactsContract.Data.CONTENT_URI, null,	ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, null);
		
		
		try {
			if (addressCur != null) {

				while (addressCur.moveToNext()) {
					
					String dirExt =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
					String apCorreos =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
					String dir =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					String loc =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					String region =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
					String cp =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					String country =  addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
					String type = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					String label = addressCur.getString(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

					AddressClass ad = new AddressClass();
					
					if (dirExt !=null)
						ad.setDirExt(dirExt);
					if (apCorreos !=null)
						ad.setApCorreos(apCorreos);
					if (dir !=null)
						ad.setDir(dir);
					if (loc !=null)
						ad.setLoc(loc);
					if (region !=null)
						ad.setRegion(region);
					if (country !=null)
						ad.setCountry(country);
					if (cp !=null)
						ad.setCp(cp) ;
					if (type !=null)
						ad.setType(type);
					if (label !=null)
						ad.setLabel(label);
					
					ads.add(ad);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (addressCur != null)
				addressCur.close();
		}
		return ads;
	}
	
	/**
	 * Maps instant messaging rows to OtherClass. The columns are looked up through
	 * StructuredPostal and Event constants. These name the generic data1, data2 and data3 columns,
	 * which for IM rows hold the handle, the type and the label.
	 */
	public static ArrayList<OtherClass> getIM(ContentResolver cr, String id) {
		ArrayList<OtherClass> oc = new ArrayList<OtherClass>();
		
		String[] params = new String[] {id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
		Cursor otherCur = cr.query(ContactsContract.Data.CONTENT_URI, null,	ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, null);
		
		
		try {
			if (otherCur != null) {
				
				while (otherCur.moveToNext()) {
					OtherClass ad = new OtherClass();
					String data =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
					String type =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					String label =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
					
					if (data !=null)
						ad.setValue(data);
					if (type !=null)
						ad.fromTypeAndroid(type);
					if (label !=null)
						ad.setLabel(label);

					oc.add(ad);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (otherCur != null)
				otherCur.close();
		}
		return oc;
	}
	
	/**
	 * Returns the raw contact's non-birthday events. Rows whose date does not parse are skipped,
	 * as are rows that hasEvent treats as copies of one already kept. Rows come ordered by data2,
	 * the event type column, descending, so when two rows collide the one with the higher type
	 * number is the one kept.
	 */
	public static ArrayList<EventClass> getEvent(ContentResolver cr, String id) {
		ArrayList<EventClass> oc = new ArrayList<EventClass>();

		// The third argument is the birthday type, which the <> test excludes. Birthdays are read
		// separately by getBirthday.
		String[] params = new String[] {id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
		Cursor otherCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
						+ ContactsContract.Data.MIMETYPE + " = ?"
						+ " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " <> ?", params, "data2 DESC");


		try {
			if (otherCur != null) {

				while (otherCur.moveToNext()) {
					EventClass ad = new EventClass();
					Date birth = null;
					String type =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
					String label =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
					try {
						// A row whose date fails to parse (no year) gets no date and is not added.
						birth = new Date();
						String rawstring = otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)).toString();
						String chunks[] = rawstring.split("-");
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
						cal.set(Calendar.MONTH, Integer.parseInt(chunks[1])-1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
						birth.setTime(cal.getTime().getTime());
					}catch(Exception ex){
						Log.e("Kylook/ContactsManager", "ERROR", ex);
						birth = null;
					}

					if (birth !=null)
						ad.setValue(birth);
					if (type !=null)
						ad.fromTypeAndroid(type);
					// The label is kept only when the type string is empty; otherwise it is set to
					// "". For typed events, hasEvent therefore compares an empty label and the
					// date.
					if (type.isEmpty()&&label !=null)
						ad.setLabel(label);
					else ad.setLabel("");
					// For example, two anniversary rows for the same day both get an empty label.
					// Their times differ by far less than an hour, since both take the current
					// time of day, so only the first is kept.
					if (birth != null && !hasEvent(oc,ad))
					oc.add(ad);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (otherCur != null)
				otherCur.close();
		}
		return oc;
	}

	/**
	 * Returns relation rows, dropping any that hasRelation finds equal to one already kept. A null
	 * type sets an empty type. The label is kept only when the type is null or empty and is
	 * blanked otherwise, so duplicates among typed rows are judged on the value alone. The column
	 * lookups use the same generic data1, data2 and data3 columns as getIM.
	 */
	public static ArrayList<RelationClass> getRelation(ContentResolver cr, String id) {
		ArrayList<RelationClass> oc = new ArrayList<RelationClass>();
		
		String[] params = new String[] {id, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE};
		// data2 is the relation type column, so rows come grouped by type, highest first, and that
		// order decides which duplicate survives.
		Cursor otherCur = cr.query(ContactsContract.Data.CONTENT_URI, null,	ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, "data2 DESC");
		
		try {
			if (otherCur != null) {
				
				while (otherCur.moveToNext()) {
					RelationClass ad = new RelationClass();

					String data =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
					String type =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					String label =  otherCur.getString(otherCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

					if (data !=null)
						ad.setValue(data);
					if (type !=null)
						ad.fromTypeAndroid(type);
					else ad.setType("");
					if ((type == null || type.isEmpty()) && label !=null)
						ad.setLabel(label);
					else ad.setLabel("");
					if(!hasRelation(oc,ad))
						oc.add(ad);
				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (otherCur != null)
				otherCur.close();
		}
		return oc;
	}
	
	/**
	 * Returns true when any kept relation has the same label and the same value, each compared
	 * after trimming and ignoring case. For example, value " Ana " with label "" matches value
	 * "ana" with label "". The loop stops at the first match.
	 */
	public static Boolean hasRelation(ArrayList<RelationClass> relation, RelationClass rlc){
		Boolean result =false;
		for (RelationClass rl : relation) {
			if(rl.getLabel().trim().equalsIgnoreCase(rlc.getLabel().trim()) && rl.getValue().trim().equalsIgnoreCase(rlc.getValue().trim()))
				result=true;
			if(result)	break;
		}
		return result;
		
	}
	
	/**
	 * Returns true when any kept event has the same label, trimmed and compared without case, and
	 * a date within an hour of ev's. ev and every kept event must have a non-null date.
	 */
	public static Boolean hasEvent(ArrayList<EventClass> events, EventClass ev){
		Boolean result =false;
		Long diff;
		Long now = ev.getValue().getTime();
		for (EventClass oth : events) {
			Long other= oth.getValue().getTime();
			// The gap is made positive whichever date is later, then turned from milliseconds to
			// seconds. For example, dates 30 minutes apart give 1,800,000 ms, which is 1800 s and
			// below 3600, so they match. Dates a day apart give 86,400 s and do not match.
			if(now>other) diff = now - other;
			else diff = other - now;
			
			
			diff /=1000;
			
			if(oth.getLabel().trim().equalsIgnoreCase(ev.getLabel().trim()) && diff<3600)
				result=true;
			if(result)	break;
		}
		return result;
		
	}

	/**
	 * Maps every organization row of the raw contact to an OrgClass holding company and title
	 * only. A null column leaves that field at its default. A failure is logged and returns the
	 * list built so far.
	 */
	public static List<OrgClass> getContactOrg(ContentResolver cr, String rawContactId) {
		List<OrgClass> orgList = new ArrayList<OrgClass>(); 
		
		String[] params = new String[] {rawContactId ,  ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,	ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, null);
		
		try {
			if (cur != null) {
				while(cur.moveToNext()){
			    	OrgClass company = new OrgClass();
			    	String orgName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			    	String orgTitle = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
					if (orgName !=null)
						company.setOrganization(orgName);
					if (orgTitle !=null)
						company.setJob(orgTitle);
									
					orgList.add(company);
			    }
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (cur != null)
				cur.close();
		}
		
		
		return orgList;
	}

	/**
	 * Decodes the raw contact's first photo row into a Bitmap scaled down by a power of two. It
	 * returns null when there is no row, no blob, or decoding fails.
	 */
	public static Bitmap getPhoto(ContentResolver cr, String id) {
		final int BITMAPSIZE = 96;
		Bitmap photo = null;
		
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?",
				new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
				null);
		try {
			if (cursor != null && cursor.moveToNext()) {
				byte[] photoData = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
				
				if (photoData != null) {
						// Read only the bounds to pick a sample size near BITMAPSIZE
						BitmapFactory.Options dbo = new BitmapFactory.Options();
						dbo.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, this decode only fills outWidth and
						// outHeight and builds no bitmap, so the size can be measured cheaply.
						BitmapFactory.decodeByteArray(photoData, 0, photoData.length, dbo);
						int dboWidth = dbo.outWidth;
						int dboHeight = dbo.outHeight;
						int scale = 1;

						// Each pass halves both sides while both halves stay at least 96. For
						// example, a 400x300 photo halves once to 200x150 with scale 2, then stops
						// because 150/2 = 75 is below 96, so the photo is decoded at about
						// 200x150. A photo with either side under 192 keeps scale 1.
						while (dboWidth/2 >= BITMAPSIZE && dboHeight/2 >= BITMAPSIZE) {
							dboWidth /= 2;
							dboHeight /= 2;
							scale *= 2;
						}

						// Decode bitmap with inSampleSize set
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = scale;

						photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);

				}
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return photo;
	}
	
	/**
	 * Looks up the raw contact by _ID and returns its account. It returns null when the row is
	 * missing or when either the account name or the account type is null. A query failure is
	 * logged and also gives null.
	 */
	public static Account getContactAccount(ContentResolver cr, String id){
		String[] params = new String[] {id};
		String[] projection = new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
		Cursor getAccountCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,projection,
		ContactsContract.RawContacts._ID + " = ?",
		params, null);
		
		Account account =null;
		try{
			if(getAccountCur != null){
				if(getAccountCur.moveToFirst()){
					if(getAccountCur.getString(0) != null && getAccountCur.getString(1)!=null)
					account = new Account( getAccountCur.getString(0) ,  getAccountCur.getString(1));
				}
			}
		}catch (Exception ex){
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		}finally{
			if(getAccountCur!=null)
			getAccountCur.close();
		}
		return account;
	}

	/**
	 * Reads the same two columns as getContactAccount, but returns null only when the account name
	 * is null or empty. The account type is not tested here before the Account is built.
	 * Exceptions are logged and give null.
	 */
	public static Account getContactAccountSamuel(ContentResolver cr, String id, Context c) {

		String[] params = new String[] {id};
		String[] projection = new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
		Cursor getAccountCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,projection,
				ContactsContract.RawContacts._ID + " = ?",
				params, null);

		Account account =null;
		try{
			if(getAccountCur != null){
				if(getAccountCur.moveToFirst()){

					if (getAccountCur.getString(0) == null || getAccountCur.getString(0).isEmpty()) {
						Log.d("JORDAN", "getContactAccount::contacto con cuenta vacia o null");
					} else {
						account = new Account( getAccountCur.getString(0) ,  getAccountCur.getString(1));
					}
				}
			}
		}catch (Exception ex){
			Log.e("Kylook/ContactsManager", "ERROR", ex);

		}finally{
			if(getAccountCur!=null)
				getAccountCur.close();
		}
		return account;
	}
	
	
	/**
	 * Copies the raw contact's structured name into card, writing "" for each null part. Each name
	 * field of card is therefore overwritten even when the stored value is missing. With several
	 * name rows the last one wins; with none, card keeps what it had.
	 */
	public static void getContactStructuredName(ContentResolver cr, String contactId, LxCard card) {
		
		String[] params = new String[] {String.valueOf(contactId) ,  ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?", params, null);
		
		try {
			if (cur != null) {
				while(cur.moveToNext()){

					String firstName = "";
					String secondName = "";
					String fambName = "";
					String prefix = "";
					String sufix = "";

					firstName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					if (firstName == null || firstName.trim().equals("")) {
						cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
					}
					secondName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
					fambName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					prefix = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
					sufix = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
					
					firstName = firstName == null ? "" : firstName;

					card.setName(firstName);

					if (secondName != null) {
						card.setSecondName(secondName);
					} else {
						card.setSecondName("");
					}

					if (fambName != null) {
						card.setFamilyName(fambName);
					} else {
						card.setFamilyName("");
					}

					if (prefix != null) {
						card.setPrefix(prefix);
					} else {
						card.setPrefix("");
					}

					if (sufix != null) {
						card.setSufix(sufix);
					} else {
						card.setSufix("");
					}
									
			    }
			}
		} catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "ERROR", ex);
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Fills card with every data row of the raw contact in one query and returns whether any row
	 * was found. Rows are dispatched on MIME type into card's name fields and lists. Rows of other
	 * MIME types are ignored but still count as found. Lists are appended to, so calling this
	 * twice on the same card repeats their entries.
	 */
	public static Boolean getAllContact(ContentResolver cr, String contactId, LxCard card, Boolean fromSocket) {
		Boolean result =true;
		// Validar que el contacto no haya sido borrado
		if(!fromSocket){
			String[] params = new String[]{contactId};
			// Raw contacts flagged DELETED stay in the table until a sync adapter removes them, so
			// the flag is tested. A missing or flagged row returns false without a data query. The
			// check runs only when fromSocket is false.
			Cursor recordCheck = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = ? AND deleted <> 1", params, null);
			if (recordCheck == null || !recordCheck.moveToNext()) {
				result = false;
			}
			if (recordCheck != null) {
				recordCheck.close();
			}
		}

		if (result) {
			//get contact data
			String[] params = new String[]{contactId};

			// No MIME filter is applied, so one pass sees every kind of row for this raw contact.
			Cursor curData = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + " = ? ", params, null);
			if (curData != null) {
				Boolean has=false;

				try {
					while (curData.moveToNext()) {
						String mime = curData.getString(curData.getColumnIndex(ContactsContract.Data.MIMETYPE));
						// has is set for every row before dispatch, so even a contact whose only
						// row is of an unhandled kind returns true.
						has = true;
						if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
							String firstName = "";
							String secondName = "";
							String fambName = "";
							String prefix = "";
							String sufix = "";

							firstName = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							if (firstName == null || firstName.trim().equals("")) {
								curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
							}
							secondName = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
							fambName = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							prefix = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
							sufix = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
							curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
							// Unlike getContactStructuredName, null parts leave card's existing
							// values in place instead of writing "".
							if (firstName != null) {
								card.setName(firstName);
							}
							if (secondName != null) {
								card.setSecondName(secondName);
							}
							if (fambName != null) {
								card.setFamilyName(fambName);
							}
							if (prefix != null) {
								card.setPrefix(prefix);
							}
							if (sufix != null) {
								card.setSufix(sufix);
							}
						} else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
							PhoneClass phone = new PhoneClass();
							String phoneNumber = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

							if (phoneNumber != null)
								phone.setValue(phoneNumber);
							if (type != null)
								phone.fromTypeAndroid(type);
							if (label != null)
								phone.setLabel(label);

							card.getPhones().add(phone);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
							EmailClass mail = new EmailClass();
							String mailAddress = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

							if (mailAddress != null)
								mail.setValue(mailAddress);
							if (type != null)
								mail.fromTypeAndroid(type);
							if (label != null)
								mail.setLabel(label);

							card.getEmails().add(mail);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
							// Only a type equal to TYPE_BIRTHDAY fills the card's birthday. Every
							// other event type, a null one too, goes to the events list.
							boolean bday = String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).equals(type);

							Date birth;
							try {

								// Both branches parse START_DATE the same way as getBirthday,
								// splitting on '-' into year, one-based month and day.
								if (bday) {
									birth = new Date();
									String rawstring = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)).toString();
									String chunks[] = rawstring.split("-");
									Calendar cal = Calendar.getInstance();
									cal.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
									cal.set(Calendar.MONTH, Integer.parseInt(chunks[1]) - 1);
									cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
									birth.setTime(cal.getTime().getTime());
									card.setBday(birth);
								} else {
									birth = new Date();
									String rawstring = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)).toString();
									String chunks[] = rawstring.split("-");

									Calendar cal = Calendar.getInstance();
									cal.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
									cal.set(Calendar.MONTH, Integer.parseInt(chunks[1]) - 1);
									cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
									birth.setTime(cal.getTime().getTime());
									EventClass event = new EventClass();
									String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
									event.fromTypeAndroid(type);

									// The event keeps the parsed date with the current time of
									// day, because Calendar.getInstance() supplies the hour and
									// minute.
									birth.setTime(cal.getTime().getTime());

									event.setValue(birth);
									// Here the label is kept whatever the type and no duplicate
									// check runs, unlike getEvent, so repeated events all reach
									// the card.
									if (label != null)
										event.setLabel(label);

									card.getEvents().add(event);
								}
							} catch (Exception ignored) {
							}

						} else if (mime.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
							UrlClass url = new UrlClass();
							String address = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

							if (address != null)
								url.setValue(address);
							if (type != null)
								url.fromTypeAndroid(type);
							if (label != null)
								url.setLabel(label);

							card.getUrls().add(url);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
							// Each non-empty note replaces the previous one, so with several note
							// rows the last in cursor order is kept.
							String note = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
							if (note != null && note.length() > 0) {
								card.setNote(note);
							}
						} else if (mime.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
							String dirExt = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
							String apCorreos = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
							String dir = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
							String loc = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
							String region = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
							String cp = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
							String country = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

							AddressClass ad = new AddressClass();

							if (dirExt != null)
								ad.setDirExt(dirExt);
							if (apCorreos != null)
								ad.setApCorreos(apCorreos);
							if (dir != null)
								ad.setDir(dir);
							if (loc != null)
								ad.setLoc(loc);
							if (region != null)
								ad.setRegion(region);
							if (country != null)
								ad.setCountry(country);
							if (cp != null)
								ad.setCp(cp);
							// As in getContactAddresses, the raw type string is stored with
							// setType.
							if (type != null)
								ad.setType(type);
							if (label != null)
								ad.setLabel(label);

							card.getAddresses().add(ad);
						} else if (mime.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
							OtherClass oc = new OtherClass();
							// These constants name the generic data1, data2 and data3 columns that
							// hold the IM handle, type and label.
							String data = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));

							if (data != null)
								oc.setValue(data);
							if (type != null)
								oc.fromTypeAndroid(type);
							if (label != null)
								oc.setLabel(label);

							card.getOthers().add(oc);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
							OrgClass company = new OrgClass();
							String orgName = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
							String orgTitle = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

							if (orgName != null)
								company.setOrganization(orgName);
							if (orgTitle != null)
								company.setJob(orgTitle);

							card.getOrgs().add(company);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
							RelationClass rel = new RelationClass();
							String data = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Relation.DATA));
							String type = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
							String label = curData.getString(curData.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));

							if (data != null)
								rel.setValue(data);
							if (type != null)
								rel.fromTypeAndroid(type);
							if (label != null)
								rel.setLabel(label);

							card.getRelations().add(rel);
						}
					}
				} catch (Exception ex) {
					Log.e("Kylook/ContactsManager", "ERROR", ex);
				} finally {
					if (curData != null)
						curData.close();
				}
				if (has) {
					// The WhatsApp lookup runs only after the cursor is closed and only when some
					// row was found, so an empty contact never gains a phone.
					String whatsapp = getWhatsappPhoneNumber(cr, Integer.valueOf(contactId));
					if (!whatsapp.isEmpty()) {
						PhoneClass phoneWhatsApp = new PhoneClass();
						phoneWhatsApp.fromTypeAndroid(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
						phoneWhatsApp.setValue(whatsapp);
						card.getPhones().add(phoneWhatsApp);
					}
					result = true;

				} else {
					result = false;
				}
			} else
				result =false;
		}
		return result;
	}
	
	/**
	 * For accounts of type com.google, returns true only when the raw contact has at least one
	 * group membership row. Every other account type returns true without a query. rawContactId is
	 * parsed to an int before being written into the selection, so a non-numeric id throws
	 * NumberFormatException. A query failure leaves the count at 0 and gives false.
	 */
	public static Boolean isSynced(String accountType, String rawContactId, ContentResolver cr){
		Boolean result =true;
		if (accountType.equals("com.google")) {
			int resultCount = 0;

			String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + Integer.parseInt(rawContactId) + " AND " + ContactsContract.Data.MIMETYPE + "='"
					+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";

			Cursor cursor = cr.query( 
					ContactsContract.Data.CONTENT_URI, null,
					where,
					null, null);
			
			try {
				if (cursor != null) {
					resultCount = cursor.getCount();
				}
			}catch(Exception ex){ 
				Log.e("Kylook/ContactsManager", "ERROR", ex);
			}finally{ if(cursor != null) cursor.close(); }
			
			result = resultCount != 0;
			
		}
		return result;
	}
	
	/**
	 * Returns true when the contact belongs to no group. The id is matched against CONTACT_ID, the
	 * aggregate contact, not against a raw contact id.
	 */
	public static Boolean isUnassigned(ContentResolver cr, Integer contactId) {
		ArrayList<Long> groupIds = getGroupIdsForContact(cr,(long) contactId);
		return groupIds.isEmpty();
	}
	
	/**
	 * Returns the group row id of each membership row whose CONTACT_ID equals userId. Memberships
	 * of every raw contact joined into that contact are included, and repeats are kept.
	 * Phone.CONTACT_ID and GroupMembership.MIMETYPE name the generic Data columns contact_id and
	 * mimetype. The method expects the query to return a cursor.
	 */
	public static  ArrayList<Long> getGroupIdsForContact(ContentResolver cr , Long userId){
		final Uri uri = ContactsContract.Data.CONTENT_URI;
		final String WHERE = String.format("%s = ? AND %s = ?", ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		final ArrayList<Long> groupIds = new ArrayList<Long>();
		final String[] selection = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(userId)};
		final Cursor cursor = cr.query(uri, new String[] {ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID}, WHERE, selection, null);
		try {
			while (cursor.moveToNext()) {
				groupIds.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		Log.i("Kylook/ContactsManager", "user "+userId+" is in groups: "+groupIds.toString());
		return groupIds;
		
	}

	/**
	 * Returns uri as given, and isSyncOperation has no effect. Every operation built in this class
	 * therefore targets the plain Data URI.
	 */
	public static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
		return uri;
	}


}
