package com.welviren.kcode.classes;

import android.accounts.Account;

/**
 * Wraps an account so that its name is shown by toString().
 */
public class MyAccount{
	
	/**
	 * Public and mutable. toString reads it on each call, so replacing it changes the displayed
	 * name.
	 */
	public Account account;
	
	/**
	 * Constructor of MyAccount class.
	 * @param account The real account.
	 */
	public MyAccount(Account account) {
        this.account = account;
	}
	
	/**
	 * Return the account name or "" if no account.
	 */
	@Override
	public String toString() {
        if(account != null)
        	return account.name;
        else
        	return "";
    }
	
}
