/*
 * Shows the stored contacts as an alphabetized, sectioned list with a search box, per-contact
 * actions and bulk actions. loadContacts requeries the database into Globals.contactNamesCursor
 * when the filter or state calls for it. onResumeFromBackground then copies the rows into
 * Globals.myCursor, sorted by a collation key, and wraps that cursor in MyAlphabetizedAdapter,
 * which adds a header row before each initial. Taps and long presses pass list positions that are
 * mapped back to cursor rows by subtracting the headers above them, under a lock on
 * Globals.myCursor, because drawing rows moves the same cursor. The list view, cursors, last
 * filter and last opened position live in Globals so a later instance can reuse them. While
 * resumed, the screen keeps an XMPP service bound and a 10-second reload timer running, and
 * onPause releases both.
 */
package com.welviren.kcode.mycontacts;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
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
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBar;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.MenuBaseAdapter;
import com.skydoves.powermenu.OnMenuItemClickListener;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the state of one screen instance; most list data lives in Globals, and listLoaded makes
 * the first loadContacts of each instance query even when the filter is unchanged.
 */
public class MyContactsListActivity extends KylookBaseActivity {
	
	// Servicio XMPP enlazado mientras la activity esta visible
	XMPPService xmppService;
	
	// Parametros de busqueda
	EditText searchBox;
	/**
	 * Adapter over Globals.myCursor, replaced on every rebuild and taken over from the previous
	 * list view in onCreate when one is still registered. The click handlers read its header
	 * offsets, so it must belong to the cursor currently in Globals.myCursor.
	 */
	MyAlphabetizedAdapter adapter;
	/**
	 * Database helper taken from Globals in onCreate; used for the name query and for loading
	 * single contacts.
	 */
	SQLiteHelper dbHelper;

	Button addButton;
	ImageButton editButton;
	ImageButton clearButton;
	TextView counterView;
	/**
	 * Periodic reload timer, created in onResume and cancelled in onPause; a cancelled Timer
	 * cannot schedule again, so each resume makes a new one.
	 */
	private Timer refreshTimer;

	/**
	 * False until this instance has built its adapter once, which forces loadContacts to query
	 * even when the filter and the global cursor are unchanged.
	 */
	private boolean listLoaded = false;

