package com.welviren.kcode.classes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.welviren.kcode.Globals;
import com.welviren.kcode.storage.PreferencesHelper;

import standin.KCodeServer;
import standin.Model;

/**
 * The save behind My data: a card the service refuses stays pending for the next connection;
 * an accepted one has each kcode's privacy sent under the item ids the service gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileHelperTest {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void refusedCardStaysPendingAndAcceptedOneKeepsThePrivacyOfItsItems() {
		Model.Account ann = server.model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
		Context app = RuntimeEnvironment.getApplication();
		ProfileClass profile = new ProfileClass();
		profile.getCard().setName("Anna");
		PhoneClass phone = new PhoneClass();
		phone.setValue("+34600111222");
		profile.getCard().addPhone(phone);
		VisibilityClass kcode = new VisibilityClass();
		kcode.setKcode("ann1");
		profile.getVisibility().add(kcode);
		// stored on the device first: the phone gets its local id, which the public row names
		Globals.setMyProfile(app, profile);
		kcode.addRow(2, new VisibilityRow("ann1", 2, phone.getId(), phone.getTable()));

		Globals.setUsername(app, "ann1");
		Globals.setPassword(app, "wrong");
		assertFalse(ProfileHelper.updateProfile(app, profile, null));
		assertTrue(PreferencesHelper.getUpdateContactPending(app));
		assertFalse(ann.card().contains("+34600111222"));

		Globals.setPassword(app, "secret1");
		assertTrue(ProfileHelper.updateProfile(app, profile, null));
		assertFalse(PreferencesHelper.getUpdateContactPending(app));
		assertFalse(ann.card().contains("id=\"" + phone.getId() + "\""));
		assertTrue(server.model().publicCard(ann, "ann1").contains("+34600111222"));

		// reloading the card when its privacy can't be fetched fails, and the stored rows stay
		server.model().failing.add("getprivacy");
		assertFalse(ProfileHelper.getProfileAndVisibilities(app));
		assertFalse(Globals.getMyProfileClone(app).getVisibility().get(0).getVisibilityRows().isEmpty());
	}
}
