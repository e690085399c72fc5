/*
 * Holds an account's name, type, contact id and contact version, all fixed at construction and
 * exposed only through getters, plus a public displayName that starts as an empty string and can
 * be changed freely.
 */
package com.welviren.kcode.classes;

public class InfoAccount
{
	private String accountName;
	private String accountType;
	private int accountIdContact;
	private int accountContactVersion;
	
	public String displayName = "";
	
	public InfoAccount(String accountName,String accountType,int accountIdContact,int accountContactVersion)
	{
		this.accountName = accountName;
		this.accountType = accountType;
		this.accountIdContact = accountIdContact;
		this.accountContactVersion = accountContactVersion;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public int getAccountIdContact() {
		return accountIdContact;
	}
	

	public int getAccountContactVersion() {
		return accountContactVersion;
	}
	
}
