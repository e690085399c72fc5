// Stand-in for the device's account store behind AccountManager.get(Context): on a device every context
// sees the same accounts, while Robolectric keeps a store for each context; here every context gets the
// application's AccountManager. Registered for every test in robolectric.properties.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import android.accounts.AccountManager;
import android.content.Context;

@Implements(AccountManager.class)
public class ShadowDeviceAccounts extends ShadowAccountManager {

	@Implementation
	protected static AccountManager get(Context context) {
		return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
	}
}
