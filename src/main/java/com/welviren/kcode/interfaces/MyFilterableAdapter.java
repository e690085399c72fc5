package com.welviren.kcode.interfaces;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of names whose filter keeps every name that contains the typed text anywhere, ignoring
 * case. An empty text shows the whole list again.
 */
public class MyFilterableAdapter extends ArrayAdapter<String>
{
	private final List<String> allItems;
	private Filter filter;

	/**
	 * The adapter works on a copy, so filtering never changes the caller's list.
	 */
	public MyFilterableAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, new ArrayList<String>(objects));
		allItems = new ArrayList<String>(objects);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<String> found = new ArrayList<String>();
					String text = constraint == null ? "" : constraint.toString().toLowerCase();
					for (String item : allItems) {
						if (item.toLowerCase().contains(text))
							found.add(item);
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					addAll((List<String>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
