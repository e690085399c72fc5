/*
 * Runs the request flow of a logged-in account against a KCodeServer, using SoapServices calls to
 * act for the other users' devices and the server's Model to check the outcome. dialog finds
 * FragmentRequestDialog by its "requestFragment" tag, list waits until the requests screen's
 * container holds a visible fragment of the wanted type, count builds a poll on a list's adapter
 * size, and row finds a position by the name its row shows. link searches one account's book for a
 * live contact tied to another account. Each step expects the list counts left by the step before,
 * so the order matters.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.classes.FragmentMyRequests;
import com.welviren.kcode.classes.FragmentRequests;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * A request from another user (XMPP 19) raises FragmentRequestDialog; "show all" opens the
 * requests; accepting one gives both users each other's card (the app's copy arrives by XMPP 5),
 * rejecting one drops it; a sent request is listed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestsTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void receivedRequestsAreAcceptedOrRejectedAndSentOnesDeleted() throws Exception {
		// Four accounts: the logged-in one, two that send it requests, and one that receives a
		// request from it.
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		final Model.Account bob = server.model().addAccount("bob1", "secret2", "Bob", "Stone", "bob@mail.example");
		server.model().addAccount("carol1", "secret3", "Carol", "Diaz", "carol@mail.example");
		final Model.Account dave = server.model().addAccount("dave1", "secret4", "Dave", "Kim", "dave@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		final KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		// what the other users' devices do
		assertEquals("OK", SoapServices.sendRequest("carol1", "secret3", String.valueOf(ann.id), "carol1"));
		// Two requests arrive, so the received list further down must reach a count of 2.
		assertEquals("OK", SoapServices.sendRequest("bob1", "secret2", String.valueOf(ann.id), "bob1"));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(home) != null && dialog(home).isShowing();
			}
		}, 30000));

		// The test expects the negative button of the request dialog to open
		// NotificationsRequestActivity.
		dialog(home).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		NotificationsRequestActivity requests = AppRun.waitForScreen(NotificationsRequestActivity.class, 20000);
		final ListView received = list(requests, FragmentRequests.class);
		assertTrue(AppRun.waitFor(count(received, 2), 20000));

		// nothing checked: accept does nothing
		requests.findViewById(R.id.btnAccept).performClick();
		// The wait's result is ignored; with no row checked the list should stay at 2, and the
		// server still holding both requests confirms it.
		AppRun.waitFor(count(received, 1), 2000);
		assertEquals(2, SoapServices.getExternalRequests("ann1", "secret1", -1L).size());

		// row resolves the position by displayed name, so the test does not depend on the order in
		// which requests are listed.
		received.setItemChecked(row(received, "Bob Stone"), true);
		requests.findViewById(R.id.btnAccept).performClick();
		assertTrue(AppRun.waitFor(count(received, 1), 20000));
		// Acceptance is checked on both sides: the accepter's contact for the sender must gain
		// local ids (up to 30 seconds), and the sender must also hold a contact for the accepter.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Model.Contact c = link(ann, bob);
				return c != null && !c.localIds.isEmpty();
			}
		}, 30000));
		assertNotNull(link(bob, ann));

		received.setItemChecked(row(received, "Carol Diaz"), true);
		requests.findViewById(R.id.btnReject).performClick();
		assertTrue(AppRun.waitFor(count(received, 0), 20000));
		// Rejecting clears the request on both ends: nothing left for the receiver and nothing in
		// the sender's own sent list.
		assertEquals(0, SoapServices.getExternalRequests("ann1", "secret1", -1L).size());
		assertEquals(0, SoapServices.getMyRequests("carol1", "secret3").size());

		// This request is sent by the logged-in account, so it appears under the My requests tab
		// rather than among received ones.
		assertEquals("OK", SoapServices.sendRequest("ann1", "secret1", String.valueOf(dave.id), "ann1"));
		requests.findViewById(R.id.rbMyRequests).performClick();
		final ListView sent = list(requests, FragmentMyRequests.class);
		assertTrue(AppRun.waitFor(count(sent, 1), 20000));
		assertEquals("Dave Kim", ((JsonRequestResponse) sent.getAdapter().getItem(0)).user_name);
		// The remove control is clicked on a row view built fresh from the adapter; the deletion
		// must also leave the receiver with no requests.
		sent.getAdapter().getView(0, null, sent).findViewById(R.id.btnRemoveArea).performClick();
		assertTrue(AppRun.waitFor(count(sent, 0), 20000));
		assertEquals(0, SoapServices.getExternalRequests("dave1", "secret4", -1L).size());
	}

	private static AlertDialog dialog(KCodeActivity home) {
		FragmentRequestDialog f = (FragmentRequestDialog) home.getSupportFragmentManager().findFragmentByTag("requestFragment");
		// Null while no request dialog has been raised, which the polling caller treats as not
		// shown yet.
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	/** The list of the given fragment, once the requests screen shows it. */
	private static ListView list(final NotificationsRequestActivity screen, final Class<? extends ListFragment> type) throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.container);
				return type.isInstance(f) && f.getView() != null;
			}
		}, 20000));
		// The cast relies on the wait above having seen a ListFragment of the asked type in the
		// container; a timeout fails the assertion first.
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
	}

	private static Callable<Boolean> count(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter counts as not loaded rather than as zero rows, so count(list,
				// 0) also needs the adapter set.
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		};
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (name.equals(((android.widget.TextView) v.findViewById(R.id.editText)).getText().toString()))
				return i;
		}
		// With no match the test fails here rather than going on with an invalid position.
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Deleted contacts are skipped, so a link that was removed is not found; null when nothing
	 * matches.
	 */
	private static Model.Contact link(Model.Account viewer, Model.Account owner) {
		for (Model.Contact c : viewer.book.values())
			if (!c.deleted && c.linked == owner)
				return c;
		return null;
	}
}
