/*
 * Checked exception carrying only a serial version, with no added fields.
 */
package com.welviren.kcode.exceptions;

public class DeletedAccountException
		extends Exception {

	private static final long serialVersionUID = 1L;
}
