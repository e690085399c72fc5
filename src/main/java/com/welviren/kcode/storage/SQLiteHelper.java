package com.welviren.kcode.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the table names and SQL statements for the KylookDB database, and keeps one writable
 * connection shared through getDB.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Index on kcode_visibility_table(kcode), created by KCODE_INDEX_CREATE.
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
	 * During migration idWeb receives the old group_table _id, while _id is newly assigned. Rows
	 * inserted without idWeb get 0.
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
	 * Drop the old group table only after MIGRATE_TABLE_GROUPS and GROUP_MEMBERS_TABLE_UPDATE have
	 * read it, because both select from group_table.
	 */
	public static final String GROUP_TABLE_OLD_DELETE = "DROP TABLE IF EXISTS "
			+ GROUP_TABLE_OLD;

	/**
	 * Existing contact rows get 1 when this column is added, not NULL.
	 */
	public static final String CONTACTS_TABLE_NAME_TONATIVE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"toNative\" INTEGER DEFAULT 1";
	
	// Almacenamos los grupos en la nueva tabla de grupos
	public static final String MIGRATE_TABLE_GROUPS = "INSERT INTO "
			+ GROUP_TABLE + " (idWeb, name) SELECT _id, name FROM "
			+ GROUP_TABLE_OLD;

	/**
	 * Turns idGroup from the old group id into the new local _id. It must run after
	 * MIGRATE_TABLE_GROUPS, or the subquery finds no row and idGroup is set to NULL. The bare
	 * idGroup in the subquery is the member row's column, since group_table_v2 has none. Example:
	 * old group 5 is copied with idWeb 5 and gets _id 1, so a member with idGroup 5 ends with
	 * idGroup 1. Running it a second time maps the values again, so it must run only once.
	 */
	public static final String GROUP_MEMBERS_TABLE_UPDATE = "UPDATE "
			+ GROUP_MEMBERS_TABLE
			+ " SET idGroup = (SELECT _id FROM group_table_v2 "
			+ "WHERE idWeb = idGroup" + ")";

	/**
	 * A plain CREATE INDEX fails if kcode_index already exists, so this must run only once per
	 * database.
	 */
	public static final String KCODE_INDEX_CREATE = "CREATE INDEX " + KCODE_INDEX + " ON "
			+ KCODE_VISIBILITY_TABLE + "(kcode);";

	// NUEVOS CAMPOS DE CUENTA EN LA TABLA DE CONTACTOS
	public static final String ADD_ACCOUNTNAME_CONTACTS_TABLE = "ALTER TABLE "
			+ CONTACTS_TABLE_NAME + " ADD COLUMN \"accountName\" VARCHAR";
	/**
	 * The account columns are added one ALTER at a time because SQLite's ADD COLUMN accepts only a
	 * single column per statement.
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
	 * These are bare suffixes with no prefix. Adding MY_PROFILE_PREFIX or MY_CONTACTS_PREFIX gives
	 * the real table name, for example "contacts_" + "table_phones" = "contacts_table_phones".
	 * They do not name a table on their own.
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

	private SQLiteDatabase database;

	public SQLiteHelper(Context context) {
		// Version 8 is the schema that onCreate builds directly, so onCreate must already hold
		// every column the ALTER statements in this class add. Raising this number makes
		// SQLiteOpenHelper call onUpgrade on existing databases instead of onCreate.
		super(context, "KylookDB", null, 8);
	}

	/**
	 * Retorna la instancia de la base de datos. Si todavia no existe, la abre
	 * en modo escritura.
	 */
	public SQLiteDatabase getDB() {
		// Opened lazily and cached. The first call may run onCreate or onUpgrade, so it should not
		// be made on a thread where blocking on disk work is a problem.
		if (this.database == null) {
			this.database = this.getWritableDatabase();
		}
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

		// These tables have no foreign keys to each other, so their order only matters for
		// ACCOUNT_EXTRA_TABLE_CREATE, which must come after the contacts table.
		p_db.execSQL(QUEUE_TABLE_CREATE);
		p_db.execSQL(KCODE_TABLE_CREATE);
		p_db.execSQL(KCODE_VISIBILITY_TABLE_CREATE);

		// A fresh install creates only group_table_v2 and never the old group_table, so the group
		// migration statements apply only to databases upgraded from the old layout.
		p_db.execSQL(GROUP_TABLE_CREATE);
		p_db.execSQL(GROUP_MEMBERS_TABLE_CREATE);

		// The foreign key refers to contacts_table, which is created earlier in onCreate. The
		// cascade delete and the check only apply on connections where SQLite foreign key
		// enforcement is turned on. UNIQUE(accountRawId) allows one row per raw account id.
		p_db.execSQL(ACCOUNT_EXTRA_TABLE_CREATE);

		p_db.execSQL(NOTIFICATION_TABLE_CREATE);
		
		/** Tabla QueueSENDED */
		p_db.execSQL("CREATE  TABLE QueueSENDEDTable (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"idPacket\" VARCHAR, \"peticion\" VARCHAR, \"date\" INTEGER, \t\t\"count\" INTEGER DEFAULT 0, UNIQUE (idPacket) ON CONFLICT REPLACE)");
		// Because idPacket is UNIQUE ON CONFLICT REPLACE, inserting a packet id that already
		// exists deletes the old row and inserts a new one. The new row has a new _id, and count
		// restarts at 0 unless it is given.
		p_db.execSQL("CREATE INDEX idx_queue_sended_idPacket ON QueueSENDEDTable(idPacket)");
		p_db.execSQL("CREATE INDEX idx_queue_sended_date ON QueueSENDEDTable(date)");

		/** Tabla BatchOperation */
		p_db.execSQL("CREATE  TABLE BatchOperationTable (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"idBatchOperation\" INTEGER UNIQUE, \"peticion\" VARCHAR, \"date\" INTEGER)");
	}
}
