/*
 * Checks InfoActivity against the in-process server, first with a gethelp that fails and then with
 * one that succeeds. Ann logs in through AppRun, and the model's password is changed so the server
 * turns the app's call away. The password is then restored and the screen is opened again. The
 * test waits for three entries and taps the second. It then fetches the opened url itself to
 * confirm the server serves that page.
 */
package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;

import com.kylook.R;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The home screen's info button opens InfoActivity, which lists the server's help entries
 * (gethelp); a tap on one opens its url. A refused gethelp shows the error and no list.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void infoListsTheHelpEntriesAndOpensOne() throws Exception {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		// the password was changed elsewhere: the server refuses gethelp
		ann.password = "changed";
		home.findViewById(R.id.mainBarBtn2).performClick();
		// follow starts the activity the click asked for; the cast fails the test if another
		// screen came up.
		final InfoActivity refused = (InfoActivity) AppRun.follow(home);
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return refused.getString(R.string.error).equals(AppRun.latestToast());
			}
		}, 20000));
		// A null adapter shows the failed call never filled the list.
		assertEquals(null, refused.getListView().getAdapter());
		// Finishing it makes the next click open a fresh InfoActivity rather than reuse this one.
		refused.finish();

		ann.password = "secret1";
		home.findViewById(R.id.mainBarBtn2).performClick();
		final InfoActivity info = (InfoActivity) AppRun.follow(home);
		final ListView list = info.getListView();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		}, 20000));
		assertTrue(AppRun.visibleTexts(info).toString(), AppRun.visibleTexts(info).contains("What each kcode shows"));

		// Position 1 is the second entry, whose url ends in "help/en/2".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(server.base() + "help/en/2", open.getDataString());
		InputStream page = new URL(open.getDataString()).openStream();
		// The "\\A" delimiter makes Scanner return the whole page as one token.
		String text = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
		page.close();
		assertTrue(text, text.contains("<h1>What each kcode shows</h1>"));
	}
}
