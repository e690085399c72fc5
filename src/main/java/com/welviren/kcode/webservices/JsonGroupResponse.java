/*
 * Gson maps the JSON keys active, id, name, created and update onto same-named string fields
 * through the SerializedName annotations.
 */
package com.welviren.kcode.webservices;

import com.google.gson.annotations.SerializedName;

public class JsonGroupResponse {

	@SerializedName("active")
	public String active;
	@SerializedName("id")
	public String id;
	@SerializedName("name")
	public String name;
	@SerializedName("created")
	public String created;
	@SerializedName("update")
	public String update;
}
