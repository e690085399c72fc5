package com.welviren.kcode.contacts;

import android.util.Log;

/**
 * Represents a Contact.
 */
public class Contact {

    private static final String TAG = "Contact";

    // Not private, but with a protected constructor. Subclasses
    // may access these fields, but they are visible only inside
    // the contacts package (or subclasses).

    protected String id;
    protected String name;
    protected String number;
    protected String rawid;
    protected String notes;

    /**
     * @param id:     The contact ID
     * @param name:   may be null
     * @param number: may be null
     */
    protected Contact(String id, String name, String number, String rawid, String notes) {
        // The message is built only when DEBUG logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Contact()[" + id + "] '" + name + "': " + number);
        this.id = id;
        this.name = name;
        this.number = number;
        this.rawid = rawid;
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "[" + id + "]'" + name + "': " + number;
    }

    /**
     * Null-safe equality: two nulls are equal, one null is unequal, otherwise the strings must
     * compare as identical.
     */
    public boolean compareStrings(String a, String b) {
        if (a == null ^ b == null) {
            // Xor => One is null and the other isn't
            return false;
        }
        if (a == null && b == null) {
            // both are null => equal
            return true;
        }
        return (a.compareTo(b) == 0);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Contact))
            return false;

        Contact contact = (Contact) other;
        if (id != null && id.length() > 0 && contact.id != null && contact.id.length() > 0) {
            // only if both entries have an ID do we use it
            return contact.id.compareTo(this.id) == 0;
        }

        // Otherwise we'll do a field-by-field comparison. Note that 2
        // null strings are considered equal.

        if (!compareStrings(this.name, contact.name)) {
            return false;
        }
        if (!compareStrings(this.number, contact.number)) {
            return false;
        }
        return true;
    }

}
