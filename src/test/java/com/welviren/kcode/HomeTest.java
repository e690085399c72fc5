/*
 * Checks the home screen end to end against the in-process server started once for the class. Two
 * accounts, a message and a contact request are set up, and then AppRun logs Ann in. The test
 * waits for the counter and the connected state to appear. It then drops the network and brings it
 * back through the ConnectivityManager shadow and broadcasts. Finally it checks the activity each
 * button asks for and the share intent.
 */
package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.activities.GlobalSearchActivity;
import com.welviren.kcode.activities.MyDataMainActivity;
import com.welviren.kcode.activities.NotificationsMessagesActivity;
import com.welviren.kcode.mycontacts.MyContactsListActivity;
import com.welviren.kcode.qr.QREncoderActivity;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The home screen counts the unread message and the contact request the server holds, shows
 * the state of the XMPP connection, opens each section, and shares the kcode link.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		// One server serves the whole class; each test adds its own accounts to the shared model.
		server = KCodeServer.start();
	}

	@Test
	public void homeCountsShowsTheConnectionOpensEachScreenAndShares() throws Exception {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		server.model().addAccount("bob1", "secret2", "Bob", "Stone", "bob@mail.example");
		// This unread message and Bob's request below are the two items the home counter is
		// expected to show as "2".
		server.model().addMessage(ann, "1", "Welcome", "<p>Hello Ann</p>");
		// Bob asks for Ann by her account id through the real SOAP client, before the app runs;
		// anything but "OK" stops the test here.
		assertEquals("OK", SoapServices.sendRequest("bob1", "secret2", String.valueOf(ann.id), "bob1"));
		ContactsProviderStandIn.register();
		// device() must come before loginAs: it grants the permissions and hands bindService the
		// XMPPService.
		AppRun.device();
		final KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The 60 s limit covers the login's first synchronisation and the XMPP connect. An
				// INVISIBLE warning banner is the connected state.
				return "2".equals(((TextView) home.findViewById(R.id.notCounterTxt)).getText().toString())
						&& home.findViewById(R.id.notCounterBg).getVisibility() == View.VISIBLE
						&& home.findViewById(R.id.topWarningBg).getVisibility() == View.INVISIBLE
						&& home.findViewById(R.id.mainBarBtn1).getVisibility() == View.VISIBLE;
			}
		}, 60000));

		// the phone loses its network: the banner tells; back on the network, the app connects again
		ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow's active network is cleared first, so what the app reads from
		// ConnectivityManager matches the broadcast that follows.
		shadowOf(network).setActiveNetworkInfo(null);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.topWarningBg).getVisibility() == View.VISIBLE
						&& home.getString(R.string.disconnected).equals(((TextView) home.findViewById(R.id.topWarningTxt)).getText().toString());
			}
		}, 20000));
		// A connected, available Wi-Fi network; the same object is reused for the second reconnect
		// below.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(network).setActiveNetworkInfo(wifi);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.topWarningBg).getVisibility() == View.INVISIBLE;
			}
		}, 30000));
		// lost again, the banner's dialog reconnects now; the screen hears the network come back
		shadowOf(network).setActiveNetworkInfo(null);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.topWarningBg).getVisibility() == View.VISIBLE, 20000));
		// The banner's dialog is confirmed while the network is still null, and only then does
		// Wi-Fi come back. This checks that the banner clears after a reconnect asked for by hand.
		home.findViewById(R.id.topWarningBg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(network).setActiveNetworkInfo(wifi);
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.topWarningBg).getVisibility() == View.INVISIBLE, 30000));

		// Each opens call consumes its own started intent without starting the screen, so home
		// stays on top for the next button.
		opens(home, R.id.btnData, MyDataMainActivity.class);
		opens(home, R.id.btnQR, QREncoderActivity.class);
		opens(home, R.id.btnContact, MyContactsListActivity.class);
		opens(home, R.id.btnSearch, GlobalSearchActivity.class);
		opens(home, R.id.btnNotification, NotificationsMessagesActivity.class);
		opens(home, R.id.btnSettings, PreferenceActivity.class);
		opens(home, R.id.mainBarBtn2, InfoActivity.class);

		home.findViewById(R.id.btnShare).performClick();
		// The share button starts a chooser, and the actual ACTION_SEND intent travels inside it
		// as EXTRA_INTENT.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Expected text: the text_share string, one space, then the share link ending in Ann's
		// kcode "ann1".
		assertEquals(home.getString(R.string.text_share) + " http://www.share.example/k/ann1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * This only compares the class name of the next started intent. If a button starts nothing,
	 * getComponent on null fails the test with an exception.
	 */
	private static void opens(Activity home, int button, Class<? extends Activity> screen) {
		home.findViewById(button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}
}
