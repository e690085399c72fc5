/*
 * Describes a request from another user. Gson fills photoBase64 from the user_photo key, and
 * getPhoto passes that Base64 text to Utils.fromBase64ToBitmap to build a Bitmap.
 */
package com.welviren.kcode.webservices;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.welviren.kcode.Utils;

public class JsonRequestResponse {

	public String request_id;
	public String user_id;
	public String user_name;
	public String user_public_xml;
	public String date_request;
	@SerializedName("user_photo")
	public String photoBase64 = null;

	public Bitmap getPhoto() 
	{
		return Utils.fromBase64ToBitmap(photoBase64);
	}
}
