package com.welviren.kcode.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Returns true when an account_table row for this id carries a different
     * accountContactVersion, or a contacts_table row differs in contactVersion or
     * accountContactVersion. Returns false when neither table holds a Google or Yahoo row for the
     * id, or when a query throws.
     */
    public boolean hasGoogleYahooAccountModified(int idContact, int accountContactVersion) {
        String SQL_SELECT_COUNT_ALL_GOOGLE_YAHOO = "select count(*) from account_table where accountRawId=? AND (accountType='com.google' OR accountType='com.yahoo.mobile.client.share.account')";
        Boolean modified = false;
        SQLiteDatabase db = getDB();
        Cursor cursor = db.rawQuery(SQL_SELECT_COUNT_ALL_GOOGLE_YAHOO, new String[]{String.valueOf(idContact)});
        if (cursor != null) {
            try {
                // count(*) always yields exactly one row, so reading column 0 after moveToFirst is
                // valid.
                cursor.moveToFirst();
                int numContacts = cursor.getInt(0);
                cursor.close();
                if (numContacts == 0) {
                    //sync: check modification on contact but account was deleted
                    String SQL_PURIFY_ACCOUNT = "select count(*) from contacts_table where accountRawId=? AND (accountType='com.google' OR accountType='com.yahoo.mobile.client.share.account')";
                    // An account row may be gone while its contacts remain, so the contacts are
                    // still checked for changes.
                    cursor = db.rawQuery(SQL_PURIFY_ACCOUNT, new String[]{String.valueOf(idContact)});
                    cursor.moveToFirst();
                    numContacts = cursor.getInt(0);
                    cursor.close();
                    if (numContacts <= 0) {
                        // neither the account nor the contacts hold a matching row
                        return modified;
                    }
                }
                // This count and the next are not limited by accountType.
                String SQL_PURIFY_CONTACTS = "select count(*) from account_table where accountRawId=? AND accountContactVersion<>?";
                cursor = db.rawQuery(SQL_PURIFY_CONTACTS, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion)});
                cursor.moveToFirst();
                numContacts = cursor.getInt(0);
                cursor.close();
                if (numContacts != 0) {
                    modified = true;
                } else {
                    // The same id is matched both as idRawContact and as accountRawId, compared
                    // against the same version. A row counts if either pair differs.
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
                // Also runs on the early return, closing whichever cursor was opened last.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return modified;
    }

    /**
     * Same checks as hasGoogleYahooAccountModified, but for the single given accountType.
     */
    public boolean hasAccountModified(int idContact, int accountContactVersion, String accountType) {
        String SQL_ACCOUNT_MODIFIED = "select count(*) from account_table where accountRawId=? AND accountType=?";
        Boolean modified = false;
        SQLiteDatabase db = getDB();
        // String.valueOf turns a null accountType into the text "null", so it matches no real type
        // rather than SQL NULL.
        Cursor cursor = db.rawQuery(SQL_ACCOUNT_MODIFIED, new String[]{String.valueOf(idContact), String.valueOf(accountType)});
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int numContacts = cursor.getInt(0);
                cursor.close();
                if (numContacts == 0) {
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
                String SQL_PURIFY_CONTACTS = "select count(*) from account_table where accountRawId=? AND accountContactVersion<>?";
                cursor = db.rawQuery(SQL_PURIFY_CONTACTS, new String[]{String.valueOf(idContact), String.valueOf(accountContactVersion)});
                cursor.moveToFirst();
                numContacts = cursor.getInt(0);
                cursor.close();
                if (numContacts != 0) {
                    modified = true;
                } else {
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

}
