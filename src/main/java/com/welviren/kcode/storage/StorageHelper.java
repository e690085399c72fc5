/*
 * Stores contact photos as PNG files under the app's internal files directory and writes a vCard
 * attachment to the external cache directory. It also computes the MD5 of a stored photo and
 * deletes app files and directories. Photo saving and loading go through methods that choose by
 * MODE; only INTERNAL is handled, and any other mode gives false or null. Each load also stores
 * the decoded bitmap in a static field shared by all callers.
 */
package com.welviren.kcode.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welviren.kcode.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StorageHelper {
    public enum MODE {INTERNAL, EXTERNAL}

    /**
     * The directory constants carry leading and trailing slashes because they are appended
     * directly to a directory path string, and file names are appended right after them.
     */
    public static String ATTACHMENT_DIR = "/attachment/";
    public static String PHOTO_DIR = "/photos/";
    public static String ATTACHMENT_VCF_CARD = "card.vcf";


    /**
     * Holds the bitmap from the last getPictureInternal call; it is replaced on each load and set
     * to null when the file is missing.
     */
    private static Bitmap cachedPicture = null;

    /**
     * Removes the whole photos directory under internal files and the attachment directory under
     * the external cache.
     */
    public static void deleteAll(Context context) {

        String photo_dir = context.getFilesDir() + PHOTO_DIR;
        deleteRecursive(new File(photo_dir));
        String attachment_dir = context.getExternalCacheDir() + ATTACHMENT_DIR;
        deleteRecursive(new File(attachment_dir));

    }

    /**
     * Deletes children first because File.delete removes only empty directories. The result of
     * each delete is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Only MODE.INTERNAL saves anything; MODE.EXTERNAL returns false without writing.
     */
    public static boolean savePicture(Context context, String name, Bitmap bit, MODE mode) {
        if (mode == MODE.INTERNAL)
            return savePictureInternal(context, name, bit);
        return false;
    }


    /**
     * Only MODE.INTERNAL reads a file; MODE.EXTERNAL returns null.
     */
    public static Bitmap getPicture(Context context, String name, int required_size, MODE mode) {
        if (mode == MODE.INTERNAL)
            return getPictureInternal(context, name, required_size);
        return null;
    }

    /**
     * Creates the photos directory if it is missing, then writes the bitmap as PNG and overwrites
     * any file with the same name. Any exception, including a null bitmap, makes it return false.
     */
    private static boolean savePictureInternal(Context context, String name, Bitmap bitmap) {
        try {
            String path = context.getFilesDir() + PHOTO_DIR;
            new File(path).mkdirs();
            path += name;
            FileOutputStream out = new FileOutputStream(path, false);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.d("Kylook/ContactsManager", "EXCEPTION >>> jordan333 > " + e.getMessage() + Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Writes the string's bytes in the platform default charset to card.vcf, replacing the
     * previous contents. Returns false on any exception.
     */
    public static boolean saveAttachment(Context context, String data) {
        try {
            String path = context.getExternalCacheDir() + ATTACHMENT_DIR;
            new File(path).mkdirs();
            path += ATTACHMENT_VCF_CARD;
            FileOutputStream out = new FileOutputStream(path, false);
            try {
                out.write(data.getBytes());
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the 16-byte MD5 digest of a stored photo, or null if MD5 is not available or the
     * file cannot be opened. Every byte read through the DigestInputStream is fed into the digest.
     */
    public static byte[] getMd5FileSum(Context context, String name) {
        String path = context.getFilesDir() + PHOTO_DIR;
        path += name;
        // Obtain a new MessageDigest object calculating MD5 hash
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        // Create an InputStream to read from the file
        InputStream is = null;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Create a DigestInputStream
        DigestInputStream dis;
        try {
            dis = new DigestInputStream(is, digest);
        } catch (Throwable e) {
            try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw e;
        }
        try {
            try {
                // Read the whole file so the digest is updated with every byte
                byte[] buffer = new byte[8192];
                while (dis.read(buffer) != -1) {
                    // the digest is updated by each read
                }
            } finally {
                // Close the stream and discard the result
                dis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Get the resulting hash value
        return digest.digest();
    }


    /**
     * First tries a plain decodeFile. If that yields null, it reopens the file and decodes it with
     * Utils.decodeFileInputStream using required_size. A missing file or any exception gives null.
     */
    private static Bitmap getPictureInternal(Context context, String name, int required_size) {
        String path = context.getFilesDir() + PHOTO_DIR;
        try {
            File photo_directory = new File(path);
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that normal case from a failure to create it.
            if (!photo_directory.mkdirs()) {
                if (!photo_directory.isDirectory())
                    Log.d("Kylook/ContactsManager", "[getPictureInternalStorage ] CAN NOT CREATED Path=" + path + " ERROR :::jordan:::");
            }
            path += name;
            if (new File(path).isFile()) {
                cachedPicture = BitmapFactory.decodeFile(path);
                if (cachedPicture != null) {
                    Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] DECODE OK BitmapFactory.decodeFile(path)");
                } else {
                    Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] FALLO BitmapFactory.decodeFile(path)");
                    FileInputStream fin = new FileInputStream(path);
                    try {
                        cachedPicture = Utils.decodeFileInputStream(fin, required_size);
                        if (fin.markSupported())
                            fin.reset();
                    } finally {
                        fin.close();
                    }
                    if (cachedPicture == null)
                        Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] FALLO Utils.decodeFileInputStream(fin, required_size);");
                }
                if (cachedPicture == null)
                    Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] NO EXCEPTION >>> Path=" + path + " image is NULL  :::jordan:::");
            } else {
                cachedPicture = null;
                Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] FILE PHOTO=" + path + " NOT FOUND!!!");
            }
        } catch (Exception e) {
            Log.d("Kylook/ContactsManager", "[getPictureInternalStorage] EXCEPTION >>> Path=" + path + " :::jordan::: " + e.getMessage() + Log.getStackTraceString(e));
            return null;
        }
        return cachedPicture;
    }

    /*
    * Deletes all application data except the "lib" directory.
    */
    public static void clearApplicationData(Context context) {
        File cacheDirectory = context.getCacheDir();
        // The parent of the cache directory is the app's data directory. Every entry in it except
        // "lib" is deleted, including the files directory that holds the photos.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                    Log.d("Kylook/ContactsManager", "File /data/data/APP_PACKAGE/" + fileName + " deleted!");
                }
            }
        }
    }

    /**
     * Deletes children depth-first and stops at the first child that cannot be deleted, returning
     * false and leaving the rest in place. A plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                    return false;
            }
        }
        return dir.delete();
    }
}
