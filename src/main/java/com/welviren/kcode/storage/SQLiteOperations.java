/*
 * Static helpers save contact details into SQLite tables named by the caller, and read and write
 * rows of a notification table. Each contact detail is saved by filling ContentValues with the
 * parent profile id and the item's fields and calling SQLiteDatabase.replace. The returned row id
 * is then written back into the item, so saving the same object again rewrites its row instead of
 * adding another. Each plural method loops over its list and calls the matching single-item
 * method. The notification methods share the fixed table "notification_table" and work on a
 * database the caller opened, except deleteNotificationById, which opens and closes its own.
 */
package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welviren.kcode.KylookNotification;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;

import java.util.ArrayList;
import java.util.List;

public class SQLiteOperations {


    /**
     * Saves the items in list order and writes nothing for an empty list; each item's id is
     * updated in place by addOrUpdateEmail.
     */
    public static void addOrUpdateEmails(long profileId, List<EmailClass> list, SQLiteDatabase db, String emailTabla) {
        for (EmailClass email : list) {
            addOrUpdateEmail(profileId, email, db, emailTabla);
        }
    }

    /**
     * An id of -1 marks an email that is not stored yet, so _id is left out and SQLite assigns a
     * new row id. A known id makes replace delete the row holding that id and insert these values
     * under the same id.
     */
    public static void addOrUpdateEmail(long profileId, EmailClass email, SQLiteDatabase db, String emailTabla) {
        ContentValues cv = new ContentValues();
        if (email.getId() != -1) {
            cv.put("_id", email.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("type", email.getType());
        cv.put("value", email.getValue());
        cv.put("label", email.getLabel());

        // replace returns the row id, or -1 on error; the long is narrowed to int and stored, so
        // after a failure the item's id is -1 again and the next call inserts a new row.
        email.setId((int) db.replace(emailTabla, null, cv));

    }

    public static void addOrUpdateUrls(long profileId, List<UrlClass> list, SQLiteDatabase db, String urlTabla) {
        for (UrlClass url : list) {
            addOrUpdateUrl(profileId, url, db, urlTabla);
        }
    }

    /**
     * Follows the same id rule as addOrUpdateEmail: -1 inserts a new row, any other id rewrites
     * that row, and the resulting row id is stored back in urlClass.
     */
    public static void addOrUpdateUrl(long profileId, UrlClass urlClass, SQLiteDatabase db, String urlTabla) {
        ContentValues cv = new ContentValues();
        if (urlClass.getId() != -1) {
            cv.put("_id", urlClass.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("type", urlClass.getType());
        cv.put("value", urlClass.getValue());
        cv.put("label", urlClass.getLabel());

        urlClass.setId((int) db.replace(urlTabla, null, cv));

    }

    public static void addOrUpdatePhones(long profileId, List<PhoneClass> list, SQLiteDatabase db, String tabla) {
        for (PhoneClass phone : list) {
            addOrUpdatePhone(profileId, phone, db, tabla);
        }
    }


    /**
     * Same id rule as addOrUpdateEmail, with one extra column, place, next to type, value and
     * label.
     */
    public static void addOrUpdatePhone(long profileId, PhoneClass phoneClass, SQLiteDatabase db, String phoneTabla) {
        ContentValues cv = new ContentValues();
        if (phoneClass.getId() != -1) {
            cv.put("_id", phoneClass.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("place", phoneClass.getPlace());
        cv.put("type", phoneClass.getType());
        cv.put("value", phoneClass.getValue());
        cv.put("label", phoneClass.getLabel());

        phoneClass.setId((int) db.replace(phoneTabla, null, cv));

    }

    public static void addOrUpdateOthers(long profileId, List<OtherClass> others, SQLiteDatabase db, String tabla) {
        for (OtherClass other : others) {
            addOrUpdateOther(profileId, other, db, tabla);
        }
    }


    /**
     * Same id rule as addOrUpdateEmail; the type, value and label columns come straight from the
     * item.
     */
    public static void addOrUpdateOther(long profileId, OtherClass otherClass, SQLiteDatabase db, String otherTabla) {
        ContentValues cv = new ContentValues();
        if (otherClass.getId() != -1) {
            cv.put("_id", otherClass.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("type", otherClass.getType());
        cv.put("value", otherClass.getValue());
        cv.put("label", otherClass.getLabel());

        otherClass.setId((int) db.replace(otherTabla, null, cv));

    }

    public static void addOrUpdateAddresses(long profileId, List<AddressClass> addresses, SQLiteDatabase db, String tablaAddress) {
        for (AddressClass add : addresses) {
            addOrUpdateAddress(profileId, add, db, tablaAddress);
        }
    }


    /**
     * Puts each part of the address in its own column, so the address table needs all of these
     * columns. Otherwise it keeps the same -1 id rule and stores the row id back in the item.
     */
    public static void addOrUpdateAddress(long profileId, AddressClass addressClass, SQLiteDatabase db, String addressTabla) {
        ContentValues cv = new ContentValues();

        if (addressClass.getId() != -1) {
            cv.put("_id", addressClass.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("type", addressClass.getType());
        cv.put("apCorreos", addressClass.getApCorreos());
        cv.put("cp", addressClass.getCp());
        cv.put("dirExt", addressClass.getDirExt());
        cv.put("dir", addressClass.getDir());
        cv.put("loc", addressClass.getLoc());
        cv.put("region", addressClass.getRegion());
        cv.put("country", addressClass.getCountry());
        cv.put("label", addressClass.getLabel());
        cv.put("gps", addressClass.getGps());

        addressClass.setId((int) db.replace(addressTabla, null, cv));

    }

    public static void addOrUpdateOrgs(long profileId, List<OrgClass> orgs, SQLiteDatabase db, String organization) {
        for (OrgClass org : orgs) {
            addOrUpdateOrg(profileId, org, db, organization);
        }
    }

    public static void addOrUpdateEvents(long profileId, List<EventClass> events, SQLiteDatabase db, String tablaEvents) {
        for (EventClass eventClass : events) {
            addOrUpdateEvent(profileId, eventClass, db, tablaEvents);
        }
    }

    public static void addOrUpdateRelations(long profileId, List<RelationClass> relationClasses, SQLiteDatabase db, String tablaRelation) {
        for (RelationClass relationClass : relationClasses) {
            addOrUpdateRelation(profileId, relationClass, db, tablaRelation);
        }
    }


    /**
     * Unlike the other details, only the organization and job columns are written, with no type or
     * label. The -1 id rule is the same.
     */
    public static void addOrUpdateOrg(long profileId, OrgClass orgClass, SQLiteDatabase db, String orgTabla) {
        ContentValues cv = new ContentValues();
        if (orgClass.getId() != -1) {
            cv.put("_id", orgClass.getId());
        }

        cv.put("profile_id", profileId);
        cv.put("organization", orgClass.getOrganization());
        cv.put("job", orgClass.getJob());

        orgClass.setId((int) db.replace(orgTabla, null, cv));

    }

    /**
     * An event whose value is null is skipped, so no row is written and its id is left unchanged.
     * The value is stored as the number from getTime(). Any exception while building or writing
     * the row is printed and swallowed, so the caller gets no sign of it.
     */
    public static void addOrUpdateEvent(long profileId, EventClass eventClass, SQLiteDatabase db, String eventTabla) {
        ContentValues cv = new ContentValues();
        try {
            if (eventClass == null || eventClass.getValue() == null) {
                return;
            }

            if (eventClass.getId() != -1) {
                cv.put("_id", eventClass.getId());
            }

            cv.put("profile_id", profileId);
            cv.put("type", eventClass.getType());
            if (eventClass.getValue() != null) {
                cv.put("value", eventClass.getValue().getTime());
            } else {
                cv.putNull("value");
            }

            cv.put("label", eventClass.getLabel());

            eventClass.setId((int) db.replace(eventTabla, null, cv));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void addOrUpdateRelation(long profileId, RelationClass relationClass, SQLiteDatabase db, String relationTabla) {

        ContentValues cv = new ContentValues();
        if (relationClass.getId() != -1) {
            cv.put("_id", relationClass.getId());
        }
        cv.put("profile_id", profileId);
        cv.put("type", relationClass.getType());
        cv.put("value", relationClass.getValue());
        cv.put("label", relationClass.getLabel());

        relationClass.setId((int) db.replace(relationTabla, null, cv));

    }


    /**
     * Returns the id of the row written: the new row id when id is -1 (or -1 if the insert
     * failed), otherwise the id that was passed in.
     */
    public static Integer addOrUpdateNotification(Integer id, String title, String message, String notType, Long ts, Integer status, SQLiteDatabase db) {
        Integer flag = KylookNotification.FLAG_NONE;

        // A suffix after "_" in the type selects the display flag
        if (notType.contains("_")) {
            // Only the first two parts are used. "SYNC_NEEDVIEW" is stored as not_type "SYNC" with
            // FLAG_NEEDVIEW, "SYNC_OTHER" as "SYNC" with FLAG_NONE, and "A_B_NEEDCLICK" as "A"
            // with FLAG_NONE, because ss[1] is "B".
            String[] ss = notType.split("_");
            if (ss.length > 1) {
                notType = ss[0];
                if (ss[1].equalsIgnoreCase("NEEDVIEW")) {
                    flag = KylookNotification.FLAG_NEEDVIEW;
                } else if (ss[1].equalsIgnoreCase("NEEDCLICK")) {
                    flag = KylookNotification.FLAG_NEEDCLICK;
                }
            }
        }
        ContentValues cv = new ContentValues();

        cv.put("not_type", notType);
        cv.put("created_at", ts);
        cv.put("status", status);
        cv.put("flag", flag);
        cv.put("title", title);
        cv.put("message", message);


        // insert lets SQLite choose the id and returns it as a long, which is narrowed here. With
        // a caller's id, replace overwrites the row with that id, or creates it if there is none.
        if (id == -1) {
            id = ((Long) db.insert("notification_table", null, cv)).intValue();
        } else {
            cv.put("_id", id);
            db.replace("notification_table", null, cv);
        }

        return id;
    }

    /**
     * Returns the _id of the first row whose message matches exactly, or -1 when none matches or
     * reading fails. No ordering is given, so with duplicate messages SQLite decides which row
     * comes first.
     */
    public static Integer getNoticationIdByMessage(String message, SQLiteDatabase db) {
        Integer id = -1;
        Cursor cursor = db.query("notification_table", null, "message = ?", new String[]{message}, null, null, null);

        if (cursor != null) {

            try {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Sorting by _id DESC makes the first row the matching one with the highest id. Returns -1
     * when no row has this type.
     */
    public static Integer getFirstNotificationByType(String type, SQLiteDatabase db) {
        Integer id = -1;
        Cursor cursor = db.query("notification_table", null, "not_type = ?", new String[]{type}, null, null, "_id DESC");

        if (cursor != null) {

            try {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Always returns a new object. When no row matches or reading fails, its fields keep the
     * values of a fresh KylookNotification, so callers cannot tell a miss from a hit by a null
     * check. A null id throws at toString().
     */
    public static KylookNotification getNotificationById(Integer id, SQLiteDatabase db) {
        KylookNotification n = new KylookNotification();
        Cursor cursor = db.query("notification_table", null, "_id = ?", new String[]{id.toString()}, null, null, null);

        if (cursor != null) {

            try {
                if (cursor.moveToNext()) {
                    n.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    n.status = cursor.getInt(cursor.getColumnIndex("status"));
                    n.flag = cursor.getInt(cursor.getColumnIndex("flag"));
                    n.notType = cursor.getString(cursor.getColumnIndex("not_type"));
                    n.title = cursor.getString(cursor.getColumnIndex("title"));
                    n.message = cursor.getString(cursor.getColumnIndex("message"));
                    n.ts = cursor.getLong(cursor.getColumnIndex("created_at"));
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return n;
    }


    /**
     * Returns true as soon as one pending row exists. The finally block still closes the cursor
     * before that return takes effect.
     */
    public static Boolean haveHomeNotifications(SQLiteDatabase db) {

        // A notification counts as pending when it is flagged NEEDVIEW with a status below
        // STATUS_VIEWED, or flagged NEEDCLICK with a status below STATUS_CLICKED. The constants
        // are joined into the SQL as literals.
        String sql = "(flag = " + KylookNotification.FLAG_NEEDVIEW + " AND status < " + KylookNotification.STATUS_VIEWED
                + ") OR (flag = " + KylookNotification.FLAG_NEEDCLICK + " AND status < "
                + KylookNotification.STATUS_CLICKED + ")";

        Cursor cursor = db.query("notification_table", null, sql, null, null, null, "created_at ASC");

        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }


    /**
     * Reads every notification, newest created_at first. If reading fails partway, the rows read
     * so far are returned.
     */
    public static ArrayList<KylookNotification> getAllNotifications(SQLiteDatabase db) {
        ArrayList<KylookNotification> list = new ArrayList<>();
        Cursor cursor = db.query("notification_table", null, null, null, null, null, "created_at DESC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    KylookNotification n = new KylookNotification();
                    n.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    n.status = cursor.getInt(cursor.getColumnIndex("status"));
                    n.flag = cursor.getInt(cursor.getColumnIndex("flag"));
                    n.notType = cursor.getString(cursor.getColumnIndex("not_type"));
                    n.title = cursor.getString(cursor.getColumnIndex("title"));
                    n.message = cursor.getString(cursor.getColumnIndex("message"));
                    n.ts = cursor.getLong(cursor.getColumnIndex("created_at"));

                    list.add(n);
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }


    /**
     * Uses the same pending filter as haveHomeNotifications, but returns full objects ordered
     * oldest first.
     */
    public static ArrayList<KylookNotification> getHomeNotifications(SQLiteDatabase db) {

        ArrayList<KylookNotification> list = new ArrayList<>();

        String sql = "(flag = " + KylookNotification.FLAG_NEEDVIEW + " AND status < " + KylookNotification.STATUS_VIEWED
                + ") OR (flag = " + KylookNotification.FLAG_NEEDCLICK + " AND status < "
                + KylookNotification.STATUS_CLICKED + ")";

        Cursor cursor = db.query("notification_table", null, sql, null, null, null, "created_at ASC");

        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    KylookNotification n = new KylookNotification();
                    n.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    n.status = cursor.getInt(cursor.getColumnIndex("status"));
                    n.flag = cursor.getInt(cursor.getColumnIndex("flag"));
                    n.notType = cursor.getString(cursor.getColumnIndex("not_type"));
                    n.title = cursor.getString(cursor.getColumnIndex("title"));
                    n.message = cursor.getString(cursor.getColumnIndex("message"));
                    n.ts = cursor.getLong(cursor.getColumnIndex("created_at"));

                    // contains compares with KylookNotification.equals, and a row is added only if
                    // no equal entry is already in the list.
                    if (!list.contains(n))
                        list.add(n);
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Changes only the status column. An id of -1 writes nothing, and an id that matches no row
     * updates nothing without any error.
     */
    public static void updateNotificationStatus(Integer id, int newStatus, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus);
        if (id != -1) {
            db.update("notification_table", cv, "_id = ?", new String[]{String.valueOf(id)});
        }
    }


    /**
     * Opens its own database through SQLiteHelper and closes it after the delete, so callers need
     * no open handle. Deleting a missing id removes nothing.
     */
    static void deleteNotificationById(Context context, int id) {
        SQLiteHelper helper = new SQLiteHelper(context);
        SQLiteDatabase db = helper.getDB();
        db.delete("notification_table", "_id = ?", new String[]{String.valueOf(id)});
        helper.closeDatabase();
    }
}
