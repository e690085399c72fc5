/*
 * Drives the personalised-kcode branch of registration from start to finish. A user is created
 * through SoapServices, and RegisterIdActivity is started with that kcode and ISOLD "0". A
 * one-character kcode is refused by a toast, while a free one opens BuyWebViewActivity without the
 * server binding it yet. A purchase is then reported through ResponseHandler.purchaseResponse, and
 * the test waits for the comprado_kcode dialog and checks that the server maps the new kcode to
 * the original account. Finally it follows the dialog's negative button to RegisterPassActivity
 * and checks that the new kcode is passed on.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.BuyWebViewActivity;
import com.welviren.kcode.inappbilling.Consts;
import com.welviren.kcode.inappbilling.ResponseHandler;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** Buying a kcode while registering: RegisterIdActivity → a personalised kcode → the store, unpaid until the test reports a purchase. */
@RunWith(RobolectricTestRunner.class)
public class RegisterIdPaidKcodeTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		// One server for the class; its model is read back after each step to see what the app has
		// reserved or bought.
		server = KCodeServer.start();
	}

	@Test
	public void aPersonalisedKcodeChosenWhileRegisteringIsBoughtOnlyWhenPaid() throws Exception {
		ContactsProviderStandIn.register();
		AppRun.device();
		// createUser returns the generated kcode, and the account it names is the one the
		// personalised kcode must end up pointing at, as checked by the assertEquals near the end.
		String kcode = SoapServices.createUser("Lou", "Reed", "lou@mail.example", "ES", "en");
		Model.Account lou = server.model().account(kcode);
		Intent intent = new Intent();
		intent.putExtra("KCODE", kcode);
		intent.putExtra("ISOLD", "0");
		RegisterIdActivity register = AppRun.start(RegisterIdActivity.class, intent);
		// Selecting the personalised option makes btnRight validate the text in txtPersoKcode
		// instead of keeping the generated kcode.
		register.findViewById(R.id.rbPerso).performClick();

		// too short: refused on the screen
		((EditText) register.findViewById(R.id.txtPersoKcode)).setText("l");
		register.findViewById(R.id.btnRight).performClick();
		assertEquals(register.getString(R.string.please_a_kcode_should_be_a_string_whithout_whitespaces_and_should_have_at_least_two_characters_), AppRun.latestToast());

		// free: reserved, then the store, which has no billing here
		((EditText) register.findViewById(R.id.txtPersoKcode)).setText("lou");
		register.findViewById(R.id.btnRight).performClick();
		final BuyWebViewActivity buy = AppRun.waitForScreen(BuyWebViewActivity.class, 20000);
		assertTrue(ShadowToast.showedToast("Billing is not available"));
		// Reaching the store does not bind the chosen kcode: looking it up on the server still
		// gives null until a purchase is reported.
		assertNull(server.model().account("lou"));

		// the purchase reported by the test → kcodebuysuccess; the registration goes on with the new kcode
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "kcode", 1, System.currentTimeMillis(), null));
		// The confirmation dialog appears only after the purchase answer has gone through the app,
		// so its title is polled until it equals comprado_kcode.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals(buy.getString(R.string.comprado_kcode));
			}
		}, 20000));
		// Looking up the bought kcode now gives an account equal to the one created at the start,
		// so no second account was made.
		assertEquals(lou, server.model().account("lou"));
		// The negative button carries on with registration, and the password screen must receive
		// the bought kcode, not the generated one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RegisterPassActivity pass = AppRun.waitForScreen(RegisterPassActivity.class, 20000);
		assertEquals("lou", pass.getIntent().getStringExtra("KCODE"));
	}
}
