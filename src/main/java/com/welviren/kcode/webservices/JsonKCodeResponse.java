/*
 * Holds a kcode, comment and active flag, all as strings.
 */
package com.welviren.kcode.webservices;

public class JsonKCodeResponse {
	
	public String kcode;
	public String comment;
	public String active;

}
