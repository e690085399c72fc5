/*
 * Shows contacts as a checkbox list, sorted and split into alphabetic sections, and applies one
 * action to the ticked rows: changing the membership of one group, adding to groups picked in a
 * dialog, deleting, or sending SMS or email. onCreate reads the mode flags from the intent and the
 * group from Globals.mGroup, sets up the header buttons for that mode, then queries contacts.
 * buildAdapter copies the query into a sorted MatrixCursor, and MyAlphabetizedAdapter puts one
 * header row in front of each section. checkedStates and originalStates hold one flag per
 * MatrixCursor row, in sorted order. The row click handler, the button listeners and the
 * AsyncTasks all share them, and map a flag index back to a contact with
 * matrixCursor.moveToPosition. DeleteContactsTask also needs the XMPPService that is bound in
 * onResume and released in onPause.
 */
package com.welviren.kcode.mycontacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.AlphabetUtils;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.GroupsHelper;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBarEdit;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class MyContactsGroupListAddActivity extends KylookBaseActivity  {

	/**
	 * Intent extra keys, each read as a boolean that defaults to false. EXTRA_ALL_CONTACTS makes
	 * loadContacts query every contact for adding to groups. FOR_DELETE and FOR_MESSAGE pick
	 * delete mode or message mode in onResumeFromBackground.
	 */
	public static final String EXTRA_ALL_CONTACTS = "extra_all_contacts";
	public static final String FOR_DELETE = "action_delete_contacts";
	public static final String FOR_MESSAGE = "action_message_contacts";


	ListView listView;
	MyAlphabetizedAdapter adapter;
	/**
	 * Sorted copy of the contact query. Its row positions 0..n-1 are the indices used by
	 * checkedStates and originalStates. Background tasks and getView also synchronize on it.
	 */
	MatrixCursor matrixCursor;
	/**
	 * Raw query result, closed by buildAdapter once its rows have been copied into matrixCursor.
	 */
	Cursor contactsCursor;
	
	boolean allContacts;
	boolean deleteMode;
	
	/**
	 * Group being edited. When it is set and allContacts is false, the OK button appears after a
	 * change and commits the membership diff through AddContactsToGroupTask.
	 */
	GroupClass currentGroup = null;
	
	Button actionButton;
	/**
	 * One flag per group shown in showGroupDialog, in the same order as the list returned by
	 * GroupsHelper.getGroups; the dialog writes each tick back into it.
	 */
	boolean[] newGroupChecks;
	
	boolean messageMode = false;
	
	/**
	 * Current tick per contact row. It is replaced by the adapter constructor and by
	 * setAllChecked, and is read by every action listener and task.
	 */
	private List<Boolean> checkedStates;
    /**
     * Ticks as loaded: true where the row's idGroup is not "-1". Nothing updates it afterwards, so
     * a mismatch with checkedStates marks a pending change.
     */
    private List<Boolean> originalStates;

	
	ImageButton okButton;
	ImageButton smsButton;
	ImageButton emailButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.mycontacts_group_list);
		
		// Extras are read before onResumeFromBackground because the button setup there branches on
		// deleteMode and messageMode.
		Intent i = getIntent();
		if (i != null) {
			allContacts = i.getBooleanExtra(EXTRA_ALL_CONTACTS, false);
			deleteMode = i.getBooleanExtra(FOR_DELETE,  false);
			messageMode = i.getBooleanExtra(FOR_MESSAGE,  false);
		}

		currentGroup = Globals.mGroup;
		
		FrameLayout layoutCabecera = (FrameLayout) findViewById(R.id.cabecera);
		layoutCabecera.setVisibility(View.GONE);
		
		// Runs before listView is looked up; it only touches the header bar views.
		onResumeFromBackground();

	    listView = (ListView) findViewById(R.id.myListView);
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    listView.setClickable(true);
	    // Must run after listView is assigned, because buildAdapter calls listView.setAdapter.
	    loadContacts();
		
	}

	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	     // The menu is rebuilt each time it is prepared, so it is cleared first to avoid duplicate
	     // items. Ids 0 and 1 match the switch in onOptionsItemSelected.
	     menu.clear();
         menu.add(0, 0, 0, getString(R.string.select_all));
         menu.add(0, 1, 1, getString(R.string.unselect_all));
	     return super.onCreateOptionsMenu(menu);
	 }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
            case 0:
            	setAllChecked(true);
                return true;
            case 1:
            	setAllChecked(false);
                return true;
            default:
                return false;
         }
     }

     /**
      * Rebuilds checkedStates with one entry for each non-header row (view type 0), so its size
      * stays equal to the contact count. For example, 5 contacts in 2 sections give getCount 7 and
      * 5 entries.
      */
     private void setAllChecked(Boolean ticked) {
         checkedStates = new ArrayList<Boolean>();
         int count = adapter.getCount();
         int itemCounter = 0;
         
     	 for (int l = 0; l < count; l++) {
    		 if (adapter.getItemViewType(l) == 0) {
	    		 listView.setItemChecked(itemCounter, ticked);
	    		 itemCounter++;
	    	     checkedStates.add(new Boolean(ticked));
    		 }
    	 }
	     // Unlike the row click handler, this does not compare against originalStates. Ticking all
	     // always counts as a change, and unticking all always hides OK and dims the buttons.
	     if (ticked) {
	    	 if (currentGroup != null && !allContacts) {
	    		 okButton.setVisibility(View.VISIBLE);
	    		 setButtonAlpha(actionButton, 128);
	    	 } else {
	    		 okButton.setVisibility(View.GONE);
	    		 setButtonAlpha(actionButton, 255);
	    	 }
	     } else {
    		 okButton.setVisibility(View.GONE);
    		 setButtonAlpha(actionButton, 128);
	     }
	     
     }


	/**
	 * Used by the back button. It resets the isWindowFocused and Globals.isAppWentToBg flags
	 * before finishing.
	 */
	public void finish2() {
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Bound on each resume and released in onPause. serviceConnection fills xmppService
		// asynchronously, so it can still be null just after resume.
		bindService(new Intent(this, XMPPService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindService(serviceConnection);
	}
	
	/**
	 * Finds the header bar views and configures them for one of three modes. deleteMode is tested
	 * first, so it wins if both extras are set.
	 */
	private void onResumeFromBackground() {
		Resources res = getResources();
		MainBarEdit mainBar = (MainBarEdit) findViewById(R.id.mainBar);
		ImageButton btnBack = (ImageButton) findViewById(R.id.editBarBack);
		btnBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish2();
			}
		});

		actionButton = (Button) findViewById(R.id.btnLargeText);
		emailButton = (ImageButton) findViewById(R.id.imageButton2);
		okButton = (ImageButton) findViewById(R.id.editBarOk);
		smsButton = (ImageButton) findViewById(R.id.editBarEdit);
		

		// SMS and email buttons stay hidden unless messageMode turns them on below.
		smsButton.setVisibility(View.GONE);
		emailButton.setVisibility(View.GONE);
		
		// The add-to-group icon is loaded in every mode but only used in the default branch.
		Drawable addToGroup = (Drawable) res.getDrawable(R.drawable.kylook_add_to_group_24dp);
		okButton.setVisibility(View.GONE);
		
		if (deleteMode) {
			Drawable deleteIcon = res.getDrawable(R.drawable.kylook_delete_contact_36dp);
			actionButton.setText(getString(R.string.delete));
			actionButton.setOnClickListener(deleteListener);
			actionButton.setCompoundDrawablesWithIntrinsicBounds(deleteIcon,  null, null,  null);
			actionButton.setCompoundDrawablePadding(0);
			actionButton.setVisibility(View.VISIBLE);
		} else if (messageMode) {
			actionButton.setVisibility(View.GONE);
			smsButton.setImageResource(R.drawable.ico_sms_40px);
			smsButton.setOnClickListener(smsListener);
			smsButton.setVisibility(View.VISIBLE);
			emailButton.setImageResource(R.drawable.ic_email_black_36dp);
			emailButton.setOnClickListener(emailListener);
			emailButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setText("");
			actionButton.setCompoundDrawablesWithIntrinsicBounds(addToGroup,  null, null,  null);
			actionButton.setCompoundDrawablePadding(0);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(addToGroupListener);
			okButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					addToGroup(currentGroup);
				}
			});
		}
		// Actions start dimmed; selection changes raise the alpha to 255 or drop it back to 128.
		setButtonAlpha(actionButton, 128);
}
	
	/**
	 * Sets the alpha only on actionButton's compound drawables, not its text, and on the SMS and
	 * email image buttons. 128 dims them and 255 shows them fully. The parameter shadows the field
	 * of the same name.
	 */
	private void setButtonAlpha(Button actionButton, int alpha) {
		Drawable[] drawables = actionButton.getCompoundDrawables();
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i] != null) 
				drawables[i].setAlpha(alpha);
		}
		emailButton.setAlpha(alpha);
		smsButton.setAlpha(alpha);
	}
	
	private void sendSms(List<String> numbers) {
		// With an empty list a custom toast reports that no contact has a phone, and no intent is
		// started.
		if (numbers.size() > 0) {
			Intent smsIntent = new Intent("android.intent.action.SENDTO");
			StringBuilder builder = new StringBuilder("");
			// Joins the numbers with ", " into one sms: URI. For example, two numbers 600111222
			// and 600333444 give "sms:600111222, 600333444", sent with SENDTO and an empty
			// sms_body.
			for (int i = 0; i < numbers.size(); i++) {
				if (!builder.toString().isEmpty()) {
					builder.append(", ");
				}
				builder.append(numbers.get(i));
			}
			String uri = "sms:" + builder.toString();
			smsIntent.putExtra("sms_body", "");
			smsIntent.setData(Uri.parse(uri));
			startActivity(smsIntent);

		} else {
			LayoutInflater inflater = getLayoutInflater();
			View toastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
			Utils.customToast(getBaseContext(), getString(R.string.no_phone_contacts), Toast.LENGTH_SHORT, toastLayout);
		}
	}

	private void sendEmail(List<String> emailAddresses) {
		if (emailAddresses.size() > 0) {
	        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
            intent.setType("message/rfc822");
 			StringBuilder builder = new StringBuilder("");
 			// Joins the addresses with commas, then splits that string back into a String[] for
 			// EXTRA_EMAIL. Two addresses become a two-element array. The message/rfc822 type
 			// narrows the chooser to mail apps.
 			for (int i = 0; i < emailAddresses.size(); i++) {
				if (!builder.toString().isEmpty()) {
					builder.append(",");
				}
				builder.append(emailAddresses.get(i));
			}
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, builder.toString().split(","));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			startActivity(intent);
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View toastLayout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
			Utils.customToast(getBaseContext(), getString(R.string.no_email_contacts), Toast.LENGTH_SHORT, toastLayout);
		}
	}

	
	/**
	 * Reached only from the OK button of the delete confirmation dialog.
	 */
	private void deleteSelectedContacts() {
		DeleteContactsTask deleteContactsTask = new DeleteContactsTask();
		deleteContactsTask.execute();
	}
	
	private void showGroupDialog() {
		// Dialog labels are built in the same order as groups, so an index from the dialog maps
		// straight to groups.get(which).
		final List<GroupClass> groups = GroupsHelper.getGroups(getBaseContext(), false);
		CharSequence[] groupsDialog = new CharSequence[groups.size()];

		int i = 0;
		for (GroupClass group : groups) {
			groupsDialog[i++] = group.getName();
		}
		
		newGroupChecks = new boolean[groups.size()];
		// With exactly one group, it is ticked in advance so saving needs no extra tap.
		if (newGroupChecks.length == 1) newGroupChecks[0] = true;
		
		// The positive button is labelled cancel and the negative one save. Each handler follows
		// its label, not its button role.
		new AlertDialog.Builder(this)
		.setTitle(R.string.add_to_group)
		.setMultiChoiceItems(groupsDialog, newGroupChecks, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				newGroupChecks[which] = isChecked;
			}
		})
		.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Collects the ticked groups. An empty selection still starts the task, whose
				// group loop then does nothing and it reports success.
				List<GroupClass> selection = new ArrayList<GroupClass>();
				for (int i = 0; i < groups.size(); i++) {
					if (newGroupChecks[i])
						selection.add(groups.get(i));
				}
				AddContactsToGroupsTask task = new AddContactsToGroupsTask(selection);
				task.execute();
				dialog.dismiss();
			}
		})
		.create().show();
	}

	private void loadContacts() {
		// allContacts takes precedence over currentGroup. With neither, all groups' contacts are
		// queried with a null group and a flag that is true when Globals.groupsUpdateTs is 0. A
		// null cursor builds no adapter, so the list stays empty.
		if (allContacts)
			contactsCursor = GroupsHelper.getContactsToAddGroup(getBaseContext());
		else if (currentGroup != null)
			contactsCursor = GroupsHelper.getContactsToAddGroup(getBaseContext(), currentGroup);
		else
			contactsCursor = GroupsHelper.getContactsGroup(getBaseContext(), null, Globals.groupsUpdateTs == 0);
		if (contactsCursor != null) {
			buildAdapter();
		}
		
	}

	private void buildAdapter() {
		// addToAlphabet accumulates letters and the AlphabetIndexer reads them in the adapter
		// constructor, so the letters of a previous build must be cleared first.
		AlphabetUtils.resetAlphabet();
		// Column order here must match the Object[] built below. "order" holds the sort key and
		// "idGroup" the membership marker read by the adapter.
		matrixCursor = new MatrixCursor(new String[] {"_id", "name", "secondName", "familyName", "image", "idWeb", "order", "idGroup"});
		List<Object[]> order = new ArrayList<Object[]>();
		synchronized (matrixCursor) {
			while (contactsCursor.moveToNext()) {
				String name = contactsCursor.getString(contactsCursor.getColumnIndex("name"));
				String secondName = contactsCursor.getString(contactsCursor.getColumnIndex("secondName"));
				String familyName = contactsCursor.getString(contactsCursor.getColumnIndex("familyName"));
				
				String finalString = "";
				// Builds a lowercase sort key from the trimmed name parts. For name "Ana", no
				// second name and family name "Ruiz", order setting 0 gives "anaruiz"; any other
				// setting gives "ruizana".
				if (PreferencesHelper.getOrderName(getBaseContext()) == 0) {
					if (!TextUtils.isEmpty(name)) {
						finalString += name.trim().toLowerCase();
					}
					if (!TextUtils.isEmpty(secondName)) {
						finalString += secondName.trim().toLowerCase();
					}
					if (!TextUtils.isEmpty(familyName)) {
						finalString += familyName.trim().toLowerCase();
					}
				} else {
					if (!TextUtils.isEmpty(familyName)) {
						finalString += familyName.trim().toLowerCase();
					}
					if (!TextUtils.isEmpty(name)) {
						finalString += name.trim().toLowerCase();
					}
					if (!TextUtils.isEmpty(secondName)) {
						finalString += secondName.trim().toLowerCase();
					}
				}
				// A contact with no name parts gets an empty key and adds no letter to the
				// alphabet.
				if (!TextUtils.isEmpty(finalString)) {
					AlphabetUtils.addToAlphabet(finalString.charAt(0));
				}
				Object[] contactData = new Object[] {
							contactsCursor.getInt(contactsCursor.getColumnIndex("_id")),
							contactsCursor.getString(contactsCursor.getColumnIndex("name")),
							contactsCursor.getString(contactsCursor.getColumnIndex("secondName")),
							contactsCursor.getString(contactsCursor.getColumnIndex("familyName")),
							contactsCursor.getInt(contactsCursor.getColumnIndex("image")),
							contactsCursor.getString(contactsCursor.getColumnIndex("idWeb")),
							finalString,
							contactsCursor.getString(contactsCursor.getColumnIndex("idGroup"))
				};
				order.add(contactData);
	    	}
			// The query cursor is closed here; later code reads only matrixCursor.
			if (contactsCursor != null) contactsCursor.close();

		}
		// PRIMARY strength ignores case and accent differences, so "álvaro" and "alvaro" compare
		// equal. Collections.sort is stable, so equal keys keep their query order.
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(order, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				return compareRows(lhs, rhs);
			}

			public int compareRows(Object[] lhs, Object[] rhs) {
				String surname1 = (String) lhs[6];
				String surname2 = (String) rhs[6];
				String surname1trimmed = surname1.trim();
				String surname2trimmed = surname2.trim();
				return collator.compare(surname1trimmed, surname2trimmed);
		}});

		
		// Rows are added in sorted order, so matrixCursor position i is the i-th contact on
		// screen, not counting headers.
		for (Object[] contactData : order ) {
			matrixCursor.addRow(contactData);
		}

		// getView builds every row itself. From SimpleCursorAdapter the list relies on the cursor,
		// getCount and getItem rather than on the from/to binding.
		adapter =  new MyAlphabetizedAdapter(getApplicationContext(), R.layout.list_line_check,
				matrixCursor,
				new String[] { "name", "_id", "secondName", "familyName", "image", "idWeb", "order", "idGroup" },
				new int[] { R.id.editText });
		listView.setAdapter(adapter);
	}

	/**
	 * Interleaves a header row in front of each section of the sorted cursor. For rows 0-1 under
	 * section 0 and rows 2-4 under section 2, list positions are: 0 header, 1-2 rows 0-1, 3
	 * header, 4-6 rows 2-4, and getCount returns 7. sectionPositions maps section to header
	 * position, sectionOffsets maps section to the number of headers before it, and sectionKeys
	 * lists the present sections in ascending order.
	 */
	public class MyAlphabetizedAdapter extends SimpleCursorAdapter implements SectionIndexer {
		private AlphabetIndexer indexer;
		private Map<Integer, Integer> sectionPositions;
		private Map<Integer, Integer> sectionOffsets;
		private int[] sectionKeys;

		public MyAlphabetizedAdapter(Context context, int layout, Cursor cursor,
				String[] from, int[] to) {
			super(context, layout, cursor, from, to);
			// Sections come from the "order" sort key, using the letters collected in
			// buildAdapter.
			indexer = new AlphabetIndexer(cursor,
					cursor.getColumnIndexOrThrow("order"),
					AlphabetUtils.getAlphabetOrdered());
			sectionPositions = new TreeMap<Integer, Integer>();
			sectionOffsets = new HashMap<Integer, Integer>();

			/*update original states*/
        	int count = super.getCount();
        	checkedStates = new ArrayList<Boolean>();
    		originalStates = new ArrayList<Boolean>();
        

    		// A fresh MatrixCursor starts before its first row, so this visits every row once in
    		// sorted order. An idGroup of "-1" means not a member and starts unticked.
    		while(cursor.moveToNext()) {
    			String idGroup = cursor.getString(cursor.getColumnIndex("idGroup"));
    			if (idGroup.equalsIgnoreCase("-1")) {
    	    		checkedStates.add(new Boolean(false));
    	    		originalStates.add(new Boolean(false));
    			} else {
    	    		checkedStates.add(new Boolean(true));
    	    		originalStates.add(new Boolean(true));
    			}
    		}
    		// Puts the cursor back before its first row, as it was before the loop.
    		cursor.moveToPosition(-1);


        	
			// Walking down from the last row leaves each section mapped to its smallest, i.e.
			// first, cursor row.
			for (int i = count - 1; i >= 0; --i) {
				sectionPositions.put(indexer.getSectionForPosition(i), i);
			}

			// TreeMap keys iterate in ascending order, so sectionKeys is sorted and each offset
			// equals the number of earlier sections.
			sectionKeys = new int[sectionPositions.keySet().size()];
			int s = 0;
			for (int key : sectionPositions.keySet())
			{
				sectionOffsets.put(key, s);
				sectionKeys[s++] = key;
			}

			// Converts first cursor row into header list position by adding the headers before it.
			// In the example, section 2 moves from row 2 to position 3.
			for (int key : sectionPositions.keySet())
			{
				int offset = sectionOffsets.get(key);
				int sPosition = sectionPositions.get(key) + offset;
				sectionPositions.put(key, sPosition);
			}
		}

		/**
		 * Adds one header per section. An empty cursor returns 0 with no headers.
		 */
		@Override
		public int getCount() {
			int cursorCount = super.getCount();
			if (cursorCount != 0) {
				cursorCount += sectionKeys.length;
			}
			return cursorCount;
		}

		@Override
		@SuppressWarnings({"deprecation"}) 
		public Object getItem(int position) {
			// Header rows return null. A contact row subtracts its section's offset plus one, so
			// position 4 in the example gives 4 - (1 + 1) = 2.
			Object obj = null;
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				int section = getSectionForPosition(position);
				int offset = sectionOffsets.get(section) + 1;
				int newPosition = position - offset;
				obj =  super.getItem(newPosition);
				break;
			}
			return obj;
		}

		public int getPositionForSection(int section) {
			// A section with no contacts resolves to the header of the next present section, or to
			// getCount when it lies past the last one.
			if (!sectionOffsets.containsKey(section)) {
				int i = 0;
				int maxLength = sectionKeys.length;
				while (i < maxLength && section > sectionKeys[i]) {
					++i;
				}

				if (i == maxLength)
				{
					return getCount();
				}
				else
					return indexer.getPositionForSection(sectionKeys[i])
							+ sectionOffsets.get(sectionKeys[i]);
			}

			// Indexer row of the section's first contact plus earlier headers gives its header
			// position: 2 + 1 = 3 for section 2 in the example.
			return indexer.getPositionForSection(section)
					+ sectionOffsets.get(section);
		}

		public int getSectionForPosition(int position) {
			int section = 0;
			int maxLength = sectionKeys.length;

			// Advances past every header at or before the position and returns the last section
			// passed. Position 4 passes headers 0 and 3 and returns sectionKeys[1], which is 2.
			while ((section < maxLength)
					&& (position >= sectionPositions.get(sectionKeys[section]))) {
				++section;
			}

			if (section == 0) {
				return 0;
			}
			return sectionKeys[section - 1];
		}

		public Object[] getSections() {
			return indexer.getSections();
		}

		@Override
		public int getItemViewType(int position) {
			// A position is a header (type 1) exactly when it equals its own section's header
			// position; every other position is a contact row (type 0).
			int sectionForPosition = getSectionForPosition(position);
			int startSectionPosition = getPositionForSection(sectionForPosition);
			if (position == startSectionPosition) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			// A new view is inflated on every call and convertView is never reused, so no row
			// state leaks between recycled views.
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				LayoutInflater inflater = getLayoutInflater();
				final View vi = inflater.inflate(R.layout.list_line_check,
						parent, false);
				
				// The checkbox is made non-clickable below, so a tap on the whole row toggles it.
				// Its tag holds the matrixCursor row used as the checkedStates index.
				vi.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (v != null) {
							CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
							Boolean newState = cb.isChecked();
							if (cb.isChecked())
								newState = false;
							else
								newState = true;
							cb.setChecked(newState);
							checkedStates.set((Integer)cb.getTag(), newState);
							boolean toggle = false;
							
							// Any difference from originalStates counts as a change. The OK button
							// then shows in group-edit mode; otherwise the action buttons go to
							// full alpha. With no difference, both return to the hidden and dimmed
							// state.
							for (int i = 0; i < checkedStates.size(); i++) {
								if (!(checkedStates.get(i)).equals(originalStates.get(i))) {
									toggle = true;
									break;
								}
							}
							if (toggle) {
						    	 if (currentGroup != null && !allContacts) {
						    		 okButton.setVisibility(View.VISIBLE);
						    		 setButtonAlpha(actionButton, 128);
						    	 } else {
						    		 okButton.setVisibility(View.GONE);
						    		 setButtonAlpha(actionButton, 255);
						    	 }
							} else {
					    		 okButton.setVisibility(View.GONE);
					    		 setButtonAlpha(actionButton, 128);

							}
						}
							
					}
				});

				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) vi.findViewById(R.id.editText);
				holder.editView = (ImageView) vi.findViewById(R.id.imageEdit);
				holder.pictureView = (ImageView) vi.findViewById(R.id.image);
				holder.checkBox = (CheckBox) vi.findViewById(R.id.checkbox);
				
				String name;
				String idPic;
				int image; 
				
				// The lock keeps background tasks from moving matrixCursor between this move and
				// the reads that follow.
				synchronized (matrixCursor) {
					int section = getSectionForPosition(position);
					int offset = sectionOffsets.get(section) + 1;
					int newPosition = position - offset;
	
					matrixCursor.moveToPosition(newPosition);
	
					idPic = matrixCursor.getString(matrixCursor.getColumnIndex("_id"));
					image = matrixCursor.getInt(matrixCursor.getColumnIndex("image"));
	
					// Display text is name plus secondName, or secondName alone when name is
					// blank. Order setting 0 shows "name second family"; otherwise it shows
					// "family, name second", or just the name when there is no family name.
					name = matrixCursor.getString(matrixCursor.getColumnIndex("name")) + " ";
					if (name.trim().equals(""))
						name = matrixCursor.getString(matrixCursor.getColumnIndex("secondName"));
					else
						name = name + matrixCursor.getString(matrixCursor.getColumnIndex("secondName"));
					String familyName = matrixCursor.getString(matrixCursor.getColumnIndex("familyName"));
					if (PreferencesHelper.getOrderName(getBaseContext()) == 0)
						holder.nameView.setText(name + " " + familyName);
					else {
						if (familyName == null || familyName.trim().equals(""))
							holder.nameView.setText(name);
						else
							holder.nameView.setText(familyName + ", " + name);
					}
					holder.checkBox.setTag(newPosition);
					holder.checkBox.setChecked(checkedStates.get(newPosition));
					holder.checkBox.setClickable(false);
				}
				ImageView image1 = holder.editView;
				ImageView image2 = holder.pictureView;
				image1.setVisibility(View.INVISIBLE);
				image2.setVisibility(View.VISIBLE);
				// image == 1 loads the stored picture asynchronously. The first argument
				// (holder.editView) receives the bitmap and is shown, and the second is hidden
				// once it loads. Otherwise both views show the camera-off drawable.
				if (image == 1) {
					ContactPictureTask task = new ContactPictureTask(image1, image2);
					task.execute(new String[]{idPic});
				} else
				{
					image1.setImageResource(R.drawable.btn_mydata_camera_off);
					image2.setImageResource(R.drawable.btn_mydata_camera_off);
				}

				convertView = vi;
				break;

			case 1:
				LayoutInflater layoutInflater = getLayoutInflater();
				View vi2 = layoutInflater.inflate(R.layout.list_header,
						parent, false);

				ViewHolder holderLetters = new ViewHolder();
				holderLetters.nameView = (TextView) vi2.findViewById(R.id.textView1);
				// getSections() is indexed by the section number of this header.
				holderLetters.nameView.setText((String) getSections()[getSectionForPosition(position)]);

				convertView = vi2;

				break;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
	
	private void addToGroup(GroupClass groupClass) {
		// Runs the membership diff for the single group behind okButton.
		AddContactsToGroupTask task = new AddContactsToGroupTask(groupClass);
		task.execute();
	}
	
	OnClickListener addToGroupListener = new OnClickListener() {
		
		public void onClick(View v) {
			showGroupDialog();
		}
	};
	
	OnClickListener deleteListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Counts ticked rows for the confirmation text, replacing the NNN placeholder with the
			// count.
			int selected = 0;
			for (int i = 0; i < checkedStates.size(); i++) {
				if ((Boolean) checkedStates.get(i)) {
					selected++;
				}
			}
			
			String message = getString(R.string.delete_selected_contacts).replace("NNN", String.valueOf(selected));
			// The negative button is labelled OK and starts the deletion; the positive one is
			// labelled cancel and just cancels the dialog.
			new AlertDialog.Builder(MyContactsGroupListAddActivity.this)
			.setTitle(R.string.delete)
			.setMessage(message)
			.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteSelectedContacts();
				}
			})
			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create()
			.show();
		}
	};

	OnClickListener smsListener = new OnClickListener() {
		public void onClick(View v) {
			// checkedStates index i is matrixCursor row i. Rows with a null or "0" idWeb are
			// skipped, and each other contact contributes its first stored phone with spaces
			// removed.
			List<String> numbers = new Vector<String>();
			for (int i = 0; i < checkedStates.size(); i++) {
				if ((Boolean) checkedStates.get(i)) {
					matrixCursor.moveToPosition(i);
					String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
					if (idWeb != null && !idWeb.equals("0")) {
						try {
							LxCard card = Globals.getDbManager(getBaseContext()).getContactWeb(idWeb);
							if (card.getPhones().size() > 0)
								numbers.add(((PhoneClass) card.getPhones().get(0)).getValue().replaceAll(" ", ""));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
			sendSms(numbers);
		}
	};
	
	OnClickListener emailListener = new OnClickListener() {
		public void onClick(View v) {
			// Same row walk as smsListener, but each contact contributes its first email address,
			// with spaces removed.
			List<String> mails = new Vector<String>();
			for (int i = 0; i < checkedStates.size(); i++) {
				if ((Boolean) checkedStates.get(i)) {
					matrixCursor.moveToPosition(i);
					String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
					if (idWeb != null && !idWeb.equals("0")) {
						try {
							LxCard card = Globals.getDbManager(getBaseContext()).getContactWeb(idWeb);
							if (card.getEmails().size() > 0)
							mails.add(((EmailClass) card.getEmails().get(0)).getValue().replaceAll(" ", ""));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}						
					}
				}
			}
			sendEmail(mails);
		}
	};
	
	/**
	 * Filled in getView for each new row; it is not attached to the view, so it only groups
	 * lookups within one call.
	 */
	public static class ViewHolder {
		TextView nameView;
		ImageView editView;
		ImageView pictureView;
		CheckBox checkBox;
	}



	/**
	 * Adds every ticked contact to each group picked in showGroupDialog. It shows a progress
	 * dialog while running and finishes the activity only on full success.
	 */
	public class AddContactsToGroupsTask extends AsyncTask<Void, Void, Boolean> {

		List<GroupClass> groups;
		ProgressDialog progressDialog;
		List<Integer> failedIds = new Vector<Integer>();
		
		public AddContactsToGroupsTask(List<GroupClass> groups) {
			this.groups = groups;
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// false means an idWeb failed to parse. Otherwise a non-empty failedIds reports how
			// many rows had no usable idWeb.
			if (!result) {
				Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
			} else if (failedIds.size() > 0) {
				Toast.makeText(getBaseContext(), getString(R.string.problem_adding) + failedIds.size() + getString(R.string.contacts_space), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.added_contacts_successfully), Toast.LENGTH_SHORT).show();
				finish();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsGroupListAddActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			List<Integer> ids = new Vector<Integer>();
			synchronized (matrixCursor) {
			// Holds the matrixCursor lock while it moves through the rows. A non-numeric idWeb
			// aborts the whole task before any group is touched; a null or "0" idWeb only adds the
			// row index to failedIds.
			for (int i = 0; i < checkedStates.size(); i++) {
				if (((Boolean) checkedStates.get(i))) {
					matrixCursor.moveToPosition(i);
					String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
					if (idWeb != null && !idWeb.equals("0")) {
						try {
							ids.add(Integer.parseInt(idWeb));
						} catch (NumberFormatException e) {
							return false;
						}
					} else {
						failedIds.add(i);
					}
				}
			}
			}
			// Contacts with valid ids are still added even when some rows failed; onPostExecute
			// then reports the failed count and stays open.
			if (ids.size() > 0) {
				for (GroupClass group : groups) {
					GroupsHelper.addContactsToGroup(getBaseContext(), group, ids, true);
				}
			}
			return true;
		}

		
	}
	
	/**
	 * Applies the membership diff for one group: rows newly ticked since load are added and rows
	 * newly unticked are removed. Unchanged rows are never sent.
	 */
	public class AddContactsToGroupTask extends AsyncTask<Void, Void, Boolean> {

		GroupClass group;
		ProgressDialog progressDialog;
		List<Integer> failedIds = new Vector<Integer>();
		
		public AddContactsToGroupTask(GroupClass group) {
			this.group = group;
		}
		
		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// false with failed rows reports how many rows had no usable idWeb; false with none
			// reports a connection problem.
			if (result) {
				if (failedIds.size() > 0) {
					Toast.makeText(getBaseContext(), getString(R.string.problem_adding) + failedIds.size() + getString(R.string.contacts_space), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.added_contacts_successfully), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else if (failedIds.size() > 0) {
				Toast.makeText(getBaseContext(), getString(R.string.problem_adding) + failedIds.size() + getString(R.string.contacts_space), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_conection), Toast.LENGTH_SHORT).show();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsGroupListAddActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			List<Integer> ids = new Vector<Integer>();
			List<Integer> idsRemove = new Vector<Integer>();
			synchronized (matrixCursor) {
			for (int i = 0; i < checkedStates.size(); i++) {
				// Only rows whose tick differs from originalStates are considered; the tick
				// decides whether the row is added or removed.
				if ((!(checkedStates.get(i)).equals(originalStates.get(i)))) {
					if ((Boolean) checkedStates.get(i)) {
						matrixCursor.moveToPosition(i);
						String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
						if (idWeb != null && !idWeb.equals("0")) {
							try {
								ids.add(Integer.parseInt(idWeb));
							} catch (NumberFormatException e) {
								return false;
							}
						} else {
							failedIds.add(i);
						}
					} else {
						matrixCursor.moveToPosition(i);
						String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
						if (idWeb != null && !idWeb.equals("0")) {
							try {
								idsRemove.add(Integer.parseInt(idWeb));
							} catch (NumberFormatException e) {
								return false;
							}
						} else {
							failedIds.add(i);
						}
					}
				}
			}
			
			}
			// Returns false when no changed row has a usable id, so nothing is sent in that case.
			if (ids.size() > 0 || idsRemove.size() > 0) {
				if (ids.size() > 0) {
					GroupsHelper.addContactsToGroup(getBaseContext(), group, ids, true);
				}
				if (idsRemove.size() > 0) {
					GroupsHelper.deleteContactsGroup(getBaseContext(), group, idsRemove, true);
				}
				return true;
			}
			return false;
		}

		
	}
	
	/**
	 * Deletes every ticked contact that has a web id, both locally and through the bound
	 * XMPPService. The activity always finishes afterwards.
	 */
	public class DeleteContactsTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progressDialog;
		Integer deletedCount;
		
		List<Integer> invalidIds = new Vector<Integer>();

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is tested first because deletedCount is still null when doInBackground
			// returned false before assigning it.
			if (result && deletedCount > 0) {
				String message = getString(R.string.nnn_contacts_deleted).replace("NNN", deletedCount.toString());
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
			progressDialog.cancel();
			super.onPostExecute(result);
			// Finishes even when deletion failed or nothing was deleted.
			finish();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsGroupListAddActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			List<Integer> ids = new Vector<Integer>();
			synchronized (matrixCursor) {
			for (int i = 0; i < checkedStates.size(); i++) {
				if (((Boolean) checkedStates.get(i))) {
					matrixCursor.moveToPosition(i);
					String idWeb = matrixCursor.getString(matrixCursor.getColumnIndex("idWeb"));
					if (idWeb != null && !idWeb.equals("0")) {
						try {
							ids.add(Integer.parseInt(idWeb));
						} catch (NumberFormatException e) {
							return false;
						}
					} else {
						// Rows without a usable idWeb are recorded here but not reported.
						invalidIds.add(i);
					}
				}
			}
			}
			// Checked after collecting ids. While the service is unbound, nothing is deleted and
			// the result is false.
			if (xmppService == null) return false;
			deletedCount = 0;
			if (ids.size() > 0) {
				for (Integer id : ids) {
					// Each contact's card is loaded by its web id, deleted locally, then passed to
					// borrarContacto on the service.
					LxCard card = Globals.getDbManager(getBaseContext()).getContactWeb(String.valueOf(id));
					card.deleteLocal(getBaseContext());
					xmppService.services.borrarContacto(card);
					deletedCount++;
				}
			}

			return true;
		}
	}
	
	/**
	 * Fills xmppService on bind and clears it on disconnect; DeleteContactsTask reads the field.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppService = ((XMPPService.LocalBinder)service).getService();
		}
	};

	XMPPService xmppService;

	/**
	 * Loads a stored contact picture off the UI thread. The weak references keep the task from
	 * holding list row views alive.
	 */
	class ContactPictureTask extends AsyncTask {
		private final WeakReference<ImageView> placeholderRef;
		private final WeakReference<ImageView> pictureRef;
		private String contactId;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPicture((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showPicture((Bitmap) result);
		}

		public ContactPictureTask(ImageView pictureView, ImageView placeholderView) {
			pictureRef = new WeakReference<ImageView>(pictureView);
			placeholderRef = new WeakReference<ImageView>(placeholderView);
		}

		protected Bitmap loadPicture(String... params) {
			contactId = params[0];
			// The picture is stored under "contact" plus the contact id, and 50 is passed through
			// to StorageHelper.getPicture unchanged.
			return StorageHelper.getPicture(getBaseContext(), "contact" + contactId, 50, StorageHelper.MODE.INTERNAL);
		}
		protected void showPicture(Bitmap bitmap) {
			// A cancelled task shows a null bitmap, clearing the image.
			if (isCancelled())
				bitmap = null;
			ImageView pictureView = pictureRef.get();
			ImageView placeholderView = placeholderRef.get();
			// Only when the picture view is still alive does it take the bitmap and become
			// visible, while the placeholder view is hidden.
			if (pictureView != null) {
				pictureView.setImageBitmap(bitmap);
				pictureView.setVisibility(View.VISIBLE);
				placeholderView.setVisibility(View.INVISIBLE);
            }
		}
	}

}
