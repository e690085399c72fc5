package com.welviren.kcode.webservices;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;

import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.LxCard;

import standin.Boss;
import standin.KCodeServer;
import standin.Model;
import standin.Xmpp;

/** What the tests of the background sync look at on either side: the device and the service. */
class SyncSides {

	/** A card (LxCard XML) as the service sends it, with a name and a mobile phone. */
	static String card(String name, String surname, String phone) {
		return "<?xml version=\"1.0\"?><contacto idDisp=\"0\" idWeb=\"0\" kcode=\"\" rev=\"2024-01-01 10:00:00\"><nombre><![CDATA["
				+ name + "]]></nombre><apellidos><![CDATA[" + surname + "]]></apellidos><tels><tel><lugar>mobile</lugar>"
				+ "<tipo>mobile</tipo><valor>" + phone + "</valor></tel></tels></contacto>";
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's local contact with this idWeb, as XML; "" when there is none. */
	static String local(int idWeb) {
		LxCard card = Globals.getDbManager(context()).getContactWeb(String.valueOf(idWeb));
		return card == null ? "" : card.toXML(context(), false);
	}

	/** The data of the device's live contacts, "account type: value; " for each row. */
	static String device() {
		StringBuilder rows = new StringBuilder();
		Cursor c = context().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.Data.DATA1 }, "deleted <> 1", null, null);
		while (c.moveToNext())
			rows.append(c.getString(0)).append(": ").append(c.getString(1)).append("; ");
		c.close();
		return rows.toString();
	}

	/** The live cards of the account's book on the service. */
	static String onService(Model.Account account) {
		StringBuilder cards = new StringBuilder();
		for (Model.Contact c : account.book.values())
			if (!c.deleted)
				cards.append(c.card);
		return cards.toString();
	}

	static Boss boss(KCodeServer server) {
		return ((Xmpp) server.xmpp()).boss();
	}

	/** The XMPP node of the app's device: lower(kcode) + gid. */
	static String node() {
		return Globals.getUsername(context()).toLowerCase() + Globals.getGID(context());
	}

	/** Whether the device has acked every message the boss pushed to it. */
	static boolean acked(KCodeServer server) {
		return boss(server).queued(node()).isEmpty();
	}

	private static NetworkInfo network;

	/** The device's network goes away (false) or comes back (true), as the system tells the app. */
	static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(up ? network : null);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (up)
			change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
		else
			change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		context().sendBroadcast(change);
	}
}
