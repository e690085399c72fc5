/*
 * Sets up four accounts and two pending requests to ann1, from carl1 first and then dora1. It logs
 * ann1 in and has the server add cards carrying the kcodes dora1 and eve1. action long-clicks a
 * row by its shown name, waits for the menu's loading view to go, and clicks the entry whose text
 * matches; if none matches it dismisses the menu and returns false. Sending to eve1 is confirmed
 * by a toast and by the entry no longer being offered. Accepting on dora1's row is confirmed by
 * dora1's book gaining a card while carl1's stays empty, so the request accepted is the contact's
 * own and not the older one.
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
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The contact list's long-click actions on a contact who is a kcode user: a contact request is sent, after
 * which the contact's menu no longer offers one, and of two pending requests the one from the
 * contact's own user is the one accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRequestActionsTest {

	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void requestsFromTheListGoToTheContactsUser() throws Exception {
		Model model = server.model();
		final Model.Account ann = model.addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		final Model.Account carl = model.addAccount("carl1", "secret3", "Carl", "Moor", "carl@mail.example");
		final Model.Account dora = model.addAccount("dora1", "secret4", "Dora", "Evans", "dora@mail.example");
		model.addAccount("eve1", "secret5", "Eve", "Hill", "eve@mail.example");
		// Carl's request comes first, Dora's second
		assertEquals("OK", SoapServices.sendRequest("carl1", "secret3", String.valueOf(ann.id), "carl1"));
		assertEquals("OK", SoapServices.sendRequest("dora1", "secret4", String.valueOf(ann.id), "dora1"));
		ContactsProviderStandIn.register();
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		// The kcode cards are added on the server after the contacts screen is asked for; the wait
		// below lets them show up in the list.
		model.addContact(ann, kcodeCard("Dora", "Evans", "dora1"));
		model.addContact(ann, kcodeCard("Eve", "Hill", "eve1"));
		final MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);
		final ListView rows = (ListView) list.findViewById(R.id.myListView);
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rows show the name and surname separated by two spaces, and the lookups below
				// use that form.
				return AppRun.visibleTexts(list).contains("Eve  Hill") && AppRun.visibleTexts(list).contains("Dora  Evans");
			}
		}));

		assertTrue(action(list, rows, "Eve  Hill", R.string.send_contact_request));
		toast(list, R.string.request_sended_);
		// Once a request has been sent, the same row's menu no longer offers to send one.
		assertFalse(action(list, rows, "Eve  Hill", R.string.send_contact_request));

		assertTrue(action(list, rows, "Dora  Evans", R.string.accept_contact_request));
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !dora.book.isEmpty();
			}
		}));
		// carl1's older request is left pending, so carl1 gets no card.
		assertTrue(carl.book.isEmpty());
	}

	private static String kcodeCard(String name, String surname, String kcode) {
		// Fills the shared card's empty kcode attribute with the given kcode, so the row stands
		// for that user.
		return MyContactsListTest.card(name, surname, "+34600999000").replace("kcode=\"\"", "kcode=\"" + kcode + "\"");
	}

	private static void toast(final MyContactsListActivity list, final int text) throws Exception {
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getString(text).equals(AppRun.latestToast());
			}
		}));
	}

	/**
	 * Long-clicks the contact's row and, once the service's answers have completed its menu, picks
	 * the action; false when the menu does not offer it.
	 */
	private static boolean action(final MyContactsListActivity list, ListView rows, String name, int action) throws Exception {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Only rows of view type 0 are compared by the text in their editText; rows of other
			// types are skipped.
			if (rows.getAdapter().getItemViewType(i) == 0
					&& name.equals(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.editText)).getText().toString())) {
				// The long-click listener is called directly, with the position used as both
				// position and id and no view passed.
				rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
				final Dialog menu = ShadowDialog.getLatestDialog();
				assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						// The menu is complete only once the loading view is GONE; entries are
						// read only after that.
						return menu.findViewById(R.id.loading).getVisibility() == View.GONE;
					}
				}));
				ListView actions = (ListView) menu.findViewById(R.id.list);
				for (int a = 0; a < actions.getAdapter().getCount(); a++) {
					// Entries are matched by their shown text, so the check follows the current
					// string resources.
					if (list.getString(action).equals(((MyContactsListActivity.ContextObject) actions.getAdapter().getItem(a)).value)) {
						actions.performItemClick(null, a, a);
						return true;
					}
				}
				// The menu is closed so it is not left open when the next call opens another one.
				menu.dismiss();
				return false;
			}
		}
		// No contact row shows that name.
		throw new AssertionError(name + ": no row");
	}
}
