/*
 * Lists the users held in the shared Globals.usersSearch list and opens a contact screen for the
 * tapped one. On every resume the adapter and click listener are rebuilt over that same list, and
 * the title shows its size. A tap copies the chosen user into Globals.mCard and Globals.jsonUser
 * before starting MyContactKylookContactActivity. Two AsyncTasks send a contact request or add a
 * contact through SoapServices. On an "OK" reply they set flagRequest or flagContact on the
 * matching user in the shared list, and the row rendering reads those same flags.
 */
package com.welviren.kcode.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseListActivity;
import com.welviren.kcode.mycontacts.MyContactKylookContactActivity;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.util.List;

public class GlobalSearchListResultActivity extends KylookBaseListActivity {
	ListView resultsList;
	MyAdapter resultsAdapter;
	ProfileFolderTitle profileFolderTitle;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.globalsearchlistresults);
		
		profileFolderTitle = (ProfileFolderTitle)findViewById(R.id.folderTitle);
		
		setupBar();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume, not only in onCreate, so flags changed by the tasks
		// or by other screens show up when the user comes back. With no list view nothing is
		// loaded.
		if(getListView() != null)
			loadResults();
	}

	private void loadResults() {
		resultsList = getListView();
    	// The adapter wraps Globals.usersSearch itself, and getView and the click handler index
    	// that same list by position. The adapter's list and the shared one must therefore stay
    	// the same object for rows and clicks to match.
    	resultsAdapter = new MyAdapter(getBaseContext(), 0, 0, Globals.usersSearch);
    	

		
		String resultsText = getString(R.string._results_);
		// The count is prefixed to the resource text: for 3 results the title is "3" followed by
		// the _results_ string. If there is no list, no title view or no text, the title is left
		// as it was.
		if(Globals.usersSearch != null && profileFolderTitle != null && resultsText != null)
			profileFolderTitle.setText(Globals.usersSearch.size() + resultsText);
	
    	resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes the shared list directly, which lines up with the rows only
				// because the adapter wraps that list in the same order.
				JsonUserResponse user = Globals.usersSearch.get(position);
				Globals.mCard = user.toLxCard();
				Globals.jsonUser = user;
				
				Intent intent = new Intent(GlobalSearchListResultActivity.this, MyContactKylookContactActivity.class);
				intent.putExtra("pos", -2);
				startActivity(intent);
			}
		});
		
	    resultsList.setAdapter(resultsAdapter);

	}
	
    private void setupBar() {
        Resources res = getResources();

        MainBar mainBar = (MainBar) findViewById(R.id.mainBar);

        mainBar.addButton(res.getDrawable(R.drawable.btn_bar_contact), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mainBar.setSelectedButton(0);
        ButtonsBar buttonBar = (ButtonsBar) findViewById(R.id.btnsBar);
        buttonBar.setVisibility(View.GONE);
        
        showBackButton();
    }
	

	
	/**
	 * Renders each search result with the list_line_add row layout. The resource ids passed to
	 * ArrayAdapter are 0 because getView inflates its own layout. The shorter constructor ignores
	 * its id argument and always binds Globals.usersSearch.
	 */
	public class MyAdapter extends ArrayAdapter<JsonUserResponse> {
		public MyAdapter(Context context, int textViewResourceId) {
            super(context, 0, 0, Globals.usersSearch);
        }

		public MyAdapter(Context context, int resource, int textViewResourceId, List<JsonUserResponse> objects) {
            super(context, resource, textViewResourceId, objects);
        }

		@Override
    	public View getView(int pos, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		// View-holder pattern: lookups run once per inflated row, and recycled rows reuse the
    		// holder stored in the tag. This is why every branch below sets visibility explicitly,
    		// since a recycled row keeps the previous row's state.
    		if (convertView == null) {
    			convertView = getLayoutInflater().inflate(R.layout.list_line_add, parent, false);
    			holder = new ViewHolder();
    			holder.nameText = (TextView)convertView.findViewById(R.id.editText);
    			holder.editImage = (ImageView)convertView.findViewById(R.id.imageEdit);
    			holder.photo = (ImageView)convertView.findViewById(R.id.image);
    			holder.addButton = (Button)convertView.findViewById(R.id.btnAdd);
    			holder.okIcon = (ImageView) convertView.findViewById(R.id.iconOk);
    			

    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder)convertView.getTag();
    		}

    		// Reads from Globals.usersSearch instead of getItem, so this stays correct only while
    		// that list is the adapter's list.
    		JsonUserResponse card = Globals.usersSearch.get(pos);
    	
    		holder.nameText.setText(card.name + " " + card.familyName);

    		// Both flags must be nonzero to show the ok icon. For example flagRequest 1 with
    		// flagContact 0 still shows the add button.
    		if(card.flagRequest != 0 && card.flagContact != 0) {
    			holder.addButton.setVisibility(View.GONE);
    			holder.okIcon.setVisibility(View.VISIBLE);
    		} else {
    			holder.addButton.setVisibility(View.VISIBLE);
    			holder.okIcon.setVisibility(View.GONE);
    		}
    		
    		// A null or empty base64 photo hides the image. A photo that getPhoto cannot turn into
    		// a bitmap (null) hides it too, so a stale bitmap from a recycled row is never left
    		// visible.
    		if(card.photoBase64 == null || card.photoBase64.equals("")) {
    			holder.editImage.setVisibility(View.GONE);
    		}
    		else {
				Bitmap photo = card.getPhoto();
				if(photo != null) {
					holder.editImage.setImageBitmap(photo);
					holder.editImage.setVisibility(View.VISIBLE);
				}
				else {
					holder.editImage.setVisibility(View.GONE);
				}
    		}
    		
    		// The add button only indicates state here and doesn't take clicks itself.
    		holder.addButton.setClickable(false);
    		
			return convertView;
    	}
	}
	
	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById calls.
	 */
	public class ViewHolder {
		TextView nameText;
		ImageView editImage;
		ImageView photo;
		Button addButton;
		ImageView okIcon;
	}

	
	/**
	 * Sends a contact request: params[0] is the receiver id as a numeric string and params[1] is
	 * passed on to SoapServices.sendRequest. A reply of "OK" means sent, "0" means already sent,
	 * and anything else, including "KO" from a failure, shows an error. After any result it may
	 * also show a rate-the-app prompt.
	 */
	@SuppressLint("ParserError")
	public class SendRequestTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onCancelled() {
			// The progress dialog is created in onPreExecute, which runs before the cancel and
			// post-execute callbacks, so it exists by then.
			progressDialog.cancel();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if(result.equals("OK")) {
				Toast.makeText(getBaseContext(), R.string.request_sended_, Toast.LENGTH_SHORT).show();
			}
			else if(result.equals("0")) {
				Toast.makeText(getBaseContext(), R.string.this_request_has_been_sended_yet_, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
			
			//Votar
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The prompt repeats after every request until the user taps either button, because
			// both write VOTAR as true. Dismissing it with back runs neither listener, so it comes
			// up again next time.
			if(!sharedPrefs.getBoolean("VOTAR", false)) {
				new AlertDialog.Builder(GlobalSearchListResultActivity.this).
				setTitle(R.string.rate_us).
				setMessage(R.string.votar_aplicacion).
				setNegativeButton(R.string.rate_us, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kylook"));
						// If no app can open the store link, the exception is only printed. The
						// flag is still saved below, so the prompt won't return.
						try {
							startActivity(browserIntent);
						} catch(ActivityNotFoundException e) {
							e.printStackTrace();
						}
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("VOTAR", true).commit();
						dialog.cancel();
					}
				}).
				setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("VOTAR", true).commit();
						dialog.cancel();
					}
				}).
				create().show();
			}
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(GlobalSearchListResultActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			
			try {
				// A non-numeric id throws here, and so does a null reply at the equals call below.
				// The catch turns both into "KO".
				Integer receiverId = Integer.valueOf(params[0]);
				String result = SoapServices.sendRequest(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), params[0], params[1]);

				if(result.equals("OK")) {
					for(int i = 0; i < Globals.usersSearch.size(); i++) {
						// Only the first user with a matching id is flagged; the loop breaks after
						// it.
						if(Integer.valueOf(Globals.usersSearch.get(i).id).equals(receiverId)) {
							Globals.usersSearch.get(i).flagRequest = 1;
							break;
						}
					}
				}
				return result;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return "KO";
		}
	}

	
	/**
	 * Works like SendRequestTask, but calls SoapServices.addContact and sets flagContact on "OK".
	 * It has no "already sent" case and no rating prompt.
	 */
	public class AddContactTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if(result.equals("OK")) {
				Toast.makeText(getBaseContext(), R.string.contact_added, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(GlobalSearchListResultActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			
			try {
				Integer receiverId = Integer.valueOf(params[0]);
				String result = SoapServices.addContact(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), params[0], params[1]);

				// Only an "OK" reply marks the user as a contact, so a failed call leaves the
				// row's add button showing.
				if(result.equals("OK")) {
					for(int i = 0; i < Globals.usersSearch.size(); i++) {
						if(Integer.valueOf(Globals.usersSearch.get(i).id).equals(receiverId)) {
							Globals.usersSearch.get(i).flagContact = 1;
							break;
						}
					}
				}
				return result;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return "KO";
		}
	}
}
