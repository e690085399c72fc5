/*
 * Plain holder for a message record: a local id, device id, operation code, XML payload and web
 * id, with the last two null until set.
 */
package com.welviren.kcode.classes;

public class MessageClass {
	private long _id; 
	long idDisp;
	int cod_op;
	private String xml = null;
	private String idWeb = null;
	
	public long get_id(){
		return _id;
	}
	public void set_id(long id){
		_id = id;
	}
	public long getIdDisp() {
		return idDisp;
	}
	public void setIdDisp(long idDisp) {
		this.idDisp = idDisp;
	}
	public int getCod_op() {
		return cod_op;
	}
	public void setCod_op(int cod_op) {
		this.cod_op = cod_op;
	}
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	
	public String getIdWeb() {
		return idWeb;
	}
	public void setIdWeb(String idWeb) {
		this.idWeb = idWeb;
	}
}
