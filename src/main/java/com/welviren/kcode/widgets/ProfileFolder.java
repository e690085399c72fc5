package com.welviren.kcode.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;

/**
 * Titled, read-only folder of the card. Its lines are the children of linesLayout, each one a
 * ProfileFolderLine.
 */
public class ProfileFolder extends LinearLayout
{
	ProfileFolderTitle title;
	public LinearLayout linesLayout;
	OnLongClickMyViewListener longClickListener;

	public ProfileFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_folder, this);
		title = (ProfileFolderTitle) findViewById(R.id.folderTitle);
		linesLayout = (LinearLayout) findViewById(R.id.container);
		if (attrs != null) {
			// The title comes from the first attribute of the ProfileSup styleable.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileSup, 0, 0);
			title.setText(a.getString(0));
			a.recycle();
		}
	}

	public void setFolderTitle(int id) {
		title.setText(getContext().getString(id));
	}

	/**
	 * name is shown beside text; tag is the item behind the line.
	 */
	public void addLine(String name, String text, Object tag) {
		ProfileFolderLine line = new ProfileFolderLine(getContext(), null);
		line.setName(name);
		line.setText(text);
		line.setTag(tag);
		if (longClickListener != null)
			line.setOnLongClickMyViewListener(longClickListener);
		linesLayout.addView(line);
	}

	/**
	 * A note line: the name is kept but not shown, and the text runs over several lines.
	 */
	public void addLineNote(String name, String text, Object tag) {
		ProfileFolderLine line = new ProfileFolderLine(getContext(), null);
		line.setName(name);
		line.setText(text);
		line.setTag(tag);
		line.nameView.setVisibility(View.GONE);
		line.textView.setSingleLine(false);
		if (longClickListener != null)
			line.setOnLongClickMyViewListener(longClickListener);
		linesLayout.addView(line);
	}

	public void clearLines() {
		linesLayout.removeAllViews();
	}

	/**
	 * Passed on to the lines already shown and to every line added later.
	 */
	public void setOnLongClickMyViewListener(OnLongClickMyViewListener listener) {
		this.longClickListener = listener;
		for (int i = 0; i < linesLayout.getChildCount(); i++)
			((ProfileFolderLine) linesLayout.getChildAt(i)).setOnLongClickMyViewListener(listener);
	}
}
