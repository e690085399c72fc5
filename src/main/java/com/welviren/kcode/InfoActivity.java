/*
 * Fills the help list from the server without blocking the screen. onCreate builds the list, its
 * tap listener and the bar, then starts GetHelpTask. The task fetches the entries off the main
 * thread and returns a result code, and onPostExecute either shows a toast or turns the entries
 * into helpItems and hands them to HelpAdapter. helpItems is shared by the adapter and the tap
 * listener, so a row's position is also its index in that list.
 */
package com.welviren.kcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.classes.HelpListItem;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.webservices.JsonHelpResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileFolderTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Info screen opened from the home bar: lists the help entries the server gives for the user's
 * language (gethelp); a tap on one opens its url.
 */
public class InfoActivity extends KylookBaseListActivity {
	ListView list;
	/**
	 * Stays empty until the task loads entries, so the list has no rows to tap before then.
	 */
	List<HelpListItem> helpItems = new ArrayList<HelpListItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.globalsearchlistresults);
		((ProfileFolderTitle) findViewById(R.id.folderTitle)).setText(getString(R.string.help));
		list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// This lookup is correct only because HelpAdapter shows helpItems in the same
					// order.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpItems.get(position).getUrl())));
				} catch (Exception e) {
					// no url, or nothing on the device opens it
					Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		setupBar();
		// Started last, once list exists, because onPostExecute sets the adapter on it.
		new GetHelpTask().execute();
	}

	private void setupBar() {
		Resources res = getResources();
		MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		// This screen's own tab
		mainBar.addButton(res.getDrawable(R.drawable.action_help), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Index 0 is the only button added above, so this screen's tab shows as selected.
		mainBar.setSelectedButton(0);
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.setVisibility(View.GONE);
		showBackButton();
	}

	/***************************** ASyN Tasks ***********************************/
	public class GetHelpTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;
		List<JsonHelpResponse> helps;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InfoActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Result codes read by onPostExecute: "" connection error, "KO" any other failure, "0"
			// no entries, "OK" entries loaded.
			try {
				// This call runs off the main thread. helps is a field so that onPostExecute,
				// which runs after this method, can read the entries.
				helps = SoapServices.getHelp(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), "", getBaseContext());
			} catch (ConnectionException ce) {
				ce.printStackTrace();
				return "";
			} catch (Exception e) {
				return "KO";
			}
			// getHelp gives null for an empty list
			if (helps == null) {
				return "0";
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Any exception from closing the dialog is swallowed, so the result below is still
				// handled.
				progressDialog.cancel();
			} catch (Exception e) { }
			if (result.equals("")) {
				Toast.makeText(getBaseContext(), R.string.problem_conection, Toast.LENGTH_SHORT).show();
			} else if (result.equals("KO")) {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
			} else if (result.equals("0")) {
				Toast.makeText(getBaseContext(), R.string.no_results, Toast.LENGTH_SHORT).show();
			} else {
				// helps is non-null here, because "OK" is returned only after a successful fetch.
				for (JsonHelpResponse help : helps) {
					HelpListItem item = new HelpListItem();
					item.setText(help.title);
					item.setUrl(help.url);
					helpItems.add(item);
				}
				// The adapter wraps helpItems itself, not a copy, which keeps taps and rows in
				// step.
				list.setAdapter(new HelpAdapter(getBaseContext(), helpItems));
			}
			super.onPostExecute(result);
		}
	}

	/********************************* Listview Adapter ******************************/
	public class HelpAdapter extends ArrayAdapter<HelpListItem> {

		/**
		 * The resource id is 0 because getView inflates its own row layout.
		 */
		public HelpAdapter(Context context, List<HelpListItem> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row the list gives back for reuse only needs its text replaced.
			TextView row = (TextView) convertView;
			if (row == null) {
				// The root of simple_list_line_spinner must be a TextView or this cast fails.
				// Passing parent with false supplies layout params without attaching the row.
				row = (TextView) getLayoutInflater().inflate(R.layout.simple_list_line_spinner, parent, false);
			}
			row.setText(getItem(position).getText());
			return row;
		}
	}
}
