package com.welviren.kcode.classes;

import com.google.gson.annotations.SerializedName;

/**
 * A contact group, stored in group_table_v2 (_id, idWeb, name). id is the local row id, -1 until
 * the row exists; idWeb is the server's id, 0 until the server has given one. Pending group
 * operations are queued as JSON with this class inside, so each key is fixed here.
 */
public class GroupClass implements Cloneable {

	@SerializedName("id")
	public int id = -1;
	@SerializedName("idWeb")
	public int idWeb = 0;
	@SerializedName("name")
	private String name;
	
	public GroupClass() {}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdWeb() {
		return idWeb;
	}
	public void setIdWeb(int idWeb) {
		this.idWeb = idWeb;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A shallow copy; every field is a value or an immutable String.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
