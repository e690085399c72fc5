package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.interfaces.LineFolderInterface;
import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;

/**
 * Read-only row of a folder: a name and its text. The tag is the item shown, kept as the View tag.
 */
public class ProfileFolderLine extends LinearLayout implements LineFolderInterface
{
	TextView nameView;
	TextView textView;
	private OnLongClickMyViewListener longClickListener;

	public ProfileFolderLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_folder_line, this);

		nameView = (TextView) findViewById(R.id.textView);
		textView = (TextView) findViewById(R.id.text);
	}

	public String getName() {
		return nameView.getText().toString();
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public String getText() {
		return textView.getText().toString();
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * A long click on the row or on either of its texts goes to the listener with the view that
	 * was pressed.
	 */
	public void setOnLongClickMyViewListener(OnLongClickMyViewListener onLongClickMyViewListener) {
		this.longClickListener = onLongClickMyViewListener;
		OnLongClickListener l = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				longClickListener.onLongClick(v);
				return true;
			}
		};
		this.setOnLongClickListener(l);
		nameView.setOnLongClickListener(l);
		textView.setOnLongClickListener(l);
	}
}
