package com.welviren.kcode;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviren.kcode.webservices.XMPPService;

/**
 * Runs the app as the device would: the launcher intent, then each activity the app starts in turn, the
 * XMPPService the app starts or binds, and the main thread's queue kept moving while the app works in the
 * background. Used by the start and by the tests.
 */
public class AppRun {

	private static final List<Activity> activities = new ArrayList<Activity>();
	private static ServiceController<XMPPService> xmppService;
	private static boolean xmppCreated;

	/** Gives the app what the device's user grants it, and hands bindService the app's XMPPService. */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.POST_NOTIFICATIONS);
		xmppService = Robolectric.buildService(XMPPService.class);
		xmppCreated = false;
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				xmppService.get().onBind(null));
	}

	/** The app's XMPPService, once the app has started or bound it; else null. */
	public static XMPPService xmppService() {
		return xmppCreated ? xmppService.get() : null;
	}

	/** The launcher's intent for KCodeActivity. */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("com.kylook", KCodeActivity.class.getName()));
		return intent;
	}

	/** Starts KCodeActivity from the launcher and the activities it starts; returns the top one. */
	public static Activity launch() {
		activities.clear();
		return follow(start(KCodeActivity.class, launcherIntent()));
	}

	/** Starts the activity as the system does for the intent, and keeps it among the app's activities. */
	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		T activity = Robolectric.buildActivity(c, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	/** Starts each activity that the app's activities (or the app itself) asked for; returns the newest one. */
	public static Activity follow(Activity top) {
		boolean more = true;
		while (more) {
			more = false;
			List<Object> sources = new ArrayList<Object>(activities);
			sources.add(RuntimeEnvironment.getApplication());
			for (Object source : sources) {
				Intent next = source instanceof Activity ? shadowOf((Activity) source).getNextStartedActivity()
						: shadowOf((Application) source).getNextStartedActivity();
				if (next != null && next.getComponent() != null && next.getComponent().getClassName().startsWith("com.")) {
					top = start(activityClass(next), next);
					more = true;
				}
			}
		}
		return top;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the app (see waitFor) until it shows a screen of the given class; returns that screen. */
	public static <T extends Activity> T waitForScreen(final Class<T> screen, long timeoutMillis) throws Exception {
		final Activity[] top = new Activity[1];
		boolean shown = waitFor(new Callable<Boolean>() {
			public Boolean call() {
				top[0] = follow(activities.isEmpty() ? null : activities.get(activities.size() - 1));
				return top[0] != null && screen.isInstance(top[0]);
			}
		}, timeoutMillis);
		if (!shown) {
			throw new AssertionError(screen.getSimpleName() + " not shown; last screen: " + activities.get(activities.size() - 1));
		}
		return screen.cast(top[0]);
	}

	/**
	 * Keeps the main thread's queue and clock moving, and the XMPPService as the system would run it, until
	 * the condition holds; false when the time runs out first.
	 */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			// The service is created before each task of the queue, so a bind is answered only once the
			// service that the app started or bound exists, as on a device.
			org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
			runServices();
			while (!main.isIdle()) {
				main.runOneTask();
				runServices();
			}
			org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static void runServices() {
		if (xmppService == null) {
			return;
		}
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		Intent started;
		while ((started = shadowApp.getNextStartedService()) != null) {
			if (isXmpp(started)) {
				createXmpp();
				xmppService.startCommand(0, 1);
			}
		}
		if (!xmppCreated && !shadowApp.getBoundServiceConnections().isEmpty()) {
			createXmpp();
		}
		Intent stopped;
		while ((stopped = shadowApp.getNextStoppedService()) != null) {
			if (isXmpp(stopped) && xmppCreated) {
				xmppService.destroy();
				device();
			}
		}
	}

	private static boolean isXmpp(Intent intent) {
		return intent.getComponent() != null && XMPPService.class.getName().equals(intent.getComponent().getClassName());
	}

	private static void createXmpp() {
		if (!xmppCreated) {
			xmppCreated = true;
			xmppService.create();
		}
	}

	/**
	 * From the launcher, logs in on the Welcome and Login screens with the given kcode and password, waits
	 * for the first synchronisation and enters the home screen, which it returns. Call device() first.
	 */
	public static KCodeActivity loginAs(String kcode, String password) throws Exception {
		launch().findViewById(com.kylook.R.id.btnLogin).performClick();
		Activity login = follow(null);
		((android.widget.EditText) login.findViewById(com.kylook.R.id.txtKCode)).setText(kcode);
		((android.widget.EditText) login.findViewById(com.kylook.R.id.txtPass)).setText(password);
		login.findViewById(com.kylook.R.id.editBarNext).performClick();
		return throughFirstSync(waitForScreen(com.welviren.kcode.login.LoginLoadingActivity.class, 20000));
	}

	/** Waits on the loading screen until the first synchronisation ends, then goes on to the home screen. */
	public static KCodeActivity throughFirstSync(final Activity loading) throws Exception {
		if (!waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loading.findViewById(com.kylook.R.id.editBarNext).getVisibility() == View.VISIBLE;
			}
		}, 120000)) {
			throw new AssertionError("the first synchronisation did not finish");
		}
		loading.findViewById(com.kylook.R.id.editBarNext).performClick();
		return waitForScreen(KCodeActivity.class, 20000);
	}

	/** The text of the newest toast, a plain one or one with the app's custom_toast view; null if none. */
	public static String latestToast() {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() != null && toast.getView().findViewById(com.kylook.R.id.text) != null) {
			return ((TextView) toast.getView().findViewById(com.kylook.R.id.text)).getText().toString();
		}
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** The texts a person sees on the activity's screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text == null || text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
