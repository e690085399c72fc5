package com.welviren.kcode;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.google.zxing.client.result.ParsedResult;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.ProfileDataSource;
import com.welviren.kcode.storage.RemoveClass;
import com.welviren.kcode.storage.SQLiteHelper;
import com.welviren.kcode.webservices.JsonComStatusResponse;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.JsonUserResponse;
import com.welviren.kcode.webservices.SoapServices;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * State shared by the whole process, and the helpers around it. The login (kcode, password), the
 * device id and the last kcode used are kept in the default preferences; everything else lives
 * only as long as the process.
 */
public class Globals {

	/** Set by MainApplication when the process starts. */
	private static Context appContext;

	/* ------------------------ session and sync state ------------------------ */
	/** True only while ContactsManager.reiniciarApp wipes the app. */
	public static boolean isLogout = false;
	public static boolean isInSync = false;
	public static boolean isSendingDevices = false;
	public static boolean allContactsSended = false;
	/** Local ids of the contacts sent to the server and not yet confirmed. */
	public static ArrayList<Integer> contactForConfirm = new ArrayList<Integer>();
	/** Whether SIM contacts are read: null until the server has been asked. */
	public static Boolean readFromSim = null;
	/** Set by SoapServices.login from the device specs. */
	public static boolean comAndroidContacts = true;
	public static boolean isAppWentToBg = false;
	public static boolean languageChanged = false;
	public static boolean newNotification = false;
	public static boolean refreshMainCounters = false;
	/** Negative offers the video tutorial once (set by the registration); 0 and 1 are the answers. */
	public static int videoTutorial = 0;
	public static int nTry = 0;
	public static int pos = 0;
	/** The kcode last signed in with, "" when none; the login screen starts with it. */
	public static String lastKcodeUsed = "";

	/* ------------------------ times (ms), 0 = never ------------------------ */
	public static long lastDeviceSend = 0;
	public static long lastBatchSend = 0;
	public static long lastFailConnect = 0;
	public static long lastMasterCall = 0;
	public static long showingXmppMesage = 0;
	public static long groupsUpdateTs = 0;
	public static long lastExternalRequestTs = 0;
	public static List<JsonRequestResponse> lastExternalRequestResponse = null;

	/** getCurrentDeviceActive serves the last answer for this long. */
	private static final long DEVICE_ACTIVE_CACHE_TIME = 60000L;
	/** Last answer of getdeviceactive ("1" or "0") and when it came. */
	public static String lastDeviceActiveResponse = null;
	public static long lastDeviceActiveTs = 0;

	/* ------------------------ screens ------------------------ */
	/** The contact being shown or edited, handed from one screen to the next. */
	public static LxCard mCard = null;
	public static boolean mCardChanged = false;
	public static LxCard cardToDelete = null;
	public static boolean editando = false;
	/** The group being shown; null lists the contacts with no group. */
	public static GroupClass mGroup = null;
	public static JsonUserResponse jsonUser = null;
	public static List<JsonUserResponse> usersSearch = new ArrayList<JsonUserResponse>();
	/** The filter of the contact list; the separator never equals a real one, so it forces a reload. */
	public static String lastSearch = Constants.SEPARATOR;
	public static Cursor contactNamesCursor = null;
	public static MatrixCursor myCursor = null;
	public static ListView myListView = null;

	/* ------------------------ private state ------------------------ */
	private static String gid;
	private static SQLiteHelper dbManager;
	private static volatile ProfileClass myProfile;
	private static volatile JsonComStatusResponse comStatus = newComStatus("OK");
	private static List<Object> addedItems;
	private static List<RemoveClass> removeItems;

	/**
	 * Keeps the application Context and loads the remembered kcode. Called once, when the
	 * process starts.
	 */
	static void init(Context context) {
		appContext = context;
		lastKcodeUsed = PreferencesHelper.getPreferences(context).getString("LASTKCODE", "");
	}

	/* ------------------------ login ------------------------ */
	/** The kcode signed in with, "" when nobody is. */
	public static String getUsername(Context context) {
		return PreferencesHelper.getPreferences(context).getString("USERNAME", "");
	}

	/** A non-empty kcode is also remembered as lastKcodeUsed; "" signs out and keeps it. */
	public static void setUsername(Context context, String username) {
		SharedPreferences.Editor editor = PreferencesHelper.getEditor(context);
		editor.putString("USERNAME", username);
		if (username != null && !username.isEmpty()) {
			editor.putString("LASTKCODE", username);
			lastKcodeUsed = username;
		}
		editor.commit();
	}

	public static String getPassword(Context context) {
		return PreferencesHelper.getPreferences(context).getString("PASSWORD", "");
	}

	public static void setPassword(Context context, String password) {
		PreferencesHelper.getEditor(context).putString("PASSWORD", password).commit();
	}

	/**
	 * The id of this installation: made once at random and kept in the preferences. setGID
	 * overrides it in memory; after setGID(null) it is read back from the preferences.
	 */
	public static synchronized String getGID(Context context) {
		if (gid == null) {
			gid = PreferencesHelper.getPreferences(context).getString("GID", null);
			if (gid == null) {
				gid = UUID.randomUUID().toString();
				PreferencesHelper.getEditor(context).putString("GID", gid).commit();
			}
		}
		return gid;
	}

