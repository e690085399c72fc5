/*
 * Tests the contact list opened from home, with two device contacts and a third contact added on
 * the server after login. It checks the counter, filtering, the section index, the menu's sort and
 * "messages" picker, and the long-click actions. Each result is read on screen, from the started
 * intents or from the server model. The helpers hide the plumbing: card builds the contact XML the
 * model takes, waitFor polls for up to 30 seconds and is also used by the groups tests, and filter
 * and contextAction wait for the work they set off.
 */
package com.welviren.kcode.mycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The contact list from home: the device's contacts and a contact the service pushes, the
 * filter (one that matches nothing first), the alphabet index, the menu's sort and "messages" and the
 * long-click actions: share the kcode, send the vCard, add to a new group, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MyContactsListTest {

	/**
	 * Started once in s(); its model holds the account's book and groups, which the assertions
	 * read.
	 */
	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void listFiltersIndexesAndActsOnContacts() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn provider = ContactsProviderStandIn.register();
		provider.addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		provider.addDeviceContact("Carla Diaz", "+34600333444", "carla@mail.example");
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		// Added on the server after login and before the list screen, as the contact the service
		// pushes; its id is kept to check the deletion at the end.
		final int dora = server.model().addContact(ann, card("Dora", "Evans", "+34600777888"));
		final MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);
		final ListView rows = (ListView) list.findViewById(R.id.myListView);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.visibleTexts(list).contains("Dora  Evans");
			}
		}));
		// The two device contacts plus Dora give 3.
		assertEquals("3", counter(list));

		// The filter text contains a quote and matches nothing, so the counter must show 0.
		filter(list, "zz'");
		assertEquals("0", counter(list));
		// "car" matches only Carla, so 1; Bob's row must be gone from the screen.
		filter(list, "car");
		assertEquals("1", counter(list));
		assertFalse(AppRun.visibleTexts(list).contains("Bob  Stone"));
		list.findViewById(R.id.btnClear).performClick();
		// Clearing the filter brings all three contacts back.
		assertEquals("3", counter(list));

		SectionIndexer index = (SectionIndexer) rows.getAdapter();
		// The adapter's sections are searched for "C"; its header row sits at
		// getPositionForSection, and Carla, the only C name, sits right after it.
		int header = index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("C"));
		assertEquals("C", text(rows, header, R.id.textView1));
		assertEquals("Carla  Diaz", text(rows, header + 1, R.id.editText));

		// menu: sort by family name, and back
		menu(list, 1);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.visibleTexts(list).contains("Stone, Bob");
			}
		}));
		menu(list, 1);

		// menu: messages → tick Bob → SMS to his phone
		menu(list, 4);
		// Menu item 4 opened the picker for messages, which follow() now builds from the started
		// intent.
		Activity pick = AppRun.follow(list);
		ListView pickRows = (ListView) pick.findViewById(R.id.myListView);
		// Position 1 is taken as Bob's row; ticking it and pressing the bar button starts an SMS
		// to his phone only.
		pickRows.getAdapter().getView(1, null, pickRows).performClick();
		pick.findViewById(R.id.editBarEdit).performClick();
		Intent sms = shadowOf(pick).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:+34600111222"), sms.getData());
		pick.finish();

		// share my kcode with Carla
		contextAction(rows, "Carla  Diaz", R.string.send_address_data);
		// Item 0 of the share dialog is picked; the started intent is a wrapper whose EXTRA_INTENT
		// carries the actual send.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ann1"));
		assertEquals("carla@mail.example", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Carla's vCard
		contextAction(rows, "Carla  Diaz", R.string.send_vcard);
		Uri vcard = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		// The vCard is written to a file whose path comes from the stream extra; reading it as
		// UTF-8 must find Carla's name.
		assertTrue(new String(Files.readAllBytes(new File(vcard.getPath()).toPath()), "UTF-8").contains("Carla"));

		// Bob into a new group "Friends"
		contextAction(rows, "Bob  Stone", R.string.add_to_group);
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.editGroup)).setText("Friends");
		// Confirming the new group leads to a second dialog titled with the add-to-group action,
		// whose negative button puts Bob into Friends.
		create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
				return groups.isShowing() && list.getString(R.string.add_to_group).equals(shadowOf(groups).getTitle().toString());
			}
		}));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ann.groups.size() == 1 && ann.groups.values().iterator().next().members.size() == 1;
			}
		}));
		assertEquals("Friends", ann.groups.values().iterator().next().name);

		// delete Dora (XMPP 2)
		contextAction(rows, "Dora  Evans", R.string.delete);
		// the deletion reads the list's rows in the background: confirm once no reload of the list is due
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "".equals(Globals.lastSearch);
			}
		}));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The deletion is checked on both sides: the server marks Dora's entry deleted,
				// and the counter drops from 3 to 2.
				return ann.book.get(dora).deleted && "2".equals(counter(list));
			}
		}));
		assertFalse(AppRun.visibleTexts(list).contains("Dora  Evans"));
	}

	/**
	 * Builds the contact XML that the server model's addContact takes, with one mobile phone and
	 * an empty kcode; name, surname and phone are placed inside CDATA sections as given.
	 */
	static String card(String name, String surname, String phone) {
		return "<?xml version=\"1.0\"?>\n<contacto idDisp=\"0\" idWeb=\"0\" kcode=\"\" rev=\"2024-01-01 10:00:00\">"
				+ "<nombre><![CDATA[" + name + "]]></nombre><apellidos><![CDATA[" + surname + "]]></apellidos>"
				+ "<tels><tel><tipo><![CDATA[mobile]]></tipo><valor><![CDATA[" + phone + "]]></valor></tel></tels></contacto>";
	}

	/**
	 * Also used by the groups tests; it polls condition through AppRun.waitFor for up to 30
	 * seconds, and callers wrap the result in assertTrue.
	 */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return AppRun.waitFor(condition, 30000);
	}

	/**
	 * Returns the shown count as text, so comparisons use strings such as "3".
	 */
	private static String counter(Activity list) {
		return ((TextView) list.findViewById(R.id.txtCounter2)).getText().toString();
	}

	/** Picks the item at position from the list's menu (the PowerMenu). */
	private static void menu(Activity list, int position) {
		// The popup is found as the application's latest popup window, so it must be the one this
		// bar button just opened; position serves as both position and id.
		list.findViewById(R.id.editBarEdit).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
	}

	/** Types the filter and waits out the pause after which the list reloads. */
	private static void filter(Activity list, String text) throws Exception {
		((EditText) list.findViewById(R.id.txtSearch)).setText(text);
		// The condition never turns true, so this call always runs out its full 2500 ms.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 2500);
	}

	private static String text(ListView rows, int position, int id) {
		// Builds the row view fresh from the adapter, so it reads what that position would show
		// even when it is off screen.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	/** Long-clicks the row showing name and picks the action from the contact's menu. */
	private static void contextAction(ListView rows, String name, int action) throws Exception {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Only rows of view type 0 are compared by name; rows of other types, such as section
			// headers, are skipped before their text is read.
			if (rows.getAdapter().getItemViewType(i) == 0 && name.equals(text(rows, i, R.id.editText))) {
				rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
				ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
				for (int a = 0; a < actions.getAdapter().getCount(); a++) {
					// The action dialog's items are ContextObject entries, matched on their value
					// against the action's string resource.
					if (rows.getContext().getString(action).equals(((MyContactsListActivity.ContextObject) actions.getAdapter().getItem(a)).value)) {
						actions.performItemClick(null, a, a);
						AppRun.waitFor(new Callable<Boolean>() {
							public Boolean call() {
								return true;
							}
						}, 1000);
						return;
					}
				}
			}
		}
		// Reached when no contact row shows name, or when the row's menu lacks the action.
		throw new AssertionError(name + ": no row or action");
	}
}
