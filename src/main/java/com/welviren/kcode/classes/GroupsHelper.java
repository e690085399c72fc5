/*
 * Manages contact groups against a SOAP web service, and uses a queue of pending operations as the
 * fallback for work that cannot reach the server. Each change first tries the service. When the
 * group has no web id yet, or the connection fails, the operation is queued instead and, if
 * directDB is set, applied to the local database at once. The queue is cached in a static list
 * that is loaded lazily from default shared preferences, and the whole list is rewritten as JSON
 * on every change. dispatchPendingMessages replays the queue through the same methods with
 * directDB false, so entries that fail again are queued again. Reads return groups sorted by
 * collator, or contact cursors ordered given-name-first or family-name-first according to a
 * preference.
 */
package com.welviren.kcode.classes;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welviren.kcode.Globals;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.GroupsDataSource;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.SoapServices;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class GroupsHelper {
	/**
	 * Used only by the debug log in dispatchPendingMessages.
	 */
	private static final String TAG = "GROUPS TAG";
	
	/**
	 * This is the key inside the default shared preferences under which the queue is stored as
	 * JSON; it is not a preferences file name.
	 */
	public static final String PREFS_NAME = "operations_group_pending";
	
	/**
	 * These codes are saved in codOp inside the persisted JSON and dispatched by the switch in
	 * dispatchPendingMessages, so renumbering them would misroute entries already saved on a
	 * device.
	 */
	public static final int OP_CREATE_GROUP = 0;
	public static final int OP_DELETE_GROUP = 1;
	public static final int OP_UPDATE_GROUP = 2;
	public static final int OP_ADD_TO_GROUP = 3;
	public static final int OP_DELETE_FROM_GROUP = 4;
	
	/**
	 * Holds one queued operation and is serialized by Gson; contactsIds is null for the create,
	 * delete and update group codes and holds contact ids for the add-to and delete-from codes.
	 */
	public static class PendingGroupOperations {
		public int codOp;
		public GroupClass group;
		public List<Integer> contactsIds;
	}
	

	/**
	 * This in-memory copy of the queue is null until the first getPendingOperations call and is
	 * never reloaded from preferences afterwards; all methods share this one list.
	 */
	private static List<PendingGroupOperations> pendingOperations;
	
	public static List<PendingGroupOperations> getPendingOperations(Context context) {
		if (pendingOperations == null) {
			// When no JSON has been stored yet, the queue starts as an empty list.
			String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_NAME, null);
			if (json == null)
				pendingOperations = new ArrayList<PendingGroupOperations>();
			else {
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds an
				// ArrayList of PendingGroupOperations rather than a list of maps.
				java.lang.reflect.Type type = new TypeToken<ArrayList<PendingGroupOperations>>() {}.getType();
				pendingOperations = new Gson().fromJson(json, type);
			}
		}
		
		return pendingOperations;
	}
	
	/**
	 * Replaces the cache with the given list and writes it with commit, which saves synchronously,
	 * so the stored JSON matches the list last passed in.
	 */
	public static void setPendingOperations(Context context, List<PendingGroupOperations> aOperations) {
		pendingOperations = aOperations;
		java.lang.reflect.Type type = new TypeToken<ArrayList<PendingGroupOperations>>() {}.getType();
		String json = new Gson().toJson(aOperations, type);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFS_NAME, json).commit();		
	}
	
	public static void addPendingOperation(Context context, int codOp, GroupClass group, List<Integer> contactsIds) {
		PendingGroupOperations op = new PendingGroupOperations();
		op.codOp = codOp;
		op.group = group;
		op.contactsIds = contactsIds;
		getPendingOperations(context).add(op);
		
		setPendingOperations(context, getPendingOperations(context));
	}

	/**
	 * remove relies on equals, which PendingGroupOperations does not override, so the op must be
	 * the very instance held in the cached list.
	 */
	public static void deletePendingOperation(Context context, PendingGroupOperations op) {
		getPendingOperations(context).remove(op);	
		setPendingOperations(context, getPendingOperations(context));
	}
	
	/**
	 * With refresh, it downloads the groups, replaces them in the local database and reads them
	 * back, and sets groupsUpdateTs only when that succeeds. Any exception falls back to the local
	 * groups as they were.
	 */
	public static synchronized List<GroupClass> getGroups(final Context context, boolean refresh) {
		GroupsDataSource db = new GroupsDataSource(context);
		
		List<GroupClass> groups;
		
		if (refresh) {
			try {
				//Actualizamos los grupos desde la web
				db.updateGroups(SoapServices.getGroups(Globals.getUsername(context), Globals.getPassword(context), Globals.getGID(context)));
				groups = db.getGroups();
				Globals.groupsUpdateTs = System.currentTimeMillis();
				
			}
			catch (Exception e) {
				e.printStackTrace();
				groups = db.getGroups();
			}
		}
		else {
			groups = db.getGroups();
		}
		
		//ordenamos los grupos
		final Collator myCollator = Collator.getInstance();	
		// PRIMARY strength ignores case and accent differences, so "Álvaro" and "alvaro" compare
		// equal.
		myCollator.setStrength(Collator.PRIMARY);
		
		
		Collections.sort(groups, new Comparator<GroupClass>() {
			
			public int compare(GroupClass arg0, GroupClass arg1) {
				String tmpF, tmpS;
				
				// Null names count as empty and names are trimmed, so " Bob" sorts with "Bob" and
				// unnamed groups sort first.
				tmpF = arg0.getName() != null ? arg0.getName() : "";
				tmpS = arg1.getName() != null ? arg1.getName() : "";
				tmpF = tmpF.trim();
				tmpS = tmpS.trim();
				
				return myCollator.compare(tmpF, tmpS);
			}
		});
		
		return groups; 
	}
	
	
	/**
	 * Returns false on hashing or encoding errors or a "KO" reply. A connection failure queues the
	 * create and returns true; the group is stored locally only when directDB is set.
	 */
	public static boolean createGroup(Context context, GroupClass gc, boolean directDB) {
        GroupsDataSource gDB = new GroupsDataSource(context);
		String result;
						
		try {
			result = SoapServices.createGroup(context, Globals.getUsername(context), Globals.getPassword(context), gc);
		}
		catch (NoSuchAlgorithmException e) {
			return false;
		} 
		catch (UnsupportedEncodingException e) {
			return false;
		} 
		catch (ConnectionException e) {
			addPendingOperation(context, OP_CREATE_GROUP, gc, null);
			if (directDB)
				gDB.addOrUpdateGroup(gc);
			return true;
		}
		
		// Any reply other than "KO" counts as success.
		if (result.equals("KO"))
			return false;
		else {
			//Actualizamos el identificador web del grupo en los mensajes pendientes
			List<PendingGroupOperations> pendingOps = getPendingOperations(context);
			boolean modified = false;
			for (PendingGroupOperations op : pendingOps) {
				// Copies gc.idWeb, as it stands after the service call, into every queued
				// operation whose group has the same local id, so later queued updates or
				// membership changes for that group carry the web id.
				if (op.group.id == gc.id) {
					op.group.idWeb = gc.idWeb;
					modified = true;
				}
			}
			
			if (modified)
				setPendingOperations(context, pendingOps);
			
			// On success the group is saved locally whatever directDB says, so a replayed create
			// also writes the database.
			gDB.addOrUpdateGroup(gc);
    		
    		return true;			
		}
	}
	
	/**
	 * A web id of 0 means the group is not on the server yet, so the delete is queued without
	 * calling the service. Hashing, encoding and parse errors are rethrown as ConnectionException,
	 * while a real connection failure is queued and reported as true.
	 */
	public static boolean  deleteGroup(Context context, GroupClass gc, boolean directDB) throws ConnectionException {
        GroupsDataSource gDB = new GroupsDataSource(context);
		try {						
			if (gc.getIdWeb() == 0) {
				addPendingOperation(context, OP_DELETE_GROUP, gc, null);
				
				if (directDB) {
					gDB.deleteGroup(gc);
				}
				
				return true;
			}
			
			SoapServices.deleteGroup(context, Globals.getUsername(context), Globals.getPassword(context), gc);
			
			if (!directDB)
				return true;
				
			gDB.deleteGroup(gc);
			
			return true;
		}
		catch (ConnectionException e) {
			addPendingOperation(context, OP_DELETE_GROUP, gc, null);
			
			if (directDB) {
				gDB.deleteGroup(gc);
			}
			
			return true;
		} 
		catch (NoSuchAlgorithmException e) {
			throw new ConnectionException();
		} 
		catch (UnsupportedEncodingException e) {
			throw new ConnectionException();
		} 
		catch (XmlPullParserException e) {
			throw new ConnectionException();
		}
	}
	
	
	public static boolean updateGroup(Context context, GroupClass gc, boolean directDB) {
        GroupsDataSource gDB = new GroupsDataSource(context);
		String result;
		try {
			// The group has not been created on the server yet, so the update waits in the queue
			// behind the queued create.
			if (gc.getIdWeb() == 0) {
				addPendingOperation(context, OP_UPDATE_GROUP, gc, null);
				
				if (directDB)
					gDB.addOrUpdateGroup(gc);
				
				return true;
			} 
			
			result = SoapServices.updateGroup(context, Globals.getUsername(context), Globals.getPassword(context), gc);
		} 
		catch (NoSuchAlgorithmException e) {
			return false;
		} 
		catch (UnsupportedEncodingException e) {
			return false;
		} 
		catch (ConnectionException e) {
			addPendingOperation(context, OP_UPDATE_GROUP, gc, null);
			if (directDB)
				gDB.addOrUpdateGroup(gc);
			
			return true;
		} 
		
		if (result.equals("KO"))
			return false;
		
		// After a successful service call the local row is written only when directDB is set.
		if (directDB)
			gDB.addOrUpdateGroup(gc);
		return true;
	}
	
	public static int getNumberContactsGroup(Context context, GroupClass g) {
		GroupsDataSource gDB = new GroupsDataSource(context);
		
		// A null group means contacts that belong to no group.
		if (g == null)
			return gDB.getContactsUnasignedCount();
		else
			return gDB.getContactsGroupCount(g);
	}
	
	/**
	 * A null group returns unassigned contacts and ignores refresh. With refresh, group members
	 * are downloaded into the database first, and any exception falls back to the local members.
	 * Order preference 0 sorts by given name, then second name, then family name; any other value
	 * puts the family name first. For example, "Ana", "", "Ruiz" gives the key "anaruiz" under
	 * preference 0.
	 */
	public static synchronized Cursor getContactsGroup(final Context context, GroupClass g, boolean refresh) {
		GroupsDataSource db = new GroupsDataSource(context);
		Cursor cursor;
		
		
		if (g == null) {
			if (PreferencesHelper.getOrderName(context) == 0)
				cursor = db.getContactsUnasigneds("LOWER(trim(\"name\")) || LOWER(trim(\"secondName\")) || LOWER(trim(\"familyName\"))");
			else
				cursor = db.getContactsUnasigneds("LOWER(trim(\"familyName\")) || LOWER(trim(\"name\")) || LOWER(trim(\"secondName\"))");
		}
		else {
			if (refresh) {
				try {
					//Actualizamos los contactos del grupo desde la web
					db.updateContactsGroup(SoapServices.getGroupContacts(Globals.getUsername(context), Globals.getPassword(context), g), g);
					
					//Devolvemos los contactos del grupo
					if (PreferencesHelper.getOrderName(context) == 0)
						cursor = db.getContactsGroup(g, "LOWER(trim(c.name)) || LOWER(trim(c.secondName)) || LOWER(trim(c.familyName))");
					else
						cursor = db.getContactsGroup(g, "LOWER(trim(c.familyName)) || LOWER(trim(c.name)) || LOWER(trim(c.secondName))");
				}
				catch (Exception e) {
					if (PreferencesHelper.getOrderName(context) == 0)
						cursor = db.getContactsGroup(g, "LOWER(trim(c.name)) || LOWER(trim(c.secondName)) || LOWER(trim(c.familyName))");
					else
						cursor = db.getContactsGroup(g, "LOWER(trim(c.familyName)) || LOWER(trim(c.name)) || LOWER(trim(c.secondName))");
				}
			}
			else {
				if (PreferencesHelper.getOrderName(context) == 0)
					cursor = db.getContactsGroup(g, "LOWER(trim(c.name)) || LOWER(trim(c.secondName)) || LOWER(trim(c.familyName))");
				else
					cursor = db.getContactsGroup(g, "LOWER(trim(c.familyName)) || LOWER(trim(c.name)) || LOWER(trim(c.secondName))");
			}
		}

		return cursor; 
	}

	/**
	 * This overload takes no group; the one below passes the group to the data source.
	 */
	public static Cursor getContactsToAddGroup(Context context) {
		GroupsDataSource db = new GroupsDataSource(context);
		if (PreferencesHelper.getOrderName(context) == 0)
			return db.getContactsToAddGroup("LOWER(trim(\"name\")) || LOWER(trim(\"secondName\")) || LOWER(trim(\"familyName\"))");
		else
			return db.getContactsToAddGroup("LOWER(trim(\"familyName\")) || LOWER(trim(\"name\")) || LOWER(trim(\"secondName\"))");
	}	
	
	public static Cursor getContactsToAddGroup(Context context, GroupClass g) {
		GroupsDataSource db = new GroupsDataSource(context);
		if (PreferencesHelper.getOrderName(context) == 0)
			return db.getContactsToAddGroup(g, "LOWER(trim(\"name\")) || LOWER(trim(\"secondName\")) || LOWER(trim(\"familyName\"))");
		else
			return db.getContactsToAddGroup(g, "LOWER(trim(\"familyName\")) || LOWER(trim(\"name\")) || LOWER(trim(\"secondName\"))");
	}	
	
	/**
	 * When directDB is set and the group already has a web id, the local membership is updated
	 * before the service call, so it stays even if the call then fails. A group without a web id
	 * is queued and then applied locally.
	 */
	public static boolean addContactsToGroup(Context context, GroupClass g, List<Integer> idContacts, boolean directDB) {
		GroupsDataSource db = new GroupsDataSource(context);
		
		if (directDB) {
			if (g.getIdWeb() != 0)
				db.addContactsToGroup(g, idContacts); //se actualizan los contactos del grupo en la base de datos local para luego mostrarselos directamente en pantalla.
		}
		
		try {
			//se actualizan en llamada a serivicion web.
			if (g.getIdWeb() != 0) {
				SoapServices.addGroupContacts(context, Globals.getUsername(context), Globals.getPassword(context), g, idContacts);
				return true;
			}
	
			//si llgamos aqui es porque el grupo no esta sincronizado y habrá que añadirlo al pendings
			addPendingOperation(context, OP_ADD_TO_GROUP, g, idContacts);
			
			if (directDB)
				db.addContactsToGroup(g, idContacts);		
			
			return true;
		} 
		catch (NoSuchAlgorithmException e1) {
			return false;
		} 
		catch (UnsupportedEncodingException e1) {
			return false;
		} 
		catch (ConnectionException e1) {
			addPendingOperation(context, OP_ADD_TO_GROUP, g, idContacts);
			
			if (directDB)
				db.addContactsToGroup(g, idContacts);
			
			return true;
		} 
		catch (XmlPullParserException e1) {
			return false;
		}
	}

	/**
	 * A group without a web id is queued and applied locally at once. Otherwise the local rows are
	 * deleted only after an "OK" reply.
	 */
	public static boolean deleteContactsGroup(Context context, GroupClass g, List<Integer> idContacts, boolean directDB) {
		GroupsDataSource db = new GroupsDataSource(context);
		String result;
		try {
			if (g.getIdWeb() == 0) {
				addPendingOperation(context, OP_DELETE_FROM_GROUP, g, idContacts);
				
				if (directDB)
					db.deleteContactsFromGroup(g, idContacts);
				
				return true;
			}
			result = SoapServices.deleteGroupContacts(context, Globals.getUsername(context), Globals.getPassword(context), g, idContacts);
		} 
		catch (NoSuchAlgorithmException e) {
			return false;
		} 
		catch (UnsupportedEncodingException e) {
			return false;
		} 
		catch (ConnectionException e) {
			addPendingOperation(context, OP_DELETE_FROM_GROUP, g, idContacts);
			
			if (directDB)
				db.deleteContactsFromGroup(g, idContacts);
			
			return true;
		} 
		catch (XmlPullParserException e) {
			return false;
		}

		if (result != null && result.equals("OK"))
			if (directDB)
				db.deleteContactsFromGroup(g, idContacts); //se actualizan los contactos del grupo en la base de datos local para luego mostrarselos directamente en pantalla.
		
		// A null reply or "KO" gives false, and any other reply gives true; for example, "ERR"
		// returns true without touching the local database.
		return (result == null || result.equals("KO")) ? false : true;
	}

	/**
	 * Lanza las operaciones 'pending' que hubiera, e.g., Mensajes enviados en offline
	 */
	public synchronized static void dispatchPendingMessages(Context context) {
		// Each entry is removed from the queue before it is replayed, so an entry that fails again
		// is appended to the live list and is not retried in this pass. directDB false keeps the
		// replay from writing the database, except for the successful-create path.
		List<PendingGroupOperations> ops = getPendingOperations(context);
		// Iterates over a copy because deletePendingOperation changes the live list. The cast
		// needs the cache to be an ArrayList, which holds when the list is loaded here.
		List<PendingGroupOperations> opsCopy = (ArrayList<PendingGroupOperations>)((ArrayList<PendingGroupOperations>)ops).clone();
		
		//Guardamos en variable temporal los mensajes pendientes
		Log.d(TAG, "Mensajes de grupo pendientes: " + ops.size());
		
		for (PendingGroupOperations o : opsCopy) {
			deletePendingOperation(context, o);
			switch (o.codOp) {
				case OP_CREATE_GROUP: 
					GroupsHelper.createGroup(context, o.group, false);
					break;
				case OP_DELETE_GROUP: 
					try {
						GroupsHelper.deleteGroup(context, o.group, false);
					} catch (ConnectionException e) { }
					break;
				case OP_UPDATE_GROUP: 
					GroupsHelper.updateGroup(context, o.group, false);
					break;
				case OP_ADD_TO_GROUP: 
					GroupsHelper.addContactsToGroup(context, o.group, o.contactsIds, false);
					break;
				case OP_DELETE_FROM_GROUP: 
					GroupsHelper.deleteContactsGroup(context, o.group, o.contactsIds, false);
					break;
			}
		}
	}
}
