/*
 * Walks the full registration from the welcome screen. RegisterInfoActivity first refuses a badly
 * formed mail on the screen itself, then refuses, through the server, a stored mail typed in
 * another case. After that it creates the account and opens RegisterPassActivity, which shows the
 * new kcode. The password screen is checked for empty fields, a space in the password and a
 * mismatch, and none of these stores a password. Matching passwords mark the account validated and
 * old, reach LoginLoadingActivity and, after the first sync, leave a device account named by the
 * kcode. The helpers set a field, read the latest dialog's message and poll for a toast.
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** From Welcome, register (name, surname, mail, country), get a kcode, set the password → home. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void registerGetsAKcodeSetsThePasswordAndReachesHome() throws Exception {
		// This account exists only so that its mail, typed in upper case later, gets the
		// mail-exists answer.
		server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();

		Activity welcome = AppRun.launch();
		welcome.findViewById(R.id.btnRegister).performClick();
		// The cast checks that the register button led to RegisterInfoActivity; any other screen
		// fails here.
		final RegisterInfoActivity info = (RegisterInfoActivity) AppRun.follow(welcome);
		text(info, R.id.txtFirstName, "Carl");
		text(info, R.id.txtFamilyName, "Moss");
		text(info, R.id.txtEmail, "carl.mail.example");
		// the country from its picker (this device has no SIM to suggest one)
		info.findViewById(R.id.txtCountry).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) picker.findViewById(R.id.txtCountry)).setText("Spain");
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the queued main-thread work so the picked country reaches the form before the
		// checkboxes and Next are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		info.findViewById(R.id.cb).performClick();
		info.findViewById(R.id.cb2).performClick(); // "old user"
		// Next is visible only with the form filled and both boxes ticked. The mail typed above
		// has no at sign, so the first tap is refused on the screen, and the toast can be read at
		// once.
		assertEquals(View.VISIBLE, info.findViewById(R.id.editBarNext).getVisibility());
		info.findViewById(R.id.editBarNext).performClick();
		assertEquals(info.getString(R.string.errorIncorrectMail), AppRun.latestToast());

		// a mail already registered: createuser answers "1"
		text(info, R.id.txtEmail, "ANN@mail.example");
		info.findViewById(R.id.editBarNext).performClick();
		// This refusal comes from the server's createuser answer, so the toast is polled instead
		// of read at once.
		assertTrue(toastShown(info.getString(R.string.error_mailexists)));

		text(info, R.id.txtEmail, "carl@mail.example");
		info.findViewById(R.id.editBarNext).performClick();
		final RegisterPassActivity pass = AppRun.waitForScreen(RegisterPassActivity.class, 20000);
		// The generated kcode is read from the password screen's field and used to find the
		// account the server created.
		String kcode = ((EditText) pass.findViewById(R.id.txtKCode)).getText().toString();
		Model.Account carl = server.model().account(kcode);
		assertEquals("carl@mail.example", carl.mail);
		// The country typed as Spain in the picker is stored on the account as the code ES.
		assertEquals("ES", carl.country);

		pass.findViewById(R.id.editBarNext).performClick();
		// With both password fields empty, Next gives errorIncompleteData.
		assertEquals(pass.getString(R.string.errorIncompleteData), AppRun.latestToast());
		text(pass, R.id.txtPassword, "my pass");
		text(pass, R.id.txtRPassword, "my pass");
		pass.findViewById(R.id.editBarNext).performClick();
		// A password with a space is refused by a dialog, not a toast, so the latest dialog's
		// message is compared.
		assertEquals(pass.getString(R.string.password_characters), shadowMessage());
		text(pass, R.id.txtPassword, "mypass1");
		text(pass, R.id.txtRPassword, "mypass2");
		pass.findViewById(R.id.editBarNext).performClick();
		assertEquals(pass.getString(R.string.error_password), AppRun.latestToast());
		// Neither refusal reaches the server: the account still has no password.
		assertEquals(null, carl.password);

		text(pass, R.id.txtRPassword, "mypass1");
		pass.findViewById(R.id.editBarNext).performClick();
		LoginLoadingActivity loading = AppRun.waitForScreen(LoginLoadingActivity.class, 20000);
		// Ticking cb2 is what sets old on the account, and the matching passwords set validated.
		assertTrue(carl.validated && carl.old);
		assertEquals("mypass1", carl.password);
		AppRun.throughFirstSync(loading);
		// The device account's name is upper-cased before it is compared with the kcode shown on
		// the password screen, so a difference in case does not fail the check.
		assertEquals(kcode, AccountManager.get(pass).getAccountsByType("com.kylook.account")[0].name.toUpperCase());
	}

	private static void text(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	private static String shadowMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Polls the latest toast against the expected text with a 20000 limit, for refusals that come
	 * back from the server.
	 */
	private static boolean toastShown(final String text) throws Exception {
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(AppRun.latestToast());
			}
		}, 20000);
	}
}
