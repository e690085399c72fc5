package com.welviren.kcode.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.qr.QRChooserActivity;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;

public class MyDataVisibilityActivityOld extends QRChooserActivity
{
	private boolean firstSelection = true;

	@Override
	protected void onSpinnerChange(int position)
	{
		// Write the form back into the profile being left (not on the first call, which comes
		// before the form was filled), then select the profile and refill the checkboxes from
		// its visibility, so the form always shows the chosen profile.
		if (!firstSelection)
			profileView
					.getVisibilityFromForm(mProfile.getVisibilityActual(getBaseContext()));
		firstSelection = false;
		mProfile.setActual(position);
		profileView.setCheckBoxesForm(mProfile
				.getVisibilityActual(getBaseContext()));
	}

	@Override
	protected void configBars()
	{
		final Resources resources = getResources();
		// Main bar events...
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.addButton(resources.getDrawable(R.drawable.btn_qr),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Index 0 is the QR button. Indices follow the order of the addButton
						// calls: QR, lock, profile.
						mainBar.setSelectedButton(0);
						Intent i = new Intent(getBaseContext(),MyDataQRActivity.class);
						startActivity(i);
						finish();
					}

				});
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_lock),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
					}

				});
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_profile),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						mainBar.setSelectedButton(2);
						Intent i = new Intent(getBaseContext(),MyDataMainActivity.class);
						startActivity(i);
						finish();
					}

				});
		// Lock, this screen, stays selected.
		mainBar.setSelectedButton(1);

		// Button Bar events...
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.addLeftButton(getString(R.string.back),
				resources.getDrawable(R.drawable.button_back),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Back only closes the screen and saves nothing itself.
						finish();
					}

				});
	}

    /**
     * Runs when the object is garbage collected, not at a lifecycle callback, so the save below
     * has no fixed point in the screen's life.
     */
    @Override
    protected void finalize()
    {
        onResumeFromBackground();

    } // finalize

	
    // Guarda en el perfil la visibilidad elegida en el formulario.
    private void onResumeFromBackground()
    {

        // Establecemos la visibilidad de mi perfil...
        profileView
                .getVisibilityFromForm(mProfile.getVisibilityActual(getBaseContext()));

        // Lo guardamos globalmente...
        Globals.setMyProfile(getBaseContext(),mProfile);

    } // onResumeFromBackground
}
