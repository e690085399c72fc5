/*
 * Drives the app under Robolectric against a KCodeServer started once for the class. An account
 * with a second kcode, ANNWORK, has its mail public on ann1 only. The test logs in, opens My
 * data's privacy screen on ANNWORK, changes field levels across both kcodes and saves. It then
 * checks the server's public cards, and the Preferences privacy screen after the profile is
 * fetched again. Helpers read a field's level from the tag on its image, and pick a level through
 * the latest alert dialog. They idle the main looper so that posted work runs before the next
 * check.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.PreferenceActivity;
import com.welviren.kcode.classes.ProfileHelper;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * My data → the lock → per kcode, each field private, contacts only or public → changeprivacy;
 * getprivacy brings it back, as Preferences → privacy (ChooseVisibilityActivity) shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDataVisibilityTest {

	/**
	 * Item positions in the privacy dialog. They run opposite to the tag levels that mailLevel
	 * reads (0 private, 2 public).
	 */
	private static final int PUBLIC = 0, CONTACTS = 1, PRIVATE = 2;
	/**
	 * Shared by the class and started once, before the test runs.
	 */
	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void privacyPerKcodeIsSavedAndComesBack() throws Exception {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		server.model().addAlias(ann, "ANNWORK", "work");
		// Only ann1 gets the mail at level 2. The screen is expected to show 0 for ANNWORK and 2
		// for ann1, as the asserts below check.
		server.model().setPrivacy(ann, "ann1", "ann@mail.example", 2);
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		home.findViewById(R.id.btnData).performClick();
		MyDataMainActivity main = AppRun.waitForScreen(MyDataMainActivity.class, 10000);
		// Spinner position 1 is ANNWORK, the second kcode. mainBarBtn1 then opens the privacy
		// screen on whatever kcode is selected.
		select(main, 1);
		main.findViewById(R.id.mainBarBtn1).performClick();
		final MyDataVisibilityActivity screen = AppRun.waitForScreen(MyDataVisibilityActivity.class, 10000);
		// The spinner shows an alias as "kcode: comment".
		assertEquals("ANNWORK: work", ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals(0, mailLevel(screen));

		// An unsaved change, so that the back press below has something to ask about.
		choose(screen, mailLine(screen).findViewById(R.id.btnSpinner), PUBLIC);
		// leaving with the change unsaved asks first; cancel stays
		screen.findViewById(R.id.editBarBack).performClick();
		// The dialog is built by work that the back click posts, so it exists only after the
		// looper idles.
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.modified_contact), shadowOf(ask).getMessage());
		// Here the positive button is the one that stays, so the screen keeps running with the
		// change still pending.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(screen.isFinishing());

		// Switching to ann1 on the same screen. The ANNWORK change made before the switch is still
		// saved with the rest, as the public-card check below shows.
		select(screen, 0);
		assertEquals(2, mailLevel(screen));
		choose(screen, screen.findViewById(R.id.btnSpinnerPhoto), PRIVATE);
		choose(screen, mailLine(screen).findViewById(R.id.btnSpinner), CONTACTS);
		screen.findViewById(R.id.editBarOk).performClick();
		// Saving calls the service in the background; the screen finishes only when that is done,
		// so the test polls for up to 30 s.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		}, 30000));
		assertTrue(server.model().publicCard(ann, "ANNWORK").contains("ann@mail.example"));
		// ann1's mail is now contacts only, so it drops out of ann1's public card while ANNWORK's
		// card gains it.
		assertFalse(server.model().publicCard(ann, "ann1").contains("ann@mail.example"));

		// the app fetches its profile again (as after a login or the server's 15), then shows it
		assertTrue(ProfileHelper.getProfileAndVisibilities(home));
		// Preferences → privacy opens ChooseVisibilityActivity on the main kcode, ann1.
		home.findViewById(R.id.btnSettings).performClick();
		AppRun.waitForScreen(PreferenceActivity.class, 10000).findViewById(R.id.btnPrivacy).performClick();
		ChooseVisibilityActivity shown = AppRun.waitForScreen(ChooseVisibilityActivity.class, 10000);
		assertEquals("ann1", ((Spinner) shown.findViewById(R.id.spinner)).getSelectedItem());
		// 1 is contacts, the level just saved for ann1's mail. A photo tag of 0 is the private
		// choice.
		assertEquals(1, mailLevel(shown));
		assertEquals(0, shown.findViewById(R.id.imageStatePhoto).getTag());
		select(shown, 1);
		// Position 1 is ANNWORK again. 2 there is the PUBLIC choice that survived the kcode
		// switch.
		assertEquals(2, mailLevel(shown));
	}

	/**
	 * The first row in the email folder's container, which is the only mail the account was given.
	 */
	private static View mailLine(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.folderEmail).findViewById(R.id.container)).getChildAt(0);
	}

	/** The privacy level the screen shows for the mail: 0 private, 1 contacts, 2 public. */
	private static int mailLevel(Activity screen) {
		// The tag is cast and then unboxed to int, so a row with no tag throws a
		// NullPointerException here.
		return (Integer) mailLine(screen).findViewById(R.id.image).getTag();
	}

	/** Opens a field's privacy menu and picks public, contacts only or private. */
	private static void choose(Activity screen, View button, int item) {
		// The click shows the dialog only once the looper runs. The second idle lets the item's
		// handler update the row before anyone reads it.
		button.performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * The value is a spinner position, not a kcode name. The selection listener is posted, so the
	 * idle makes the screen switch kcode now.
	 */
	private static void select(Activity screen, int kcode) {
		((Spinner) screen.findViewById(R.id.spinner)).setSelection(kcode);
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
