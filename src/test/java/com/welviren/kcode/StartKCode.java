package com.welviren.kcode;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

/**
 * The start: launches the app as the launcher does, prints the texts of the screen it reaches and
 * writes a picture of it to target/kcode-start.png. Run with `mvn -B test -Dtest=StartKCode`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartKCode {

	@Test
	public void start() throws Exception {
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
