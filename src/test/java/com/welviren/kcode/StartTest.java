/*
 * Launches the app with no login done and checks that the launcher intent lands on
 * WelcomeActivity, with its login and register buttons visible and the learn-more, language and
 * version texts listed.
 */
package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;

import com.kylook.R;
import com.welviren.kcode.login.WelcomeActivity;

/** The launcher's intent, with no one logged in, reaches the Welcome screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesWelcomeWhenNotLoggedIn() {
		Activity screen = AppRun.launch();
		assertEquals(WelcomeActivity.class, screen.getClass());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRegister).getVisibility());
		List<String> texts = AppRun.visibleTexts(screen);
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.learn_more)));
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.lang_en)));
		// The version label is matched as a literal string, not a resource, so it must follow the
		// version the app shows.
		assertTrue(texts.toString(), texts.contains("Kylook v1.4"));
	}
}
