/*
 * One row view that pairs a name label, an editable text field and a checkbox inflated from a
 * layout. It replaces View's tag with its own field. The checkbox reports nothing until
 * setOnCheckListener is called; that method looks up the checkbox and forwards each checked
 * change, together with the stored tag, to the OnCheckListener.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnCheckListener;

public class ProfileCheckFolderLine extends LinearLayout
{
	protected OnCheckListener listener;
	LayoutInflater inflater;
	TextView nameView;
	EditText textEdit;
	CheckBox checkBox;
	/**
	 * Backs the overridden getTag and setTag in place of View's built-in tag.
	 */
	Object tag;
	
	public ProfileCheckFolderLine(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_check_folder_line, this);

		nameView = (TextView) findViewById(R.id.textView);
		textEdit = (EditText) findViewById(R.id.editText);		
	}
	
	public void setText(String text) {
		textEdit.setText(text);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public String getText() {
		return textEdit.getText().toString();
	}
	
	public String getName() {
		return nameView.getText().toString();
	}
	
	@Override
	public Object getTag() {
		return tag;
	}
	
	@Override
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	/**
	 * checkBox is assigned only here, so it stays null until a listener is set. Calling this again
	 * replaces both the listener and the checkbox callback.
	 */
	public void setOnCheckListener(OnCheckListener listener)
	{
		this.listener = listener;
		
		nameView = (TextView) findViewById(R.id.textView);
		textEdit = (EditText) findViewById(R.id.editText);
		checkBox = (CheckBox) findViewById(R.id.cb);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Reads listener and tag when the change happens, so later setTag or
				// setOnCheckListener calls change what is passed on.
				ProfileCheckFolderLine.this.listener.onCheck(tag, isChecked);
			}

		});
	}
}
