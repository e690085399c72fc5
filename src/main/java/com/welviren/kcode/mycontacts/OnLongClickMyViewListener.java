/*
 * Callback that receives the View on which a long click happened.
 */
package com.welviren.kcode.mycontacts;

import android.view.View;

public interface OnLongClickMyViewListener {

	public void onLongClick(View v);
}
