/*
 * Queries the device's contact groups that are not marked deleted and writes each title and id to
 * the debug log under the tag KYLOOK. Nothing is returned or stored, so log output is its only
 * effect.
 */
package com.welviren.kcode.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class GroupUtil {
    public static void getAndroidGroups(Context context) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, ContactsContract.Groups.DELETED + " = 0", null, null);
        try {
            // A null cursor returns at once; the outer finally still runs, and its null check
            // keeps it from calling close.
            if (null == cursor) {
                return;
            }
            try {
                while (cursor.moveToNext()) {
                    Integer groupid = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    Log.d("KYLOOK", "Groupname = "
                            + cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE))
                            + ", id = " + groupid);
                }
            } catch (Exception e) {
                // An error while reading rows is printed and ends the listing, but the finally
                // still closes the cursor.
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
