/*
 * Works on the contact editor with one device contact present. A new contact whose name is typed
 * and then cleared is saved, and the test waits until its device rows are deleted and the list
 * counter shows one, with the server book still holding a single card. editBob then opens the
 * existing contact's editor, changes the surname and finishes it. The modified_contact dialog
 * keeps the screen open; its negative button closes it and leaves the card unchanged, and on a
 * second try its neutral button sends the new surname. rawContacts counts the device's raw
 * contacts by their deleted flag.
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The answers the contact editor rests on: a new contact saved with nothing in it is answered -1 by the
 * boss (12) and dropped from the app and the device; leaving the editor with changes asks first,
 * and "continue" drops them while "save and quit" sends them (XMPP 3).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContactEditRulesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void emptyContactsAreDroppedAndUnsavedChangesAsk() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register().addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		final MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);

		// The edit bar opens a popup menu, and its first entry starts a new contact.
		list.findViewById(R.id.editBarEdit).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		MyContactsContactEditActivity empty = (MyContactsContactEditActivity) AppRun.follow(list);
		// Typing and then clearing the name leaves the form changed but empty, which is the case
		// the save must drop.
		shadowOf(empty).setCurrentFocus(empty.findViewById(R.id.editName));
		((EditText) empty.findViewById(R.id.editName)).setText("X");
		((EditText) empty.findViewById(R.id.editName)).setText("");
		empty.findViewById(R.id.editBarOk).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Bob's two raw contacts stay; the empty one's two were written, then deleted
				return rawContacts(false) == 2 && rawContacts(true) == 2
						&& "1".equals(((TextView) list.findViewById(R.id.txtCounter2)).getText().toString());
			}
		}));
		// On the server only the device contact's card remains; the empty contact added none.
		assertEquals(1, ann.book.size());

		final Model.Contact bob = ann.book.values().iterator().next();
		MyContactsContactEditActivity edit = editBob(list, "Stoneham");
		AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
		// Leaving with an unsaved surname asks for confirmation instead of finishing.
		assertEquals(edit.getString(R.string.modified_contact), shadowOf(caution).getMessage());
		assertFalse(edit.isFinishing());
		// Here the negative button is continue: it finishes without sending, and the later check
		// that Stoneham is absent from the card shows this.
		caution.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		final MyContactsContactEditActivity discarded = edit;
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return discarded.isFinishing();
			}
		}));

		editBob(list, "Stonehill");
		// The neutral button is save and quit; the card is polled until the new surname arrives.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bob.card.contains("Stonehill");
			}
		}));
		// The surname dropped earlier never reached the card.
		assertFalse(bob.card.contains("Stoneham"));
	}

	/** Opens Bob from the list, his editor from the contact screen, types the surname and leaves (back). */
	private static MyContactsContactEditActivity editBob(MyContactsListActivity list, String surname) {
		ListView rows = (ListView) list.findViewById(R.id.myListView);
		rows.getOnItemClickListener().onItemClick(rows, null, 1, 1);
		MyContactContactActivity shown = (MyContactContactActivity) AppRun.follow(list);
		shown.findViewById(R.id.editBarEdit).performClick();
		MyContactsContactEditActivity edit = (MyContactsContactEditActivity) AppRun.follow(shown);
		shown.finish();
		shadowOf(edit).setCurrentFocus(edit.findViewById(R.id.editSurname));
		((EditText) edit.findViewById(R.id.editSurname)).setText(surname);
		// back: the system finishes the screen (finishAfterTransition, then finish)
		edit.finish();
		// Returned although finish was called, because a pending change turns finish into the
		// caution dialog, as the caller checks.
		return edit;
	}

	/**
	 * Queries RawContacts by the DELETED flag as 1 or 0, and closes the cursor before returning
	 * its count.
	 */
	private static int rawContacts(boolean deleted) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI, null,
				RawContacts.DELETED + " = ?", new String[] { deleted ? "1" : "0" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
