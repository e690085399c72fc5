package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.kylook.R;

/**
 * Top bar of the edit screens: back, edit, ok, next and the optional e-mail and large text
 * actions. Each screen looks the buttons up by id and sets their visibility and listeners itself.
 */
public class MainBarEdit extends LinearLayout 
{
	public MainBarEdit(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		li.inflate(R.layout.main_bar_edit, this);
	}
}
