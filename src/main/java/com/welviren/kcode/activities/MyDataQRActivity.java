/*
 * Sets up the bar for the QR screen provided by QREncoderActivity. The QR button is the selected
 * one, while the lock and profile buttons open MyDataVisibilityActivity and MyDataMainActivity.
 * Each of those calls finish after starting the target, so the new screen replaces this one
 * instead of stacking on it. The method also shows the back button and adds a send button on the
 * right of the buttons bar.
 */
package com.welviren.kcode.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.kylook.R;
import com.welviren.kcode.qr.QREncoderActivity;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;

public class MyDataQRActivity extends QREncoderActivity {

	@Override
	protected void cfgBar() {
		Resources res = getResources();

		MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.addButton(res.getDrawable(R.drawable.btn_qr), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_lock), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainBar.setSelectedButton(1);
				Intent intent = new Intent(getBaseContext(), MyDataVisibilityActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_profile), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainBar.setSelectedButton(2);
				Intent intent = new Intent(getBaseContext(), MyDataMainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mainBar.setSelectedButton(0);


		ButtonsBar buttonBar = (ButtonsBar) findViewById(R.id.btnsBar);
		
		showBackButton();
		
		buttonBar.addRightButton(getString(R.string.send), res.getDrawable(R.drawable.button_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}
	
}
