/*
 * Holds a field name, its value and an index, all as strings.
 */
package com.welviren.kcode.webservices;

public class JsonVisibilityResponse {

	public String field;
	public String value;
	public String index;
}
