/*
 * Walks from the home screen through preferences to the personalised-kcode screen and tries three
 * names. The test then reports a purchase through ResponseHandler and checks what follows on the
 * server and in the app. The names are one too short for the screen, one the server refuses, and
 * one already taken, which leads to the suggestions list. After a suggestion is picked, the store
 * screen finds no billing and the server still has no such account. Only the reported purchase
 * makes the server give "star1" to Kim, and it also adds "star1" to Kim's profile kept by Globals.
 */
package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.activities.preferences.PreferencesKCodeActivity;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.inappbilling.Consts;
import com.welviren.kcode.inappbilling.ResponseHandler;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * Preferences → my kcodes → a personalised kcode: a taken one leads to suggestions, a free one is
 * reserved and bought; the billing stand-in answers unpaid until the test reports a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidKcodeTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void takenKcodeGivesSuggestionsAndOnlyAReportedPurchaseAddsOne() throws Exception {
		final Model.Account kim = server.model().addAccount("kim1", "secret1", "Kim", "Park", "kim@mail.example");
		// This account holds "star", so buying that name is refused as taken.
		server.model().addAccount("star", "secret2", "Star", "Shine", "star@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		AppRun.loginAs("kim1", "secret1").findViewById(R.id.btnSettings).performClick();
		AppRun.waitForScreen(PreferenceActivity.class, 20000).findViewById(R.id.btnKCode).performClick();
		AppRun.waitForScreen(PreferencesKCodeActivity.class, 20000).findViewById(R.id.btnPersonalizedKcode).performClick();
		RegisterPaidKcodeActivity paid = AppRun.waitForScreen(RegisterPaidKcodeActivity.class, 20000);

		// too short: the screen refuses it; not a kcode: the server does
		buy(paid, "a");
		// The toast is read at once without waiting, because the screen rejects the one-character
		// name before any server call.
		assertEquals(paid.getString(R.string.is_not_a_valid_kcode_please_kcode_should_have_at_least_two_characters_), AppRun.latestToast());
		// Clearing the toasts keeps the next wait from matching this same message already on
		// record.
		ShadowToast.reset();
		buy(paid, "st*r");
		// "st*r" passes the length check and fails only on the server, so its toast comes later
		// and needs waitFor.
		assertTrue(waitForToast(paid.getString(R.string.is_not_a_valid_kcode_please_kcode_should_have_at_least_two_characters_)));

		// taken: the suggestions screen offers free ones
		buy(paid, "star");
		RegisterPaidKcodeSuggestionsActivity suggestions = AppRun.waitForScreen(RegisterPaidKcodeSuggestionsActivity.class, 20000);
		assertEquals(paid.getString(R.string.error_aliasexists), AppRun.latestToast());
		final ListView list = suggestions.getListView();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the list has laid out five suggestion rows.
				return list.getChildCount() == 5;
			}
		}, 20000));
		assertEquals("star1", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
		// Ticking the first row's checkbox selects "star1" before the right-hand button confirms
		// it.
		list.getChildAt(0).findViewById(R.id.cb).performClick();
		suggestions.findViewById(R.id.btnRight).performClick();

		// reserved, then the store: no billing on this device, nothing bought
		BuyWebViewActivity buy = AppRun.waitForScreen(BuyWebViewActivity.class, 20000);
		assertTrue(ShadowToast.showedToast("Billing is not available"));
		// No account named "star1" exists yet: reserving the name alone creates none.
		assertNull(server.model().account("star1"));

		// the purchase reported (the test's own call on the billing stand-in) → kcodebuysuccess
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "kcode", 1, System.currentTimeMillis(), null));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(buy.getString(R.string.comprado_kcode));
			}
		}, 20000));
		// The account found under "star1" must be Kim's own account, not a new one.
		assertEquals(kim, server.model().account("star1"));
		boolean mine = false;
		// The |= keeps mine true once any visibility entry carries "star1".
		for (VisibilityClass v : Globals.getMyProfileClone(buy).getVisibility())
			mine |= "star1".equals(v.getKcode());
		assertTrue(mine);
		// Closing the purchase dialog returns the app to the home screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.waitForScreen(KCodeActivity.class, 20000);
	}

	/**
	 * Fills the kcode field and presses the screen's right-hand button, as a user would.
	 */
	private static void buy(RegisterPaidKcodeActivity paid, String kcode) {
		((EditText) paid.findViewById(R.id.txtPersoKcode)).setText(kcode);
		paid.findViewById(R.id.btnRight).performClick();
	}

	/**
	 * Polls the newest toast for up to 20 s, with the app kept running by AppRun.waitFor.
	 */
	private static boolean waitForToast(final String text) throws Exception {
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(AppRun.latestToast());
			}
		}, 20000);
	}
}
