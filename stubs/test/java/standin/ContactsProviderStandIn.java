// Stand-in for the device's contacts provider (authority com.android.contacts): written for this project from the app's calls.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;

/**
 * The device's contacts provider, on SQLite, with the URIs, columns and operations that the app
 * uses:
 * <ul>
 * <li>raw_contacts (query, insert, delete), raw_contacts/# (query, delete): account_name,
 * account_type, sourceid, sync1..4, version, dirty, deleted, aggregation_mode, contact_id,
 * display_name, phonetic_name. Deleting one marks it deleted (and takes it out of its contact)
 * unless the caller is a sync adapter, which removes it with its data.</li>
 * <li>raw_contacts/#/entity (query): the raw contact's columns with each of its data rows (data_id,
 * mimetype, data1..15).</li>
 * <li>data (query, insert, update, delete), data/#, and data/phones, data/emails (query: data of
 * that kind): mimetype, raw_contact_id, is_primary, is_super_primary, data1..15, data_sync1..4,
 * joined with their raw contact's contact_id, account_name, account_type, sourceid, version, dirty,
 * deleted and their contact's display_name, photo_id, has_phone_number. A name row gets its display
 * name from its parts, or its given, middle and family names from its display name, whichever is
 * missing.</li>
 * <li>contacts, contacts/# (query): display_name, name_raw_contact_id, photo_id, has_phone_number.
 * Each new raw contact gets a contact of its own; an aggregation exception of type keep-together
 * joins two contacts, keep-separate splits them again.</li>
 * <li>groups (query, insert); settings (query, insert: one row per account with ungrouped_visible
 * and should_sync, an insert for an account that has one updates it); aggregation_exceptions
 * (query, update).</li>
 * </ul>
 * Every write is one transaction (a batch is one in all); at its end each raw contact that changed
 * in it, or whose data changed, gets its version raised by one, and observers hear of the change.
 * Changes made without caller_is_syncadapter=true mark the raw contact dirty.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final int RAW_CONTACTS = 1, RAW_CONTACTS_ID = 2, RAW_CONTACTS_ENTITY = 3, DATA = 4,
			DATA_ID = 5, PHONES = 6, EMAILS = 7, CONTACTS = 8, CONTACTS_ID = 9, GROUPS = 10, SETTINGS = 11,
			AGGREGATION_EXCEPTIONS = 12;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "raw_contacts/#/" + RawContacts.Entity.CONTENT_DIRECTORY, RAW_CONTACTS_ENTITY);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "settings", SETTINGS);
		MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private static final String T_CONTACTS = "contacts", T_RAW = "raw_contacts", T_DATA = "data",
			T_GROUPS = "contact_groups", T_SETTINGS = "settings", T_AGG = "aggregation_exceptions",
			V_DATA = "view_data", V_ENTITIES = "view_entities";

	/** The data columns: data1..data15 and data_sync1..4. */
	private static final List<String> DATA_COLUMNS = new ArrayList<>();

	static {
		for (int i = 1; i <= 15; i++) {
			DATA_COLUMNS.add("data" + i);
		}
		for (int i = 1; i <= 4; i++) {
			DATA_COLUMNS.add("data_sync" + i);
		}
	}

	/** Columns a caller may write, per table. */
	private static final Set<String> RAW_INSERT = set(RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
			RawContacts.DATA_SET, RawContacts.SOURCE_ID, RawContacts.DIRTY, RawContacts.AGGREGATION_MODE,
			RawContacts.PHONETIC_NAME, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.SYNC4);
	private static final Set<String> DATA_UPDATE = set(Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY);
	private static final Set<String> DATA_INSERT = set(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY,
			Data.IS_SUPER_PRIMARY);
	private static final Set<String> GROUP_COLUMNS = set(Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
			Groups.DATA_SET, Groups.SOURCE_ID, Groups.TITLE, Groups.NOTES, Groups.SYSTEM_ID,
			Groups.GROUP_VISIBLE, Groups.SHOULD_SYNC, Groups.DIRTY);
	private static final Set<String> SETTINGS_COLUMNS = set(Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE,
			Settings.DATA_SET, Settings.UNGROUPED_VISIBLE, Settings.SHOULD_SYNC);

	static {
		DATA_UPDATE.addAll(DATA_COLUMNS);
		DATA_INSERT.addAll(DATA_COLUMNS);
	}

	/** The name parts of a StructuredName row, in the order they make its display name. */
	private static final String[] NAME_PARTS = { StructuredName.PREFIX, StructuredName.GIVEN_NAME,
			StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX };

	private SQLiteDatabase db;

	/** The account of the phone's own list; none (null) by default. */
	private String localAccountName, localAccountType;

	// State of the running transaction (guarded by this provider's lock)
	private int depth;
	private boolean changes, rawChanges, bySyncAdapterOnly = true;
	private final Set<Long> changedRaw = new HashSet<>(), insertedRaw = new HashSet<>(),
			touchedContacts = new HashSet<>();

	/**
	 * Registers a new, empty provider with Robolectric under ContactsContract.AUTHORITY, so that the
	 * app's ContentResolver calls reach it, and returns it. Call it in each test (Robolectric forgets
	 * its providers between tests) and at the start.
	 */
	public static ContactsProviderStandIn register() {
		if (registered != null) {
			registered.shutdown();
		}
		registered = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		return registered;
	}

	/** The one registered last, whose database register() closes when it makes the next. */
	private static ContactsProviderStandIn registered;

	/**
	 * Gives raw contacts written without an account this account from now on, as the providers of
	 * many makers do for the phone's own list (the app looks for it: ContactsManager.getLocalSelection).
	 * By default (null, null) they keep no account.
	 */
	public synchronized void setLocalAccount(String name, String type) {
		localAccountName = name;
		localAccountType = type;
	}

	/**
	 * Puts a contact in the device's own list (no account), as a person would in the contacts app:
	 * a name, a mobile number and a home e-mail address (a null one is left out). Returns the raw
	 * contact's id.
	 */
	public long addDeviceContact(String name, String phone, String mail) {
		return addDeviceContact(null, name, phone, mail);
	}

	/** The same, in the given account (null: none), as that account's own app would write it. */
	public long addDeviceContact(Account account, String name, String phone, String mail) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
				.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		if (phone != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		if (mail != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, mail)
					.withValue(Email.TYPE, Email.TYPE_HOME).build());
		}
		try {
			return ContentUris.parseId(applyBatch(ops)[0].uri);
		} catch (OperationApplicationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder();
		StringBuilder dataColumns = new StringBuilder();
		for (String c : DATA_COLUMNS) {
			data.append(", ").append(c).append(" TEXT");
			dataColumns.append(", data.").append(c).append(" AS ").append(c);
		}
		db.execSQL("CREATE TABLE " + T_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
				+ " display_name TEXT, photo_id INTEGER, has_phone_number INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE " + T_RAW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
				+ " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
				+ " display_name_source INTEGER NOT NULL DEFAULT 0, phonetic_name TEXT,"
				+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
		db.execSQL("CREATE TABLE " + T_DATA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
				+ " data_version INTEGER NOT NULL DEFAULT 0" + data + ")");
		db.execSQL("CREATE TABLE " + T_GROUPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, data_set TEXT, sourceid TEXT, title TEXT, notes TEXT, system_id TEXT,"
				+ " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
				+ " deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE " + T_SETTINGS + " (account_name TEXT, account_type TEXT, data_set TEXT,"
				+ " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE " + T_AGG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
				+ " raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL, UNIQUE (raw_contact_id1, raw_contact_id2))");
		String rawColumns = "raw_contacts.contact_id AS contact_id, raw_contacts.account_name AS account_name,"
				+ " raw_contacts.account_type AS account_type, raw_contacts.data_set AS data_set,"
				+ " raw_contacts.sourceid AS sourceid, raw_contacts.version AS version, raw_contacts.dirty AS dirty,"
				+ " raw_contacts.deleted AS deleted";
		String dataOwn = "data.mimetype AS mimetype, data.is_primary AS is_primary,"
				+ " data.is_super_primary AS is_super_primary, data.data_version AS data_version" + dataColumns;
		db.execSQL("CREATE VIEW " + V_DATA + " AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id, "
				+ dataOwn + ", " + rawColumns + ", contacts.display_name AS display_name, contacts.photo_id AS photo_id,"
				+ " contacts.has_phone_number AS has_phone_number"
				+ " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
				+ " LEFT JOIN contacts ON contacts._id = raw_contacts.contact_id");
		db.execSQL("CREATE VIEW " + V_ENTITIES + " AS SELECT raw_contacts._id AS _id, " + rawColumns
				+ ", data._id AS data_id, " + dataOwn
				+ " FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id");
		return true;
	}

	@Override
	public synchronized void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// The app asks for no types
		return null;
	}

	/* ------------------------ queries ------------------------ */

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		Selection s;
		switch (match(uri)) {
			case RAW_CONTACTS:
				table = T_RAW;
				s = new Selection(null, selection, selectionArgs);
				break;
			case RAW_CONTACTS_ID:
				table = T_RAW;
				s = new Selection("_id = ?", uri.getLastPathSegment(), selection, selectionArgs);
				break;
			case RAW_CONTACTS_ENTITY:
				table = V_ENTITIES;
				s = new Selection("_id = ?", uri.getPathSegments().get(1), selection, selectionArgs);
				break;
			case DATA:
				table = V_DATA;
				s = new Selection(null, selection, selectionArgs);
				break;
			case DATA_ID:
				table = V_DATA;
				s = new Selection("_id = ?", uri.getLastPathSegment(), selection, selectionArgs);
				break;
			case PHONES:
				table = V_DATA;
				s = new Selection("mimetype = ?", Phone.CONTENT_ITEM_TYPE, selection, selectionArgs);
				break;
			case EMAILS:
				table = V_DATA;
				s = new Selection("mimetype = ?", Email.CONTENT_ITEM_TYPE, selection, selectionArgs);
				break;
			case CONTACTS:
				table = T_CONTACTS;
				s = new Selection(null, selection, selectionArgs);
				break;
			case CONTACTS_ID:
				table = T_CONTACTS;
				s = new Selection("_id = ?", uri.getLastPathSegment(), selection, selectionArgs);
				break;
			case GROUPS:
				table = T_GROUPS;
				s = new Selection(null, selection, selectionArgs);
				break;
			case SETTINGS:
				table = T_SETTINGS;
				s = new Selection(null, selection, selectionArgs);
				break;
			case AGGREGATION_EXCEPTIONS:
				table = T_AGG;
				s = new Selection(null, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = new DeviceCursor(db.query(table, projection, s.where, s.args, null, null, sortOrder));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Finds a column whatever the case of its name, as the cursors that the app gets on the device
	 * do (they come from the provider's process); an SQLite cursor in the same process does not.
	 */
	private static class DeviceCursor extends CursorWrapper {

		DeviceCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public int getColumnIndex(String columnName) {
			int index = super.getColumnIndex(columnName);
			String[] names = getColumnNames();
			for (int i = 0; index < 0 && i < names.length; i++) {
				if (names[i].equalsIgnoreCase(columnName)) {
					index = i;
				}
			}
			return index;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) {
			int index = getColumnIndex(columnName);
			if (index < 0) {
				throw new IllegalArgumentException("column '" + columnName + "' does not exist");
			}
			return index;
		}
	}

	/* ------------------------ writes ------------------------ */

	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		begin();
		boolean ok = false;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			ok = true;
			return results;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
		begin();
		boolean ok = false;
		try {
			int n = super.bulkInsert(uri, values);
			ok = true;
			return n;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		begin();
		boolean ok = false;
		try {
			boolean sync = isSyncAdapter(uri);
			bySyncAdapterOnly &= sync;
			ContentValues v = values == null ? new ContentValues() : values;
			Uri result;
			switch (match(uri)) {
				case RAW_CONTACTS:
					result = insertRawContact(uri, v, sync);
					break;
				case DATA:
					result = insertData(uri, v, sync);
					break;
				case GROUPS:
					result = insertGroup(uri, v, sync);
					break;
				case SETTINGS:
					result = insertSettings(uri, v);
					break;
				default:
					throw new UnsupportedOperationException("Cannot insert into " + uri);
			}
			ok = true;
			return result;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		begin();
		boolean ok = false;
		try {
			boolean sync = isSyncAdapter(uri);
			bySyncAdapterOnly &= sync;
			ContentValues v = values == null ? new ContentValues() : values;
			int n;
			switch (match(uri)) {
				case DATA:
				case DATA_ID:
					n = updateData(uri, v, selection, selectionArgs, sync);
					break;
				case AGGREGATION_EXCEPTIONS:
					n = setAggregationException(uri, v);
					break;
				default:
					throw new UnsupportedOperationException("Cannot update " + uri);
			}
			ok = true;
			return n;
		} finally {
			end(ok);
		}
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		begin();
		boolean ok = false;
		try {
			boolean sync = isSyncAdapter(uri);
			bySyncAdapterOnly &= sync;
			int n;
			switch (match(uri)) {
				case RAW_CONTACTS:
				case RAW_CONTACTS_ID:
					n = deleteRawContacts(uri, selection, selectionArgs, sync);
					break;
				case DATA:
				case DATA_ID:
					n = deleteData(uri, selection, selectionArgs, sync);
					break;
				default:
					throw new UnsupportedOperationException("Cannot delete from " + uri);
			}
			ok = true;
			return n;
		} finally {
			end(ok);
		}
	}

	private Uri insertRawContact(Uri uri, ContentValues values, boolean sync) {
		check(uri, values, RAW_INSERT);
		ContentValues row = new ContentValues(values);
		checkAccount(row, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE);
		if (row.getAsString(RawContacts.ACCOUNT_TYPE) == null && localAccountType != null) {
			row.put(RawContacts.ACCOUNT_NAME, localAccountName);
			row.put(RawContacts.ACCOUNT_TYPE, localAccountType);
		}
		if (!sync) {
			row.put(RawContacts.DIRTY, 1);
		}
		row.put(RawContacts.CONTACT_ID, newContact());
		long id = db.insertOrThrow(T_RAW, null, row);
		insertedRaw.add(id);
		rawChanged(id, sync);
		return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
	}

	private Uri insertData(Uri uri, ContentValues values, boolean sync) {
		check(uri, values, DATA_INSERT);
		Long raw = values.getAsLong(Data.RAW_CONTACT_ID);
		String mimetype = values.getAsString(Data.MIMETYPE);
		if (raw == null || TextUtils.isEmpty(mimetype)) {
			throw new IllegalArgumentException("raw_contact_id and mimetype are required");
		}
		if (DatabaseUtils.queryNumEntries(db, T_RAW, "_id = ?", new String[] { String.valueOf(raw) }) == 0) {
			throw new IllegalArgumentException("No raw contact " + raw);
		}
		ContentValues row = new ContentValues(values);
		if (isSet(row, Data.IS_SUPER_PRIMARY)) {
			row.put(Data.IS_PRIMARY, 1);
		}
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
			completeName(row);
		}
		long id = db.insertOrThrow(T_DATA, null, row);
		rawChanged(raw, sync);
		return ContentUris.withAppendedId(Data.CONTENT_URI, id);
	}

	private Uri insertGroup(Uri uri, ContentValues values, boolean sync) {
		check(uri, values, GROUP_COLUMNS);
		ContentValues row = new ContentValues(values);
		checkAccount(row, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE);
		if (!sync) {
			row.put(Groups.DIRTY, 1);
		}
		long id = db.insertOrThrow(T_GROUPS, Groups.TITLE, row);
		changes = true;
		return ContentUris.withAppendedId(Groups.CONTENT_URI, id);
	}

	/** One row per account: an insert for an account that has one updates it. */
	private Uri insertSettings(Uri uri, ContentValues values) {
		check(uri, values, SETTINGS_COLUMNS);
		Selection account = accountSelection(values.getAsString(Settings.ACCOUNT_NAME),
				values.getAsString(Settings.ACCOUNT_TYPE));
		if (db.update(T_SETTINGS, values, account.where, account.args) == 0) {
			db.insertOrThrow(T_SETTINGS, Settings.ACCOUNT_NAME, values);
		}
		changes = true;
		long rowId = DatabaseUtils.longForQuery(db, "SELECT rowid FROM " + T_SETTINGS + " WHERE " + account.where,
				account.args);
		return ContentUris.withAppendedId(Settings.CONTENT_URI, rowId);
	}

	/** Row by row, so that a name row keeps its display name and its parts in step. */
	private int updateData(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean sync) {
		check(uri, values, DATA_UPDATE);
		Selection s = constrained(uri, selection, selectionArgs);
		List<long[]> rows = new ArrayList<>();
		List<Boolean> names = new ArrayList<>();
		Cursor c = db.query(V_DATA, new String[] { "_id", "raw_contact_id", "mimetype" }, s.where, s.args, null, null,
				null);
		try {
			while (c.moveToNext()) {
				rows.add(new long[] { c.getLong(0), c.getLong(1) });
				names.add(StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(2)));
			}
		} finally {
			c.close();
		}
		boolean newDisplayName = values.containsKey(StructuredName.DISPLAY_NAME);
		boolean newParts = false;
		for (String part : NAME_PARTS) {
			newParts |= values.containsKey(part);
		}
		for (int i = 0; i < rows.size(); i++) {
			String[] id = { String.valueOf(rows.get(i)[0]) };
			ContentValues row = new ContentValues(values);
			if (names.get(i) && newDisplayName != newParts) {
				// The side that was not written is made again from the side that was
				ContentValues name = currentName(id[0]);
				name.putAll(values);
				if (newDisplayName) {
					for (String part : NAME_PARTS) {
						name.putNull(part);
					}
				} else {
					name.putNull(StructuredName.DISPLAY_NAME);
				}
				completeName(name);
				row.putAll(name);
			}
			if (isSet(row, Data.IS_SUPER_PRIMARY)) {
				row.put(Data.IS_PRIMARY, 1);
			}
			db.update(T_DATA, row, "_id = ?", id);
			db.execSQL("UPDATE " + T_DATA + " SET data_version = data_version + 1 WHERE _id = ?", id);
			rawChanged(rows.get(i)[1], sync);
		}
		return rows.size();
	}

	/**
	 * Keep-together puts the two raw contacts' contacts into one, keep-separate takes the second raw
	 * contact out to a contact of its own, automatic forgets the exception.
	 */
	private int setAggregationException(Uri uri, ContentValues values) {
		check(uri, values, set(AggregationExceptions.TYPE, AggregationExceptions.RAW_CONTACT_ID1,
				AggregationExceptions.RAW_CONTACT_ID2));
		Integer type = values.getAsInteger(AggregationExceptions.TYPE);
		Long id1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
		Long id2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
		if (type == null || id1 == null || id2 == null) {
			throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
		}
		String[] pair = { String.valueOf(Math.min(id1, id2)), String.valueOf(Math.max(id1, id2)) };
		db.delete(T_AGG, "raw_contact_id1 = ? AND raw_contact_id2 = ?", pair);
		if (type != AggregationExceptions.TYPE_AUTOMATIC) {
			ContentValues row = new ContentValues();
			row.put(AggregationExceptions.TYPE, type);
			row.put(AggregationExceptions.RAW_CONTACT_ID1, pair[0]);
			row.put(AggregationExceptions.RAW_CONTACT_ID2, pair[1]);
			db.insertOrThrow(T_AGG, null, row);
		}
		Long contact1 = contactOf(id1);
		Long contact2 = contactOf(id2);
		if (contact1 != null && contact2 != null) {
			if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && !contact1.equals(contact2)) {
				ContentValues join = new ContentValues();
				join.put(RawContacts.CONTACT_ID, contact1);
				db.update(T_RAW, join, "contact_id = ?", new String[] { String.valueOf(contact2) });
			} else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE && contact1.equals(contact2)) {
				ContentValues split = new ContentValues();
				contact2 = newContact();
				split.put(RawContacts.CONTACT_ID, contact2);
				db.update(T_RAW, split, "_id = ?", new String[] { String.valueOf(id2) });
			}
			touchedContacts.add(contact1);
			touchedContacts.add(contact2);
			rawChanges = true;
		}
		changes = true;
		return 1;
	}

	/** A sync adapter removes raw contacts with their data; anyone else marks them deleted. */
	private int deleteRawContacts(Uri uri, String selection, String[] selectionArgs, boolean sync) {
		List<Long> ids = ids(T_RAW, constrained(uri, selection, selectionArgs));
		for (long id : ids) {
			String[] arg = { String.valueOf(id) };
			Long contact = contactOf(id);
			if (contact != null) {
				touchedContacts.add(contact);
			}
			if (sync) {
				db.delete(T_DATA, "raw_contact_id = ?", arg);
				db.delete(T_AGG, "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[] { arg[0], arg[0] });
				db.delete(T_RAW, "_id = ?", arg);
				changedRaw.remove(id);
				insertedRaw.remove(id);
				changes = rawChanges = true;
			} else {
				ContentValues row = new ContentValues();
				row.put(RawContacts.DELETED, 1);
				row.putNull(RawContacts.CONTACT_ID);
				db.update(T_RAW, row, "_id = ?", arg);
				rawChanged(id, false);
			}
		}
		return ids.size();
	}

	private int deleteData(Uri uri, String selection, String[] selectionArgs, boolean sync) {
		Selection s = constrained(uri, selection, selectionArgs);
		List<long[]> rows = new ArrayList<>();
		Cursor c = db.query(V_DATA, new String[] { "_id", "raw_contact_id" }, s.where, s.args, null, null, null);
		try {
			while (c.moveToNext()) {
				rows.add(new long[] { c.getLong(0), c.getLong(1) });
			}
		} finally {
			c.close();
		}
		for (long[] row : rows) {
			db.delete(T_DATA, "_id = ?", new String[] { String.valueOf(row[0]) });
			rawChanged(row[1], sync);
		}
		return rows.size();
	}

	/* ------------------------ transactions, versions, contacts ------------------------ */

	private void begin() {
		if (depth++ == 0) {
			db.beginTransaction();
		}
	}

	/**
	 * At the end of the outermost write: raises the version of each raw contact changed in it (not
	 * of those it inserted), brings the display names and the contacts up to date, commits and
	 * tells the observers.
	 */
	private void end(boolean ok) {
		if (--depth > 0) {
			return;
		}
		boolean notify = false;
		boolean raw = rawChanges;
		boolean syncToNetwork = !bySyncAdapterOnly;
		try {
			if (ok) {
				for (long id : changedRaw) {
					if (!insertedRaw.contains(id)) {
						db.execSQL("UPDATE " + T_RAW + " SET version = version + 1 WHERE _id = ?",
								new Object[] { id });
					}
					refreshRawContact(id);
				}
				for (long contact : touchedContacts) {
					refreshContact(contact);
				}
				db.setTransactionSuccessful();
				notify = changes;
			}
		} finally {
			db.endTransaction();
			changedRaw.clear();
			insertedRaw.clear();
			touchedContacts.clear();
			changes = rawChanges = false;
			bySyncAdapterOnly = true;
		}
		if (notify) {
			ContentResolver resolver = getContext().getContentResolver();
			resolver.notifyChange(ContactsContract.AUTHORITY_URI, null, syncToNetwork);
			if (raw) {
				// Robolectric's resolver does not pass a change on to observers of the paths below
				// the one notified, as the device does
				resolver.notifyChange(RawContacts.CONTENT_URI, null, syncToNetwork);
			}
		}
	}

	/** Notes a change to the raw contact or its data; without a sync adapter it becomes dirty. */
	private void rawChanged(long id, boolean sync) {
		changedRaw.add(id);
		changes = rawChanges = true;
		if (!sync) {
			db.execSQL("UPDATE " + T_RAW + " SET dirty = 1 WHERE _id = ?", new Object[] { id });
		}
	}

	private long newContact() {
		ContentValues row = new ContentValues();
		row.putNull(Contacts.DISPLAY_NAME);
		return db.insertOrThrow(T_CONTACTS, null, row);
	}

	/** The contact of a raw contact, or null when it has none (deleted, or not there). */
	private Long contactOf(long rawId) {
		Cursor c = db.query(T_RAW, new String[] { RawContacts.CONTACT_ID }, "_id = ?",
				new String[] { String.valueOf(rawId) }, null, null, null);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The raw contact's display name: its name, else its organization, else a phone number, else an
	 * e-mail address.
	 */
	private void refreshRawContact(long id) {
		Long contact = contactOf(id);
		if (contact != null) {
			touchedContacts.add(contact);
		}
		String[] arg = { String.valueOf(id) };
		String name = null;
		int source = DisplayNameSources.UNDEFINED;
		Cursor c = db.query(T_DATA, new String[] { Data.MIMETYPE, "data1", "data4" }, "raw_contact_id = ?", arg, null,
				null, "_id");
		try {
			while (c.moveToNext()) {
				String mimetype = c.getString(0);
				String value = c.getString(1);
				int kind = DisplayNameSources.UNDEFINED;
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					kind = DisplayNameSources.STRUCTURED_NAME;
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					kind = DisplayNameSources.ORGANIZATION;
					if (TextUtils.isEmpty(value)) {
						value = c.getString(2);
					}
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					kind = DisplayNameSources.PHONE;
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					kind = DisplayNameSources.EMAIL;
				}
				if (kind > source && !TextUtils.isEmpty(value)) {
					name = value;
					source = kind;
				}
			}
		} finally {
			c.close();
		}
		ContentValues row = new ContentValues();
		row.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
		row.put(RawContacts.DISPLAY_NAME_SOURCE, source);
		db.update(T_RAW, row, "_id = ?", arg);
	}

	/**
	 * Takes its name from its raw contact with the best display name, its photo from the first
	 * (super primary first) photo of its raw contacts; a contact left with no raw contact goes.
	 */
	private void refreshContact(long id) {
		String[] arg = { String.valueOf(id) };
		Cursor c = db.query(T_RAW, new String[] { "_id", RawContacts.DISPLAY_NAME_PRIMARY }, "contact_id = ? AND deleted = 0",
				arg, null, null, "display_name_source DESC, _id");
		ContentValues row = new ContentValues();
		try {
			if (!c.moveToFirst()) {
				db.delete(T_CONTACTS, "_id = ?", arg);
				return;
			}
			row.put("name_raw_contact_id", c.getLong(0));
			row.put(Contacts.DISPLAY_NAME, c.getString(1));
		} finally {
			c.close();
		}
		String ofContact = " FROM " + T_DATA + " JOIN " + T_RAW + " ON raw_contacts._id = data.raw_contact_id"
				+ " WHERE raw_contacts.contact_id = ? AND raw_contacts.deleted = 0 AND data.mimetype = ?";
		row.put(Contacts.HAS_PHONE_NUMBER, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) > 0" + ofContact,
				new String[] { arg[0], Phone.CONTENT_ITEM_TYPE }));
		c = db.rawQuery("SELECT data._id" + ofContact + " ORDER BY data.is_super_primary DESC, data._id LIMIT 1",
				new String[] { arg[0], Photo.CONTENT_ITEM_TYPE });
		try {
			if (c.moveToFirst()) {
				row.put(Contacts.PHOTO_ID, c.getLong(0));
			} else {
				row.putNull(Contacts.PHOTO_ID);
			}
		} finally {
			c.close();
		}
		db.update(T_CONTACTS, row, "_id = ?", arg);
	}

	/* ------------------------ names ------------------------ */

	private ContentValues currentName(String dataId) {
		ContentValues name = new ContentValues();
		Cursor c = db.query(T_DATA, null, "_id = ?", new String[] { dataId }, null, null, null);
		try {
			if (c.moveToFirst()) {
				name.put(StructuredName.DISPLAY_NAME, c.getString(c.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME)));
				for (String part : NAME_PARTS) {
					name.put(part, c.getString(c.getColumnIndexOrThrow(part)));
				}
			}
		} finally {
			c.close();
		}
		return name;
	}

	/**
	 * Makes the display name from the parts ("prefix given middle family, suffix") when it is
	 * empty, or the given, middle and family names from the display name (first word, the words
	 * between, last word) when all parts are empty.
	 */
	private static void completeName(ContentValues name) {
		String display = name.getAsString(StructuredName.DISPLAY_NAME);
		boolean noParts = true;
		for (String part : NAME_PARTS) {
			noParts &= TextUtils.isEmpty(trim(name.getAsString(part)));
		}
		if (TextUtils.isEmpty(trim(display)) && !noParts) {
			StringBuilder made = new StringBuilder();
			for (int i = 0; i < NAME_PARTS.length - 1; i++) {
				String part = trim(name.getAsString(NAME_PARTS[i]));
				if (!TextUtils.isEmpty(part)) {
					made.append(made.length() > 0 ? " " : "").append(part);
				}
			}
			String suffix = trim(name.getAsString(StructuredName.SUFFIX));
			if (!TextUtils.isEmpty(suffix)) {
				made.append(made.length() > 0 ? ", " : "").append(suffix);
			}
			name.put(StructuredName.DISPLAY_NAME, made.toString());
		} else if (!TextUtils.isEmpty(trim(display)) && noParts) {
			String[] words = display.trim().split("\\s+");
			name.put(StructuredName.GIVEN_NAME, words[0]);
			if (words.length > 1) {
				name.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
			}
			if (words.length > 2) {
				name.put(StructuredName.MIDDLE_NAME, TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
			}
		}
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/* ------------------------ helpers ------------------------ */

	private static int match(Uri uri) {
		return MATCHER.match(uri);
	}

	private static boolean isSyncAdapter(Uri uri) {
		return "true".equalsIgnoreCase(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	private static boolean isSet(ContentValues values, String column) {
		Integer v = values.getAsInteger(column);
		return v != null && v != 0;
	}

	private static Set<String> set(String... columns) {
		Set<String> s = new HashSet<>();
		for (String c : columns) {
			s.add(c);
		}
		return s;
	}

	/** Refuses a column the table does not let a caller write, as the device's provider does. */
	private static void check(Uri uri, ContentValues values, Set<String> allowed) {
		for (String column : values.keySet()) {
			if (!allowed.contains(column)) {
				throw new IllegalArgumentException("Invalid column " + column + " for " + uri);
			}
		}
	}

	/** Both an account name and type, or neither (an empty one counts as none). */
	private static void checkAccount(ContentValues row, String nameColumn, String typeColumn) {
		boolean noName = TextUtils.isEmpty(row.getAsString(nameColumn));
		boolean noType = TextUtils.isEmpty(row.getAsString(typeColumn));
		if (noName != noType) {
			throw new IllegalArgumentException("Must specify both or neither of " + nameColumn + " and " + typeColumn);
		}
		if (noName) {
			row.putNull(nameColumn);
			row.putNull(typeColumn);
		}
	}

	private static Selection accountSelection(String name, String type) {
		List<String> args = new ArrayList<>();
		String where = (name == null ? "account_name IS NULL" : "account_name = ?") + " AND "
				+ (type == null ? "account_type IS NULL" : "account_type = ?");
		if (name != null) {
			args.add(name);
		}
		if (type != null) {
			args.add(type);
		}
		return new Selection(where, args.toArray(new String[0]));
	}

	/** The caller's selection, narrowed to the row or the data kind that the URI names. */
	private static Selection constrained(Uri uri, String selection, String[] selectionArgs) {
		switch (match(uri)) {
			case RAW_CONTACTS_ID:
			case DATA_ID:
				return new Selection("_id = ?", uri.getLastPathSegment(), selection, selectionArgs);
			default:
				return new Selection(null, selection, selectionArgs);
		}
	}

	private List<Long> ids(String table, Selection s) {
		List<Long> ids = new ArrayList<>();
		Cursor c = db.query(table, new String[] { "_id" }, s.where, s.args, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** A where clause with its arguments. */
	private static class Selection {
		final String where;
		final String[] args;

		Selection(String where, String[] args) {
			this.where = where;
			this.args = args;
		}

		/** constraint (with its one argument, if any) AND (selection). */
		Selection(String constraint, String constraintArg, String selection, String[] selectionArgs) {
			List<String> all = new ArrayList<>();
			if (constraintArg != null) {
				all.add(constraintArg);
			}
			if (selectionArgs != null) {
				for (String a : selectionArgs) {
					all.add(a);
				}
			}
			if (constraint == null) {
				where = TextUtils.isEmpty(selection) ? null : selection;
			} else {
				where = TextUtils.isEmpty(selection) ? constraint : constraint + " AND (" + selection + ")";
			}
			args = all.isEmpty() ? null : all.toArray(new String[0]);
		}

		Selection(String constraint, String selection, String[] selectionArgs) {
			this(constraint, null, selection, selectionArgs);
		}
	}
}
