package com.welviren.kcode.webservices;

import static com.welviren.kcode.AppRun.waitFor;
import static com.welviren.kcode.webservices.SyncSides.acked;
import static com.welviren.kcode.webservices.SyncSides.boss;
import static com.welviren.kcode.webservices.SyncSides.card;
import static com.welviren.kcode.webservices.SyncSides.context;
import static com.welviren.kcode.webservices.SyncSides.device;
import static com.welviren.kcode.webservices.SyncSides.local;
import static com.welviren.kcode.webservices.SyncSides.network;
import static com.welviren.kcode.webservices.SyncSides.node;
import static com.welviren.kcode.webservices.SyncSides.onService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;

import com.kylook.R;
import com.welviren.kcode.AnotherDevice;
import com.welviren.kcode.AppRun;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.activities.preferences.PreferencesSyncActivity;
import com.welviren.kcode.storage.BatchOperationDataSource;
import com.welviren.kcode.storage.PreferencesHelper;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;
import standin.Model;

/**
 * The background sync. On connecting the app sends 10 and then gets what it lacks (5); contacts
 * changed (7) or deleted (8) elsewhere reach the app and the device's contacts; contacts changed or
 * added in the phone go up (3, 1); with sync off they wait in a batch that the next connection sends
 * (batchinprocess, 61); the service switches sync on and off (18).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void contactsKeepInStepBothWays() throws Exception {
		final Model model = server.model();
		final Model.Account cal = model.addAccount("cal1", "secret1", "Cal", "Ray", "cal@mail.example");
		final int dan = model.addContact(cal, card("Dan", "Wolf", "+34600222333"));
		final ContactsProviderStandIn phone = ContactsProviderStandIn.register();
		long eve = phone.addDeviceContact("Eve Stone", "+34600333444", null);
		AppRun.device();
		AppRun.loginAs("cal1", "secret1");
		final String gid = Globals.getGID(context());
		assertEquals("OK", new AnotherDevice(server.base(), "cal1", "secret1", "tablet-1").login());

		// the card the service held and the device lacked came after the 10, in the app and the device's contacts
		assertTrue(waitFor(() -> local(dan).contains("+34600222333") && device().contains("+34600222333") && acked(server), 30000));

		// a 7 for a contact the device does not hold is answered with an error (0) and changes nothing
		boss(server).push(node(), 7, "999" + Constants.SEPARATOR + "0" + Constants.SEPARATOR + card("Nob", "Ody", "+34600000000"));
		assertTrue(waitFor(() -> acked(server), 20000));
		assertEquals("", local(999));
		assertFalse(device().contains("+34600000000"));

		// the tablet changes Dan (7), then deletes him (8)
		model.modifyContact("tablet-1", String.valueOf(dan), "77", card("Dan", "Wolf", "+34600999888"));
		assertTrue(waitFor(() -> local(dan).contains("+34600999888") && device().contains("+34600999888")
				&& !device().contains("+34600222333") && acked(server), 30000));
		model.deleteContact("tablet-1", String.valueOf(dan), "77");
		assertTrue(waitFor(() -> local(dan).isEmpty() && !device().contains("Dan Wolf") && acked(server), 30000));

		// a number changed and a contact added in the phone's own list go up (3 and 1); a birthday
		// kept without its year goes up as no birthday
		ContentValues birthday = new ContentValues();
		birthday.put(Data.RAW_CONTACT_ID, eve);
		birthday.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		birthday.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		birthday.put(Event.START_DATE, "--05-17");
		context().getContentResolver().insert(Data.CONTENT_URI, birthday);
		ContentValues number = new ContentValues();
		number.put(Phone.NUMBER, "+34600333999");
		context().getContentResolver().update(Data.CONTENT_URI, number, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(eve), Phone.CONTENT_ITEM_TYPE });
		phone.addDeviceContact("Fay Moss", "+34600444555", null);
		assertTrue(waitFor(() -> onService(cal).contains("+34600333999") && onService(cal).contains("+34600444555"), 40000));
		assertFalse(onService(cal).contains("+34600333444"));
		assertFalse(onService(cal).contains("bday"));

		// sync switched off on the settings screen (32): contacts added then wait in a batch
		PreferencesSyncActivity settings = AppRun.start(PreferencesSyncActivity.class, new Intent(context(), PreferencesSyncActivity.class));
		final View ok = settings.findViewById(R.id.editBarOk);
		assertTrue(waitFor(ok::hasOnClickListeners, 20000));
		settings.findViewById(R.id.cbPhoneServer).performClick();
		ok.performClick();
		assertTrue(waitFor(() -> !PreferencesHelper.getSyncked(context()) && !model.device(gid).active, 20000));
		phone.addDeviceContact("Gil Hart", "+34600555666", null);
		phone.addDeviceContact("Hal Ives", "+34600666777", null);
		final BatchOperationDataSource batches = new BatchOperationDataSource(context());
		assertTrue(waitFor(() -> batches.getFirstBatchOperation() != null, 40000));

		// the service switches sync on (18 1); the next connection asks batchinprocess and sends the batch (61)
		model.setSync(gid, true);
		assertTrue(waitFor(() -> PreferencesHelper.getSyncked(context()) && acked(server), 20000));
		assertFalse(onService(cal).contains("+34600555666"));
		network(false);
		assertTrue(waitFor(() -> !AppRun.xmppService().services.isConnected(), 20000));
		network(true);
		assertTrue(waitFor(() -> onService(cal).contains("+34600555666") && onService(cal).contains("+34600666777")
				&& batches.getFirstBatchOperation() == null && acked(server), 40000));

		// the service switches sync off (18 0): the device stops and disconnects
		model.setSync(gid, false);
		assertTrue(waitFor(() -> !PreferencesHelper.getSyncked(context()) && !AppRun.xmppService().services.isConnected()
				&& acked(server), 30000));
	}
}
