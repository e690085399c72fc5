/*
 * Pairs an account with a contact count held as a nullable Integer. The three-argument constructor
 * also sets a type, which otherwise stays null.
 */
package com.welviren.kcode.webservices;

public class JsonContactsAccountsResponse {
	
	public String account;
	public Integer contacts;
	public String type;

	public JsonContactsAccountsResponse(String account,Integer contacts){
		this.account = account;
		this.contacts = contacts;
	}

	public JsonContactsAccountsResponse(String account,Integer contacts,String type){
		this.account = account;
		this.contacts = contacts;
		this.type = type;
	}

}
