/*
 * Shows the locally stored notification messages in a list and lets the user open, copy or delete
 * them, with a four-button main bar for moving to the suggestion, duplication and request screens.
 * Every onResume reloads the messages from KylookMessagesHelper into the messages field and builds
 * a new adapter over that same list. The adapter's delete handler, the context menu and the click
 * listener all read the messages field, so row positions and list contents must stay in step.
 * Before leaving through the back key or a bar button, the activity sets isWindowFocused to true
 * and Globals.isAppWentToBg to false.
 */
package com.welviren.kcode.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseListActivity;
import com.welviren.kcode.KylookNotification;
import com.welviren.kcode.NotificationsWebviewActivity;
import com.welviren.kcode.classes.Utils;
import com.welviren.kcode.storage.KylookMessagesHelper;
import com.welviren.kcode.webservices.JsonComStatusResponse;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.util.ArrayList;

public class NotificationsMessagesActivity extends KylookBaseListActivity {
	public static final int REQUEST_CODE_MERGE = 150;
	private	ProfileFolderTitle folderTitle;
	private	ListView listView;
	private JsonComStatusResponse		comStatus;
	private MainBar mainBar = null;
	/**
	 * The list backing the adapter: removing an element here and calling notifyDataSetChanged is
	 * how a deleted row disappears. Context menu positions also index into it directly.
	 */
	private ArrayList<KylookNotification>	messages;
	private MyAdapter adapter;
	Boolean enabled = true;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.messagesresult);

	    folderTitle = (ProfileFolderTitle) findViewById(R.id.folderTitle);
	    
		setupMainBar();
		
		folderTitle.setText(getString(R.string.messages));
		
		// Kept so onResume can attach a fresh adapter and listeners each time the screen returns.
		listView = getListView();
	}
	
	/**
	 * Returns 0 because the content view is set directly in onCreate through setContentView.
	 */
	protected int getSupportLayoutResourceId() {
		return 0;
	}

	/**
	 * Caches one row's child views so a recycled row skips repeated findViewById lookups.
	 */
	public class ViewHolder {
		TextView title;
		TextView date;
		TextView message;
		Button   btnRemove;
		ImageView imgViewed;
		FrameLayout btnRemoveArea;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try { mainBar.updateCounters();	} catch (Exception e) { e.printStackTrace(); } 

		// Reloaded on every resume, so deletions and status changes made elsewhere show up when
		// the user comes back.
		messages = KylookMessagesHelper.getMessages(getApplicationContext());
		
		// Both resource ids are 0 because getView is overridden and inflates its own row layout.
		adapter = new MyAdapter(getBaseContext(), 0,0, messages);
		listView.setAdapter(adapter);

		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Opens the detail screen, passing only the message id.
				KylookNotification msg = (KylookNotification) parent.getItemAtPosition(position);
				if(msg != null) {
					Intent intent = new Intent(NotificationsMessagesActivity.this, NotificationsWebviewActivity.class);
					intent.putExtra("id", msg.id);
			        startActivity(intent);
				}
			}
		});
	}

    @Override
   	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	// Only the list gets a menu. Its header is the long-pressed row's title, and its single
    	// "Copy" entry has item id 1.
    	if(v.getId()==android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            menu.setHeaderTitle(messages.get(info.position).title);
            menu.add(0,1,1,"Copy");
        } 
   	}

    @Override
   	public boolean onContextItemSelected(MenuItem item) {
       	// The position from the menu info indexes messages, which matches the adapter because both
       	// use the same list.
       	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
       	
    	switch (item.getItemId()) {
    		case 1 : 
    	        String msgTxt = messages.get(info.position).message;
    	        String title = messages.get(info.position).title;
    			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
    	        // The clip label is the title and the text is the title, a blank line, then the
    	        // body. For example, title "Hi" and message "Body" give "Hi\n\nBody".
    	        ClipData clip = ClipData.newPlainText(title, title + "\n\n" + msgTxt);
    	        clipboard.setPrimaryClip(clip);
    			break;
    	}
       	
        // Returns true for every item, so the selection is always treated as handled.
        return true;
    }

    @Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Sets both flags before finish(), the same way onBackPressed does. The bar buttons call it
	 * after starting the next screen, so this one leaves the back stack.
	 */
	public void finish2() {
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		finish();
	}

	@Override
	public void onBackPressed() {
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		super.onBackPressed();
	}

	public class MyAdapter extends ArrayAdapter<KylookNotification> {
        public MyAdapter(Context context, int textViewResourceId, int spinnerLayoutId, ArrayList<KylookNotification> values) {
        	super(context, textViewResourceId, spinnerLayoutId, values);
        }
        
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            
            // Inflates and tags a new row only when there is no recycled view. Otherwise it reuses
            // the holder stored in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_line_message, parent, false);
                
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.btnRemove = (Button) convertView.findViewById(R.id.btnRemove);
                holder.btnRemoveArea = (FrameLayout) convertView.findViewById(R.id.btnRemoveArea);
                holder.imgViewed = (ImageView) convertView.findViewById(R.id.imgViewed);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final KylookNotification item = getItem(position);
 
            holder.title.setText(item.title);
            // The message body is rendered as HTML markup, not as plain text.
            holder.message.setText(Html.fromHtml(item.message));
            // Formats the timestamp as day/month/year, for example 05/03/2021.
            holder.date.setText(Utils.getDate(item.ts.longValue(), "dd/MM/yyyy"));

            // Rebound on every getView so a recycled row's button acts on its current item, not
            // the one it showed before.
            holder.btnRemoveArea.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(NotificationsMessagesActivity.this)
					.setTitle(getString(R.string.confirm))
					.setMessage(getString(R.string.confirm_delete_message))
					.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							// Removes the message from storage first, then from the in-memory
							// list, so the two stay consistent.
							KylookMessagesHelper.deleteMessage(getContext(), item.id);

							// Removes the first entry with a matching id and stops there, which
							// also avoids modifying the list after it has been changed mid-loop.
							for(KylookNotification msg : messages) {
								if(msg.id == item.id) {
									messages.remove(msg);
									break;
								}
							}
							
							// Redraws the list from the shortened messages list, then refreshes
							// the bar counters.
							adapter.notifyDataSetChanged();
							
							try { mainBar.updateCounters();	} catch (Exception e) { e.printStackTrace(); }
						}
					})
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
				}
			});

            // New messages get the unviewed icon, and every other status gets the viewed icon.
            if(item.status == KylookNotification.STATUS_NEW) 
            	holder.imgViewed.setImageResource(R.drawable.not_unviewed);
            else
            	holder.imgViewed.setImageResource(R.drawable.not_viewed);
            

            // The delete area is hidden while a message flagged as needing a view or a click has a
            // status below that flag's value. Otherwise it is shown.
            if(item.flag == KylookNotification.FLAG_NEEDVIEW && item.status < KylookNotification.FLAG_NEEDVIEW || 
            		item.flag == KylookNotification.FLAG_NEEDCLICK && item.status < KylookNotification.FLAG_NEEDCLICK) {
            	holder.btnRemoveArea.setVisibility(View.GONE);
            } else {
            	holder.btnRemoveArea.setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }
    }
	
	private void setupMainBar() {
		Resources	res = getResources();

		// Buttons are added in order, so their indexes are 0 messages, 1 suggestions, 2
		// duplications and 3 requests, matching the setSelectedButton calls.
		mainBar = (MainBar)findViewById(R.id.mainBar);
		// Add buttons to main bar
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_messages), new View.OnClickListener() {
			public void onClick(View v) {
				mainBar.setSelectedButton(0);
			}
		}); 
		
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_idea), new View.OnClickListener() {
			public void onClick(View v) {
				// The status is fetched fresh on each tap. An upgrade-required status shows the
				// upgrade dialog, a no-connection status shows the connection dialog, and any
				// other status opens the next screen.
				comStatus = Globals.getCurrentComStatus(getBaseContext());
				
				if(comStatus.STATUS.equals("UPGRADEREQUIRED") || 
						comStatus.STATUS.equals("NOCONNECTION")) {

					if(comStatus.STATUS.equals("UPGRADEREQUIRED"))
						showUpgradeDialog();
					else
						showDialogConnectionProblem();	
				} else {		
					mainBar.setSelectedButton(1);
					Intent intent = new Intent(getBaseContext(), NotificationsSuggestionsActivity.class);
			        startActivity(intent);
			        finish2();
				}	
			}
		});
		
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_duplication), new View.OnClickListener() {
			public void onClick(View v) {
				comStatus = Globals.getCurrentComStatus(getBaseContext());
				
				if(comStatus.STATUS.equals("UPGRADEREQUIRED") || 
						comStatus.STATUS.equals("NOCONNECTION")) {

					if(comStatus.STATUS.equals("UPGRADEREQUIRED"))
						showUpgradeDialog();
					else
						showDialogConnectionProblem();	
				} else {		
					mainBar.setSelectedButton(2);
					Intent intent = new Intent(getBaseContext(), NotificationsDuplicationsActivity.class);
			        startActivity(intent);
			        finish2();
				}	
			}
		});
		
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_requests), new View.OnClickListener() {
			public void onClick(View v) {
				comStatus = Globals.getCurrentComStatus(getBaseContext());
				
				if(comStatus.STATUS.equals("UPGRADEREQUIRED") || 
						comStatus.STATUS.equals("NOCONNECTION")) {

					if(comStatus.STATUS.equals("UPGRADEREQUIRED"))
						showUpgradeDialog();
					else
						showDialogConnectionProblem();	
				} else {		
					mainBar.setSelectedButton(3);
					Intent intent = new Intent(getBaseContext(), NotificationsRequestActivity.class);
			        startActivity(intent);
			        finish2();
				}	
			}
		});
		
		// Marks this screen's own button, index 0, and turns on the counters that onResume and
		// deletions refresh.
		mainBar.setSelectedButton(0);
		mainBar.showCounters = true;
		mainBar.updateCounters();
		
		ButtonsBar btnsBar = (ButtonsBar)findViewById(R.id.btnsBar);
		// The secondary buttons bar from the layout is hidden on this screen.
		btnsBar.setVisibility(View.GONE);
		
		showBackButton();
	}
}
