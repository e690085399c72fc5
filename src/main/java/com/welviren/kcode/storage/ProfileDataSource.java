package com.welviren.kcode.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.classes.VisibilityRow;

import java.util.List;

/**
 * Clase que maneja las operaciones y consultas sobre la base de datos del perfil
 */
public class ProfileDataSource {

	SQLiteHelper dbManager;

	public ProfileDataSource ( Context context ) {
		this.dbManager = Globals.getDbManager(context);
	}
	
	/**
	 * The card is saved first so that removed items are pruned from each kcode's in-memory rows
	 * before the loop below writes those rows back.
	 */
	public void addOrUpdateProfile(ProfileClass profile){
		addOrUpdateCard(profile);
		for (VisibilityClass v:profile.getVisibility()) {
			addOrUpdateVisibility(v);
		}
	}
	
	/**
	 * Metodo para insertar o actualizar el perfil
	 * @param profile perfil a guardar
	 */
	public void addOrUpdateCard(ProfileClass profile){
		
		LxCard card = profile.getCard();
		
		SQLiteDatabase database = dbManager.getDB();
		
		ContentValues dataToInsert = new ContentValues();
		// Leaving _id out when it is -1 lets SQLite assign a new row id. With an _id, replace
		// deletes the existing row and inserts the new one under the same id.
		if ( card.getId() != -1 ) dataToInsert.put("_id", card.getId());
		dataToInsert.put("kylookId", card.getKylookId());
		dataToInsert.put("prefix", card.getPrefix());
		dataToInsert.put("name", card.getName());
		dataToInsert.put("secondName", card.getSecondName());
		dataToInsert.put("familyName", card.getFamilyName());
		dataToInsert.put("sufix", card.getSufix());
		dataToInsert.put("nameExt", card.getNameExt());
		dataToInsert.put("nickname", card.getNickname());
		dataToInsert.put("title", card.getTitle());
		dataToInsert.put("note", card.getNote());
		dataToInsert.put("role", card.getRole());
		
		// si tiene fecha de nacimiento se inserta en la base de datos la fecha
		if (card.getBday() != null) {
			dataToInsert.put("bday", card.getBday().getTime());
		} else {
			// Replace rebuilds the whole row, so an explicit null is what clears a stored birthday
			// here.
			dataToInsert.putNull("bday");
		}
		
		// si tiene imagen se guarda como true
		if ( card.isHasImage() ) {
			dataToInsert.put("image",1);
		} else {
			dataToInsert.put("image", 0);
		}
		
		database.beginTransaction();
		try {
			// se envian ambos parametros iguales por tanto si no existe pone el nuevo, sino actualiza
			long new_id = database.replace("my_profile_table", null,dataToInsert);
			// replace returns -1 on failure, and that -1 is stored on the card as well.
			card.setId( (int)new_id );
			
			/*NBB si el id recibido de mi perfil es distinto -1, es porque se ha
			 * insertado bien, 
			 * podria ser -1 porque se modificara el valor pero si no se modifica 
			 * si se insertara
			 */
			if (new_id != -1 ) {
				
				// primero borro
				// actualiza los cambios en la table de datos de las propiedades
				this.removeRemovedItemsVisibility(profile, database);
				
				// elimino los items para que queden como los nuevos despues
				dbManager.removeItems(card, database, true);
				
				// Visibility rows for removed items and the old item rows have been dropped before
				// these writes, so the child tables hold only the card's current lists under
				// new_id.
				SQLiteOperations.addOrUpdateEmails(new_id, card.getEmails(), database, "my_profile_table_emails");
				SQLiteOperations.addOrUpdateUrls(new_id, card.getUrls(), database, "my_profile_table_urls");
				SQLiteOperations.addOrUpdatePhones(new_id, card.getPhones() ,database, "my_profile_table_phones");
				SQLiteOperations.addOrUpdateOthers(new_id, card.getOthers(), database, "my_profile_table_others");
				SQLiteOperations.addOrUpdateAddresses(new_id, card.getAddresses(), database, "my_profile_table_address");
				SQLiteOperations.addOrUpdateOrgs(new_id, card.getOrgs(), database, "my_profile_table_orgs");
				
				// RECORRO Y ACTUALIZO LOS NUEVOS ITEMS DE PERFIL
				dbManager.addNewItems(new_id, card,database , true);
				
			}
			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e("ProfileDataSource", "Error saving profile", e);
		} finally {
			database.endTransaction();
		}
		
	}
	
