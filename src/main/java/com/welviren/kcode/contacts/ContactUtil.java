/*
 * Turns scanned address-book data into app objects and looks up device contacts. toLxCard copies a
 * ZXing AddressBookParsedResult into a new LxCard, adding phone, address, URL, email and
 * organization entries only for the fields that are present. inWhatsApp reduces a phone number to
 * digits and scans contacts that have a raw contact of the WhatsApp account type. It returns the
 * first stored number whose trailing digits equal the input, or an empty string. The two methods
 * share no state.
 */
package com.welviren.kcode.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.UrlClass;

public class ContactUtil {
    public static LxCard toLxCard(AddressBookParsedResult result) {
        LxCard card = new LxCard();

        String name = "";
        // Only the first two names are read and concatenated; with no names the card gets an empty
        // name.
        if (result.getNames() != null && result.getNames().length > 0) {
            name = result.getNames()[0];
            if (result.getNames().length > 1) {
                name += result.getNames()[1];
            }
        }
        card.setName(name);

        if (result.getPhoneNumbers() != null && result.getPhoneNumbers().length > 0) {
            for (String phone : result.getPhoneNumbers()) {
                PhoneClass phoneClass = new PhoneClass();
                phoneClass.setValue(phone);
                phoneClass.setPlace(phone);
                card.getPhones().add(phoneClass);
            }
        }

        if (result.getAddresses() != null && result.getAddresses().length > 0) {
            for (String address : result.getAddresses()) {
                AddressClass addressClass = new AddressClass();
                addressClass.setDir(address);
                card.getAddresses().add(addressClass);
            }
        }

        // An empty URL is skipped as well as a null one, so no blank UrlClass is added.
        if (result.getURL() != null && !result.getURL().equals("")) {
            UrlClass uc = new UrlClass();
            uc.setValue(result.getURL());
            card.getUrls().add(uc);
        }

        if (result.getEmails() != null && result.getEmails().length > 0) {
            for (String e : result.getEmails()) {
                EmailClass ec = new EmailClass();
                ec.setValue(e);
                card.getEmails().add(ec);
            }
        }

        if (result.getNote() != null) {
            card.setNote(result.getNote());
        }

        // One OrgClass carries both organization and title; it is added when either is present,
        // and the missing one is left unset.
        if (result.getOrg() != null || result.getTitle() != null) {
            OrgClass orgClass = new OrgClass();
            if (result.getOrg() != null) {
                orgClass.setOrganization(result.getOrg());
            }
            if (result.getTitle() != null) {
                orgClass.setJob(result.getTitle());
            }
            card.getOrgs().add(orgClass);
        }

        return card;
    }

    public static String inWhatsApp(String phone, Context context) {

        String cPhone = "";
        Cursor contactsCV = null;

        try {

            // All non-digits are stripped, so "+1 (555) 123-4567" becomes "15551234567".
            String checkNumber = phone.replaceAll("\\D+", "");

            // Fewer than seven digits returns "" without querying, so a short input cannot match
            // the tail of many stored numbers.
            if (checkNumber.length() < 7)
                return cPhone;

            // Returns one row per raw contact of that account type, so a contact with several such
            // raw contacts is scanned more than once.
            contactsCV = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?", new String[]{"com.whatsapp"}, null);

            if (contactsCV != null && contactsCV.getCount() > 0 && contactsCV.moveToFirst()) {
                do {

                    String whatsAppContactId = contactsCV.getString(contactsCV.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                    if (whatsAppContactId != null) {

                        Cursor whatsApp_ContactV = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{whatsAppContactId}, null);

                        if (whatsApp_ContactV != null) {
                            try {

                            // Only the first phone row of each contact is checked; continue jumps
                            // to the outer moveToNext, and the finally below still closes this
                            // cursor.
                            if (!whatsApp_ContactV.moveToFirst())
                                continue;

                            String number = whatsApp_ContactV.getString(whatsApp_ContactV.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            if (number == null)
                                continue;

                            String normalized = number.replaceAll("\\D+", "");

                            whatsApp_ContactV.close();

                            // Suffix match: input "555 1234567" gives "5551234567", and a stored
                            // "+1 555 123 4567" gives "15551234567", whose last ten digits match,
                            // so the stored text is returned exactly as written.
                            if (normalized.length() >= checkNumber.length()) {

                                if (normalized.substring(normalized.length() - checkNumber.length(), normalized.length()).equals(checkNumber)) {
                                    cPhone = number;
                                    // break leaves the outer loop and skips the close below; the
                                    // outer finally closes contactsCV in that case.
                                    break;
                                }
                            }
                            } finally {
                                if (!whatsApp_ContactV.isClosed())
                                    whatsApp_ContactV.close();
                            }
                        }
                    }

                } while (contactsCV.moveToNext());
                contactsCV.close();
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, and the method returns cPhone as it stands,
            // normally the empty string.
            e.printStackTrace();
        } finally {
            if (contactsCV != null && !contactsCV.isClosed())
                contactsCV.close();
        }
        return cPhone;
    }
}
