/*
 * Gives the device one contact holding bob's mail, then logs in as ann. It waits until the upload
 * puts that mail into ann's address book on the server, which is the case in which bob is expected
 * as a suggestion. From Notifications, the suggestions list shows Bob Stone. Sending with nothing
 * checked leaves bob with no request. Checking the row and sending gives him one request from ann
 * and empties the list. A later visit ends with the no-results toast. List counts are polled
 * through the adapter, since the list fills in the background.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.widget.CheckBox;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ButtonsBar;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * A device contact holds the mail of a user → Notifications → suggestions lists that user →
 * checked and sent with a chosen kcode (createrequest), then suggested no more; sending with nothing
 * checked sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void aSuggestedUserGetsARequest() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		server.model().addAccount("bob1", "secret2", "Bob", "Stone", "bob@mail.example");
		ContactsProviderStandIn.register().addDeviceContact("Bobby", "+34600111222", "bob@mail.example");
		AppRun.device();

		final KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The upload runs after login, so the test polls up to 60 s for the mail to show
				// in any of ann's server-side cards.
				return cards(ann).contains("bob@mail.example");
			}
		}, 60000));
		home.findViewById(R.id.btnNotification).performClick();
		NotificationsMessagesActivity messages = (NotificationsMessagesActivity) AppRun.follow(home);
		messages.findViewById(R.id.mainBarBtn1).performClick();
		final NotificationsSuggestionsActivity ideas = (NotificationsSuggestionsActivity) AppRun.follow(messages);
		final ListView list = ideas.getListView();
		assertTrue(AppRun.waitFor(count(list, 1), 20000));
		// Builds the row view for position 0 and reads the name it shows.
		assertEquals("Bob Stone", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.editText)).getText().toString());

		ButtonsBar bar = (ButtonsBar) ideas.findViewById(R.id.btnsBar);
		// The send button must be shown before it is pressed.
		assertTrue(bar.getButtonRight().isShown());
		bar.getButtonRight().performClick();
		// Item 0 is the first kcode offered in the dialog; ann has only ann1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The result is not asserted, because with nothing checked the list may never empty. The
		// short wait only gives any request time to arrive before the count check.
		AppRun.waitFor(count(list, 0), 2000);
		assertEquals(0, SoapServices.getExternalRequests("bob1", "secret2", -1L).size());

		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).setChecked(true);
		bar.getButtonRight().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The list empties once the checked user has been sent a request.
		assertTrue(AppRun.waitFor(count(list, 0), 20000));
		assertEquals(1, SoapServices.getExternalRequests("bob1", "secret2", -1L).size());
		// The request is from ann, whose id is compared as text.
		assertEquals(String.valueOf(ann.id), SoapServices.getExternalRequests("bob1", "secret2", -1L).get(0).user_id);

		// a requested user is suggested no more
		ideas.findViewById(R.id.mainBarBtn2).performClick();
		// mainBarBtn2 leads back to the messages screen, from which suggestions are loaded afresh.
		NotificationsMessagesActivity again = (NotificationsMessagesActivity) AppRun.follow(ideas);
		again.findViewById(R.id.mainBarBtn1).performClick();
		final NotificationsSuggestionsActivity none = (NotificationsSuggestionsActivity) AppRun.follow(again);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.getString(R.string.no_results).equals(AppRun.latestToast());
			}
		}, 20000));
	}

	/**
	 * Joins every contact's card, so a contains check finds a value in any one of them.
	 */
	private static String cards(Model.Account account) {
		StringBuilder all = new StringBuilder();
		for (Model.Contact c : account.book.values())
			all.append(c.card);
		return all.toString();
	}

	private static Callable<Boolean> count(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is set only once loading ends, so a null adapter counts as not ready
				// rather than throwing.
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		};
	}
}
