package com.welviren.kcode;

import android.app.Application;

/**
 * The Application of the process: hands Globals the application Context before any screen or
 * service starts.
 */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Globals.init(this);
	}
}
