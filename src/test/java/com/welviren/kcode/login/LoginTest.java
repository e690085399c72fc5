/*
 * Registers the contacts provider with one device contact, then logs in as ann1 from Welcome:
 * first with a wrong password, which gives the retry toast, then with the right one. It passes the
 * loading screen through its first sync. It then checks that one app account exists in
 * AccountManager. Finally it polls up to 60 s until the contact's phone appears in a card in ann's
 * server-side address book.
 */
package com.welviren.kcode.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.accounts.AccountManager;
import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** From Welcome, log in with an account the service holds → home, the device's contacts uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void loginUploadsTheDeviceContactsAndReachesHome() throws Exception {
		final Model.Account account = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register().addDeviceContact("Bob Stone", "+34600111222", "bob@mail.example");
		AppRun.device();

		// clickLogin hands back Welcome itself, so follow can build the activity the click
		// started.
		final LoginActivity login = (LoginActivity) AppRun.follow(clickLogin(AppRun.launch()));
		((EditText) login.findViewById(R.id.txtKCode)).setText("ann1");
		((EditText) login.findViewById(R.id.txtPass)).setText("wrong");
		login.findViewById(R.id.editBarNext).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.incorrect_password_try_again).equals(AppRun.latestToast());
			}
		}, 20000));

		((EditText) login.findViewById(R.id.txtPass)).setText("secret1");
		login.findViewById(R.id.editBarNext).performClick();
		LoginLoadingActivity loading = AppRun.waitForScreen(LoginLoadingActivity.class, 20000);
		// AppRun.throughFirstSync takes the loading screen through the first sync after login.
		AppRun.throughFirstSync(loading);

		// The login leaves exactly one account of the app's type on the device.
		assertEquals(1, AccountManager.get(login).getAccountsByType("com.kylook.account").length);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cards(account).contains("+34600111222");
			}
		}, 60000));
	}

	/**
	 * Joins every contact's card, so the contains check finds the phone in any one of them.
	 */
	private static String cards(Model.Account account) {
		StringBuilder all = new StringBuilder();
		for (Model.Contact c : account.book.values()) {
			all.append(c.card);
		}
		return all.toString();
	}

	private static android.app.Activity clickLogin(android.app.Activity welcome) {
		welcome.findViewById(R.id.btnLogin).performClick();
		return welcome;
	}
}
