package com.welviren.kcode.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.kylook.R;

/**
 * Makes sure the channel that the sync service posts its foreground notification on exists.
 * Channels exist from Android O on; before that there is nothing to do.
 */
public class NotificationUtils extends ContextWrapper {

	private static final String SYNC_CHANNEL_ID = "com.kylook.SYNC";

	public NotificationUtils(Context base) {
		super(base);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance: the notice that the service runs makes no sound.
			NotificationChannel channel = new NotificationChannel(SYNC_CHANNEL_ID,
					getString(R.string.synchronization), NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
	}
}
