/*
 * Drives two failed kcode purchases through BuyWebViewActivity against a KCodeServer started once
 * for the class. purchase builds the launch intent with the kcode and token, and
 * ResponseHandler.purchaseResponse is then fed a store result. dialogShown polls the latest alert
 * dialog until its title matches, and the server's model is read back afterwards. Both attempts
 * are for the same kcode "zed", so the final asserts cover them together.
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

import android.app.AlertDialog;
import android.content.Intent;

import com.kylook.R;
import com.welviren.kcode.inappbilling.Consts;
import com.welviren.kcode.inappbilling.ResponseHandler;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;

/** The error paths of buying a kcode in BuyWebViewActivity: a cancelled purchase, and a purchase the server does not confirm, add no kcode. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRefusedTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void aCancelledOrUnconfirmedPurchaseAddsNoKcode() throws Exception {
		// The buyer account; the last assertion expects it to keep exactly one alias, so neither
		// attempt may add the kcode to it.
		server.model().addAccount("kim1", "secret1", "Kim", "Park", "kim@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();

		// cancelled in the store
		final BuyWebViewActivity cancelled = AppRun.start(BuyWebViewActivity.class, purchase("zed", SoapServices.kcodeReservation("kim1", "zed")));
		// The test requires purchaseResponse to return true for a cancelled state as well as a
		// purchased one; the outcome itself is read from the dialog.
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, "kcode", 1, System.currentTimeMillis(), null));
		assertTrue(dialogShown(cancelled.getString(R.string.operaci_n_de_compra_cancelada)));
		// The test expects the negative button to close this screen, and waits up to 20 seconds
		// for it to finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cancelled.isFinishing();
			}
		}, 20000));

		// paid, but with a token the server never gave: kcodebuysuccess refuses it
		BuyWebViewActivity unconfirmed = AppRun.start(BuyWebViewActivity.class, purchase("zed", "0123abcd"));
		// Here the store reports success, so the failure has to come from the server refusing the
		// token, not from the store.
		assertTrue(ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "kcode", 1, System.currentTimeMillis(), null));
		assertTrue(dialogShown(unconfirmed.getString(R.string.problema_confirmando_compra)));
		// The message must end with the not-reserved error text, so the server's reason is shown
		// after the app's own text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(unconfirmed.getString(R.string.error_kcode_is_not_reserved)));
		assertNull(server.model().account("zed"));
		assertEquals(1, server.model().account("kim1").aliases.size());
	}

	/**
	 * The reservation token is the one SoapServices.kcodeReservation returned in the first case,
	 * and a token never issued in the second.
	 */
	private static Intent purchase(String kcode, String token) {
		Intent intent = new Intent();
		intent.putExtra("KCODE_COMPRAR", kcode);
		intent.putExtra("TOKEN_COMPRAR", token);
		return intent;
	}

	/**
	 * String.valueOf turns a missing title into "null", so a dialog without a title keeps the poll
	 * going instead of throwing.
	 */
	private static boolean dialogShown(final String title) throws Exception {
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		}, 20000);
	}
}
