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
 * Manage query for all tables used for contacts
 */

public class SQLiteHelper extends SQLiteOpenHelper {


    /**
     * get THE LIST OF ALL MY CONTACTS
     * @param toNative BOOLEAN TRUE OBTAIN THE KBCARDS CONTACTS IN MY DEVICE
     * @return LIST OF CONTACTS
     */
    public List<LxCard> getMyContacts(Boolean toNative) {

        // The result is never null: an empty table gives an empty list, and a failure part-way
        // returns the contacts read before it.
        final List<LxCard> mycontacts = new ArrayList<LxCard>();
        final SQLiteDatabase dataBase = this.getDB();
        // The toNative flag is stored as 0 or 1, so only rows saved with the matching value come
        // back. The argument must not be null, since it is unboxed here.
        final Cursor cur = dataBase.query("contacts_table", null, "toNative = ?", new String[]{toNative ? "1" : "0"}, null, null, null, null);
        Cursor cur2 = null;
        Integer curIdC;

        try {
            while (cur.moveToNext()) {

                LxCard aContact = new LxCard();
                // This _id is the key that every child table below matches through its profile_id
                // column.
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
                aContact.setAccountRawId(cur.getInt(cur.getColumnIndex("accountRawId")));
                aContact.setNumberAccounts(cur.getInt(cur.getColumnIndex("numberAccounts")));
                aContact.setAccountContactVersion(cur.getInt(cur.getColumnIndex("accountContactVersion")));

                // The birthday is stored as epoch milliseconds. A NULL column gives a null date
                // instead of epoch zero, and 86400000 would read back as one day after the epoch.
                if (!cur.isNull(cur.getColumnIndex("bday"))) {
                    Long dataL = cur.getLong(cur.getColumnIndex("bday"));
                    Date bday = new Date(dataL);
                    aContact.setBday(bday);
                } else {
                    aContact.setBday(null);
                }
                // Any nonzero value counts as true, not just 1.
                if (cur.getInt(cur.getColumnIndex("toNative")) == 0) {
                    aContact.toNative = false;
                } else {
                    aContact.toNative = true;
                }
                // Only a positive value marks the contact as having an image; 0 or a negative
                // value does not.
                if (cur.getInt(cur.getColumnIndex("image")) > 0) {
                    aContact.setHasImage(true);
                } else {
                    aContact.setHasImage(false);
                }
                // all the lists inside the contact
                List<EmailClass> myEmails = new ArrayList<EmailClass>();
                // Child columns are read by position: 0 is the row id, column 1 is skipped, and
                // the values start at 2. Reordering the table's columns changes which field gets
                // which value.
                cur2 = dataBase.query("contacts_table_emails", null, "profile_id = ?", new String[]{curIdC.toString()}, null, null, null);
                // If a row fails to read, the rows read before it are kept and the contact still
                // gets this partial list.
                try {
                    while (cur2.moveToNext()) {
                        EmailClass myEmail = new EmailClass();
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
                // Each child cursor is closed before cur2 is pointed at the next query. The
                // finally block only sees the last one.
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
                        // A missing position becomes an empty string, so an address read here
                        // never carries a null gps.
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
                        // The label is looked up by column name here, while the other fields use
                        // fixed positions.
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
                        // Organisations have no type or label; positions 2 and 3 hold the name and
                        // the job.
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
                        // Phones carry an extra place column at 2, which shifts type and value to
                        // 3 and 4.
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
                        // The event date is read as epoch milliseconds, the same encoding as bday.
                        Long dataL = cur2.getLong(cur2.getColumnIndex("value"));
                        Date bday = new Date(dataL);
                        myEvent.setValue(bday);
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

            // This closes a child cursor that is still open when reading stopped early. On a
            // normal exit it is the last one, already closed.
            if (cur2 != null) {
                cur2.close();
            }
            // The cur != null check is always true here, because query() returned before the try
            // block began.
            if (cur != null) {
                cur.close();
            }
        }
        return mycontacts;
    }

    //END--------------------------------------------------------------------------------------------------------------------------



    /**
     * GET THE CONTACT POS BY raw id
     * @param idRaw Id Raw Of any lxCard.java
     * @return POSITION SELECTED
     */
    public Integer getContactPos(Integer idRaw) {

        final SQLiteDatabase dataBase = this.getDB();
        // idRaw must not be null, since it is converted to text before the try block.
        final Cursor cur = dataBase.query("contacts_table", null, "idRawContact=?", new String[]{idRaw.toString()}, null, null, null);
        Integer pos = null;
        try {
            if (cur != null) {
                // Only the first matching row is used. Other rows with the same raw id are
                // ignored, and without an order clause which one comes first is not fixed.
                if (cur.moveToNext()) {

                    // The value returned is the row's _id, not an index into a list. A raw id with
                    // no matching row returns null.
                    pos = cur.getInt(cur.getColumnIndex("_id"));
                }
            }
        } catch (Exception e) {
            // Errors are logged and the method returns null, the same result as a raw id with no
            // matching row.
            Log.e("Kylook/ContactsManager", "ERROR", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return pos;
    }



}
