/*
 * Inflates the profile_folder_title layout into this LinearLayout and keeps its titleText view, so
 * that setText can change the shown title later.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kylook.R;

/**
 * Header row of a read-only folder or list: shows its title.
 */
public class ProfileFolderTitle extends LinearLayout
{
	TextView titleText;

	public ProfileFolderTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children, which lets
		// findViewById on the next line find titleText.
		inflater.inflate(R.layout.profile_folder_title, this);
		titleText = (TextView) findViewById(R.id.titleText);
	}

	public void setText(String text) {
		titleText.setText(text);
	}
}
