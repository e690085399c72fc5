package com.welviren.kcode;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;

/**
 * The start: brings up the stand-ins (the service replacement, prosody with the boss, the device's
 * contacts), then launches the app as the launcher does, prints the texts of the screen it reaches and
 * writes a picture of it to target/kcode-start.png. Run with `mvn -B test -Dtest=StartKCode`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKCode {

	private static KCodeServer server;

	@BeforeClass
	public static void startServer() {
		server = KCodeServer.start();
	}

	@Test
	public void start() throws Exception {
		System.out.println("== service replacement at " + server.base() + " ==");
		ContactsProviderStandIn.register();
		AppRun.device();
		Activity screen = AppRun.launch();
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		for (String text : AppRun.visibleTexts(screen)) {
			System.out.println(text);
		}
		File png = new File("target/kcode-start.png");
		AppRun.screenshot(screen, png);
		System.out.println("== picture: " + png.getAbsolutePath() + " ==");
	}
}
