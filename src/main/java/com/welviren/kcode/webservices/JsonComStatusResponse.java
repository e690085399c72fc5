/*
 * Holds a status string and an integer delay as public fields.
 */
package com.welviren.kcode.webservices;

public class JsonComStatusResponse {
	public String STATUS;
	public int DELAY;
}
