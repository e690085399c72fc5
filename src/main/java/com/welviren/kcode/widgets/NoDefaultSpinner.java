package com.welviren.kcode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

/**
 * A Spinner that shows no item until one is chosen, by the user or by setSelection. Until then
 * the selected item's view is laid out but kept invisible.
 */
public class NoDefaultSpinner extends Spinner
{
	private boolean chosen = false;

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The popup also chooses through here. Choosing the item that sits hidden under the empty
	 * spinner changes no position, so the listener is told directly.
	 */
	@Override
	public void setSelection(int position) {
		boolean hiddenChosen = !chosen && position == getSelectedItemPosition();
		chosen = true;
		super.setSelection(position);
		if (hiddenChosen && getOnItemSelectedListener() != null)
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0)
			getChildAt(0).setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
	}
}
