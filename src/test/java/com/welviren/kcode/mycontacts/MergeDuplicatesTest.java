/*
 * Two device contacts that share a phone are synced into ann1's book, and the duplicates screen
 * lists them as one pair. btnMerge opens MyContactsContactMergeActivity for a result. Pressing OK
 * with both names and surnames kept is refused with only_one_name. Removing the second name and
 * surname lets the screen finish, after which the server holds one live card with the first name
 * and both mails, and one deleted card. The merge screen's result is then passed back by hand, and
 * only then does the pair leave the list.
 */
package com.welviren.kcode.mycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.activities.NotificationsDuplicationsActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * Two device contacts with one phone are listed as a pair of duplicates; merging them (both
 * names kept first, which the screen refuses) keeps one card with both mails (XMPP 3) and deletes
 * the other (XMPP 2), and the pair leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeDuplicatesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void mergeKeepsOneCardAndDeletesTheOther() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn provider = ContactsProviderStandIn.register();
		provider.addDeviceContact("Bob Stoner", "+34600111222", "bob@mail.example");
		provider.addDeviceContact("Rob Stones", "+34600111222", "rob@mail.example");
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both device contacts must reach the server before the duplicates screen is
				// opened, or there is no pair to find.
				return ann.book.size() == 2;
			}
		}));
		home.findViewById(R.id.btnNotification).performClick();
		AppRun.follow(home).findViewById(R.id.mainBarBtn0).performClick();
		final NotificationsDuplicationsActivity duplicates = AppRun.waitForScreen(NotificationsDuplicationsActivity.class, 20000);
		final ListView pairs = duplicates.getListView();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pairs.getAdapter() != null && pairs.getAdapter().getCount() == 1;
			}
		}));
		assertTrue(AppRun.visibleTexts(duplicates).contains("Bob Stoner"));
		assertTrue(AppRun.visibleTexts(duplicates).contains("Rob Stones"));

		pairs.getAdapter().getView(0, null, pairs).findViewById(R.id.btnMerge).performClick();
		// The pending start is kept so that its request can be answered with receiveResult at the
		// end.
		ShadowActivity.IntentForResult toMerge = shadowOf(duplicates).peekNextStartedActivityForResult();
		MyContactsContactMergeActivity merge = (MyContactsContactMergeActivity) AppRun.follow(duplicates);
		// Gives the merge screen a focused view before OK is pressed, as there would be on a
		// device.
		shadowOf(merge).setCurrentFocus(merge.findViewById(R.id.name1).findViewById(R.id.editText));
		merge.findViewById(R.id.editBarOk).performClick();
		assertEquals(merge.getString(R.string.only_one_name), AppRun.latestToast());
		// The refusal keeps the merge screen open.
		assertFalse(merge.isFinishing());

		// Removing the second contact's name and surname leaves only the first one's.
		merge.findViewById(R.id.name2).findViewById(R.id.btnRemove).performClick();
		merge.findViewById(R.id.surname2).findViewById(R.id.btnRemove).performClick();
		merge.findViewById(R.id.editBarOk).performClick();
		assertTrue(merge.isFinishing());
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts the deleted cards and the live cards that kept the first name and gained
				// both mails; exactly one of each is expected.
				int kept = 0, deleted = 0;
				for (Model.Contact c : ann.book.values()) {
					if (c.deleted)
						deleted++;
					else if (c.card.contains("Bob") && c.card.contains("bob@mail.example") && c.card.contains("rob@mail.example"))
						kept++;
				}
				return kept == 1 && deleted == 1;
			}
		}));
		// The merge screen's result code and intent are handed to the duplicates screen here; the
		// check below depends on this delivery.
		shadowOf(duplicates).receiveResult(toMerge.intent, shadowOf(merge).getResultCode(), shadowOf(merge).getResultIntent());
		assertEquals(0, pairs.getAdapter().getCount());
	}
}