	public void addOrUpdateCardFromWeb(ProfileClass profile){
		
		LxCard card = profile.getCard();
		
		SQLiteDatabase database = dbManager.getDB();
		
		ContentValues dataToInsert = new ContentValues();
		if ( card.getId() != -1 ) dataToInsert.put("_id", card.getId());
		dataToInsert.put("kylookId", card.getKylookId());
		dataToInsert.put("prefix", card.getPrefix());
		dataToInsert.put("name", card.getName());
		dataToInsert.put("secondName", card.getSecondName());
		dataToInsert.put("familyName", card.getFamilyName());
		dataToInsert.put("sufix", card.getSufix());
		dataToInsert.put("nameExt", card.getNameExt());
		dataToInsert.put("nickname", card.getNickname());
		dataToInsert.put("title", card.getTitle());
		dataToInsert.put("note", card.getNote());
		dataToInsert.put("role", card.getRole());
		
		// si tiene fecha de nacimiento se inserta en la base de datos la fecha
		if (card.getBday() != null) {
			// Without a birthday the column is left out, and because replace rebuilds the row it
			// takes the column default instead of keeping a stored date.
			dataToInsert.put("bday", card.getBday().getTime());
		}
		
		// si tiene imagen se guarda como true
		if ( card.isHasImage() ) {
			dataToInsert.put("image",1);
		} else {
			dataToInsert.put("image", 0);
		}
		
		database.beginTransaction();
		try {
			// se envian ambos parametros iguales por tanto si no existe pone el nuevo, sino actualiza
			long new_id = database.replace("my_profile_table", null,dataToInsert);
			card.setId( (int)new_id );
			
			/*NBB si el id recibido de mi perfil es distinto -1, es porque se ha
			 * insertado bien, 
			 * podria ser -1 porque se modificara el valor pero si no se modifica 
			 * si se insertara
			 */
			if (new_id != -1 ) {
				
				// eliminamos todas las tablas de perfil, vamos a insertar los datos nuevos
				this.clearProfileTables();				
				
				// clearProfileTables has emptied every child table and all kcodes with their
				// visibility rows, so only what the card carries survives this call.
				SQLiteOperations.addOrUpdateEmails(new_id, card.getEmails(), database, "my_profile_table_emails");
				SQLiteOperations.addOrUpdateUrls(new_id, card.getUrls(), database, "my_profile_table_urls");
				SQLiteOperations.addOrUpdatePhones(new_id, card.getPhones() ,database, "my_profile_table_phones");
				SQLiteOperations.addOrUpdateOthers(new_id, card.getOthers(), database, "my_profile_table_others");
				SQLiteOperations.addOrUpdateAddresses(new_id, card.getAddresses(), database, "my_profile_table_address");
				SQLiteOperations.addOrUpdateOrgs(new_id, card.getOrgs(), database, "my_profile_table_orgs");
				
			}
			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e("ProfileDataSource", "Error saving profile from web", e);
		} finally {
			database.endTransaction();
		}	
	}
	
	/**
	 * Borra todo lo referente al perfil y tambien los kcodes y sus visibilidades
	 */
	private void clearProfileTables(){
		
		SQLiteDatabase database = dbManager.getDB();
		
		// These deletes have no where clause, so rows under every profile id go, not only this
		// card's.
		database.delete("my_profile_table_address", null, null);
		database.delete("my_profile_table_emails", null, null);
		database.delete("my_profile_table_orgs", null, null);
		database.delete("my_profile_table_others", null, null);
		database.delete("my_profile_table_phones", null, null);
		database.delete("my_profile_table_urls", null, null);	
		// borramos todas las visibilidades para los kcode pues necesitan actualizacion
		clearVisibilityTables();	
	}
	
	private void clearVisibilityTables(){
		
		android.util.Log.d("UpdateVisibility", "eliminando todas las visibilities");
		
		SQLiteDatabase database = dbManager.getDB();
		
		// Every kcode and every visibility row is removed, not only those tied to this profile.
		database.delete("kcode_table", null, null);
		database.delete("kcode_visibility_table", null, null);
		
	}

