/*
 * Lists pairs of contacts that may be duplicates and lets the user delete either card, merge them,
 * or dismiss the pair. Each onResume binds XMPPService, and the first connection starts
 * GetDuplicationsRequestTask. That task fetches id pairs through SoapServices, resolves them to
 * local LxCard pairs and shows them through MyAdapter. cardPairs is the single list behind the
 * adapter: deleteCard, the no-merge button and the merge result all remove rows from it by
 * position. Deleting needs the bound service, because deleteCard calls it directly.
 */
package com.welviren.kcode.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseListActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.mycontacts.MyContactsContactMergeActivity;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDuplicationsActivity extends KylookBaseListActivity
{
	/**
	 * Links the merge launch in MyAdapter to the check in onActivityResult.
	 */
	public static final int REQUEST_CODE_MERGE = 150; 
	
	ListView listView;
	/**
	 * Stays null until a load succeeds. It is the same list object the adapter shows, so removing
	 * from either one removes from both.
	 */
	ArrayList<LxCard[]> cardPairs;
	/**
	 * Each entry holds two web contact ids, read as parts[0] and parts[1] in onPostExecute.
	 */
	ArrayList<String[]> duplications;
	MyAdapter adapter;
	XMPPService xmppService;
	/**
	 * onResume binds again on every return. This flag makes only the first connection start a
	 * load, so coming back from the merge screen does not reload the list.
	 */
	Boolean loadPending = true;
	ProfileFolderTitle folderTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.duplicationsresult);
		folderTitle = (ProfileFolderTitle)findViewById(R.id.folderTitle);
		listView = getListView();
		configureMainBar();
		duplications = new ArrayList<String[]>();
		folderTitle.setText(getString(R.string.duplications));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mainBar.updateCounters();
		// Paired with the unbind in onPause, so the service is bound only while the screen is in
		// the foreground.
		bindService(new Intent(this, XMPPService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		unbindService(serviceConnection);
	}
	
	private MainBar mainBar = null;
	
	/**
	 * Used by the main bar buttons. Like onBackPressed, it sets isWindowFocused and clears
	 * Globals.isAppWentToBg before finishing, so moving to a sibling notification screen goes
	 * through the same flags as going back.
	 */
	public void finish2()
	{
		isWindowFocused = true;
        Globals.isAppWentToBg = false;
		finish();
	}

	@Override
	public void onBackPressed()
	{
		isWindowFocused = true;
        Globals.isAppWentToBg = false;
		super.onBackPressed();
	};
	
	private void configureMainBar()
	{
		// Main bar events...
		final Resources resources = getResources();
		mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.addButton(
				resources.getDrawable(R.drawable.btn_bar_notification_messages),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						mainBar.setSelectedButton(0);
						Intent i = new Intent(getBaseContext(),NotificationsMessagesActivity.class);
						startActivity(i);
						finish2();
					}

				});
		mainBar.addButton(
				resources.getDrawable(R.drawable.btn_bar_notification_idea),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						mainBar.setSelectedButton(1);
						Intent i = new Intent(getBaseContext(),NotificationsSuggestionsActivity.class);
						startActivity(i);
						finish2();
					}

				});
		mainBar.addButton(
				resources.getDrawable(R.drawable.btn_bar_notification_duplication),
				new View.OnClickListener()
				{

					// Index 2 is this screen, so its button only reselects itself.
					@Override
					public void onClick(View v)
					{
						mainBar.setSelectedButton(2);
					}

				});
		mainBar.addButton(
				resources.getDrawable(R.drawable.btn_bar_notification_requests),
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						mainBar.setSelectedButton(3);
						Intent i = new Intent(getBaseContext(),NotificationsRequestActivity.class);
						startActivity(i);
						finish2();
					}

				});
		mainBar.setSelectedButton(2);

		// Button Bar events...
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.setVisibility(View.GONE);

		showBackButton();
	}
	
	private void confirmDelete(final int position,final LxCard card)
	{
		// The delete action sits on the negative button and cancel on the positive one; swapping
		// them changes which side of the dialog deletes.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.delete_contact))
				.setMessage(getString(R.string.delete_this_contact))
				.setNegativeButton(getString(R.string.delete),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								deleteCard(position, card);
								dialog.cancel();
							}

						})
				.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.cancel();
							}
						}).create().show();
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service object...
			xmppService = ((XMPPService.LocalBinder) service).getService();
			if (loadPending)
			{
				loadPending = false;
				GetDuplicationsRequestTask task = new GetDuplicationsRequestTask();
				task.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			xmppService = null;
		}

	};
	
	public class MyAdapter extends ArrayAdapter<LxCard[]> 
	{ 
		public MyAdapter(Context context, int resource, int textViewResourceId, List<LxCard[]> objects) 
		{
			super(context, resource, textViewResourceId, objects);
		} 
		
		/**
		 * Reuses convertView and its ViewHolder tag, so every field of the row is set again on
		 * each call.
		 */
		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) 
		{ 
			ViewHolder viewHolder; 
			if (convertView == null) 
			{ 
				LayoutInflater inflater = getLayoutInflater(); 
				convertView = inflater.inflate(R.layout.list_line_duplicate, parent, false); 
				viewHolder = new ViewHolder();
				viewHolder.text1 = ((TextView)convertView.findViewById(R.id.editText1));
				viewHolder.editImage1 = ((ImageView)convertView.findViewById(R.id.imageEdit1));
				viewHolder.image1 = (ImageView)convertView.findViewById(R.id.image1);
				viewHolder.removeButton1 = (Button)convertView.findViewById(R.id.btnRemove1);
				viewHolder.text2 = ((TextView)convertView.findViewById(R.id.editText2));
				viewHolder.editImage2 = ((ImageView)convertView.findViewById(R.id.imageEdit2));
				viewHolder.image2 = (ImageView)convertView.findViewById(R.id.image2);
				viewHolder.removeButton2 = (Button)convertView.findViewById(R.id.btnRemove2);
				viewHolder.mergeButton = (Button)convertView.findViewById(R.id.btnMerge);
				viewHolder.noMergeButton = (Button)convertView.findViewById(R.id.btnNoMerge);
				convertView.setTag(viewHolder);	
				
			} 
			else 
			{ 
				viewHolder = (ViewHolder) convertView.getTag(); 
			} 
			
			final LxCard[] pair = getItem(position);
			
			viewHolder.text1.setText(pair[0].getDisplayName());
			viewHolder.text2.setText(pair[1].getDisplayName());
			
			// Tries the card's in-memory bitmap first, then the stored picture named "contact"
			// plus the id. For example, id 42 loads "contact42" with size 50. The image is hidden
			// explicitly when both are missing, because a recycled row could still show the
			// previous pair's image.
			if(pair[0].isHasImage())
			{
				Bitmap bmpImage = pair[0].getImage();
				if(bmpImage==null)
					bmpImage = StorageHelper.getPicture(getBaseContext(), "contact"+pair[0].getId(), 50, StorageHelper.MODE.INTERNAL);
				if(bmpImage!=null)
				{
					viewHolder.editImage1.setImageBitmap(bmpImage);
					viewHolder.editImage1.setVisibility(View.VISIBLE);
				}
				else
					viewHolder.editImage1.setVisibility(View.GONE);
			}
			else
				viewHolder.editImage1.setVisibility(View.GONE);
			
			if(pair[1].isHasImage())
			{
				Bitmap bmpImage = pair[1].getImage();
				if(bmpImage==null)
					bmpImage = StorageHelper.getPicture(getBaseContext(), "contact"+pair[1].getId(), 50, StorageHelper.MODE.INTERNAL);
				if(bmpImage!=null)
				{
					viewHolder.editImage2.setImageBitmap(bmpImage);
					viewHolder.editImage2.setVisibility(View.VISIBLE);
				}
				else
					viewHolder.editImage2.setVisibility(View.GONE);
			}
			else
				viewHolder.editImage2.setVisibility(View.GONE);
			
			// Listeners are replaced on every bind so they capture this row's position and pair,
			// not those of a recycled row.
			viewHolder.removeButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override 
				public void onClick(View v) 
				{ 
					confirmDelete(position, pair[0]);
				} 
			});
			
			viewHolder.removeButton2.setOnClickListener(new View.OnClickListener() 
			{
				@Override 
				public void onClick(View v) 
				{ 
					confirmDelete(position, pair[1]);
				} 
			});
			
			viewHolder.mergeButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override 
				public void onClick(View arg0) 
				{
					// Keep the card that has an image when only one of them does
					if(!pair[0].isHasImage() && pair[1].isHasImage())
					{
						Globals.mCard = pair[1];
						Globals.cardToDelete = pair[0];
					}
					else
					{
						Globals.mCard = pair[0];
						Globals.cardToDelete = pair[1];
					}
					Intent intent = new Intent(NotificationsDuplicationsActivity.this, MyContactsContactMergeActivity.class);
					intent.putExtra("Position", position);
					startActivityForResult(intent,REQUEST_CODE_MERGE);
				}
			});
			
			viewHolder.noMergeButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override 
				public void onClick(View arg0) 
				{
					// Removes the pair through the adapter, which notifies the list and removes it
					// from cardPairs. Nothing is sent to the server.
					remove(getItem(position));
				}
			});

			// Clears only the left and right padding and keeps the top and bottom values.
			viewHolder.mergeButton.setPadding(0,viewHolder.mergeButton.getPaddingTop(),0, viewHolder.mergeButton.getPaddingBottom());
			viewHolder.noMergeButton.setPadding(0,viewHolder.noMergeButton.getPaddingTop(),0, viewHolder.noMergeButton.getPaddingBottom());
			return convertView; 
		} 
	}
	
	public class ViewHolder
	{
		TextView text1;
		TextView text2;
		Button removeButton1;
		Button removeButton2;
		Button mergeButton;
		Button noMergeButton;
		ImageView image1;
		ImageView image2;
		ImageView editImage1;
		ImageView editImage2;
	}
	
	/**
	 * Locks on ContactsManager.class so this deletion does not interleave with other code that
	 * holds the same lock. The card is deleted locally and through the bound service, then its row
	 * is dropped by position. xmppService must be connected, or the service call fails.
	 */
	private void deleteCard(int position, final LxCard card)
	{
		synchronized(ContactsManager.class)
		{
			card.deleteLocal(getBaseContext());
			xmppService.services.borrarContacto(card);
			cardPairs.remove(position);
			adapter.notifyDataSetChanged();
		}
	}
	
	public class GetDuplicationsRequestTask extends AsyncTask<Void, Void, String>
	{
		ProgressDialog progressDialog;
		/**
		 * The result string encodes the outcome for onPostExecute: "" means a connection error,
		 * "KO" means any other exception, "0" means the server returned null, and "OK" means
		 * duplications was filled.
		 */
		protected String doInBackground(Void... p)
		{
			try
			{
				duplications = SoapServices.getDuplications(
						Globals.getUsername(getBaseContext()),
						Globals.getPassword(getBaseContext()), 
						"1");
			}
			catch (ConnectionException e)
			{
				e.printStackTrace();
				return "";
			}
			catch (Exception e)
			{
				return "KO";
			}
			if(duplications == null)
				return "0";
			else
				return "OK";
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				// The dialog is closed inside try so a failure here cannot stop the cancellation
				// from completing.
				progressDialog.cancel();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				progressDialog.cancel();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(result.equals("")) 
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
			else if(result.equals("KO")) 
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			else if(result.equals("0")) 
				Toast.makeText(getBaseContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
			else
			{
				// Each id is resolved through the local database. A pair is skipped when either
				// card is missing, so row positions need not match the indexes in duplications.
				cardPairs = new ArrayList<LxCard[]>(); 
				for(String []parts: duplications)
				{
					LxCard firstCard = Globals.getDbManager(getBaseContext()).getContactWeb(parts[0]);
					LxCard secondCard = Globals.getDbManager(getBaseContext()).getContactWeb(parts[1]);
					if(firstCard == null || secondCard == null) continue;
					LxCard[] pair = {firstCard,secondCard};
					cardPairs.add(pair);
				}    		 
				 // The resource ids are 0 because getView inflates list_line_duplicate itself and
				 // never uses the adapter's default layout.
				 adapter = new MyAdapter(
						 getBaseContext(),
						 0, 0, cardPairs); 
				 listView.setAdapter(adapter); 	
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(NotificationsDuplicationsActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==REQUEST_CODE_MERGE)
		{
			if(resultCode==Activity.RESULT_OK)
			{
				if(data!=null && data.hasExtra("Position"))
				{
					int pos = data.getIntExtra("Position", -1);
					// -1 is the default when the extra is missing. The size check also protects
					// against rows already removed or a list that was never loaded.
					if(pos!=-1 && cardPairs!=null && pos<cardPairs.size())
					{
						cardPairs.remove(pos);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
