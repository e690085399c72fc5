/*
 * Callback reporting an item together with its new checked state.
 */
package com.welviren.kcode.mycontacts;

public interface OnCheckListener {

	void onCheck(Object checked, boolean isChecked);
}
