/*
 * Single-method callback that receives a type string when an add action is clicked.
 */
package com.welviren.kcode.interfaces;

public interface OnAddClickListener {

    public void onClick(String type);
}