	public static synchronized void setGID(String newGid) {
		gid = newGid;
	}

	/** The one database helper of the process, made on first use. */
	public static synchronized SQLiteHelper getDbManager(Context context) {
		if (dbManager == null) {
			dbManager = new SQLiteHelper(context.getApplicationContext());
		}
		return dbManager;
	}

	/* ------------------------ own profile ------------------------ */
	/** A deep copy of the own profile, loaded from the database the first time. */
	public static ProfileClass getMyProfileClone(Context context) {
		if (myProfile == null) {
			myProfile = getDbManager(context).getProfile();
		}
		return (ProfileClass) myProfile.clone();
	}

	/** Saves the profile in the database and keeps a copy of it as the own profile. */
	public static void setMyProfile(Context context, ProfileClass profile) {
		new ProfileDataSource(context).addOrUpdateProfile(profile);
		myProfile = (ProfileClass) profile.clone();
	}

	/** Selects the visibility (kcode) shown of the own profile. */
	public static void setMyProfileActual(int actual) {
		ProfileClass profile = myProfile;
		if (profile != null) {
			profile.setActual(actual);
		}
	}

	/* ------------------------ server status ------------------------ */
	/**
	 * The stored com status, never null ("OK" until the server says otherwise). Off the main
	 * thread the server is asked first: an answer is stored, a failed connection stores
	 * "NOCONNECTION", and a "KO" or unreadable reply keeps what was stored. The main thread,
	 * where no network call may run, gets the stored status.
	 */
	public static JsonComStatusResponse getCurrentComStatus(Context context) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				JsonComStatusResponse status = SoapServices.getComStatus(getUsername(context), getPassword(context), getGID(context));
				if (status != null && status.STATUS != null) {
					comStatus = status;
				}
			} catch (ConnectionException e) {
				comStatus = newComStatus("NOCONNECTION");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return comStatus;
	}

	private static JsonComStatusResponse newComStatus(String status) {
		JsonComStatusResponse response = new JsonComStatusResponse();
		response.STATUS = status;
		return response;
	}

	/**
	 * Whether the server syncs this device: "1" or "0". A "1"/"0" younger than
	 * DEVICE_ACTIVE_CACHE_TIME is served from lastDeviceActiveResponse unless refresh is set.
	 * Other replies are returned as they are; a failed connection gives null.
	 */
	public static String getCurrentDeviceActive(Context context, boolean refresh) {
		if (!refresh && lastDeviceActiveResponse != null
				&& System.currentTimeMillis() - lastDeviceActiveTs < DEVICE_ACTIVE_CACHE_TIME) {
			return lastDeviceActiveResponse;
		}
		try {
			String response = SoapServices.getDeviceActive(context, getUsername(context), getPassword(context));
			if ("1".equals(response) || "0".equals(response)) {
				lastDeviceActiveResponse = response;
				lastDeviceActiveTs = System.currentTimeMillis();
			}
			return response;
		} catch (ConnectionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* ------------------------ device ------------------------ */
	/**
	 * What the login tells the server about the device. "comAndroidContacts": whether the
	 * contacts provider (com.android.contacts) that the sync reads and writes is there.
	 */
	public static JSONObject getDeviceSpecs(Context context) {
		JSONObject specs = new JSONObject();
		boolean contacts;
		try {
			ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
			contacts = client != null;
			if (client != null) {
				client.release();
			}
		} catch (SecurityException e) {
			// refused for lack of the contacts permission, so the provider is there
			contacts = true;
		}
		try {
			specs.put("comAndroidContacts", contacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return specs;
	}

	/** The serial number of the SIM, or null when there is none or it may not be read. */
	public static String getSimSerialNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null ? tm.getSimSerialNumber() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/** SIM contacts live in accounts whose type names the SIM, e.g. "vnd.sec.contact.sim". */
	public static boolean isSimAccount(String accountType) {
		return accountType != null && accountType.toLowerCase(Locale.ROOT).contains("sim");
	}

	public static boolean isInternetAvailable() {
		return Utils.checkConnection(appContext);
	}

	/* ------------------------ edit bookkeeping ------------------------ */
	/** Items added while editing a card; set to null to start again. */
	public static List<Object> getAddedItems() {
		if (addedItems == null) {
			addedItems = new ArrayList<Object>();
		}
		return addedItems;
	}

	public static void setAddedItems(List<Object> items) {
		addedItems = items;
	}

	/** Items removed while editing a card; set to null to start again. */
	public static List<RemoveClass> getRemoveItems() {
		if (removeItems == null) {
			removeItems = new ArrayList<RemoveClass>();
		}
		return removeItems;
	}

	public static void setRemoveItems(List<RemoveClass> items) {
		removeItems = items;
	}

	/** The contact with this local id has been confirmed by the server. */
	public static void removeContactFromConfirm(int idDisp) {
		contactForConfirm.remove(Integer.valueOf(idDisp));
	}

	/* ------------------------ QR ------------------------ */
	public static LxCard getQrCard(Context context) {
		return PreferencesHelper.getQr(context, null);
	}

	public static void setQrCard(Context context, LxCard card) {
		PreferencesHelper.setQr(context, card);
	}

	/** No code produces a scanned result any more (QR contacts come through mCard), so null. */
	public static ParsedResult getParsedResult() {
		return null;
	}
}
