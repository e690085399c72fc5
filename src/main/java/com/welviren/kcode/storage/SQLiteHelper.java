/*
 * Stores contacts, a single personal profile, an outgoing message queue, kcode settings, groups,
 * notifications and extra account links in one SQLite database, all reached through one cached
 * writable connection from getDB. onCreate builds the full schema for a new install, while
 * onUpgrade brings an older file forward by comparing the stored version with the requested one.
 * The readers (loadProfile, getContact, getContactWeb, getMyContacts) query a parent row, then run
 * one query per child table matched on profile_id and assemble an LxCard from the results. The
 * writers replace the parent row first, take the row id it returns, and only then write the child
 * rows through SQLiteOperations, so every child row carries the final parent id. Smaller helpers
 * keep version counters, raw contact ids, queue rows and account_table rows that the change checks
 * in this class compare against.
 */
package com.welviren.kcode.storage;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract;
import android.util.Log;

import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.InfoAccount;
import com.welviren.kcode.classes.ItemClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.MessageClass;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the table names and SQL statements for the KylookDB database, and keeps one writable
 * connection shared through getDB.
 *
 * Gestor de la base de datos
 *
 * Manage query for all tables used for contacts
 *
 * Reads and writes contacts, their child tables, the message queue, kcode settings and extra
 * accounts in one SQLite database.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Index name used by KCODE_INDEX_CREATE for lookups by kcode in the visibility table.
	 */
	public static final String KCODE_INDEX = "kcode_index";

	/* ------------------------ TABLES ------------------------ */
	/** Prefijo para las tablas relacionadas con mis contactos */
	public static final String MY_CONTACTS_PREFIX = "contacts_";
	/** Prefijo para las tablas relacionadas con mi perfil */
	public static final String MY_PROFILE_PREFIX = "my_profile_";

	/** Perfil personal */
	public static final String MY_PROFILE_TABLE_NAME = MY_PROFILE_PREFIX
			+ "table";
	/**
	 * Every profile child table links its rows to the profile row through a profile_id column. The
	 * part after the prefix equals one of the TABLE_* suffixes below, which addNewItems and
	 * removeItems join back onto the prefix to name the real table.
	 */
	public static final String MY_PROFILE_TABLE_PHONES = MY_PROFILE_PREFIX
			+ "table_phones";
	public static final String MY_PROFILE_TABLE_ADDRESS = MY_PROFILE_PREFIX
			+ "table_address";
	public static final String MY_PROFILE_TABLE_EMAILS = MY_PROFILE_PREFIX
			+ "table_emails";
	public static final String MY_PROFILE_TABLE_URLS = MY_PROFILE_PREFIX
			+ "table_urls";
	public static final String MY_PROFILE_TABLE_ORGS = MY_PROFILE_PREFIX
			+ "table_orgs";
	public static final String MY_PROFILE_TABLE_OTHERS = MY_PROFILE_PREFIX
			+ "table_others";
	public static final String MY_PROFILE_TABLE_EVENTS = MY_PROFILE_PREFIX
			+ "table_events";
	/** Relaciones del perfil personal */
	public static final String MY_PROFILE_TABLE_RELATIONS = MY_PROFILE_PREFIX
			+ "table_relations";

	/** Tabla de agenda de contactos */
	public static final String CONTACTS_TABLE_NAME = MY_CONTACTS_PREFIX
			+ "table";
	/**
	 * The contact child tables mirror the profile ones column for column. Their rows point at
	 * contacts_table._id through profile_id, which is the key every reader in this class filters
	 * on.
	 */
	public static final String CONTACTS_TABLE_PHONES = MY_CONTACTS_PREFIX
			+ "table_phones";
	public static final String CONTACTS_TABLE_ADDRESS = MY_CONTACTS_PREFIX
			+ "table_address";
	public static final String CONTACTS_TABLE_EMAILS = MY_CONTACTS_PREFIX
			+ "table_emails";
	public static final String CONTACTS_TABLE_URLS = MY_CONTACTS_PREFIX
			+ "table_urls";
	public static final String CONTACTS_TABLE_ORGS = MY_CONTACTS_PREFIX
			+ "table_orgs";
	public static final String CONTACTS_TABLE_OTHERS = MY_CONTACTS_PREFIX
			+ "table_others";
	public static final String CONTACTS_TABLE_EVENTS = MY_CONTACTS_PREFIX
			+ "table_events";
	public static final String CONTACTS_TABLE_RELATIONS = MY_CONTACTS_PREFIX
			+ "table_relations";

	/** Tabla de extras relacionadas con las cuentas */
	public static final String ACCOUNT_EXTRA_TABLE_NAME = "account_table";

	/** Tabla de cola de mensajes */
	public static final String QUEUE_TABLE = "queue_table";

	/** Tabla de Kcode */
	public static final String KCODE_TABLE = "kcode_table";

	/** Tabla de Kcode_visibility */
	public static final String KCODE_VISIBILITY_TABLE = "kcode_visibility_table";

	/** Tabla de Groups */
	public static final String GROUP_TABLE = "group_table_v2";

	/** Tabla de Group Members */
	public static final String GROUP_MEMBERS_TABLE = "group_members_table";

	/** Tabla de Notifications */
	public static final String NOTIFICATION_TABLE = "notification_table";

	/** Tabla obsoleta de Group */
	public static final String GROUP_TABLE_OLD = "group_table";

	/* ------------------- TABLE CREATIONS ------------------- */
	// COLA DE PKT's
	public static final String QUEUE_TABLE_CREATE = "CREATE TABLE "
			+ QUEUE_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"cod_op\" INTEGER NOT NULL,"
			+ " \"idDisp\" INTEGER, \"idWeb\" VARCHAR, \"xml\" TEXT)";

	// TABLA DE KCODES
	public static final String KCODE_TABLE_CREATE = "CREATE TABLE "
			+ KCODE_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"kcode\" VARCHAR NOT NULL,"
			+ " \"title\" INTEGER, \"note\" INTEGER, \"role\" INTEGER,"
			+ " \"bday\" INTEGER, \"image\" INTEGER,"
			+ " \"comment\" INTEGER, \"active\" INTEGER)";

	// TABLA DE VISIBILIDAD DE KCODES
	public static final String KCODE_VISIBILITY_TABLE_CREATE = "CREATE TABLE "
			+ KCODE_VISIBILITY_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"kcode\" VARCHAR,"
			+ " \"type\" VARCHAR, \"idrow\" INTEGER, \"value\" INTEGER)";

	// TABLA HISTORICO DE NOTIFICACIONES
	public static final String NOTIFICATION_TABLE_CREATE = "CREATE TABLE "
			+ NOTIFICATION_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"not_type\" VARCHAR NOT NULL,"
			+ " \"created_at\" INTEGER,  \"status\" INTEGER, \"flag\" INTEGER,"
			+ " \"title\" VARCHAR, \"message\" TEXT)";

	// TABLA DE GRUPOS
	public static final String GROUP_TABLE_CREATE_OLD = "CREATE TABLE group_table (\"_id\" INTEGER PRIMARY KEY NOT NULL , \"name\" VARCHAR)";
	/**
	 * idWeb holds the _id a group had in the old group_table after MIGRATE_TABLE_GROUPS copies it
	 * across; groups inserted without a value get 0.
	 */
	public static final String GROUP_TABLE_CREATE = "CREATE TABLE "
			+ GROUP_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"idWeb\" INTEGER DEFAULT 0, \"name\" VARCHAR)";

	// TABLA DE GROUP - MEMBERS
	public static final String GROUP_MEMBERS_TABLE_CREATE = "CREATE TABLE "
			+ GROUP_MEMBERS_TABLE
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"idGroup\" INTEGER, \"idMember\" INTEGER)";

	// TABLA DE EXTRA CUENTAS
	public static final String ACCOUNT_EXTRA_TABLE_CREATE = "CREATE TABLE "
			+ ACCOUNT_EXTRA_TABLE_NAME
			+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
			+ " \"idMember\" INTEGER, \"accountName\" VARCHAR,"
			+ " \"accountType\" VARCHAR, \"accountRawId\" INTEGER,"
			+ " \"accountContactVersion\" INTEGER, "
			+ "FOREIGN KEY (\"idMember\") REFERENCES " + CONTACTS_TABLE_NAME
			+ " (\"_id\") ON DELETE CASCADE, UNIQUE (accountRawId))";

	/**
	 * IF EXISTS keeps the drop from failing on a database that no longer has, or never had, the
	 * old group table.
	 */
	public static final String GROUP_TABLE_OLD_DELETE = "DROP TABLE IF EXISTS "
			+ GROUP_TABLE_OLD;

	/**
	 * DEFAULT 1 gives every existing contact toNative = 1 when the column is added, so
	 * getMyContacts(true) still returns those rows after the upgrade.
	 */
	public static final String CONTACTS_TABLE_NAME_TONATIVE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"toNative\" INTEGER DEFAULT 1";
	
	// Almacenamos los grupos en la nueva tabla de grupos
	public static final String MIGRATE_TABLE_GROUPS = "INSERT INTO "
			+ GROUP_TABLE + " (idWeb, name) SELECT _id, name FROM "
			+ GROUP_TABLE_OLD;

	/**
	 * Correlated subquery: inside it, idGroup can only refer to the outer group_members_table row,
	 * because group_table_v2 has no such column. It must run after MIGRATE_TABLE_GROUPS. Example:
	 * old group 12 copied into group_table_v2 as _id 1 with idWeb 12 turns every member row with
	 * idGroup 12 into idGroup 1. A member whose old group was not copied gets NULL, since the
	 * subquery finds no row.
	 */
	public static final String GROUP_MEMBERS_TABLE_UPDATE = "UPDATE "
			+ GROUP_MEMBERS_TABLE
			+ " SET idGroup = (SELECT _id FROM group_table_v2 "
			+ "WHERE idWeb = idGroup" + ")";

	/**
	 * Builds a plain, non-unique index, so several visibility rows may share one kcode, as
	 * getKCodeVisibility expects when it reads them all.
	 */
	public static final String KCODE_INDEX_CREATE = "CREATE INDEX " + KCODE_INDEX + " ON "
			+ KCODE_VISIBILITY_TABLE + "(kcode);";

	// NUEVOS CAMPOS DE CUENTA EN LA TABLA DE CONTACTOS
	public static final String ADD_ACCOUNTNAME_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"accountName\" VARCHAR";
	/**
	 * These ALTER statements add the same account columns that onUpgrade adds to a version 1
	 * database; onCreate already declares them in contacts_table.
	 */
	public static final String ADD_ACCOUNTTYPE_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"accountType\" VARCHAR";
	public static final String ADD_ACCOUNTID_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"accountRawId\" INTEGER";
	public static final String ADD_ACCOUNTVERSION_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME
			+ " ADD COLUMN \"accountContactVersion\" INTEGER";
	public static final String ADD_NUMBERSACCOUNTS_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"numberAccounts\" INTEGER";

	/**
	 * Suffixes stored in item and remove records. Joined to MY_CONTACTS_PREFIX or
	 * MY_PROFILE_PREFIX they give the real table, for example "contacts_" + "table_phones" gives
	 * contacts_table_phones.
	 */
	public static final String TABLE_PHONES = "table_phones";
	public static final String TABLE_ADDRESS = "table_address";
	public static final String TABLE_EMAILS = "table_emails";
	public static final String TABLE_URLS = "table_urls";
	public static final String TABLE_ORGS = "table_orgs";
	public static final String TABLE_OTHERS = "table_others";
	public static final String TABLE_EVENTS = "table_events";
	public static final String TABLE_RELATIONS = "table_relations";

	/** Nueva columna gps en las direcciones de contactos */
	public static final String ADDRESS_TABLE_ADD_GPS = "ALTER TABLE "
			+ CONTACTS_TABLE_ADDRESS + " ADD COLUMN \"gps\" STRING DEFAULT ''";

	/**
	 * Used directly by testGpsColumn and addGpsColumn. Other methods go
	 * through getDB.
	 */
	private SQLiteDatabase database;

	/**
	 * Passes schema version 8 to SQLiteOpenHelper, which calls onCreate when the database file
	 * does not exist yet and onUpgrade when the file records a lower version. Raising this number
	 * requires a matching step in onUpgrade.
	 */
	public SQLiteHelper(Context context) {
		// The null argument selects the default cursor factory.
		super(context, "KylookDB", null, 8);
	}

	/**
	 * Retorna la instancia de la base de datos. Si todavia no existe, la abre
	 * en modo escritura.
	 */
	public SQLiteDatabase getDB() {
		// The connection is opened once and then reused, so every method that goes through getDB
		// shares the same SQLiteDatabase instance and sees writes made by the others at once.
		if (this.database == null) {
			this.database = this.getWritableDatabase();
		}
		// Callers pass this instance on to SQLiteOperations, so child rows are written through the
		// same connection.
		return this.database;
	}

	/**
	 * Cierra la conexion a la base de datos
	 */
	public void closeDatabase() {
		/** Al final, cerramos la BD */
		this.database.close();
	}

	/*------------------------------------*/
	/*--------- MODEL QUERIES ------------*/
	/*------------------------------------*/
	@Override
	public void onCreate(SQLiteDatabase p_db) {
		/** PERFIL PERSONAL ABOUT TABLES QUERIES */
		// PERFIL PERSONAL
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_NAME
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"idDisp\" INTEGER, \"idWeb\" VARCHAR,"
				+ "\"contactVersion\" VARCHAR, \"kylookId\" VARCHAR, \"prefix\" VARCHAR,"
				+ " \"name\" VARCHAR, \"secondName\" VARCHAR, \"familyName\" VARCHAR,"
				+ " \"sufix\" VARCHAR, \"nameExt\" VARCHAR, \"nickname\" VARCHAR, \"title\" VARCHAR,"
				+ " \"note\" VARCHAR, \"role\" VARCHAR, \"bday\" INTEGER, \"image\" INTEGER)");
		// PERFIL PERSONAL - EMAILS
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_EMAILS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ "\"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// PERFIL PERSONAL - URLS
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_URLS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// PERFIL PERSONAL - ORGs
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_ORGS
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"profile_id\" INTEGER NOT NULL, "
				+ "\"organization\" VARCHAR, \"job\" VARCHAR)");
		// PERFIL PERSONAL - PHONES
		p_db.execSQL("CREATE TABLE "
				+ MY_PROFILE_TABLE_PHONES
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,"
				+ " \"profile_id\" INTEGER NOT NULL, \"place\" VARCHAR, \"type\" VARCHAR,"
				+ " \"value\" VARCHAR, \"label\" VARCHAR)");
		// PERFIL PERSONAL - OTHERs
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_OTHERS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// PERFIL PERSONAL - ADRESSES
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_ADDRESS
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"apCorreos\" VARCHAR, \"dirExt\" VARCHAR, "
				+ " \"dir\" VARCHAR, \"loc\" VARCHAR, \"region\" VARCHAR, \"cp\" VARCHAR, \"country\" VARCHAR, \"label\" VARCHAR, \"gps\" VARCHAR)");
		// PERFIL PERSONAL - EVENTOS
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_EVENTS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" INTEGER, \"label\" VARCHAR)");
		// PERFIL PERSONAL - RELACIONES
		p_db.execSQL("CREATE  TABLE "
				+ MY_PROFILE_TABLE_RELATIONS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");

		/** MY CONTACTS TABLES QUERIES */
		// TABLA DE CONTACTOS
		p_db.execSQL("CREATE  TABLE "
				+ CONTACTS_TABLE_NAME
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"idDisp\" INTEGER ,"
				+ "\"idRawContact\" INTEGER, "
				+ "\"idWeb\" VARCHAR,  "
				+ "\"contactVersion\" VARCHAR, \"version\" VARCHAR, \"kylookId\" VARCHAR,"
				+ " \"prefix\" VARCHAR, \"name\" VARCHAR, \"secondName\" VARCHAR, \"familyName\" VARCHAR,"
				+ " \"sufix\" VARCHAR, \"nameExt\" VARCHAR, \"nickname\" VARCHAR, \"title\" VARCHAR,"
				+ " \"note\" VARCHAR, \"role\" VARCHAR, \"bday\" INTEGER, \"image\" INTEGER,"
				+ " \"accountName\" VARCHAR, \"accountType\" VARCHAR,"
				+ " \"accountRawId\" INTEGER, \"accountContactVersion\" VARCHAR, \"numberAccounts\" INTEGER, "
				+ "\"toNative\" INTEGER)");
		// TABLA DE CONTACTOS - EMAILS
		p_db.execSQL("CREATE  TABLE "
				+ CONTACTS_TABLE_EMAILS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// TABLA DE CONTACTOS - URLS
		p_db.execSQL("CREATE  TABLE "
				+ CONTACTS_TABLE_URLS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// TABLA DE CONTACTOS - ORGs
		p_db.execSQL("CREATE  TABLE "
				+ CONTACTS_TABLE_ORGS
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"organization\" VARCHAR, \"job\" VARCHAR)");
		// TABLA DE CONTACTOS - PHONES
		p_db.execSQL("CREATE TABLE "
				+ CONTACTS_TABLE_PHONES
				+ " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"place\" VARCHAR, \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// TABLA DE CONTACTOS - OTHERS
		p_db.execSQL("CREATE TABLE "
				+ CONTACTS_TABLE_OTHERS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ "  \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");
		// TABLA DE CONTACTOS - ADRESSES
		p_db.execSQL("CREATE TABLE "
				+ CONTACTS_TABLE_ADDRESS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ " \"type\" VARCHAR, \"apCorreos\" VARCHAR, \"dirExt\" VARCHAR, \"dir\" VARCHAR,"
				+ " \"loc\" VARCHAR, \"region\" VARCHAR, \"cp\" VARCHAR,"
				+ " \"country\" VARCHAR " + ", \"label\" VARCHAR, \"gps\" VARCHAR)");
		// TABLA DE CONTACTOS - EVENTOS
		p_db.execSQL("CREATE TABLE "
				+ CONTACTS_TABLE_EVENTS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ "  \"type\" VARCHAR, \"value\" INTEGER, \"label\" VARCHAR)");
		// TABLA DE CONTACTOS - RELACIONES
		p_db.execSQL("CREATE TABLE "
				+ CONTACTS_TABLE_RELATIONS
				+ " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"profile_id\" INTEGER NOT NULL,"
				+ "  \"type\" VARCHAR, \"value\" VARCHAR, \"label\" VARCHAR)");

		// The remaining tables come from the CREATE constants of this class. contacts_table above
		// already carries the account columns and toNative, which onUpgrade has to add with ALTER
		// to older files.
		p_db.execSQL(QUEUE_TABLE_CREATE);
		p_db.execSQL(KCODE_TABLE_CREATE);
		p_db.execSQL(KCODE_VISIBILITY_TABLE_CREATE);

		// A new install gets group_table_v2 directly and never has the old group_table, so no
		// migration step is needed here.
		p_db.execSQL(GROUP_TABLE_CREATE);
		p_db.execSQL(GROUP_MEMBERS_TABLE_CREATE);

		// account_table declares idMember as a foreign key to contacts_table with ON DELETE
		// CASCADE and makes accountRawId unique. A second insert with the same raw id therefore
		// fails, and addContactExtraAccount reports that failure as false.
		p_db.execSQL(ACCOUNT_EXTRA_TABLE_CREATE);

		// notification_table requires not_type. created_at, status and flag are plain INTEGER
		// columns with no default.
		p_db.execSQL(NOTIFICATION_TABLE_CREATE);
		
		/** Tabla QueueSENDED */
		p_db.execSQL("CREATE  TABLE QueueSENDEDTable (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"idPacket\" VARCHAR, \"peticion\" VARCHAR, \"date\" INTEGER, \t\t\"count\" INTEGER DEFAULT 0, UNIQUE (idPacket) ON CONFLICT REPLACE)");
		// UNIQUE (idPacket) ON CONFLICT REPLACE means a new row with an existing idPacket replaces
		// the old row instead of failing. The two indexes cover lookups by idPacket and by date.
		p_db.execSQL("CREATE INDEX idx_queue_sended_idPacket ON QueueSENDEDTable(idPacket)");
		p_db.execSQL("CREATE INDEX idx_queue_sended_date ON QueueSENDEDTable(date)");

		/** Tabla BatchOperation */
		p_db.execSQL("CREATE  TABLE BatchOperationTable (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"idBatchOperation\" INTEGER UNIQUE, \"peticion\" VARCHAR, \"date\" INTEGER)");
	}

    /**
     * Branches on the exact stored version for versions 1 to 4, and inside each branch runs every
     * step whose target is below newVersion. The steps for versions 6, 7 and 8 use range checks,
     * so they run for any older file. Example: a version 2 file opened as version 8 adds the count
     * column, creates BatchOperationTable, the events and relations tables and group_table_v2,
     * then adds gps and toNative and creates notification_table. A stored version 5 matches no
     * branch and gets only the range-checked steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 file lacks the account columns, account_table and QueueSENDEDTable.
        // QueueSENDEDTable is created here already holding the count column, which is why this
        // branch has no separate step for version 3.
        if (oldVersion == 1) {
            // The five ALTER statements must run before account_table is created only for
            // consistency of the contact rows; account_table refers to contacts_table._id, which
            // exists from version 1.
            if (newVersion > 1) {
                db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"accountName\" VARCHAR");
                db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"accountType\" VARCHAR");
                db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"accountRawId\" INTEGER");
                db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"accountContactVersion\" INTEGER");
                db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"numberAccounts\" INTEGER");
                /****WITH FOREIGN KEY*******/
                db.execSQL("CREATE TABLE account_table"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idMember\" INTEGER, "
                        + "\"accountName\" VARCHAR, "
                        + "\"accountType\" VARCHAR, "
                        + "\"accountRawId\" INTEGER, "
                        + "\"accountContactVersion\" INTEGER, "
                        + "FOREIGN KEY (\"idMember\") REFERENCES contacts_table (\"_id\") ON DELETE CASCADE, "
                        + "UNIQUE (accountRawId))");

                // Same definition as in onCreate, including ON CONFLICT REPLACE on idPacket, so
                // upgraded and new installs behave alike when a packet id repeats.
                db.execSQL("CREATE  TABLE QueueSENDEDTable"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idPacket\" VARCHAR, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER, "
                        + "\t\t\"count\" INTEGER DEFAULT 0, "
                        + "UNIQUE (idPacket) ON CONFLICT REPLACE)");

                // INDEX definition
                db.execSQL("CREATE INDEX idx_queue_sended_idPacket ON QueueSENDEDTable(idPacket)");

                // Second index, on date, matching the one onCreate builds.
                db.execSQL("CREATE INDEX idx_queue_sended_date ON QueueSENDEDTable(date)");
            }
            // The branches are exclusive else-if blocks with no fall-through, so each branch
            // repeats every later step it needs, such as this BatchOperationTable creation.
            if (newVersion > 3) {
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
            // This step creates the events and relations tables for both profile and contacts,
            // then moves the groups to the new table.
            if (newVersion > 4) {
                // Same columns as the onCreate definition; value is INTEGER because loadProfile
                // and the contact readers read it as milliseconds for a Date.
                db.execSQL("CREATE  TABLE my_profile_table_events"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE  TABLE my_profile_table_relations"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_events"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                // The group steps must run in this order: create group_table_v2, copy the old rows
                // keeping each old _id in idWeb, remap group_members_table through idWeb, and only
                // then drop group_table, since the remap reads the copied idWeb values.
                db.execSQL("CREATE TABLE group_table_v2" + " "
                        + "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idWeb\" INTEGER DEFAULT 0, "
                        + "\"name\" VARCHAR)");
                // Copy the information from old group table to group table version 2
                db.execSQL("INSERT INTO group_table_v2 (idWeb, name) SELECT _id"
                        + ", "
                        + "name"
                        + " FROM group_table");
                // Update the group ID to the new scheme of IDs.
                db.execSQL("UPDATE group_members_table SET idGroup = (SELECT _id FROM group_table_v2 WHERE idWeb"
                        + " = idGroup)");
                // Remove the old group table
                db.execSQL("DROP TABLE IF EXISTS group_table");
            }
        } else if (oldVersion == 2) {
            // Version 2 already has QueueSENDEDTable but without count; DEFAULT 0 fills the
            // existing rows.
            if (newVersion > 2) {
                db.execSQL("ALTER TABLE QueueSENDEDTable ADD COLUMN \"count\" INTEGER DEFAULT 0");
            }
            // From here on this branch repeats the version 3, 4 and 5 steps of the version 1
            // branch.
            if (newVersion > 3) {
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
            // Creates the same four child tables and runs the same group migration as the version
            // 1 branch.
            if (newVersion > 4) {
                db.execSQL("CREATE  TABLE my_profile_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE  TABLE my_profile_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE group_table_v2" + " "
                        + "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idWeb\" INTEGER DEFAULT 0, "
                        + "\"name\" VARCHAR)");
                // Copy the information from old group table to group table version 2
                db.execSQL("INSERT INTO group_table_v2 (idWeb, name) SELECT _id"
                        + ", "
                        + "name"
                        + " FROM group_table");
                // Update the group ID to the new scheme of IDs.
                db.execSQL("UPDATE group_members_table SET idGroup = (SELECT _id FROM group_table_v2 WHERE idWeb"
                        + " = idGroup)");
                // Remove the old group table
                db.execSQL("DROP TABLE IF EXISTS group_table");
            }

        } else if (oldVersion == 3) {
            // A version 3 file only needs BatchOperationTable and the version 5 tables.
            if (newVersion > 3) {
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
            // The four child tables and the group copy for a version 3 file.
            if (newVersion > 4) {
                db.execSQL("CREATE  TABLE my_profile_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE  TABLE my_profile_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE group_table_v2" + " "
                        + "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idWeb\" INTEGER DEFAULT 0, "
                        + "\"name\" VARCHAR)");
                // Copy the information from old group table to group table version 2
                db.execSQL("INSERT INTO group_table_v2 (idWeb, name) SELECT _id"
                        + ", "
                        + "name"
                        + " FROM group_table");
                // Update the group ID to the new scheme of IDs.
                db.execSQL("UPDATE group_members_table SET idGroup = (SELECT _id FROM group_table_v2 WHERE idWeb"
                        + " = idGroup)");
            }
        } else if (oldVersion == 4) {
            // A version 4 file only needs the version 5 step.
            if (newVersion > 4) {
                db.execSQL("CREATE  TABLE my_profile_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE  TABLE my_profile_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + "\"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_events" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" INTEGER, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE contacts_table_relations" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + "\"profile_id\" INTEGER NOT NULL, "
                        + " \"type\" VARCHAR, "
                        + "\"value\" VARCHAR, "
                        + "\"label\" VARCHAR)");

                db.execSQL("CREATE TABLE group_table_v2" + " "
                        + "(\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idWeb\" INTEGER DEFAULT 0, "
                        + "\"name\" VARCHAR)");
                // Copy the information from old group table to group table version 2
                db.execSQL("INSERT INTO group_table_v2 (idWeb, name) SELECT _id"
                        + ", "
                        + "name"
                        + " FROM group_table");
                // Update the group ID to the new scheme of IDs.
                db.execSQL("UPDATE group_members_table SET idGroup = (SELECT _id FROM group_table_v2 WHERE idWeb"
                        + " = idGroup)");
                // Remove the old group table
                db.execSQL("DROP TABLE IF EXISTS group_table");
            }
        }
        // These range checks run after whichever branch above applied, so a file at any version up
        // to 5 gets the gps column once. ALTER ADD COLUMN fails on an existing column, and
        // onCreate already declares gps, which is why a new install must never reach this step.
        if (oldVersion < 6 && newVersion > 5) {
            // DEFAULT '' fills existing addresses with an empty string rather than NULL.
            db.execSQL("ALTER TABLE contacts_table_address ADD COLUMN \"gps\" STRING DEFAULT ''");
            Log.d("KYLOOK", "Upgrade address_table gps column OK.");
        }
        // Version 7 adds toNative; DEFAULT 1 marks every existing contact as toNative = 1.
        if (oldVersion < 7 && newVersion > 6) {
            db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"toNative\" INTEGER DEFAULT 1");
            Log.d("KYLOOK", "Upgrade contacts table for toNative support OK.");
        }
        // Version 8 adds the notification table with the same columns onCreate declares.
        if (oldVersion < 8 && newVersion > 7) {
            db.execSQL("CREATE TABLE notification_table" + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                    + "\"not_type\" VARCHAR NOT NULL, "
                    + "\"created_at\" INTEGER, "
                    + " \"status\" INTEGER, "
                    + "\"flag\" INTEGER, "
                    + "\"title\" VARCHAR, "
                    + "\"message\" TEXT)");
            Log.d("KYLOOK", "Upgrade, notification table is created.");
        }
    }

    /**
     * Wraps loadProfile's card in a ProfileClass and adds one VisibilityClass per stored kcode, in
     * the order getKCodes returns them.
     */
    public ProfileClass getProfile() {
        ProfileClass pc = new ProfileClass();
        // loadProfile never returns null; with no profile row it hands back an empty LxCard.
        pc.setCard(loadProfile());
        if (pc.getCard() != null) {
            // getKCodes always returns a list, possibly empty, so with no kcodes the visibility
            // list is left unchanged.
            List<String> kc = getKCodes();
            if (kc != null) {
                List<VisibilityClass> vc = pc.getVisibility();
                for (String k : kc) {
                    // Each entry comes from a separate kcode_table query plus a
                    // kcode_visibility_table query, so n kcodes cost 2n queries here.
                    vc.add(getKCodeVisibility(k));
                }
            }
        }
        return pc;
    }



    /**
     * Obtener mi kylook
     *
     * @return kylook con toda la informacion, o uno vacío si no hay perfil
     * o falla la lectura
     *
     * Tablas consultadas
     *
     *  - my_profile_table
     *  - my_profile_table_address
     *  - my_profile_table_emails
     *  - my_profile_table_events
     *  - my_profile_table_orgs
     *  - my_profile_table_phones
     *  - my_profile_table_urls
     *  - my_profile_table_others
     *  - my_profile_table_relations
     */
    private LxCard loadProfile() {

        // Only the first row of my_profile_table is read; the profile is handled as a single row.
        SQLiteDatabase db = getDB();
        // result starts as an empty card, so callers get a non-null value when the table is empty
        // or a read throws.
        LxCard result = new LxCard();

        // consultar mi profile
        Cursor myProfile = db.query(
                "my_profile_table",
                null,
                null,
                null,
                null,
                null,
                null
        );
        // extraCursor is reused for each child query and declared outside the try so that finally
        // can close whichever child cursor was open when an exception escaped.
        Cursor extraCursor = null;

        // Any exception thrown here skips the assignment to result at the end of the block, so a
        // partly read profile is never returned.
        try {
            // si la consulta ha devuelto resultados
            if (myProfile.moveToFirst()) {
                // crear un nuevo profile
                LxCard profile = new LxCard();
                // establecer el Id del kylook local
                Integer id = myProfile.getInt(myProfile.getColumnIndex("_id"));
                // The Integer id is also turned into the profile_id argument for each of the eight
                // child queries below.
                profile.setId(id);

                // kylook id remoto
                profile.setKylookId(
                        myProfile.getString(myProfile.getColumnIndex("kylookId"))
                );

                // establecer el prefijo
                profile.setPrefix(
                        myProfile.getString(myProfile.getColumnIndex("prefix"))
                );
                // establecer el nombre
                profile.setName(
                    myProfile.getString(myProfile.getColumnIndex("name"))
                );
                // establecer el segundo nombre
                profile.setSecondName(
                    myProfile.getString(myProfile.getColumnIndex("secondName"))
                );
                // establecer el apellido
                profile.setFamilyName(
                    myProfile.getString(myProfile.getColumnIndex("familyName"))
                );
                // establecer el sufijo
                profile.setSufix(myProfile.getString(
                    myProfile.getColumnIndex("sufix"))
                );
                // establecer el extra en el nombre
                profile.setNameExt(
                    myProfile.getString(myProfile.getColumnIndex("nameExt"))
                );
                // establecer el nickname
                profile.setNickname(
                    myProfile.getString(myProfile.getColumnIndex("nickname"))
                );
                // establecer el titulo
                profile.setTitle(
                    myProfile.getString(myProfile.getColumnIndex("title"))
                );
                // establecer la notas
                profile.setNote(
                    myProfile.getString(myProfile.getColumnIndex("note"))
                );
                // establecer el rol
                profile.setRole(
                    myProfile.getString(myProfile.getColumnIndex("role"))
                );
                // sin fecha de nacimiento se deja a null, si no se pasa de long a fecha
                if (myProfile.isNull(myProfile.getColumnIndex("bday"))) {
                    // bday is stored as milliseconds since the epoch. NULL means no birthday,
                    // while a stored 0 would become a Date at the epoch itself, not null.
                    profile.setBday(null);
                } else {
                    Long num = myProfile.getLong(myProfile.getColumnIndex("bday"));
                    profile.setBday(new Date(num));
                }

                // la columna image indica si tiene imagen
                int hasImage = myProfile.getInt(myProfile.getColumnIndex("image"));
                // Any positive value counts as having an image; zero or below means none.
                if (hasImage <= 0) {
                    profile.setHasImage(false);
                } else  {
                    profile.setHasImage(true);
                }

                // definir un array dinámico para realizar las consultas anidadas
                List<EventClass> events = new ArrayList<EventClass>();
                // Child rows are matched on profile_id equal to the profile _id, passed as a bound
                // argument.
                String[] idAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_events",
                        null,
                        "profile_id = ?",
                        idAsArray,
                        null,
                        null,
                        null
                );
                // un fallo al leer las filas no impide seguir con el resto
                try {
                    // Child columns are read partly by position: 0 is _id, 1 is profile_id and the
                    // rest follow the CREATE order. Reordering a table definition would silently
                    // shift these fields.
                    while (extraCursor.moveToNext()) {
                        EventClass event = new EventClass();
                        event.setId(extraCursor.getInt(0));
                        // For events, position 2 is type and position 3 is the value read below by
                        // name.
                        event.setType(extraCursor.getString(2));
                        // si no es un valor nullo establecer la fecha pasando de long a fecha
                        if (!extraCursor.isNull(extraCursor.getColumnIndex("value"))) {
                            // The event value is milliseconds since the epoch, the same encoding
                            // as bday.
                            Long num = extraCursor.getLong(
                                extraCursor.getColumnIndex("value")
                            );
                            event.setValue(new Date(num));
                        } else {
                            event.setValue(null);
                        }
                        event.setLabel(extraCursor
                                .getString(extraCursor.getColumnIndex("label"))
                        );
                        events.add(event);
                    }
                } catch (Exception e) {
                    // se conservan los eventos leídos hasta el fallo
                }
                // Events read before a failure are kept and attached, since the inner catch
                // swallows the error.
                profile.setEvents(events);
                // The cursor is closed before the variable is pointed at the next child query.
                extraCursor.close();

                // agregar en una tabla los correos
                List<EmailClass> emails = new ArrayList<EmailClass>();
                // Each child query builds its own one-element argument array holding the same id.
                String[] emailIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_emails",
                        null,
                        "profile_id = ?",
                        emailIdsAsArray,
                        null,
                        null,
                        null
                );

                // Emails take type, value and label from positions 2, 3 and 4 of the profile email
                // table.
                try {
                    while (extraCursor.moveToNext()) {
                        EmailClass email = new EmailClass();
                        // Position 0 is the child row _id, which removeItems later matches when
                        // deleting single items.
                        email.setId(extraCursor.getInt(0));
                        email.setType(extraCursor.getString(2));
                        email.setValue(extraCursor.getString(3));
                        email.setLabel(extraCursor.getString(4));
                        emails.add(email);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                profile.setEmails(emails);
                extraCursor.close();
                // agregar en una tabla las direcciones
                List<AddressClass> addresses = new ArrayList<AddressClass>();
                String[] addressIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_address",
                        null,
                        "profile_id = ?",
                        addressIdsAsArray,
                        null,
                        null,
                        null
                );

                // Address positions 3 to 11 are apCorreos, dirExt, dir, loc, region, cp, country,
                // label and gps in the CREATE order.
                try {
                    while (extraCursor.moveToNext()) {
                        AddressClass address = new AddressClass();
                        address.setId(extraCursor.getInt(0));
                        address.setType(extraCursor.getString(2));
                        address.setApCorreos(extraCursor.getString(3));
                        address.setDirExt(extraCursor.getString(4));
                        address.setDir(extraCursor.getString(5));
                        address.setLoc(extraCursor.getString(6));
                        address.setRegion(extraCursor.getString(7));
                        address.setCp(extraCursor.getString(8));
                        address.setCountry(extraCursor.getString(9));
                        address.setLabel(extraCursor.getString(10));
                        // A NULL gps becomes an empty string, so the address never carries null in
                        // that field.
                        if (extraCursor.getString(11) != null) {
                            address.setGps(extraCursor.getString(11));
                        } else {
                            address.setGps("");
                        }
                        addresses.add(address);
                    }
                } catch (Exception e) {
                    // se conservan las direcciones leídas hasta el fallo
                }
                profile.setAddresses(addresses);
                extraCursor.close();
                // agregar en una tabla las urls
                List<UrlClass> urls = new ArrayList<UrlClass>();
                String[] urlIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_urls",
                        null,
                        "profile_id = ?",
                        urlIdsAsArray,
                        null,
                        null,
                        null
                );

                // URLs take type and value by position but label by column name.
                try {
                    while (extraCursor.moveToNext()) {
                        UrlClass url = new UrlClass();
                        url.setId(extraCursor.getInt(0));
                        url.setType(extraCursor.getString(2));
                        url.setValue(extraCursor.getString(3));
                        // Reading label by name keeps it right even if the column position differs
                        // from the other fields.
                        url.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        urls.add(url);
                    }
                } catch (Exception e) {
                    // se conservan las urls leídas hasta el fallo
                }
                profile.setUrls(urls);
                extraCursor.close();
                // agregar en una tabla orgs
                List<OrgClass> orgs = new ArrayList<OrgClass>();
                String[] orgIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_orgs",
                        null,
                        "profile_id = ?",
                        orgIdsAsArray,
                        null,
                        null,
                        null
                );

                // Orgs have no type or label: position 2 is organization and 3 is job.
                try {
                    while (extraCursor.moveToNext()) {
                        OrgClass org = new OrgClass();
                        // The org _id is kept so a later removal can find this entry in the card
                        // list.
                        org.setId(extraCursor.getInt(0));
                        org.setOrganization(extraCursor.getString(2));
                        org.setJob(extraCursor.getString(3));
                        orgs.add(org);
                    }
                } catch (Exception e) {
                    // se conservan las organizaciones leídas hasta el fallo
                }
                profile.setOrgs(orgs);
                extraCursor.close();
                // agregar en una tabla phones
                List<PhoneClass> phones = new ArrayList<PhoneClass>();
                String[] phonesIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_phones",
                        null,
                        "profile_id = ?",
                        phonesIdsAsArray,
                        null,
                        null,
                        null
                );

                // Phones have an extra place column at position 2, which shifts type to 3 and
                // value to 4 compared with emails.
                try {
                    while (extraCursor.moveToNext()) {
                        PhoneClass phone = new PhoneClass();
                        phone.setId(extraCursor.getInt(0));
                        // place comes before type in the phone tables, unlike every other child
                        // table.
                        phone.setPlace(extraCursor.getString(2));
                        phone.setType(extraCursor.getString(3));
                        phone.setValue(extraCursor.getString(4));
                        phone.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        phones.add(phone);
                    }
                } catch (Exception e) {
                    // se conservan los teléfonos leídos hasta el fallo
                }
                profile.setPhones(phones);
                extraCursor.close();
                // agregar en una tabla others
                List<OtherClass> others = new ArrayList<OtherClass>();
                String[] othersIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_others",
                        null,
                        "profile_id = ?",
                        othersIdsAsArray,
                        null,
                        null,
                        null
                );

                // Others follow the email layout: type at 2, value at 3, label by name.
                try {
                    while (extraCursor.moveToNext()) {
                        OtherClass other = new OtherClass();
                        other.setId(extraCursor.getInt(0));
                        other.setType(extraCursor.getString(2));
                        other.setValue(extraCursor.getString(3));
                        other.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        others.add(other);
                    }
                } catch (Exception e) {
                    // se conservan los otros datos leídos hasta el fallo
                }
                profile.setOthers(others);
                extraCursor.close();
                // agregar en una tabla los relations
                List<RelationClass> relations = new ArrayList<RelationClass>();
                String[] relationsIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_relations",
                        null,
                        "profile_id = ?",
                        relationsIdsAsArray,
                        null,
                        null,
                        null
                );

                // Relations follow the same layout as others.
                try {
                    while (extraCursor.moveToNext()) {
                        RelationClass relation = new RelationClass();
                        relation.setId(extraCursor.getInt(0));
                        relation.setType(extraCursor.getString(2));
                        relation.setValue(extraCursor.getString(3));
                        relation.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        relations.add(relation);
                    }
                } catch (Exception e) {
                    // se conservan las relaciones leídas hasta el fallo
                }
                profile.setRelations(relations);
                extraCursor.close();
                // sólo se devuelve el perfil si se ha leído entero
                result = profile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the child cursor left open when an exception interrupted one of the child
            // reads.
            if (extraCursor != null) {
                extraCursor.close();
            }
            // The parent cursor is closed on every path, including when the profile table is
            // empty.
            if (myProfile != null) {
                myProfile.close();
            }
        }
        // Either the fully read profile or the empty card set at the start.
        return result;
    }

	
	/**
	 * Writes every pending item from Globals.getAddedItems into the child table chosen by its
	 * table suffix and the prefix, then appends the item to the matching list on card. Items whose
	 * suffix matches none of the eight names are skipped. Each cast to the concrete class relies
	 * on the item's getTable value agreeing with its type; a mismatch throws ClassCastException to
	 * the caller.
	 */
	public void addNewItems(long idRaw, LxCard card, SQLiteDatabase db, boolean myProfile) {
		
		String tablePrefix="contacts_";
		// myProfile switches every table name from the contacts_ set to the my_profile_ set.
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		// The items are read from shared state in Globals, not from card, so the pending list must
		// be filled before this call.
		for(Object added : Globals.getAddedItems()) {
			ItemClass item = (ItemClass)added;
			// Example: an item whose getTable is table_emails, with myProfile false, is written to
			// contacts_table_emails under idRaw.
			if(item.getTable().equals("table_emails")) {
				EmailClass emC = (EmailClass)item;
				// idRaw is the parent row id and becomes the profile_id of the written row.
				SQLiteOperations.addOrUpdateEmail(idRaw, emC, db, tablePrefix+"table_emails");
				// The card list gets the same object that was just written.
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
	 * Deletes each row named in removes from its prefixed child table, then drops the item with
	 * the same id from the matching list on contactWeb, so the card and the database stay in step.
	 * An exception for one record is caught, so the remaining records are still processed.
	 */
	private void removeCardItems(LxCard contactWeb,List<RemoveClass> removes,SQLiteDatabase db, boolean myProfile) {
		
		String tablePrefix="contacts_";
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		
		// Records are handled in list order, each with its own delete statement.
		for(RemoveClass removeItem: removes){
			try {
				// Example: table_phones with id 7 and myProfile false runs DELETE FROM
				// contacts_table_phones WHERE _id= 7.
				db.execSQL("DELETE FROM "+tablePrefix+removeItem.getTable().toString()+" WHERE _id= " + Integer.toString(removeItem.getId()));
				
				
				// After the delete, only the card list for the same suffix is searched.
				if(removeItem.getTable().equals("table_address")){
					
					for(ItemClass it : contactWeb.getAddresses()) {
						// Only the first item with a matching id is removed.
						if(it.getId()==removeItem.getId()){
							contactWeb.getAddresses().remove(it);
							// break ends the for-each right after the removal, which also keeps
							// the iterator from failing with a ConcurrentModificationException on
							// the list it was just walking.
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
	 * Same delete-and-drop work as removeCardItems, but the records come from
	 * Globals.getRemoveItems and the card is contact. addOrUpdateContact calls it after replacing
	 * the parent row and before writing the child lists, so items removed here are not written
	 * back.
	 */
	public void removeItems(LxCard contact,SQLiteDatabase db, boolean myProfile) {
		
		String tablePrefix="contacts_";
		if(myProfile){
			tablePrefix="my_profile_";
		}
		
		// The pending remove list in Globals must be filled before this call.
		for(RemoveClass removeItem: Globals.getRemoveItems()){
			try {
				// The delete runs before the card list is searched, so a record with no matching
				// card item still deletes its row.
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
	 * Builds one remove record for every child row of the stored contact whose idWeb equals
	 * contactNative's, across all eight child tables. Passed to addOrUpdateContactFromZero, the
	 * list clears every old child row before the card's lists are written again.
	 */
	public List<RemoveClass> getRemoves(LxCard contactNative) {
		
		// A stored contact with this idWeb must exist; getContactWeb returns null when none does,
		// and the loops below read its lists.
		LxCard contactWeb = getContactWeb(contactNative.getIdWeb());
		List<RemoveClass> removes = new ArrayList<RemoveClass>();
		
		// Each record pairs a child row _id with the suffix that removeCardItems joins to the
		// contacts_ prefix.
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
		
		// The list is in table order: phones, emails, urls, others, orgs, addresses, events,
		// relations.
		return removes;
	}
	
	/**
	 * Same as getRemoves, but the stored contact is found by its local _id through getContact
	 * instead of by idWeb.
	 */
	public List<RemoveClass> getRemovesWithIdDisp(LxCard contactNative) {
		
		// A contact with this _id must exist, since getContact returns null otherwise.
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
	 * Replaces the contacts_table row for contactNative, deletes the given child rows, then writes
	 * the card's current child lists against the returned row id. With id -1 no _id is put, so
	 * replace inserts a new row; with a real id, replace removes the row holding that _id and
	 * inserts the new values under the same id.
	 */
	public void addOrUpdateContactFromZero(LxCard contactNative, List<RemoveClass> removes) {

		   // All writes below go through the shared connection returned by getDB.
		   SQLiteDatabase db = this.getDB();

		 // 2.1 create ContentValues to add key "column"/value  
		   ContentValues contactValues =  new ContentValues();
		   // 2.2 insert key value    
		   if(contactNative.getId()!=-1)
			   contactValues.put("_id",  contactNative.getId());		  		   

		   
		   // Every contacts_table column is put, because replace writes a whole new row and any
		   // column left out would lose its old value.
		   contactValues.put("kylookId",contactNative.getKylookId());
		   contactValues.put("prefix", contactNative.getPrefix());
		   contactValues.put("name",  contactNative.getName());
		   contactValues.put("version",  contactNative.getVersion());
		   contactValues.put("contactVersion",  contactNative.getContactVersion());	
		   
		   // idDisp, idRawContact and idWeb are copied from the card as they are.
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
		   
		   // The account fields come from the card, unlike addContact, which writes fixed values
		   // for them.
		   contactValues.put("accountName", contactNative.getAccountName());	
		   contactValues.put("accountType", contactNative.getAccountType());
		   contactValues.put("numberAccounts", contactNative.getNumberAccounts());
		   contactValues.put("accountRawId", contactNative.getAccountRawId());
		   contactValues.put("accountContactVersion", contactNative.getAccountContactVersion());	
		   // toNative is stored as 1 or 0, the values getMyContacts filters on.
		   contactValues.put("toNative", contactNative.toNative?1:0);
		   // The birthday is stored as getTime milliseconds; the readers turn it back into a Date.
		   if(contactNative.getBday()!=null){
			   contactValues.put("bday",contactNative.getBday().getTime());
		   }	
		   else{
			   // putNull stores NULL so the readers set the birthday back to null.
			   contactValues.putNull("bday");
		   }
		   
		   // image holds only a flag, 1 or 0.
		   if(contactNative.isHasImage())
			   contactValues.put("image",1);
		   else
			   contactValues.put("image",0); 
		   
		   
		  // 2.3 insert to TB
		   try {
			    // replace returns the row id, or -1 when the write fails.
			    long rowIDcontactNative = db.replace("contacts_table", null, contactValues);
			   	
			   	// On -1 no child table is touched and the card id is left as it was.
			   	if (rowIDcontactNative != -1) {
			   		
			   	  // The row id is narrowed to int; it stays exact while ids fit in an int.
			   	  contactNative.setId((int)rowIDcontactNative);	
			   	  
			   	// Delete the items we removed
					removeCardItems(contactNative, removes, db, false);

					// Add to the database the items in  lists
					
					SQLiteOperations.addOrUpdateEmails(rowIDcontactNative, contactNative.getEmails(), db, "contacts_table_emails");
					// Every child list is written with the parent row id as its profile_id, after
					// the removes above have run.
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


    /**
     * get THE LIST OF ALL MY CONTACTS
     * @param toNative BOOLEAN TRUE OBTAIN THE KBCARDS CONTACTS IN MY DEVICE
     * @return LIST OF CONTACTS
     */
    public List<LxCard> getMyContacts(Boolean toNative) {

        // Loads every contact whose toNative flag equals the argument, each with its eight child
        // lists, running one query per child table per contact: for N contacts that is 1 + 8N
        // queries.
        final List<LxCard> mycontacts = new ArrayList<LxCard>();
        final SQLiteDatabase dataBase = this.getDB();
        // The Boolean becomes the string "1" or "0" for the bound argument; a null argument throws
        // NullPointerException when it is unboxed.
        final Cursor cur = dataBase.query("contacts_table", null, "toNative = ?", new String[]{toNative ? "1" : "0"}, null, null, null, null);
        // cur2 is reused for each child query; keeping it outside the try lets finally close the
        // one left open by an exception.
        Cursor cur2 = null;
        Integer curIdC;

        try {
            // An exception inside this loop ends it; contacts already added stay in the returned
            // list.
            while (cur.moveToNext()) {

                LxCard aContact = new LxCard();
                // The contact _id doubles as the profile_id argument for this contact's child
                // queries.
                curIdC = cur.getInt(cur.getColumnIndex("_id"));

                //filling all the contact fields
                aContact.setId(curIdC);
                aContact.setIdWeb(cur.getString(cur.getColumnIndex("idWeb")));
                aContact.setIdRawContact(cur.getInt(cur.getColumnIndex("idRawContact")));
                aContact.setContactVersion(cur.getString(cur.getColumnIndex("contactVersion")));
                aContact.setKylookId(cur.getString(cur.getColumnIndex("kylookId")));
                aContact.setPrefix(cur.getString(cur.getColumnIndex("prefix")));
                aContact.setName(cur.getString(cur.getColumnIndex("name")));
                aContact.setSecondName(cur.getString(cur.getColumnIndex("secondName")));
                aContact.setFamilyName(cur.getString(cur.getColumnIndex("familyName")));
                aContact.setSufix(cur.getString(cur.getColumnIndex("sufix")));
                aContact.setNameExt(cur.getString(cur.getColumnIndex("nameExt")));
                aContact.setNickname(cur.getString(cur.getColumnIndex("nickname")));
                aContact.setTitle(cur.getString(cur.getColumnIndex("title")));
                aContact.setNote(cur.getString(cur.getColumnIndex("note")));
                aContact.setRole(cur.getString(cur.getColumnIndex("role")));
                aContact.setAccountName(cur.getString(cur.getColumnIndex("accountName")));
                aContact.setAccountType(cur.getString(cur.getColumnIndex("accountType")));
                // The account fields are read as stored in contacts_table.
                aContact.setAccountRawId(cur.getInt(cur.getColumnIndex("accountRawId")));
                aContact.setNumberAccounts(cur.getInt(cur.getColumnIndex("numberAccounts")));
                aContact.setAccountContactVersion(cur.getInt(cur.getColumnIndex("accountContactVersion")));

                // A NULL bday becomes a null Date; any stored value is read as milliseconds.
                if (!cur.isNull(cur.getColumnIndex("bday"))) {
                    Long dataL = cur.getLong(cur.getColumnIndex("bday"));
                    Date bday = new Date(dataL);
                    aContact.setBday(bday);
                } else {
                    aContact.setBday(null);
                }
                // A stored 0 means false and any other value true, matching the 1 or 0 the writers
                // store.
                if (cur.getInt(cur.getColumnIndex("toNative")) == 0) {
                    aContact.toNative = false;
                } else {
                    aContact.toNative = true;
                }
                // A positive image value marks the contact as having an image.
                if (cur.getInt(cur.getColumnIndex("image")) > 0) {
                    aContact.setHasImage(true);
                } else {
                    aContact.setHasImage(false);
                }
                // all the lists inside the contact
                List<EmailClass> myEmails = new ArrayList<EmailClass>();
                // Child rows for this contact only, matched on profile_id.
                cur2 = dataBase.query("contacts_table_emails", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        EmailClass myEmail = new EmailClass();
                        // Emails take positions 2, 3 and 4 for type, value and label.
                        myEmail.setId(cur2.getInt(0));
                        myEmail.setType(cur2.getString(2));
                        myEmail.setValue(cur2.getString(3));
                        myEmail.setLabel(cur2.getString(4));
                        myEmails.add(myEmail);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                aContact.setEmails(myEmails);
                // The cursor is closed before the next child query reuses the variable.
                cur2.close();

                //EMAILS END------------------------------------------------------------------------------------------------------------

                List<AddressClass> myAddresses = new ArrayList<AddressClass>();
                cur2 = dataBase.query("contacts_table_address", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        AddressClass myAddress = new AddressClass();
                        myAddress.setId(cur2.getInt(0));
                        myAddress.setType(cur2.getString(2));
                        myAddress.setApCorreos(cur2.getString(3));
                        myAddress.setDirExt(cur2.getString(4));
                        myAddress.setDir(cur2.getString(5));
                        myAddress.setLoc(cur2.getString(6));
                        myAddress.setRegion(cur2.getString(7));
                        myAddress.setCp(cur2.getString(8));
                        myAddress.setCountry(cur2.getString(9));
                        myAddress.setLabel(cur2.getString(10));
                        // A NULL gps becomes an empty string, as in loadProfile.
                        if (cur2.getString(11) != null) {
                            myAddress.setGps(cur2.getString(11));
                        } else {
                            myAddress.setGps("");
                        }
                        myAddresses.add(myAddress);
                    }
                } catch (Exception e) {
                }
                aContact.setAddresses(myAddresses);
                cur2.close();

                //END-------------------------------------------------------------------------------------------------------------------

                //URLS-------------------------------------------------------------------------------------------------------------
                List<UrlClass> myUrls = new ArrayList<UrlClass>();
                cur2 = dataBase.query("contacts_table_urls", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        UrlClass myUrl = new UrlClass();
                        myUrl.setId(cur2.getInt(0));
                        myUrl.setType(cur2.getString(2));
                        myUrl.setValue(cur2.getString(3));
                        // label is read by column name, the other fields by position.
                        myUrl.setLabel(cur2.getString(cur2.getColumnIndex("label")));
                        myUrls.add(myUrl);
                    }
                } catch (Exception e) {
                }
                aContact.setUrls(myUrls);
                cur2.close();

                //END-------------------------------------------------------------------------------------------------------------------

                //ORGS----------------------------------------------------------------------------------------------------------------------
                List<OrgClass> myOrgs = new ArrayList<OrgClass>();
                cur2 = dataBase.query("contacts_table_orgs", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        OrgClass myOrg = new OrgClass();
                        myOrg.setId(cur2.getInt(0));
                        myOrg.setOrganization(cur2.getString(2));
                        myOrg.setJob(cur2.getString(3));
                        myOrgs.add(myOrg);
                    }
                } catch (Exception e) {
                }
                aContact.setOrgs(myOrgs);
                cur2.close();

                //END------------------------------------------------------------------------------------------------------------------------

                //PHONES--------------------------------------------------------------------------------------------------------------------

                List<PhoneClass> myPhones = new ArrayList<PhoneClass>();
                cur2 = dataBase.query("contacts_table_phones", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        PhoneClass myPhone = new PhoneClass();
                        myPhone.setId(cur2.getInt(0));
                        // Phones read place at 2, type at 3 and value at 4.
                        myPhone.setPlace(cur2.getString(2));
                        myPhone.setType(cur2.getString(3));
                        myPhone.setValue(cur2.getString(4));
                        myPhone.setLabel(cur2.getString(cur2.getColumnIndex("label")));
                        myPhones.add(myPhone);
                    }
                } catch (Exception e) {
                }
                aContact.setPhones(myPhones);
                cur2.close();

                //END------------------------------------------------------------------------------------------------------------------------

                //OTHERS--------------------------------------------------------------------------------------------------------------------

                List<OtherClass> myOthers = new ArrayList<OtherClass>();
                cur2 = dataBase.query("contacts_table_others", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        OtherClass myOther = new OtherClass();
                        myOther.setId(cur2.getInt(0));
                        myOther.setType(cur2.getString(2));
                        myOther.setValue(cur2.getString(3));
                        myOther.setLabel(cur2.getString(cur2.getColumnIndex("label")));
                        myOthers.add(myOther);
                    }
                } catch (Exception e) {
                }
                aContact.setOthers(myOthers);
                cur2.close();

                //END------------------------------------------------------------------------------------------------------------------------

                //RELATIONS---------------------------------------------------------------------------------------------------------------------
                List<RelationClass> myRelations = new ArrayList<RelationClass>();
                cur2 = dataBase.query("contacts_table_relations", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        RelationClass myRelation = new RelationClass();
                        myRelation.setId(cur2.getInt(0));
                        myRelation.setType(cur2.getString(2));
                        myRelation.setValue(cur2.getString(3));
                        myRelation.setLabel(cur2.getString(cur2.getColumnIndex("label")));
                        myRelations.add(myRelation);
                    }
                } catch (Exception e) {
                }
                aContact.setRelations(myRelations);
                cur2.close();

                //END------------------------------------------------------------------------------------------------------------------------

                //EVENTS-----------------------------------------------------------------------------------------------------------------

                List<EventClass> myEvents = new ArrayList<EventClass>();
                cur2 = dataBase.query("contacts_table_events", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                try {
                    while (cur2.moveToNext()) {
                        EventClass myEvent = new EventClass();
                        myEvent.setId(cur2.getInt(0));
                        myEvent.setType(cur2.getString(2));
                        // A NULL event value gives a null Date; otherwise milliseconds since the
                        // epoch.
                        if (!cur2.isNull(cur2.getColumnIndex("value"))) {
                            Long dataL = cur2.getLong(cur2.getColumnIndex("value"));
                            Date bday = new Date(dataL);
                            myEvent.setValue(bday);
                        } else {
                            myEvent.setValue(null);
                        }
                        myEvent.setLabel(cur2.getString(cur2.getColumnIndex("label")));

                        myEvents.add(myEvent);
                    }
                } catch (Exception e) {
                }
                aContact.setEvents(myEvents);
                cur2.close();

                //END-------------------------------------------------------------------------------------------------------------------
                mycontacts.add(aContact);
            }
        } catch (Exception e) {
        } finally {

            // Closes the child cursor when an exception left one open.
            if (cur2 != null) {
                cur2.close();
            }
            if (cur != null) {
                cur.close();
            }
        }
        // Contacts are in the order the unsorted query returned them.
        return mycontacts;
    }

    //END--------------------------------------------------------------------------------------------------------------------------



    /**
     * GET THE CONTACT POS BY raw id
     * @param idRaw Id Raw Of any lxCard.java
     * @return POSITION SELECTED
     */
    public Integer getContactPos(Integer idRaw) {

        // Returns the local _id of the first contact whose idRawContact matches, or null when none
        // matches or the query fails.
        final SQLiteDatabase dataBase = this.getDB();
        // idRaw must not be null, since toString is called on it to build the argument.
        final Cursor cur = dataBase.query("contacts_table", null, "idRawContact=?", new String[]{idRaw.toString()}, null, null, null);
        // null stays the result when no row matches.
        Integer pos = null;
        try {
            if (cur != null) {
                // Only the first matching row is used, even if several contacts share the raw id.
                if (cur.moveToNext()) {

                    // The value returned is the _id column, not a position in a list.
                    pos = cur.getInt(cur.getColumnIndex("_id"));
                }
            }
        } catch (Exception e) {
            Log.e("Kylook/ContactsManager", "ERROR", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Callers must handle null for a raw id that is not stored.
        return pos;
    }




	/**
	 * Returns the contact information. Receives the ID of the contact.
	 * Returns an individual conteto with a LxCard class
	 * 
	 * @param id Contact ID that you want to get the information
	 * @return Individual contact with an object LxCard
	 */
	public LxCard getContact(Integer id){
		
		// Stays null when no row has the given _id.
		LxCard contacto = null;
		SQLiteDatabase db = this.getDB();
		//Table data contacts >> SELECT * FROM contacts_table WHERE (index)
		Cursor cursor = db.query("contacts_table", null, "_id=?", new String[]{ id.toString() }, null, null, null);
		// cursor1 is reused for all eight child queries and closed in finally if an exception left
		// it open.
		Cursor cursor1 =  null;
		Integer id_profile;
		try{
			// _id is the primary key, so this loop body runs at most once.
			while (cursor!=null && cursor.moveToNext()) {
				contacto = new LxCard();
				// The _id read back equals the id argument and is used as the profile_id for the
				// child queries.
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
				
				// A stored 0 means false, any other value true.
				if ((cursor.getInt(cursor.getColumnIndex("toNative")))==0) {
					contacto.toNative = false;
				}else{
					contacto.toNative = true;
				}
				
				// bday is read as milliseconds; NULL gives a null birthday.
				if (!cursor.isNull(cursor.getColumnIndex("bday"))) {
					long var = (cursor.getLong(cursor.getColumnIndex("bday")));
					contacto.setBday(new Date(var));
				} else
					contacto.setBday(null);
				
				// A positive image value marks the contact as having an image.
				if (cursor.getInt(cursor.getColumnIndex("image"))>0) {
					contacto.setHasImage(true);
				}
				else contacto.setHasImage(false);
				//Extraigo emails
				List <EmailClass> Emails = new ArrayList<EmailClass>();
				//Table child mails >> SELECT * FROM contacts_table_emails WHERE profile_id = (id del contacto)
			    cursor1 = db.query("contacts_table_emails", null,"profile_id = ?", new String[]{id_profile.toString()}, null, null, null);
				try {
					while(cursor1.moveToNext()) {  
						EmailClass mail = new EmailClass();
						// Email fields are read by position: _id 0, type 2, value 3, label 4.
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
						// A NULL gps becomes an empty string, as in the other readers.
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
						// An event with a NULL value gets a null Date.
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
			// Closes the child cursor only if an exception left it open; the normal path closes it
			// after each child read.
			if (cursor1 != null)
				cursor1.close();
			if (cursor != null)
				cursor.close();
		}
		// A card with all eight child lists set, or null when the id is not stored or the parent
		// read fails before the card is built.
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
		// Queries the device contacts provider, not the local database, for raw contacts of the
		// aggregate contact contactId that belong to the account type written in the selection.
		// Returns the first match as an InfoAccount, or null when there is none, the provider
		// returns no cursor, or the read fails.
		ContentResolver cr = context.getContentResolver();
		Cursor cRaw = null;
		InfoAccount account = null;

		// Only the raw contact _id, version and account fields are fetched.
		String[] projection = new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.VERSION,
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.ACCOUNT_NAME,
		};
		// contactId is an int, so the concatenated selection can only contain digits and a sign
		// for that part.
		String selection = "contact_id"+" = "+ contactId+" AND " + ContactsContract.RawContacts.ACCOUNT_TYPE+"='com.kylook.account'";
		Log.d("Contacts/ContactsManager","SELECTION="+ selection);
		// The provider may return a null cursor, which leads straight to the null result.
		cRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection,selection, null, null);
		// When the provider returns no cursor, account stays null.
		if (cRaw != null){
			try {
				// Only the first raw contact is used, even when several match.
				if (cRaw.moveToNext()) {
					String accountName = cRaw.getString(cRaw.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
					int rawId = cRaw.getInt(cRaw.getColumnIndex(ContactsContract.RawContacts._ID));
					int version = cRaw.getInt(cRaw.getColumnIndex(ContactsContract.RawContacts.VERSION));
					// The account type passed here is the same literal used in the selection.
					account = new InfoAccount(accountName,"com.kylook.account",rawId,version);
				}

			} catch (Exception ex){
				Log.e("Contacts/ContactsManager","ERROR", ex);
			} finally{
				if (cRaw!=null)
					cRaw.close();
			}
		}
		// null means the provider holds no raw contact of that account type for this contact.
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
		// Returns true when contacts_table has a row whose idRawContact or accountRawId equals
		// idRawContact, or, with Constants.MULTIACCOUNTS on, when account_table has a row with
		// that accountRawId.
		SQLiteDatabase db = this.getDB();
		Cursor cursor = null;
		Boolean exist = false;
		// The same value is bound to both placeholders, so a row matches on either column.
		String query = "select count(*) from contacts_table where idRawContact=? OR accountRawId=?";
		// The count query must return before the try block; it is created outside it.
		cursor= db.rawQuery(query,new String[]{String.valueOf(idRawContact),String.valueOf(idRawContact)});
		try{
			if (cursor!=null){
				// count(*) always returns exactly one row, so moveToFirst is not checked.
				cursor.moveToFirst();
				int count= cursor.getInt(0);
				// Closed here so the variable can take the account_table query; finally closes it
				// again.
				cursor.close();
				if (count!=0)
					exist = true;
				else {//Si no existe, comprobamos en la tabla account
					// account_table is checked only when multiple accounts are enabled; otherwise
					// a miss in contacts_table means false.
					if (Constants.MULTIACCOUNTS) {

						// accountRawId is unique in account_table, so this count is 0 or 1.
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
			Log.e("Contacts/ContactsManager","ERROR", ex);

		} finally{
			if (cursor!=null)
				cursor.close();
		}
		// false is also returned when a query throws, since the catch only logs.
		return exist;

	}	

    /**
     * Decides whether the raw contact idContact has changed compared with accountContactVersion,
     * restricted to the two account types named in the first query. It first requires a matching
     * account_table row of those types or, failing that, a matching contacts_table row, and
     * returns false when neither exists. Any account_table row for that raw id with another
     * version, or any contact row whose own or account version differs, then gives true. Example:
     * account_table holds raw id 40 at version 3; a call with (40, 5) counts 1 at the second step,
     * so the result is true.
     */
    public boolean hasGoogleYahooAccountModified(int idContact, int accountContactVersion) {
        // The account type filter applies only to this first existence check, not to the version
        // checks below.
        String SQL_SELECT_COUNT_ALL_GOOGLE_YAHOO = "select count(*) from account_table where accountRawId=? AND (accountType='com.google' OR accountType='com.yahoo.mobile.client.share.account')";
        Boolean modified = false;
        SQLiteDatabase db = getDB();
        // idContact is compared with accountRawId, a raw contact id, not with a local _id.
        Cursor cursor = db.rawQuery(SQL_SELECT_COUNT_ALL_GOOGLE_YAHOO, new String[]{String.valueOf(idContact)});
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int numContacts = cursor.getInt(0);
                cursor.close();
                // Zero matching account rows sends the check to contacts_table before giving up.
                if (numContacts == 0) {
                    //sync: check modification on contact but account was deleted
                    String SQL_PURIFY_ACCOUNT = "select count(*) from contacts_table where accountRawId=? AND (accountType='com.google' OR accountType='com.yahoo.mobile.client.share.account')";
                    cursor = db.rawQuery(SQL_PURIFY_ACCOUNT, new String[]{String.valueOf(idContact)});
                    cursor.moveToFirst();
                    numContacts = cursor.getInt(0);
                    cursor.close();
                    // With no row in either table the method stops with false.
                    if (numContacts <= 0) {
                        // neither the account nor the contacts hold a matching row
                        return modified;
                    }
                }
                // account_table.accountContactVersion is declared INTEGER, so SQLite applies
                // numeric affinity to the bound text and compares it as a number: stored 3 against
                // "5" differs.
                String SQL_PURIFY_CONTACTS = "select count(*) from account_table where accountRawId=? AND accountContactVersion<>?";
                cursor = db.rawQuery(SQL_PURIFY_CONTACTS, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion)});
                cursor.moveToFirst();
                numContacts = cursor.getInt(0);
                cursor.close();
                // One differing account row is enough to report a change, without looking at
                // contacts_table.
                if (numContacts != 0) {
                    modified = true;
                } else {
                    // The same two values are bound twice, so a contact counts as changed when its
                    // idRawContact matches with another contactVersion, or its accountRawId
                    // matches with another accountContactVersion.
                    String SQL_COUNT_CONTACTS_CHANGED = "select count(*) from contacts_table where (idRawContact=? AND contactVersion<>?) OR (accountRawId=? AND accountContactVersion<>?)";
                    cursor = db.rawQuery(SQL_COUNT_CONTACTS_CHANGED, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion), String.valueOf(idContact), String.valueOf(accountContactVersion)});
                    cursor.moveToFirst();
                    numContacts = cursor.getInt(0);
                    cursor.close();
                    if (numContacts > 0) {
                        modified = true;
                    }
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // false is also returned when a query throws, since the catch only logs.
        return modified;
    }

    /**
     * Same three-step check as hasGoogleYahooAccountModified, but the existence step filters on
     * the given accountType instead of a fixed pair. The version steps ignore the type.
     */
    public boolean hasAccountModified(int idContact, int accountContactVersion, String accountType) {
        // accountType is bound as a parameter, so any type string can be checked.
        String SQL_ACCOUNT_MODIFIED = "select count(*) from account_table where accountRawId=? AND accountType=?";
        Boolean modified = false;
        SQLiteDatabase db = getDB();
        Cursor cursor = db.rawQuery(SQL_ACCOUNT_MODIFIED, new String[]{String.valueOf(idContact), String.valueOf(accountType)});
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int numContacts = cursor.getInt(0);
                cursor.close();
                // With no account row of that type, contacts_table is tried with the same raw id
                // and type.
                if (numContacts == 0) {
                    // contacts_table keeps one account per contact in accountRawId and
                    // accountType.
                    String SQL_CONTACTS_MODIFIED = "select count(*) from contacts_table where accountRawId=? AND accountType=?";
                    cursor = db.rawQuery(SQL_CONTACTS_MODIFIED, new String[]{String.valueOf(idContact), String.valueOf(accountType)});
                    cursor.moveToFirst();
                    numContacts = cursor.getInt(0);
                    cursor.close();
                    if (numContacts <= 0) {
                        // neither the account nor the contacts hold a matching row
                        return modified;
                    }
                }
                // Same version comparison as in hasGoogleYahooAccountModified: any account row
                // with this raw id at another version means changed.
                String SQL_PURIFY_CONTACTS = "select count(*) from account_table where accountRawId=? AND accountContactVersion<>?";
                cursor = db.rawQuery(SQL_PURIFY_CONTACTS, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion)});
                cursor.moveToFirst();
                numContacts = cursor.getInt(0);
                cursor.close();
                if (numContacts != 0) {
                    modified = true;
                } else {
                    // Falls back to the contact's own and account version pairs, both compared
                    // with the same version value.
                    String SQL_COUNT_CONTACTS_CHANGED = "select count(*) from contacts_table where (idRawContact=? AND contactVersion<>?) OR (accountRawId=? AND accountContactVersion<>?)";
                    cursor = db.rawQuery(SQL_COUNT_CONTACTS_CHANGED, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion), String.valueOf(idContact), String.valueOf(accountContactVersion)});
                    cursor.moveToFirst();
                    numContacts = cursor.getInt(0);
                    cursor.close();
                    if (numContacts > 0) {
                        modified = true;
                    }
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return modified;
    }


	/**
	 * Recibe el id del contacto que ha generado un idWeb que ya existia;
	 * devuelve -1 si no hay ninguno repe o el id del repe
	 *
	 * Looks up local contacts by the server-side idWeb. Callers use the returned -1 to mean "no other
	 * local row shares this idWeb".
	 */

	public int isContactRepe(String idWeb, int idToIgnore) {
		// Example: rows 3 and 9 both have idWeb "77"; isContactRepe("77", 3) returns 9 and
		// isContactRepe("77", 9) returns 3.
		int answer = -1;

		// The excluded id keeps the caller's own row from matching itself.
		String selelect = "select _id as id from contacts_table where idWeb=? AND _id !=?";
		Cursor cursor = this.getDB().rawQuery(selelect,
				new String[] { idWeb, String.valueOf(idToIgnore) });

		if (cursor != null) {
			try {
				// Only the first match is returned when more than one other row shares the idWeb.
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
		// Loads the contact whose idWeb matches, with all eight child lists. When several rows
		// share the idWeb, each is loaded in turn and the last one read is returned; null when
		// none matches.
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
		// idWeb is compared as stored text in the VARCHAR column.
		Cursor cursor = db.query("contacts_table", null,
				"idWeb=?", new String[] { idWeb }, null, null, null);

		// cursorSec is reused for every child query and closed in finally if an exception left it
		// open.
		Cursor cursorSec = null;
		Date date = null;
		try {

			// Every matching row rebuilds contact from scratch, replacing the previous one.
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
				
				// A stored 0 means false, any other value true.
				int val = cursor.getInt(cursor.getColumnIndex("toNative"));
				if (val == 0) {
					contact.toNative = false;
				} else {
					contact.toNative = true;
				}

				// Introduccion de fechas
				if (!cursor.isNull(cursor.getColumnIndex("bday"))) {
					// bday is milliseconds since the epoch; NULL gives a null birthday.
					long longDate = cursor.getLong(cursor
							.getColumnIndex("bday"));
					date = new Date(longDate);
					contact.setBday(date);
				} else {
					contact.setBday(null);
				}
				// Campo hasImage
				int has = cursor.getInt(cursor.getColumnIndex("image"));
				// A positive image value marks the contact as having an image.
				if (has > 0)
					contact.setHasImage(true);
				else
					contact.setHasImage(false);

				// Sentencia para obtener los correos electronicos
				emails = new ArrayList<EmailClass>();
				// Child rows are matched on the parent _id read from this row, not on idWeb.
				cursorSec = db.query(
						"contacts_table_emails", null,
						"profile_id = ?",
						new String[] { index.toString() }, null, null,
						null);

				try {
					while (cursorSec.moveToNext()) {
						EmailClass email = new EmailClass();
						// Emails read _id, type, value and label from positions 0, 2, 3 and 4.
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
						// A NULL gps becomes an empty string.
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
							// A non-null event value is milliseconds since the epoch.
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
			// Closes the child cursor only if an exception left it open.
			if (cursorSec != null)
				cursorSec.close();
			if (cursor != null)
				cursor.close();
		}

		// null when no contact has this idWeb or the parent read failed before any row was built.
		return contact;
	}

	/**
	 * Returns a raw cursor with _id, kylookId, a display name, secondName, familyName and image
	 * for every contact, optionally filtered by a search text and sorted by order. The caller owns
	 * the cursor and must close it; null comes back when building or running the query throws.
	 */
	public Cursor getContactsNames(String order, String query) {
		String[] columns = { "_id", "kylookId", "name", "secondName",
				"familyName", "image" };
		Cursor cursor = null;
		SQLiteDatabase mydatabase = null;

		try {
			mydatabase = this.getDB();
			// When name, secondName and familyName are all empty or NULL, the name column takes
			// the first available fallback. That is the first email joined with ", " and the first
			// organization; else organization with " - " and job; else the first phone; else the
			// first url; else the first email; else an empty string. Because || with NULL gives
			// NULL, an email without an organization skips the first choice: with no names, phone
			// 555 and email a@b, the shown name is 555. Organizations and jobs of one character
			// are ignored by the length checks.
			String selectQuery = "SELECT a._id, a.kylookId,  (CASE WHEN (ifnull(name, '') = '' AND  ifnull(secondName, '') = '' AND ifnull(familyName, '') = '' ) THEN  IFNULL(IFNULL(   "
					+ "((SELECT value FROM contacts_table_emails WHERE profile_id = a._id LIMIT 1)  || "
					+ "(SELECT (case when length(organization) > 1 then ', ' || organization else NULL end)  FROM contacts_table_orgs WHERE profile_id = a._id LIMIT 1  ) ) "
					+ " , "
					+ " (SELECT "
					+ " case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b "
					+ "       FROM contacts_table_orgs WHERE profile_id = a._id LIMIT 1)),IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = a._id LIMIT 1),IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = a._id LIMIT 1), IFNULL((SELECT value FROM contacts_table_emails WHERE profile_id = a._id LIMIT 1),'') )))  ELSE name END) as name, a.secondName, a.familyName, "
					+ "a.image  FROM contacts_table a ";

			// args stays null when no search text is given, so rawQuery runs without bound values.
			String[] args = null;
			// An empty or null query returns every contact.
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
				// One argument per placeholder: name, secondName, familyName and note, plus email,
				// phone and url values, organization and job, and the loc and dir address columns.
				args = new String[11];
				for (int i = 0; i < args.length; i++) {
					// Each argument wraps the text in % so it matches as a substring anywhere in
					// the field; % and _ typed by the user also act as LIKE wildcards.
					args[i] = "%" + query + "%";
				}
				 
			}

			// order is appended as SQL text, so it must be a column or expression valid for this
			// select, such as name. COLLATE UNICODE is Android's Unicode-aware collation.
			selectQuery += " ORDER BY " + order + " COLLATE UNICODE ASC";
			// Times only the rawQuery call, as logged below.
			long a = System.currentTimeMillis();
			cursor = mydatabase.rawQuery(selectQuery, args);
			Log.d("Kylook/ContactsManager", "Tiempo en obtener la lista "
					+ (System.currentTimeMillis() - a) + " ms.");
		} catch (Exception e) {

		}
		// Callers must handle null and close a non-null cursor.
		return cursor;
	}



    /**
     * Inserts a new contact whose account fields are fixed: the same literal string for
     * accountName and accountType, numberAccounts 0, and -1 for accountRawId and
     * accountContactVersion. No _id is put, so replace creates a new row whose id is written back
     * to lxCard before the child lists are saved against it. Pending Globals removes and added
     * items are not applied here.
     */
    public void addContact(LxCard lxCard){
        SQLiteDatabase db = getDB();
        ContentValues values = new ContentValues();
        long _id;
        values.put("kylookId", lxCard.getKylookId());
        values.put("prefix", lxCard.getPrefix());
        values.put("name", lxCard.getName());
        values.put("idDisp", lxCard.getIdDisp());
        values.put("idRawContact", lxCard.getIdRawContact());
        values.put("idWeb", lxCard.getIdWeb());
        values.put("version", lxCard.getVersion());
        values.put("contactVersion", lxCard.getContactVersion());
        values.put("secondName", lxCard.getSecondName());
        values.put("familyName", lxCard.getFamilyName());
        values.put("sufix", lxCard.getSufix());
        values.put("nameExt", lxCard.getNameExt());
        values.put("nickname", lxCard.getNickname());
        values.put("title", lxCard.getTitle());
        values.put("note", lxCard.getNote());
        values.put("role", lxCard.getRole());
        if(lxCard.getBday() != null){
            values.put("bday", lxCard.getBday().getTime());
        }else{
            values.putNull("bday");
        }
        if(lxCard.isHasImage()){
            values.put("image", 1);
        }else{
            values.put("image", 0);
        }

        // Fixed account values replace whatever account fields the card carries.
        values.put("accountName", "com.kylook.account");
        values.put("accountType", "com.kylook.account");
        values.put("numberAccounts", 0);
        // -1 is stored as the raw id and version of the linked account.
        values.put("accountRawId", -1);
        values.put("accountContactVersion", -1);
        // toNative is stored as 1 or 0 from the card flag.
        values.put("toNative", lxCard.toNative?1:0);


        try{



            //In order to save the id inside the contact we have to save inside the database and then
            // return the new id therefore we might use replace
            if( (_id = db.replace("contacts_table", null, values)) != -1){
                // The card takes the new id before its child rows are written, so they carry the
                // right profile_id.
                lxCard.setId((int)_id);

                // Each child list is written against the new parent id.
                SQLiteOperations.addOrUpdateEmails(_id, lxCard.getEmails(), db, "contacts_table_emails");
                SQLiteOperations.addOrUpdateUrls(_id, lxCard.getUrls(), db, "contacts_table_urls");
                SQLiteOperations.addOrUpdatePhones(_id, lxCard.getPhones(), db, "contacts_table_phones");
                SQLiteOperations.addOrUpdateOthers(_id, lxCard.getOthers(), db, "contacts_table_others");
                SQLiteOperations.addOrUpdateAddresses(_id, lxCard.getAddresses(), db, "contacts_table_address");
                SQLiteOperations.addOrUpdateOrgs(_id, lxCard.getOrgs(), db, "contacts_table_orgs");
                SQLiteOperations.addOrUpdateEvents(_id, lxCard.getEvents(), db, "contacts_table_events");
                SQLiteOperations.addOrUpdateRelations(_id, lxCard.getRelations(), db, "contacts_table_relations");

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes a contact's child rows first, then the contact row, then its group memberships, all
     * by the same id. Each delete takes effect on its own; an exception stops the remaining
     * deletes and is only printed.
     */
    public void removeContact(int profileId){
        SQLiteDatabase db = getDB();

        try {
            // Each child table is cleared by profile_id.
            db.delete("contacts_table_emails", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_orgs", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_others", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_phones", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_address", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_urls", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_events", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_relations", "profile_id=?", new String[]{String.valueOf(profileId)});

            // The parent row goes only after its children.
            db.delete("contacts_table", "_id=?", new String[]{String.valueOf(profileId)});
            // Group membership rows point at the contact through idMember.
            db.delete("group_members_table", "idMember = ?", new String[]{String.valueOf(profileId)});

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves lxCard and its children in a fixed order: replace the parent row and store its id on
     * the card, delete pending removes while dropping them from the card lists, write every child
     * list, then write pending added items. Exceptions are rethrown to the caller. Example: a card
     * with id -1 gets a new _id, say 15, and every child row written afterwards gets profile_id
     * 15.
     */
    public void addOrUpdateContact(LxCard lxCard){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        long _id = -1;

        // With -1 the row is new; any other value makes replace overwrite the row holding that
        // _id.
        if(lxCard.getId() != -1){
            values.put("_id", lxCard.getId());
        }

        values.put("kylookId", lxCard.getKylookId());
        values.put("prefix", lxCard.getPrefix());
        values.put("name", lxCard.getName());
        values.put("version", lxCard.getVersion());
        values.put("contactVersion", lxCard.getContactVersion());
        values.put("idDisp", lxCard.getIdDisp());
        values.put("idRawContact", lxCard.getIdRawContact());
        values.put("idWeb", lxCard.getIdWeb());
        values.put("secondName", lxCard.getSecondName());
        values.put("familyName", lxCard.getFamilyName());
        values.put("sufix", lxCard.getSufix());
        values.put("nameExt", lxCard.getNameExt());
        values.put("nickname", lxCard.getNickname());
        values.put("title", lxCard.getTitle());
        values.put("note", lxCard.getNote());
        values.put("role", lxCard.getRole());

        values.put("accountName", lxCard.getAccountName());
        values.put("accountType", lxCard.getAccountType());
        values.put("accountRawId", lxCard.getAccountRawId());
        values.put("numberAccounts", lxCard.getNumberAccounts());
        values.put("accountContactVersion", lxCard.getAccountContactVersion());
        // toNative is stored as 1 or 0, matching the getMyContacts filter.
        values.put("toNative", lxCard.toNative?1:0);

        if(lxCard.getBday() != null){
            values.put("bday", lxCard.getBday().getTime());
        }else{
            values.putNull("bday");
        }

        if(lxCard.isHasImage()){
            values.put("image", 1);
        }else{
            values.put("image", 0);
        }


        //In order to save the id inside the contact we have to save inside the database and then
        // return the new id therefore we might use replace
        try {
            // replace returns -1 on failure, in which case no child table is touched.
            if ((_id = db.replace("contacts_table", null, values)) != -1) {
                lxCard.setId((int) _id);

                // Removes run before the lists are written, so an item removed from the card is
                // not saved back.
                this.removeItems(lxCard, db, false);

                // The child lists are written after the removes and before the added items.
                SQLiteOperations.addOrUpdateEmails(_id, lxCard.getEmails(), db, "contacts_table_emails");
                SQLiteOperations.addOrUpdateUrls(_id, lxCard.getUrls(), db, "contacts_table_urls");
                SQLiteOperations.addOrUpdatePhones(_id, lxCard.getPhones(), db, "contacts_table_phones");
                SQLiteOperations.addOrUpdateOthers(_id, lxCard.getOthers(), db, "contacts_table_others");
                SQLiteOperations.addOrUpdateAddresses(_id, lxCard.getAddresses(), db, "contacts_table_address");
                SQLiteOperations.addOrUpdateOrgs(_id, lxCard.getOrgs(), db, "contacts_table_orgs");
                SQLiteOperations.addOrUpdateEvents(_id, lxCard.getEvents(), db, "contacts_table_events");
                SQLiteOperations.addOrUpdateRelations(_id, lxCard.getRelations(), db, "contacts_table_relations");

                // Pending added items go in last and are appended to the card lists after those
                // lists were saved.
                this.addNewItems(_id, lxCard, db, false);

            }
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Sets idRawContact on the contact whose _id equals the idDisp argument; the match is on _id,
     * not on the idDisp column.
     */
    public void saveIdRawContact(int idDisp, int idRawContact){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            // The value is put as a string; the INTEGER column affinity stores numeric text as an
            // integer.
            values.put("idRawContact", String.valueOf(idRawContact));
            // Zero rows change when no contact has that _id; no error is raised.
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets contactVersion on the contact whose _id equals idDisp; the column is VARCHAR, so the
     * number is kept as text.
     */
    public void saveContactVersion(int idDisp, int contactVersion){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            // The text form is what hasAccountModified compares against a bound string.
            values.put("contactVersion", String.valueOf(contactVersion));
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    /**
     * Sets accountContactVersion on the contact whose _id equals idDisp.
     */
    public void saveAccountContactVersion(int idDisp, int accountContactVersion){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("accountContactVersion", String.valueOf(accountContactVersion));
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    /**
     * Writes the new idWeb to the contact whose _id equals idDisp and to every queue_table row
     * whose idDisp column holds the same number, so queued messages for that contact carry it too.
     */
    public void saveIdWeb(int idDisp, int idWeb){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("idWeb", String.valueOf(idWeb));
            // The contact row is matched on _id.
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
            // Queue rows are matched on their own idDisp column.
            db.update("queue_table", values, "idDisp = ?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    /**
     * Inserts a queue row, storing idWeb "0" when the message has none, and writes the new row id
     * back to mc. Returns that id, or -1 when the insert fails or throws.
     */
    public long addMessage(MessageClass mc){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("cod_op", mc.getCod_op());
            values.put("idDisp", mc.getIdDisp());
            // Using "0" instead of NULL keeps every queue row with an idWeb string.
            if(mc.getIdWeb() == null){
                values.put("idWeb", "0");
            }else{
                values.put("idWeb", mc.getIdWeb());
            }
            values.put("xml", mc.getXml());
            // insert itself returns -1 on failure, which is then stored on mc and returned.
            long id = db.insert("queue_table", null, values);
            // The id is set on the message before it is returned, so the caller can later pass it
            // to deleteMessage.
            mc.set_id(id);
            return id;

        }catch (Exception e){

        }
        // Reached only when an exception is thrown before the return above.
        return -1;
    }

    /**
     * Deletes one queue row by its _id; a missing id deletes nothing.
     */
    public void deleteMessage(int id){

        SQLiteDatabase db = getDB();
        try{
            db.delete("queue_table", "_id=?", new String[]{String.valueOf(id)});
        }catch (Exception e){

        }
    }

    /**
     * Deletes the queued rows for idDisp except those whose cod_op is 2, 4, 6 or 9.
     */
    public void deleteMessagesUseless(int idDisp){

        SQLiteDatabase db = getDB();
        try{
            // Each kept code takes one "cod_op <> ?" condition; adding a code needs both a
            // condition and an argument.
            db.delete("queue_table", "idDisp = ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ?",
                    new String[]{String.valueOf(idDisp), String.valueOf(2), String.valueOf(9), String.valueOf(4), String.valueOf(6)});
        }catch (Exception e){

        }
    }

    /**
     * Keeps cod_op 4, 6 and 9 but, unlike deleteMessagesUseless, also deletes cod_op 2. Example:
     * rows with cod_op 1, 2 and 4 for one idDisp: deleteMessagesUseless leaves 2 and 4, this
     * method leaves only 4.
     */
    public void deleteAllMessagesWithId(int idDisp){

        SQLiteDatabase db = getDB();
        try{
            // Three exclusions and three matching arguments after the idDisp one.
            db.delete("queue_table", "idDisp = ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ?",
                    new String[]{String.valueOf(idDisp), String.valueOf(9), String.valueOf(4), String.valueOf(6)});
        }catch (Exception e){

        }
    }

    /**
     * Returns every queue row; the query has no ORDER BY, so SQL does not fix the order.
     */
    public List<MessageClass> getMessages(){

        List<MessageClass> messages = new ArrayList<MessageClass>();

        SQLiteDatabase db = getDB();

        // No filter, so the whole queue is loaded into memory at once.
        Cursor cursor = db.query("queue_table", null, null, null, null, null, null, null);

        try{
            if(cursor != null){
                while (cursor.moveToNext()){

                    MessageClass mc = new MessageClass();
                    mc.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                    mc.setCod_op(cursor.getInt(cursor.getColumnIndex("cod_op")));
                    mc.setIdDisp(cursor.getInt(cursor.getColumnIndex("idDisp")));
                    mc.setIdWeb(cursor.getString(cursor.getColumnIndex("idWeb")));
                    mc.setXml(cursor.getString(cursor.getColumnIndex("xml")));
                    messages.add(mc);
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return messages;

    }

    /**
     * Counts contacts with the card's idWeb through a compiled statement.
     */
    public boolean existsContact(LxCard lxCard){

        boolean exists = false;
        SQLiteDatabase db = getDB();
        SQLiteStatement statement = null;
        try{
            // The statement returns a single number, read below with simpleQueryForLong.
            statement = db.compileStatement("select count(*) from contacts_table where idWeb=?");
            Object idWeb = lxCard.getIdWeb();
            // A null idWeb binds NULL, and idWeb=NULL never matches in SQL, so the result is
            // false.
            if(idWeb == null){
                statement.bindNull(1);
            }else{
                statement.bindString(1, String.valueOf(idWeb));
            }
            // Any count above zero means the idWeb is already stored, however many rows share it.
            if(statement.simpleQueryForLong() > 0){
                exists = true;
            }
        }catch (Exception e){

        }finally {
            if(statement != null){
                statement.close();
            }
        }
        return exists;
    }

    /**
     * Returns every stored kcode except NULL values and the literal text "null", which
     * existKCodeTemp looks for.
     */
    public List<String> getKCodes(){

        List<String> kcodes = new ArrayList<String>();

        SQLiteDatabase db = getDB();

        // Only the kcode column is fetched.
        Cursor cursor = db.query("kcode_table", new String[]{"kcode"}, null, null, null, null, null);
        try{

            if(cursor != null){
                while (cursor.moveToNext()){
                    String kcode = cursor.getString(cursor.getColumnIndex("kcode"));
                    // The string comparison is case-sensitive, so "NULL" in upper case would still
                    // be returned.
                    if(kcode != null && !kcode.equals("null")){
                        kcodes.add(kcode);
                    }
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return kcodes;
    }

    /**
     * Returns true when kcode_table has a row whose kcode is the text "null".
     */
    public boolean existKCodeTemp(){

        SQLiteDatabase db = getDB();

        // LIKE without wildcards matches the whole text, and SQLite's LIKE ignores ASCII case, so
        // "NULL" matches too; a SQL NULL does not.
        Cursor cursor = db.query("kcode_table", null, "kcode LIKE ?", new String[]{"null"}, null, null, null);

        boolean exists = false;

        try{
            // Returning inside the try still runs finally, which closes the cursor.
            if (cursor.moveToFirst()){
                return true;
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Loads the settings and visibility rows stored for the given kcode.
     */
    public VisibilityClass getKCodeVisibility(String kcode){

        // Returns null only when the query gives no cursor. Otherwise the object has the kcode
        // set, is filled from the first kcode_table row and its visibility rows when a row exists,
        // and keeps only the kcode when none does. An exception midway returns the partly filled
        // object.
        VisibilityClass vc = null;

        List<VisibilityRow> visibilityRows = new ArrayList<VisibilityRow>();

        SQLiteDatabase db = getDB();

        // LIKE makes the match ignore ASCII case, and % or _ inside kcode act as wildcards.
        Cursor cursor = db.query("kcode_table", null, "kcode LIKE ?", new String[]{kcode}, null, null, null);


        try{

            // vc is created before knowing whether a row exists, so a missing kcode yields an
            // object, not null.
            if(cursor != null){
                vc = new VisibilityClass();
                vc.setKcode(kcode);
                // Only the first matching kcode_table row is used.
                if(cursor.moveToFirst()){

                    vc.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    int active = cursor.getInt(cursor.getColumnIndex("active"));
                    // active 1 means true; any other value, including 0, means false.
                    if(active == 1){
                        vc.setActive(true);
                    }else{
                        vc.setActive(false);
                    }

                    // title, note and image are read as integers, while comment is read as text.
                    vc.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                    vc.setTitle(cursor.getInt(cursor.getColumnIndex("title")));
                    vc.setNote(cursor.getInt(cursor.getColumnIndex("note")));
                    vc.setImage(cursor.getInt(cursor.getColumnIndex("image")));

                    // The settings cursor is closed so the variable can take the visibility query;
                    // finally closes the second one.
                    if(cursor != null){
                        cursor.close();
                    }

                    // Every visibility row for this kcode, each naming a table in type and a row
                    // in idrow.
                    cursor = db.query("kcode_visibility_table", null, "kcode LIKE ?", new String[]{kcode}, null, null, null);

                    while (cursor.moveToNext()){
                        VisibilityRow visibilityRow = new VisibilityRow();
                        visibilityRow.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        visibilityRow.setKcode(cursor.getString(cursor.getColumnIndex("kcode")));
                        visibilityRow.setTable(cursor.getString(cursor.getColumnIndex("type")));
                        visibilityRow.setId_row(cursor.getInt(cursor.getColumnIndex("idrow")));
                        visibilityRow.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                        visibilityRows.add(visibilityRow);
                    }
                    // Set only when a kcode_table row was found.
                    vc.setVisibilityRows(visibilityRows);
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        // null, an object with only the kcode, or a filled object.
        return  vc;
    }

    /**
     * Empties the 27 tables that onCreate creates while keeping the schema. Plain DELETE does not
     * reset the AUTOINCREMENT counters, so new rows keep counting up from the old ids.
     */
    public void cleanDatabase(){

        SQLiteDatabase db = getDB();
        // The profile parent and child tables are cleared first.
        db.delete("my_profile_table", null, null);
        db.delete("my_profile_table_emails", null, null);
        db.delete("my_profile_table_urls", null, null);
        db.delete("my_profile_table_orgs", null, null);
        db.delete("my_profile_table_phones", null, null);
        db.delete("my_profile_table_others", null, null);
        db.delete("my_profile_table_address", null, null);
        db.delete("my_profile_table_events", null, null);
        db.delete("my_profile_table_relations", null, null);
        // Then the contacts parent and its child tables.
        db.delete("contacts_table", null, null);
        db.delete("contacts_table_emails", null, null);
        db.delete("contacts_table_urls", null, null);
        db.delete("contacts_table_orgs", null, null);
        db.delete("contacts_table_phones", null, null);
        db.delete("contacts_table_others", null, null);
        db.delete("contacts_table_address", null, null);
        db.delete("contacts_table_events", null, null);
        db.delete("contacts_table_relations", null, null);
        // Then the queue, kcode, group, account and bookkeeping tables.
        db.delete("queue_table", null, null);
        db.delete("kcode_table", null, null);
        db.delete("kcode_visibility_table", null, null);
        db.delete("group_table_v2", null, null);
        db.delete("group_members_table", null, null);

        db.delete("account_table", null, null);

        db.delete("QueueSENDEDTable", null, null);

        db.delete("BatchOperationTable", null, null);

        db.delete("notification_table", null, null);

    }



    /**
     * Returns one InfoAccount per account_table row linked to the contact _id idMember. The list
     * is empty when none exist; rows read before a failure are kept and the failure is logged.
     */
    public ArrayList<InfoAccount> getExtraAccounts(int idMember){

        ArrayList<InfoAccount> infoAccounts = new ArrayList<InfoAccount>();

        // idMember holds the local contacts_table _id.
        Cursor cursor = getDB().query("account_table", null, "idMember = ?", new String[]{String.valueOf(idMember)}, null, null, null);

        String accountName;
        String accountType;
        int accountRawId;
        int accountContactVersion;

        try{

            if(cursor != null){
                while (cursor.moveToNext()){
                    accountName = cursor.getString(cursor.getColumnIndex("accountName"));
                    accountType = cursor.getString(cursor.getColumnIndex("accountType"));
                    accountRawId = cursor.getInt(cursor.getColumnIndex("accountRawId"));
                    accountContactVersion = cursor.getInt(cursor.getColumnIndex("accountContactVersion"));
                    // Arguments follow the order InfoAccount takes: name, type, raw id, version.
                    infoAccounts.add(new InfoAccount(accountName, accountType, accountRawId, accountContactVersion));
                }
            }

        }catch (Exception e){
            Log.e("Kylook/ContactsManager", "ERROR", e);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return infoAccounts;
    }

    /**
     * Rewrites only the account fields and toNative of the contact with the card's _id.
     * synchronized orders calls only among the synchronized methods of this instance.
     */
    public synchronized void updateContactAccount(LxCard lxCard){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("accountName", lxCard.getAccountName());
        values.put("accountType", lxCard.getAccountType());
        values.put("accountRawId", lxCard.getAccountRawId());
        values.put("accountContactVersion", lxCard.getAccountContactVersion());
        values.put("numberAccounts", lxCard.getNumberAccounts());
        // toNative is stored as 1 or 0.
        values.put("toNative", lxCard.toNative?1:0);

        // Zero rows change when the card id is not stored.
        db.update("contacts_table", values, "_id = ?", new String[]{String.valueOf(lxCard.getId())});
    }

    /**
     * Links an extra account to the contact's _id. Returns false when the insert fails, for
     * example when the accountRawId already exists under account_table's UNIQUE constraint; insert
     * reports such failures by returning -1.
     */
    public synchronized boolean addContactExtraAccount(LxCard lxCard, InfoAccount infoAccount) {
        Boolean added = false;

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        // The card must already have its database id, since idMember refers to contacts_table._id.
        values.put("idMember", lxCard.getId());
        values.put("accountName", infoAccount.getAccountName());
        values.put("accountType", infoAccount.getAccountType());
        values.put("accountRawId", infoAccount.getAccountIdContact());
        values.put("accountContactVersion", infoAccount.getAccountContactVersion());

        try {
            // -1 from insert means the row was not written.
            if (db.insert("account_table", null, values) == -1) {
                added = false;
                Log.d("addContactExtraAccount", "FALSE");
            } else {
                added = true;
                Log.d("addContactExtraAccount", "TRUE");
            }
        }catch (SQLException e){
            // A thrown SQLException is also reported as false.
            added = false;
        }

        return added;
    }

    /**
     * Sets numberAccounts on the contact whose _id is profileId.
     */
    public void updateNumberAccounts(int profileId, int numAccounts){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("numberAccounts", numAccounts);

        db.update("contacts_table", values, "_id = ?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Matches on accountRawId, which is unique in account_table, so at most one row changes.
     */
    public void updateExtraAccountVersion(int accountContactVersion, InfoAccount infoAccount){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("accountContactVersion", accountContactVersion);

        // The raw id comes from InfoAccount.getAccountIdContact, the same value stored as
        // accountRawId on insert.
        db.update("account_table", values, "accountRawId = ?", new String[]{String.valueOf(infoAccount.getAccountIdContact())});
    }

    /**
     * Deletes the account_table row with the account's raw id; true when at least one row was
     * removed.
     */
    public boolean deleteContactExtraAccount(LxCard lxCard, InfoAccount infoAccount){

        // Matching uses accountRawId only.
        int rows = getDB().delete("account_table", "accountRawId = ?", new String[]{String.valueOf(infoAccount.getAccountIdContact())});

        if(rows < 1) {
            return false;
        }

        return true;
    }

    /**
     * Probes for the gps column: a query naming a missing column throws and gives false, while the
     * rows it returns do not matter.
     */
    public boolean testGpsColumn(){

        // getDB fills the database field, which this method and addGpsColumn then use directly.
        if (this.database == null) {
            this.getDB();
        }
        try {
            // profile_id -1 is bound so the probe returns as few rows as possible.
            Cursor c = database.query("contacts_table_address", new String[]{String.valueOf("gps")}, " profile_id = ?", new String[]{String.valueOf(-1)}, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                c.close();
            }
        }catch(Exception e){
            // Any exception from the probe is read as the column being absent.
            return false;
        }
        return true;
    }

    /**
     * Adds the gps column to contacts_table_address. Call it only when testGpsColumn returns
     * false: an existing column makes the ALTER fail, and the error is only printed.
     */
    public void addGpsColumn(){

        if (this.database == null) {
            this.getDB();
        }
        try {
            // Existing address rows get an empty string as gps.
            database.execSQL("ALTER TABLE contacts_table_address ADD COLUMN gps STRING DEFAULT ''");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }



}
