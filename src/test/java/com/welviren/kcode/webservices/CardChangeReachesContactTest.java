package com.welviren.kcode.webservices;

import static com.welviren.kcode.AppRun.waitFor;
import static com.welviren.kcode.webservices.SyncSides.acked;
import static com.welviren.kcode.webservices.SyncSides.device;
import static com.welviren.kcode.webservices.SyncSides.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welviren.kcode.AnotherDevice;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * User A changes the card on A's phone (updateprofile, changeprivacy); the app runs as B, who
 * holds A, and gets A's card as A's kcode shows it (7): B's contact in the app and in the device's
 * contacts change. An item A keeps private does not reach B.
 */
@RunWith(RobolectricTestRunner.class)
public class CardChangeReachesContactTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void aCardChangeReachesTheContactsOfItsOwner() throws Exception {
		Model.Account ann = server.model().addAccount("ann2", "secretA", "Ann", "Lee", "ann@mail.example");
		Model.Account bob = server.model().addAccount("bob2", "secretB", "Bob", "Hill", "bob@mail.example");
		server.model().connect(ann, bob);
		final int annOfBob = bob.book.keySet().iterator().next();
		ContactsProviderStandIn.register();
		AppRun.device();
		AppRun.loginAs("bob2", "secretB");
		assertTrue(waitFor(() -> local(annOfBob).contains("Ann") && device().contains("Ann Lee") && acked(server), 30000));

		// Ann adds a phone, private for now: Bob's contact stays as it was
		AnotherDevice annPhone = new AnotherDevice(server.base(), "ann2", "secretA", "ann-phone");
		assertEquals("OK", annPhone.login());
		String echoed = annPhone.call("updateprofile", "xml",
				ann.card().replace("<tels/>", "<tels><tel><lugar>mobile</lugar><tipo>mobile</tipo><valor>+34600777888</valor></tel></tels>"),
				"isold", "1");
		assertTrue(echoed.contains("+34600777888"));
		assertFalse(waitFor(() -> local(annOfBob).contains("+34600777888"), 3000));

		// Ann lets her contacts see it through her kcode: Bob's contact gets it, in the app and the device's contacts
		String phoneId = echoed.replaceAll("(?s).*<tel id=\"(\\d+)\".*", "$1");
		assertEquals("OK", annPhone.call("changeprivacy", "kcode", "ann2", "privacydata", "[[\"phone\"," + phoneId + ",1]]", "comment", ""));
		assertTrue(waitFor(() -> local(annOfBob).contains("+34600777888") && device().contains("+34600777888") && acked(server), 30000));
		assertFalse(local(annOfBob).contains("ann@mail.example"));
	}
}
