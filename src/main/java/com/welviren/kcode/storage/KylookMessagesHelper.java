/*
 * Loads notifications through SQLiteOperations from a newly opened SQLiteHelper database, closes
 * it after each read, and keeps the last full list in a static field. getUnviewedMessages narrows
 * that list to status 0, and deleteMessage hands the id straight to SQLiteOperations.
 */
package com.welviren.kcode.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welviren.kcode.KylookNotification;

import java.util.ArrayList;

public class KylookMessagesHelper {
    
    /**
     * Overwritten by every getMessages and getUnviewedMessages call; nothing in this class reads
     * it back.
     */
    private static ArrayList<KylookNotification> cachedMessages;

    public static ArrayList<KylookNotification> getMessages(Context context){
        // A new helper is created on each call rather than using the shared manager, and its
        // database is closed in finally.
        SQLiteDatabase db = new SQLiteHelper(context).getDB();
        try{
            cachedMessages = SQLiteOperations.getAllNotifications(db);
        } finally {
            db.close();
        }
        return cachedMessages;

    }

    public static ArrayList<KylookNotification> getUnviewedMessages(Context context){
        ArrayList<KylookNotification> unreadMessages = new ArrayList<KylookNotification>();
        SQLiteDatabase db = new SQLiteHelper(context).getDB();
        cachedMessages = SQLiteOperations.getAllNotifications(db);
        try{
            for(KylookNotification notification : cachedMessages){
                // status 0 = not yet viewed
                if(notification.status == 0){
                    unreadMessages.add(notification);
                }

            }
        }finally {
            db.close();
        }
        return unreadMessages;

    }


    public static void deleteMessage(Context context, int id){
        SQLiteOperations.deleteNotificationById(context, id);
    }
}
