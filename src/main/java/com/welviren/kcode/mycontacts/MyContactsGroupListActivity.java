/*
 * Shows the contacts of one group, or of contacts without a group when Globals.mGroup is null, as
 * an alphabetized list with letter header rows, and offers group-wide actions. On each resume it
 * binds XMPPService and loads the group: while Globals.groupsUpdateTs is 0 the query runs in
 * DownloadContactGroupTask, otherwise it runs directly, and buildAdapter copies the rows into
 * contactsCursor sorted by a lowercase name key. MyAlphabetizedAdapter interleaves one header per
 * present letter, so each contact's list position must be turned back into a cursor row, by
 * subtracting its section ordinal plus one, before contactsCursor is read. Editing, deleting and
 * member removal run as AsyncTasks that show a progress dialog and report with toasts, and
 * deleting the group or its contacts finishes the activity.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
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
import com.welviren.kcode.exceptions.ConnectionException;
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

public class MyContactsGroupListActivity extends KylookBaseActivity {
	/**
	 * Null means the unassigned-contacts view; it hides the options menu and the remove-from-group
	 * context entry, and is passed as is to GroupsHelper.
	 */
	GroupClass currentGroup = null;

	FrameLayout emptyFrame;
	ImageButton addButton;
	
	/**
	 * Raw result of GroupsHelper.getContactsGroup; buildAdapter reads it to its end and closes it.
	 */
	Cursor groupCursor;
	/**
	 * Sorted copy of the group rows with an extra "order" key column; it backs the adapter, and
	 * its cursor position is shared state, so the moveToPosition-then-read blocks lock on it.
	 */
	MatrixCursor contactsCursor;

	ListView listView;
	MyAlphabetizedAdapter adapter;
	TextView groupNameView;
	TextView countView;
	
	boolean active = true;	

	/**
	 * Shared by the empty-state add button and the top bar button, so both open the screen for
	 * adding contacts.
	 */
	View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MyContactsGroupListActivity.this,
					MyContactsGroupListAddActivity.class));
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.mycontacts_group_list);

		listView = (ListView) findViewById(R.id.myListView);

		groupNameView = (TextView) findViewById(R.id.txtNameGroup);
		countView = (TextView) findViewById(R.id.txtCountGroup);
		// The group arrives through Globals.mGroup rather than the intent; null selects the
		// unassigned view with a fixed title.
		if (Globals.mGroup == null) {
			currentGroup = null;
			groupNameView.setText(R.string.unasigned);
		} else {
			currentGroup = Globals.mGroup;
			groupNameView.setText(currentGroup.getName());
		}

		setupButtons();

		// The position here counts header rows; openContact ignores header taps and maps the rest
		// to a cursor row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int posn,
					long id) {
				openContact(posn);
			}

		});

		// Register contextual menu for contacts and content
		registerForContextMenu(listView);
	}

	@Override
	public void onResume() {
		super.onResume();
                isWindowFocused = true;

		// Intent for XMPPService
		Intent intentService = new Intent(this, XMPPService.class);
		// Bound on every resume and unbound in onPause so the two calls stay paired; xmppService
		// stays null until onServiceConnected runs, which DeleteContactsTask checks.
		bindService(intentService, connection, Context.BIND_AUTO_CREATE);

		// Reloading here refreshes the list after returning from the contact, edit or add screens.
		loadGroups();
	}

	@Override
	protected void onPause(){
		super.onPause();
		unbindService(connection);
	}
        
    /**
     * Sets isWindowFocused and clears Globals.isAppWentToBg before finishing; the back button and
     * DeleteGroupTask leave through here, while DeleteContactsTask calls finish() directly.
     */
    public void finish2(){
        isWindowFocused = true;
        Globals.isAppWentToBg = false;
        this.finish();
    }
		
	// Contact synchronized list manager
	public class MyAlphabetizedAdapter extends SimpleCursorAdapter implements
			SectionIndexer {
		/**
		 * Maps cursor rows to sections using the "order" column and the alphabet AlphabetUtils
		 * holds when the adapter is built; the maps below add one header row per section that has
		 * contacts.
		 */
		private AlphabetIndexer indexer;
		/**
		 * Section index to list position of its header once the constructor finishes; before its
		 * last loop it holds the first cursor row of each section.
		 */
		private Map<Integer, Integer> sectionStartPositions;
		/**
		 * Indexer section indices that have at least one row, in ascending order; its length is
		 * the number of header rows.
		 */
		private int[] sectionIds;
		/**
		 * Section index to its ordinal in sectionIds, which equals the number of headers above
		 * that section; subtracting it plus one turns a list position into a cursor row.
		 */
		private Map<Integer, Integer> sectionIndexMap;

		public MyAlphabetizedAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("order"),
					AlphabetUtils.getAlphabetOrdered());
			sectionStartPositions = new TreeMap<Integer, Integer>();
			sectionIndexMap = new HashMap<Integer, Integer>();

			// Walking backwards lets the smallest row of each section overwrite larger ones,
			// leaving each section's first cursor row.
			int pos = super.getCount() - 1;
			while (pos >= 0) {
				sectionStartPositions.put(indexer.getSectionForPosition(pos),
						pos);
				--pos;
			}

			pos = 0;
			// The TreeMap iterates keys in ascending order, so ordinals follow letter order.
			sectionIds = new int[sectionStartPositions.keySet().size()];
			for (Integer i : sectionStartPositions.keySet()) {
				sectionIndexMap.put(i, pos);
				sectionIds[pos] = i;
				++pos;
			}

			// Each section moves down by one header per earlier section. Example: rows amy, anna,
			// bob, dan in sections a, b, d start at rows 0, 2 and 3 and get ordinals 0, 1 and 2,
			// so headers land at list positions 0, 3 and 5 and dan ends up at 6.
			for (Integer i : sectionStartPositions.keySet())
				sectionStartPositions.put(i,
						sectionStartPositions.get(i) + sectionIndexMap.get(i));
		}

		@Override
		public int getCount() {
			// One extra row per present section; 4 contacts under 3 letters give 7. An empty
			// cursor gives 0, with no headers.
			return (super.getCount() != 0) ? (super.getCount() + sectionIds.length)
					: 0;
		}

		@Override
		public Object getItem(int position) {
			// Headers return null; in the example above position 4 is in section b with ordinal 1,
			// so cursor row 4 - 1 - 1 = 2, bob.
			return (getItemViewType(position) == 0) ? super
					.getItem(position
							- sectionIndexMap.get(getSectionForPosition(position))
							- 1) : null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// A section with no contacts resolves to the header of the next present section, or to
			// getCount(), past the end, when no later one exists.
			if (!sectionIndexMap.containsKey(sectionIndex)) {
				int pos = 0;
				int maxLength = sectionIds.length;
				while (pos < maxLength && sectionIndex > sectionIds[pos])
					++pos;
				if (pos == maxLength)
					return getCount();
				else
					return indexer.getPositionForSection(sectionIds[pos])
							+ sectionIndexMap.get(sectionIds[pos]);
			} else {
				// The indexer returns the section's first cursor row and the ordinal adds the
				// headers above it, so b gives 2 + 1 = 3.
				return indexer.getPositionForSection(sectionIndex)
						+ sectionIndexMap.get(sectionIndex);
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			// Scans headers in order until one lies past the position and returns the section of
			// the last header at or before it; position 4 passes headers 0 and 3, stops at 5, and
			// gives b.
			int pos = 0;
			int maxLength = sectionIds.length;
			while (pos < maxLength
					&& position >= sectionStartPositions.get(sectionIds[pos]))
				++pos;
			if (pos < 1)
				return sectionIds[0];
			else
				return sectionIds[pos - 1];

		}

		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}

		@Override
		public int getItemViewType(int position) {
			// A position is a header exactly when it equals the header position of its own
			// section.
			return (position == getPositionForSection(getSectionForPosition(position))) ? 1
					: 0;
		}

		// Create the view for each line (simulating temporary letter elements
		// in the list). Assign data to each line.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The label is taken from getSections() by indexer section index, which is what
			// sectionIds holds.
			if (getItemViewType(position) == 1) {
				View v = getLayoutInflater().inflate(R.layout.list_header,
						parent, false);
				((TextView) v.findViewById(R.id.textView1))
						.setText(((String) getSections()[getSectionForPosition(position)]));
				return v;
			}

			View row = getLayoutInflater().inflate(R.layout.list_line, parent,
					false);

			ViewHolder holder;

			holder = new ViewHolder();
			holder.nameView = (TextView) row.findViewById(R.id.editText);
			holder.editImage = (ImageView) row.findViewById(R.id.imageEdit);
			holder.photoView = (ImageView) row.findViewById(R.id.image);

			String id, name;
			int image;

			// Same lock as openContact, editContact and deleteFromGroup, since moving the shared
			// cursor and reading from it must not interleave.
			synchronized (contactsCursor) {
				contactsCursor
						.moveToPosition(position
								- sectionIndexMap
										.get(getSectionForPosition(position))
								- 1);

				id = contactsCursor.getString(contactsCursor
						.getColumnIndex("_id"));
				image = contactsCursor.getInt(contactsCursor
						.getColumnIndex("image"));

				String name1 = contactsCursor.getString(contactsCursor
						.getColumnIndex("name")) + " ";
				// A blank first name leaves only the second name; otherwise both are joined with a
				// space, and the family name is then put after or before them by the order
				// preference.
				if (name1.trim().equals(""))
					name = contactsCursor.getString(contactsCursor
							.getColumnIndex("secondName"));
				else
					name = name1
							+ contactsCursor.getString(contactsCursor
									.getColumnIndex("secondName"));
				String familyName = contactsCursor.getString(contactsCursor
						.getColumnIndex("familyName"));

				// Preference 0 gives "Ana Maria Ruiz"; any other value gives "Ruiz, Ana Maria", or
				// just "Ana Maria" when there is no family name.
				if (PreferencesHelper.getOrderName(getBaseContext()) == 0)
					holder.nameView.setText(name + " " + familyName);
				else if (familyName == null || familyName.trim().equals(""))
					holder.nameView.setText(name);
				else
					holder.nameView.setText(familyName + ", " + name);
			} // synchronized (contactsCursor)

			ImageView theImageEdit = holder.editImage;
			ImageView theImagePhoto = holder.photoView;

			theImageEdit.setVisibility(View.INVISIBLE);
			theImagePhoto.setVisibility(View.VISIBLE);

			// Contact with associated image
			if (image == 1) {
				// The stored picture is read on a worker thread; rows whose image is not 1 get the
				// camera-off drawable in both views instead.
				LoadPhotoTask task = new LoadPhotoTask(theImageEdit,
						theImagePhoto);
				task.execute(new String[] { id });
			} else {	// Default images
				theImageEdit.setImageResource(R.drawable.btn_mydata_camera_off);
				theImagePhoto
						.setImageResource(R.drawable.btn_mydata_camera_off);

				theImageEdit.setVisibility(View.INVISIBLE);
				theImagePhoto.setVisibility(View.VISIBLE);
			}

			return row;
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 for contact rows and type 1 for headers, matching getItemViewType.
			return 2;
		}

	}

	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs; in the
	 * unassigned view no menu appears.
	 */
	public void showOptionsMenu(View view) {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The unassigned view has no group to edit or delete, so returning false shows no menu.
		if (currentGroup != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_edit_delete_group, menu);
		} else
			return false;

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_edit:
			showEditDialog();
			break;
		case R.id.btn_delete:
			confirmDeleteGroup();
			break;
		case R.id.btn_sms:
			sendSms();
			break;
		case R.id.btn_email:
			sendEmail();
			break;
		case R.id.btn_delete_contacts:
			// The count in the confirmation covers all rows, including contacts without a web id,
			// which DeleteContactsTask skips.
			int lista = 0;

			lista = contactsCursor.getCount();

			// OK sits in the negative button slot and Cancel in the positive one; the handlers,
			// not the slots, decide what each does.
			if (lista > 0)
				new AlertDialog.Builder(this)
						.setTitle(R.string.delete)
						.setMessage(
								getString(R.string.delete_selected_contacts)
										.replace("NNN", String.valueOf(lista)))
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										deleteContacts();
									}
								})
						.setPositiveButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).create().show();

			break;
		default:
			return false;
		}

		return true;
	}

	private void sendSms() {
		List<String> phones = new ArrayList<String>();
		// Rows whose idWeb is null or "0" are skipped; for the rest the stored card is loaded and
		// its first phone number, spaces removed, is kept.
		for (int i = 0; i < contactsCursor.getCount(); i++) {
			contactsCursor.moveToPosition(i);
			String id = contactsCursor
					.getString(contactsCursor.getColumnIndex("idWeb"));
			if (id != null && !id.equals("0")) {
				try {
					LxCard card = Globals.getDbManager(getBaseContext())
							.getContactWeb(id);
					if (card.getPhones().size() > 0)
						phones.add(((PhoneClass) card.getPhones().get(0))
								.getValue().replaceAll(" ", ""));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}

		// Numbers are joined with ", " into one sms: URI, such as sms:555123, 555987, so the
		// messaging app opens with all recipients and an empty body.
		if (phones.size() > 0) {
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			StringBuilder smsto = new StringBuilder("");
			for (int i = 0; i < phones.size(); i++) {
				if (!smsto.toString().isEmpty())
					smsto.append(", ");
				smsto.append(phones.get(i));
			}
			String uri = "sms:" + smsto.toString();
			sendIntent.putExtra("sms_body", "");
			sendIntent.setData(Uri.parse(uri));
			startActivity(sendIntent);
		} else {
			// With no number found, a toast is shown and nothing else happens.
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast,
					(ViewGroup) findViewById(R.id.custom_toast_layout_id));

			Utils.customToast(getBaseContext(),
					getString(R.string.no_phone_contacts), Toast.LENGTH_SHORT,
					layout);
		}
	}

	private void sendEmail() {
		List<String> emails = new ArrayList<String>();
		// Same filtering as sendSms, keeping each card's first email address.
		for (int i = 0; i < contactsCursor.getCount(); i++) {
			contactsCursor.moveToPosition(i);
			String id = contactsCursor
					.getString(contactsCursor.getColumnIndex("idWeb"));
			if (id != null && !id.equals("0")) {
				try {
					LxCard card = Globals.getDbManager(getBaseContext())
							.getContactWeb(id);
					if (card.getEmails().size() > 0)
						emails.add(((EmailClass) card.getEmails().get(0))
								.getValue().replaceAll(" ", ""));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (emails.size() > 0) {
			// Addresses are joined with commas and split again into the String[] that EXTRA_EMAIL
			// expects; a@x and b@y give two entries.
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("message/rfc822");
			StringBuilder emailsTo = new StringBuilder("");
			for (int i = 0; i < emails.size(); i++) {
				if (!emailsTo.toString().isEmpty())
					emailsTo.append(",");
				emailsTo.append(emails.get(i));
			}
			sendIntent.putExtra(Intent.EXTRA_EMAIL, emailsTo.toString()
					.split(","));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			startActivity(sendIntent);
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast,
					(ViewGroup) findViewById(R.id.custom_toast_layout_id));

			Utils.customToast(getBaseContext(),
					getString(R.string.no_email_contacts), Toast.LENGTH_SHORT,
					layout);
		}
	}

	/**
	 * Runs in the background and finishes the activity when done.
	 */
	private void deleteContacts() {
		new DeleteContactsTask().execute();
	}

	private void updateEmptyView() {
		// listView.getCount() includes header rows and is 0 while no adapter is set, as during the
		// first download.
		if (listView.getCount() == 0)
			emptyFrame.setVisibility(FrameLayout.VISIBLE);
		else
			emptyFrame.setVisibility(FrameLayout.GONE);
	}

	Button largeTextButton;

	/**
	 * Back leaves through finish2, the edit button is hidden, and the large text button becomes an
	 * icon-only add button.
	 */
	private void setupButtons() {
		Resources localResources = getResources();

		MainBarEdit mainBar = (MainBarEdit) findViewById(R.id.mainBar);

		ImageButton backBtn = (ImageButton) findViewById(R.id.editBarBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish2();
			}
		});

		// edit btn
		ImageButton editBtn = (ImageButton) findViewById(R.id.editBarEdit);
		editBtn.setVisibility(View.GONE);

		emptyFrame = (FrameLayout) findViewById(R.id.noContactsFrame);

		addButton = (ImageButton) this.findViewById(R.id.noContactsAddButton);
		addButton.setOnClickListener(addClickListener);

		largeTextButton = (Button) findViewById(R.id.btnLargeText);
		Drawable topLeftDrawable = localResources
				.getDrawable(R.drawable.kylook_add_to_group_24dp);
		largeTextButton.setCompoundDrawablesWithIntrinsicBounds(
				topLeftDrawable, null, null, null);
		// Empty text and zero padding leave only the icon.
		largeTextButton.setText("");
		largeTextButton.setCompoundDrawablePadding(0);
		largeTextButton.setOnClickListener(addClickListener);
		largeTextButton.setVisibility(View.VISIBLE);

	}

	private void loadGroups() {
		// The timestamp is set before the task starts, so later resumes take the local branch even
		// while the first download is still running.
		if (Globals.groupsUpdateTs == 0) {
			// never loaded before, download the group
			Globals.groupsUpdateTs = System.currentTimeMillis();
			new DownloadContactGroupTask().execute();
		} else {
			// Watch out the check about groupsUpdateTs in the next line
			groupCursor = GroupsHelper.getContactsGroup(getBaseContext(),
					currentGroup, (Globals.groupsUpdateTs == 0));

			// In this branch the timestamp is nonzero, so the last argument above is false. A null
			// cursor leaves any earlier adapter in place.
			if (groupCursor != null)
				buildAdapter();
		}

		// Runs right away in both branches; after a download, DownloadContactGroupTask calls it
		// again once rows exist.
		updateEmptyView();
	}

	private void buildAdapter() {
		// The adapter's AlphabetIndexer reads AlphabetUtils.getAlphabetOrdered() in its
		// constructor, so this reset and the addToAlphabet calls below must come before the
		// adapter is created.
		AlphabetUtils.resetAlphabet();

		contactsCursor = new MatrixCursor(new String[] { "_id", "name",
				"secondName", "familyName", "image", "idWeb", "order" });
		List<Object[]> data = new ArrayList<Object[]>();
		
		// groupCursor is consumed to its end and closed here, so each build needs a fresh query.
		synchronized(contactsCursor) {
			while (groupCursor.moveToNext()) {
				String name0 = groupCursor.getString(groupCursor
						.getColumnIndex("name"));
				String name1 = groupCursor.getString(groupCursor
						.getColumnIndex("secondName"));
				String name2 = groupCursor.getString(groupCursor
						.getColumnIndex("familyName"));
				// The sort key joins the trimmed, lowercased parts with no separator, in display
				// order: name, secondName, familyName for preference 0, familyName first
				// otherwise; Ana, Maria, Ruiz gives anamariaruiz or ruizanamaria.
				String name = "";
				if (PreferencesHelper.getOrderName(getBaseContext()) == 0) {
					if (!TextUtils.isEmpty(name0))
						name += name0.trim().toLowerCase();
					if (!TextUtils.isEmpty(name1))
						name += name1.trim().toLowerCase();
					if (!TextUtils.isEmpty(name2))
						name += name2.trim().toLowerCase();
				} else {
					if (!TextUtils.isEmpty(name2))
						name += name2.trim().toLowerCase();
					if (!TextUtils.isEmpty(name0))
						name += name0.trim().toLowerCase();
					if (!TextUtils.isEmpty(name1))
						name += name1.trim().toLowerCase();
				}
				// A row with no name parts adds no letter to the alphabet.
				if (!TextUtils.isEmpty(name))
					AlphabetUtils.addToAlphabet(name.charAt(0));

				Object[] row = {
						groupCursor.getInt(groupCursor.getColumnIndex("_id")),
						groupCursor.getString(groupCursor.getColumnIndex("name")),
						groupCursor.getString(groupCursor.getColumnIndex("secondName")),
						groupCursor.getString(groupCursor.getColumnIndex("familyName")),
						groupCursor.getInt(groupCursor.getColumnIndex("image")),
						groupCursor.getString(groupCursor.getColumnIndex("idWeb")),
						name };
				data.add(row);
			}
			groupCursor.close();
		} // synchronized (contactsCursor)

		final Collator collator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "á" and "a" compare equal.
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(data, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return compareRows(a, b);
			}

			public int compareRows(Object[] a, Object[] b) {
				String s1 = (String) a[6];
				String s2 = (String) b[6];
				return collator.compare(s1.trim(), s2.trim());
			}
		});

		for (Object[] cell : data) {
			contactsCursor.addRow(cell);
		}

		// The row arrays must follow the MatrixCursor column order; getView is overridden, so the
		// from/to mapping does not fill the rows.
		adapter = new MyAlphabetizedAdapter(getApplicationContext(),
				R.layout.list_line, contactsCursor, new String[] { "_id",
						"name", "secondName", "familyName", "image", "idWeb",
						"order" }, new int[] { R.id.editText });
		listView.setAdapter(adapter);
		// The count shows contacts only, without header rows.
		countView.setText("(" + String.valueOf(contactsCursor.getCount()) + ")");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// add the menu entry, with the group id the entry id and the entry
		// order
		menu.add(0, 0, 0, getString(R.string.view_contact));
		menu.add(0, 1, 1, getString(R.string.editar_contacto));
		// Item ids 0, 1 and 2 are matched in onContextItemSelected; removal is offered only for a
		// real group.
		if (currentGroup != null)
			menu.add(0, 2, 2, R.string.remove_from_group);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		// Header rows hold no contact.
		if (adapter.getItemViewType(info.position) == 1)
			return true;

		// Converts the list position to a cursor row for deleteFromGroup; edit and open take the
		// list position and convert it themselves.
		long id = info.position
				- adapter.sectionIndexMap
						.get(adapter.getSectionForPosition(info.position)) - 1;

		// declare the selectedMenu and perform action with the position
		if (item.getItemId() == 2) {
			deleteFromGroup((int) id);
		} else if (item.getItemId() == 1) {
			editContact(info.position);
		} else if (item.getItemId() == 0) {
			openContact(info.position);
		}
		return true;
	}

	/**
	 * Header rows are skipped; Globals.pos keeps the list position, and the extra "pos" carries
	 * the contact's _id.
	 */
	private void openContact(int posi) {
		// Header rows hold no contact.
		if (adapter.getItemViewType(posi) == 1)
			return;
		Globals.editando = true;
		Intent i = new Intent(getBaseContext(),
				MyContactContactActivity.class);

		synchronized (contactsCursor) {
			contactsCursor
					.moveToPosition(posi
							- adapter.sectionIndexMap.get(adapter
									.getSectionForPosition(posi)) - 1);

			try {
				Globals.pos = posi;

				i.putExtra("pos", contactsCursor.getInt(contactsCursor
						.getColumnIndex("_id")));
				startActivity(i);
			} catch (Exception e) {
				// If reading the row fails, this activity is started again instead.
				e.printStackTrace();
				startActivity(new Intent(getBaseContext(),
						MyContactsGroupListActivity.class));
			}
		} // synchronized (contactsCursor)
	}

	/**
	 * Loads the full card into Globals.mCard under the cursor lock; the edit screen starts after
	 * the lock is released.
	 */
	private void editContact(int posi) {
		Globals.editando = true;
		Intent i = new Intent(getBaseContext(),
				MyContactsContactEditActivity.class);
		synchronized (contactsCursor) {
			contactsCursor.moveToPosition(posi
					- adapter.sectionIndexMap.get(adapter
							.getSectionForPosition(posi)) - 1);
			Globals.pos = posi;
			Globals.mCard = Globals.getDbManager(getBaseContext())
					.getContact(contactsCursor.getInt(contactsCursor
							.getColumnIndex("_id")));
		}
		startActivity(i);
	}

	/**
	 * Takes a cursor row, not a list position. Only a numeric idWeb can be removed; null, empty or
	 * non-numeric values show the not-synchronized toast and return false.
	 */
	private boolean deleteFromGroup(int position) {
		synchronized (contactsCursor) {
			contactsCursor.moveToPosition(position);

			String idString = contactsCursor.getString(contactsCursor
					.getColumnIndex("idWeb"));
			if (idString != null && !idString.equals("")) {
				try {
					int id = Integer.parseInt(idString);

					// Removal runs in the background, and the list reloads when it succeeds.
					new DeleteContactGroupTask().execute(Integer.valueOf(id));

					return true;
				} catch (NumberFormatException ex) {
					Toast.makeText(getBaseContext(),
							getString(R.string.this_contact_is_not_synchronized),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.this_contact_is_not_synchronized),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} // synchronized (contactsCursor)
	}

	/**
	 * Edits a clone, so currentGroup keeps its old name until updateGroup reports success.
	 */
	private void showEditDialog() {
		LayoutInflater li = LayoutInflater.from(getBaseContext());
		View promptView = li.inflate(R.layout.alertbox_add_group, null);
		final EditText editGroup = (EditText) promptView
				.findViewById(R.id.editGroup);
		editGroup.setText(currentGroup.getName());
		editGroup.setSelection(editGroup.getText().length());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.edit_group)).setView(promptView)
				.setNegativeButton(getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String newName = editGroup.getText().toString()
										.trim();
								// A blank name does nothing; the dialog still closes, because
								// AlertDialog buttons dismiss it after their handler.
								if (newName.equals(""))
									return;

								GroupClass newGroup, oldGroup = currentGroup;
								try {
									newGroup = (GroupClass) oldGroup.clone();
								} catch (CloneNotSupportedException e) {
									dialog.cancel();
									return;
								}

								newGroup.setName(newName);

								new UpdateGroupTask().execute(oldGroup,
										newGroup);
							}
						})
				.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		final AlertDialog dialog = alertDialogBuilder.create();
		// Forces the soft keyboard open when the text field gains focus.
		editGroup.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
	}

	private void confirmDeleteGroup() {
		// Captured so the task deletes the group shown when the dialog opened.
		final GroupClass group = currentGroup;

		new AlertDialog.Builder(this)
				.setTitle(R.string.deleting_group)
				.setMessage(R.string.are_you_sure_you_want_to_delete_this_group_)
				.setCancelable(false)

				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								new DeleteGroupTask().execute(group);
							}
						})
				.setPositiveButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create().show();

	}

	private boolean updateGroup(GroupClass oldGroup, GroupClass newGroup) {
        // Runs on the worker thread of UpdateGroupTask; the new name is copied onto the old
        // object, which is currentGroup, only on success, so onPostExecute shows the right title.
        boolean status = GroupsHelper.updateGroup(getBaseContext(), newGroup, true);

        if (status)
            oldGroup.setName(newGroup.getName());

        return status;
	}

	/**
	 * Returns false only on ConnectionException; unchecked exceptions pass through.
	 */
	private boolean deleteGroup(GroupClass group) {
		try {
			GroupsHelper.deleteGroup(getBaseContext(), group, true);
			// Activity will terminate in onPostExecute, at the last position.
		} catch (ConnectionException e) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes the shown contacts that have a web id, locally and through XMPPService, then
	 * finishes the activity whatever the outcome.
	 */
	public class DeleteContactsTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		Integer deletedCount;
		/**
		 * Collects cursor rows whose idWeb is null or "0"; these are not deleted.
		 */
		List<Integer> blankPositions = new Vector<Integer>();

		@Override
		protected void onCancelled() {
			progress.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is tested first, so deletedCount, still null when doInBackground returns
			// early, is never unboxed.
			if (result && (deletedCount > 0)) {
				String mgs = getString(R.string.nnn_contacts_deleted).replace(
						"NNN", deletedCount.toString());
				Toast.makeText(getBaseContext(), mgs, Toast.LENGTH_SHORT).show();
			}
			progress.cancel();
			super.onPostExecute(result);
			finish();
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(MyContactsGroupListActivity.this);
			progress.setTitle(getString(R.string.loading));
			progress.setMessage(getString(R.string.loading));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<Integer> ids = new Vector<Integer>();
			int id;
			for (int i = 0; i < contactsCursor.getCount(); i++) {
				contactsCursor.moveToPosition(i);
				String idString = contactsCursor.getString(contactsCursor
						.getColumnIndex("idWeb"));
				// One non-numeric idWeb aborts the task before anything is deleted.
				if (idString != null && !idString.equals("0")) {
					try {
						id = Integer.parseInt(idString);
						ids.add(id);
					} catch (NumberFormatException ex) {
						return false;
					}
				} else
					blankPositions.add(i);
			}

			// Without a bound service nothing is deleted and false is returned.
			if (xmppService == null) return false;
			deletedCount = 0;

			if (ids.size() > 0) {
				for (Integer i : ids) {
					// Each card is removed from local storage first and then through the service;
					// deletedCount counts one per contact.
					LxCard card = Globals.getDbManager(getBaseContext())
							.getContactWeb(String.valueOf(i));
                    card.deleteLocal(getBaseContext());
                    xmppService.services.borrarContacto(card);
                    
					deletedCount++;
				}
			} // if (ids.size() > 0)

			return true;
		}

	}

	/**
	 * Performs the load while the timestamp is 0; groupCursor is written on the worker thread and
	 * read back on the UI thread in onPostExecute.
	 */
	public class DownloadContactGroupTask extends
			AsyncTask<Integer, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onCancelled() {
			progress.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.cancel();
			// The same steps loadGroups runs directly on later loads.
			if (groupCursor != null)
				buildAdapter();
			updateEmptyView();
			super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(MyContactsGroupListActivity.this);
			progress.setTitle(getString(R.string.loading));
			progress.setMessage(getString(R.string.loading));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			groupCursor = GroupsHelper.getContactsGroup(
					MyContactsGroupListActivity.this, currentGroup,
                    true);
			return true;
		}

	}

	/**
	 * Removes one contact, given by its numeric web id, from currentGroup.
	 */
	public class DeleteContactGroupTask extends
			AsyncTask<Integer, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onCancelled() {
			progress.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.contact_deleted_from_group_successfully),
						Toast.LENGTH_SHORT).show();
				// Reloads through the local branch of loadGroups, since the timestamp is already
				// set.
				loadGroups();
			} else
				Toast.makeText(getBaseContext(),
						getString(R.string.problem_conection),
						Toast.LENGTH_SHORT).show();

			progress.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(MyContactsGroupListActivity.this);
			progress.setTitle(getString(R.string.loading));
			progress.setMessage(getString(R.string.loading));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// GroupsHelper.deleteContactsGroup takes a Vector, so the single id is wrapped in one.
			Vector<Integer> vector = new Vector<Integer>();
			vector.add(params[0]);
			return GroupsHelper.deleteContactsGroup(
					MyContactsGroupListActivity.this, currentGroup, vector,
					true);
		}

	}

	/**
	 * Params are the old group and its renamed clone, in that order, as showEditDialog passes
	 * them.
	 */
	public class UpdateGroupTask extends
            AsyncTask<Object, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onCancelled() {
			progress.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				// currentGroup is the old group object, which updateGroup renamed on success.
				groupNameView.setText(currentGroup.getName());
				Toast.makeText(
						getBaseContext(),
						getString(R.string.group_refreshed_successfully),
						Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getBaseContext(),
						getString(R.string.problem_refreshing_group),
						Toast.LENGTH_SHORT).show();

			progress.cancel();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(MyContactsGroupListActivity.this,
					getString(R.string.refreshing_group),
					getString(R.string.refreshing_group), true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return updateGroup((GroupClass) params[0], (GroupClass) params[1]);
		}

	}

	/**
	 * The activity finishes after the toast whether the deletion succeeded or not.
	 */
	public class DeleteGroupTask extends AsyncTask<Object, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onCancelled() {
			progress.cancel();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(getBaseContext(),
						getString(R.string.group_deleted_successfully),
						Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getBaseContext(),
						getString(R.string.problem_deleting_group),
						Toast.LENGTH_SHORT).show();

			progress.cancel();
			super.onPostExecute(result);
			finish2();
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(MyContactsGroupListActivity.this,
					getString(R.string.deleting_group),
					getString(R.string.deleting_group), true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Activity will terminate in onPostExecute, at the last position.
			return deleteGroup((GroupClass) params[0]);
		}

	}

	/**
	 * Holds one row's views; getView creates a new holder on each call.
	 */
	public static class ViewHolder {
		TextView nameView;
		ImageView editImage;
		ImageView photoView;
	}

	/**
	 * Loads a contact's stored picture by _id on a worker thread and sets it on a row image
	 * through weak references, which do not keep the views alive. The first constructor argument
	 * gets the bitmap and is shown, and the second is hidden.
	 */
	class LoadPhotoTask extends AsyncTask {
		private String contactId;
		private final WeakReference<ImageView> photoRef;
		private final WeakReference<ImageView> editRef;

		public LoadPhotoTask(ImageView photoView, ImageView editView) {
			photoRef = new WeakReference<ImageView>(photoView);
			editRef = new WeakReference<ImageView>(editView);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPhoto((String[]) params);
		}

		// Load photo contact in synchronized list
		protected Bitmap loadPhoto(String... params) {
			contactId = params[0];
			// The picture is looked up in internal storage under "contact" plus the _id, such as
			// contact42, with a size argument of 50.
			return StorageHelper.getPicture(getBaseContext(), "contact"
					+ contactId, 50, StorageHelper.MODE.INTERNAL);
		}

		@Override
		protected void onPostExecute(Object result) {
			showPhoto((Bitmap) result);
		}

		protected void showPhoto(Bitmap result) {
			// A cancelled task clears the image instead of setting it.
			if (isCancelled()) {
				result = null;
			}

			ImageView editView = editRef.get();
			ImageView photoView = photoRef.get();

			// Skips the update when the view has already been garbage collected.
			if (photoView != null) {
				photoView.setImageBitmap(result);
				photoView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Set and cleared by the connection below, so it is null while unbound.
	 */
	XMPPService xmppService;
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			XMPPService.LocalBinder b = (XMPPService.LocalBinder) binder;
			xmppService = b.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			xmppService = null;
		}
	};	
	
}
