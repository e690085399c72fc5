package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.kylook.R;
import com.welviren.kcode.webservices.SoapServices;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * Each way out of the feedback dialogs sends its last action (0 "not now" at the
 * question, 10 / 15 "not now" / OK when asked to rate, 20 "not now" on the problems form, which
 * needs a ticked box or a text first) with the like level (1 to 4) the user picked.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPathsTest {

	private static Model model;

	@BeforeClass
	public static void startServer() {
		model = KCodeServer.start().model();
	}

	@Test
	public void eachWayOutSendsItsAction() throws Exception {
		model.addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		assertEquals("OK", SoapServices.login(RuntimeEnvironment.getApplication(), "ann1", "secret1", "0"));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

		AlertDialog question = ask(screen, 0); // "love it"
		click(question, AlertDialog.BUTTON_POSITIVE);
		assertSent(1, "{\"likelevel\":1,\"lastaction\":0,\"selectionfeedback\":0,\"textfeedback\":\"\"}");

		click(ask(screen, 1), AlertDialog.BUTTON_NEGATIVE); // "it's ok", then asked to rate
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertSent(2, "{\"likelevel\":2,\"lastaction\":10,\"selectionfeedback\":0,\"textfeedback\":\"\"}");

		click(ask(screen, 0), AlertDialog.BUTTON_NEGATIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertSent(3, "{\"likelevel\":1,\"lastaction\":15,\"selectionfeedback\":0,\"textfeedback\":\"\"}");

		click(ask(screen, 3), AlertDialog.BUTTON_NEGATIVE); // "really dislike": the problems form
		AlertDialog problems = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(problems.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((CheckBox) problems.findViewById(R.id.cb0)).setChecked(true);
		((CheckBox) problems.findViewById(R.id.cb3)).setChecked(true);
		assertTrue(problems.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		click(problems, AlertDialog.BUTTON_POSITIVE);
		assertSent(4, "{\"likelevel\":4,\"lastaction\":20,\"selectionfeedback\":9,\"textfeedback\":\"\"}");
	}

	/** A new feedback run on screen with the question's answer at position picked. */
	private static AlertDialog ask(Activity screen, int position) {
		new FeedbackClass(screen).createDialogFeedback();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(question.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf(question).clickOnItem(position);
		return question;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertSent(final int count, String feedback) throws Exception {
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (model) {
					return model.feedback.size() >= count;
				}
			}
		}, 20000));
		synchronized (model) {
			assertEquals(count, model.feedback.size());
			assertEquals("ann1 [" + feedback + "]", model.feedback.get(count - 1));
		}
	}
}
