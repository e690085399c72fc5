/*
 * Edits the logged-in account's own card in MyDataEditActivity and checks what the server saved.
 * Fields are filled through type, which gives each one focus before its text, and folders get new
 * lines through addLine. Dialogs and started activities are handled by hand: idle runs the main
 * looper so dialogs and toasts appear, startedBy reads the activity started for a result, and
 * results go back through receiveResult, with the map and cropper activities built by the test.
 * Once the save finishes the screen, the account's card, its public card per kcode and the privacy
 * list are read from the server, and My data is reopened to check what it shows.
 */
package com.welviren.kcode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.kylook.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.mycontacts.MyContactsMapWebviewActivity;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.widgets.ProfileEditView;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * My data → edit name, phone, mail, address (with the map picker), company, url, other, birthday
 * and a photo from the gallery through the cropper → updateprofile and changeprivacy for each kcode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDataEditTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void editedCardIsSavedOnTheServerAndShown() throws Exception {
		final Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		// A second kcode lets the test check that the mail's privacy, given under ann1, does not
		// carry over to ANNWORK.
		server.model().addAlias(ann, "ANNWORK", "work");
		// Level 2 on the mail under ann1 is what later makes the edited mail appear in ann1's
		// public card.
		server.model().setPrivacy(ann, "ann1", "ann@mail.example", 2);
		ContactsProviderStandIn.register();
		AppRun.device();
		KCodeActivity home = AppRun.loginAs("ann1", "secret1");
		home.findViewById(R.id.btnData).performClick();
		shadowOf(AppRun.waitForScreen(MyDataMainActivity.class, 10000)).clickMenuItem(R.id.btn_edit);
		final MyDataEditActivity edit = AppRun.waitForScreen(MyDataEditActivity.class, 10000);
		ProfileEditView card = (ProfileEditView) edit.findViewById(R.id.profileView);

		// the only mail can't be deleted
		card.folderEmail.getLine(0).findViewById(R.id.btnRemove).performClick();
		// Runs the queued main-thread work so the toast exists before it is read.
		idle();
		assertEquals(edit.getString(R.string.cant_delete_email), AppRun.latestToast());
		assertEquals(1, card.folderEmail.Count);

		type(edit, card.findViewById(R.id.editName), "Anna");
		type(edit, card.folderTelephone.getLine(0).findViewById(R.id.editText), "+34600111222");
		type(edit, card.folderEmail.getLine(0).findViewById(R.id.editText), "anna@mail.example");
		type(edit, addLine(card.folderUrl).findViewById(R.id.editText), "http://anna.example");
		type(edit, addLine(card.folderOthers).findViewById(R.id.editText), "skype anna");
		View company = addLine(card.folderCompany);
		type(edit, company.findViewById(R.id.editCompany), "Acme");
		type(edit, company.findViewById(R.id.editText), "Engineer");

		// the birthday through its date picker
		card.folderEvents.getLine(0).findViewById(R.id.editText).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 means May and the saved card is expected to hold
		// "1990-05-17".
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// an address, with the map picker opened on the service's deviceLogin page
		addLine(card.folderAddress).findViewById(R.id.editText).performClick();
		idle();
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) address.findViewById(R.id.editDir)).setText("Calle Mayor 5");
		((EditText) address.findViewById(R.id.editCP)).setText("28013");
		((EditText) address.findViewById(R.id.editLoc)).setText("Madrid");
		((EditText) address.findViewById(R.id.txtCountry)).setText("Spain");
		// The map button starts MyContactsMapWebviewActivity for a result; the test builds that
		// activity from the started intent itself.
		address.findViewById(R.id.mapButton).performClick();
		ShadowActivity.IntentForResult map = startedBy(edit);
		MyContactsMapWebviewActivity mapScreen = Robolectric.buildActivity(MyContactsMapWebviewActivity.class, map.intent).setup().get();
		// The web view is the content view's first child; its URL logs in with the kcode, the SHA1
		// of the password and the device GID, then routes to the deviceMap page.
		String url = shadowOf((WebView) ((ViewGroup) mapScreen.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertEquals(Constants.WEB_SECURE_URL + "/security/deviceLogin?kcode=ann1&pass=" + Utils.SHA1("secret1") + "&gid="
				+ Globals.getGID(edit) + "&route=sync/deviceMap", url);
		// read fetches the page from the running server, so this checks that the served page holds
		// the map's script.
		assertTrue(read(url).contains("function initialize("));
		mapScreen.finish();
		// The address dialog is closed with its negative button, yet the typed address fields are
		// still expected in the saved card.
		address.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// the camera is lent a content Uri to write its picture to, which then goes to the cropper
		edit.findViewById(R.id.imageViewC).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCam).performClick();
		ShadowActivity.IntentForResult camera = startedBy(edit);
		// The camera intent must carry a content Uri in EXTRA_OUTPUT; a 300 by 200 PNG is written
		// to it before RESULT_OK is returned.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		OutputStream shot = edit.getContentResolver().openOutputStream(output);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, shot);
		shot.close();
		// The result intent is null, so the app has to read the picture from the Uri it lent, then
		// start the cropper.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, startedBy(edit).requestCode);

		// a photo from the gallery, cropped
		edit.findViewById(R.id.imageViewC).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnGallery).performClick();
		ShadowActivity.IntentForResult gallery = startedBy(edit);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The gallery answers with a file Uri of a red 300 by 200 PNG written to the cache dir by
		// picture.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture(edit)));
		idle();
		ShadowActivity.IntentForResult crop = startedBy(edit);
		assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		// Clicking android.R.id.button1 in the cropper is expected to set its result, whose code
		// and intent go back to the edit screen unchanged.
		cropper.findViewById(android.R.id.button1).performClick();
		shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imageView).getVisibility());

		// The screen finishing is taken as the save being done; up to 30 seconds are allowed.
		edit.findViewById(R.id.editBarOk).performClick();
		assertTrue(AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		}, 30000));

		String saved = ann.card();
		// "[ES]" is how the country typed as Spain is expected to appear in the saved card.
		for (String text : new String[] { "Anna", "+34600111222", "anna@mail.example", "http://anna.example", "skype anna", "Acme", "Engineer", "Calle Mayor 5", "28013", "Madrid", "[ES]", "1990-05-17" })
			assertTrue(text + " in " + saved, saved.contains(text));
		// The saved card must not hold the empty image element, so a photo went with the save.
		assertFalse(saved.contains("<imagen/>"));
		// the mail kept its privacy under the id the service gave the changed item
		assertTrue(server.model().publicCard(ann, "ann1").contains("anna@mail.example"));
		// Under ANNWORK the mail stays out of the public card, since only ann1 gave it level 2.
		assertFalse(server.model().publicCard(ann, "ANNWORK").contains("anna@mail.example"));
		// ANNWORK still has privacy entries, so the save set privacy for the second kcode too.
		assertTrue(SoapServices.getPrivacy("ANNWORK", "secret1").size() > 0);

		home.findViewById(R.id.btnData).performClick();
		MyDataMainActivity shown = AppRun.waitForScreen(MyDataMainActivity.class, 10000);
		List<String> texts = AppRun.visibleTexts(shown);
		// shown as ann1 shows it: the mail kept its row, the new items are private (value 0)
		for (String text : new String[] { "Anna", "anna@mail.example" })
			assertTrue(text + " in " + texts, texts.contains(text));
		// Neither the phone nor the company added in this edit may be shown.
		assertFalse(texts.toString(), texts.contains("+34600111222") || texts.contains("Acme"));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.imageView).getVisibility());
	}

	/** What a user does in a field: it takes the focus, then the text. */
	private static void type(Activity activity, View field, String text) {
		field.requestFocus();
		// The shadow is also told which view has focus, so code asking the activity for its
		// focused view gets this field.
		shadowOf(activity).setCurrentFocus(field);
		((EditText) field).setText(text);
	}

	/** The activity the screen started for a result, which the test answers itself. */
	private static ShadowActivity.IntentForResult startedBy(Activity activity) {
		// Pops the next plain started activity, then the next one started for a result, so each
		// call moves both of the shadow's records forward by one.
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Clicks the folder's add button; returns the new line. */
	private static View addLine(ViewGroup folder) {
		folder.findViewById(R.id.btnTitleAdd).performClick();
		ViewGroup lines = (ViewGroup) folder.findViewById(R.id.container);
		// The new line is taken as the container's last child, which relies on the add button
		// appending at the end.
		return lines.getChildAt(lines.getChildCount() - 1);
	}

	private static Uri picture(Activity activity) throws Exception {
		File file = new File(activity.getCacheDir(), "picked.png");
		Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	private static String read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The \A delimiter makes next() return the whole stream as one token; an empty stream
			// throws, and the stream is closed in either case.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper, so dialogs, toasts and results posted by the
		// clicks are in place before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
