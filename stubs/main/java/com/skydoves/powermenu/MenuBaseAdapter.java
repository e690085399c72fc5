// Stand-in for the PowerMenu library's MenuBaseAdapter (com.skydoves.powermenu): written for this project from its callers.
package com.skydoves.powermenu;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Holds the menu's items. Subclasses bind each item's view in getView and hand it on to
 * super.getView, which returns it (or, given no view, a TextView with the item's text).
 */
public class MenuBaseAdapter<T> extends BaseAdapter {

	private final List<T> items = new ArrayList<T>();

	void addItem(T item) {
		items.add(item);
		notifyDataSetChanged();
	}

	T itemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		if (view == null) {
			TextView textView = new TextView(viewGroup.getContext());
			int padding = Math.round(16 * viewGroup.getResources().getDisplayMetrics().density);
			textView.setPadding(padding, padding, padding, padding);
			textView.setText(String.valueOf(getItem(index)));
			view = textView;
		}
		return view;
	}
}
