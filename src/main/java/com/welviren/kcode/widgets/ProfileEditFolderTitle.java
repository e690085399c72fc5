/*
 * Inflates the folder header layout and wires its add button. A click reads the title text at that
 * moment, so whatever setText last showed is what the listener receives. With no listener set, the
 * click does nothing.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.interfaces.OnAddClickListener;

/**
 * Header row of an editable folder: its title and the button that adds a line.
 */
public class ProfileEditFolderTitle extends LinearLayout
{
	public TextView titleText;
	ImageButton addButton;
	OnAddClickListener listener;

	public ProfileEditFolderTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_edit_folder_title, this);
		titleText = (TextView) findViewById(R.id.titleText);
		addButton = (ImageButton) findViewById(R.id.btnTitleAdd);

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The folder's title is the type string the listener receives.
				if (listener != null)
					listener.onClick(titleText.getText().toString());
			}
		});
	}

	public void setText(String text) {
		titleText.setText(text);
	}

	/**
	 * Replaces any earlier listener; passing null makes later clicks do nothing.
	 */
	public void setOnAddClickListener(OnAddClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes a View visibility constant such as View.GONE and applies it to the add button only;
	 * the title is untouched.
	 */
	public void setBtnVisibility(int visibility) {
		addButton.setVisibility(visibility);
	}
}