	/*
	 * Método para actualizar la visibilidad que se comprobará
	 * cuando se vaya a compartir el kcode
	 * 
	 * Se eliminan de cada kcode y de la DB los items
	 * que se han eliminado del perfil
	 * NBB not transactional
	 */
	private void removeRemovedItemsVisibility(ProfileClass newProfile, SQLiteDatabase database){
		
		//Obtenemos la lista total de los elementos eliminados del perfil
		List<RemoveClass> removeItems = Globals.getRemoveItems();
		
		// eliminamos los elementos eliminados de cada uno de los kcodes
 		for (RemoveClass remove:removeItems) {
 			// borro de cada kcode, recorriendo los kcods
 			for (VisibilityClass v:newProfile.getVisibility()) {
 				// lo borro si lo encuentro
 				int index = v.getIndexRow(new VisibilityRow(remove.getId(),0, remove.getTable()));
 				// -1 means that kcode has no row for the removed item. Removing it from the list
 				// keeps addOrUpdateVisibility from inserting it again.
 				if ( index != -1 ) {
 					v.getVisibilityRows().remove(index);
 				}
 			}
 			// elimino de la DB
 			database.delete("kcode_visibility_table", 
 					"idrow=? AND type=?", 
					new String[]{String.valueOf(remove.getId()), remove.getTable()});
 		}		
			
	}

	
	/**
	 * Metodo para insertar o actualizar los valores de un KCODE 
	 * en la base de datos
	 * @param visibility para insertar en la base de datos
	 */
	public void addOrUpdateVisibility(VisibilityClass visibility){
		
		SQLiteDatabase database = dbManager.getDB();
		
		ContentValues dataToInsert = new ContentValues();
		if ( visibility.getId() != -1 ) dataToInsert.put("_id", visibility.getId());
		dataToInsert.put("kcode", visibility.getKcode());
		dataToInsert.put("comment", visibility.getComment());		

		// any ACTIVE KCODE
		if  ( visibility.isActive() ) {
			dataToInsert.put("active", 1);
		} else {
			dataToInsert.put("active", 0);
		}
		
		// information

		dataToInsert.put("title", visibility.getTitle());	
		dataToInsert.put("note", visibility.getNote());
		dataToInsert.put("role", visibility.getBday());
		dataToInsert.put("image", visibility.getImage());
		

		
		try {
			// se envian ambos parametros iguales por tanto si no existe pone el nuevo, sino actualiza
			long new_id = database.replace("kcode_table", null,dataToInsert);
			// The id from replace is written back so later saves replace this kcode row instead of
			// adding another.
			visibility.setId( (int)new_id );
			
			// eliminamos las filas desmarcadas
			for (VisibilityRow row:visibility.getUncheckeds()) {
				android.util.Log.d("UpdateVisibility", "eliminando visibility");
				this.deleteVisibilityRow(row);
			}
			visibility.getUncheckeds().clear();
			
			// añadimos cada una de las filas nuevas y actualizadas
			for (VisibilityRow row: visibility.getVisibilityRows() ) {
				
				android.util.Log.d("UpdateVisibility", "añadiendo visibility");
				this.addVisibilityRow(row);
			}
			
		} catch (Exception e) {
			Log.e("ProfileDataSource", "Error saving visibility", e);
		}
		
	}
	
	/**
	 * Metodo para eliminar una fila de visibilidad de la base de datos
	 */
	public void deleteVisibilityRow( VisibilityRow row ) {
		
		SQLiteDatabase database = dbManager.getDB();
		
		//Se borra la fila
		try {
			// All three keys must match, so only this kcode loses the item. Other kcodes sharing
			// idrow and type keep theirs.
			database.delete("kcode_visibility_table", 									
					"idrow = ? AND type = ? AND kcode = ?",
					new String[]{String.valueOf(row.getId_row()), row.getTable(), row.getKcode()});		
		} catch (Exception e) {
			
		}
	
		
	}
	
	public void addVisibilityRow(VisibilityRow row){
		
		SQLiteDatabase database = dbManager.getDB();
		
		ContentValues dataToInsert = new ContentValues();
		if (row.getId()!=-1) dataToInsert.put("_id",row.getId());
		dataToInsert.put("kcode", row.getKcode());
		dataToInsert.put("type",row.getTable());
		dataToInsert.put("idrow",row.getId_row());
		dataToInsert.put("value",row.getValue());
		
		try {
			// se inserta o se reemplaza
			if (row.getId() != -1 ) {
				row.setId((int)database.replace("kcode_visibility_table", null, dataToInsert));
			
			// se inserta
			} else {
				row.setId( (int)database.insert("kcode_visibility_table", null, dataToInsert));
			}
			
		} catch (Exception e) {
			
		}

	
	}

	

}
