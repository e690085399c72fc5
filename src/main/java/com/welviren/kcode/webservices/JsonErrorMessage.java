/*
 * Holds a long timestamp, an integer type, message text and a count.
 */
package com.welviren.kcode.webservices;

public class JsonErrorMessage 
{
	public long ts;
	public int type;
	public String text;
	public int count;
}
