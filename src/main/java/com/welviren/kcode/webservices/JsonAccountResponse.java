/*
 * Holds an account name with a flag and, when built with the three-argument constructor, a type;
 * the two-argument constructor leaves type null.
 */
package com.welviren.kcode.webservices;

public class JsonAccountResponse {
	public String account;
	public String flag;
	public String type;

	public JsonAccountResponse(String account,String flag){
		this.account = account;
		this.flag = flag;
	}

	public JsonAccountResponse(String account,String flag,String type){
		this.account = account;
		this.flag = flag;
		this.type = type;
	}
}
