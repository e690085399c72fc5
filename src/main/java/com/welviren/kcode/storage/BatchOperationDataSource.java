/*
 * Keeps queued batch requests in a SQLite table keyed by a unique idBatchOperation, and keeps a
 * process-wide "sent" flag backed by the default shared preferences. Requests go in through
 * addBatchOperation, can be read back as the first row or as all rows, and are removed by
 * idBatchOperation. The flag lives in a static field that is loaded lazily from the SENDED_BO
 * preference. getSended turns it back to false once enough time has passed since
 * Globals.lastBatchSend, and setSended writes the field and the preference together.
 */
package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welviren.kcode.Globals;

import java.util.ArrayList;
import java.util.List;

public class BatchOperationDataSource {

    public static final String TABLE_NAME = "BatchOperationTable";

    /**
     * idBatchOperation is UNIQUE, and addBatchOperation relies on that when it probes for a free
     * id; none of the methods here read or write the date column.
     */
    public static final String CREATE_TABLE = "CREATE  TABLE " + TABLE_NAME + " (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"idBatchOperation\" INTEGER UNIQUE, \"peticion\" VARCHAR, \"date\" INTEGER)";

    private SQLiteDatabase db;

    public BatchOperationDataSource(Context context) {
        // The database handle is fetched once from the shared manager and reused by every instance
        // method.
        db = Globals.getDbManager(context).getDB();
    }

    /**
     * Probes for the id with count(*); if it is taken, the method recurses with id+1 until a free
     * one is found, so the stored id can differ from the one passed in. Example: with 5 and 6
     * already stored, adding 5 tries 6 and then stores 7. The id is put as a String, and the
     * column's INTEGER affinity stores it as a number.
     */
    public void addBatchOperation(long idBatchOperation, String peticion) {
        int cantidadRows = 0;
        Cursor c = db.rawQuery("select count(*) from " + TABLE_NAME + " where idBatchOperation= ?", new String[]{String.valueOf(idBatchOperation)});
        c.moveToFirst();
        try {
            // If reading the count fails, cantidadRows stays 0 and the insert path runs.
            cantidadRows = c.getInt(0);
        } catch (Exception e) {
            Log.e("Kylook/ContactsManager", "ERROR:", e);
        }
        c.close();

        if (cantidadRows > 0) {
            addBatchOperation(++idBatchOperation, peticion);
        } else {
            ContentValues data = new ContentValues();
            data.put("idBatchOperation", String.valueOf(idBatchOperation));
            data.put("peticion", peticion);

            db.replace(TABLE_NAME, null, data);
        }
    }

    /**
     * Uses limit "1" with no ORDER BY, so which row comes back is left to SQLite; returns null
     * when the table is empty or reading fails.
     */
    public BatchOperation getFirstBatchOperation() {
        Cursor cursor = null;
        BatchOperation result = null;

        cursor = db.query(TABLE_NAME, null, null, null, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new BatchOperation();
                    result.idBatchOperation = cursor.getLong(cursor.getColumnIndex("idBatchOperation"));
                    result.peticion = cursor.getString(cursor.getColumnIndex("peticion"));
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every row; an empty table gives an empty list, and an error part-way through keeps
     * the rows already read.
     */
    public List<BatchOperation> getBatchOperations() {
        Cursor cursor = null;
        List<BatchOperation> result = new ArrayList<BatchOperation>();
        cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    BatchOperation bo = new BatchOperation();
                    bo.idBatchOperation = cursor.getLong(cursor.getColumnIndex("idBatchOperation"));
                    bo.peticion = cursor.getString(cursor.getColumnIndex("peticion"));
                    result.add(bo);
                }
            } catch (Exception e) {
                Log.e("Kylook/ContactsManager", "ERROR", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    public void deleteBatchOperation(long idBatchOperation) {
        // Matches on idBatchOperation, not _id; an id that is not stored deletes nothing.
        db.delete(TABLE_NAME, "idBatchOperation = ?", new String[]{Long.toString(idBatchOperation)});
    }

    /**
     * Static, so every caller in the process shares one value; it stays null until the first
     * getSended call loads it from the SENDED_BO preference, which defaults to false.
     */
    private static Boolean sended;

    public static Boolean getSended(Context context) {
        if (sended == null) {
            sended = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SENDED_BO", false);
        }
        // A true flag is cleared, in memory and in the stored preference, only after more than
        // 150000 ms since Globals.lastBatchSend.
        if (sended == true) {
            long elapsed = System.currentTimeMillis() - Globals.lastBatchSend;
            // 150000 ms = 2.5 minutes since the last batch send
            if (elapsed > 150000L) {
                sended = false;
                setSended(context, sended);
            }
        }
        return sended;
    }

    /**
     * Updates the static cache and the stored preference together. commit writes synchronously,
     * and putBoolean unboxes sended, so passing null throws.
     */
    public static void setSended(Context context, Boolean sended) {
        BatchOperationDataSource.sended = sended;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SENDED_BO", sended).commit();
    }

    /**
     * One table row: its idBatchOperation and peticion columns.
     */
    public static class BatchOperation {
        public long idBatchOperation;
        public String peticion;

    }
}
