package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.welviren.kcode.Globals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Clase que maneja las operaciones y consultas
 * sobre la base de datos de la "cola" de envio
 * de peticiones del servidor.
 */
public class QueueDataSource {
 
	private SQLiteDatabase database;
	
	// //////////////////////////////////////////[ TABLAS AUXILIARES ]

	public static final String TABLE_NAME_SENDED ="QueueSENDEDTable";
	public static final String CREATE_TABLE_SENDED = 
			"CREATE  TABLE QueueSENDEDTable (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , \"idPacket\" VARCHAR, \"peticion\" VARCHAR, \"date\" INTEGER, \t\t\"count\" INTEGER DEFAULT 0, UNIQUE (idPacket) ON CONFLICT REPLACE)";
	public static final String CREATE_IDX_IDPACKET = "CREATE INDEX idx_queue_sended_idPacket ON QueueSENDEDTable(idPacket)";
	public static final String CREATE_IDX_DATE = "CREATE INDEX idx_queue_sended_date ON QueueSENDEDTable(date)";
	/**
	 * Adds the count column to tables created before it existed. Existing rows read as 0.
	 */
	public static final String ALTER_TABLE_SENDED = "ALTER TABLE QueueSENDEDTable ADD COLUMN \"count\" INTEGER DEFAULT 0";
	
	public QueueDataSource(Context context ) {
		this.database = Globals.getDbManager(context).getDB();
	}
	
	/**
	 * Anade o modifica un mensaje enviado
	 * @param peticion
	 */
	public void addMessageSended( Peticion peticion) {
		ContentValues values = new ContentValues();
		// The id is stored as text and parsed back to int when read.
		values.put("idPacket", String.valueOf(peticion.id));
		values.put("date", peticion.date.getTime());
		values.put("peticion", peticion.messageToJSon());
		values.put("count", peticion.count);
		database.replace(TABLE_NAME_SENDED, null, values);
	}
	
	
	/**
	 * 
	 * @return lista con los mensajes enviados hace al menos 30 segundos que no se han eliminado
	 */
	public List<Peticion> getMessagesSendeds() {
		List<Peticion> result = new ArrayList<Peticion>();
		
		Cursor cursor = database.query(
				TABLE_NAME_SENDED, null, 
				"date <= ?", 
				new String[]{String.valueOf(System.currentTimeMillis() - 30000)}, 
				null, null, "date");
		try {
			if ( cursor != null ) {			 
			    while (cursor.moveToNext()) {
			    	Peticion peticion = new Peticion();
			    	String sId = cursor.getString(cursor.getColumnIndex("idPacket"));
					// An empty id passes isDigitsOnly, and so does one too large for an int. Both
					// fail parseInt and are deleted by the catch below.
					if ( !TextUtils.isDigitsOnly(sId) ) {
						// un id no numerico no es valido, se elimina
						deleteMessageSended(sId);
					} else {
						try {
							peticion.id = Integer.parseInt(sId);
							peticion.messageFromJSon(cursor.getString(cursor.getColumnIndex("peticion")));
							peticion.count = cursor.getInt(cursor.getColumnIndex("count"));						
							long millis = cursor.getLong(cursor.getColumnIndex("date"));
							peticion.date = new Date(millis);
							result.add(peticion);
						} catch (NumberFormatException e) {
							deleteMessageSended(sId);
						}
					}
				}
				// getCount includes rows deleted during the scan.
				Log.d("Cuzz app", "Cola de mensajes pendientes (enviados): " + cursor.getCount() );
			}
		} catch (Exception e) {
			Log.e("Kylook/ContactsManager", "ERROR", e);
		} finally {
			if ( cursor != null ) cursor.close();
		}
		return result;
	}

	/**
	 * Borra un mensaje enviado
	 * @param idPacket
	 */
	public void deleteMessageSended( String idPacket ) {
		database.delete(TABLE_NAME_SENDED, "idPacket = ?", new String[]{idPacket});
	}	
	
	/**
	 * Actualiza un mensaje enviado con los nuevos datos
	 * @param idPacket
	 * @param count
	 */
	public void updateSendedMessage(String idPacket, int count) {
		ContentValues values = new ContentValues();
		// Setting date to now hides the message from getMessagesSendeds for another 30 s.
		values.put("date", System.currentTimeMillis());
		values.put("count", count);
		database.update(TABLE_NAME_SENDED, values, "idPacket = ?", new String[]{idPacket});
	}	
}
