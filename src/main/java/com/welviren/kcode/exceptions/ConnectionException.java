/*
 * Checked exception that SoapServices.login can throw; LoginTask catches it.
 */
package com.welviren.kcode.exceptions;

public class ConnectionException
		extends Exception {

	private static final long serialVersionUID = 1L;
}
