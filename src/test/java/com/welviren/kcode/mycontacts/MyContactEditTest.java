/*
 * Follows one new contact through its whole life. The list's menu opens the editor, an unknown
 * kcode raises kcode_not_exist_title, and then a name, surname and phone are saved. The test waits
 * for the server card with a local id, then for the app's database row under that id to hold the
 * card's idWeb. The device's Data table is searched for the PROFILE row whose DATA1 is that local
 * id, and a VIEW intent on it resolves to the editor, where a surname change reaches the card.
 * Finally, the contact screen's delete and the dialog's negative button mark the card deleted and
 * finish that screen.
 */
package com.welviren.kcode.mycontacts;

import static org.junit.Assert.assertEquals;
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
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * A new contact from the list's menu (an unknown kcode first) is written to the device and
 * sent (XMPP 1), the boss's answer stores its idWeb; the device's contacts open it by the VIEW
 * intent on the app's profile row, an edit is sent (XMPP 3); the contact screen deletes it (XMPP 2).
 */
@RunWith(RobolectricTestRunner.class)
public class MyContactEditTest {

	/**
	 * MIME type of the app's own row in the device contacts; the editor must be the activity that
	 * handles VIEW for it.
	 */
	private static final String PROFILE = "vnd.android.cursor.item/vnd.com.welviren.kcode.profile";
	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void createViewEditAndDeleteAContact() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		// The device already holds one contact at login, in addition to the one created below.
		ContactsProviderStandIn.register().addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);
		list.findViewById(R.id.editBarEdit).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		MyContactsContactEditActivity edit = (MyContactsContactEditActivity) AppRun.follow(list);

		// the field typed in keeps the focus, as on the device
		shadowOf(edit).setCurrentFocus(edit.findViewById(R.id.editKCode));
		((EditText) edit.findViewById(R.id.editKCode)).setText("nobody9");
		// Checking the kcode asks the server, and nobody9 is not an account, so a dialog is
		// awaited.
		edit.findViewById(R.id.btnKCode).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing();
			}
		}));
		assertEquals(edit.getString(R.string.kcode_not_exist_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The neutral button dismisses the warning and leaves the editor open for the fields
		// filled below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		((EditText) edit.findViewById(R.id.editKCode)).setText("");
		((EditText) edit.findViewById(R.id.editName)).setText("Eva");
		((EditText) edit.findViewById(R.id.editSurname)).setText("Green");
		View phones = edit.findViewById(R.id.folderTelephone);
		// btnTitleAdd adds a phone field to the folder, and the first editText in its container is
		// then filled.
		phones.findViewById(R.id.btnTitleAdd).performClick();
		((EditText) phones.findViewById(R.id.container).findViewById(R.id.editText)).setText("+34600555666");
		edit.findViewById(R.id.editBarOk).performClick();
		// A one-element array lets the anonymous Callable keep the card it finds.
		final Model.Contact[] eva = new Model.Contact[1];
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card is matched by name and phone, and only once it has a local id, so the
				// device row exists.
				for (Model.Contact c : ann.book.values())
					if (c.card.contains("Eva") && c.card.contains("+34600555666") && !c.localIds.isEmpty())
						eva[0] = c;
				return eva[0] != null;
			}
		}));
		// The card's first local id is the device row key used for the app's database and the Data
		// query.
		final String localId = eva[0].localIds.values().iterator().next();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the server's idWeb with the one the app stored for that local id, which
				// is set only after the server answers.
				return String.valueOf(eva[0].idWeb).equals(Globals.getDbManager(RuntimeEnvironment.getApplication()).getContact(Integer.parseInt(localId)).getIdWeb());
			}
		}));

		// the device's contacts: Eva's row of the app opens her in the editor
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID }, ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA1 + " = ?",
				new String[] { PROFILE, localId }, null);
		// The PROFILE row holding this local id in DATA1 must exist, and its _ID builds the VIEW
		// uri.
		assertTrue(row.moveToFirst());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row.getLong(0)), PROFILE);
		row.close();
		// The package manager must send this VIEW intent to the editor, as the device's contacts
		// app would.
		assertEquals(MyContactsContactEditActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MyContactsContactEditActivity fromDevice = AppRun.start(MyContactsContactEditActivity.class, view);
		assertEquals("Eva", ((EditText) fromDevice.findViewById(R.id.editName)).getText().toString());
		shadowOf(fromDevice).setCurrentFocus(fromDevice.findViewById(R.id.editSurname));
		((EditText) fromDevice.findViewById(R.id.editSurname)).setText("Greene");
		fromDevice.findViewById(R.id.editBarOk).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return eva[0].card.contains("Greene");
			}
		}));

		// the contact screen from the list; delete
		final ListView rows = (ListView) list.findViewById(R.id.myListView);
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Four rows are awaited before clicking; position 3 is then opened, and the text
				// check below confirms it is the edited contact.
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 4;
			}
		}));
		rows.getOnItemClickListener().onItemClick(rows, null, 3, 3);
		MyContactContactActivity shown = (MyContactContactActivity) AppRun.follow(list);
		assertTrue(AppRun.visibleTexts(shown).contains("Greene"));
		shadowOf(shown).clickMenuItem(R.id.btn_delete);
		// The negative button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return eva[0].deleted;
			}
		}));
		// The contact screen finishes as part of the delete.
		assertTrue(shown.isFinishing());
	}
}
