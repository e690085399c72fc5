/*
 * Seeds ann, bob and 51 accounts that share the family name Many, then logs in as ann and works
 * the global search. There are four refusals, each judged by the latest toast: a mail with no name
 * or family name, a malformed mail, a family name matching too many accounts, and one matching
 * none. Then a real hit opens the results and Bob's screen. The request button there sends a
 * request and adds Bob. The test confirms this through bob1's external requests and ann's address
 * book. Fields are set or cleared between searches, because each search reads all three text
 * fields as they stand.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.mycontacts.MyContactKylookContactActivity;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * Home → search (no criteria, a bad mail, too many results and none found) → results → the found
 * user → a request sent (createrequest) and the user added (addcontact).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPeopleTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void findsAUserSendsARequestAndAddsThem() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		final Model.Account bob = server.model().addAccount("bob1", "secret2", "Bob", "Stone", "bob@mail.example");
		// Enough accounts share the family name Many for that search to be turned away as too many
		// results.
		for (int i = 0; i < 51; i++)
			server.model().addAccount("many" + i, "secret3", "Max", "Many", "many" + i + "@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();

		KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		home.findViewById(R.id.btnSearch).performClick();
		// AppRun.follow builds the activity that the home click started. The cast holds only if
		// that is the search screen.
		final GlobalSearchActivity search = (GlobalSearchActivity) AppRun.follow(home);

		type(search, R.id.txtEmail, "bob@mail.example");
		search.findViewById(R.id.editBarEdit).performClick();
		// Read at once, with no polling, so this refusal is made on the device before any service
		// call.
		assertEquals(search.getString(R.string.you_should_complete_at_least_kcode_name_or_family_name), AppRun.latestToast());

		type(search, R.id.txtName, "Bob");
		type(search, R.id.txtEmail, "bob@mail");
		search.findViewById(R.id.editBarEdit).performClick();
		assertEquals(search.getString(R.string.errorIncorrectMail), AppRun.latestToast());

		// The bad mail and the name are cleared, so the next search is by family name alone.
		type(search, R.id.txtName, "");
		type(search, R.id.txtEmail, "");
		type(search, R.id.txtFamilyName, "Many");
		search.findViewById(R.id.editBarEdit).performClick();
		// This search goes to the service, so the toast is polled for up to 20 s.
		assertTrue(AppRun.waitFor(toast(search.getString(R.string.there_are_too_many_results_please_restrict_your_search_)), 20000));

		type(search, R.id.txtFamilyName, "Nobody");
		search.findViewById(R.id.editBarEdit).performClick();
		assertTrue(AppRun.waitFor(toast(search.getString(R.string.there_is_not_results_)), 20000));

		// The family name is cleared, so only the name and a well-formed mail are sent.
		type(search, R.id.txtFamilyName, "");
		type(search, R.id.txtName, "Bob");
		type(search, R.id.txtEmail, "bob@mail.example");
		search.findViewById(R.id.editBarEdit).performClick();
		GlobalSearchListResultActivity results = AppRun.waitForScreen(GlobalSearchListResultActivity.class, 20000);
		// A result row shows the first and last name together.
		assertTrue(AppRun.visibleTexts(results).contains("Bob Stone"));

		ListView list = results.getListView();
		// performItemClick needs a row view. One is built from the adapter at position 0, which is
		// Bob's row as the text check above shows.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final MyContactKylookContactActivity found = (MyContactKylookContactActivity) AppRun.follow(results);
		assertTrue(AppRun.visibleTexts(found).contains("bob1"));
		// the screen made again once the app's memory is gone (no search result held) closes
		Globals.jsonUser = null;
		// The new instance is built from the found screen's own intent, so the cleared global is
		// the only difference.
		assertTrue(Robolectric.buildActivity(MyContactKylookContactActivity.class, found.getIntent()).create().get().isFinishing());
		found.findViewById(R.id.btnRequest).performClick();
		// Both must hold: the screen has closed and the contact_added toast is the latest.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return found.isFinishing() && found.getString(R.string.contact_added).equals(AppRun.latestToast());
			}
		}, 20000));

		// Exactly one request is waiting for bob1 after the click.
		assertEquals(1, SoapServices.getExternalRequests("bob1", "secret2", -1L).size());
		// user_id is held as a String, so the numeric id is turned into text for the comparison.
		assertEquals(ann.id + "", SoapServices.getExternalRequests("bob1", "secret2", -1L).get(0).user_id);
		Model.Contact added = null;
		// Compares by reference: the contact must be linked to bob's very Account object.
		for (Model.Contact c : ann.book.values())
			if (c.linked == bob)
				added = c;
		assertNotNull(added);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * A condition for AppRun.waitFor. equals is called on the expected text, so while no toast
	 * exists the check is just false.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(AppRun.latestToast());
			}
		};
	}
}
