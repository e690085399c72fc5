/*
 * Custom LinearLayout that inflates a bar layout into itself and exposes a left, right and full
 * button for callers to label, style and wire up. The add methods make a button VISIBLE, and the
 * remove or disable methods make it INVISIBLE, so hidden buttons keep their space in the layout.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kylook.R;

public class ButtonsBar extends LinearLayout 
{
	private Button leftButton;
	private Button rightButton;
	private Button fullButton;

	public ButtonsBar(Context context,AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Inflating with this as root attaches the layout's views to the bar, so the lookups below
		// find them. If btnLeft, btnRight or btnFull is missing from the layout, later calls on
		// that button throw NullPointerException.
		li.inflate(R.layout.buttons_bar, this);
		leftButton = (Button)findViewById(R.id.btnLeft);
		rightButton = (Button)findViewById(R.id.btnRight);
		fullButton = (Button)findViewById(R.id.btnFull);
	}

	public void addLeftButton(String label, Drawable bgImg, View.OnClickListener onClick)
	{
		leftButton.setText(label);
		leftButton.setBackgroundDrawable(bgImg);
		leftButton.setOnClickListener(onClick);
		leftButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the left and right variants, this one ignores bgImg, so the full button keeps its
	 * layout background.
	 */
	public void addFullButton(String label, Drawable bgImg, View.OnClickListener onClick)
	{
		fullButton.setText(label);
		fullButton.setOnClickListener(onClick);
		fullButton.setVisibility(View.VISIBLE);
	}

	public void setLeftButtonText(String label)
	{
		leftButton.setText(label);
	}

	public void addRightButton(String label, Drawable bgImg, View.OnClickListener onClick)
	{
		rightButton.setText(label);
		rightButton.setBackgroundDrawable(bgImg);
		rightButton.setOnClickListener(onClick);
		rightButton.setVisibility(View.VISIBLE);
	}

	public Button getButtonRight()
	{
		return rightButton;
	}

	/**
	 * Only visibility changes: the label and listener stay attached, and the right button does not
	 * shift.
	 */
	public void removeLeftButton()
	{
		leftButton.setVisibility(View.INVISIBLE);
	}

	public void removeRightButton()
	{
		rightButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Toggles visibility only and never calls setEnabled, so passing false hides the button while
	 * it still takes its space.
	 */
	public void enableRightButton(boolean enabled)
	{
		if (enabled)
			rightButton.setVisibility(View.VISIBLE);
		else
			rightButton.setVisibility(View.INVISIBLE);
	}
}
