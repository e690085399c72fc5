package com.welviren.kcode.login;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;

import com.kylook.R;
import com.welviren.kcode.AppRun;

import standin.ContactsProviderStandIn;
import standin.KCodeServer;

/**
 * The validateuser answers that stop the registration on the password screen: "1" for a kcode
 * already validated, "0" for a kcode the server does not know.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAnswersTest {

	@BeforeClass
	public static void startServer() {
		KCodeServer.start().model().addAccount("ann1", "secret1", "Ann", "Lee", "ann@mail.example");
	}

	@Test
	public void validateUserRefusals() throws Exception {
		ContactsProviderStandIn.register();
		AppRun.device();
		assertTrue(refused("ANN1", R.string.error_yetvalided));
		assertTrue(refused("Z9Z9Z", R.string.error));
	}

	/** The password screen for kcode, as the registration opens it, with a good password twice. */
	private static boolean refused(String kcode, final int message) throws Exception {
		Intent intent = new Intent(AppRun.launch(), RegisterPassActivity.class);
		intent.putExtra("KCODE", kcode);
		intent.putExtra("ISOLD", "0");
		final RegisterPassActivity pass = AppRun.start(RegisterPassActivity.class, intent);
		((EditText) pass.findViewById(R.id.txtPassword)).setText("mypass1");
		((EditText) pass.findViewById(R.id.txtRPassword)).setText("mypass1");
		pass.findViewById(R.id.editBarNext).performClick();
		return AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pass.getString(message).equals(AppRun.latestToast()) && AppRun.follow(pass) == pass;
			}
		}, 20000);
	}
}
