package com.welviren.kcode.storage;

/**
 * A card item to delete: its row id and its table suffix (e.g. "table_phones"), to which the
 * "contacts_" or "my_profile_" prefix is added when the row is deleted.
 */
public class RemoveClass {
	private int id;
	private String table;
	
	public RemoveClass(int id, String table) {
		this.id = id;
		this.table = table;
	}
	
	public int getId() {
		return id;
	}
	public String getTable() {
		return table;
	}
}
