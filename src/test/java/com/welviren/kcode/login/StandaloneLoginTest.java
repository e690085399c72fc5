/*
 * Plays the system's part in adding an account. It binds AuthenticatorService, calls addAccount
 * with an Answer as the response, and starts StandaloneLoginActivity from the intent found in the
 * returned bundle. The login screen is then tried with a missing password, a wrong one and the
 * right one, and only the last creates the device account with its password and finishes the
 * screen. The same Answer object is checked at the end, because the login screen replies through
 * the response carried in the intent, replacing the first bundle with the account's name and type.
 */
package com.welviren.kcode.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;

/**
 * The system's account settings add a "com.kylook.account": they bind the app's authenticator
 * service and ask it to addAccount, start the screen it hands back, and wait for its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneLoginTest {

	@BeforeClass
	public static void startServer() {
		KCodeServer.start().model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
	}

	/** What the account manager hears from the authenticator. */
	static class Answer extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Holds the latest bundle, and each callback replaces it: right after addAccount it holds
		 * the intent, and after a successful login it holds the account.
		 */
		volatile Bundle result;

		public void onResult(Bundle value) {
			result = value;
		}

		/**
		 * Nothing is recorded here; the test reads only results and errors.
		 */
		public void onRequestContinued() {
		}

		/**
		 * An error is stored in a bundle under KEY_ERROR_MESSAGE, so the last checks can assert
		 * that there was none.
		 */
		public void onError(int errorCode, String errorMessage) {
			result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
		}
	}

	@Test
	public void addAccountLogsInAndAnswersTheAccountManager() throws Exception {
		ContactsProviderStandIn.register();
		AppRun.device();
		// the system's account manager holds this permission; the authenticator checks it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// Creates the service and binds it with the authenticator action, as the system would,
		// then wraps the returned binder in the IAccountAuthenticator interface.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
				.buildService(AuthenticatorService.class).create().get().onBind(new Intent("android.accounts.AccountAuthenticator")));
		Answer opened = new Answer();
		// Only the account type matters here; the auth type and features are null and the options
		// bundle is empty.
		authenticator.addAccount(opened, "com.kylook.account", null, null, new Bundle());
		// The bundle is read straight after the call, so addAccount must have answered already
		// with the login screen's intent under KEY_INTENT.
		Intent intent = opened.result.getParcelable(AccountManager.KEY_INTENT);
		final StandaloneLoginActivity login = AppRun.start(StandaloneLoginActivity.class, intent);

		((EditText) login.findViewById(R.id.txtKCode)).setText("ann1");
		login.findViewById(R.id.btnRight).performClick();
		// With no password typed, the refusal happens on the screen, so the toast is read at once.
		assertEquals(login.getString(R.string.errorIncompleteData), AppRun.latestToast());
		((EditText) login.findViewById(R.id.txtPass)).setText("wrong");
		login.findViewById(R.id.btnRight).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.incorrect_password_try_again).equals(AppRun.latestToast());
			}
		}, 20000));
		// A wrongly typed password leaves no account of this type on the device.
		assertEquals(0, AccountManager.get(login).getAccountsByType("com.kylook.account").length);

		((EditText) login.findViewById(R.id.txtPass)).setText("secret1");
		login.findViewById(R.id.btnRight).performClick();
		// A successful login is shown by the screen finishing; the account checks follow only
		// after that.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		}, 20000));
		android.accounts.Account[] accounts = AccountManager.get(login).getAccountsByType("com.kylook.account");
		assertEquals(1, accounts.length);
		assertEquals("ann1", accounts[0].name);
		// The password is stored with the device account, not only checked against the server.
		assertEquals("secret1", AccountManager.get(login).getPassword(accounts[0]));
		// the response the intent carried answers the same caller, now with the account
		Bundle answered = opened.result;
		// The later answer has replaced the intent bundle entirely: no intent and no error, only
		// the account's name and type.
		assertNull(answered.getParcelable(AccountManager.KEY_INTENT));
		assertNull(answered.getString(AccountManager.KEY_ERROR_MESSAGE));
		assertEquals("ann1", answered.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("com.kylook.account", answered.getString(AccountManager.KEY_ACCOUNT_TYPE));
	}
}
