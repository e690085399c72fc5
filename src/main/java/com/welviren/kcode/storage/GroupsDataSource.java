/*
 * Reads and writes local groups in group_table_v2 and their membership rows in
 * group_members_table, which link a group's local _id (idGroup) to a contact's idWeb (idMember).
 * updateGroups and updateContactsGroup reconcile the stored data with an incoming list. They diff
 * it against the current rows, skip changes that GroupsHelper's pending operations still cover,
 * and then call the add and delete methods. The Cursor-returning queries build display rows from
 * contacts_table with a fallback name and leave the open cursor for the caller to close. The count
 * and lookup methods close their own cursors.
 */
package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.GroupsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GroupsDataSource {
    /**
     * Shared helper from Globals; context is kept so reconciliation can load GroupsHelper's
     * pending operations.
     */
    SQLiteHelper dbHelper;
    Context context;

    public GroupsDataSource(Context context) {
        dbHelper = Globals.getDbManager(context);
        this.context = context;
    }

    /**
     * An id of -1 marks a group not yet stored: it is inserted and the new row id is written back
     * into the object. Otherwise the row with that _id is updated. If insert fails it returns -1,
     * so the group keeps -1; any exception is swallowed without logging.
     */
    public void addOrUpdateGroup(GroupClass group) {
        try {
            SQLiteDatabase db = dbHelper.getDB();
            ContentValues groupData = new ContentValues();
            groupData.put("idWeb", group.getIdWeb());
            groupData.put("name", group.getName());
            if (group.getId() == -1) {
                long id = db.insert(
                        "group_table_v2",
                        null,
                        groupData);
                group.setId((int)id);
            } else {
                db.update("group_table_v2", groupData, BaseColumns._ID + " = ?", new String[]{ String.valueOf(group.getId()) });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the group row and then every membership row with its local id; if the first delete
     * throws, the second does not run.
     */
    public void deleteGroup(GroupClass group) {
        try {
            SQLiteDatabase db = dbHelper.getDB();
            db.delete("group_table_v2", BaseColumns._ID + " = ?", new String[]{ String.valueOf(group.getId()) });
            db.delete("group_members_table", "idGroup = ?", new String[]{ String.valueOf(group.getId()) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups are matched by idWeb and name together, so a renamed group counts as one missing and
     * one new. Example: stored {idWeb 7, "Work"} and incoming {idWeb 7, "Office"} leads to
     * deleting the stored row and passing the incoming group to addOrUpdateGroup. That call
     * inserts or updates depending on the id the incoming group carries.
     */
    public void updateGroups(List<GroupClass> newList) {
        List<GroupClass> current = getGroups();

        //search to delete
        for (GroupClass group : current) {
            if (!containsGroup(newList, group)) {
                boolean esta = false;
                // si no está en la lista, validar en pendientes de envio
                List<GroupsHelper.PendingGroupOperations> pendings = GroupsHelper.getPendingOperations(context);
                for (GroupsHelper.PendingGroupOperations pendingGroup : pendings) {
                    if (group.getId() == pendingGroup.group.getId()) {
                        esta = true;
                        break;
                    }
                }
                if (!esta)
                    deleteGroup(group);
            }
        }

        //search to add
        for (GroupClass group : newList) {
            boolean esta = false;
            if (!containsGroup(current, group)) {
                // si no está en la lista, validar en pendientes de envio
                List<GroupsHelper.PendingGroupOperations> pendings = GroupsHelper.getPendingOperations(context);
                for (GroupsHelper.PendingGroupOperations pendingGroup : pendings) {
                    if (group.getIdWeb() == pendingGroup.group.getIdWeb()) {
                        esta = true;
                        break;
                    }
                }
                if (!esta)
                    addOrUpdateGroup(group);
            }
        }
    }

    /**
     * Linear search requiring equal idWeb and equal name; each aux in the list must have a
     * non-null name, or equals is called on null.
     */
    private boolean containsGroup(List<GroupClass> list ,GroupClass group) {
        boolean result = false;
        for (GroupClass aux : list) {
            if(aux.getIdWeb() == group.getIdWeb() && aux.getName().equals(group.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads every stored group with its local _id, idWeb and name; an empty table gives an empty
     * list, and a read error keeps the groups already read.
     */
    public List<GroupClass> getGroups() {
        List<GroupClass> groupList = new ArrayList<GroupClass>();
        SQLiteDatabase db = dbHelper.getDB();
        Cursor cursor = db.query("group_table_v2", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    GroupClass group = new GroupClass();
                    group.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    group.setIdWeb(cursor.getInt(cursor.getColumnIndex("idWeb")));
                    group.setName(cursor.getString(cursor.getColumnIndex("name")));

                    groupList.add(group);
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                cursor.close();
            }
        }

        return groupList;
    }

    /**
     * The computed name column falls back when name, secondName and familyName are all null or
     * empty. It tries the first email, then organization (with " - job" appended when job is
     * longer than 1 character), then the first phone, then the first URL, then ''. Example: no
     * names and no email, organization "Acme", job "Dev" gives "Acme - Dev", but organization "A"
     * is too short and falls through to the phone. The inner join yields one row per matching
     * membership row.
     */
    public Cursor getContactsGroup(GroupClass group, String order) {
        SQLiteDatabase db = null;
        String queryContacts = "SELECT c._id as _id, " +
                "c.idWeb as idWeb, " +
                " (CASE WHEN (ifnull(c.name, '') = '' AND " +
                " ifnull(c.secondName, '') = '' AND " +
                "ifnull(c.familyName, '') = '' ) THEN " +
                " IFNULL(IFNULL((SELECT value FROM contacts_table_emails" +
                " WHERE profile_id = c._id LIMIT 1), " +
                " (SELECT  case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b " +
                " FROM contacts_table_orgs WHERE profile_id = c._id LIMIT 1))," +
                "IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = c._id LIMIT 1)," +
                "IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = c._id LIMIT 1),'')))" +
                "  ELSE name END) as name" +
                ", c.secondName as secondName" +
                ", c.familyName as familyName" +
                ", c.image as image, '-1' as idGroup";
        String fromContacts = " FROM contacts_table c INNER JOIN (Select * FROM group_members_table WHERE idGroup = ?) g ON " +
                "g.idMember = c.idWeb";
        // order is spliced into the SQL text as is, so it must be a valid ORDER BY expression such
        // as a column name; LOCALIZED is Android's locale-aware collation.
        String orderContacts = " ORDER BY " + order + " COLLATE LOCALIZED ASC";

        try {
            db = dbHelper.getDB();
            // Returns an open cursor that the caller must close, or null if building or running
            // the query throws.
            return db.rawQuery(queryContacts + fromContacts + orderContacts, new String[]{String.valueOf(group.getId())});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists contacts whose idWeb appears in no membership row of any group, with the same fallback
     * name and a constant idGroup of '-1'. Under SQL NOT IN rules, a NULL idMember anywhere would
     * make the filter match no contacts.
     */
    public Cursor getContactsUnasigneds(String order) {
        SQLiteDatabase db = null;
        String queryContacts = "SELECT " +
                " c._id as _id, " +
                "c.idWeb as idWeb, " +
                " (CASE WHEN (ifnull(c.name, '') = '' AND " +
                " ifnull(c.secondName, '') = '' AND " +
                "ifnull(c.familyName, '') = '' ) THEN " +
                " IFNULL(IFNULL((SELECT value FROM contacts_table_emails" +
                " WHERE profile_id = c._id LIMIT 1), " +
                " (SELECT  case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b " +
                " FROM contacts_table_orgs WHERE profile_id = c._id LIMIT 1))," +
                "IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = c._id LIMIT 1)," +
                "IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = c._id LIMIT 1),'')))" +
                "  ELSE name END) as name" +
                ", c.secondName as secondName" +
                ", c.familyName as familyName" +
                ", c.image as image, '-1' as idGroup";
        String fromContacts = " FROM contacts_table c" +
                " WHERE c.idWeb NOT IN (Select idMember FROM group_members_table)";
        String orderContacts = " ORDER BY " + order + " COLLATE LOCALIZED ASC";

        try {
            db = dbHelper.getDB();
            return db.rawQuery(queryContacts + fromContacts + orderContacts, new String[]{});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists every contact and sets idGroup to this group's id when the contact is a member, else
     * '-1'. Example: for group 4, a member row shows 4 and any other contact shows '-1'. The only
     * ? placeholder is in the select list, so the bound argument feeds that subquery.
     */
    public Cursor getContactsToAddGroup(GroupClass group, String order) {
        SQLiteDatabase db = null;
        String queryContacts = "SELECT " +
                " c._id as _id, " +
                "c.idWeb as idWeb, " +
                " (CASE WHEN (ifnull(c.name, '') = '' AND " +
                " ifnull(c.secondName, '') = '' AND " +
                "ifnull(c.familyName, '') = '' ) THEN " +
                " IFNULL(IFNULL((SELECT value FROM contacts_table_emails" +
                " WHERE profile_id = c._id LIMIT 1), " +
                " (SELECT  case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b " +
                " FROM contacts_table_orgs WHERE profile_id = c._id LIMIT 1))," +
                "IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = c._id LIMIT 1)," +
                "IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = c._id LIMIT 1),'')))" +
                "  ELSE name END) as name" +
                ", c.secondName as secondName" +
                ", c.familyName as familyName" +
                ", c.image as image, " +
                " IFNULL((SELECT idGroup FROM group_members_table WHERE idMember=c.idWeb AND idGroup = ?),'-1') as idGroup ";
        String fromContacts = " FROM contacts_table c ";
        String orderContacts = " ORDER BY " + order + " COLLATE LOCALIZED ASC";

        try {
            db = dbHelper.getDB();
            return db.rawQuery(queryContacts + fromContacts + orderContacts, new String[]{String.valueOf(group.getId())});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rows as getContactsGroup, but filtered with IN instead of a join, so each contact
     * appears at most once even if its membership row is duplicated.
     */
    public Cursor getContactsInGroup(GroupClass group, String order) {
        SQLiteDatabase db = null;
        String queryContacts = "SELECT " +
                " c._id as _id, " +
                "c.idWeb as idWeb, " +
                " (CASE WHEN (ifnull(c.name, '') = '' AND " +
                " ifnull(c.secondName, '') = '' AND " +
                "ifnull(c.familyName, '') = '' ) THEN " +
                " IFNULL(IFNULL((SELECT value FROM contacts_table_emails" +
                " WHERE profile_id = c._id LIMIT 1), " +
                " (SELECT  case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b " +
                " FROM contacts_table_orgs WHERE profile_id = c._id LIMIT 1))," +
                "IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = c._id LIMIT 1)," +
                "IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = c._id LIMIT 1),'')))" +
                "  ELSE name END) as name" +
                ", c.secondName as secondName" +
                ", c.familyName as familyName" +
                ", c.image as image, '-1' as idGroup";
        String fromContacts = " FROM contacts_table c" +
                " WHERE c.idWeb IN (Select idMember FROM group_members_table WHERE idGroup = ?)";
        String orderContacts = " ORDER BY " + order + " COLLATE LOCALIZED ASC";

        try {
            db = dbHelper.getDB();
            return db.rawQuery(queryContacts + fromContacts + orderContacts, new String[]{String.valueOf(group.getId())});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lists every contact with idGroup always '-1'; null selection args are passed because the
     * query has no placeholders.
     */
    public Cursor getContactsToAddGroup(String order) {
        SQLiteDatabase db = null;
        String queryContacts = "SELECT " +
                " c._id as _id, " +
                "c.idWeb as idWeb, " +
                " (CASE WHEN (ifnull(c.name, '') = '' AND " +
                " ifnull(c.secondName, '') = '' AND " +
                "ifnull(c.familyName, '') = '' ) THEN " +
                " IFNULL(IFNULL((SELECT value FROM contacts_table_emails" +
                " WHERE profile_id = c._id LIMIT 1), " +
                " (SELECT  case when length(organization) > 1 then (case when length(job)>1 then organization || ' - ' || job else organization end) else NULL end as b " +
                " FROM contacts_table_orgs WHERE profile_id = c._id LIMIT 1))," +
                "IFNULL((SELECT value FROM contacts_table_phones WHERE profile_id = c._id LIMIT 1)," +
                "IFNULL((SELECT value FROM contacts_table_urls WHERE profile_id = c._id LIMIT 1),'')))" +
                "  ELSE name END) as name" +
                ", c.secondName as secondName" +
                ", c.familyName as familyName" +
                ", c.image as image, '-1' as idGroup";
        String fromContacts = " FROM contacts_table c";
        String orderContacts = " ORDER BY " + order + " COLLATE LOCALIZED ASC";

        try {
            db = dbHelper.getDB();
            return db.rawQuery(queryContacts + fromContacts + orderContacts, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Existing membership rows for these ids are deleted first, then one row is inserted per
     * distinct id. procesados skips repeats, so [3, 3, 5] deletes for 3, 3 and 5 and then inserts
     * only 3 and 5. A failing insert is printed and the loop continues.
     */
    public void addContactsToGroup(GroupClass group, List<Integer> contactIdWeb) {
        List<Integer> procesados = new Vector<>();
        deleteContactsFromGroup(group, contactIdWeb);

        for (Integer idContact : contactIdWeb) {
            if (!procesados.contains(idContact)) {
                procesados.add(idContact);
                try {
                    ContentValues groupData = new ContentValues();
                    groupData.put("idGroup", group.getId());
                    groupData.put("idMember", idContact);

                    dbHelper.getDB().insert(
                            "group_members_table",
                            null,
                            groupData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null group does nothing. Otherwise one delete runs per id, so contactIdWeb must be
     * non-null, and a failing delete is printed and skipped.
     */
    public void deleteContactsFromGroup(GroupClass group, List<Integer> contactIdWeb) {
        SQLiteDatabase db = dbHelper.getDB();
        if (group != null) {
            for (Integer idContact : contactIdWeb) {
                try {
                    db.delete("group_members_table", "idGroup = ? AND idMember = ?", new String[]{String.valueOf(group.getId()),String.valueOf(idContact)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the group's members match contactsIdsWeb, except for contacts that pending operations
     * for this group still list. A removal is held back if a pending operation with codOp 3 lists
     * the contact, and an addition if one with codOp 4 does. Example: current [1, 2] and target
     * [2, 9] remove 1 and add 9, unless the matching pending operation lists them.
     */
    public void updateContactsGroup(List<Integer> contactsIdsWeb, GroupClass group) {
        List<Integer> current = getGroupContactIds(group);
        List<Integer> toDelete = new ArrayList<>();

        //Recorrer completo por los idswebs del grupo y buscar si está en la lista de idswebs. Si no está, eliminarlo del grupo
        for (Integer idContact : current) {
            if (!containsContactId(contactsIdsWeb, idContact)) {
                boolean esta = false;
                // si no está en la lista, validar en pendientes de envio
                for (GroupsHelper.PendingGroupOperations operation : GroupsHelper.getPendingOperations(context)) {
                    if (operation.codOp == 3 && operation.group.getId() == group.getId()) {
                        //Recorrer los contactos de esa operación bucando el contacto. Si lo encuentra dejarlo.
                        for(Integer idCont : operation.contactsIds){
                            if(idContact.intValue() == idCont.intValue()){
                                esta = true;
                                break;
                            }
                        }
                        if(esta)
                            break;
                    }
                }
                if(!esta)
                    toDelete.add(idContact);
            }
        }
        // All removals go out in one deleteContactsFromGroup call.
        if (toDelete.size() > 0)
            deleteContactsFromGroup(group, toDelete);
        // The list is cleared so it can be reused to collect the additions.
        toDelete.clear();

        //Recorrer la lista de idsweb y buscar si está en el grupo. Si no está, agregarlo al grupo
        for (Integer idContact : contactsIdsWeb) {
            if (!containsContactId(current, idContact)) {
                boolean esta = false;
                for (GroupsHelper.PendingGroupOperations operation : GroupsHelper.getPendingOperations(context)) {
                    if (operation.codOp == 4 && operation.group.getId() == group.getId()) {
                        //Recorrer los contactos de esa operación bucando el contacto. Si lo encuentra dejarlo.
                        for(Integer idCont : operation.contactsIds){
                            if(idContact.intValue() == idCont.intValue()){
                                esta = true;
                                break;
                            }
                        }
                        if(esta)
                            break;
                    }
                }
                if(!esta)
                    toDelete.add(idContact);
            }
        }
        // addContactsToGroup deletes any existing rows for these ids before inserting, so no
        // duplicate membership rows are created for them.
        if (toDelete.size() > 0)
            addContactsToGroup(group, toDelete);
    }

    /**
     * Linear search over unboxed values; a null element in currents would throw on unboxing.
     */
    private boolean containsContactId(List<Integer> currents, int contactIdWeb) {
        boolean result = false;
        for (int aux : currents) {
            if(aux == contactIdWeb) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the idMember values for the group's local id in table order, keeping any duplicates;
     * the list is empty when there are no rows.
     */
    private List<Integer> getGroupContactIds(GroupClass group) {
        Cursor cursor = dbHelper.getDB().query("group_members_table",
                null,
                "idGroup = ?",
                new String[] { String.valueOf(group.getId()) },
                null, null, null);
        List<Integer> result = new ArrayList<Integer>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(cursor.getInt(cursor.getColumnIndex("idMember")));
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    /**
     * Uses the same NOT IN filter as getContactsUnasigneds, so it counts that cursor's rows;
     * returns 0 on error.
     */
    public int getContactsUnasignedCount() {
        String queryContacts = "SELECT " +
                "COUNT(*)" +
                " FROM contacts_table" +
                " WHERE idWeb NOT IN (Select idMember FROM group_members_table)";

        SQLiteDatabase db = dbHelper.getDB();
        int cant = 0;
        Cursor cursor = db.rawQuery(queryContacts, new String[]{});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cant = cursor.getInt(0);
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                cursor = null;
            }
        }
        return cant;
    }

    /**
     * Counts the same inner join that getContactsGroup uses, so the total matches that cursor's
     * row count, including duplicates from repeated membership rows.
     */
    public int getContactsGroupCount(GroupClass group) {
        String queryContacts = "SELECT " +
                "COUNT(*) FROM (SELECT c.*" +
                " FROM contacts_table c INNER JOIN (Select * FROM group_members_table WHERE idGroup = ?) g ON " +
                "g.idMember = c.idWeb)";

        SQLiteDatabase db = dbHelper.getDB();
        int cant = 0;
        Cursor cursor = db.rawQuery(queryContacts, new String[]{String.valueOf(group.getId())});
        try {
            if (cursor.moveToFirst()) {
                cant = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("Kylook/ContactsManager", "ERROR", e);
        } finally {
            if (cursor != null)
                cursor.close();
            cursor = null;
        }
        return cant;
    }

    /**
     * Returns the first stored group with this idWeb, or null when none matches or reading fails.
     */
    public GroupClass getGroupByIdWeb(Integer idWeb) {
        GroupClass group = null;

        String query = "SELECT " + BaseColumns._ID + ", " +
                "idWeb, " +
                "name" +
                " FROM group_table_v2" +
                " WHERE idWeb = ? ";

        SQLiteDatabase db = dbHelper.getDB();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(idWeb)});

        try {
            if (cursor.moveToFirst()) {
                GroupClass g = new GroupClass();
                g.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                g.setIdWeb(cursor.getInt(cursor.getColumnIndex("idWeb")));
                g.setName(cursor.getString(cursor.getColumnIndex("name")));
                group = g;
            }

        } catch (Exception e) {
            Log.e("Kylook/ContactsManager", "[getGroupByIdWeb] ERROR", e);
        } finally {
            if (cursor != null)
                cursor.close();
            cursor = null;
        }
        return group;
    }
}
