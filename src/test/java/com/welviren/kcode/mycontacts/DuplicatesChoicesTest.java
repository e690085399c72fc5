/*
 * Checks three outcomes of NotificationsDuplicationsActivity for one logged-in account. With only
 * one device contact, the screen shows no_results. After the server adds a card with the same
 * phone written with spaces, the pair appears, and btnNoMerge removes it from the list without
 * deleting either card. When the screen is opened again the pair is back, and btnRemove2 followed
 * by the dialog's negative button deletes the added card. open walks from home to the screen, and
 * pairs waits until the list holds exactly one row.
 */
package com.welviren.kcode.mycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.activities.NotificationsDuplicationsActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The duplicates screen's other answers: with no duplicates it says there are no results; "don't merge"
 * drops the pair and keeps both cards; deleting one card of a pair deletes it (XMPP 2).
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicatesChoicesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void noPairsDontMergeAndDeleteOne() throws Exception {
		// The account is kept so its server-side book can be checked after each choice.
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register().addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		final NotificationsDuplicationsActivity none = open(home);
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.getString(R.string.no_results).equals(AppRun.latestToast());
			}
		}));
		none.finish();

		// The added card repeats the device contact's number with spaces; addContact returns the
		// key of the card in book.
		final int copy = server.model().addContact(ann, MyContactsListTest.card("Robert", "Stone", "+34 600 111 222"));
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the card has local ids, meaning it has been written to the device,
				// so the duplicate search can see both cards.
				return !ann.book.get(copy).localIds.isEmpty();
			}
		}));
		final ListView pairs = pairs(open(home));
		pairs.getAdapter().getView(0, null, pairs).findViewById(R.id.btnNoMerge).performClick();
		// Not merging empties the list at once, and the server card stays undeleted.
		assertEquals(0, pairs.getAdapter().getCount());
		assertFalse(ann.book.get(copy).deleted);

		final ListView again = pairs(open(home));
		again.getAdapter().getView(0, null, again).findViewById(R.id.btnRemove2).performClick();
		// The negative button of this dialog is the one that confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter().getCount() == 0 && ann.book.get(copy).deleted;
			}
		}));
		assertFalse(ann.book.values().iterator().next().deleted);
	}

	/** Home → notifications → duplicates. */
	private static NotificationsDuplicationsActivity open(KCodeActivity home) throws Exception {
		home.findViewById(R.id.btnNotification).performClick();
		// follow returns the notifications screen opened by the bell, and its first bar button
		// opens the duplicates screen.
		AppRun.follow(home).findViewById(R.id.mainBarBtn0).performClick();
		return AppRun.waitForScreen(NotificationsDuplicationsActivity.class, 20000);
	}

	/** The screen's list once it holds its one pair. */
	private static ListView pairs(NotificationsDuplicationsActivity duplicates) throws Exception {
		final ListView pairs = duplicates.getListView();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pairs.getAdapter() != null && pairs.getAdapter().getCount() == 1;
			}
		}));
		return pairs;
	}
}
