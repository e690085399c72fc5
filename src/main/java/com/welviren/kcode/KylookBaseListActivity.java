package com.welviren.kcode;

import android.widget.ListView;

/**
 * Base of the list screens. It is a KylookBaseActivity, so the list screens share its dialogs, its
 * back button and the static isWindowFocused flag; their layouts hold the list as
 * @android:id/list.
 */
public class KylookBaseListActivity extends KylookBaseActivity {

	/**
	 * The layout's @android:id/list; null before setContentView, or when the layout has none.
	 */
	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
}
