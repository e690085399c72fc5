/*
 * Lets the user pick which visibility entry of their own profile backs the QR card, and shows that
 * profile in a checkbox form. onCreate loads a clone of the profile, fills the spinner, selects
 * the current entry and fills the form. Each spinner pick records the index and may reload the
 * checkboxes from the database. When the screen pauses, finalize saves the form's checkboxes as a
 * visibility record. It then stores a card built from the form, tagged with the chosen entry's
 * kcode, as the global QR card.
 */
package com.welviren.kcode.qr;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.mycontacts.OnCheckListener;
import com.welviren.kcode.storage.ProfileDataSource;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.CustomArrayAdapter;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileCheckView;

public class QRChooserActivity extends KylookBaseActivity {

	protected Spinner spinner;
	protected ProfileCheckView profileView;
	ArrayAdapter<CharSequence> adapter;
	protected ProfileClass mProfile;
	/**
	 * Starts empty so finalize always has an object to fill, even if onSpinnerChange never loads
	 * the stored record.
	 */
	private VisibilityClass visibility=new VisibilityClass();
	private ButtonsBar buttonsBar;


	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		setContentView(R.layout.qrchooser);
		configBars();
		profileView = (ProfileCheckView) findViewById(R.id.profileView);
		mProfile = Globals.getMyProfileClone(getBaseContext());
		
		
		spinner = (Spinner) findViewById(R.id.spinner);
		// With fewer than two entries there is nothing to choose, so a custom item layout is used
		// and the spinner is disabled further down.
		if (mProfile.getVisibility().size()<2)
			adapter = new CustomArrayAdapter<CharSequence>(this, R.layout.spinner_item);
		else
			adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Adapter positions must match indexes in getVisibility(), because onSpinnerChange passes
		// the position straight to setActual. Example: kcode "AB12" with comment "work" is listed
		// as "AB12: work"; with a null or blank comment it is listed as "AB12".
		for (VisibilityClass vi: mProfile.getVisibility())
		{
			String nvis = vi.getKcode();
			if ((vi.getComment()!=null && !vi.getComment().trim().equals("")))
				nvis = nvis + ": " + vi.getComment();
			adapter.add(nvis);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, int pos, long r) {
				onSpinnerChange(pos);
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}});
	
		spinner.setAdapter(adapter);		
		// Preselects the profile's current entry, which must be a valid index into the list added
		// above.
		spinner.setSelection(mProfile.getActual());
		
		if (mProfile.getVisibility().size()<2)
		{
			spinner.setClickable(false);
			spinner.setEnabled(false);
			spinner.setBackgroundResource(R.drawable.background_edittext_new);
			spinner.setClickable(false);
		}
		
		completeForm();
	}
		
	
	/**
	 * Records the chosen index, then reloads the checkboxes only when a temporary kcode exists in
	 * the database. It reads the record saved under the key "null", the same key finalize writes.
	 * The left button reads "QR" while the form view is shown (0 is View.VISIBLE) and "back"
	 * otherwise. This relies on configBars having already set buttonsBar.
	 */
	public void onSpinnerChange(int pos)
	{
		mProfile.setActual(pos);
		if (Globals.getDbManager(getBaseContext()).existKCodeTemp())
		{
			visibility = Globals.getDbManager(getBaseContext()).getKCodeVisibility("null");
			profileView.setCheckBoxesForm(visibility);
		}
		if (profileView.getVisibility()==0)
			buttonsBar.setLeftButtonText("QR");
		else
			buttonsBar.setLeftButtonText(getString(R.string.back));

	}
	
	/**
	 * The check listener does nothing, so checkbox changes are read back from the form only in
	 * finalize.
	 */
	protected void completeForm(){
		profileView.completeForm(mProfile.getCard(),
				new OnCheckListener() {			
					@Override
					public void onCheck(Object sender, boolean value) {							
					}
				});
	}
	
	/**
	 * Must run before the spinner listener is set, because onSpinnerChange uses buttonsBar.
	 */
	public void configBars(){
		Resources r = getResources();
		MainBar mBarTop = (MainBar) findViewById(R.id.mainBar);
		mBarTop.addButton(r.getDrawable(R.drawable.btn_mydata_lock),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		mBarTop.setSelectedButton(0);

		buttonsBar = (ButtonsBar) findViewById(R.id.btnsBar);		
		showBackButton();

	}
	
	
	@Override
	public void onResume()
	{
		
		super.onResume();	
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause persists the form and QR card each time the screen is left.
		finalize();
	}

	
	/**
	 * Also overrides Object.finalize, so it can be called on the garbage collector's thread. The
	 * main-looper check returns early there, so the view reads and database writes happen only on
	 * the UI thread.
	 */
	public void finalize()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			return;
		profileView.getVisibilityFromForm(visibility);
		// Saved under the same "null" key that onSpinnerChange reads back.
		visibility.setKcode("null");
		ProfileDataSource pds=new ProfileDataSource(this.getBaseContext());
		pds.addOrUpdateVisibility(visibility);
		LxCard card = profileView.getLXCARDfromForm();
		VisibilityClass vit= mProfile.getVisibilityActual(getBaseContext());
		// The card carries the kcode of the entry currently selected in mProfile, not the one read
		// from the form.
		card.setKylookId(vit.getKcode());
		Globals.setQrCard(getBaseContext(), card);	
	}
}
