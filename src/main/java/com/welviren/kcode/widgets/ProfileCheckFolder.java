/*
 * Titled container view that inflates a folder layout and adds one ProfileCheckFolderLine per
 * addLine call to its inner container. It keeps each added line in a list so clearLines can take
 * them back out of the container.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnCheckListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileCheckFolder extends LinearLayout
{
	LinearLayout container;
	List<ProfileCheckFolderLine> lines = new ArrayList<ProfileCheckFolderLine>();
	
	public ProfileCheckFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_folder, this);
		ProfileFolderTitle textView = (ProfileFolderTitle) findViewById(R.id.folderTitle);
		container = (LinearLayout) findViewById(R.id.container);
		// The title comes from the first attribute of the ProfileSup styleable; when attrs is
		// null, as for views built in code, the layout's own title text is kept. The TypedArray is
		// recycled after reading.
		if (attrs != null) {
			TypedArray avaliableValues = getContext().obtainStyledAttributes(attrs, R.styleable.ProfileSup, 0, 0);
			textView.setText(avaliableValues.getString(0));
			avaliableValues.recycle();
		}		
	}
	
	/**
	 * data goes into the line's own tag field, and listener receives that tag with the new checked
	 * state whenever the line's checkbox changes.
	 */
	public void addLine(String tag, String text, Object data, OnCheckListener listener) {
		ProfileCheckFolderLine newLine = new ProfileCheckFolderLine(getContext(), null);
		newLine.setText(text);
		newLine.setName(tag);
		newLine.setTag(data);
		newLine.setOnCheckListener(listener);
		lines.add(newLine);
		container.addView(newLine);
	}
	
	/**
	 * Removes the views from the container but does not empty lines, so the list keeps every line
	 * across clears and later adds.
	 */
	public void clearLines() {
		for (ProfileCheckFolderLine line: lines)
			container.removeView(line);
	}
	
	
	
}
