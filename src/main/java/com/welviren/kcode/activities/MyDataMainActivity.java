/*
 * Fills ProfileView with the user's own card, using a clone of the stored profile and the
 * visibility entry chosen in the spinner. Choosing an entry stores its index both on the clone and
 * through Globals.setMyProfileActual, then refills the form. The edit and personalized-kcode
 * actions can be reached from a long-press context menu, the options menu and a popup menu, and
 * all of them lead to openEditorIfAllowed or launchRegisterPaid. Editing first checks
 * Globals.getCurrentComStatus. A RESULT_OK from the editor closes this screen, and onResume
 * reloads the clone and redraws the card.
 */
package com.welviren.kcode.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.RegisterPaidKcodeActivity;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.mycontacts.OnLongClickMyViewListener;
import com.welviren.kcode.webservices.JsonComStatusResponse;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.CustomArrayAdapter;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileView;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.MenuBaseAdapter;
import com.skydoves.powermenu.OnMenuItemClickListener;

/**
 * Shows the user's own profile as the chosen kcode (visibility entry) shows it, and lets them
 * pick which one is active.
 */
public class MyDataMainActivity extends KylookBaseActivity {
	/**
	 * Request code that onActivityResult matches to tell the editor's result apart from others.
	 */
	public static final int REQUEST_CODE_EDIT = 151;
	
	public static String imageFilePath;

	private ProfileView profileView;
	/**
	 * Replaced by a fresh clone on each resume; the spinner listener writes to whichever clone is
	 * current at the time.
	 */
	ProfileClass profile;
	
	CustomPowerMenu powerMenu;
	
	private Spinner visibilitySpinner;
	
