/*
 * Android bound service that owns an XMPPOperationsAsync connection and keeps the address book in
 * step with the server. onCreate starts the connection, registers a contacts observer whose
 * changes schedule a delayed SynchronizeAgendaTask, and adds listeners that call
 * ContactsManager.sendAllAccounts when sync settings or device accounts change. Clients bind
 * through LocalBinder to reach the start, stop and restart methods. onDestroy reverses all of it:
 * it stops the connection, cancels the timer, unregisters the observer and removes both listeners.
 */
package com.welviren.kcode.webservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;

import com.kylook.R;
import com.welviren.kcode.Globals;
import com.welviren.kcode.classes.NotificationUtils;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.DeletedAccountException;

import java.util.Timer;
import java.util.TimerTask;

//Servicio por el cual conectamos el cliente
public class XMPPService extends Service
{
	/**
	 * Public and assigned in onCreate; startXMPP, stopXMPP, restartXMPP and onDestroy all act on
	 * this object.
	 */
	public  XMPPOperationsAsync services;
	private final IBinder mBinder = new LocalBinder();
	private NotificationUtils mNotificationUtils;
	/**
	 * Static, so it outlives a single service instance. onCreate builds and registers one only
	 * while it is null, and onDestroy unregisters and clears it.
	 */
	public static ContentObserver contactsObserver ;
	private Object statusAccountStateChangeHandle = null;
	private OnAccountsUpdateListener accountsUpdateListener = null;

	public XMPPService() 
	{}

	public class LocalBinder extends Binder 
	{
		public XMPPService getService() 
		{
			return XMPPService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command builds a new NotificationUtils, replacing any earlier one.
		mNotificationUtils = new NotificationUtils(XMPPService.this);
		// From Android O on, the service is moved to the foreground with notification id 1 on a
		// fixed channel id; earlier versions skip this step.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Notification notification = new Notification.Builder(XMPPService.this, "com.kylook.SYNC")
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.connected_kylook))
					.setAutoCancel(true).build();
			startForeground(1,notification);
			
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing its
		// process until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// The connection is started here, once per service creation, not on every start command.
		services = new XMPPOperationsAsync(XMPPService.this);
		if (services != null)
			services._onStart();   
		if(contactsObserver == null)
		{
			contactsObserver =  new ContentObserver(null)
			{
				@Override
				public void onChange(boolean selfChange) 
				{
					super.onChange(selfChange);
					// Each contacts change cancels the pending task and timer and schedules a
					// fresh sync 10000 ms later. For example, edits at 0 s, 3 s and 5 s lead to a
					// single sync at about 15 s. The timer and task belong to the service instance
					// that created the observer.
					if(task != null)
						task.cancel();
					if(timer != null)
						timer.cancel();
					timer = new Timer();
					task = new SynchronizeAgendaTask();
					timer.schedule(task, 10000);
				}
			};
			try
			{
				// Passing true also reports changes under sub-URIs of RawContacts. Registration
				// failures are printed and not rethrown.
				getBaseContext().getContentResolver().
				registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contactsObserver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		addAccountStateListener();
	}

	/**
	 * The timer and task are replaced on every contacts change; onDestroy cancels whichever pair
	 * is current.
	 */
	Timer timer ;
	int nSyncs = 0;
	SynchronizeAgendaTask task;

	/**
	 * Calls _onStart only when the operations object exists and isConnected reports false.
	 */
	public void startXMPP()
	{
		if(services != null)
			if(!services.isConnected())
				services._onStart();
	}

	public void stopXMPP()
	{
		if(services != null)
			services.onDestroy();
	}

	/**
	 * Calls onDestroy on the operations object, then calls _onStart if isConnected now reports
	 * false.
	 */
	public void restartXMPP()
	{
		stopXMPP();
		startXMPP();
	}

	@Override
	public void onDestroy() 
	{
		// The connection, the pending sync and its timer are stopped before the static observer is
		// unregistered and nulled, so the next service created registers a fresh observer.
		super.onDestroy();
		if(services != null)
			services.onDestroy();
		if(task != null)
			task.cancel();
		if(timer != null)
			timer.cancel();
		if(contactsObserver != null)
		{
			getBaseContext().getContentResolver().unregisterContentObserver(contactsObserver);
			contactsObserver = null;
		}
		deleteAccountStateListener();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Every bind receives the same LocalBinder, whose getService hands back this instance
		// directly, which works only for callers in the same process.
		return mBinder;
	}

	public void addAccountStateListener()
	{
		// The returned handle is what deleteAccountStateListener passes to
		// removeStatusChangeListener. This listener is added on every call, and the field keeps
		// only the latest handle.
		statusAccountStateChangeHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
				new SyncStatusObserver(){
					@Override
					public void onStatusChanged(int which) {
						Log.d("Account Manager", "Se envían todas las cuentas de nuevo.");
						// Nothing is sent while Globals.isSendingDevices is true.
						if(!Globals.isSendingDevices)
							ContactsManager.sendAllAccounts(getBaseContext(), false);
					}
				});
		if(accountsUpdateListener == null)
		{
			final AccountManager manager = AccountManager.get(getBaseContext());
			accountsUpdateListener = new OnAccountsUpdateListener()
			{
				@Override
				public void onAccountsUpdated(Account[] accounts) 
				{
					Log.d("Account Manager", "Se envían todas las cuentas de nuevo.");
					if(!Globals.isSendingDevices)
						ContactsManager.sendAllAccounts(getBaseContext(), false);	
				}
			};
			// With a null Handler, callbacks arrive on the main thread. Passing true makes the
			// listener fire once right away with the current accounts, so registering it also
			// triggers a send.
			manager.addOnAccountsUpdatedListener(
					accountsUpdateListener, null, true);
		}
	}

	public void deleteAccountStateListener()
	{
		// Each listener is removed only if it is set. The accounts listener is nulled so a later
		// addAccountStateListener can register again, while the status handle keeps its old value.
		if(statusAccountStateChangeHandle != null)
			ContentResolver.removeStatusChangeListener(statusAccountStateChangeHandle);
		if(accountsUpdateListener != null)
		{
			AccountManager.get(getBaseContext()).removeOnAccountsUpdatedListener(accountsUpdateListener);
			accountsUpdateListener = null;
		}
	}

	/**
	 * Runs on the Timer's background thread after the observer's 10 s delay.
	 */
	public class SynchronizeAgendaTask extends TimerTask 
	{
		@Override
		public void run() 
		{	
			try 
			{
				// The sync is skipped while Globals.isInSync is set. A DeletedAccountException is
				// only printed; any other runtime exception escapes run and ends that Timer's
				// thread.
				if(!Globals.isInSync)
					ContactsManager.syncFromAgendaV2(getBaseContext(), XMPPService.this);
			}
			catch (DeletedAccountException e) 
			{
				e.printStackTrace();
			}
		}
	};	
}
