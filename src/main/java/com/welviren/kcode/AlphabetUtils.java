/*
 * Builds an alphabet from a space, A–Z and any extra characters gathered at runtime, kept in one
 * static string shared by every caller. addToAlphabet appends a character only when the
 * default-locale collator, at primary strength, finds it unlike every character already present.
 * getAlphabetOrdered returns the same characters sorted by that collator, and resetAlphabet drops
 * the extras.
 */
package com.welviren.kcode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlphabetUtils {

	/**
	 * Characters added by addToAlphabet, in insertion order; static, so it lasts until
	 * resetAlphabet is called.
	 */
	private static String extraLetters="";

	public static void resetAlphabet(){
		extraLetters="";
	}
	public static String getAlphabet(){
		
		String charsToReturn=" ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
			charsToReturn+=extraLetters;
		return charsToReturn;
	}
	public static String getAlphabetOrdered(){
		
		String charsToReturn=" ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			charsToReturn+=extraLetters;
			List<String> list=new ArrayList<String>();
			for (int i = 0; i < charsToReturn.length(); i++) {
				list.add(String.valueOf(charsToReturn.charAt(i)));
			}

			final Collator collator = Collator.getInstance();
			// Primary strength ignores case and accent differences, so the sort places an accented
			// extra beside its base letter.
			collator.setStrength(Collator.PRIMARY);

			Collections.sort(list, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					String string1 = (String) o1;
					String string2 = (String) o2;
					return compareStrings(string1,string2);
				}
				public int compareStrings(String string1, String string2) {
					return collator.compare(string1, string2);
				}
			});
			charsToReturn="";
			for(String s :list){
				charsToReturn+=s;
			}
		return charsToReturn;
	}
	
	public static void addToAlphabet(char cCharacter){
		
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		String alphabet = getAlphabet();
		boolean isInAlphabet=false;
		for (int i = 0; i < alphabet.length(); i++) {
			// A primary-strength match counts as already present: under an English collator 'a' or
			// 'é' matches 'A' or 'E' and is skipped, so only a character with no base-letter match
			// is appended, and adding it twice leaves one copy.
			int compare=collator.compare(String.valueOf(alphabet.charAt(i)), String.valueOf(cCharacter));
			if(compare==0){
				isInAlphabet=true;
				break;
			}
		}
		if(!isInAlphabet){
			extraLetters+=cCharacter;
		}
	}
}
