/*
 * Holds a message's type, text, title and a java.util.Date.
 */
package com.welviren.kcode.webservices;

import java.util.Date;

public class JsonMessage {
	
	public String type;
	public String message;
	public String title;
	public Date date;
}
