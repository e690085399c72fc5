/*
 * Checks that group work done while the service is out of reach is held on the device and sent
 * later. The test logs in as a new account with one device contact and opens the groups screen. It
 * then points Constants.SERVER_NAMESPACE at an unreachable address while it creates a group and
 * adds the contact, and the server's model must still show no groups. Once the address is restored
 * in the finally block, editing the contact's surname leads to a sync. After that the server's
 * account must hold the group, named Trip, with its one member.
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Constants;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The rule the group changes rest on: a group created and filled while the service cannot be
 * reached is kept on the device (as done) and reaches the service with the next answer of the
 * boss (a 4 after an edit), where the queued changes are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MyContactsGroupsOfflineTest {

	/**
	 * Set once for the class by s(); its model is where the test adds the account and reads the
	 * groups back.
	 */
	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void groupChangesMadeOfflineReachTheServiceLater() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register().addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);
		list.findViewById(R.id.mainBarBtn1).performClick();
		final MyContactsGroupsActivity groups = AppRun.waitForScreen(MyContactsGroupsActivity.class, 20000);
		final ViewGroup shown = (ViewGroup) groups.findViewById(R.id.layoutGroups);

		String service = Constants.SERVER_NAMESPACE;
		// The old value is kept in service first so the finally block can restore it even when an
		// assertion fails; otherwise the later edit would also go to the dead address.
		Constants.SERVER_NAMESPACE = "http://127.0.0.1:9/"; // the service cannot be reached
		try {
			groups.findViewById(R.id.folderTitle).findViewById(R.id.btnTitleAdd).performClick();
			AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) create.findViewById(R.id.editGroup)).setText("Trip");
			create.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The group row shows and the success toast appears though nothing reached the
					// server, which is the keeping on the device the class comment describes.
					return shown.getChildCount() == 1 && groups.getString(R.string.group_created_successfully).equals(AppRun.latestToast());
				}
			}));
			// findViewById(0) picks the child with id 0 inside the group's row; clicking it opens
			// the members screen that follow() picks up next.
			shown.getChildAt(0).findViewById(0).performClick();
			Activity members = AppRun.follow(groups);
			members.findViewById(R.id.btnLargeText).performClick();
			final Activity add = AppRun.follow(members);
			ListView candidates = (ListView) add.findViewById(R.id.myListView);
			// Position 1 of the candidate list is taken as the one device contact; getView builds
			// the row fresh and clicking it ticks it before OK saves the choice.
			candidates.getAdapter().getView(1, null, candidates).performClick();
			add.findViewById(R.id.editBarOk).performClick();
			assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return add.isFinishing();
				}
			}));
			members.finish();
			// Both the creation and the added member happened while the address was unreachable,
			// so the server's account must still hold no group at all.
			assertTrue(ann.groups.isEmpty());
		} finally {
			Constants.SERVER_NAMESPACE = service;
		}

		// an edit of Bob: the boss's 4 sends the queued group changes
		ListView rows = (ListView) list.findViewById(R.id.myListView);
		// Position 1 is taken as Bob's row, the same position used for him among the candidates;
		// the listener is called directly instead of a real tap.
		rows.getOnItemClickListener().onItemClick(rows, null, 1, 1);
		Activity bob = AppRun.follow(list);
		bob.findViewById(R.id.editBarEdit).performClick();
		Activity edit = AppRun.follow(bob);
		// Gives the surname field focus as a user's tap would, before its text is changed and the
		// edit is saved.
		shadowOf(edit).setCurrentFocus(edit.findViewById(R.id.editSurname));
		((EditText) edit.findViewById(R.id.editSurname)).setText("Stonehill");
		edit.findViewById(R.id.editBarOk).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the server holds exactly one group with one member, which shows both
				// the queued creation and the queued member addition arrived after the edit.
				return ann.groups.size() == 1 && ann.groups.values().iterator().next().members.size() == 1;
			}
		}));
		assertEquals("Trip", ann.groups.values().iterator().next().name);
	}
}
