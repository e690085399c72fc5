/*
 * Inflates one row that shows an item's label, its value in a disabled text field, a state icon
 * and a spinner button. The row also holds an arbitrary tag and a listener. ProfileVisibilityView
 * reaches into iconView and spinnerButton directly: it stores the privacy state as the icon's tag
 * and wires the button to a dialog.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.mycontacts.OnCheckListener;

public class ProfileVisibilityFolderLine extends LinearLayout {

	LayoutInflater inflater;
	ImageView iconView;
	TextView nameView;
	EditText textField;
	/**
	 * Holds the item this line represents, which is a contact field object or the birthday value.
	 * It is kept apart from the View tag system because getTag and setTag below are overridden.
	 */
	Object tag;
	ImageButton spinnerButton;
	protected OnCheckListener listener;
	
	
	
	public ProfileVisibilityFolderLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_visibility_folder_line,this);
		nameView=(TextView)findViewById(R.id.textView);
		textField=(EditText)findViewById(R.id.editText);
		// The value field is disabled, so the row displays the item's value read-only.
		textField.setEnabled(false);
		spinnerButton=(ImageButton)findViewById(R.id.btnSpinner);
		iconView=(ImageView)findViewById(R.id.image);
	}
	
	public void setText(String s) {
		textField.setText(s);
	}
	
	public void setName(String s) {
		nameView.setText(s);
	}
	
	public String getText() {
		return textField.getText().toString();
	}
	
	public String getName() {
		return nameView.getText().toString();
	}
	
	/**
	 * Returns this object's own tag field instead of View's tag. ProfileVisibilityView casts it
	 * back to the item class it passed to addLine.
	 */
	@Override
	public Object getTag() {
		return tag;
	}
	
	@Override
	public void setTag(Object tag) {
		this.tag=tag;
	}
	
	public void setOnCheckListener(OnCheckListener listener) {
		this.listener=listener;
		nameView=(TextView)findViewById(R.id.textView);
		textField=(EditText)findViewById(R.id.editText);

	}

}
