/*
 * Holds a help entry's display text and URL, both of which are empty strings until set.
 */
package com.welviren.kcode.classes;

public class HelpListItem {
	
	private String text = "";
	private String Url  = "";
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setUrl(String Url)
	{
		this.Url = Url;
	}
	
	
	public String getText()
	{
		return text;
	}
	public String getUrl()
	{
		return Url;
	}
}
