package com.welviren.kcode.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    /**
     * Each starting version from 1 to 4 has its own branch that replays every later schema step
     * itself, so the branches do not fall through into each other. The steps for versions 6, 7 and
     * 8 below use range checks instead, so they run for any older starting version, including 5,
     * which has no branch of its own.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            if (newVersion > 1) {
                // These columns come back NULL for contacts that already exist.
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

                // This table is created with "count" already in it, so an upgrade from version 1
                // does not need the ALTER that the version 2 branch runs.
                db.execSQL("CREATE  TABLE QueueSENDEDTable"
                        + " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
                        + "\"idPacket\" VARCHAR, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER, "
                        + "\t\t\"count\" INTEGER DEFAULT 0, "
                        + "UNIQUE (idPacket) ON CONFLICT REPLACE)");

                // INDEX definition
                db.execSQL("CREATE INDEX idx_queue_sended_idPacket ON QueueSENDEDTable(idPacket)");

                db.execSQL("CREATE INDEX idx_queue_sended_date ON QueueSENDEDTable(date)");
            }
            if (newVersion > 3) {
                // idBatchOperation is UNIQUE, so a second row with the same batch id is rejected
                // rather than replaced.
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
            if (newVersion > 4) {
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

                // The copy, the member update and the drop must run in this order. The copy reads
                // group_table, and the update looks up group_table_v2. Each old group _id is kept
                // as idWeb and each group gets a new local _id.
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
            if (newVersion > 2) {
                db.execSQL("ALTER TABLE QueueSENDEDTable ADD COLUMN \"count\" INTEGER DEFAULT 0");
            }
            if (newVersion > 3) {
                // Identical to the BatchOperationTable created in the version 1 and version 3
                // branches. Keep the three definitions in step.
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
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

                // Same group migration as the version 1 branch. Copy first, then remap members,
                // then drop.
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
            if (newVersion > 3) {
                db.execSQL("CREATE  TABLE BatchOperationTable"
                        + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
                        + "\"idBatchOperation\" INTEGER UNIQUE, "
                        + "\"peticion\" VARCHAR, "
                        + "\"date\" INTEGER)");
            }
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

                // Same group migration as the other branches, but group_table is left in place
                // afterwards.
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
        // Existing address rows get an empty string for gps. Because this is a range check, it
        // runs after any of the version 1 to 4 branches above when the target is 6 or higher.
        if (oldVersion < 6 && newVersion > 5) {
            db.execSQL("ALTER TABLE contacts_table_address ADD COLUMN \"gps\" STRING DEFAULT ''");
            Log.d("KYLOOK", "Upgrade address_table gps column OK.");
        }
        if (oldVersion < 7 && newVersion > 6) {
            // Existing contacts get toNative = 1 from the column default.
            db.execSQL("ALTER TABLE contacts_table ADD COLUMN \"toNative\" INTEGER DEFAULT 1");
            Log.d("KYLOOK", "Upgrade contacts table for toNative support OK.");
        }
        if (oldVersion < 8 && newVersion > 7) {
            // Created for any upgrade that starts below 8 and ends at 8 or higher.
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
     * Builds a profile from the stored card. It always returns a ProfileClass. When loadProfile
     * gives null, or getKCodes gives null, nothing is added to its visibility list.
     */
    public ProfileClass getProfile() {
        ProfileClass pc = new ProfileClass();
        pc.setCard(loadProfile());
        if (pc.getCard() != null) {
            List<String> kc = getKCodes();
            if (kc != null) {
                List<VisibilityClass> vc = pc.getVisibility();
                // Visibility entries are appended one per KCode, in the order getKCodes returns
                // them. The list from getVisibility is changed in place.
                for (String k : kc) {
                    vc.add(getKCodeVisibility(k));
                }
            }
        }
        return pc;
    }

}
