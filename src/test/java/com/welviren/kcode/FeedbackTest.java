package com.welviren.kcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.kylook.R;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/** The home screen's feedback dialogs, opened by the server's request or the button, send the like level, the chosen problems and the text (setuserfeedback). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		final Model model = server.model();
		// the server asks for feedback (a message of type GETUSERFEEDBACK_MAIN): home opens the dialog
		model.addMessage(model.addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example"), "GETUSERFEEDBACK_MAIN", "", "");
		ContactsProviderStandIn.register();
		AppRun.device();
		final KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(home.getString(R.string.what_do_you_think), shadowOf(question).getTitle().toString());

		// OK with no answer picked closes the dialog and sends nothing
		click(question, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(!question.isShowing() && ShadowAlertDialog.getLatestAlertDialog() == question);

		home.findViewById(R.id.btnFeedback).performClick();
		question = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(question).clickOnItem(2); // "not happy"
		click(question, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog problems = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.your_feedback), shadowOf(problems).getTitle().toString());
		((CheckBox) problems.findViewById(R.id.cb1)).setChecked(true);
		((EditText) problems.findViewById(R.id.txtFeedback)).setText("Contacts arrive late");
		click(problems, AlertDialog.BUTTON_NEGATIVE);

		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
				return sent.isShowing() && home.getString(R.string.feedback_sent).equals(shadowOf(sent).getTitle().toString());
			}
		}, 20000));
		synchronized (model) {
			assertEquals("[ann1 [{\"likelevel\":3,\"lastaction\":25,\"selectionfeedback\":2,\"textfeedback\":\"Contacts arrive late\"}]]",
					model.feedback.toString());
		}
	}

	/** Presses a dialog button as a finger does: the click and the dialog's own handling on the main thread. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
