package com.welviren.kcode.login;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the manifest names for the android.accounts.AccountAuthenticator action: it hands
 * the system the AccountAuthenticator of the "com.kylook.account" accounts.
 */
public class AuthenticatorService extends Service {

	private AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
