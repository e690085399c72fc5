// Stand-in for the device's sync manager behind ContentResolver.addStatusChangeListener and
// removeStatusChangeListener, which Robolectric leaves to a system service it does not have: it keeps
// the observers, as the device does, and tells them when the sync settings change through
// ContentResolver.setSyncAutomatically. Registered for every test in robolectric.properties.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

@Implements(ContentResolver.class)
public class ShadowSyncStatus extends ShadowContentResolver {

	private static final List<Object[]> observers = new ArrayList<Object[]>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		Object[] handle = new Object[] { mask, callback };
		synchronized (observers) {
			observers.add(handle);
		}
		return handle;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		synchronized (observers) {
			observers.remove(handle);
		}
	}

	@Implementation
	protected static void setSyncAutomatically(android.accounts.Account account, String authority, boolean sync) {
		ShadowContentResolver.setSyncAutomatically(account, authority, sync);
		List<Object[]> now;
		synchronized (observers) {
			now = new ArrayList<Object[]>(observers);
		}
		for (Object[] handle : now) {
			if ((((Integer) handle[0]) & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
				((SyncStatusObserver) handle[1]).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
			}
		}
	}
}