	/**
	 * Handles the overflow menu built in setupMainBar. Positions follow the order in which its
	 * five items are added there (add, sort order, add to group, delete, messages) and repeat the
	 * cases of onOptionsItemSelected, so both must change together.
	 */
	private OnMenuItemClickListener<IconPowerMenuItem> powerMenuListener = new OnMenuItemClickListener<IconPowerMenuItem>() {
		@Override public void onItemClick(int position, IconPowerMenuItem item) {
			selectItem(position, item);
		}

		public void selectItem(int position, IconPowerMenuItem item) {
			switch (position) {
				case 0:
					openNewContact();
					break;
				case 1:
					// Toggles the stored order between 0 (given name first) and 1 (family name
					// first), then forces a requery so the sort keys and section headers are
					// rebuilt.
					if (PreferencesHelper.getOrderName(getBaseContext()) == 0) {
						PreferencesHelper.setOrderName(getBaseContext(), 1);
					} else {
						PreferencesHelper.setOrderName(getBaseContext(), 0);
					}
					loadContacts(true);
					break;
				case 2:
					// With no groups yet, the create-group dialog opens first; because the origin
					// is not "contact", the group task then continues to the add-to-group screen.
					if (GroupsHelper.getGroups(getBaseContext(), false).isEmpty()) {
						showCreateGroupDialog("contacts");
					} else {
						openAddToGroup();
					}
					break;
				case 3:
					openDeleteContacts();
					break;
				case 4:
					openMessageContacts();
					break;
				default: break;
			}
			// The menu is dismissed after any choice, including positions with no action.
			powerMenu.dismiss();
		}
	};
	CustomPowerMenu powerMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.mycontacts_list);

		dbHelper = Globals.getDbManager(getBaseContext());

		//Cargar barra principal
		setupMainBar();

		// Boton para limpiar el campo de filtro de busqueda
		clearButton = (ImageButton) findViewById(R.id.btnClear);
		// Setting empty text also fires the watcher below, which schedules another reload after
		// its delay; this handler reloads at once so the full list appears without waiting.
		clearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchBox.setText("");
				loadContacts(true);
			}
		});
		// Hidden until the search box has text; the watcher toggles it on each edit.
		clearButton.setVisibility(View.GONE);

		// Campo de texto para el filtro de busqueda
		searchBox = (EditText) findViewById(R.id.txtSearch);
		// Debounces filtering: each edit cancels the pending timer and starts a new one, so the
		// list is requeried only after 1.5 seconds without typing. Timer threads cannot touch
		// views, so the reload goes through runOnUiThread.
		searchBox.addTextChangedListener(new TextWatcher() {

			private final long delay = 1500; // 1.5 seconds
			private Timer timer = new Timer();

			@Override
			public void afterTextChanged(final Editable s) {
				// A cancelled Timer rejects new tasks, so a fresh one replaces it on every edit.
				timer.cancel();
				timer = new Timer();
				if (!searchBox.getText().toString().isEmpty()) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(
										new Runnable() {
									@Override
									public void run() {
										// filtrar listado
										loadContacts(true);
									}
								}
										);
							}
						},
						delay
						);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		});

		// Contador de numero de contactos existentes en la lista
		counterView = (TextView) findViewById(R.id.txtCounter2);
		// Starts empty; it is filled with the row count when the list is built.
		counterView.setVisibility(View.VISIBLE);
		counterView.setText("");

		// Boton para añadir un nuevo contacto
		addButton = (Button) findViewById(R.id.btnAdd);
		// Hidden; new contacts are opened from the overflow and options menus.
		addButton.setVisibility(View.GONE);
		
		// The list view is shared through Globals. On the first instance, this screen's list is
		// registered and given click handlers, and its adapter is set later by
		// onResumeFromBackground. When an earlier instance's list is still registered, its adapter
		// and row count move onto this screen's list, so content shows before the next load.
		if (Globals.myListView == null) {
			Globals.myListView = (ListView) findViewById(R.id.myListView);
			
			Globals.myListView.setFastScrollEnabled(true);
			// Taps pass the list position, which counts header rows; openContactView maps it back
			// to a cursor row.
			Globals.myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// abrir contacto
					openContactView(arg2);
				}
			}
					);
			// A long press opens the per-contact action dialog; returning true consumes the event
			// so no tap follows.
			Globals.myListView
			.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0,
						View arg1, int arg2, long arg3) {

					openCustomContextMenu(arg2);

					return true;
				}

			}
					);
		} else {
			// reutilizar el adaptador existente en la nueva lista
			ListView myListView = (ListView) findViewById(R.id.myListView);
			adapter = (MyAlphabetizedAdapter) Globals.myListView.getAdapter();	
			
			myListView.setAdapter(adapter);
	
			//Mostrar el número de contactos encontrados
			Integer contactsSize = Globals.myCursor.getCount();
			counterView.setText(contactsSize.toString());
	
			myListView.setFastScrollEnabled(true);
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0,
						View arg1,int arg2,
						long arg3) {
	
					// abrir contacto
					openContactView(arg2);
				}
			}
					);
			myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0,
						View arg1,
						int arg2,
						long arg3) {
					openCustomContextMenu(arg2);
					return true;
				}
	
			});
	
			// From here on this screen's list is the shared one, so later loads set their adapters
			// on it, and onDestroy of the older instance leaves it registered.
			Globals.myListView = myListView;
		}

	} // endOncreate

	/**
	 * Builds the SQL filter from the search text, then requeries and rebuilds the list only when
	 * needed. Example: typing "O'Neil " yields "o''neil": trimmed, lowercased, and with the quote
	 * doubled so it can sit inside a quoted SQL literal.
	 */
	private void loadContacts(Boolean obligatoryRefresh) {

    	String urlScape = "";
		if (searchBox!=null && searchBox.getText()!=null){
			String cadenaBusqueda = searchBox.getText().toString().trim().toLowerCase();
			cadenaBusqueda = cadenaBusqueda == null? "" : cadenaBusqueda;
			urlScape = cadenaBusqueda.replaceAll("'", "''");
		}

		// Requeries only when the filter changed, a refresh is forced, there is no result
		// cursor or this instance has not loaded yet. The 10-second timer passes false, so
		// otherwise it does nothing.
		if (Globals.lastSearch.equals(urlScape) == false || obligatoryRefresh || Globals.contactNamesCursor == null || !listLoaded) {
    		// The old result cursor is closed before it is replaced; the rebuild reads the new one
    		// from its start.
    		if (Globals.contactNamesCursor != null) {
    			Globals.contactNamesCursor.close();
    		}
    		
	        // Modes 0 and 1 pass different concatenated name expressions to getContactsNames, with
	        // the parts in the same order as the sort key built in onResumeFromBackground.
	        int orderName = PreferencesHelper.getOrderName(getBaseContext());
	        if (orderName == 0)
	        	Globals.contactNamesCursor = dbHelper.getContactsNames("LOWER(trim(\"name\")) || LOWER(trim(\"secondName\")) || LOWER(trim(\"familyName\"))", urlScape);
	        else  
	        	Globals.contactNamesCursor = dbHelper.getContactsNames("LOWER(trim(\"familyName\")) || LOWER(trim(\"name\")) || LOWER(trim(\"secondName\"))", urlScape);
	        
	        // Remembered so that a later call with the same filter can skip the query.
	        Globals.lastSearch = urlScape;

	        // Rebuilds the display cursor and adapter from the new result. The loop there advances
	        // the result cursor to its end, so it is called only right after a fresh query.
	        onResumeFromBackground();
	        listLoaded = true;
        } 
	}
	
	/**
	 * Copies each queried row into a sorted MatrixCursor with a collation key in the "order"
	 * column. It registers the initial of each key with AlphabetUtils for the section index, then
	 * builds a new MyAlphabetizedAdapter and restores the last opened position.
	 */
	private void onResumeFromBackground(){
		// Starts from an empty alphabet; alfaHash records the initials already added in this pass,
		// so each one is added once.
		AlphabetUtils.resetAlphabet();
		ArrayList<Character> alfaHash = new ArrayList<>();

		Long startSetList = System.currentTimeMillis();

		// Cursor para Contactos
		Globals.myCursor = new MatrixCursor(new String[] { BaseColumns._ID, "name", "secondName", "familyName", "image", "order" });
		List<Object[]> listContactos = new ArrayList<>();

		// Obtener Cadena de Busqueda
		String cadenaBusqueda = searchBox.getText().toString().trim().toLowerCase();
		
		// Añadir a la lista de contactos
		Long startPrepareList = System.currentTimeMillis();
		int mode = PreferencesHelper.getOrderName(getBaseContext());
		synchronized (Globals.myCursor) {
			while (Globals.contactNamesCursor.moveToNext()) {
			// A logout seen mid-loop closes the source cursor and ends the activity, and the loop
			// stops there.
			if (Globals.isLogout) {
				Globals.contactNamesCursor.close();
				finish2();
				break;
			}

			String kylookId = Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("kylookId"));
			if (kylookId!=null && TextUtils.isEmpty(kylookId)) {
			}
			String name = Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("name"));
			String secondName = Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("secondName"));
			String lastName = Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("familyName"));
			
			// Sort key example: name "Ana", empty second name and family name "Ruiz" give
			// "anaruiz" in mode 0 and "ruizana" in mode 1.
			String key = "";

			if (mode == 0) {
				key = (name + secondName + lastName).trim().toLowerCase();
			} else {
				key = (lastName + name + secondName).trim().toLowerCase();
			}

			// Keys that start with anything other than an ASCII letter or '?' get a '#' prefix,
			// which groups them under one section: "3m shop" becomes "#3m shop", and "ávila" also
			// fails the pattern and becomes "#ávila".
			if (!key.isEmpty()) {
				String subKey = Character.toString(key.charAt(0));
				if (!subKey.matches("[A-Za-z?]")) {
					key = "#" + key;
				}
					
					Character charKey = key.charAt(0);

					if (!alfaHash.contains(charKey)) {
						AlphabetUtils.addToAlphabet(charKey);
						alfaHash.add(charKey);
					}
				}
				// Each row is kept, including rows with an empty key, which add no initial. The
				// array follows the MatrixCursor columns, with the key last as "order".
				listContactos.add(new Object[] {
						Globals.contactNamesCursor.getInt(Globals.contactNamesCursor.getColumnIndex(BaseColumns._ID)),
						name,
						Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("secondName")),
						Globals.contactNamesCursor.getString(Globals.contactNamesCursor.getColumnIndex("familyName")),
						Globals.contactNamesCursor.getInt(Globals.contactNamesCursor.getColumnIndex("image")),
						key
				});
			}
		}
		// Also catches a logout that was flagged after the last row was read.
		if (Globals.isLogout) {
			finish2();
		}
		Long endPrepareList = System.currentTimeMillis();
		Long timePrepare = endPrepareList - startPrepareList;

		Log.d("Kylook/ContactsManager", "PREPARE AUXLIST CONTACTS=" + listContactos.size() + " IN "
				+ timePrepare + " ms");

		// The counter shows contact rows only; the adapter adds the headers later.
		counterView.setText(String.valueOf(listContactos.size()));

		// Ordenar lista de contactos
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        
        Collections.sort(listContactos, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return compareRows(o1, o2);
            }
            // compares the sort keys (last column) of each row
            public int compareRows(Object[] row1, Object[] row2) {
                // Reads index 5, the "order" key, which is a string for every row because the key
                // is always built.
                String name1;
                String name2;
         
                name1 = (String)row1[5];
                name2 = (String)row2[5];
                name1 = name1.trim();
                name2 = name2.trim();
        
                return collator.compare(name1, name2);
            }
        });

		Long startProcessCursor = System.currentTimeMillis();			

		// Rows are added in sorted order; AlphabetIndexer needs a cursor sorted on the indexed
		// column because it searches it by position.
		for (Object[] row : listContactos) {
			Globals.myCursor.addRow(row);
		}
        
     // Array de columnas a rellenar con los datos
		String[] columns = new String[] {
				"name",
				BaseColumns._ID,
				"secondName",
				"familyName",
				"image",
				"order"
		};
		// Anyadir datos a la lista de contactos
		adapter = new MyAlphabetizedAdapter(
				getApplicationContext(),
				R.layout.list_line,
				Globals.myCursor,
				columns,
				new int[] { R.id.editText }
				);

		// Asignar adaptador al listview
		Globals.myListView.setAdapter(adapter);

		Long stopProcessCursor2 = System.currentTimeMillis();
		Long timeProcessCursor2 = stopProcessCursor2 - startProcessCursor;

		Log.d("Kylook/ContactsManager", "CREATE ADAPTER "+ " IN " + timeProcessCursor2 + " ms");

		// Restores the position recorded when a contact was last opened; it is skipped when the
		// list has shrunk below that position, e.g. after a narrower filter.
		if (Globals.pos < adapter.getCount()) {
			Globals.myListView.setSelection(Globals.pos);
		}

		Long stopSetList = System.currentTimeMillis();
		Long toTal = stopSetList - startSetList;
		Log.d("Kylook/ContactsManager", "TIEMPO DE CARGA TOTAL PARA LA LISTA = " + toTal);
		
	}
	
	/**
	 * Sets the focus flag of the base activity and clears the shared background flag, then
	 * finishes; used when leaving for the groups screen and on logout.
	 */
	public void finish2() {
		isWindowFocused = true;
		Globals.isAppWentToBg = false;
		finish();
	}
	
	/**
	 * Adds three main-bar buttons, of which only the second acts: it closes this screen and opens
	 * the groups screen. The first is hidden right after it is added. Also turns the edit-bar
	 * button into the trigger for the overflow menu.
	 */
	private void setupMainBar() {
		// Cargar iconos de la barra principal
	    final Resources stb = this.getResources();
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.addButton(stb.getDrawable(R.drawable.btn_bar_contact), 
				new View.OnClickListener() {

					public void onClick(View v) {
					}
				});
		mainBar.hideShowButton(0, false);
	    
		mainBar.addButton(stb.getDrawable(R.drawable.btn_bar_group), new View.OnClickListener() {

			public void onClick(View v) {
				isWindowFocused = true;
				// This screen finishes before the groups screen starts, so it is not left on the
				// back stack under it.
				finish2();
				Utils.goActivity(MyContactsListActivity.this, MyContactsGroupsActivity.class);
				mainBar.setSelectedButton(0);
				isWindowFocused = true;
			}
		});
		
		mainBar.addButton(stb.getDrawable(R.drawable.btn_bar_contact), new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
		mainBar.setSelectedButton(3);
		
		// Cargar iconos de la barra de edicion
		editButton = (ImageButton) findViewById(R.id.editBarEdit);
		editButton.setImageResource(R.drawable.background_transparent);
		editButton.setBackgroundResource(R.drawable.baseline_more_vert_white_36);
		editButton.setVisibility(View.VISIBLE);

		editButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The menu is rebuilt on every tap so the sort item offers the order not in use:
				// with mode 0 it offers sorting by surname, otherwise by name.
				final Resources sepm = getResources();
				IconPowerMenuItem orderItem = new IconPowerMenuItem(
						sepm.getDrawable(R.drawable.baseline_sort_by_alpha_black_36dp),
						getString(R.string.sort_by_name));
				if (PreferencesHelper.getOrderName(getBaseContext()) == 0) {
					// order by name
					orderItem = new IconPowerMenuItem(
							sepm.getDrawable(R.drawable.baseline_sort_by_alpha_black_36dp),
							getString(R.string.sort_by_surname));
				}

				// Items are added in the order that powerMenuListener's positions expect.
				powerMenu = new CustomPowerMenu.Builder<>(getBaseContext(), new IconMenuAdapter())
						.addItem(new IconPowerMenuItem(
								sepm.getDrawable(R.drawable.kylook_add_contact_36dp),
								getString(R.string.add)))
						.addItem(orderItem)
						.addItem(new IconPowerMenuItem(
								sepm.getDrawable(R.drawable.kylook_add_group_36dp),
								getString(R.string.add_to_group)))
						.addItem(new IconPowerMenuItem(
								sepm.getDrawable(R.drawable.kylook_delete_contact_36dp),
								getString(R.string.delete)))
						.addItem(new IconPowerMenuItem(
								sepm.getDrawable(R.drawable.baseline_message_black_36dp),
								getString(R.string.messages)))
						.setOnMenuItemClickListener(powerMenuListener)
						.setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
						.setMenuRadius(0f)
						.setMenuShadow(10f)
						.setWidth(800)
						.build();

				final View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.power_menu, null);

				// Muestra el menu
				powerMenu.showAsDropDown(editButton, 0, 0);
			}
		});

		showBackButton();

	}
	
	
	@Override
	protected void onStop() {
		isWindowFocused = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared list view only if it is still this instance's; a newer instance that
		// took it over in onCreate keeps it.
		if (Globals.myListView == findViewById(R.id.myListView)) {
			Globals.myListView = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		//Seleccionar la pestaña de "contactos" en la barra inferior
		final MainBar mainBar = (MainBar) findViewById(R.id.mainBar);
		mainBar.setSelectedButton(2);

		// Bound here and unbound in onPause, so each bind has one matching unbind; deleteContact
		// reaches the server through this service once it is connected.
		Intent intent = new Intent(this, XMPPService.class);
		bindService(intent, xmppConnection, Context.BIND_AUTO_CREATE);
		// Reset card object
		Globals.mCard = null;
		loadContacts(false);

		// The first run starts at once and then repeats every 10 seconds; each run calls
		// loadContacts(false), which requeries only when its conditions hold.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						loadContacts(false);
					}
				});
			}
		}, 0, 10000); // Every 10 seconds

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the periodic reloads, then releases the binding made in onResume.
		refreshTimer.cancel();
		unbindService(xmppConnection);
	}
	
	// listener de conexion con el servicio XMPP
	private ServiceConnection xmppConnection = new ServiceConnection()  {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the local binder; xmppService stays null until this callback
			// runs.
			xmppService = ((XMPPService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;
		}

	};
	
	
	
	/* 
	 * UI FUNCTIONS
	 */
	// Open group selection dialog for a position
	private void showGroupsForPosition(int position) {
		synchronized (Globals.myCursor) {
			// Maps a list position to its cursor row by subtracting the headers before its section
			// and the section's own header. Example: with section a holding rows 0-1 and section c
			// holding row 2, list position 4 is in c, whose offset is 1, so the row is 4 - 1 - 1 =
			// 2.
			Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
			// Loads the full contact by the row's _ID before opening the group dialog.
			LxCard c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
			showGroupsDialog(c, false);
		}
	}
	
	// Open chooser to choose which kcode to share with the contact
	private void showKCodeChooser(final LxCard c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// One choice per stored kcode. The chosen kcode goes to the email chooser when the contact
		// has several addresses, and otherwise straight to shareCard with the first address;
		// callers offer this only for contacts with at least one email.
		List<String> kcodes = Globals.getDbManager(getBaseContext()).getKCodes();
		final CharSequence[] items = new CharSequence[kcodes.size()];
		
		for (int i = 0; i < kcodes.size(); i++){
			items[i] = kcodes.get(i);
		}

		builder.setItems(items,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				if (c.getEmails().size()>1) {
					showEmailChooser(items[item].toString(), c);
				} else {
					shareCard(items[item].toString(), c.getEmails().get(0).getValue(), c);
				}
			}
		}
				);

		builder.setTitle(R.string.choose_kcode_to_share);

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showEmailChooser(final String kcode, final LxCard c){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// get list of contact's emails
		List<String> emails = new ArrayList<>();
		// Lists the contact's addresses in the order getEmails returns them, so the chosen index
		// picks the same address back from items.
		for (EmailClass ec : c.getEmails()) {
			emails.add(ec.getValue());
		}
		final CharSequence[] items = new CharSequence[emails.size()];
		for (int i = 0; i < emails.size(); i++){
			items[i] = emails.get(i);
		}
		builder.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
						shareCard(kcode, items[item].toString(), c);
					}
				}
				);
		builder.setTitle(R.string.send_to_email);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void shareCard(String item, String email, final LxCard c) 
	{         
		// Builds a plain-text send intent whose body is assembled from four string resources
		// around the contact's display name and the chosen kcode, which appears twice. The address
		// goes in EXTRA_EMAIL, which takes an array, and a chooser lets the user pick the app.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_kcode_title));
		shareIntent.putExtra(Intent.EXTRA_TEXT, 
				getString(R.string.send_kcode_1) + c.getDisplayName() +  getString(R.string.send_kcode_2) + 
				item + 
				getString(R.string.send_kcode_3) + item + getString(R.string.send_kcode_4));
		String aEmailList[] = { email };
		shareIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing)));
	}
	
	// Creaeate new group
	private void showCreateGroupDialog(final String origin) {
		// The origin tells AddGroupTask where to continue: "contact" reopens the group dialog for
		// pendingCard, and any other value opens the add-to-group screen. The negative button is
		// labelled save and the positive one cancel.
		final View dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.alertbox_add_group, null);
		final EditText editGroup = (EditText) dialogView.findViewById(R.id.editGroup);
		
		new AlertDialog.Builder(this).setTitle(getString(R.string.create_group))
				.setView(dialogView)
				.setNegativeButton(
						getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String groupName = editGroup.getText().toString().trim();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                imm.hideSoftInputFromWindow(editGroup.getWindowToken(), 0);							
				                // A blank name closes the dialog without creating a group.
				                if (groupName.equals("")) {
					                dialog.cancel();
								} else {
					                new AddGroupTask().execute(groupName, origin);
				                }
							}
						})
				.setPositiveButton(
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// just close the android keyboard
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                imm.hideSoftInputFromWindow(editGroup.getWindowToken(), 0);							
								dialog.cancel();
							}
						}
				).create().show();
		// mostrar el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the name field; both buttons hide it again before closing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	// Save a group in the DB
	private boolean createGroup(String groupName) {
		GroupClass gc = new GroupClass();
		gc.setName(groupName);
		// Runs on AddGroupTask's background thread and returns the helper's success flag.
		return GroupsHelper.createGroup(getBaseContext(), gc, true);
	}

	// Async task used to create a group. Next step showGroupsDialog or openAddToGroup
	public class AddGroupTask extends AsyncTask<String, Void, Integer> {
		ProgressDialog dialog;
		
		@Override
		protected Integer doInBackground(String... params) {
			if (createGroup(params[0])) {
				if (params[1] == "contact" ) {
					return 1;
				} else {
					return 2;
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.cancel();
			if (result.equals(1)){
				showGroupsDialog(pendingCard, true);
			} else if (result.equals(2)) {
				openAddToGroup();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.problem_creating_group), Toast.LENGTH_SHORT).show();					
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MyContactsListActivity.this, getString(R.string.creating_group), getString(R.string.creating_group), true);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			dialog.cancel();
			super.onCancelled();
		}

	}
	
	/**
	 * Contact that is waiting for a group when showGroupsDialog found none; AddGroupTask reopens
	 * the dialog with it once the group exists.
	 */
	LxCard pendingCard;
	/**
	 * Current check state per group, in dialog order; on save it is compared with
	 * groupInitiallyChecked so only changed memberships are written.
	 */
	boolean[] groupChecked;
	boolean[] groupInitiallyChecked;
	// Show dialog to add contacts to group
	private void showGroupsDialog(LxCard c, Boolean force) {
		// Mostrar el conjunto de grupos en la que se puede añadir un contacto
		List<GroupClass> groups = GroupsHelper.getGroups(getBaseContext(), false);
		final CharSequence[] items = new CharSequence[groups.size()];
		groupChecked = new boolean[groups.size()];
		groupInitiallyChecked = new boolean[groups.size()];
		// With no groups, the contact is stored and a new group is asked for first. Otherwise each
		// group is marked when the contact's idWeb appears among that group's members.
		if (groups.isEmpty()){
			pendingCard = c;
			showCreateGroupDialog("contact");
		} else {
			int i = 0;
			for (GroupClass g : groups){
				Cursor cursor = GroupsHelper.getContactsGroup(getBaseContext(), g, false);
				boolean isMember = false;
				try {
					// The scan stops at the first matching idWeb; an error leaves the group
					// unchecked, and the cursor is closed either way.
					while (cursor != null && cursor.moveToNext()){
						if (c.getIdWeb().equals(cursor.getString(cursor.getColumnIndex("idWeb")))) {
							isMember = true;
							break;
						}
					}
				} catch (Exception ex) {
				    Log.e("Kylook/ContactsManager", "ERROR", ex);
				} finally {
					if (cursor != null){
						cursor.close();
					}
				}
				groupInitiallyChecked[i] = isMember;
				groupChecked[i] = isMember;
				items[i] = g.getName();
				i++;
			}
			
			// force is true only when the call comes from AddGroupTask after a group was created;
			// with exactly one group, that group is pre-checked so that saving adds the contact to
			// it.
			if (force && groupChecked.length == 1) {
				groupChecked[0] = true;
			}
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.add_to_group)
			.setMultiChoiceItems(items, groupChecked,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialogInterface, int position, boolean isChecked) {
							groupChecked[position] = isChecked;
			            }                     
			        })
			.setNegativeButton(
				getString(R.string.save),
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						// idWeb must parse as an integer; it is the single id sent to the group
						// helpers.
						int idWeb = Integer.parseInt(c.getIdWeb());
						final Vector<Integer> ids = new Vector<>();
						ids.add(idWeb);
						// Example: initial state [true, false] and current state [false, true]
						// start a delete task for group 0 and an add task for group 1; unchanged
						// groups start no task. Each task gets its group index as a parameter
						// because the anonymous class cannot read the changing loop variable.
						for (int i = 0; i < groupChecked.length; i++) {
							if (groupChecked[i] != groupInitiallyChecked[i]) {
									// borrar a contacto de grupo
								if (groupChecked[i] == false) {
						        	new AsyncTask<Integer, Void, Void>(){
						        		@Override
						        		protected Void doInBackground(Integer... params) {
						        			GroupsHelper.deleteContactsGroup(getBaseContext(), groups.get(params[0]), ids, true);
						        					return null;
						        				}
						        		}.execute(i);
									} else {
						        	new AsyncTask<Integer, Void, Void>(){
						        		@Override
						        		protected Void doInBackground(Integer... params) {
						        			GroupsHelper.addContactsToGroup(getBaseContext(), groups.get(params[0]), ids, true);
						        					return null;
						        				}
						        		}.execute(i);
								}
							}
			            }
			        	dialog.dismiss();
			        }
			    })
			.setPositiveButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
		        		dialog.dismiss();
			        }
			    })
			.create().show();
			
		}
	}
	
	// Open new contact activity 
	private void openNewContact(){
		// Marks create mode and hands an empty card to the edit screen through Globals.
		Globals.editando = false;
		Globals.mCard = new LxCard();
		Intent i = new Intent(getBaseContext(), MyContactsContactEditActivity.class);
		startActivity(i);									
	}
	
	/**
	 * Abrir el contacto en el activity "MyContactContactActivity" para verlo en detalle
	 */
	private void openContactView(int pos) {
		Globals.editando = true;
		Intent intent = new Intent(getBaseContext(), MyContactContactActivity.class);
			
		synchronized(Globals.myCursor) {
			Globals.myCursor.moveToPosition(pos - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(pos)) - 1);
			Globals.pos = pos;
			intent.putExtra("pos", Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
		}
		startActivity(intent);
	}

	// GO TO CONTACT EDIT / CREATE ACTIVITY
	private void openContactEdit(int pos) {
		// abrir la edición del contacto
		Globals.editando = true;
		// Loads the full card into Globals.mCard for the edit screen. If the row's contact no
		// longer exists, the screen is not opened and a reload is requested instead.
		Intent i = new Intent(getBaseContext(), MyContactsContactEditActivity.class);

		synchronized (Globals.myCursor) {
			Globals.myCursor.moveToPosition(pos - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(pos)) - 1);
			Globals.pos = pos;
			Globals.mCard = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
		}

		if (Globals.mCard != null) {
			startActivity(i);
		} else {
			// contacto no encontrado, refrescar la lista
			loadContacts(false);
		}
	}

	private void confirmDelete(final int position){
		// As in the other dialogs here, the negative button deletes and the positive one cancels;
		// the deletion itself runs in DeleteContactTask.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.delete_contact))
		.setMessage(getString(R.string.delete_this_contact))
		.setNegativeButton(
				getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// borrar la o el contacto seleccionado
						new DeleteContactTask(position).execute();
					}
				})
		.setPositiveButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
		.create().show();
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, deletes on a background thread, then
	 * dismisses the dialog and forces a requery so the list drops the row. Errors while dismissing
	 * or reloading are logged and ignored.
	 */
	public class DeleteContactTask extends AsyncTask<Void, Void, Void> {
		int contactPosition;
		ProgressDialog progressDialog;

		public DeleteContactTask(int contactPosition){
			this.contactPosition = contactPosition;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsListActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			deleteContact(contactPosition);
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			try{
				progressDialog.dismiss();
				loadContacts(true);
			} catch (Exception ex){
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}


	/**
	 * Runs on the background thread; the lock keeps getView from moving the shared cursor between
	 * the move and the _ID read. The contact is removed from local storage and then through the
	 * XMPP service's helper, so xmppService must already be connected.
	 */
	private void deleteContact(int pos){
		synchronized (Globals.myCursor) {
			Globals.myCursor.moveToPosition(pos - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(pos)) - 1);
			LxCard c = dbHelper.getContact(Integer.parseInt(Globals.myCursor.getString(Globals.myCursor.getColumnIndex(BaseColumns._ID))));
			if (c != null){
				c.deleteLocal(getBaseContext());
				xmppService.services.borrarContacto(c);
			}
		}
	}

	
	/*
	 * MENU Y PREFERENCIAS
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Crear la opcion para añadir un contacto
		menu.clear();
		// The menu is rebuilt each time it opens, so the label of item 1 names the order not in
		// use; ids 0 to 4 match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, getString(R.string.add));
		// Crear opcion de ordenar por apellido
		int focusCheck = PreferencesHelper.getOrderName(getBaseContext());
		if (focusCheck == 0) { 
			menu.add(0, 1, 1, getString(R.string.sort_by_surname));
		} else {
			menu.add(0, 1, 1, getString(R.string.sort_by_name));
		}	
		menu.add(0, 2, 2, R.string.add_to_group);
		menu.add(0, 3, 3, R.string.delete);
		menu.add(0, 4, 4, R.string.messages);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same actions as powerMenuListener, keyed by the ids given in onPrepareOptionsMenu;
		// unknown ids return false so the framework can handle them.
		switch (item.getItemId()) {
			case 0:
				openNewContact();
				break;
			case 1:
				if (PreferencesHelper.getOrderName(getBaseContext()) == 0) {
					PreferencesHelper.setOrderName(getBaseContext(), 1);
				} else {
					PreferencesHelper.setOrderName(getBaseContext(), 0);
				}
				loadContacts(true);
				break;
			case 2:
				if (GroupsHelper.getGroups(getBaseContext(), false).isEmpty()){
					showCreateGroupDialog("contacts");
				} else {
					openAddToGroup();
				}
				break;
			case 3:
				openDeleteContacts();
				break;
			case 4:
				openMessageContacts();
				break;
			default:
				return false;
		}

		return true;
	}
	
	private void openAddToGroup() {
		// The three bulk actions share one selection screen. extra_all_contacts lists every
		// contact, and the additional flag, where present, picks delete or message mode instead of
		// adding to a group.
		Intent intent = new Intent(this, MyContactsGroupListAddActivity.class);
		intent.putExtra("extra_all_contacts", true);
		startActivity(intent);
	}
	
	private void openDeleteContacts() {
		Intent intent = new Intent(this, MyContactsGroupListAddActivity.class);
		intent.putExtra("extra_all_contacts", true);
		intent.putExtra("action_delete_contacts", true);
		startActivity(intent);
	}


	private void openMessageContacts() {
		Intent intent = new Intent(this, MyContactsGroupListAddActivity.class);
		intent.putExtra("extra_all_contacts", true);
		intent.putExtra("action_message_contacts", true);
		startActivity(intent);
	}

	
	/*
	 * CONTEXT: MENU
	 */
	public static class ViewHolder {
	}
	
	/**
	 * Builds the long-press dialog for one contact. The fixed items carry action types 0 to 5,
	 * with type 2 only when the contact has an email, and GetInfoContactTask may later append type
	 * 6 or 7. Clicks therefore dispatch on an item's type rather than its index. If the contact
	 * cannot be loaded, the activity restarts itself with its own intent.
	 */
	public void openCustomContextMenu(int position){

		// The previous dialog's lookup is cancelled so its late results are not appended to this
		// dialog's new items.
		if (infoTask != null){
			infoTask.cancel(true);
		}

		synchronized (Globals.myCursor) {
			Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
			selectedContact = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
		}
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 View mainView = LayoutInflater.from(this).inflate(R.layout.dialog_context, null);
		 ListView contextList = (ListView) mainView.findViewById(R.id.list);
		 	loadingView = (FrameLayout) mainView.findViewById(R.id.loading);
			
     		// A fresh list for each dialog; the lookup task appends to this same list and then
     		// notifies contextAdapter.
     		contextItems = new ArrayList<>();
			contextItems.add(new ContextObject(getString(R.string.view_contact), 0));
			contextItems.add(new ContextObject(getString(R.string.editar_contacto), 1));
			if (selectedContact != null && selectedContact.getEmails().size()>0){
				contextItems.add(new ContextObject(getString(R.string.send_address_data), 2));
			}
			contextItems.add(new ContextObject(getString(R.string.add_to_group), 3));
			contextItems.add(new ContextObject(getString(R.string.send_vcard), 4));
			contextItems.add(new ContextObject(getString(R.string.delete), 5));
			LxCard c;
			synchronized (Globals.myCursor) {
				Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
				c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
			}
			if (c != null) {
			// The online lookup starts only when the card has that id set; the loading view stays
			// visible until the task finishes.
			if (!TextUtils.isEmpty(c.getKylookId())){
				loadingView.setVisibility(View.VISIBLE);
				infoTask = new GetInfoContactTask();
				infoTask.execute(c.getKylookId());
			} 
			// The text view id -1 is never read because ContextAdapter.getView sets the text
			// itself.
			contextAdapter = new ContextAdapter(getBaseContext(),android.R.layout.select_dialog_item, -1, contextItems);

			contextList.setAdapter(contextAdapter);
			
			contextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int which,
						long arg3) {
					// accept action
					
					switch ( contextItems.get(which).type ) {
					case 0:
						openContactView(position);
						break;
					case 1:
						openContactEdit(position);
						break;
					case 2:
						LxCard c;
						synchronized (Globals.myCursor) {
							Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
							c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
						}
						// Enviar datos de notificacion
						if (c.getEmails().size() > 0){
							showKCodeChooser(c);
						}
						break;
					case 3:
						// Abrir menu para añadir el contacto a un grupo
						showGroupsForPosition(position);
						break;
					case 4:
						synchronized (Globals.myCursor) {
							Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
							c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
						}
						// Obtener el vCard del contacto y compartirlo
						c.sendVCard(MyContactsListActivity.this);
						break;
					case 5:
						// confirmar borrado
						confirmDelete(position);
						break;
					case 6:
						synchronized (Globals.myCursor) {
							Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
							c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
						}
						sendContactRequest(c.getKylookId(), contextItems.get(which).userId);
						break;
					case 7:
						// aceptar solicitud
						synchronized (Globals.myCursor) {
							Globals.myCursor.moveToPosition(position - adapter.mSectionHeaderOffsets.get(adapter.getSectionForPosition(position)) - 1);
							c = Globals.getDbManager(getBaseContext()).getContact(Globals.myCursor.getInt(Globals.myCursor.getColumnIndex(BaseColumns._ID)));
						}
						new AcceptRequestTask().execute(contextItems.get(which).userId);
						break;
					default: break;
					}
					// Each choice closes this dialog, including choices that open another dialog
					// or screen.
					contextDialog.dismiss();
				}
			});
			
			
			// Dismissing with back cancels the pending lookup so it does not update a closed
			// dialog.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null){
						infoTask.cancel(true);
						infoTask = null;
					}
					
				}
			});
			
			contextDialog = builder.setView(mainView).create();
			contextDialog.show();
			} else {
				// No contact exists for this row, so the activity is recreated with its own
				// intent; the new instance reloads the list.
				finish();
				startActivity(getIntent());
			}
	}
	
	/**
	 * The arguments swap places: the task expects the target user id first and the contact's id
	 * second.
	 */
	private void sendContactRequest(String KylookId, String userId) {
		// Send contact KylookId message
		new SendRequestTask().execute(userId, KylookId);
	}
	
	/**
	 * Sends the request with the stored credentials. "OK" means it was sent and "0" means it was
	 * already sent; anything else, including the "KO" returned after an exception, shows an error.
	 */
	public class SendRequestTask extends AsyncTask<String, Void, String>{

		ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				return SoapServices.sendRequest(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				return "KO";
			} 
		}

		@Override
		protected void onCancelled() {
			progressDialog.cancel();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.cancel();
			if (result.equals("OK")){
				Toast.makeText(getBaseContext(), R.string.request_sended_, Toast.LENGTH_SHORT).show();
			} else if (result.equals("0")){
				Toast.makeText(getBaseContext(), R.string.this_request_has_been_sended_yet_, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();	
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsListActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Searches for the contact's id and fetches the requests addressed to the user. It adds a
	 * send-request item if the search found a user whose flagRequest is 0, and an accept-request
	 * item for the first pending request whose sender's public card carries the same id, compared
	 * without case. A failure leaves both lists null and adds nothing.
	 */
	public class GetInfoContactTask extends AsyncTask<String, Void, Void>{
		String contactId;
		List<JsonRequestResponse> requests = null;
		List<JsonUserResponse> user = null;
		@Override
		protected Void doInBackground(String... params) {
			
			contactId = params[0];
			
			try {
				// buscar si existe
				user = SoapServices.globalSearch(Globals.getUsername(getBaseContext()), contactId, null, null, null, null, null, null);
				//buscar si han pedido aceptar solicitud
				requests =  SoapServices.getExternalRequests(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), new Long(-1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled lookup belongs to a dialog that was closed or replaced, so nothing is
			// added.
			if (isCancelled()){
				return;
			}
			if (loadingView != null){
				loadingView.setVisibility(View.GONE);
			}
			if (user != null && user.size()>0 && user.get(0).flagRequest == 0){
				ContextObject item;
				item = new ContextObject(getString(R.string.send_contact_request), 6);
				item.userId = user.get(0).id;
				contextItems.add(item);
				if (contextAdapter != null){
					contextAdapter.notifyDataSetChanged();
				}
			}
			
			if (requests != null && requests.size()>0) {
				for (JsonRequestResponse req : requests) {
					// Each request carries the sender's public card as XML; parsing it gives the
					// id to compare.
					LxCard cr = LxCard.fromXML(req.user_public_xml);
					if (cr.getKylookId() != null && cr.getKylookId().toLowerCase().equals(contactId.toLowerCase())){
						ContextObject item;
						item = new ContextObject(getString(R.string.accept_contact_request), 7);
						item.userId = req.user_id;
						contextItems.add(item);
						if (contextAdapter != null){
							contextAdapter.notifyDataSetChanged();
						}
						// Stops at the first match, so at most one accept item is added.
						return;
					}
				}
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Confirms the request from the given user with the stored credentials. It returns "OK", or ""
	 * after an exception, and flags the main counters for refresh in both cases.
	 */
	public class AcceptRequestTask extends AsyncTask<String, Void, String>{

		ProgressDialog progressDialog;
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				SoapServices.confirmExternalRequest(Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), params[0], Globals.getUsername(getBaseContext()));
				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			} 
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Globals.refreshMainCounters = true;
			
			if (progressDialog != null){
				progressDialog.cancel();
			}
			
			if (result.equals("")){
				Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();			
			}
			
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MyContactsListActivity.this);
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage(getString(R.string.loading));
			// Any exception from show is logged and the task still runs.
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Items of the open long-press dialog, shared with the lookup task that appends to them.
	 */
	ArrayList<ContextObject> contextItems = new ArrayList<>();
	ContextAdapter contextAdapter;
	FrameLayout loadingView;
	
	/**
	 * One row of the long-press dialog: its label, its action type from 0 to 7, and, for types 6
	 * and 7, the remote user id the action targets.
	 */
	public class ContextObject{
		public ContextObject(String value, int type) {
			super();
			this.value = value;
			this.type = type;
		}
		public String value;
		public int type = 0;
		public String userId = null;
	};
	
	/**
	 * Inflates a new dialog row on each call, ignoring convertView, and shows the item's label in
	 * text1.
	 */
	public class ContextAdapter extends ArrayAdapter<ContextObject>{

		public ContextAdapter(Context context, int resource,
				int textViewResourceId, List<ContextObject> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view  = LayoutInflater.from(MyContactsListActivity.this).inflate(android.R.layout.select_dialog_item, null);
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(getItem(position).value);
			return view;
		}
		
	}
	
	/**
	 * Lookup for the long-press dialog that is currently open; it is cancelled when a new dialog
	 * opens or this one is dismissed.
	 */
	GetInfoContactTask infoTask = null;
	/**
	 * Dismissed by the item click handler of the long-press dialog.
	 */
	Dialog contextDialog = null;
	/**
	 * Contact loaded when the long-press dialog opens; it decides whether the email item appears.
	 */
	LxCard selectedContact = null;
	
	/*
	 * ADAPTADOR DE LA LISTA PERSONALIZADO MyAlphabetizedAdapter
	 */
	public class MyAlphabetizedAdapter extends SimpleCursorAdapter implements SectionIndexer {

		// Atributos internos para lograr personalizar el listado
		private AlphabetIndexer mIndexer;
		/**
		 * Maps each section index to the list position of that section's header once the
		 * constructor has converted it; being a TreeMap, its keys iterate in ascending section
		 * order.
		 */
		private Map<Integer, Integer> mSectionStartPositions;
		/**
		 * Indexes of the sections that have rows, ascending; the header of the n-th key has n
		 * headers before it.
		 */
		private int[] mSectionKeys;
		/**
		 * Maps each section index to the number of headers that come before that section's header.
		 */
		private Map<Integer, Integer> mSectionHeaderOffsets;

		// Constructor. Crear el Indexer para poner las letras en el lateral derecho
		public MyAlphabetizedAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);

			// Sections are positions in the ordered alphabet from AlphabetUtils; the indexer finds
			// them in the "order" column of the sorted cursor.
			mIndexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("order"), AlphabetUtils.getAlphabetOrdered());

			// Mapea los aletres dentro de la posición del cursor
			mSectionStartPositions = new TreeMap<>();
			mSectionHeaderOffsets = new HashMap<>();

			// Walking the rows backwards leaves each section mapped to its first row, because
			// earlier rows overwrite later ones. Example: rows 0-1 start with a and row 2 with c;
			// with sections 0 and 2 this gives {0:0, 2:2}.
			for (int i = super.getCount() - 1; i >= 0; --i) {
				mSectionStartPositions.put(mIndexer.getSectionForPosition(i), i);
			}

			// Calcula el desplazamiento de cabeceras de cada seccion
			int offset = 0;
			// Offsets count the headers before each section, {0:0, 2:1} in the example, and the
			// keys array becomes [0, 2].
			mSectionKeys = new int[mSectionStartPositions.keySet().size()];
			for (Integer key : mSectionStartPositions.keySet()) {
				mSectionHeaderOffsets.put(key, offset);
				mSectionKeys[offset] = key;
				++offset;
			}

			// convertir DETECCION DE LETRAS ANTERIOR en Start positions de las letras
			for (Integer key : mSectionStartPositions.keySet()) {
				// Adding the offsets turns first rows into header positions, {0:0, 2:3}, so the
				// list reads header a, row 0, row 1, header c, row 2. Only values change during
				// this iteration, which a TreeMap allows.
				mSectionStartPositions.put(key, mSectionHeaderOffsets.get(key)	+ mSectionStartPositions.get(key));
			}
		}
		
		
		// Añade las secciones
		@Override
		public int getCount() {
			// Rows plus one header per section: 3 + 2 = 5 in the example; an empty cursor shows no
			// headers.
			int count = super.getCount();
			if (count != 0) {
				count += mSectionKeys.length;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Headers have no cursor item and return null; rows map back to their cursor position
			// as in the click handlers.
			if (getItemViewType(position) == 0) {
				return super.getItem(position - mSectionHeaderOffsets.get(getSectionForPosition(position)) - 1);
			} else {
				return null;
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// si la seccion no existe, usar la siguiente seccion disponible
			// o el total de elementos si no hay ninguna
			if (!mSectionHeaderOffsets.containsKey(section)) {
				int nearest;
				int sectionLength = mSectionKeys.length;
				for (nearest = 0; nearest < sectionLength; ++nearest) {
					if (section <= mSectionKeys[nearest]) {
						break;
					}
				}
				if (nearest == sectionLength) {
					return getCount();
				} else {
					return mIndexer.getPositionForSection(mSectionKeys[nearest]) + mSectionHeaderOffsets.get(mSectionKeys[nearest]);
				}
			} else {
				// The indexer's first row for the section plus the headers before it gives the
				// header's list position: for c, 2 + 1 = 3.
				return mIndexer.getPositionForSection(section) + mSectionHeaderOffsets.get(section);
			}

		}

		@Override
		public int getSectionForPosition(int position) {
			int sectionForPosition = 0;
			int sectionLength = this.mSectionKeys.length;

			// Counts the header positions at or before position and returns the key of the last
			// one. Example: position 4 passes headers 0 and 3, a count of 2, giving key 2; a
			// position before the first header falls back to the first key, and with no sections
			// the result is 0.
			for (int i = 0; i < sectionLength; ++i) {
				if (position < mSectionStartPositions.get(mSectionKeys[i])) {
					break;
				}
				sectionForPosition++;
			}

			if (sectionForPosition < 1) {
				if (this.mSectionKeys.length == 0) {
					return 0;
				}
				return this.mSectionKeys[0];
			} else {
				return this.mSectionKeys[sectionForPosition - 1];
			}
		}

		@Override
		public Object[] getSections() {
			return mIndexer.getSections();
		}

		@Override
		public int getItemViewType(int position) {    	
			// A position is a header exactly when it equals the header position of its own
			// section: in the example, 3 is a header and 4 is not.
			if (position == getPositionForSection(getSectionForPosition(position))) {
				return 1;
			} else {
				return 0;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 1) {
				View sectionView = getLayoutInflater().inflate(R.layout.list_header, parent, false);
				TextView view = (TextView) sectionView.findViewById(R.id.textView1);
				// The header text is the indexer's section label at the section index.
				view.setText((String) getSections()[getSectionForPosition(position)]);
				return sectionView;
			} else {
				// Cargar layout de la vista generica
				View row = getLayoutInflater().inflate(R.layout.list_line, parent, false);    		

				// Configura los campos del view con los datos del cursor
				TextView nameText = (TextView) row.findViewById(R.id.editText);
				ImageView imageEdit = (ImageView) row.findViewById(R.id.imageEdit);
				ImageView image = (ImageView) row.findViewById(R.id.image);

				// Locks the shared cursor because the click handlers and deleteContact move it
				// too; the move and all reads must happen together.
				synchronized(Globals.myCursor) {
					int realPos = position - mSectionHeaderOffsets.get(getSectionForPosition(position)) - 1;    	

					Globals.myCursor.moveToPosition(realPos);

					String id;
					int orderName;
					String name;
					String lastName; 			    

					id = Globals.myCursor.getString(Globals.myCursor.getColumnIndex(BaseColumns._ID));
					int hasImg = Globals.myCursor.getInt(Globals.myCursor.getColumnIndex("image"));
					// Display name example: name "Ana", second name "María" and family name "Ruiz"
					// give firstName "Ana María", shown as "Ana María Ruiz" in mode 0 and "Ruiz,
					// Ana María" in mode 1. A blank name leaves firstName as the second name
					// alone, and mode 1 with a blank family name shows just firstName.
					String firstName = Globals.myCursor.getString(Globals.myCursor.getColumnIndex("name")) + " ";
					if (firstName.trim().equals(""))
						firstName = Globals.myCursor.getString(Globals.myCursor.getColumnIndex("secondName"));
					else
						firstName += Globals.myCursor.getString(Globals.myCursor.getColumnIndex("secondName"));

					lastName = Globals.myCursor.getString(Globals.myCursor.getColumnIndex("familyName"));

					orderName = PreferencesHelper.getOrderName(getBaseContext());	
					name = "";
					switch (orderName) {
					case 0:
						name = firstName + " " + lastName;
						break;
					default:
						if (lastName == null || lastName.trim().equals("")){
							name = firstName;
						} else {
							name = lastName + ", " + firstName;	
						}
						break;
					}

					// Actualizar el nombre del contacto en el view
					nameText.setText(name);
					// A loaded photo goes into imageEdit, which stays invisible until
					// ImageLoadTask shows it and hides image; without a photo, both show the
					// camera-off drawable.
					imageEdit.setVisibility(View.INVISIBLE);
					image.setVisibility(View.VISIBLE);


					// A value of 1 in the "image" column marks a stored picture, which is read by
					// _ID off the UI thread.
					if (hasImg == 1)
						new ImageLoadTask(imageEdit, image).execute(new String[] { id });
					else{
						imageEdit.setImageResource(R.drawable.btn_mydata_camera_off);
						image.setImageResource(R.drawable.btn_mydata_camera_off);
					}    		
				}
				return row;
			}

		}

		@Override
		public boolean isEnabled(int position) {
			// Headers cannot be clicked or long-pressed; areAllItemsEnabled returns false so the
			// list asks about each position.
			return getItemViewType(position) != 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			// Two types, matching the 0 (row) and 1 (header) returned by getItemViewType.
			return 2;
		}
	}
	
	/**
	 * Loads one contact's stored picture in the background and shows it in the row. Weak
	 * references let a row that scrolled away, or a closed screen, be collected before the load
	 * ends; in that case, or when the task was cancelled, nothing is shown.
	 */
	class ImageLoadTask extends AsyncTask<Object, Object, Object> {
	    private final WeakReference<ImageView> imageView;
	    private final WeakReference<ImageView> placeholderView;
	    private String contactId;

	    @Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showBitmap((Bitmap)result);
		}

		public ImageLoadTask(ImageView imageView, ImageView placeholderView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        this.imageView = new WeakReference<>(imageView);
	        this.placeholderView = new WeakReference<>(placeholderView);
	    }
	    
		protected Bitmap loadBitmap(String... params) {
	    	contactId = params[0];
		    // Reads the internal-storage picture named "contact" plus the _ID, e.g. "contact42",
		    // asking for size 50; a null result leaves the placeholder in place.
		    return StorageHelper.getPicture(getBaseContext(), "contact"+contactId, 50, StorageHelper.MODE.INTERNAL);
	    }
	    
	    protected void showBitmap(Bitmap bitmap) {
	        // a bit of extra caution, for good measure
	        if (this.isCancelled()) {
	        	bitmap = null;
	        }

	        ImageView placeholder = placeholderView.get();
	        ImageView image = imageView.get();

	        // Only a non-null bitmap for a view that still exists replaces the placeholder.
	        if (image != null) {
	            if (bitmap != null) {
	            	image.setImageBitmap(bitmap);
	                image.setVisibility(View.VISIBLE);
		        	placeholder.setVisibility(View.INVISIBLE);
	            }
	        }
	    }
	}

	/**
	 * Fills each row of the overflow menu with its item's icon and title, reusing the given view
	 * when there is one; the superclass's getView then finishes the row.
	 */
	public class IconMenuAdapter extends MenuBaseAdapter<IconPowerMenuItem> {

		@Override public View getView(int index, View view, ViewGroup viewGroup) {
			Context context = viewGroup.getContext();
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.power_menu_item, viewGroup, false);
			}

			IconPowerMenuItem item = (IconPowerMenuItem) getItem(index);
			ImageView iconView = (ImageView) view.findViewById(R.id.item_power_menu_icon);
			iconView.setImageDrawable(item.getIcon());
			TextView titleView = (TextView) view.findViewById(R.id.item_power_menu_title);
			titleView.setText(item.getTitle());
			return super.getView(index, view, viewGroup);
		}
	}

	/**
	 * Icon and title for one row of the overflow menu; its position in the builder, not its
	 * content, decides the action.
	 */
	public class IconPowerMenuItem {

		private Drawable icon;
		private String title;

		public IconPowerMenuItem(Drawable iconRes, String title) {
			this.icon = iconRes;
			this.title = title;
		}

		public Drawable getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}
	}

}
