/*
 * Drives the groups screen against a freshly started server holding one account, with two contacts
 * on the device. Groups are created through the title bar's add dialog (createGroup), and a
 * duplicate name must raise the "exists already" toast. A group is then renamed through a
 * context-menu item and deleted through its remove button. The remaining group is filled from the
 * contacts, messaged by SMS, and one member is removed through another context-menu item. Each
 * step is checked on screen and in the server's account, using names() for the names of active
 * groups. Finally the menu's first entry must load the deviceLogin URL built from the account's
 * credentials.
 */
package com.welviren.kcode.mycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The groups screen creates groups (a name already there is refused), renames and deletes
 * one; a group's members are added from the contacts, messaged by SMS and one is removed; the
 * menu's group settings open the deviceLogin page.
 */
@RunWith(RobolectricTestRunner.class)
public class MyContactsGroupsTest {

	/**
	 * Started once before the test in s(); the test reads its model() for the account and its
	 * base() for the expected settings URL.
	 */
	private static KCodeServer server;

	@BeforeClass
	public static void s() {
		server = KCodeServer.start();
	}

	@Test
	public void groupsAreCreatedRenamedDeletedAndFilled() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn provider = ContactsProviderStandIn.register();
		provider.addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		provider.addDeviceContact("Carla Diaz", "+34600333444", "carla@mail.example");
		AppRun.device();
		AppRun.loginAs("ann1", "secret1").findViewById(R.id.btnContact).performClick();
		MyContactsListActivity list = AppRun.waitForScreen(MyContactsListActivity.class, 20000);
		list.findViewById(R.id.mainBarBtn1).performClick();
		final MyContactsGroupsActivity groups = AppRun.waitForScreen(MyContactsGroupsActivity.class, 20000);
		final ViewGroup shown = (ViewGroup) groups.findViewById(R.id.layoutGroups);

		createGroup(groups, "Friends");
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getChildCount() == 1;
			}
		}));
		// Same name a second time: only the refusal toast is checked here, and the row count is
		// checked after the next creation.
		createGroup(groups, "Friends");
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getString(R.string.group_exist_already).equals(AppRun.latestToast());
			}
		}));
		createGroup(groups, "Work");
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two rows on screen and two groups on the server mean the duplicate "Friends" was
				// neither shown nor sent.
				return shown.getChildCount() == 2 && ann.groups.size() == 2;
			}
		}));

		// rename Work (its button's context menu), then delete it
		RoboMenuItem changeName = new RoboMenuItem(1);
		// Menu item id 1 is handed to onContextItemSelected directly, without a real long-click;
		// the rename dialog it opens is filled and confirmed like the create dialog.
		groups.onContextItemSelected(changeName);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editGroup)).setText("Office");
		rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Checks both the screen text and names(), which counts only active groups, so the
				// new name must be live on both sides.
				return AppRun.visibleTexts(groups).contains("Office") && names(ann).contains("Office");
			}
		}));
		// Row 1 is the second group, the renamed one; its remove button opens a confirmation
		// dialog that the next line accepts with the negative button.
		shown.getChildAt(1).findViewById(R.id.btnRemove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// names() skips inactive groups, so a deleted group the server keeps but marks
				// inactive still passes; the set of active names must be exactly {Friends}.
				return shown.getChildCount() == 1 && names(ann).equals(new HashSet<String>(Arrays.asList("Friends")));
			}
		}));

		// Friends: add both contacts, message them, remove Bob
		shown.getChildAt(0).findViewById(0).performClick();
		Activity members = AppRun.follow(groups);
		members.findViewById(R.id.btnLargeText).performClick();
		final Activity add = AppRun.follow(members);
		ListView candidates = (ListView) add.findViewById(R.id.myListView);
		// Positions 1 and 3 are taken as the two contacts, leaving positions 0 and 2 to other
		// rows; both are ticked before OK saves them.
		candidates.getAdapter().getView(1, null, candidates).performClick();
		candidates.getAdapter().getView(3, null, candidates).performClick();
		add.findViewById(R.id.editBarOk).performClick();
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the server holds both members and the add screen is finishing, which
				// shows the OK press completed.
				return ann.groups.values().iterator().next().members.size() == 2 && add.isFinishing();
			}
		}));
		members.finish();
		// Reopens the group so a new members screen is built from the saved members.
		shown.getChildAt(0).findViewById(0).performClick();
		final Activity friends = AppRun.follow(groups);
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// "(2)" is the member count the members screen shows for two members.
				return AppRun.visibleTexts(friends).contains("(2)");
			}
		}));
		shadowOf(friends).clickMenuItem(R.id.btn_sms);
		Intent sms = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Both members' phones go into one sms: URI, separated by a comma and a space.
		assertEquals(Uri.parse("sms:+34600111222, +34600333444"), sms.getData());

		// A menu info for position 1, id 1, is returned through getMenuInfo so that item 2, the
		// removal, acts on that row without a real long-click.
		final AdapterView.AdapterContextMenuInfo bobRow = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
		friends.onContextItemSelected(new RoboMenuItem(2) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return bobRow;
			}
		});
		assertTrue(MyContactsListTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ann.groups.values().iterator().next().members.size() == 1 && AppRun.visibleTexts(friends).contains("(1)");
			}
		}));
		// Names show with two spaces between first and family name, so this is Bob's row text,
		// which must be gone.
		assertFalse(AppRun.visibleTexts(friends).contains("Bob  Stone"));
		friends.finish();

		// the menu's group settings: the deviceLogin page for this device
		groups.findViewById(R.id.editBarEdit).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Activity settings = AppRun.follow(groups);
		WebView page = (WebView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
		// The expected URL carries the login, the SHA-1 of the password from Utils.SHA1, the
		// device's GID and the route, in that order.
		assertEquals(server.base() + "security/deviceLogin?kcode=ann1&pass=" + Utils.SHA1("secret1") + "&gid="
				+ Globals.getGID(settings) + "&route=sync/deviceGroupSettings", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Opens the add dialog from the title bar, types the name and confirms with the negative
	 * button; it does not wait, so callers poll for the outcome.
	 */
	private static void createGroup(Activity groups, String name) {
		groups.findViewById(R.id.folderTitle).findViewById(R.id.btnTitleAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editGroup)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * Collects the names of the account's active groups only, leaving out groups the server keeps
	 * but marks inactive.
	 */
	private static HashSet<String> names(Model.Account account) {
		HashSet<String> names = new HashSet<String>();
		for (Model.Group g : account.groups.values())
			if (g.active)
				names.add(g.name);
		return names;
	}
}
