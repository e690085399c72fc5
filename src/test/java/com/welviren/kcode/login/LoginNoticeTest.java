/*
 * Starts a server with ann1 but registers no contacts provider before AppRun.device(), so the
 * device lacks com.android.contacts. A wrong password gives the retry toast and starts nothing.
 * The right one opens the notice screen, which closes on its close button. A LoginActivity started
 * later goes straight on to the notice. assertNotice checks both the title text and the HTML
 * loaded into the WebView.
 */
package com.welviren.kcode.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.activities.NotificationMessageWebViewActivity;

import standin.KCodeServer;

/**
 * On a device with no contacts app (no com.android.contacts provider), logging in shows the
 * notice (title and HTML) instead of going on to the synchronisation, and the login screen shows it
 * when it opens from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginNoticeTest {

	@BeforeClass
	public static void startServer() {
		// The server is not kept in a field; the test needs only this one account in it.
		KCodeServer.start().model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
	}

	@Test
	public void loginWithoutContactsAppShowsTheNotice() throws Exception {
		AppRun.device();
		Activity welcome = AppRun.launch();
		welcome.findViewById(R.id.btnLogin).performClick();
		final LoginActivity login = (LoginActivity) AppRun.follow(welcome);
		// follow hands back login itself, so the login screen started nothing on opening.
		assertEquals(login, AppRun.follow(login));

		((EditText) login.findViewById(R.id.txtKCode)).setText("ann1");
		((EditText) login.findViewById(R.id.txtPass)).setText("wrong");
		login.findViewById(R.id.editBarNext).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.incorrect_password_try_again).equals(AppRun.latestToast());
			}
		}, 20000));
		// The wrong password leaves no activity waiting to start.
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		((EditText) login.findViewById(R.id.txtPass)).setText("secret1");
		login.findViewById(R.id.editBarNext).performClick();
		NotificationMessageWebViewActivity notice = AppRun.waitForScreen(NotificationMessageWebViewActivity.class, 20000);
		assertNotice(notice);
		notice.findViewById(R.id.notMessageClose).performClick();
		assertTrue(notice.isFinishing());
		// Closing the notice starts nothing further.
		assertEquals(notice, AppRun.follow(notice));

		// the login screen opened again shows the notice at once
		assertNotice((NotificationMessageWebViewActivity) AppRun.follow(AppRun.start(LoginActivity.class,
				new android.content.Intent(welcome, LoginActivity.class))));
	}

	private static void assertNotice(NotificationMessageWebViewActivity notice) {
		assertEquals(notice.getString(R.string.no_com_android_contacts_title),
				((TextView) notice.findViewById(R.id.notMessageTitle)).getText().toString());
		assertEquals(notice.getString(R.string.no_com_android_contacts),
				shadowOf((WebView) notice.findViewById(R.id.notMessageWebview)).getLastLoadDataWithBaseURL().data);
	}
}
