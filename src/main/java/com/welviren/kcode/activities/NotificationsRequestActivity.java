/*
 * Hosts two request lists in a single container, swapping between them with two radio buttons,
 * under the same four-button main bar as the other notification screens. onCreate builds the bar
 * first, then attaches the radio listeners, then checks the requests radio. That last step fires
 * its listener and loads FragmentRequests as the first content. Each fragment receives the
 * context, this activity and the shared main bar before its transaction commits.
 */
package com.welviren.kcode.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.FragmentMyRequests;
import com.welviren.kcode.classes.FragmentRequests;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;

@SuppressLint("ParserError")
public class NotificationsRequestActivity extends KylookBaseActivity {
	private MainBar mainBar = null;
	RadioButton myRequestsRadio;
	RadioButton requestsRadio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.notification_requests);
		
	    // Must run before the radios are checked, because the fragment listeners pass the mainBar
	    // field that this assigns.
	    onResumeFromBackground();
	    
	    myRequestsRadio = (RadioButton)findViewById(R.id.rbMyRequests);
	    requestsRadio = (RadioButton)findViewById(R.id.rbRequests);
	    
	    // Listeners are attached before setChecked below so that the initial check reaches
	    // requestsListener.
	    myRequestsRadio.setOnCheckedChangeListener(myRequestsListener);
	    requestsRadio.setOnCheckedChangeListener(requestsListener);
	    
	    getIntent();
	    
	    // Triggers requestsListener, which places FragmentRequests in the container.
	    requestsRadio.setChecked(true);
	}
	
	/**
	 * Acts only on the checked event, so each switch replaces the container's fragment once, from
	 * the newly checked button.
	 */
	CompoundButton.OnCheckedChangeListener myRequestsListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				FragmentMyRequests frag = new FragmentMyRequests();
				frag.setContext(getBaseContext());
				frag.setMainBar(mainBar);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				frag.setActivity(NotificationsRequestActivity.this);
				// replace discards whatever fragment the container held, with a fade transition.
				ft.replace(R.id.container, frag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}	
		}
	};
	
	CompoundButton.OnCheckedChangeListener requestsListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				FragmentRequests frag = new FragmentRequests();
				frag.setContext(getBaseContext());
				frag.setMainBar(mainBar);
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				frag.setActivity(NotificationsRequestActivity.this);
				ft.replace(R.id.container, frag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}	
		}
	};
	
	@Override
	public void onBackPressed() {
		// Sets the same flags as finish2 before the default back handling runs.
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		super.onBackPressed();
	}
	
	public void finish2() {
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		finish();
	}
	
	/**
	 * Builds the main bar with this screen as index 3. Unlike the messages screen, these buttons
	 * navigate without checking the connection status.
	 */
	private void onResumeFromBackground() {
		Resources resources = getResources();
		
		//setup main bar
		mainBar = (MainBar)findViewById(R.id.mainBar);
		
		mainBar.showCounters = true;
		// Starts the messages screen, then finishes this one, so this screen does not remain on
		// the back stack.
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_notification_messages), new View.OnClickListener() {
			public void onClick(View v) {
				mainBar.setSelectedButton(0);
				Intent intent = new Intent(getBaseContext(), NotificationsMessagesActivity.class);
		        startActivity(intent);
		        finish2();
			}
		}); 
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_notification_idea), new View.OnClickListener() {
			public void onClick(View v) {
				mainBar.setSelectedButton(1);
				Intent intent = new Intent(getBaseContext(), NotificationsSuggestionsActivity.class);
		        startActivity(intent);
		        finish2();
			}
		});
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_notification_duplication), new View.OnClickListener() {
			public void onClick(View v) {
				mainBar.setSelectedButton(2);
				Intent intent = new Intent(getBaseContext(), NotificationsDuplicationsActivity.class);
		        startActivity(intent);
		        finish2();
			}
		});
		// Tapping this screen's own button only keeps it selected.
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_notification_requests), new View.OnClickListener() {
			public void onClick(View v) {
				mainBar.setSelectedButton(3);
			}
		});
	
		mainBar.setSelectedButton(3);
		
		ButtonsBar btnsBar = (ButtonsBar)findViewById(R.id.btnsBar);
		btnsBar.setVisibility(View.GONE);
		
		showBackButton();
	}
	
	/**
	 * Public holder for a row's child views.
	 */
	public static class ViewHolder {
		public TextView text;
		public TextView date;
		public ImageView icon;
		public ImageView iconD;
		public CheckBox cb;
		public Button btnRemove;
		public FrameLayout btnRemoveArea;
	}
}
