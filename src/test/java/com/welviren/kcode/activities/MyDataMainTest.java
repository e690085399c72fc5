/*
 * Opens My data for a logged-in account with two kcodes that give its mail different privacy, then
 * switches the kcode spinner to see the card as each kcode shows it. After each setSelection the
 * main looper is idled, so the selection has taken effect before the shown texts are read. The
 * last pick is left on the second kcode, and a new MyDataMainActivity must open with it still
 * selected and the mail still hidden.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.widget.Spinner;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** Home → My data shows the own card as each kcode shows it (the mail public through ann1, private through ANNWORK); the kcode picked stays the active one. */
@RunWith(RobolectricTestRunner.class)
public class MyDataMainTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void showsTheOwnCardAndKeepsTheKcodePicked() throws Exception {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		server.model().addAlias(ann, "ANNWORK", "work");
		server.model().setPrivacy(ann, "ann1", "ann@mail.example", 2);
		// Privacy 2 under ann1 and 0 under ANNWORK make the mail's visibility show which kcode the
		// card is shown for.
		server.model().setPrivacy(ann, "ANNWORK", "ann@mail.example", 0);
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		home.findViewById(R.id.btnData).performClick();
		MyDataMainActivity main = AppRun.waitForScreen(MyDataMainActivity.class, 10000);
		List<String> texts = AppRun.visibleTexts(main);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Ann", "Lee", "ann@mail.example", "ann1")));
		Spinner kcodes = (Spinner) main.findViewById(R.id.spinner);
		// Two entries, the account's own kcode first, with ANNWORK labelled as the kcode, a colon
		// and its description.
		assertEquals(2, kcodes.getCount());
		assertEquals("ANNWORK: work", kcodes.getItemAtPosition(1));
		assertTrue(kcodes.isEnabled());

		kcodes.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppRun.visibleTexts(main).contains("ann@mail.example"));
		kcodes.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppRun.visibleTexts(main).contains("ann@mail.example"));
		kcodes.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.editBarBack).performClick();
		assertTrue(main.isFinishing());
		home.findViewById(R.id.btnData).performClick();
		MyDataMainActivity again = AppRun.waitForScreen(MyDataMainActivity.class, 10000);
		// A new instance, so the kept selection cannot come from the old activity's spinner.
		assertFalse(again == main);
		assertEquals("ANNWORK: work", ((Spinner) again.findViewById(R.id.spinner)).getSelectedItem());
		assertFalse(AppRun.visibleTexts(again).contains("ann@mail.example"));
	}
}
