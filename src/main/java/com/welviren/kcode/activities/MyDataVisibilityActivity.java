/*
 * Sets up the top bars of a visibility screen whose form, saving and exit dialog come from
 * ChooseVisibilityActivity. It hides the logo, the edit button and the OK button, and adds a done
 * button plus lock and profile buttons to the main bar. Both the back arrow and the profile button
 * check modificado before they leave the screen.
 */
package com.welviren.kcode.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.kylook.R;
import com.welviren.kcode.widgets.MainBar;

public class MyDataVisibilityActivity extends ChooseVisibilityActivity
{
	@Override
	protected void configBars()
	{
		final Resources resources = getResources();
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setVisibility(View.INVISIBLE);
		
		ImageButton editBarBack = (ImageButton) findViewById(R.id.editBarBack);
		editBarBack.setVisibility(View.VISIBLE);
		editBarBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When modificado is set, the intent is handed to dialogSalir instead of being
				// started here, so the screen is not left directly.
				Intent i = new Intent(getBaseContext(),MyDataMainActivity.class);
				if (modificado)
					dialogSalir(i);
				else
				{
					startActivity(i);
					finish();
				}
			}
		});
		
		mainBar.addButtonNew(R.drawable.ic_done_black_36dp, new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				saveProfile(null);
			}
		});
		mainBar.hideShowButton(0, false);
		
		// The lock button stands for this screen, so its listener is empty; it is the button
		// selected below with index 1.
		mainBar.addButton(resources.getDrawable(R.drawable.btn_bar_lock),new View.OnClickListener()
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
						// Counting the done button as 0 and lock as 1, index 2 is this profile
						// button.
						mainBar.setSelectedButton(2);
						Intent i = new Intent(getBaseContext(),MyDataMainActivity.class);
						if (modificado)
							dialogSalir(i);
						else
						{
							startActivity(i);
							finish();
						}
					}

				});
		mainBar.setSelectedButton(1);
		
		// saveButton is a field of the superclass. It is assigned here so the listener below can
		// be attached to it, even though the button stays GONE.
		saveButton = (ImageButton) findViewById(R.id.editBarOk);
		saveButton.setVisibility(View.GONE);
		ImageButton editBarEdit = (ImageButton) findViewById(R.id.editBarEdit);
		editBarEdit.setVisibility(View.GONE);
		
		// Replaces the listener set above on the same back button
		final ImageButton back = (ImageButton) findViewById(R.id.editBarBack);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With pending changes, dialogSalir gets null because there is no target screen,
				// only the exit.
				if (modificado)
					dialogSalir(null);
				else
					onBackPressed();
			}
		});
        
        saveButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
			public void onClick(View v)
        	{
        		saveProfile(null);
        	}
		});
	}
}
