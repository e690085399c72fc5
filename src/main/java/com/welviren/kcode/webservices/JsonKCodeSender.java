/*
 * Carries a kcode, comment and active flag to send; unlike the response type, active is an int
 * here.
 */
package com.welviren.kcode.webservices;

public class JsonKCodeSender {
	
	public String kcode = "", comment = "";
	public int active = 0;
	
	public JsonKCodeSender(String kcode, int active, String comment){
		this.kcode = kcode;
		this.active = active;
		this.comment = comment;
	}
	
}
