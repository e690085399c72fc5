/*
 * Gson maps group_id, group_name, group_active and group_update onto the shorter fields id, name,
 * active and update. The fields created, deleted and contacts keep their own keys, and every value
 * is held as a string.
 */
package com.welviren.kcode.webservices;

import com.google.gson.annotations.SerializedName;

public class JsonGroupXmppResponse {

	@SerializedName("group_id")
	public String id;
	@SerializedName("group_name")
	public String name;
	@SerializedName("group_active")
	public String active;
	@SerializedName("created")
	public String created;
	@SerializedName("group_update")
	public String update;
	@SerializedName("deleted")
	public String deleted;
	@SerializedName("contacts")
	public String contacts;
}
