/*
 * Keeps the user's own card and its per-kcode privacy settings in step with the web service.
 * updateProfile saves the profile locally and uploads the card XML. It then pairs each local item
 * id with the id the server returned at the same list position, keeping the pairs in the static
 * maps. addElement reads those maps while each kcode's privacy JSON is built, so it only works
 * after updateProfile has filled them. getProfileAndVisibilities goes the other way, downloading
 * the card and every kcode's privacy rows into a fresh ProfileClass.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.welviren.kcode.Globals;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.ProfileDataSource;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.JsonKCodeResponse;
import com.welviren.kcode.webservices.JsonVisibilityResponse;
import com.welviren.kcode.webservices.SoapServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileHelper {

	
	/**
	 * Local item id to server item id, one map per item kind; rebuilt on every successful upload
	 * in updateProfile and read only by addElement, which relies on both public methods being
	 * synchronized on the class.
	 */
	static Map<Integer, Integer> hashPhone;
	static Map<Integer, Integer> hashMail;
	static Map<Integer, Integer> hashUrl;
	static Map<Integer, Integer> hashAddress;
	static Map<Integer, Integer> hashOrg;
	static Map<Integer, Integer> hashOther;
	
	
	/**
	 * Returns true only when the card upload and every changePrivacy call succeed; any failure
	 * sets the update-pending flag and returns false at once.
	 */
	public synchronized static boolean updateProfile(Context context, ProfileClass p, Bitmap b){

		LxCard card = p.getCard();		
		// The profile is stored locally before any network call, so local edits are kept even when
		// the upload fails.
		Globals.setMyProfile(context,p);
		if (b != null)
			StorageHelper.savePicture(context, Integer.toString(card.getId()), b, StorageHelper.MODE.INTERNAL);

		// Se actualiza el perfil
		String xml = card.toXML(context,b);
		String response;
		
		try{
			
			response = SoapServices.updateProfile(context, 
					Globals.getUsername(context), 
					Globals.getPassword(context),  
					xml, 
					1);
		
		}catch(Exception ex){
			ex.printStackTrace();
			// Pone pendiente de refrescar
			PreferencesHelper.setUpdateContactPending(context, true);
			return false;
		}

		
		
		// A "KO" body is treated like an exception: the update is left pending.
		if (response.equals("KO"))
			{
			PreferencesHelper.setUpdateContactPending(context, true);
			return false;
			}
		else
		{
			LxCard serverCard = LxCard.fromXML(response);
			
			
			// Se recorren datos y se ponen Ids de la tarjeta del server
			
			hashPhone = new HashMap<Integer, Integer>();
			// Ids are paired by position, not by content: local phones with ids [7, 9] and server
			// phones [101, 102] give 7→101 and 9→102, while a local item past the end of the
			// server list gets no entry and later reaches addElement as key 0.
			for (int i = 0; i < card.getPhones().size(); i++){
				
				if (serverCard.getPhones() != null &&  serverCard.getPhones().size() > i)
					{
					int oldId = card.getPhones().get(i).getId();
					int serverId = serverCard.getPhones().get(i).getId();
					
					hashPhone.put(oldId,serverId);
					} 
				
			}
			
			hashMail = new HashMap<Integer, Integer>();
			for (int i = 0; i < card.getEmails().size(); i++){
				if (serverCard.getEmails() != null &&  serverCard.getEmails().size() > i)
					hashMail.put(card.getEmails().get(i).getId(), serverCard.getEmails().get(i).getId());
			}
			
			hashAddress = new HashMap<Integer, Integer>();
			for (int i = 0; i < card.getAddresses().size(); i++){
				if (serverCard.getAddresses() != null &&  serverCard.getAddresses().size() > i)
					hashAddress.put(card.getAddresses().get(i).getId(), serverCard.getAddresses().get(i).getId());
			}
			
			hashOrg = new HashMap<Integer, Integer>();
			for (int i = 0; i < card.getOrgs().size(); i++){
				if (serverCard.getOrgs() != null &&  serverCard.getOrgs().size() > i)
					hashOrg.put(card.getOrgs().get(i).getId(), serverCard.getOrgs().get(i).getId());
			}
			
			hashUrl = new HashMap<Integer, Integer>();
			for (int i = 0; i < card.getUrls().size(); i++){
				if (serverCard.getUrls() != null &&  serverCard.getUrls().size() > i)
					hashUrl.put(card.getUrls().get(i).getId(), serverCard.getUrls().get(i).getId());
			}
			
			hashOther = new HashMap<Integer, Integer>();
			for (int i = 0; i < card.getOthers().size(); i++){
				if (serverCard.getOthers() != null &&  serverCard.getOthers().size() > i)
					hashOther.put(card.getOthers().get(i).getId(), serverCard.getOthers().get(i).getId());
			}
			
			// Se actualizan las visibilidades
			
			for (VisibilityClass vc : p.getVisibility()) {
				
				// Each privacy entry is a list of field name, server id and value; photo and bday
				// always use id 0 and carry a value only when it is non-zero, so an image setting
				// of 2 gives ["photo",0,2] and a bday setting of 0 gives just ["bday",0].
				ArrayList<Object> privacy = new ArrayList<Object>();
				
				ArrayList<Object> photo = new ArrayList<Object>();
				photo.add("photo");
				photo.add(0);
				if (vc.getImage() != 0) photo.add(vc.getImage());
				privacy.add(photo);
				
				ArrayList<Object> bday = new ArrayList<Object>();
				bday.add("bday");
				bday.add(0);
				if (vc.getBday() != 0) bday.add(vc.getBday());
				privacy.add(bday);
								
				List<VisibilityRow> nonVisibleRows = vc.getVisibilityRows();
				for (VisibilityRow vr : nonVisibleRows) {
					
					if (vr != null){
						
						// Translates the row's local id into the server id through the maps built
						// above.
						ArrayList<Object> privacyElement  = addElement(vr,vr.getValue());
					
						privacy.add(privacyElement);
						
						
					}
				}
				
				Gson gson = new Gson();
				// Gson writes the nested lists as JSON arrays, e.g.
				// [["photo",0,2],["bday",0],["phone",101,1]].
				String json = gson.toJson(privacy);
		
				try{
					// The loop stops at the first failing kcode, so kcodes handled before it keep
					// their new privacy on the server while the whole update is marked pending.
					SoapServices.changePrivacy(context, 
							vc.getKcode().toLowerCase(), 
							Globals.getPassword(context), 
							json,
							vc.getComment());
					
				}catch (Exception e){
					
					
					
					// Pone pendiente de refrescar
					PreferencesHelper.setUpdateContactPending(context, true);
					return false;
				}
			}
		
			
			
			// The pending flag is cleared only after the card and every kcode's privacy went
			// through.
			PreferencesHelper.setUpdateContactPending(context, false);
			
			return true;
		}
	}
	
	/**
	 * Turns one visibility row into [web field, server id, value]; e.g. a table_phones row with
	 * local id 7 and value 1 becomes ["phone",101,1] when hashPhone maps 7 to 101. An unpaired id
	 * gives 0 as the id, and a table not listed gives null instead of a list.
	 */
	private static ArrayList<Object> addElement(VisibilityRow vr, int value){
			
		ArrayList<Object> elem = new ArrayList<Object>();
		Integer key=1;
		String table="";
		
		if (vr.getTable().equals("table_emails")){
			
			table="mail";
			key = hashMail.get(vr.getId_row());
			
		}else if (vr.getTable().equals("table_address")){
			table="adr";
			key = hashAddress.get(vr.getId_row());
			
		}else if (vr.getTable().equals("table_phones")){
			table="phone";
			key = hashPhone.get(vr.getId_row());
			
		}else if (vr.getTable().equals("table_urls")){
			table="url";
			key = hashUrl.get(vr.getId_row());
			
		}else if (vr.getTable().equals("table_others")){
			table="other";
			key = hashOther.get(vr.getId_row());
			
		}
		else if (vr.getTable().equals("table_orgs")){
			table="org";
			key = hashOrg.get(vr.getId_row());
			
		}else return null;
		
		

		elem.add(table);
		if (key!=null)
			elem.add(key);
		else elem.add(0);
		elem.add(value);
		
		return elem;
	}
	
	/**
	 * A card item counts as covered only when a row matches both its table and its id, so equal
	 * ids in different tables do not cover each other; vc is left unchanged and the result holds
	 * new rows.
	 */
	public static List<VisibilityRow> getNonVisibleRows(LxCard card, VisibilityClass vc){
				
		// Devuelve, con visibilidad 0, los items de la tarjeta que no tienen fila de visibilidad
		
		List<VisibilityRow> visibilityRows = vc.getVisibilityRows();
		List<VisibilityRow> nonVisibleRows = new ArrayList<VisibilityRow>();
		
		for (ItemClass item : card.getAllItems()) {
			
			boolean encontrado=false;
			
			for (VisibilityRow row : visibilityRows) {
				
				if (row.getTable().equals(item.getTable()) && row.getId_row() == item.getId())
					encontrado=true;
			}
			
			if (!encontrado) 
			{
				nonVisibleRows.add(new VisibilityRow(vc.getKcode(), 0, item.getId(), item.getTable()));
			}
	
		}
		
		return nonVisibleRows;
		
	}
	
	/**
	 * Returns false when the profile, the kcode list or any kcode's privacy cannot be fetched.
	 * Only after all of them succeed is the new profile put into Globals and the pending flag
	 * cleared.
	 */
	public synchronized static boolean getProfileAndVisibilities(Context context){
		
		String cardXml; 
		
		

		try {
			
			cardXml = SoapServices.getProfile(Globals.getUsername(context), Globals.getPassword(context));
			
		} catch (Exception e) {
			
			return false;
		}
		
		ProfileClass profile = new ProfileClass();
		
		// Guardamos toda la info del perfil del usuario (tipo, empresa, etc)
		
		if (cardXml != null){
			
			// The downloaded card gets id 1 before it is saved, so the stored own card and its
			// picture file, named "1", always use that id.
			LxCard card = LxCard.fromXML(cardXml);
			profile.setCard(card);
			card.setId(1);
			new ProfileDataSource(context).addOrUpdateCardFromWeb(profile);
	
			if (card.isHasImage() && card.getImage() != null)
				StorageHelper.savePicture(context, Integer.toString(card.getId()), card.getImage(), StorageHelper.MODE.INTERNAL);
			
		}
		else {
			// A null profile from the service is taken as nothing to load: the flag is cleared and
			// success returned without reading any kcode.
			PreferencesHelper.setUpdateContactPending(context, false);
			return true;
		}
		
		// Guardamos en los ajustes las visibilidades
		
		List<JsonKCodeResponse> kCodes;
		
		
		try {
			kCodes = SoapServices.getKCodes(Globals.getUsername(context), Globals.getPassword(context));
		} catch (Exception e) {
			
			return false;
		}
		
		List<VisibilityClass> visibility = new ArrayList<VisibilityClass>();
		
		// At this point the card is already saved to the database, but Globals keeps the previous
		// profile.
		if (kCodes == null) return false;
		else{
			
			for (JsonKCodeResponse r : kCodes) {
				VisibilityClass v = new VisibilityClass();
				v.setKcode(r.kcode);
				v.setComment(r.comment);
				// Any active value other than "0", including an empty one, counts as active.
				if (r.active.equals("0"))
					v.setActive(false);
				else v.setActive(true);
				
				List<JsonVisibilityResponse> rows = new ArrayList<JsonVisibilityResponse>();

				
				try {
					// A failed privacy fetch fails the whole load, as a failed kcode list does, so
					// no kcode is kept without its rows.
					rows = SoapServices.getPrivacy(r.kcode, Globals.getPassword(context));
					
				} catch (Exception e) {
					

					e.printStackTrace();
					return false;
				}
				
				
				// photo and bday not given as 1 or 2 are private, as the items without a row
				v.setBday(0);
				v.setImage(0);
				
				for (JsonVisibilityResponse rh : rows) {
					// Only values "1" and "2" are kept; rows with another value, or a field that
					// is neither photo, bday nor one known to getTable, add nothing.
					if (rh.value.equals("2") || rh.value.equals("1")) {
						String table = getTable(rh.field);

						if (table.equals("")){ // photo o bday

							if (rh.field.equals("photo"))
								v.setImage(Integer.valueOf(rh.value));
								
							else if(rh.field.equals("bday"))
								v.setBday(Integer.valueOf(rh.value));
								

						} else {
							// The row's index becomes id_row, so the row points at the card item
							// with that id in the matching table.
							VisibilityRow visRow = new VisibilityRow(r.kcode,Integer.valueOf(rh.value),Integer.valueOf(rh.index),table);
							
							v.getVisibilityRows().add(visRow);
						}

					}

				}
				visibility.add(v);

			}
		}
		
		profile.setVisibility(visibility);
		
		Globals.setMyProfile(context,profile);
		
		PreferencesHelper.setUpdateContactPending(context, false);
		
		return true;
	}

	/**
	 * Inverse of the field names in addElement; returns "" for photo, bday and any unknown field,
	 * and the caller uses that "" to handle photo and bday apart.
	 */
	private static String getTable(String field) {

		String table = "";

		if (field.equals("mail"))
			table = "table_emails";
		else if (field.equals("adr"))
			table = "table_address";
		else if (field.equals("org"))
			table = "table_orgs";
		else if (field.equals("other"))
			table = "table_others";
		else if (field.equals("url"))
			table = "table_urls";
		else if (field.equals("phone"))
			table = "table_phones";

		return table;

	}

}
