/*
 * One long test walks Preferences in a fixed order, and each part leaves state that the next
 * relies on. Language switches are checked on account.culture and on the reopened screen's texts.
 * The kcode comment and activity are saved. The password becomes better2, and the device's sync is
 * switched off. The mail is made public for pat1. Logout then wipes local data, and better2 logs
 * in again. A language change would end the process, so chooseLanguage blocks System.exit through
 * a temporary SecurityManager, and the test reopens Preferences from the next home screen. Service
 * effects are mostly checked on the KCodeServer model, after polling for a toast or a closed
 * screen.
 */
package com.welviren.kcode.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.PreferenceActivity;
import com.welviren.kcode.activities.ChooseVisibilityActivity;
import com.welviren.kcode.login.LoginActivity;
import com.welviren.kcode.login.LoginLoadingActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** Home → Preferences: language, kcodes, password, sync, visibility, logout. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void preferencesChangeLanguageKcodesPasswordSyncVisibilityAndLogOut() throws Exception {
		final Model.Account account = server.model().addAccount("pat1", "secret1", "Pat", "Gray", "pat@mail.example");
		// The second kcode has an empty comment. It becomes the second list row, the one switched
		// off below.
		final Model.Alias work = server.model().addAlias(account, "patwork", "");
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("pat1", "secret1");

		// language: Spanish, then German, then English again; the app starts afresh in each
		PreferenceActivity prefs = openPreferences(home);
		// Dialog items 1, 2 and 0 give ES, DE and EN, as the culture asserts show.
		chooseLanguage(prefs, 1);
		assertEquals("ES", account.culture);
		// The test carries on from the home screen that waitForScreen hands back after the blocked
		// restart.
		prefs = openPreferences(AppRun.waitForScreen(KCodeActivity.class, 20000));
		// A Spanish label proves the screen was built with the new language's resources.
		assertTrue(AppRun.visibleTexts(prefs).contains("Sincronización"));
		chooseLanguage(prefs, 2);
		assertEquals("DE", account.culture);
		prefs = openPreferences(AppRun.waitForScreen(KCodeActivity.class, 20000));
		assertTrue(AppRun.visibleTexts(prefs).contains("Synchronisation"));
		chooseLanguage(prefs, 0);
		assertEquals("EN", account.culture);
		prefs = openPreferences(AppRun.waitForScreen(KCodeActivity.class, 20000));
		assertTrue(AppRun.visibleTexts(prefs).contains("Synchronization"));

		// kcodes: a comment for pat1, patwork switched off → setkcodesactive
		prefs.findViewById(R.id.btnKCode).performClick();
		PreferencesKCodeActivity kcodes = AppRun.waitForScreen(PreferencesKCodeActivity.class, 20000);
		final ListView list = kcodes.getListView();
		// Rows load in the background; two rows means pat1 and patwork are both listed.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		}, 20000));
		// Row 0's text button opens the comment dialog for the main kcode.
		list.getChildAt(0).findViewById(R.id.btnText).performClick();
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) comment.findViewById(R.id.editType)).setText("home");
		// On this dialog, the negative button keeps the typed text, as the saved "home" below
		// shows.
		comment.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dialog's handler store the comment before the next row is touched.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.btnSpinner).performClick();
		// Item 1 switches patwork off, as work.active being false below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		kcodes.findViewById(R.id.editBarOk).performClick();
		// The save goes to the service, so the success toast is polled for.
		assertTrue(waitForToast(kcodes.getString(R.string.saved_successfully)));
		// aliases.get(0) is a different entry from work, and it stays active.
		assertEquals("home", account.aliases.get(0).comment);
		assertFalse(work.active);
		assertTrue(account.aliases.get(0).active);

		// password: a wrong current one is refused, then the new one is taken
		prefs.findViewById(R.id.btnPassword).performClick();
		PreferencesPasswordActivity password = AppRun.waitForScreen(PreferencesPasswordActivity.class, 20000);
		// The wrong current password is reported with no polling, so it is caught before any
		// service call.
		fillPassword(password, "secret9", "better2");
		password.findViewById(R.id.editBarOk).performClick();
		assertEquals(password.getString(R.string.error_password), AppRun.latestToast());
		fillPassword(password, "secret1", "better2");
		password.findViewById(R.id.editBarOk).performClick();
		assertTrue(waitForToast(password.getString(R.string.password_changed_successfully_)));
		// The server-side account now holds the new password, which logs in at the end.
		assertEquals("better2", account.password);

		// sync: the device's description and sync switched off (XMPP 32)
		prefs.findViewById(R.id.btnSync).performClick();
		final PreferencesSyncActivity sync = AppRun.waitForScreen(PreferencesSyncActivity.class, 20000);
		final EditText description = (EditText) sync.findViewById(R.id.txtDeviceDescription);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// OK is pressed only after the description is filled in and enabled and the
				// activity's service field is set.
				return description.isEnabled() && description.getText().length() > 0 && sync.service != null;
			}
		}, 20000));
		description.setText("Pat's phone");
		// Toggles the phone-server box, which turns sync off for this device.
		sync.findViewById(R.id.cbPhoneServer).performClick();
		sync.findViewById(R.id.editBarOk).performClick();
		// The device record on the server is looked up by the id the app stored.
		final Model.Device device = server.model().device(Globals.getGID(sync));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !device.active && sync.isFinishing();
			}
		}, 20000));
		assertEquals("Pat's phone", device.comment);
		// The app's own flag for the current device is now the string "0".
		assertEquals("0", Globals.getCurrentDeviceActive(sync, true));

		// visibility: the mail made public for pat1
		prefs.findViewById(R.id.btnPrivacy).performClick();
		ChooseVisibilityActivity visibility = AppRun.waitForScreen(ChooseVisibilityActivity.class, 20000);
		// Before the change, the mail is absent from pat1's public card.
		assertFalse(server.model().publicCard(account, "pat1").contains("pat@mail.example"));
		// Dialog item 0 is the public choice.
		visibility.findViewById(R.id.folderEmail).findViewById(R.id.btnSpinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		visibility.findViewById(R.id.editBarOk).performClick();
		assertTrue(waitForToast(visibility.getString(R.string.saved_successfully)));
		assertTrue(server.model().publicCard(account, "pat1").contains("pat@mail.example"));

		// logout: local data wiped, back at Welcome; then the new password logs in
		assertFalse(Globals.getDbManager(prefs).getKCodes().isEmpty());
		prefs.findViewById(R.id.btnLogOut).performClick();
		final PreferencesLogoutActivity logout = AppRun.waitForScreen(PreferencesLogoutActivity.class, 20000);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The large-text button becomes visible only once logout has finished its work.
				return logout.findViewById(R.id.btnLargeText).getVisibility() == View.VISIBLE;
			}
		}, 20000));
		logout.findViewById(R.id.btnLargeText).performClick();
		// Welcome hands on to Login, which offers the kcode last used
		LoginActivity login = AppRun.waitForScreen(LoginActivity.class, 20000);
		assertEquals("", Globals.getUsername(logout));
		assertTrue(Globals.getDbManager(logout).getKCodes().isEmpty());
		assertFalse(device.loggedIn);
		// The kcode last used is offered in upper case, though it was typed as pat1.
		assertEquals("PAT1", ((EditText) login.findViewById(R.id.txtKCode)).getText().toString());
		((EditText) login.findViewById(R.id.txtPass)).setText("better2");
		login.findViewById(R.id.editBarNext).performClick();
		// Reaching the loading screen shows that better2 was accepted.
		AppRun.waitForScreen(LoginLoadingActivity.class, 20000);
	}

	private static PreferenceActivity openPreferences(Activity home) throws Exception {
		home.findViewById(R.id.btnSettings).performClick();
		return AppRun.waitForScreen(PreferenceActivity.class, 20000);
	}

	/** Picks a language in the dialog; the app then ends its process to start afresh, which the test stops short of. */
	private static void chooseLanguage(PreferenceActivity prefs, int which) {
		prefs.findViewById(R.id.btnLanguage).performClick();
		// Whatever manager is installed now is kept and put back in finally.
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// System.exit asks checkExit first, so the exit throws here instead of ending the
				// JVM that runs the tests.
				throw new SecurityException("restart");
			}
		});
		try {
			// The item click runs the language change and its exit call on this thread. That is
			// why the exception lands in the catch below.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		} catch (SecurityException restart) {
			// the process would start again at KCodeActivity
		} finally {
			// Restored even if the click throws something else, so later code runs under the usual
			// manager.
			System.setSecurityManager(none);
		}
	}

	/**
	 * The same new password goes in both new fields, so only the current password can make a
	 * change fail.
	 */
	private static void fillPassword(Activity screen, String old, String fresh) {
		((EditText) screen.findViewById(R.id.txtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.txtNewPassword)).setText(fresh);
		((EditText) screen.findViewById(R.id.txtRepeatNewPassword)).setText(fresh);
	}

	/**
	 * Polls up to 20 s until the latest toast equals the text; equals is called on the expected
	 * text, so a missing toast gives false.
	 */
	private static boolean waitForToast(final String text) throws Exception {
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(AppRun.latestToast());
			}
		}, 20000);
	}
}
