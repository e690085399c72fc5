/*
 * Runs the QR reader twice, each time on a fresh activity with the back camera from QRCamera. A
 * link to a kcode with no account must start a view intent for that link with its ".html" ending
 * dropped. A vCard must open the contact screen, which shows the card's phone and a kcode taken
 * from the link in its note, in lower case. started() waits for each intent the reader starts and
 * returns it.
 */
package com.welviren.kcode.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.welviren.kcode.AppRun;
import com.welviren.kcode.mycontacts.MyContactContactActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;

/**
 * What the QR reader does with what it reads, besides a known user's link (QRTest): a link to a
 * kcode nobody holds opens that kcode's web page; a card opens as a card, its kcode taken from the note.
 */
@RunWith(RobolectricTestRunner.class)
public class QRDecoderTest {

	@BeforeClass
	public static void startServer() {
		// No account is added, so the server holds nobody and the first link's kcode is unknown.
		KCodeServer.start();
	}

	@Test
	public void unknownKcodeOpensItsPageAndACardOpensAsACard() throws Exception {
		ContactsProviderStandIn.register();
		AppRun.device();
		QRCamera.install();

		QRDecoderActivity decoder = Robolectric.buildActivity(QRDecoderActivity.class).setup().get();
		// show returns true once the reader releases the camera, which means it accepted the
		// frame.
		assertTrue(QRCamera.show(QRCamera.surfaceCreated(decoder), "http://www.qrcard.example/k/Nobody7.html", 20000));
		Intent page = started(decoder);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.qrcard.example/k/Nobody7", page.getDataString());

		// A new reader is built because the first one let its camera go.
		decoder = Robolectric.buildActivity(QRDecoderActivity.class).setup().get();
		assertTrue(QRCamera.show(QRCamera.surfaceCreated(decoder),
				"BEGIN:VCARD\nVERSION:2.1\nN:Stone;Bob\nTEL;CELL:+34600999888\nNOTE:see http://www.qrcard.example/k/BOB1 now\nEND:VCARD", 20000));
		Intent card = started(decoder);
		assertEquals(MyContactContactActivity.class.getName(), card.getComponent().getClassName());
		// The card intent is run into the contact screen here to read the texts it shows.
		List<String> texts = AppRun.visibleTexts(Robolectric.buildActivity(MyContactContactActivity.class, card).setup().get());
		assertTrue(texts.toString(), texts.contains("+34600999888") && texts.contains("bob1"));
	}

	private static Intent started(final QRDecoderActivity decoder) throws Exception {
		// Polls with peek so the intent is not consumed, then takes it; the test fails if nothing
		// starts within 20 seconds.
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(decoder).peekNextStartedActivity() != null;
			}
		}, 20000));
		return shadowOf(decoder).getNextStartedActivity();
	}
}
