/*
 * Shows the user's pending suggestions in a checkable list and sends the checked ones to a KCode
 * the user picks. onCreate starts GetSuggestionsRequestTask, whose result replaces the shared
 * ideas list and binds MyAdapter to it, and checking a row adds its suggestion to mSelectedIdeas.
 * The send button is added only when at least one suggestion loaded; it opens showKCodeChooser,
 * which starts one SendRequestTask per selected suggestion. Each successful send removes that
 * suggestion from both lists. The bottom MainBar switches between four notification screens, and
 * this one is the second tab.
 */
package com.welviren.kcode.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseListActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.JsonSuggestionResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.util.ArrayList;
import java.util.List;

public class NotificationsSuggestionsActivity extends KylookBaseListActivity {
	ProfileFolderTitle folderTitle;
	ListView list;
	/**
	 * Loaded suggestions, replaced as a whole by the load task and then used as MyAdapter's
	 * backing list, so removals here show after notifyDataSetChanged.
	 */
	List<JsonSuggestionResponse> ideas;
	/**
	 * Suggestions whose checkboxes are ticked, always taken from ideas; send tasks remove entries
	 * as their sends succeed.
	 */
	List<JsonSuggestionResponse> mSelectedIdeas;
	MyAdapter adapter;

	
	private MainBar mainBar = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.globalsearchlistresults);
		folderTitle = (ProfileFolderTitle) findViewById(R.id.folderTitle);
		list = getListView();
		initMainBar();
		ideas = new ArrayList<JsonSuggestionResponse>();
		mSelectedIdeas = new ArrayList<JsonSuggestionResponse>();
		folderTitle.setText(getString(R.string.suggestions));
		new GetSuggestionsRequestTask().execute();
	}
	
	private void initMainBar() {
		Resources res = getResources();
		mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.showCounters = true;
		
		// On tab 1 clicked
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_messages), new View.OnClickListener() {
			public void onClick(View view) {
				mainBar.setSelectedButton(0);
				// The other tabs open their own activity and finish this one, so the tab screens
				// replace each other instead of stacking.
				Intent intent = new Intent(getBaseContext(), NotificationsMessagesActivity.class);
				startActivity(intent);
				finish2();	
			}
		});
		
		// On tab 2 clicked
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_idea), new View.OnClickListener() {
			public void onClick(View view) {
				// This screen already is the second tab, so only the highlight changes.
				mainBar.setSelectedButton(1);
			}
		});
		
		// On tab 3 clicked
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_duplication), new View.OnClickListener() {
			public void onClick(View view) {
				mainBar.setSelectedButton(2);
				Intent intent = new Intent(getBaseContext(), NotificationsDuplicationsActivity.class);
				startActivity(intent);
				finish2();	
			}
		});
		
		// On tab 4 clicked
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_notification_requests), new View.OnClickListener() {
			public void onClick(View view) {
				mainBar.setSelectedButton(3);
				Intent intent = new Intent(getBaseContext(), NotificationsRequestActivity.class);
				startActivity(intent);
				finish2();	
			}
		});
		
		// Index 1 highlights this screen's tab; the buttons bar stays hidden until suggestions
		// have loaded.
		mainBar.setSelectedButton(1);
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.setVisibility(View.GONE);
		showBackButton();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failed counter refresh is only logged, so it does not stop the resume.
			mainBar.updateCounters();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the same two flags as onBackPressed before finishing, so switching tabs and pressing
	 * back leave that state alike.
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
	
	
	/**
	 * Lists the KCodes stored in the local database, and the chosen one is paired with every
	 * selected suggestion. For example, with two ticked suggestions and the second KCode tapped,
	 * two SendRequestTask instances start, each given (its suggestion, items[1]).
	 */
	private void showKCodeChooser() {
		final CharSequence[] items;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<String> kCodes = Globals.getDbManager(getBaseContext()).getKCodes();
		items = new CharSequence[kCodes.size()];
		for (int i = 0; i < kCodes.size(); i++) {
			items[i] = kCodes.get(i);
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				dialog.cancel();
				// The loop finishes before any task's onPostExecute can remove from
				// mSelectedIdeas, because both run on the main thread.
				for (JsonSuggestionResponse selectedSuggestion : mSelectedIdeas) {
					new SendRequestTask().execute(selectedSuggestion, (String) items[position]);
				}
			}
		});
		builder.setTitle(R.string.choose_kcode_to_share);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/***************************** ASyN Tasks ***********************************/
	public class GetSuggestionsRequestTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		@Override
		protected String doInBackground(Void... arg0) {
			// Result codes read by onPostExecute: an empty string for a connection failure, KO for
			// any other exception, 0 when the service returns null, OK otherwise.
			String ret = "OK";
			try {
				ideas = SoapServices.getSuggestions(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()));
			} catch (ConnectionException ce) {
				ce.printStackTrace();
				return "";
			} catch (Exception e) {
				return "KO";
			}
			if (ideas == null) {
				ret = "0";
			}
			return ret;
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {	
			try {
				progressDialog.cancel();
			} catch (Exception e) { }
			if (result.equals("")) {
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
			} else if (result.equals("KO")) {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			} else if (result.equals("0")) {
				Toast.makeText(getBaseContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
				
			} else {
				// The adapter is built here, not in onCreate, because ideas was replaced by a new
				// list in the background.
				adapter = new MyAdapter(getBaseContext(), 0, 0, ideas);
				list.setAdapter(adapter);
				// The send button is added only when there is something to send; an empty list
				// still binds, but no bar appears.
				if (ideas.size() > 0) {
					ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
					btnsBar.addRightButton(getString(R.string.send), getResources().getDrawable(R.drawable.button_ok), new View.OnClickListener() {
						public void onClick(View v) {
							showKCodeChooser();
						}
					});
					btnsBar.setVisibility(View.VISIBLE);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(NotificationsSuggestionsActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	public class SendRequestTask extends AsyncTask<Object, Void, String> {
		ProgressDialog progressDialog;
		JsonSuggestionResponse suggestion;

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if (result.equals("OK")) {
				// Only a successful send drops the suggestion; the adapter shares the ideas list,
				// so the notify redraws it without that row.
				ideas.remove(suggestion);
				mSelectedIdeas.remove(suggestion);
				adapter.notifyDataSetChanged();
				// Once the last suggestion is sent, the send button is taken off the bar.
				if (ideas.size() == 0) {
					ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
					btnsBar.removeRightButton();
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(NotificationsSuggestionsActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Stays KO if the cast or the call throws, so onPostExecute shows the error toast.
			String result = "KO";
			try {
				// Params are (suggestion, KCode string) as passed by showKCodeChooser; the
				// suggestion is kept in a field so onPostExecute knows which one to remove.
				suggestion = (JsonSuggestionResponse) params[0];
				result = SoapServices.sendRequest(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), 
						suggestion.id, (String) params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/********************************* Listview Adapter ******************************/
	public class MyAdapter extends ArrayAdapter<JsonSuggestionResponse> {
		
		public MyAdapter(Context context, int textViewResourceId, int textFieldId, List<JsonSuggestionResponse> objects) {
			super(context, textViewResourceId, textFieldId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) { 
			View row;
			ViewHolder holder = null;
			if (null == convertView) {
				// A row is inflated and its views cached in a ViewHolder only when no recycled row
				// is given.
				row =  getLayoutInflater().inflate(R.layout.list_line_check, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) row.findViewById(R.id.editText);
				holder.editImage = (ImageView) row.findViewById(R.id.imageEdit);
				holder.image = (ImageView) row.findViewById(R.id.image);
				holder.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder) row.getTag();
			}

			final JsonSuggestionResponse suggestion = getItem(position);
			holder.text.setText(suggestion.name);
			// The card XML is parsed on every bind, and its image is shown only when the card
			// reports one and the bitmap is non-null.
			LxCard card = LxCard.fromXML(suggestion.xml);
			if (card.isHasImage()) {
				Bitmap image = card.getImage();
				if (image != null ) {
					holder.editImage.setImageBitmap(image);
					holder.editImage.setVisibility(View.VISIBLE);
				} else {
					holder.editImage.setVisibility(View.GONE);
				}
			} else {
				holder.editImage.setVisibility(View.GONE);
			}
			
			/* Check Box */
			// Detach the recycled row's listener so restoring the state doesn't touch another item's selection
			holder.checkBox.setOnCheckedChangeListener(null);
			if (mSelectedIdeas.contains(suggestion)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// A new listener is attached on each bind because it must capture this row's current
			// suggestion.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mSelectedIdeas.add(suggestion);
					} else {
						mSelectedIdeas.remove(suggestion);
					}
				}
			});
			return row;
		}
	}

	/**
	 * Child views of one list row, stored as the row's tag.
	 */
	public class ViewHolder {
	    TextView text;
	    ImageView editImage;
	    ImageView image;
	    CheckBox checkBox;
	}
}
