package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.welviren.kcode.classes.InfoAccount;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.MessageClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes contacts, their child tables, the message queue, kcode settings and extra
 * accounts in one SQLite database.
 */
public class SQLiteHelper extends SQLiteOpenHelper{

    /**
     * Used directly by testGpsColumn, addGpsColumn and deleteContactExtraAccount. Other methods go
     * through getDB.
     */
    private SQLiteDatabase database;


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
        // The birthday is stored as getTime(), or NULL when there is none.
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

        // Every card added here gets this fixed account name and type. It also gets 0 extra
        // accounts and -1 for raw id and account version, until updateContactAccount overwrites
        // them.
        values.put("accountName", "com.kylook.account");
        values.put("accountType", "com.kylook.account");
        values.put("numberAccounts", 0);
        values.put("accountRawId", -1);
        values.put("accountContactVersion", -1);
        values.put("toNative", lxCard.toNative?1:0);


        try{



            //In order to save the id inside the contact we have to save inside the database and then
            // return the new id therefore we might use replace
            if( (_id = db.replace("contacts_table", null, values)) != -1){
                // The row id is narrowed to int. An id of 2147483648 would be stored on the card
                // as -2147483648.
                lxCard.setId((int)_id);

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
            // Errors are printed and swallowed. The caller can only tell that nothing was saved
            // from an id that was not set.
            e.printStackTrace();
        }
    }

