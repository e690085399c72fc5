/*
 * Gson maps contact_id to the int contactId and user_id to the string field id; name and xml keep
 * their keys.
 */
package com.welviren.kcode.webservices;

import com.google.gson.annotations.SerializedName;

public class JsonSuggestionResponse 
{	
	@SerializedName("contact_id")
	public int contactId;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("xml")
	public String xml;
	
	@SerializedName("user_id")
	public String id;
}
