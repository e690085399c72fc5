package com.welviren.kcode.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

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
import java.util.Date;
import java.util.List;

/**
 * Looks up local contacts by the server-side idWeb. Callers use the returned -1 to mean "no other
 * local row shares this idWeb".
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Recibe el id del contacto que ha generado un idWeb que ya existia;
	 * devuelve -1 si no hay ninguno repe o el id del repe
	 */

	public int isContactRepe(String idWeb, int idToIgnore) {
		// Stays -1 when no other row matches or when reading the cursor throws, so a failed read
		// looks the same as "no duplicate".
		int answer = -1;

		String selelect = "select _id as id from contacts_table where idWeb=? AND _id !=?";
		// Both values are bound as strings. The contact's own row is left out so it never counts
		// as its own duplicate. If several rows match, only the first is returned.
		Cursor cursor = this.getDB().rawQuery(selelect,
				new String[] { idWeb, String.valueOf(idToIgnore) });

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					answer = cursor.getInt(0);
				}
			} catch (Exception ex) {

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return answer;
	}
	
	/**
	 * Devuelvo un objeto contact con la informacion correspondiente al id que se pasa
	 * @param idWeb id del contacto que este sincronizado con servidor web
	 */

	public LxCard getContactWeb(String idWeb) {
		// Stays null when no row has this idWeb. If several rows share it, each one overwrites
		// this, so the last row read is returned.
		LxCard contact = null;
		List<EmailClass> emails;
		List<UrlClass> urls;
		List<AddressClass> addresses;
		List<OrgClass> orgs;
		List<PhoneClass> phoneClasses;
		List<OtherClass> others;
		List<EventClass> events;
		List<RelationClass> relations;

		SQLiteDatabase db = this.getDB();
		Cursor cursor = db.query("contacts_table", null,
				"idWeb=?", new String[] { idWeb }, null, null, null);

		// Declared outside the loop so the finally block can close whichever child cursor is open
		// when an exception escapes.
		Cursor cursorSec = null;
		Date date = null;
		try {

			while (cursor.moveToNext()) {
				contact = new LxCard();
				// Campos de datos
				Integer index = cursor.getInt(cursor.getColumnIndex("_id"));
				contact.setId(index);
				// ................Campos de version.................
				contact.setVersion(cursor.getString(cursor
						.getColumnIndex("version")));
				contact.setContactVersion(cursor.getString(cursor
						.getColumnIndex("contactVersion")));
				contact.setKylookId(cursor.getString(cursor
						.getColumnIndex("kylookId")));
				// ................Campos de datos personales y
				// profesionales.................
				contact.setPrefix(cursor.getString(cursor
						.getColumnIndex("prefix")));
				contact.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				contact.setSecondName(cursor.getString(cursor
						.getColumnIndex("secondName")));
				contact.setFamilyName(cursor.getString(cursor
						.getColumnIndex("familyName")));
				contact.setIdDisp(cursor.getInt(cursor
						.getColumnIndex("idDisp")));
				contact.setIdRawContact(cursor.getInt(cursor
						.getColumnIndex("idRawContact")));
				contact.setIdWeb(cursor.getString(cursor
						.getColumnIndex("idWeb")));
				contact.setFamilyName(cursor.getString(cursor
						.getColumnIndex("familyName")));
				contact.setSufix(cursor.getString(cursor
						.getColumnIndex("sufix")));
				contact.setNameExt(cursor.getString(cursor
						.getColumnIndex("nameExt")));
				contact.setNickname(cursor.getString(cursor
						.getColumnIndex("nickname")));
				contact.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));
				contact.setNote(cursor.getString(cursor
						.getColumnIndex("note")));
				contact.setRole(cursor.getString(cursor
						.getColumnIndex("role")));
				// ................Campos dde informacion para raw contact.................
				contact.setAccountName(cursor.getString(cursor
						.getColumnIndex("accountName")));
				contact.setAccountType(cursor.getString(cursor
						.getColumnIndex("accountType")));
				contact.setAccountRawId(cursor.getInt(cursor
						.getColumnIndex("accountRawId")));
				contact.setNumberAccounts(cursor.getInt(cursor.getColumnIndex("numberAccounts")));
				contact.setAccountContactVersion(cursor.getInt(cursor
						.getColumnIndex("accountContactVersion")));
				
				// Any non-zero value counts as true.
				int val = cursor.getInt(cursor.getColumnIndex("toNative"));
				if (val == 0) {
					contact.toNative = false;
				} else {
					contact.toNative = true;
				}

				// Introduccion de fechas
				if (!cursor.isNull(cursor.getColumnIndex("bday"))) {
					long longDate = cursor.getLong(cursor
							.getColumnIndex("bday"));
					date = new Date(longDate);
					contact.setBday(date);
				} else {
					contact.setBday(null);
				}
				// Campo hasImage
				int has = cursor.getInt(cursor.getColumnIndex("image"));
				// Only a positive value means the contact has an image. Zero, negative and NULL
				// (read as 0) all mean no image.
				if (has > 0)
					contact.setHasImage(true);
				else
					contact.setHasImage(false);

				// Sentencia para obtener los correos electronicos
				emails = new ArrayList<EmailClass>();
				cursorSec = db.query(
						"contacts_table_emails", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);

				// Child columns are read by position: 0 is the row id, 1 is skipped, and data
				// starts at 2. Changing a child table's column order breaks these mappings. If a
				// row throws, the rows read so far are kept and the rest are dropped.
				try {
					while (cursorSec.moveToNext()) {
						EmailClass email = new EmailClass();
						email.setId(cursorSec.getInt(0));
						email.setType(cursorSec.getString(2));
						email.setValue(cursorSec.getString(3));
						email.setLabel(cursorSec.getString(4));
						emails.add(email);
					}
				} catch (Exception ex) {
					ex.getMessage();
				}
				contact.setEmails(emails);
				cursorSec.close();

				// Sentencia para obtener las direcciones
				addresses = new ArrayList<AddressClass>();
				cursorSec = db.query(
						"contacts_table_address", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);

				try {
					while (cursorSec.moveToNext()) {
						AddressClass address = new AddressClass();
						address.setId(cursorSec.getInt(0));
						address.setType(cursorSec.getString(2));
						address.setApCorreos(cursorSec.getString(3));
						address.setDirExt(cursorSec.getString(4));
						address.setDir(cursorSec.getString(5));
						address.setLoc(cursorSec.getString(6));
						address.setRegion(cursorSec.getString(7));
						address.setCp(cursorSec.getString(8));
						address.setCountry(cursorSec.getString(9));
						address.setLabel(cursorSec.getString(10));
						// A missing GPS value becomes an empty string instead of null.
						if (cursorSec.getString(11) != null) {
							address.setGps(cursorSec.getString(11));
						} else {
							address.setGps("");
						}

						addresses.add(address);
					}
				} catch (Exception ex) {

				}
				contact.setAddresses(addresses);
				cursorSec.close();

				// Sentencia para obtener las webs
				urls = new ArrayList<UrlClass>();
				cursorSec = db.query(
						"contacts_table_urls", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						UrlClass url = new UrlClass();
						url.setId(cursorSec.getInt(0));
						url.setType(cursorSec.getString(2));
						url.setValue(cursorSec.getString(3));
						url.setLabel(cursorSec.getString(cursorSec
								.getColumnIndex("label")));
						urls.add(url);
					}
				} catch (Exception ex) {

				}
				contact.setUrls(urls);
				cursorSec.close();

				// Sentencias para obtener las organizaciones
				orgs = new ArrayList<OrgClass>();
				cursorSec = db.query(
						"contacts_table_orgs", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						OrgClass org = new OrgClass();
						org.setId(cursorSec.getInt(0));
						org.setOrganization(cursorSec.getString(2));
						org.setJob(cursorSec.getString(3));
						orgs.add(org);
					}
				} catch (Exception ex) {

				}
				contact.setOrgs(orgs);
				cursorSec.close();

				// Sentencias para obtener los telefonos
				phoneClasses = new ArrayList<PhoneClass>();
				cursorSec = db.query(
						"contacts_table_phones", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						PhoneClass phone = new PhoneClass();
						phone.setId(cursorSec.getInt(0));
						phone.setPlace(cursorSec.getString(2));
						phone.setType(cursorSec.getString(3));
						phone.setValue(cursorSec.getString(4));
						phone.setLabel(cursorSec.getString(cursorSec
								.getColumnIndex("label")));

						phoneClasses.add(phone);
					}
				} catch (Exception e) {
				}
				contact.setPhones(phoneClasses);
				cursorSec.close();

				// Sentencias para obtener los otros
				others = new ArrayList<OtherClass>();
				cursorSec = db.query(
						"contacts_table_others", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						OtherClass other = new OtherClass();
						other.setId(cursorSec.getInt(0));
						other.setType(cursorSec.getString(2));
						other.setValue(cursorSec.getString(3));
						other.setLabel(cursorSec.getString(cursorSec
								.getColumnIndex("label")));
						others.add(other);
					}
				} catch (Exception ex) {

				}
				contact.setOthers(others);
				cursorSec.close();

				// Sentencias para obtener los profile_events
				events = new ArrayList<EventClass>();
				cursorSec = db.query(
						"contacts_table_events", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						EventClass event = new EventClass();
						event.setId(cursorSec.getInt(0));
						event.setType(cursorSec.getString(2));
						// Si esta en null pongo el valor en null
						if (!cursorSec.isNull(cursorSec
								.getColumnIndex("value"))) {
							Long date2 = cursorSec.getLong(cursorSec
									.getColumnIndex("value"));
							event.setValue(new Date(date2));
						} else {
							event.setValue(null);

						}
						event.setLabel(cursorSec.getString(cursorSec
								.getColumnIndex("label")));
						events.add(event);
					}
				} catch (Exception ex) {
				}
				contact.setEvents(events);
				cursorSec.close();

				// Sentencias para obtener las relaciones
				relations = new ArrayList<RelationClass>();
				cursorSec = db.query(
						"contacts_table_relations",
						null, "profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);
				try {
					while (cursorSec.moveToNext()) {
						RelationClass relation = new RelationClass();
						relation.setId(cursorSec.getInt(0));
						relation.setType(cursorSec.getString(2));
						relation.setValue(cursorSec.getString(3));
						relation.setLabel(cursorSec.getString(cursorSec
								.getColumnIndex("label")));
						relations.add(relation);
					}
				} catch (Exception ex) {
				}
				contact.setRelations(relations);
				cursorSec.close();

			}
		} catch (Exception e) {
			// para que cierre el cursor secundario
		} finally {
			if (cursorSec != null)
				cursorSec.close();
			if (cursor != null)
				cursor.close();
		}

		return contact;
	}

	public Cursor getContactsNames(String order, String query) {
		String[] columns = { "_id", "kylookId", "name", "secondName",
				"familyName", "image" };
		Cursor cursor = null;
		SQLiteDatabase mydatabase = null;

		try {
			mydatabase = this.getDB();
			String selectQuery = "SELECT a._id, a.kylookId,  (CASE WHEN (ifnull(name, '') = '' AND  ifnull(secondName, '') = '' AND ifnull(familyName, '') = '' ) THEN  IFNULL(IFNULL(   "
					+ "((SELECT value FROM contacts_table_emails WHERE profile_id = a._id LIMIT 1)  || "
					+ "(SELECT (case when length(organization) > 1 then ', ' || organization else NULL end)  FROM contacts_table_orgs WHERE profile_id = a._id LIMIT 1  ) ) "
					+ " , "
					+ " (SELECT "
					+ " case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b "
					+ "       FROM contacts_table_orgs WHERE profile_id = a._id LIMIT 1)),IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = a._id LIMIT 1),IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = a._id LIMIT 1), IFNULL((SELECT value FROM contacts_table_emails WHERE profile_id = a._id LIMIT 1),'') )))  ELSE name END) as name, a.secondName, a.familyName, "
					+ "a.image  FROM contacts_table a ";

			String[] args = null;
			if (query != null && !query.isEmpty()) {

				// El texto buscado se pasa como parametro para no romper la consulta
				selectQuery = selectQuery
						+ " WHERE a.name LIKE ?"
						+ "  OR a.secondName LIKE ?"
						+ "  OR a.familyName LIKE ?"
						+ "  OR a.note LIKE ?"
						+ "  OR (SELECT count(*) FROM contacts_table_emails WHERE profile_id = a._id AND value LIKE ?) > 0 OR "
						+ "(SELECT count(*) FROM contacts_table_phones WHERE profile_id = a._id AND value LIKE ?) > 0 OR "
						+ "(SELECT count(*) FROM contacts_table_urls WHERE profile_id = a._id AND value LIKE ?) > 0 OR "
						+ "(SELECT count(*) FROM contacts_table_orgs WHERE profile_id = a._id AND (organization LIKE ? OR job LIKE ?)) > 0 OR "
						+ "(SELECT count(*) FROM contacts_table_address WHERE profile_id = a._id AND (loc LIKE ? OR dir LIKE ?)) > 0";
				// There must be exactly one value per ? in the WHERE clause: 11. Characters like %
				// and _ in the search text still act as LIKE wildcards.
				args = new String[11];
				for (int i = 0; i < args.length; i++) {
					args[i] = "%" + query + "%";
				}
				 
			}

			// order is pasted into the SQL as is, so it must be a column or expression of this
			// result set. UNICODE is an Android SQLite collation for locale-aware ordering.
			selectQuery += " ORDER BY " + order + " COLLATE UNICODE ASC";
			long a = System.currentTimeMillis();
			cursor = mydatabase.rawQuery(selectQuery, args);
			Log.d("Kylook/ContactsManager", "Tiempo en obtener la lista "
					+ (System.currentTimeMillis() - a) + " ms.");
		} catch (Exception e) {

		}
		// Null if the query fails. Otherwise the caller owns the cursor and must close it.
		return cursor;
	}

}
