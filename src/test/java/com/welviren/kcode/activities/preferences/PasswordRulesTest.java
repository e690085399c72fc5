/*
 * Builds PreferencesPasswordActivity directly, with stored credentials pat1/secret1 and no
 * KCodeServer started. It submits three bad forms in turn. Empty new fields give the incomplete
 * toast. "new pass" brings a dialog with the password-characters message. Two differing new
 * passwords give the not-equal toast. The stored password still being secret1 shows none of them
 * went through.
 */
package com.welviren.kcode.activities.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Globals;

/** The rules PreferencesPasswordActivity checks before it asks the server to change the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRulesTest {

	@Test
	public void anEmptyWeakOrUnrepeatedNewPasswordIsRefused() {
		Globals.setUsername(RuntimeEnvironment.getApplication(), "pat1");
		Globals.setPassword(RuntimeEnvironment.getApplication(), "secret1");
		// setup() takes the activity through create, start and resume, so its views and click
		// handlers are ready.
		PreferencesPasswordActivity screen = Robolectric.buildActivity(PreferencesPasswordActivity.class).setup().get();

		change(screen, "secret1", "", "");
		assertEquals(screen.getString(R.string.Error_incomplete), AppRun.latestToast());

		change(screen, "secret1", "new pass", "new pass");
		// This refusal comes as a dialog, not a toast. The message is a CharSequence, so it is
		// turned into a String for the comparison.
		assertEquals(screen.getString(R.string.password_characters), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// better2 and better3 get past the characters check, so this case reaches the comparison
		// of the two new fields.
		change(screen, "secret1", "better2", "better3");
		assertEquals(screen.getString(R.string._new_password_and_repeat_password_are_not_equals_), AppRun.latestToast());
		assertEquals("secret1", Globals.getPassword(screen));
	}

	/**
	 * Fills all three fields and taps OK. The callers read the outcome at once, with no waiting.
	 */
	private static void change(PreferencesPasswordActivity screen, String old, String fresh, String repeat) {
		((EditText) screen.findViewById(R.id.txtOldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.txtNewPassword)).setText(fresh);
		((EditText) screen.findViewById(R.id.txtRepeatNewPassword)).setText(repeat);
		screen.findViewById(R.id.editBarOk).performClick();
	}
}
