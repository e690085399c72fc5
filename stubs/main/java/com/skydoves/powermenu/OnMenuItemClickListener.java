// Stand-in for the PowerMenu library's OnMenuItemClickListener (com.skydoves.powermenu): written for this project from its callers.
package com.skydoves.powermenu;

public interface OnMenuItemClickListener<T> {

	/** Called when the item at position (in the order of Builder.addItem) is clicked. */
	void onItemClick(int position, T item);
}
