/*
 * Logs in one of two server accounts and goes from home to the QR encoder, decoding its image with
 * zxing. It checks first the default link, then a custom vCard built from the choices made in the
 * chooser screen. The camera screen is then opened from the encoder. An empty frame must leave the
 * camera held and start nothing, while a frame with the other account's link must lead to that
 * user's public card, which shows name and kcode but not the mail. open() follows each started
 * intent, since Robolectric does not start activities itself, and read() turns the shown bitmap
 * back into text.
 */
package com.welviren.kcode.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kylook.R;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.mycontacts.MyContactKylookContactActivity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * Home → QR shows the kcode link, or (custom data) the fields chosen, as a QR code zxing reads
 * back; the camera screen reads a frame with another user's kcode link → globalsearch → that
 * user's public card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRTest {

	/**
	 * Started once in startServer(); the two accounts are added to its model when the test begins.
	 */
	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void qrCodesShowTheCardAndReadAnotherUser() throws Exception {
		server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		server.model().addAccount("bob1", "secret2", "Bob", "Stone", "bob@mail.example");
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");

		home.findViewById(R.id.btnQR).performClick();
		ActivityController<QREncoderActivity> encoder = open(QREncoderActivity.class, home);
		// The default QR code holds the logged-in user's kcode link.
		assertEquals("http://www.qrcard.example/k/ann1", read(encoder.get()));

		// custom data: the chooser, the mail ticked
		Spinner what = (Spinner) encoder.get().findViewById(R.id.spinner);
		// The last spinner entry is the custom-data choice; idle() runs the main looper so that
		// the selection's handler starts the chooser.
		what.setSelection(what.getCount() - 1);
		idle();
		ActivityController<QRChooserActivity> chooser = open(QRChooserActivity.class, encoder.get());
		// The encoder is paused while the chooser is in front and resumed after, as when the user
		// leaves the chooser, so it rebuilds its code from the choices made.
		encoder.pause();
		CheckBox mail = (CheckBox) chooser.get().findViewById(R.id.folderEmail).findViewById(R.id.cb);
		// The mail is ticked by default; the kcode box is ticked by hand so that the note carries
		// the link.
		assertTrue(mail.isChecked());
		((CheckBox) chooser.get().findViewById(R.id.cbKCode)).setChecked(true);
		chooser.pause().stop().destroy();
		encoder.resume();
		String vcard = read(encoder.get());
		assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("N:Ann Lee") && vcard.contains("EMAIL;Home:ann@mail.example")
				&& vcard.contains("NOTE:http://www.qrcard.example/k/ann1"));

		// the camera screen: a frame without a code is passed over, one with bob1's link opens bob1
		QRCamera.install();
		encoder.get().findViewById(R.id.mainBarBtn2).performClick();
		final QRDecoderActivity decoder = open(QRDecoderActivity.class, encoder.get()).get();
		Camera camera = QRCamera.surfaceCreated(decoder);
		// A frame with no code: the camera stays held for the full two seconds, so show returns
		// false and no activity starts.
		assertFalse(QRCamera.show(camera, null, 2000));
		assertNull(shadowOf(decoder).peekNextStartedActivity());
		assertTrue(QRCamera.show(camera, "http://www.qrcard.example/k/bob1", 20000));
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(decoder).peekNextStartedActivity() != null;
			}
		}, 20000));
		MyContactKylookContactActivity bob = open(MyContactKylookContactActivity.class, decoder).get();
		List<String> texts = AppRun.visibleTexts(bob);
		// The kcode shows in upper case, and the mail must not be on the public card.
		assertTrue(texts.toString(), texts.contains("Bob") && texts.contains("Stone") && texts.contains("BOB1"));
		assertFalse(texts.toString(), texts.contains("bob@mail.example"));
	}

	/** Starts the activity that from asked for, as the system does, and runs it to the screen. */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Activity from) {
		// Takes the next intent that from started and fails unless it names screen; the activity
		// is then built with that intent and set up.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The text of the QR code the encoder shows. */
	private static String read(QREncoderActivity encoder) throws Exception {
		// Native graphics mode gives the bitmap real pixels, so zxing can decode them through a
		// luminance source and a hybrid binarizer.
		Bitmap qr = ((BitmapDrawable) ((ImageView) encoder.findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}

	private static void idle() {
		// Runs pending main-looper tasks, such as the spinner's selection callback.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
