/*
 * Holds a title string paired with a url string.
 */
package com.welviren.kcode.webservices;

public class JsonHelpResponse {

	public String title;
	public String url;
}
