/*
 * Shows the user's contact groups as a list of rows and lets the user create, rename and delete
 * groups, or open an unassigned-contacts screen and a web page of group settings. The
 * DownloadGroups task loads the shared groups list in the background, and showGroups rebuilds the
 * rows from it. A timer started in onResume and cancelled in onPause reloads the list only when
 * Globals.groupsUpdateTs is newer than lastGroupsUpdateTs. Create, rename and delete each run
 * GroupsHelper calls in an AsyncTask behind a progress dialog. They then redraw the list on
 * success or show a toast on failure.
 */
package com.welviren.kcode.mycontacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.GroupsHelper;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.interfaces.OnAddClickListener;
import com.welviren.kcode.widgets.MainBar;
import com.welviren.kcode.widgets.ProfileEditFolderTitle;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.MenuBaseAdapter;
import com.skydoves.powermenu.OnMenuItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyContactsGroupsActivity extends KylookBaseActivity
{	
	/**
	 * Backing list for the rows and for context-menu indexes. DownloadGroups replaces it as a
	 * whole from its background thread, while the add and delete paths change it only inside
	 * runOnUiThread posts.
	 */
	List<GroupClass> groups = new ArrayList<GroupClass>();
	/**
	 * A new Timer is created on each onResume because onPause cancels the old one, and a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private Timer refreshTimer;

	FrameLayout noGroupsFrame;

	ImageButton addButton;
	ImageButton editButton;
	MainBar mainBar;

	/**
	 * Rebuilt on every overflow click by menuClickListener, and dismissed by menuItemClickListener
	 * after any item is chosen.
	 */
	CustomPowerMenu powerMenu;

	/**
	 * Value of Globals.groupsUpdateTs when the groups were last fetched. Zero means nothing has
	 * been fetched yet, so DownloadGroups will not skip the fetch.
	 */
	long lastGroupsUpdateTs = 0;
	LinearLayout groupsLayout;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		setContentView(R.layout.mycontacts_group);

		// The unassigned row reuses the group row layout. Its remove button is made INVISIBLE
		// rather than GONE, so the row keeps the same spacing as the group rows. Its name button
		// is not registered for the context menu.
		View groupUnassigmed = findViewById(R.id.groupUnasigned);
		Button btnName = (Button)groupUnassigmed.findViewById(R.id.btnName);
		btnName.setOnClickListener(unassignedClickListener);
		Button btnRemove = (Button)groupUnassigmed.findViewById(R.id.btnRemove);
		btnRemove.setVisibility(View.INVISIBLE);

		groupsLayout = (LinearLayout) findViewById(R.id.layoutGroups);

		final ProfileEditFolderTitle folderTitle = (ProfileEditFolderTitle) findViewById(R.id.folderTitle);
		folderTitle.setText(getString(R.string.groups));
		folderTitle.setOnAddClickListener(new OnAddClickListener() {

			@Override
			public void onClick(String newHeaderTitle) {
				showCreateGroupDialog();
			}
		});

		// The empty-state add button opens the same overflow menu as the toolbar button, and the
		// menu is still anchored on editButton.
		addButton = (ImageButton) findViewById(R.id.noGroupsAddButton);
		addButton.setOnClickListener(menuClickListener);
		//Hide Listview Add Button
		Button listAdd = (Button) findViewById(R.id.btnAdd);
		listAdd.setVisibility(View.GONE);

		//Load bottom bar
		setupBottomBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainBar.setSelectedButton(1);
		// With a 0 ms delay the first tick runs at once, next to the direct DownloadGroups call
		// below. Each later tick comes 30 s apart and starts a download only when the global
		// timestamp has moved past lastGroupsUpdateTs.
		refreshTimer = new Timer();  
		refreshTimer.schedule(new TimerTask() {          
			@Override
			public void run() {
				// AsyncTask.execute and the view changes that follow must run on the main thread,
				// so the Timer thread hands the check over to it.
				MyContactsGroupsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (Globals.groupsUpdateTs > lastGroupsUpdateTs) {							
							new DownloadGroups().execute();
						}
					}
				});
			}
		}, 0, 30 * 1000);

		// Loads without checking timestamps. doInBackground itself skips the fetch and reuses the
		// current list when lastGroupsUpdateTs is nonzero and equal to the global value.
		new DownloadGroups().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		refreshTimer.cancel();
	}

	/**
	 * Returns true only when an active network exists and is both connected and available. A
	 * connected but unavailable network falls through to the final false.
	 */
	private boolean onResumeFromBackground() {
		ConnectivityManager connMgr = (ConnectivityManager) this.getBaseContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.isConnected()) {
				if (networkInfo.isAvailable()) {
					// Network Available
					return true;
				} else {
					// No connection available

				}
			} else {
				// No connection available
				return false;
			}
		} else {
			// No connection available
			return false;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_groups, menu);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_item_group_add:
			showCreateGroupDialog();
			break;
		case R.id.menu_item_group_settings:
			try {
				if (onResumeFromBackground()) {
					Intent intent = new Intent(getBaseContext(), MyContactsGroupsWebviewActivity.class);
					final Context context = this.getBaseContext();					
					// The settings page is opened through a device-login URL carrying the
					// username, the SHA-1 of the stored password, the gid and the
					// sync/deviceGroupSettings route. Any exception is printed and swallowed, so
					// the tap simply does nothing.
					intent.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + Globals.getUsername(context) + "&pass="+ Utils.SHA1(Globals.getPassword(context)) + "&gid=" + Globals.getGID(context) + "&route=sync/deviceGroupSettings");																						
					startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(),getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}						
			break;			
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		finish2();
	}

	/**
	 * Clears the focus and background flags before opening the contacts list and then finishes
	 * this activity. The back key and the contacts bar button both take this path.
	 */
	public void finish2() {
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		Utils.goActivity(this, MyContactsListActivity.class);
		mainBar.setSelectedButton(1);
		finish();
	}

	private void setupBottomBar() {

		Resources res = getResources();
		mainBar = (MainBar) findViewById(R.id.mainBar);
		// Three bar buttons are added. Index 0 is hidden straight away, index 1 is this screen
		// with a no-op click, and index 2 returns to contacts, which is why index 1 is selected
		// here and in onResume.
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_group),new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {					
			}
		}
		);
		mainBar.hideShowButton(0, false);
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_group),new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {					
			}
		}
		);
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_contact),new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish2();
			}
		}
		);

		mainBar.setSelectedButton(1);

		// The edit bar button is reused as an overflow button: its image is cleared and a
		// vertical-dots background is set.
		editButton = (ImageButton) findViewById(R.id.editBarEdit);
		editButton.setImageResource(R.drawable.background_transparent);
		editButton.setBackgroundResource(R.drawable.baseline_more_vert_white_36);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(menuClickListener);

		showBackButton();

		// Must be assigned here, during onCreate, because DownloadGroups and showGroups set its
		// visibility once onResume runs.
		noGroupsFrame = (FrameLayout) findViewById(R.id.noGroupsFrame);

	}

	private OnMenuItemClickListener<IconPowerMenuItem> menuItemClickListener = new OnMenuItemClickListener<MyContactsGroupsActivity.IconPowerMenuItem>() {

		@Override
		public void onItemClick(int position, IconPowerMenuItem item) {
			// Positions match the order in which menuClickListener adds items: 0 is group sync
			// settings (the same URL flow as the options menu) and 1 is create group.
			switch (position) {
			case 0:
				try {
					if (onResumeFromBackground()) {
						Intent intent = new Intent(getBaseContext(), MyContactsGroupsWebviewActivity.class);
						final Context context = MyContactsGroupsActivity.this.getBaseContext();					
						intent.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=" + Globals.getUsername(context) + "&pass="+ Utils.SHA1(Globals.getPassword(context)) + "&gid=" + Globals.getGID(context) + "&route=sync/deviceGroupSettings");																						
						startActivity(intent);
					} else {
						Toast.makeText(getBaseContext(),getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				showCreateGroupDialog();
				break;
			}
			powerMenu.dismiss();
		}
	};

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Resources res = getResources();
			final Context context = MyContactsGroupsActivity.this.getBaseContext();
			// The builder's width of 800 is in pixels as passed. The menu is shown below
			// editButton with no offset.
			powerMenu = new CustomPowerMenu.Builder<>(context, new IconMenuAdapter())
					.addItem(new IconPowerMenuItem(res.getDrawable(R.drawable.settings_icon_sync), getString(R.string.sync_selected_groups)))
					.addItem(new IconPowerMenuItem(res.getDrawable(R.drawable.kylook_add_group_36dp), getString(R.string.add_new_group)))
					.setOnMenuItemClickListener(menuItemClickListener)
					.setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
					.setMenuRadius(0f)
					.setMenuShadow(10f)
					.setWidth(800)
					.build();
			powerMenu.showAsDropDown(editButton, 0, 0);
		}
	};

	private View.OnClickListener groupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The row's tag holds the GroupClass set in showGroups, and it is handed to the next
			// screen through Globals.mGroup.
			Globals.mGroup = (GroupClass) arg0.getTag();
			startActivity(new Intent(MyContactsGroupsActivity.this, MyContactsGroupListActivity.class));
		}
	};

	private View.OnClickListener unassignedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Passing null to getNumberContactsGroup counts contacts in no group. The add-list
			// screen opens only when that count is above zero, and Globals.mGroup is cleared
			// first.
			int contactsWithoutGroup = GroupsHelper.getNumberContactsGroup(getBaseContext(), null);
			if (contactsWithoutGroup > 0) {
				Globals.mGroup = null;
				startActivity(new Intent(MyContactsGroupsActivity.this,MyContactsGroupListAddActivity.class));
			}
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The group comes from the remove button's tag set in showGroups. The delete task runs
			// from the button labelled ok, which is set as the negative button, while the positive
			// button labelled cancel only closes the dialog.
			final GroupClass group = (GroupClass) v.getTag();
			new AlertDialog.Builder(MyContactsGroupsActivity.this)
			.setTitle(R.string.deleting_group)
			.setMessage(R.string.are_you_sure_you_want_to_delete_this_group_)
			.setCancelable(false)

			.setNegativeButton(R.string.ok, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					new DeleteGroupTask().execute(group);									
				}
			})		
			.setPositiveButton(R.string.cancel, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create().show();
		}

	};

	/**
	 * Empties groupsLayout and inflates one row per group. Each row gets a name button tagged with
	 * the group and given its list index as view id, a contact count, and a remove button tagged
	 * with the same group. The unassigned count is refreshed as well.
	 */
	private void showGroups() {
		clearGroupsView();
		int contactsWithoutGroup = GroupsHelper.getNumberContactsGroup(getBaseContext(), null);
		TextView tv = (TextView) findViewById(R.id.groupUnasigned).findViewById(R.id.btnCount);
		tv.setText(String.valueOf(contactsWithoutGroup));
		int i = 0;
		for (GroupClass gc : groups) {
			int cant = GroupsHelper.getNumberContactsGroup(getBaseContext(), gc);
			View groupView = LayoutInflater.from(getBaseContext()).inflate(R.layout.group_widget, null);
			Button btnName = (Button)groupView.findViewById(R.id.btnName);
			btnName.setText(gc.getName());
			btnName.setTag(gc);
			// The view id doubles as the groups index. For example, the third row gets id 2, the
			// context menu item uses id 2, and showEditGroupDialog then reads groups.get(2). The
			// index is only valid while groups keeps the order it had when the rows were built.
			btnName.setId(i);
			btnName.setOnClickListener(groupClickListener);
			registerForContextMenu(btnName);
			TextView btnCount = (TextView)groupView.findViewById(R.id.btnCount);
			btnCount.setText(String.valueOf(cant));
			Button btnRemove = (Button)groupView.findViewById(R.id.btnRemove);
			btnRemove.setTag(gc);
			btnRemove.setOnClickListener(deleteClickListener);
			groupsLayout.addView(groupView);			
			i++;
		}
		// The null check is reached only after the loop above has iterated groups, so it matters
		// only for the empty case.
		if (groups == null || groups.isEmpty()) {
			noGroupsFrame.setVisibility(View.VISIBLE);
		} else {
			noGroupsFrame.setVisibility(View.GONE);
		}
	}

	private void clearGroupsView() {
		groupsLayout.removeAllViews();
	}

	private void showCreateGroupDialog() {
		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.alertbox_add_group,null);
		final EditText input = (EditText) view.findViewById(R.id.editGroup);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.create_group))
		.setView(view)
		.setNegativeButton(getString(R.string.save), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed before the checks, so "Work " collides with an existing
				// "Work". The check is exact and case-sensitive. A blank name returns without
				// effect, and the dialog still closes because button clicks dismiss it.
				String groupName = input.getText().toString().trim();
				if (groupName.equals("")) return;
				for (GroupClass group : groups) {
					if (group.getName().equals(groupName)) {
						Toast.makeText(getBaseContext(), getString(R.string.group_exist_already), Toast.LENGTH_SHORT).show();
						return;
					}
				}	
				noGroupsFrame.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the task starts, since the progress dialog appears
				// in onPreExecute.
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				new AddGroupTask().execute(groupName);
			}
		})		
		.setPositiveButton(getString(R.string.cancel), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.cancel();
			}
		})
		.create();
		alertDialog.show();
		// The keyboard is forced open right after show so that the user can type the name at once.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * The id is a groups index taken from the row's view id. The field starts with the current
	 * name, and the cursor is placed at its end.
	 */
	private void showEditGroupDialog(int id) {
		View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.alertbox_add_group,null);
		final EditText input = (EditText) view.findViewById(R.id.editGroup);
		final int position = id;
		input.setText(groups.get(position).getName());
		input.setSelection(input.getText().length());
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.edit_group))
		.setView(view)
		.setNegativeButton(getString(R.string.save), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String groupName = input.getText().toString().trim();
				if (groupName.equals("")) return;
				GroupClass oldGroup = groups.get(position);
				GroupClass group;
				try {
					// Works on a clone, so the group in the list keeps its old name unless the
					// server update succeeds. If cloning fails, the dialog closes without doing
					// anything.
					group = (GroupClass) oldGroup.clone();
				} catch (CloneNotSupportedException e) {
					dialog.cancel();
					return;
				}				
				group.setName(groupName);
				// UpdateGroupTask expects its arguments in the order (old, new).
				new UpdateGroupTask().execute(oldGroup, group);
			}
		})		
		.setPositiveButton(getString(R.string.cancel), new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create();
		// Keeps the keyboard visible whenever the name field gains focus inside this dialog.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Runs on the AsyncTask worker thread. On success the add is posted to the main thread before
	 * doInBackground returns, so it is queued ahead of onPostExecute, whose showGroups then sees
	 * the new group.
	 */
	private boolean addGroup(String name){
		final GroupClass group = new GroupClass();
		group.setName(name);		
		boolean ok = GroupsHelper.createGroup(getBaseContext(), group, true);
		if (ok) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					groups.add(group);
				}
			});
		}
		return ok;
	}

	/**
	 * A ConnectionException from GroupsHelper makes this return false and leaves the list
	 * unchanged. Otherwise the removal is posted to the main thread ahead of onPostExecute.
	 */
	private boolean deleteGroup(final GroupClass group) {
		try {
			GroupsHelper.deleteGroup(getBaseContext(), group, true);
		} catch (ConnectionException e) {
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				groups.remove(group);
			}
		});
		return true;
	}

	private boolean updateGroup(GroupClass oldGroup, GroupClass newGroup) {	
		boolean ok = GroupsHelper.updateGroup(getBaseContext(), newGroup, true);
		if (ok) {
			// After a successful update the new name is copied onto the instance held in groups,
			// so the next showGroups shows it without a reload.
			oldGroup.setName(newGroup.getName());
		}
		return ok;
	}

	//Asyntask to refresh groups in the background
	public class UpdateGroupTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Each task keeps its own progress dialog. It is shown in onPreExecute and cancelled in
		 * onPostExecute or onCancelled.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Object... args) {			
			return updateGroup((GroupClass)args[0], (GroupClass)args[1]);
		}	

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showGroups();
				Toast.makeText(getBaseContext(), getString(R.string.group_refreshed_successfully), Toast.LENGTH_SHORT)
				.show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_refreshing_group), Toast.LENGTH_SHORT)
				.show();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MyContactsGroupsActivity.this,
					getString(R.string.refreshing_group),
					getString(R.string.refreshing_group), true);		

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
	}

	//Asyntask to delete groups in the background
	public class DeleteGroupTask extends AsyncTask<Object, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Object... args) {			
			return deleteGroup((GroupClass)args[0]);
		}	

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showGroups();
				Toast.makeText(getBaseContext(), getString(R.string.group_deleted_successfully), Toast.LENGTH_SHORT)
				.show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_deleting_group), Toast.LENGTH_SHORT)
				.show();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MyContactsGroupsActivity.this,
					getString(R.string.deleting_group),
					getString(R.string.deleting_group), true);		

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
	}

	//Asyntask to add groups in the background
	public class AddGroupTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... names) {			
			return addGroup(names[0]);
		}	

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showGroups();
				Toast.makeText(getBaseContext(), getString(R.string.group_created_successfully), Toast.LENGTH_SHORT)
				.show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_creating_group), Toast.LENGTH_SHORT)
				.show();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog
					.show(MyContactsGroupsActivity.this, getString(R.string.creating_group), getString(R.string.creating_group), true);						
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

	}

	//Asyntask to get groups in the background
	public class DownloadGroups extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// A nonzero timestamp equal to the global one means the current list is still up to
			// date. The fetch is skipped, and the true result just redraws the existing list.
			if (lastGroupsUpdateTs != 0 && lastGroupsUpdateTs == Globals.groupsUpdateTs) {
				return true;
			}
			// The second argument is true only while Globals.groupsUpdateTs is still 0. Before the
			// fetch the timestamp is recorded, so the timer will not trigger another load until
			// the global value rises again.
			groups = GroupsHelper.getGroups(MyContactsGroupsActivity.this.getBaseContext(), Globals.groupsUpdateTs == 0);
			lastGroupsUpdateTs = Globals.groupsUpdateTs;
			// Returns true only for a non-empty list, so an empty or null result takes the else
			// branch in onPostExecute.
			if (groups != null && groups.size() > 0)
				return true;
			else
				return false;			

		}


		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.cancel();

			if (groups == null || groups.isEmpty()) {
				noGroupsFrame.setVisibility(View.VISIBLE);
			} else {
				noGroupsFrame.setVisibility(View.GONE);
			}

			// On false only the unassigned count is refreshed, and no group rows are inflated.
			if (result) {
				showGroups();												
			} else {
				int contactsWithoutGroup = GroupsHelper.getNumberContactsGroup(getBaseContext(), null);
				TextView tv = (TextView) findViewById(R.id.groupUnasigned).findViewById(R.id.btnCount);
				tv.setText(String.valueOf(contactsWithoutGroup));
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(MyContactsGroupsActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {

			progressDialog.cancel();
			super.onCancelled();
		}



	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {				
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		// Each row's menu has a single item in group 0, whose item id is the row's view id, which
		// is its groups index.
		menu.add(0, v.getId(), 0, getString(R.string.change_name));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only group 0 items, which are the rename entries added above, are handled here. Anything
		// else returns false so other handlers can take it.
		if(item.getGroupId()==0){
			int id = item.getItemId();
			showEditGroupDialog(id);
			return true;
		}
		return false;
	}


	/**
	 * Holds the icon and title for one overflow menu entry, as read by IconMenuAdapter.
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

	public class IconMenuAdapter extends MenuBaseAdapter<IconPowerMenuItem> {

		@Override
		public View getView(int index, View view, ViewGroup viewGroup) {
			Context context = viewGroup.getContext();
			// A recycled row is reused as is, and only a null row is inflated. Either way the icon
			// and title are rebound for the given index before the base adapter processes the row.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.power_menu_item, viewGroup, false);
			}

			IconPowerMenuItem item = (IconPowerMenuItem) getItem(index);

			ImageView iconView = ((ImageView) view.findViewById(R.id.item_power_menu_icon));
			iconView.setImageDrawable(item.getIcon());
			TextView titleView = ((TextView) view.findViewById(R.id.item_power_menu_title));
			titleView.setText(item.getTitle());
			return super.getView(index, view, viewGroup);
		}
	}
}
