/*
 * Runs one Robolectric test that logs the app in as kim1 and logs a second device, tablet-1, into
 * the same account through the service's API. Each change is made from the tablet or pushed
 * straight to the app's node with boss(server).push, and must then show up in the app's own data.
 * Each step waits with waitFor until its change is visible and, in most steps, until acked(server)
 * finds nothing left queued for the node, so the next step starts from an empty queue. All steps
 * run in order against the one server started in startServer.
 */
package com.welviren.kcode.webservices;

import static com.welviren.kcode.AppRun.waitFor;
import static com.welviren.kcode.webservices.SyncSides.acked;
import static com.welviren.kcode.webservices.SyncSides.boss;
import static com.welviren.kcode.webservices.SyncSides.card;
import static com.welviren.kcode.webservices.SyncSides.context;
import static com.welviren.kcode.webservices.SyncSides.device;
import static com.welviren.kcode.webservices.SyncSides.local;
import static com.welviren.kcode.webservices.SyncSides.network;
import static com.welviren.kcode.webservices.SyncSides.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welviren.kcode.AnotherDevice;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.storage.GroupsDataSource;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The pushes that change the user's own data: each is applied and acked. 15 and 14 (the card and
 * what a kcode shows, changed elsewhere: fetched anew), 42 (kcodes), 16 (groups), 62 (contacts taken
 * out of the device's contacts), 65 (master accounts), 40 (the password, which the XMPP login follows).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPushesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		// Started once for the class; the test adds its own accounts to this server's model.
		server = KCodeServer.start();
	}

	@Test
	public void pushesChangeTheOwnDataAndAreAcked() throws Exception {
		final Model.Account kim = server.model().addAccount("kim1", "secret1", "Kim", "Ode", "kim@mail.example");
		// lea is the idWeb of the contact on the service; local() and the pushes below use this
		// same id.
		final int lea = server.model().addContact(kim, card("Lea", "Park", "+34600111333"));
		ContactsProviderStandIn.register();
		AppRun.device();
		AppRun.loginAs("kim1", "secret1");
		AnotherDevice tablet = new AnotherDevice(server.base(), "kim1", "secret1", "tablet-1");
		assertEquals("OK", tablet.login());
		// Waits for the first sync to bring Lea into the app and the device's contacts, so the
		// pushes below act on a contact the app already holds.
		assertTrue(waitFor(() -> local(lea).contains("Lea") && device().contains("Lea Park") && acked(server), 30000));

		// Only the CDATA name changes from Kim to Kimberly, so getName reads Kimberly only once
		// the app has fetched its card anew.
		tablet.call("updateprofile", "xml", kim.card().replace("[CDATA[Kim]]", "[CDATA[Kimberly]]"), "isold", "1");
		assertTrue(waitFor(() -> "Kimberly".equals(profile().getCard().getName()) && acked(server), 30000));
		assertEquals("OK", tablet.call("changeprivacy", "kcode", "kim1", "privacydata", "[[\"photo\",0,2]]", "comment", ""));
		// The privacy push is applied to the first kcode's visibility entry, whose image value
		// must then read 2.
		assertTrue(waitFor(() -> Integer.valueOf(2).equals(profile().getVisibility().get(0).getImage()) && acked(server), 30000));

		tablet.call("setkcodesactive", "activedata", "[{\"kcode\":\"kim1\",\"comment\":\"work\",\"active\":1}]");
		assertTrue(waitFor(() -> "work".equals(profile().getVisibility().get(0).getComment()) && acked(server), 30000));

		// creategroup answers with the new group's web id, which is parsed here so getGroupByIdWeb
		// can look it up.
		final int group = Integer.parseInt(tablet.call("creategroup", "groupname", "Friends"));
		// The app handles each push on its own thread, so the member push waits until the group is in.
		assertTrue(waitFor(() -> new GroupsDataSource(context()).getGroupByIdWeb(group) != null && acked(server), 30000));
		tablet.call("addgroupcontact", "groupid", String.valueOf(group), "contactsid", String.valueOf(lea));
		assertTrue(waitFor(() -> {
			GroupsDataSource groups = new GroupsDataSource(context());
			GroupClass friends = groups.getGroupByIdWeb(group);
			return friends != null && "Friends".equals(friends.getName()) && groups.getContactsGroupCount(friends) == 1 && acked(server);
		}, 30000));

		boss(server).push(node(), 62, "{\"toNative\":0,\"operation\":0,\"contacts\":\"" + lea + "\"}");
		assertTrue(waitFor(() -> !device().contains("Lea Park") && acked(server), 30000));
		assertFalse(Globals.getDbManager(context()).getContactWeb(String.valueOf(lea)).toNative);

		// Afterwards the app must hold exactly one master account, with the pushed name and flag
		// "0".
		boss(server).push(node(), 65, "0" + Constants.SEPARATOR + "[{\"account\":\"kim@gmail.example\",\"flag\":\"0\",\"type\":\"com.google\"}]");
		assertTrue(waitFor(() -> {
			List<JsonAccountResponse> masters = ContactsManager.getMasterAccounts(context());
			return masters.size() == 1 && "kim@gmail.example".equals(masters.get(0).account) && "0".equals(masters.get(0).flag);
		}, 20000));

		// The app has to store secret2 before the network is dropped, so the reconnection below
		// has to succeed with the new password.
		assertEquals("OK", tablet.raw("changepassword", "kcode", "kim1", "oldpassword", "secret1", "newpassword", "secret2"));
		assertTrue(waitFor(() -> "secret2".equals(Globals.getPassword(context())) && acked(server), 30000));
		network(false);
		assertTrue(waitFor(() -> !AppRun.xmppService().services.isConnected(), 20000));
		network(true);
		assertTrue(waitFor(() -> AppRun.xmppService().services.isConnected(), 30000));
	}

	/**
	 * Read anew on each call, so every poll of waitFor sees the profile as the app holds it at
	 * that moment.
	 */
	private static ProfileClass profile() {
		return Globals.getMyProfileClone(context());
	}
}
