package com.welviren.kcode.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for a spinner that is locked on its only entry: the entry is shown in grey, the look of
 * a disabled field.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T>
{
	public CustomArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view).setTextColor(0xFF757575);
		return view;
	}
}
