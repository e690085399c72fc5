package com.welviren.kcode.contacts;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

/**
 * Provides abstraction for phone model differences in searching,
 * creating and retrieving contacts.
 * <p/>
 * There are two specialized distributions of PhoneUtil: Cupcake and Donut.
 */
public abstract class PhoneUtil {

    /** PhoneUtil instance, either a cupcake or donut version. */
    private static PhoneUtil instance = null;

    /**
     * Returns a PhoneUtil instance, initializing it if needed.
     * If an instance is already initialized, return it.
     * <p/>
     * If not, select the Cupcake or Donut version of PhoneUtil
     * based on the Build.VERSION.SDK integer.
     */
    public static PhoneUtil getInstance(ContentResolver resolver) {
        // The first instance is cached, and the resolver passed on later calls is ignored.
        if (instance != null) {
            return instance;
        }

        // Build.VERSION.SDK is a string holding the API level. For example, "4" selects the
        // Cupcake version and "5" or higher selects the Donut version.
        if (Integer.parseInt(Build.VERSION.SDK) <= 4) {
            instance = new PhoneUtilCupcake(resolver);
        } else {
            instance = new PhoneUtilDonut(resolver);
        }

        return instance;
    }

    /**
     * Retrieves an uri for the given contact.
     */
    public abstract Uri retrieveContactUri(Contact contact);

    /**
     * Creates a new contact.
     *
     * @return The Uri of the new contact.
     */
    public abstract Uri createContact(Contact contact);

    /**
     * Retrieves the contacts on the phone.
     */
    public abstract ArrayList<Contact> retrievePhoneContacts();

}
