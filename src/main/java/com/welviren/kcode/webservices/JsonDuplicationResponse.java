/*
 * Holds an active flag, a comment and a kcode, all as strings.
 */
package com.welviren.kcode.webservices;

public class JsonDuplicationResponse {

	public String active;
	public String comment;
	public String kcode;
}
