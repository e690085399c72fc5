/*
 * Pushes one message from the server model to a logged-in device and follows it through the app.
 * The wait needs both a system notification with the message's title and an empty queue for the
 * device's node. The test then walks the Notifications list, the web view that opens a row, the
 * copy item of the context menu and the remove button with its confirm dialog. The same row view
 * and list are reused across steps, so each check depends on the earlier steps leaving the message
 * in place.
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.NotificationsWebviewActivity;
import com.welviren.kcode.storage.KylookMessagesHelper;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;
import standin.Xmpp;

/**
 * A message the server pushes (XMPP 50) is acked (51), raises a notification and is listed in
 * Notifications; it opens in NotificationsWebviewActivity, is copied, and deleted (a cancelled
 * delete keeps it).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	/**
	 * Scans every notification the shadow has recorded; String.valueOf turns a missing title into
	 * "null", which just fails the match.
	 */
	private static boolean notified(NotificationManager manager, String title) {
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return true;
		return false;
	}

	@Test
	public void aPushedMessageIsNotifiedListedOpenedCopiedAndDeleted() throws Exception {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		final KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		server.model().addMessage(ann, "INFO", "Welcome", "<p>Hello <b>Ann</b></p>");
		final NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The device's node as known to the server, found by the app's GID; an empty queue for it
		// is taken as the device having answered the push.
		final String node = server.model().device(Globals.getGID(home)).node;
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notified(notifications, "Welcome") && ((Xmpp) server.xmpp()).boss().queued(node).isEmpty();
			}
		}, 30000));

		home.findViewById(R.id.btnNotification).performClick();
		final NotificationsMessagesActivity messages = (NotificationsMessagesActivity) AppRun.follow(home);
		final ListView list = messages.getListView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The list shows the HTML body as plain text with its tags dropped and surrounding space
		// trimmed.
		assertEquals("Hello Ann", ((TextView) row.findViewById(R.id.message)).getText().toString().trim());

		list.performItemClick(row, 0, 0);
		NotificationsWebviewActivity opened = (NotificationsWebviewActivity) AppRun.follow(messages);
		WebView web = (WebView) opened.findViewById(R.id.webview_not);
		// The opened page puts the title in an h2 heading followed by the unchanged HTML body
		// inside a div.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Welcome</h2><div><p>Hello <b>Ann</b></p></div>"));
		opened.findViewById(R.id.notCloseTop).performClick();
		assertTrue(opened.isFinishing());

		// No context menu is opened; the menu info for row 0 is built by hand and returned by a
		// menu item with id 1, which the activity treats as copy.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, 0);
		messages.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		ClipboardManager clipboard = (ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the title, a blank line, then the raw HTML body with its tags.
		assertEquals("Welcome\n\n<p>Hello <b>Ann</b></p>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		row.findViewById(R.id.btnRemoveArea).performClick();
		// The positive button here cancels the delete: one stored message is still expected
		// afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(1, KylookMessagesHelper.getMessages(messages).size());
		row.findViewById(R.id.btnRemoveArea).performClick();
		// The negative button confirms the delete; the list is polled for up to 2 seconds, then
		// both the list and the stored messages must be empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		}, 2000);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, KylookMessagesHelper.getMessages(messages).size());
	}
}
