/*
 * Pairs a display name with ISO letters. toString shows the name, and the natural ordering
 * compares names by String.compareTo, which is case-sensitive.
 */
package com.welviren.kcode.classes;

// LocalizedString: human readable key, value
public class LocalizedString implements Comparable<LocalizedString> {
    public String name;
    public String isoLetters;
    public LocalizedString(String name, String isoLetters) {
            this.name = name;
            this.isoLetters = isoLetters;
    }

    public String toString() { return name; }

    public int compareTo(LocalizedString that) {
            return name.compareTo(that.name);
    }
}
