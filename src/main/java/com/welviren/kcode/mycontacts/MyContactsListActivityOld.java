/*
 * Shows the locally stored contacts as an alphabetical list with one header row per initial
 * letter, filters them by the search box, and opens, creates or deletes contacts. Each resume and
 * each search keystroke reloads names from dbHelper. applyFilter then copies the matching rows
 * into filteredCursor and builds a new MyAlphabetizedAdapter. Because header rows are interleaved,
 * list positions differ from cursor rows, and click, context-menu and getView code convert between
 * them as position - sectionOffsets(section) - 1. PictureLoader tasks fill contact pictures in the
 * background. Deletion needs the XMPPService bound in onResume.
 */
package com.welviren.kcode.mycontacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.ButtonsBar;
import com.welviren.kcode.widgets.MainBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MyContactsListActivityOld extends KylookBaseActivity {
	
	MyAlphabetizedAdapter adapter;
	ListView listView;
	/**
	 * Holds the rows currently shown. It is also the lock object taken by applyFilter, getView,
	 * openContact and deleteContact.
	 */
	MatrixCursor filteredCursor;
	Cursor contactsCursor;
	EditText searchBox;
	SQLiteHelper dbHelper;
	/**
	 * Non-null only while the service is connected; onServiceDisconnected resets it to null.
	 */
	XMPPService xmppService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycontacts_list);
		
		dbHelper = Globals.getDbManager(getBaseContext());
		
		setupBars();
		
		searchBox = (EditText) findViewById(R.id.txtSearch);
		// Every text change reruns the query and the filter and installs a brand-new adapter.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onResumeFromBackground(); 
			}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		
		
		listView = (ListView) this.findViewById(R.id.myListView);
		listView.setFastScrollEnabled(true);
		// The position passed here counts header rows; openContact converts it to a cursor row.
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				openContact(position);
			}
		});
		registerForContextMenu(listView);
	}
	
	private void onResumeFromBackground() {
		// A fresh cursor is needed each time because applyFilter reads it to the end and closes
		// it.
		contactsCursor = dbHelper.getContactsNames("name", "");
		applyFilter();
	}
	
	private void applyFilter() {
		// These columns are the ones that getView, openContact and deleteContact read back by
		// name.
		filteredCursor = new MatrixCursor(new String[]{"_id","name","secondName","image"});
		
		// The filter is trimmed and lower-cased. An empty filter keeps every row; otherwise a row
		// is kept on a case-insensitive substring match in name or secondName, so "an" keeps both
		// "Ana" and "Juan".
		String filterText = searchBox.getText().toString().trim().toLowerCase();
		
		synchronized (filteredCursor) {
			// The cursor is walked once from its start and then closed, so it cannot be filtered a
			// second time.
			while(contactsCursor.moveToNext()) {
				if(filterText.equals("") || contactsCursor.getString(contactsCursor.getColumnIndex("name")).toLowerCase().indexOf(filterText) != -1 || contactsCursor.getString(contactsCursor.getColumnIndex("secondName")).toLowerCase().indexOf(filterText) != -1) {
					Object[] rowData = new Object[] {
				    	contactsCursor.getInt(contactsCursor.getColumnIndex("_id")),
				    	contactsCursor.getString(contactsCursor.getColumnIndex("name")),
				    	contactsCursor.getString(contactsCursor.getColumnIndex("secondName")),
				    	contactsCursor.getInt(contactsCursor.getColumnIndex("image"))
				    };
				    filteredCursor.addRow(rowData);
				}
			}
			contactsCursor.close();
		}
		
		// The indexer inside the adapter works on filteredCursor's "name" column, so rows must
		// already be in name order for the sections to be contiguous.
		adapter = new MyAlphabetizedAdapter(getApplicationContext(), R.layout.list_line, filteredCursor, new String[] { "name", "_id", "secondName", "image"}, new int[] {R.id.editText});
		listView.setAdapter(adapter);
	}
	
	/**
	 * Caches child views per row; header rows fill only textView.
	 */
	public static class ViewHolder {
		TextView textView;
		ImageView picture;
		ImageView editImage;
	}
	public class MyAlphabetizedAdapter extends SimpleCursorAdapter implements SectionIndexer
	{
		/**
		 * Maps the filtered cursor's rows to sections of "#ABCDEFGHIJKLMNOPQRSTUVWXYZ", where the
		 * section number is the index in that string.
		 */
		private AlphabetIndexer indexer;
		/**
		 * Section number to its ordinal among the sections present, which is also the number of
		 * header rows before that section's header.
		 */
		private Map<Integer, Integer> sectionOffsets;
		/**
		 * Section numbers that have at least one contact, in ascending order.
		 */
		private int[] sectionStarts;
		/**
		 * Despite the name, after construction each value is the list position of that section's
		 * header row.
		 */
		private Map<Integer, Integer> sectionEnds;
	 
		public MyAlphabetizedAdapter(Context context, int layout, Cursor c,String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("name"), alphabet);
			sectionEnds = new TreeMap<Integer, Integer>();
			sectionOffsets = new HashMap<Integer, Integer>();
			
			// Walking backwards leaves each section mapped to its first cursor row. For Ana,
			// Alberto, Carlos at rows 0–2 the map becomes {1:0, 3:2}.
			for (int i = super.getCount() - 1; i >= 0; i--) {
				sectionEnds.put(indexer.getSectionForPosition(i), i);
			}
			int i = 0;
			sectionStarts = new int[sectionEnds.keySet().size()];
			for (Integer sectionIndex : sectionEnds.keySet()) {
				sectionOffsets.put(sectionIndex, i);
				sectionStarts[i] = sectionIndex;
				++i;
			}

			// Adding the ordinal turns the first row into the header position. The example gives
			// {1:0, 3:3}, so the list reads header A, Ana, Alberto, header C, Carlos.
			for (Integer sectionIndex : sectionEnds.keySet()) {
				sectionEnds.put(sectionIndex,sectionEnds.get(sectionIndex) + sectionOffsets.get(sectionIndex));
			}
			
		}
	 
		@Override
		public int getCount() {
	        // With no contacts there are no sections, so no header rows are counted either.
	        if (super.getCount() != 0) {
	            return super.getCount() + sectionStarts.length;
	        } else {
	            return 0;
	        }
	    }
		
		@Override
	    public Object getItem(int position) {
			if (getItemViewType(position) == 0) {
		        // Subtracting the headers before and including this one gives the cursor row:
		        // position 4 (Carlos) is in section 3 with offset 1, so 4-1-1=2.
		        return super.getItem(position - sectionOffsets.get(getSectionForPosition(position)) - 1);
			}
			else {
				return null;
			}
	    }
		
		@Override
		public int getPositionForSection(int section)
		{
			if (sectionOffsets.containsKey(section)) {
				// The indexer returns the section's first cursor row, and adding the offset gives
				// its header position: for C, 2+1=3.
				return indexer.getPositionForSection(section) + sectionOffsets.get(section);
			}
			else {
			    //No such section in this cursor - find next
			    int ix = 0;
			    int cnt = sectionStarts.length;
			    // For a letter with no contacts, the next present section is used. In the example,
			    // B (2) jumps to C's header at 3, while a section past the last one returns
			    // getCount().
			    while (ix < cnt && section > sectionStarts[ix]) {
			    	ix++;
			    }
	
			    if (ix == cnt) {
			        return getCount();
			    } else {
			        return indexer.getPositionForSection(sectionStarts[ix]) + sectionOffsets.get(sectionStarts[ix]);
			    }
			}
		}
	 
		@Override
		public int getSectionForPosition(int position)
		{
		    int ix = 0;
		    int cnt = sectionStarts.length;
		    // Counts the headers at or before this position and returns the last of them. Position
		    // 4 passes headers 0 and 3, giving sectionStarts[1]=3. Position must be at least 0.
		    while (ix < cnt && position >= sectionEnds.get(sectionStarts[ix])) {
		    	ix++;
		    }
	
		    
		    return sectionStarts[ix - 1];
		}
	 
		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}
	 
		 @Override
	    public int getItemViewType(int position) {
			// A row is a header exactly when it sits at its own section's header position.
			int sectionPos = getPositionForSection(getSectionForPosition(position));
			if (position == sectionPos) {
				return 1;
			}
			else {
				return 0;
			}
	    }
		 @Override
	    public int getViewTypeCount() {
	        return 2;
	    }
		 
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }
	 
	    @Override
	    public boolean isEnabled(int position) {
	        // Header rows cannot be clicked.
	        return (getItemViewType(position) != 1);
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
	        ViewHolder holder;
			int type = getItemViewType(position);
			if (type == 1) {
		        if (convertView == null)
		        {
		            view = getLayoutInflater().inflate(R.layout.list_header, parent, false);
		 
		            holder = new ViewHolder();
		            holder.textView = (TextView) view.findViewById(R.id.textView1);
		 
		            view.setTag(holder);
		        } else {
		            view = convertView;
		            holder = (ViewHolder)view.getTag();
		        }
				
		        // The section number indexes the alphabet's section array directly, so 3 shows
		        // "C".
		        holder.textView.setText((String) getSections()[getSectionForPosition(position)]);
			}
			else {
		        if (convertView == null)
		        {
		            view = getLayoutInflater().inflate(R.layout.list_line, parent, false);
		 
		            holder = new ViewHolder();
		            holder.textView = (TextView) view.findViewById(R.id.editText);
		            holder.editImage = (ImageView) view.findViewById(R.id.imageEdit);
		            holder.picture = (ImageView) view.findViewById(R.id.image);
		 
		            view.setTag(holder);
		        } else {
		            view = convertView;
		            holder = (ViewHolder)view.getTag();
		        }
				
				int filteredCursorPos = 0;
				String contactId = null;
				int hasImage = 0;
				
				synchronized (filteredCursor) {
					// Same header-offset conversion as getItem.
					filteredCursorPos = position - sectionOffsets.get(getSectionForPosition(position)) - 1;
					
					filteredCursor.moveToPosition(filteredCursorPos);

					contactId = filteredCursor.getString(filteredCursor.getColumnIndex("_id"));
					hasImage = filteredCursor.getInt(filteredCursor.getColumnIndex("image"));

					holder.textView.setText(filteredCursor.getString(filteredCursor.getColumnIndex("name")));
				}

				ImageView imageEdit = holder.editImage;
				ImageView imageMain = holder.picture;

				// The row is reset before the new contact is shown, because a recycled view may
				// still show the previous contact's picture or be waiting on its loader.
				imageEdit.setVisibility(View.INVISIBLE);
				imageMain.setVisibility(View.VISIBLE);

				// Cancels the loader started for whatever contact this recycled view showed
				// before.
				if (imageEdit.getTag() instanceof PictureLoader) {
					((PictureLoader) imageEdit.getTag()).cancel(false);
				}
				imageEdit.setTag(null);
				if (hasImage == 1) {
					// The loaded picture goes into the imageEdit view, and imageMain is the
					// placeholder it hides.
					PictureLoader loader = new PictureLoader(imageEdit, imageMain);
					imageEdit.setTag(loader);
					loader.execute(contactId);
				}
			}
	        return view;
	    }
	}
	
	class PictureLoader extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Weak references let recycled or destroyed rows be collected while the load runs; if the
		 * view is gone the result is dropped.
		 */
		private final WeakReference<ImageView> imageView;
		private final WeakReference<ImageView> placeholderView;
		private String contactId;
		public PictureLoader(ImageView image, ImageView placeholder) {
			imageView = new WeakReference<ImageView>(image);
			placeholderView = new WeakReference<ImageView>(placeholder);
		}
		
		@Override
	    protected Bitmap doInBackground(String... params) {
			return loadPicture(params);
	    }
		
	    @Override
	    protected void onPostExecute(Bitmap image) {
	    	showPicture(image);
	    }
	    
	    protected Bitmap loadPicture( String... params) {
	    	contactId = params[0];
	    	// Pictures are stored under the key "contact" followed by the contact id.
	    	return StorageHelper.getPicture(getBaseContext(), "contact" + contactId, 50, StorageHelper.MODE.INTERNAL);
	    }
	    
	    protected void showPicture( Bitmap bitmap) {
	    	// A cancelled task shows nothing instead of a picture for the wrong row.
	    	if (isCancelled()) {
	    		bitmap = null;
	        }

	    	ImageView placeholder = placeholderView.get();
	        ImageView image = imageView.get();

	        if (image != null) {
	            image.setImageBitmap(bitmap);
	            image.setVisibility(View.VISIBLE);
	            placeholder.setVisibility(View.INVISIBLE);
	        }
	    }
	}

	private void setupBars() {
		Resources res = getResources();

		MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.addButton(res.getDrawable(R.drawable.btn_bar_profile), new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		// The main bar's single button has an empty click handler; only its selected state is set.
		mainBar.setSelectedButton(0);
				
		ButtonsBar btnsBar = (ButtonsBar) findViewById(R.id.btnsBar);
		btnsBar.addLeftButton("Back", res.getDrawable(R.drawable.button_back), new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btnsBar.addRightButton("Add", res.getDrawable(R.drawable.button_ok), new View.OnClickListener() {
			public void onClick(View v) {
				createContact();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent service = new Intent(MyContactsListActivityOld.this, XMPPService.class);
		// Binding on every resume is paired with the unbind in onPause.
		MyContactsListActivityOld.this.bindService(service, connection, Context.BIND_AUTO_CREATE);
		
		// Clears the contact shared through Globals, then reloads so edits made on other screens
		// appear.
		Globals.mCard = null;
		onResumeFromBackground();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.unbindService(connection);
	}
	
    private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName service, IBinder xmppBinder) {
			MyContactsListActivityOld.this.xmppService = ((XMPPService.LocalBinder)xmppBinder).getService(); 
		}

		@Override
		public void onServiceDisconnected(ComponentName service) {
			MyContactsListActivityOld.this.xmppService = null;
		}
    };
	  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 and 1 are the ones onContextItemSelected tests for.
		menu.add(0, 0, 0, "Ver contacto");
		menu.add(0, 1, 1, "Delete");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// Converts the list position to a cursor row for deleteContact. Opening instead passes the
		// raw position, because openContact converts it itself.
		long pos = info.position - adapter.sectionOffsets.get(adapter.getSectionForPosition(info.position)) - 1; 
		if (item.getItemId() == 1) {
			deleteContact((int) pos);
		} else if (item.getItemId() == 0){
			openContact(info.position);
		}
		return true;
	}
	
	private void createContact() {
		// The edit screen is started with a new blank card in Globals.mCard and the editing flag
		// cleared.
		Globals.editando = false;
		Globals.mCard = new LxCard();
		
		Intent contact = new Intent(getBaseContext(), MyContactsContactEditActivity.class);
		startActivity(contact);
	}
	
	private void openContact(int position) {
		Globals.editando = true;
		Intent contact = new Intent(getBaseContext(), MyContactContactActivity.class);
		synchronized (filteredCursor) {
			filteredCursor.moveToPosition(position - adapter.sectionOffsets.get(adapter.getSectionForPosition(position)) - 1);
			// The contact's database _id is passed under the "pos" extra, not its list position.
			contact.putExtra("pos", filteredCursor.getInt(filteredCursor.getColumnIndex("_id")));
		}
		startActivity(contact);
	}

	private void deleteContact(int position) {
		synchronized (filteredCursor) {
			// The ContactsManager class lock is held together with the cursor lock while the
			// contact is removed locally and through the XMPP service. xmppService must be bound
			// at this point.
			synchronized (ContactsManager.class) {
				filteredCursor.moveToPosition(position);
				
				LxCard oldContact = dbHelper.getContact(filteredCursor.getInt(filteredCursor.getColumnIndex("_id")));
				oldContact.deleteLocal(getBaseContext());
				xmppService.services.borrarContacto(oldContact);
			}
		}
		
		// Reloads the list so the deleted row disappears.
		onResumeFromBackground();
	}
}