	private JsonComStatusResponse comStatus;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.qrdecoder_contact);

		setupBar();

		profileView = (ProfileView) findViewById(R.id.profileView);
		profileView.setOnLongClickMyViewListener(new OnLongClickMyViewListener() {
			@Override
			public void onLongClick(View v) {
				// The view is registered only for this one opening, because openContextMenu needs
				// a registration. It is unregistered straight after, so the view has no context
				// menu by any other route.
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
		});
		
		profile = Globals.getMyProfileClone(getBaseContext());

		visibilitySpinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter; 
		// With fewer than two entries, CustomArrayAdapter is used and the spinner is disabled
		// further down, since there is nothing to choose between.
		if(profile.getVisibility().size() < 2) {
			adapter = new CustomArrayAdapter<String>(this, R.layout.spinner_item);
		}
		else {
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(VisibilityClass me : profile.getVisibility()) {
			String title = me.getKcode();
			// A blank or null comment leaves just the kcode. For example kcode "ABC" with comment
			// "work" gives "ABC: work".
			if(me.getComment() != null && !me.getComment().trim().equals("")) {
				title += ": " + me.getComment();
			}
			adapter.add(title);
		}
		visibilitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
				// The spinner position equals the index into getVisibility, because entries were
				// added to the adapter in that order.
				profile.setActual(arg2);
				Globals.setMyProfileActual(arg2);
				profileView.completeForm(profile.getCard(), profile.getVisibilityActual(getBaseContext()));
			}
			@Override
			public void onNothingSelected(AdapterView arg0) {}
		});
		
		visibilitySpinner.setAdapter(adapter);
		// This may fire onItemSelected, which writes the same index back and refills the form.
		visibilitySpinner.setSelection(profile.getActual());
		// A single entry is shown as a plain, non-interactive field.
		if(profile.getVisibility().size() < 2) { 
			visibilitySpinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_edittext_new));
			visibilitySpinner.setClickable(false);
			visibilitySpinner.setEnabled(false);
		}
	}

	
	// Listener
	private OnMenuItemClickListener<IconPowerMenuItem> menuItemListener = new OnMenuItemClickListener<IconPowerMenuItem>() {
		@Override
		public void onItemClick(int position, IconPowerMenuItem item) {
			handleMenuSelection(position, item);
		}

		public void handleMenuSelection(int position, IconPowerMenuItem item) {
			switch (position) {
			case 0:
				openEditorIfAllowed();
				break;
			case 1:
				launchRegisterPaid();
				break;
				
			default:
				break;
            }
			powerMenu.dismiss();
        }
    };
    
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items use ids 0 and 1 in group 0, which onContextItemSelected matches.
		menu.add(0, 0, 0, getString(R.string.editar));
		menu.add(0, 1, 1, getString(R.string.get_a_personalized_kcode));
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from any other group return false so they stay unhandled here.
		if (item.getGroupId() == 0) {
			if(item.getItemId() == 0) {
				openEditorIfAllowed();
			}
			else if(item.getItemId() == 1) {
				launchRegisterPaid();
			}

			return true;
		}
		return false;
	}

	private void setupBar() {
		Resources res = getResources();

		MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		
		ImageView logo = (ImageView)findViewById(R.id.logo);
		logo.setVisibility(View.INVISIBLE);
		

		ImageButton backButton = (ImageButton)findViewById(R.id.editBarBack);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// A new popup is built on every tap and stored in powerMenu, so the item listener
		// dismisses the latest one. Its width is 800 and it is anchored to the bar's mainBarBtn3
		// view.
		mainBar.addButtonTransparent(R.drawable.baseline_more_vert_white_36, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Resources res = getResources();
				Context ctx = getBaseContext();
				powerMenu = new CustomPowerMenu.Builder<>(ctx, new IconMenuAdapter())
						.addItem(new IconPowerMenuItem(res.getDrawable(R.drawable.ic_mode_edit_black_36dp), getString(R.string.editar)))   // add an item.
						.addItem(new IconPowerMenuItem(res.getDrawable(R.drawable.btn_mydata_add),getString(R.string.get_a_personalized_kcode)))   // add an item.


						.setOnMenuItemClickListener(menuItemListener)
						.setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT) // Animation start point (TOP | RIGHT).
						.setMenuRadius(0f) // sets the corner radius.
						.setMenuShadow(10f) // sets the shadow.
						.setWidth(800) // sets the width of the popup menu.
						.build();
				
				powerMenu.showAsDropDown(mainBar.findViewById(R.id.mainBarBtn3), 0, 0);

				
			}
		});
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_lock), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comStatus = Globals.getCurrentComStatus(getBaseContext());
					// Either blocking status shows its dialog and keeps this screen. Otherwise the
					// visibility screen replaces this one, because finish runs right after
					// startActivity.
					if(	comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION")	) {
						if(comStatus.STATUS.equals("UPGRADEREQUIRED"))
							showUpgradeDialog();
						else
							showDialogConnectionProblem();
					}
					else {
						mainBar.setSelectedButton(1);
						Intent intent = new Intent(getBaseContext(), MyDataVisibilityActivity.class);
						startActivity(intent);
						MyDataMainActivity.this.finish();
					}
			}
		});
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_profile), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		mainBar.setSelectedButton(2);
		ButtonsBar buttonBar = (ButtonsBar) findViewById(R.id.btnsBar);
		buttonBar.setVisibility(View.GONE);
	}

	
	private void openEditorIfAllowed() {

		comStatus = Globals.getCurrentComStatus(getBaseContext());
		// Unlike the lock button, a NOCONNECTION status does not block editing if
		// Globals.isInternetAvailable() is true. For example, status NOCONNECTION with internet
		// available opens the editor, while UPGRADEREQUIRED always shows the upgrade dialog.
		if(	comStatus.STATUS.equals("UPGRADEREQUIRED") || comStatus.STATUS.equals("NOCONNECTION")	) {
			if(comStatus.STATUS.equals("UPGRADEREQUIRED"))
				showUpgradeDialog();
			else if (Globals.isInternetAvailable()) {
				launchEditActivity();
			} else
				showDialogConnectionProblem();
		}
		else {
			launchEditActivity();
		}
	}
	
	private void launchEditActivity() {
		// Started for a result so that a successful edit can close this screen in
		// onActivityResult.
		startActivityForResult(new Intent(getBaseContext(), MyDataEditActivity.class), REQUEST_CODE_EDIT);
	}
	
	private void launchRegisterPaid() {
		startActivity(new Intent(MyDataMainActivity.this, RegisterPaidKcodeActivity.class));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on each resume so edits made elsewhere appear. The card is shown as the chosen
		// kcode shows it. A null profile leaves the form unchanged.
		profile = Globals.getMyProfileClone(getBaseContext());

		if(profile != null) {
			profileView.setTypeContact(false);
			profileView.completeForm(profile.getCard(), profile.getVisibilityActual(getBaseContext()));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_edit, menu);
		// Both menu resources are inflated into the same menu. Their btn_edit and btn_buykcode ids
		// are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.menu_buykcode, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_edit:
			openEditorIfAllowed();

			return true;
		case R.id.btn_buykcode:
			launchRegisterPaid();
			return true;
		
		default:
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_EDIT) {
			// Only RESULT_OK from the editor finishes this screen; a cancelled edit leaves it
			// open.
			if(resultCode == RESULT_OK)
				finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Inflates power_menu_item only when no recycled view is given, fills in the icon and title,
	 * and then hands the view to the library's getView.
	 */
	public class IconMenuAdapter extends MenuBaseAdapter<IconPowerMenuItem> {

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {

            Context context = viewGroup.getContext();

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.power_menu_item, viewGroup, false);
            }

            IconPowerMenuItem item = (IconPowerMenuItem) getItem(index);

            ImageView iconView = (ImageView) view.findViewById(R.id.item_power_menu_icon);
            iconView.setImageDrawable(item.getIcon());

            TextView titleView = (TextView) view.findViewById(R.id.item_power_menu_title);
            titleView.setText(item.getTitle());


            return super.getView(index, view, viewGroup);
        }
    }


    /**
     * Icon and title pair for one popup row, fixed at construction.
     */
    public class IconPowerMenuItem {

        private Drawable icon;
        private String title;

        public IconPowerMenuItem(Drawable icon, String title) {
            this.icon = icon;
            this.title = title;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }
    }

}
