// Stand-in for the PowerMenu library's MenuAnimation (com.skydoves.powermenu): written for this project from its callers.
package com.skydoves.powermenu;

/** Where the menu's show animation starts. Only the value the app names. */
public enum MenuAnimation {
	SHOWUP_TOP_RIGHT
}
