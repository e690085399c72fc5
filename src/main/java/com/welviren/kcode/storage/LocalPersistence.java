/*
 * Stores one Java-serialized object per file in the app's private storage and reads it back. Each
 * method opens its own stream, does a single write or read, and closes it in a finally block, so
 * calls need no set order. Failures are printed and swallowed rather than thrown, so callers only
 * see a missing or null result.
 */
package com.welviren.kcode.storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {

	/**
	 * The object must be Serializable for writeObject to succeed; otherwise the IOException is
	 * printed and the file is left partly written.
	 */
	public static void witeObjectToFile(Context context, Object object,
			String filename) {

		ObjectOutputStream objectOut = null;
		FileOutputStream fileOut = null;
		try {

			// MODE_PRIVATE replaces any earlier contents under this name, so each call keeps only
			// the latest object.
			fileOut = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(object);
			// Forces the written bytes to the storage device before closing, so a crash right
			// after this call does not lose the object.
			fileOut.getFD().sync();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream under it; the file stream is
			// closed directly only when the object stream was never built.
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
				}
			} else if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Object readObjectFromFile(Context context, String filename) {

		ObjectInputStream objectIn = null;
		FileInputStream fileIn = null;
		Object object = null;

		try {

			fileIn = context.getApplicationContext()
					.openFileInput(filename);
			objectIn = new ObjectInputStream(fileIn);
			object = objectIn.readObject();

		} catch (FileNotFoundException e) {
			// nothing stored yet under this name
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException e) {
				}
			} else if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
				}
			}
		}

		// Null here means the file is missing, unreadable, holds an unknown class, or a null was
		// stored; callers cannot tell these cases apart.
		return object;
	}

}
