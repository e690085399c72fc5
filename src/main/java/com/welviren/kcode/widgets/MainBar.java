/*
 * Top bar view with a logo that opens a web address read from resources, plus up to four image
 * buttons filled in order by the add methods. buttonCount marks how many slots are in use and
 * selectedIndex which one is highlighted; setSelectedButton and removeButton work on those
 * indices. updateCounters shows a badge with the number of unviewed or stored messages read from
 * local storage, and another with pending requests fetched by calling
 * SoapServices.getExternalRequests on the calling thread.
 */
package com.welviren.kcode.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookNotification;
import com.welviren.kcode.storage.KylookMessagesHelper;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainBar extends LinearLayout 
{
	/**
	 * Static cap shared by every bar; the Vector's initial capacity uses the same value.
	 */
	private static int maxButtons = 4;
	private int buttonCount = 0;
	private int selectedIndex = 0;
	private Vector<ImageButton> buttons = new Vector<ImageButton>(maxButtons);
	public boolean showCounters = false;

	public MainBar(Context context,AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		li.inflate(R.layout.main_bar, this);
		
		// In the layout editor the constructor stops after inflating, leaving buttons empty, so
		// every add call then does nothing.
		if (this.isInEditMode())	
			return;
	
		ImageButton b  = ((ImageButton)this.findViewById(R.id.logo));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(MainBar.this.getContext().getString(R.string.url_web_kylook)));
				MainBar.this.getContext().startActivity(intent);
			}
		});
		
		// Slots fill in this order: index 0 is mainBarBtn2, 1 is mainBarBtn1, 2 is mainBarBtn0 and
		// 3 is mainBarBtn3. The first button added therefore lands in the mainBarBtn2 view.
		buttons.add(((ImageButton)this.findViewById(R.id.mainBarBtn2)));
		buttons.add(((ImageButton)this.findViewById(R.id.mainBarBtn1)));
		buttons.add(((ImageButton)this.findViewById(R.id.mainBarBtn0)));
		buttons.add(((ImageButton)this.findViewById(R.id.mainBarBtn3)));
	}

	/**
	 * Each add method fills the next free slot and advances buttonCount. Once four slots are used,
	 * or fewer views remain after removals, further calls are dropped without notice.
	 */
	public void addButton(Drawable bgImg, View.OnClickListener onClick)
	{
		if (buttonCount < maxButtons && buttonCount < buttons.size())
		{
			buttons.get(buttonCount).setBackgroundDrawable(bgImg);
			buttons.get(buttonCount).setOnClickListener(onClick);
			buttons.get(buttonCount).setVisibility(View.VISIBLE);
			buttonCount++;
		}
	}
	
	public void addButtonNew(int bgImg, View.OnClickListener onClick)
	{
		if (buttonCount < maxButtons && buttonCount < buttons.size())
		{
			Resources res = getResources();	
			buttons.get(buttonCount).setImageResource(bgImg);
			buttons.get(buttonCount).setOnClickListener(onClick);
			buttons.get(buttonCount).setVisibility(View.VISIBLE);
			buttons.get(buttonCount).setBackgroundDrawable(res.getDrawable(R.drawable.btn_menu_bar));
			// Converts 44 dp and 4 dp to pixels, rounding to the nearest value. At density 2.0 the
			// size is (int)88.5 = 88 px and the margin (int)8.5 = 8 px; at 1.5 they are 66 px and
			// 6 px. The variable dp24 holds the 44 dp size.
			final float scale = this.getContext().getResources().getDisplayMetrics().density;
			int dp24 = (int) (44 * scale + 0.5f);
			int dp4 = (int) (4 * scale + 0.5f);
			// The cast requires each button's parent in main_bar to be a RelativeLayout; any other
			// parent type throws ClassCastException.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttons.get(buttonCount).getLayoutParams();	
			params.setMargins(dp4, dp4, dp4, dp4);
			params.height = dp24;
			params.width = dp24;
			buttons.get(buttonCount).setLayoutParams(params);
			// Only the two done icons get the green color filter.
			if(bgImg == R.drawable.ic_done_black_36dp || bgImg == R.drawable.ic_done_black_24dp)
				buttons.get(buttonCount).setColorFilter(Color.parseColor("#ff2dbd02"));
			buttonCount++;
		}
	}
	
	public void addButtonTransparent(int bgImg, View.OnClickListener onClick)
	{
		if (buttonCount < maxButtons && buttonCount < buttons.size())
		{
			Resources res = getResources();	
			// The image is set to a transparent drawable and bgImg becomes the background, so
			// unlike addButtonNew there is no btn_menu_bar frame.
			buttons.get(buttonCount).setImageResource(R.drawable.background_transparent);
			buttons.get(buttonCount).setBackgroundResource(bgImg);
			buttons.get(buttonCount).setOnClickListener(onClick);
			buttons.get(buttonCount).setVisibility(View.VISIBLE);
			final float scale = this.getContext().getResources().getDisplayMetrics().density;
			int dp24 = (int) (44 * scale + 0.5f);
			int dp4 = (int) (4 * scale + 0.5f);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttons.get(buttonCount).getLayoutParams();	
			params.setMargins(dp4, dp4, dp4, dp4);
			params.height = dp24;
			params.width = dp24;
			buttons.get(buttonCount).setLayoutParams(params);
			if(bgImg == R.drawable.ic_done_black_36dp || bgImg == R.drawable.ic_done_black_24dp)
				buttons.get(buttonCount).setColorFilter(Color.parseColor("#ff2dbd02"));
			buttonCount++;
		}
	}

	public void setSelectedButton(int index)
	{	
		// Only an index below buttonCount is accepted, and a negative index makes the Vector throw
		// ArrayIndexOutOfBoundsException. The old selection is cleared first, with a size check
		// because removals can shrink the Vector below the stored index.
		if (index < buttonCount)
		{
			if (selectedIndex < buttons.size())
				buttons.get(selectedIndex).setSelected(false);
			buttons.get(index).setSelected(true);
			selectedIndex = index;
		}
	}

	public void removeButton(int index)
	{
		// Drops the slot from the Vector, not the view from the layout, so the view keeps its
		// visibility and later slots shift down one. For example, with 3 buttons, removing 0 moves
		// the former slot 1 to index 0 and leaves buttonCount at 2, so the next add fills the
		// mainBarBtn3 view.
		if (index < buttonCount)
		{			
			buttons.remove(index);
			buttonCount--;
		}		
	}

	/**
	 * hide true makes the button VISIBLE and false makes it INVISIBLE. The index i is checked only
	 * against the Vector size, not against buttonCount.
	 */
	public void hideShowButton(int i, Boolean hide){
		if(hide){
			buttons.get(i).setVisibility(View.VISIBLE);
		}else{
			buttons.get(i).setVisibility(View.INVISIBLE);
		}
	}

	public int getCountButtons()
	{
		return buttonCount;
	}

	public void updateCounters()
	{		
		// Any exception, including a missing badge view, is printed and leaves the badges as they
		// were.
		try
		{
			LinearLayout notCounterBg = (LinearLayout) this.findViewById(R.id.notCounterTopBg);
			TextView notCounterTxt = (TextView) this.findViewById(R.id.notCounterTopTxt);		
			LinearLayout requestCounterBg = (LinearLayout) this.findViewById(R.id.requestCounterTopBg);
			TextView requestCounterTxt = (TextView) this.findViewById(R.id.requestCounterTopTxt);
			
			if(showCounters)
			{
				// Sets the shared Globals.refreshMainCounters flag each time the counters are
				// shown.
				Globals.refreshMainCounters = true;
				
				int notCounterMax = 0;		
				ArrayList<KylookNotification> list = KylookMessagesHelper.getUnviewedMessages(this.getContext());
				notCounterMax = list.size();
				notCounterTxt.setText(String.valueOf(notCounterMax));
				// With no unviewed messages, the badge falls back to the total stored count: red
				// while tab 0 is selected, black otherwise, and hidden when nothing is stored. For
				// example, 0 unviewed and 5 stored shows 5. With unviewed messages, the badge
				// shows that count in green.
				if (notCounterMax == 0)
				{
					list = KylookMessagesHelper.getMessages(this.getContext());
					if(list.size()>0){
						notCounterTxt.setText(String.valueOf(list.size()));
						if (selectedIndex == 0)
						{
							notCounterBg.setBackgroundResource(R.drawable.red_circle_txt);
							notCounterTxt.setTextColor(Color.parseColor("#b22810"));
						}
						else
						{
							notCounterBg.setBackgroundResource(R.drawable.black_circle_txt);
							notCounterTxt.setTextColor(Color.parseColor("#000000"));
						}
						notCounterBg.setVisibility(View.VISIBLE);
					}else{
						notCounterBg.setVisibility(View.INVISIBLE);
					}									
				}
				else
				{
					notCounterBg.setBackgroundResource(R.drawable.green_circle_txt);
					notCounterTxt.setTextColor(Color.parseColor("#ffffff"));
					notCounterBg.setVisibility(View.VISIBLE);
				}
				//requests
				int requestCounterMax = 0;						
				try {
					// The expires value 15000 is passed boxed as a Long. A thrown exception or a
					// null list leaves the request count at 0, which hides that badge.
					long expires = (long) 15000;
					List<JsonRequestResponse> listRequest = SoapServices.getExternalRequests(Globals.getUsername(getContext()), Globals.getPassword(getContext()),
							new Long(expires));
					if (listRequest !=null)
						requestCounterMax = listRequest.size();
				} catch (Exception e) { e.printStackTrace(); }
				requestCounterTxt.setText(String.valueOf(requestCounterMax));
				if (requestCounterMax == 0)
				{
					requestCounterBg.setVisibility(View.INVISIBLE);

				}
				else
				{
					requestCounterBg.setBackgroundResource(R.drawable.green_circle_txt);
					requestCounterTxt.setTextColor(Color.parseColor("#ffffff"));
					requestCounterBg.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// With showCounters false, both badges are hidden without reading storage or
				// calling the network.
				notCounterBg.setVisibility(View.INVISIBLE);
				requestCounterBg.setVisibility(View.INVISIBLE);
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
