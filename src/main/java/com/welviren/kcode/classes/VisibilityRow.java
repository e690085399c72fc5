package com.welviren.kcode.classes;

import java.io.Serializable;

/**
 * One row of kcode_visibility_table: item id_row of table (e.g. "table_phones") is shown under
 * kcode with level value (1 only contacts, 2 public). id is the row's own _id, -1 until stored.
 * A row is identified by table and id_row, which also give its natural order.
 */
public class VisibilityRow implements Comparable<VisibilityRow>, Cloneable, Serializable {

	private int id = -1;
	private String kcode;
	private int id_row;
	private String table;
	private int value;
	
	public VisibilityRow() {}
	
	public VisibilityRow(int id_row, int value, String table) {
		this.id_row = id_row;
		this.value = value;
		this.table = table;
	}
	
	public VisibilityRow(String kcode, int value, int id_row, String table) {
		this(id_row, value, table);
		this.kcode = kcode;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getKcode() {
		return kcode;
	}
	public void setKcode(String kcode) {
		this.kcode = kcode;
	}
	public int getId_row() {
		return id_row;
	}
	public void setId_row(int id_row) {
		this.id_row = id_row;
	}
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	
	/**
	 * Orders by table, then by id_row.
	 */
	@Override
	public int compareTo(VisibilityRow other) {
		int c = table.compareTo(other.table);
		if(c!=0) return c;
		return (id_row<other.id_row)?-1:((id_row==other.id_row)?0:1);
	}
	
	/**
	 * Same identity as VisibilityClass.getIndexRow (id_row and table), so List.remove(row) finds a
	 * matching row even when it is another object.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof VisibilityRow)) return false;
		VisibilityRow r = (VisibilityRow)o;
		return id_row==r.id_row && (table==null?r.table==null:table.equals(r.table));
	}
	
	@Override
	public int hashCode() {
		return 31*id_row+(table==null?0:table.hashCode());
	}
	
	/**
	 * VisibilityRow implements Cloneable, so the catch is not reached. All fields are values or
	 * Strings, so the copy is independent.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}
}
