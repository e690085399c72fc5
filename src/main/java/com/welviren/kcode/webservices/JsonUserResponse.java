/*
 * Receives a user record through Gson and turns it into an LxCard or a photo Bitmap.
 */
package com.welviren.kcode.webservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.welviren.kcode.classes.LxCard;

public class JsonUserResponse {

	@SerializedName("kcode")
	public String kcode;
	@SerializedName("user_id")
	public String id;
	@SerializedName("user_name")
	public String name;
	@SerializedName("user_surname")
	public String familyName;
	@SerializedName("user_photo")
	public String photoBase64;
	@SerializedName("publicxml")
	public String xml;
	@SerializedName("flag_request")
	public int flagRequest;
	@SerializedName("flag_contact")
	public int flagContact;
	
	/**
	 * Sets id, name and family name on a fresh card, but when xml is non-null the card is replaced
	 * by the one parsed from it, so the parsed card supplies those values instead. A non-null
	 * kcode then overrides the Kylook id on whichever card is kept.
	 */
	public LxCard toLxCard() {
		LxCard res = new LxCard();
		res.setKylookId(id);
		res.setName(name);
		res.setFamilyName(familyName);
		if (xml != null)
			res = LxCard.fromXML(xml);
		if (kcode != null)
			res.setKylookId(kcode);
		return res;
	}
	
	public Bitmap getPhoto() {
		try {
			// A null or malformed photoBase64 makes decode throw, and the catch turns that into
			// null; decodeByteArray itself returns null for bytes that are not an image.
			byte[] bytes = Base64.decode(photoBase64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (Exception e) {
			return null;
		}
	}
}