    public void removeContact(int profileId){
        SQLiteDatabase db = getDB();

        try {
            db.delete("contacts_table_emails", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_orgs", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_others", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_phones", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_address", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_urls", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_events", "profile_id=?", new String[]{String.valueOf(profileId)});
            db.delete("contacts_table_relations", "profile_id=?", new String[]{String.valueOf(profileId)});

            // Child rows go first and the contact row follows. Group membership is removed last.
            // An exception stops the remaining deletes, and the ones already done stay, since no
            // transaction is used.
            db.delete("contacts_table", "_id=?", new String[]{String.valueOf(profileId)});
            db.delete("group_members_table", "idMember = ?", new String[]{String.valueOf(profileId)});

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addOrUpdateContact(LxCard lxCard){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        long _id = -1;

        // With an existing _id, replace overwrites that row and keeps its id. With -1, no _id is
        // sent and SQLite assigns a new one.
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
            if ((_id = db.replace("contacts_table", null, values)) != -1) {
                lxCard.setId((int) _id);

                // This runs after the row id is known and before the child lists are rewritten for
                // that id. addNewItems follows them, so keep the three steps in this order.
                this.removeItems(lxCard, db, false);

                SQLiteOperations.addOrUpdateEmails(_id, lxCard.getEmails(), db, "contacts_table_emails");
                SQLiteOperations.addOrUpdateUrls(_id, lxCard.getUrls(), db, "contacts_table_urls");
                SQLiteOperations.addOrUpdatePhones(_id, lxCard.getPhones(), db, "contacts_table_phones");
                SQLiteOperations.addOrUpdateOthers(_id, lxCard.getOthers(), db, "contacts_table_others");
                SQLiteOperations.addOrUpdateAddresses(_id, lxCard.getAddresses(), db, "contacts_table_address");
                SQLiteOperations.addOrUpdateOrgs(_id, lxCard.getOrgs(), db, "contacts_table_orgs");
                SQLiteOperations.addOrUpdateEvents(_id, lxCard.getEvents(), db, "contacts_table_events");
                SQLiteOperations.addOrUpdateRelations(_id, lxCard.getRelations(), db, "contacts_table_relations");

                this.addNewItems(_id, lxCard, db, false);

            }
        }catch (Exception e){
            // Unlike addContact, failures here reach the caller.
            throw e;
        }
    }

    public void saveIdRawContact(int idDisp, int idRawContact){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            // The id is passed as a string. SQLite applies the column's type affinity when storing
            // it.
            values.put("idRawContact", String.valueOf(idRawContact));
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void saveContactVersion(int idDisp, int contactVersion){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("contactVersion", String.valueOf(contactVersion));
            // Errors are ignored without any trace. The same holds for the next two setters.
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    public void saveAccountContactVersion(int idDisp, int accountContactVersion){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("accountContactVersion", String.valueOf(accountContactVersion));
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    public void saveIdWeb(int idDisp, int idWeb){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("idWeb", String.valueOf(idWeb));
            db.update("contacts_table", values, "_id=?", new String[]{Integer.toString(idDisp)});
            // The same idDisp matches _id in contacts_table but the idDisp column in queue_table.
            db.update("queue_table", values, "idDisp = ?", new String[]{Integer.toString(idDisp)});
        }catch (Exception e){

        }
    }

    public long addMessage(MessageClass mc){

        SQLiteDatabase db = getDB();
        try{
            ContentValues values = new ContentValues();

            values.put("cod_op", mc.getCod_op());
            values.put("idDisp", mc.getIdDisp());
            if(mc.getIdWeb() == null){
                // A missing web id is queued as "0" rather than NULL.
                values.put("idWeb", "0");
            }else{
                values.put("idWeb", mc.getIdWeb());
            }
            values.put("xml", mc.getXml());
            // The id is -1 if the insert fails. That value is also set on the message.
            long id = db.insert("queue_table", null, values);
            mc.set_id(id);
            return id;

        }catch (Exception e){

        }
        return -1;
    }

    public void deleteMessage(int id){

        SQLiteDatabase db = getDB();
        try{
            db.delete("queue_table", "_id=?", new String[]{String.valueOf(id)});
        }catch (Exception e){

        }
    }

    public void deleteMessagesUseless(int idDisp){

        SQLiteDatabase db = getDB();
        try{
            // Rows of this device id are kept when cod_op is 2, 9, 4 or 6. deleteAllMessagesWithId
            // keeps only 9, 4 and 6.
            db.delete("queue_table", "idDisp = ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ?",
                    new String[]{String.valueOf(idDisp), String.valueOf(2), String.valueOf(9), String.valueOf(4), String.valueOf(6)});
        }catch (Exception e){

        }
    }

    public void deleteAllMessagesWithId(int idDisp){

        SQLiteDatabase db = getDB();
        try{
            db.delete("queue_table", "idDisp = ? AND cod_op <> ? AND cod_op <> ? AND cod_op <> ?",
                    new String[]{String.valueOf(idDisp), String.valueOf(9), String.valueOf(4), String.valueOf(6)});
        }catch (Exception e){

        }
    }

    public List<MessageClass> getMessages(){

        List<MessageClass> messages = new ArrayList<MessageClass>();

        SQLiteDatabase db = getDB();

        // No ordering is requested, so messages come back in whatever order SQLite returns. A read
        // error stops the loop and the rows read so far are returned.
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

    public boolean existsContact(LxCard lxCard){

        boolean exists = false;
        SQLiteDatabase db = getDB();
        SQLiteStatement statement = null;
        try{
            statement = db.compileStatement("select count(*) from contacts_table where idWeb=?");
            Object idWeb = lxCard.getIdWeb();
            // SQL compares NULL with "=" as unknown, so a card without idWeb never counts as
            // existing and this returns false.
            if(idWeb == null){
                statement.bindNull(1);
            }else{
                statement.bindString(1, String.valueOf(idWeb));
            }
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

    public List<String> getKCodes(){

        List<String> kcodes = new ArrayList<String>();

        SQLiteDatabase db = getDB();

        Cursor cursor = db.query("kcode_table", new String[]{"kcode"}, null, null, null, null, null);
        try{

            if(cursor != null){
                while (cursor.moveToNext()){
                    String kcode = cursor.getString(cursor.getColumnIndex("kcode"));
                    // A null value and the literal string "null" are both left out. existKCodeTemp
                    // looks for the latter.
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

    public boolean existKCodeTemp(){

        SQLiteDatabase db = getDB();

        // LIKE without wildcards matches the literal text "null" ignoring ASCII case, so "NULL"
        // also counts. If the cursor is null, the exception is caught and false is returned.
        Cursor cursor = db.query("kcode_table", null, "kcode LIKE ?", new String[]{"null"}, null, null, null);

        boolean exists = false;

        try{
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

        VisibilityClass vc = null;

        List<VisibilityRow> visibilityRows = new ArrayList<VisibilityRow>();

        SQLiteDatabase db = getDB();

        // The kcode is used as a LIKE pattern, so "%" or "_" inside it act as wildcards and ASCII
        // case is ignored. Only the first matching settings row is read.
        Cursor cursor = db.query("kcode_table", null, "kcode LIKE ?", new String[]{kcode}, null, null, null);


        try{

            if(cursor != null){
                // A VisibilityClass is returned even when no settings row matches. It then carries
                // only the kcode, and its visibility rows are left unset. Null is returned only
                // when the cursor itself is null.
                vc = new VisibilityClass();
                vc.setKcode(kcode);
                if(cursor.moveToFirst()){

                    vc.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    int active = cursor.getInt(cursor.getColumnIndex("active"));
                    // Any value other than 1 counts as inactive.
                    if(active == 1){
                        vc.setActive(true);
                    }else{
                        vc.setActive(false);
                    }

                    vc.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                    vc.setTitle(cursor.getInt(cursor.getColumnIndex("title")));
                    vc.setNote(cursor.getInt(cursor.getColumnIndex("note")));
                    vc.setImage(cursor.getInt(cursor.getColumnIndex("image")));

                    // The settings cursor is closed before the variable is reused, so the finally
                    // block only has to close the visibility cursor.
                    if(cursor != null){
                        cursor.close();
                    }

                    cursor = db.query("kcode_visibility_table", null, "kcode LIKE ?", new String[]{kcode}, null, null, null);

                    // Each row gives the type as its table name, the row id, and a value stored as
                    // int.
                    while (cursor.moveToNext()){
                        VisibilityRow visibilityRow = new VisibilityRow();
                        visibilityRow.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        visibilityRow.setKcode(cursor.getString(cursor.getColumnIndex("kcode")));
                        visibilityRow.setTable(cursor.getString(cursor.getColumnIndex("type")));
                        visibilityRow.setId_row(cursor.getInt(cursor.getColumnIndex("idrow")));
                        visibilityRow.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                        visibilityRows.add(visibilityRow);
                    }
                    vc.setVisibilityRows(visibilityRows);
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return  vc;
    }

    /**
     * Every table is emptied one by one without a transaction. An exception leaves the tables
     * after it untouched and reaches the caller.
     */
    public void cleanDatabase(){

        SQLiteDatabase db = getDB();
        db.delete("my_profile_table", null, null);
        db.delete("my_profile_table_emails", null, null);
        db.delete("my_profile_table_urls", null, null);
        db.delete("my_profile_table_orgs", null, null);
        db.delete("my_profile_table_phones", null, null);
        db.delete("my_profile_table_others", null, null);
        db.delete("my_profile_table_address", null, null);
        db.delete("my_profile_table_events", null, null);
        db.delete("my_profile_table_relations", null, null);
        db.delete("contacts_table", null, null);
        db.delete("contacts_table_emails", null, null);
        db.delete("contacts_table_urls", null, null);
        db.delete("contacts_table_orgs", null, null);
        db.delete("contacts_table_phones", null, null);
        db.delete("contacts_table_others", null, null);
        db.delete("contacts_table_address", null, null);
        db.delete("contacts_table_events", null, null);
        db.delete("contacts_table_relations", null, null);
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



    public ArrayList<InfoAccount> getExtraAccounts(int idMember){

        ArrayList<InfoAccount> infoAccounts = new ArrayList<InfoAccount>();

        // Returns one entry per account row of this member. An error is logged and the entries
        // read so far are returned.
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
     * Only the account columns of the contact are changed; other fields stay as stored.
     */
    public synchronized void updateContactAccount(LxCard lxCard){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("accountName", lxCard.getAccountName());
        values.put("accountType", lxCard.getAccountType());
        values.put("accountRawId", lxCard.getAccountRawId());
        values.put("accountContactVersion", lxCard.getAccountContactVersion());
        values.put("numberAccounts", lxCard.getNumberAccounts());
        values.put("toNative", lxCard.toNative?1:0);

        db.update("contacts_table", values, "_id = ?", new String[]{String.valueOf(lxCard.getId())});
    }

    public synchronized boolean addContactExtraAccount(LxCard lxCard, InfoAccount infoAccount) {
        Boolean added = false;

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("idMember", lxCard.getId());
        values.put("accountName", infoAccount.getAccountName());
        values.put("accountType", infoAccount.getAccountType());
        // The InfoAccount contact id is stored as accountRawId. updateExtraAccountVersion and
        // deleteContactExtraAccount look rows up by it.
        values.put("accountRawId", infoAccount.getAccountIdContact());
        values.put("accountContactVersion", infoAccount.getAccountContactVersion());

        try {
            // False covers both a failed insert (-1) and an SQLException.
            if (db.insert("account_table", null, values) == -1) {
                added = false;
                Log.d("addContactExtraAccount", "FALSE");
            } else {
                added = true;
                Log.d("addContactExtraAccount", "TRUE");
            }
        }catch (SQLException e){
            added = false;
        }

        return added;
    }

    public void updateNumberAccounts(int profileId, int numAccounts){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("numberAccounts", numAccounts);

        db.update("contacts_table", values, "_id = ?", new String[]{String.valueOf(profileId)});
    }

    public void updateExtraAccountVersion(int accountContactVersion, InfoAccount infoAccount){

        SQLiteDatabase db = getDB();

        ContentValues values = new ContentValues();
        values.put("accountContactVersion", accountContactVersion);

        // Rows are matched by raw id only, so every account row with that raw id gets the new
        // version, whichever member owns it.
        db.update("account_table", values, "accountRawId = ?", new String[]{String.valueOf(infoAccount.getAccountIdContact())});
    }

    public boolean deleteContactExtraAccount(LxCard lxCard, InfoAccount infoAccount){

        // Deletes every account row with that raw id, whatever the member. Returns true when at
        // least one row went.
        int rows = database.delete("account_table", "accountRawId = ?", new String[]{String.valueOf(infoAccount.getAccountIdContact())});

        if(rows < 1) {
            return false;
        }

        return true;
    }

    public boolean testGpsColumn(){

        if (this.database == null) {
            this.getDB();
        }
        try {
            // The query only checks whether the gps column exists. If it is missing, SQLite
            // rejects the statement and false is returned.
            Cursor c = database.query("contacts_table_address", new String[]{String.valueOf("gps")}, " profile_id = ?", new String[]{String.valueOf(-1)}, null, null, null, null);
            if (c != null)
                c.moveToFirst();
        }catch(Exception e){
            return false;
        }
        return true;
    }

    public void addGpsColumn(){

        // getDB is called first when the field is still null.
        if (this.database == null) {
            this.getDB();
        }
        try {
            // Fails with an exception if the column already exists. Call it only after
            // testGpsColumn returns false.
            database.execSQL("ALTER TABLE contacts_table_address ADD COLUMN gps STRING DEFAULT ''");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }



}
