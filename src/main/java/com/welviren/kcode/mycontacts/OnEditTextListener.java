/*
 * Callback contract with one argument-free onEditText notification method.
 */
package com.welviren.kcode.mycontacts;

public interface OnEditTextListener {

	public void onEditText();
}
