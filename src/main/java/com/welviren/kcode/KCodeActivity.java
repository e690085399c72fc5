/*
 * Home screen activity: it builds the main bar and navigation buttons, then picks a startup path.
 * That path is a forced login and sync (reset action, or installed version below 14), or, for a
 * logged-in user, an app-version check plus starting XMPPService. While resumed and logged in, it
 * binds to XMPPService, listens for online, offline and connecting broadcasts, and runs a 5-second
 * timer whose ticks refresh counters and, on the second tick, check web reconnection. Binding
 * results and broadcasts both feed updateConnectionStatus, which swaps the warning banner and the
 * reload button handlers. onPause undoes the timer, receivers and binding, with
 * receiversRegistered keeping registration and unregistration paired. Shared state such as nTry,
 * refreshMainCounters, newNotification and isLogout lives in Globals and preferences.
 */
package com.welviren.kcode;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.activities.GlobalSearchActivity;
import com.welviren.kcode.activities.MyDataMainActivity;
import com.welviren.kcode.activities.NotificationsMessagesActivity;
import com.welviren.kcode.activities.preferences.PreferencesSyncActivity;
import com.welviren.kcode.classes.VisibilityClass;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.login.LoginLoadingActivity;
import com.welviren.kcode.login.WelcomeActivity;
import com.welviren.kcode.mycontacts.MyContactsListActivity;
import com.welviren.kcode.qr.QREncoderActivity;
import com.welviren.kcode.storage.KylookMessagesHelper;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.SQLiteOperations;
import com.welviren.kcode.webservices.JsonComStatusResponse;
import com.welviren.kcode.webservices.JsonErrorMessage;
import com.welviren.kcode.webservices.JsonRequestResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPOperationsAsync;
import com.welviren.kcode.webservices.XMPPService;
import com.welviren.kcode.widgets.MainBar;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KCodeActivity extends KylookBaseActivity {

	/**
	 * Shown by connectingReceiver; each of the three receivers dismisses it before changing the
	 * status, so at most one is tracked at a time.
	 */
	ProgressDialog connectingDialog;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; null until a binding
	 * completes.
	 */
	XMPPService xmppService;
	/**
	 * True unless the reset-sync action arrives. When true, loginAndCheck makes an extra "1" login
	 * first, and goToLoginLoading passes the ISUPDATE extra.
	 */
	boolean isUpdate = true;
	/**
	 * Assigned by StartServiceTask when it starts the service.
	 */
	Intent serviceIntent;
	/**
	 * Assigned in setupButtons; updateConnectionStatus dereferences it, so setupButtons must run
	 * before any status update.
	 */
	private LinearLayout topWarningLayout;
	private TextView counterText;
	private LinearLayout counterLayout;
	/**
	 * Non-null only between a logged-in onResume and the next onPause; the null check in onResume
	 * prevents stacking timers.
	 */
	private Timer refreshTimer;
	/**
	 * Hidden in setupMainBar and shown by the first updateConnectionStatus call.
	 */
	private ImageButton reloadButton;
	// for reconnect webservices comm
	private long reconnectTime = new Long(0);
	/**
	 * Written by isWebReconnected on both its success and failure paths.
	 */
	private boolean reconnecting = false;
	private boolean reconnectChecked = false;
	/**
	 * Guards registerReceivers and unregisterReceivers so receivers and the binding are added once
	 * and removed only when added.
	 */
	private boolean receiversRegistered = false;
	/**
	 * Created at construction so registerReceivers has a connection to bind with; the reconnect
	 * button in the no-connection dialog replaces it.
	 */
	private ServiceConnection serviceConnection = createServiceConnection();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so the language is set before the base activity initializes.
		PreferencesLanguage.setDefaultLanguage(getApplicationContext());
		super.onCreate(savedInstanceState);
		// All screen setup lives there, so onResume can call it again to rebuild the screen after
		// a language change.
		onResumeFromBackground();

	}

	/**
	 * Builds the layout and chooses between full login-and-sync, update check plus service start,
	 * or nothing for a logged-out user.
	 */
	private void onResumeFromBackground() {

		// A launcher MAIN intent on an activity that is not the task root means the task already
		// holds activities; finishing returns the user to that task instead of stacking a second
		// home screen.
		if (!isTaskRoot()) {

			Intent intent = getIntent();

			String intentAction = intent.getAction();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {

				finish();
				// Returning here skips setContentView, so no views are built for an activity that
				// is finishing.
				return;
			}
		}

		setContentView(R.layout.main);

		setupMainBar();

		setupButtons();
		// Zero means accounts have not been sent yet; stamping the time before sending makes later
		// rebuilds, such as after a language change, skip the send.
		if (Globals.lastDeviceSend == 0) {
			Globals.lastDeviceSend = System.currentTimeMillis();
			ContactsManager.sendAllAccounts(getBaseContext(), true);
		}
		String action = this.getIntent().getAction();
		// The reset action sets isUpdate false, so loginAndCheck performs only the "0" login.
		if (action != null && action.equals("com.kylook.actions.RESETSYNC")) {
			this.isUpdate = false;
			loginAndSync();
		} else {
			// Logged-out users get no startup work here; onResume sends them to WelcomeActivity.
			if (PreferencesHelper.isLogged(getBaseContext())) {
				// A stored version of 13 leads to loginAndSync with the update flag; a stored 14
				// or higher leads to checkAppUpdate plus a service start.
				if (PreferencesHelper.getVersionInstalled(getBaseContext()) < 14) {
					isUpdate = true;
					loginAndSync();
				} else {
					checkAppUpdate();
					// StartServiceTask first shows the connecting status on the UI thread, then
					// starts the service in the background.
					new StartServiceTask().execute(new String[] { "" });
				}
			}
		}

		// Makes the next timer tick call showHomeNotifications.
		Globals.newNotification = true;

	}

	/**
	 * Adds two main-bar buttons (an info button and a second one with an empty handler), binds the
	 * counter views, and sizes the help and reload buttons in density-independent pixels.
	 */
	private void setupMainBar() {
		getResources();

		MainBar mainbar = (MainBar) findViewById(R.id.mainBar);

		mainbar.addButton(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With status NOCONNECTION the info screen is replaced by the connection-problem
				// dialog.
				if (Globals.getCurrentComStatus(getBaseContext()).STATUS
						.equals("NOCONNECTION")) {
					showDialogConnectionProblem();
				} else {
					Utils.goActivity(KCodeActivity.this, InfoActivity.class);
				}
			}
		});
		mainbar.addButton(null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Assing the number counter object
		counterText = (TextView) findViewById(R.id.notCounterTxt);
		// counterText and counterLayout are written by refreshCounters once it has a total.
		counterLayout = (LinearLayout) findViewById(R.id.notCounterBg);

		ImageButton btnItem = (ImageButton) findViewById(R.id.mainBarBtn0);

		ImageButton btnHelp = (ImageButton) findViewById(R.id.mainBarBtn2);

		btnHelp.setImageDrawable(getResources().getDrawable(
				R.drawable.action_help));
		btnHelp.setScaleType(ImageView.ScaleType.FIT_XY);

		reloadButton = (ImageButton) findViewById(R.id.mainBarBtn1);
		// Stays invisible until updateConnectionStatus shows it.
		reloadButton.setVisibility(View.INVISIBLE);
		reloadButton.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnHelp
				.getLayoutParams();

		// dp values are converted to pixels and truncated by the int cast; at density 2.0, 46dp
		// gives 92px and the 4dp margin gives 8px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				46.0f, getResources().getDisplayMetrics());
		float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4.0f, getResources().getDisplayMetrics());

		params.height = (int) px;
		params.width = (int) px;

		params.setMargins(0, (int) py, 0, 0);
		btnHelp.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) reloadButton
				.getLayoutParams();

		// The reload button is sized to 38dp square with an 8dp top margin, compared with the help
		// button's 46dp and 4dp.
		float px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				38.0f, getResources().getDisplayMetrics());
		float py1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				8.0f, getResources().getDisplayMetrics());

		params1.height = (int) px1;
		params1.width = (int) px1;

		params1.setMargins(0, (int) py1, 0, 0);
		reloadButton.setLayoutParams(params1);

	}

	/**
	 * Compares the running versionName with the one stored as updated; on a difference it clears
	 * the UPDATEREQUIRED flag and repeats the login in the background.
	 */
	@SuppressLint("WrongConstant")
	private void checkAppUpdate() {

		// pInfo stays null when the lookup fails, and the version check is then skipped.
		PackageInfo pInfo = null;
		try {
			pInfo = getBaseContext().getPackageManager().getPackageInfo(
					getBaseContext().getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (pInfo != null && pInfo.versionName != null) {
			// For example, a stored "1.2" against a running "1.3" differs, so the flag is cleared
			// and LoginCheckTask runs; equal strings do nothing.
			if (!pInfo.versionName.equals(PreferencesHelper
					.getVersionUpdated(getBaseContext()))) {

				// clear the update required flag
				PreferenceManager
						.getDefaultSharedPreferences(getBaseContext()).edit()
						.putBoolean("UPDATEREQUIRED", false).commit();

				// log in again in the background for the new version
				new LoginCheckTask().execute(new String[] { pInfo.versionName });

			}
		}
	}

	/**
	 * Wires six navigation buttons to their activities and the share button to shareKCode, then
	 * stores the warning banner.
	 */
	private void setupButtons() {
		ImageButton btnData = (ImageButton) findViewById(R.id.btnData);

		btnData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this, MyDataMainActivity.class);
			}
		});

		ImageButton btnQR = (ImageButton) findViewById(R.id.btnQR);
		btnQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this, QREncoderActivity.class);
			}
		});

		ImageButton btnContact = (ImageButton) findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this, MyContactsListActivity.class);
			}
		});

		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this, GlobalSearchActivity.class);
			}
		});

		ImageButton btnNotifications = (ImageButton) findViewById(R.id.btnNotification);
		btnNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this,
						NotificationsMessagesActivity.class);
			}
		});

		ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(KCodeActivity.this, PreferenceActivity.class);
			}
		});

		Button btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Define dialog to choose kylook codes

				List<String> kcodes = Globals.getDbManager(getBaseContext())
						.getKCodes();

				// Exactly one code is shared directly; zero or several codes open the chooser, and
				// with zero the chooser shows only its title.
				if (kcodes.size() == 1) {
					shareKCode(kcodes.get(0).toString());
				} else {
					showKCodeChooser();
				}

			}
		});

		// This must be set before updateConnectionStatus runs, which happens once the service
		// binds or StartServiceTask starts.
		topWarningLayout = (LinearLayout) findViewById(R.id.topWarningBg);

	}

	/**
	 * Stops the timer, drops receivers and the binding, and closes any shown alert, so nothing
	 * fires while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (this.refreshTimer != null) {
				// A cancelled java.util.Timer cannot be scheduled again, so it is nulled and
				// onResume creates a fresh one.
				this.refreshTimer.cancel();
				this.refreshTimer = null;
			}
		} catch (Exception e) {
		}

		// The counterpart of registerReceivers in onResume; it also unbinds XMPPService.
		unregisterReceivers();

		// alertDialog belongs to the base activity; it is cancelled and dropped so that the next
		// showDialogConnectionProblem builds a new one.
		if (alertDialog != null) {
			try {
				if (alertDialog.isShowing())
					alertDialog.cancel();
				alertDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized because both the timer's background thread and UI click handlers call it.
	 * Device state "1" without a pending logout marks sync done and resets the counters and
	 * reconnect fields. It also unregisters receivers and returns true. An exception resets the
	 * reconnect fields and falls through to false.
	 */
	public synchronized boolean isWebReconnected() {
		try {
			if (Globals.getCurrentDeviceActive(getBaseContext(), false).equals(
					"1") && Globals.isLogout == false) {
				PreferencesHelper.setSyncked(getBaseContext(), true);
				Globals.nTry = 0;
				this.reconnectTime = new Long(0);
				this.reconnecting = false;
				this.reconnectChecked = true;
				// Drops receivers and the binding once the web side is confirmed; a later onResume
				// registers them again.
				unregisterReceivers();

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.reconnectChecked = true;
			this.reconnecting = false;
			this.reconnectTime = new Long(0);
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting nTry makes the web reconnect check run on the second timer tick after every
		// resume.
		Globals.nTry = 0;

		// A language change rebuilds the whole layout and reruns the startup logic.
		if (Globals.languageChanged) {
			Globals.languageChanged = false;
			onResumeFromBackground();
		}

		// The update dialog reappears on every resume while UPDATEREQUIRED is set; checkAppUpdate
		// clears the flag when the version changes.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("UPDATEREQUIRED", false)) {
			showUpdateRequiredDialog();
		}

		// Until AFECTADOSOLUCIONADO is set, each profile visibility entry is compared with a fixed
		// list of codes. A match clears the logged-in flag, and because this runs before the
		// isLogged check below, that same resume goes to WelcomeActivity.
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("AFECTADOSOLUCIONADO", false)) {

			// Force a new login if the profile holds one of these kcodes
			String[] deletes = "A3Z3H,A3D9Z,A4W1S,A5B3K,A4D1T,A1F6R,A3M1C,A3I6N,A1Q3M,A1K5B,A2A3L,A2E4U,A2I4S,A5B7E,A5N4E,A3I8P,A1G2N,A2B4B,A4N9R,A5D4A,A2U4Q,A3B5Y,A2Q6F,A4I5A,A2S8A,A2N7Q,A1Q1Z,A3P2W,A5L2S,A5P3G,A2L4E,A1E8G,A4I5L,A5C9E,A2X1X,A5A6Z,A4B9U,A2T6I,A2S5J,MUEGGI,A5J2Q,A2M8A,A1N5A,A3J5I,A1B5U,A1M8O,A1Y4V,A5M7R,A4J7X,A4V1F,A2W9O,A2Z8N,A4M8D,A1P3N,A1X6T,A5A9O,A5E4Y,A3G1F"
					.split((","));
			// With no stored profile the code check is skipped.
			if (Globals.getDbManager(getBaseContext()).getProfile() != null) {

				for (String delete : deletes) {

					for (VisibilityClass v : Globals
							.getDbManager(getBaseContext()).getProfile()
							.getVisibility()) {

						// The comparison ignores case and trims list entries, so "a3z3h" matches
						// "A3Z3H".
						if (v.getKcode().toString().toLowerCase()
								.equals(delete.toLowerCase().trim())) {
							PreferencesHelper
									.setLogged(getBaseContext(), false);
							// Leaves only the inner loop; later list entries are still checked,
							// and a second match only clears the flag again.
							break;
						}
					}
				}
			}

		}

		if (PreferencesHelper.isLogged(getBaseContext())) {
			registerReceivers();

			// Forces the first tick to fetch counters.
			Globals.refreshMainCounters = true;

			if (refreshTimer == null) {
				this.refreshTimer = new Timer();
				// First tick at once and then every 5000 ms; each tick is posted to the UI thread
				// because checkForRefresh touches views and dialogs. The second tick, about 5 s
				// in, triggers the reconnect check.
				this.refreshTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								checkForRefresh();
							}
						});
					}
				}, 0, 5000);
			}

			// One-shot: the flag is cleared after the feedback dialog is created.
			if (PreferencesHelper.getBossFeedback(getBaseContext())) {
				FeedbackClass fc = new FeedbackClass(KCodeActivity.this);
				fc.createDialogFeedback();
				PreferencesHelper.setBossFeedback(getBaseContext(), false);
			}

			try {

				// The null check covers layouts without a feedback button.
				Button btnFeedback = (Button) findViewById(R.id.btnFeedback);

				if (btnFeedback != null)
					btnFeedback.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							FeedbackClass fc = new FeedbackClass(
									KCodeActivity.this);
							fc.createDialogFeedback();
						}
					});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} else {
			// WelcomeActivity is started with request code RESULT (0); onActivityResult finishes
			// this activity for any result on that code.
			Intent intent = new Intent(KCodeActivity.this, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // not relaunched if already on top
			startActivityForResult(intent, RESULT);
		}
		Globals.pos = 0;
	}

	/**
	 * Runs at most once per registration cycle and never while Globals.isLogout is set. It binds
	 * XMPPService with BIND_AUTO_CREATE and registers one receiver per status action.
	 */
	private void registerReceivers() {
		if (receiversRegistered == false && Globals.isLogout == false) {
			// The flag is set before binding, so a second call before unregistering does nothing.
			receiversRegistered = true;

			if (this.serviceConnection == null) {
				createServiceConnection();
			}
			// Binding leads to onServiceConnected, which sets the first banner state from the
			// service.
			bindService(new Intent(KCodeActivity.this, XMPPService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);

			IntentFilter intentFilter1 = new IntentFilter(
					XMPPOperationsAsync.ACTION_ONLINE);
			IntentFilter intentFilter2 = new IntentFilter(
					XMPPOperationsAsync.ACTION_OFFLINE);
			IntentFilter intentFilter3 = new IntentFilter(
					XMPPOperationsAsync.ACTION_CONNECTING);

			registerReceiver(onlineReceiver, intentFilter1);

			registerReceiver(offlineReceiver, intentFilter2);

			registerReceiver(connectingReceiver, intentFilter3);
		}
	}

	/**
	 * Each step has its own try block, so a receiver that fails to unregister does not stop the
	 * remaining ones or the unbind.
	 */
	private void unregisterReceivers() {
		try {
			if (this.receiversRegistered == true) {
				if (this.onlineReceiver != null) {
					try {
						unregisterReceiver(this.onlineReceiver);
					} catch (Exception e) {
					}
				}
				if (this.offlineReceiver != null) {
					try {
						unregisterReceiver(this.offlineReceiver);
					} catch (Exception e) {
					}
				}
				if (this.connectingReceiver != null) {
					try {
						unregisterReceiver(this.connectingReceiver);
					} catch (Exception e) {
					}
				}

				if (this.serviceConnection != null) {
					try {
						unbindService(this.serviceConnection);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared even after failures, so the next registerReceivers registers again.
		this.receiversRegistered = false;
	}

	/**
	 * Online: dismiss any connecting dialog and switch to the connected layout.
	 */
	BroadcastReceiver onlineReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}

			// The disconnected text is written into the banner, but the connected branch hides the
			// banner.
			updateConnectionStatus(true, R.string.disconnected);
		}
	};
	/**
	 * Offline: dismiss any connecting dialog and show the banner with its reconnect handlers.
	 */
	BroadcastReceiver offlineReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}
			updateConnectionStatus(false, R.string.disconnected);
		}
	};
	/**
	 * Connecting: replaces any current progress dialog with a new one, so at most one is tracked.
	 */
	BroadcastReceiver connectingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}
			connectingDialog = ProgressDialog.show(KCodeActivity.this,
					"Connecting...", "Please wait...", false);
		}
	};

	/**
	 * Counts unviewed local messages on the calling thread, then fetches external requests on a
	 * new thread, passing 15000 as the Long argument. The sum is posted to the UI: 3 local plus 2
	 * external shows "5", and a total of 0 hides the counter.
	 */
	private void refreshCounters() {
		try {
			// Get notifications
			final int nCountLocal = KylookMessagesHelper
					.getUnviewedMessages(getBaseContext()).size();

			new Thread(new Runnable() {
				@Override
				public void run() {
					int nCountExternal = 0;

					try {

						List<JsonRequestResponse> requestList = SoapServices
								.getExternalRequests(
										Globals.getUsername(getBaseContext()),
										Globals.getPassword(getBaseContext()),
										new Long(15000));
						// A null list or any exception counts as zero external requests, so the
						// local count is still shown.
						if (requestList != null)
							nCountExternal = requestList.size();
					} catch (Exception e) {
					}

					final int nCount = nCountLocal + nCountExternal;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set value
							counterText.setText(String.valueOf(nCount));
							if (nCount == 0) {
								counterLayout.setVisibility(View.GONE);
							} else {
								counterLayout.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timer tick handler. nTry rises by one per tick; the reconnect check runs only at 2, and at
	 * 151 nTry resets to 0. While nothing else resets it, the check therefore recurs every 151
	 * ticks, about 755 s at 5 s per tick.
	 */
	public synchronized void checkForRefresh() {
		if (Globals.newNotification)
			showHomeNotifications();
		Globals.nTry++;

		if (Globals.refreshMainCounters) {
			Globals.refreshMainCounters = false;
			refreshCounters();
		}

		// Only asked while sync is not yet marked done; isWebReconnected sets that mark when the
		// device is active.
		if (Globals.nTry == 2
				&& !PreferencesHelper.getSyncked(getBaseContext())) {
			// The check asks the server, so it runs off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Boolean result = isWebReconnected();
					if (result)
						Log.d("Kylook/ContactsManager",
								"CHECKING FOR WEB RECONNECT:" + result.toString());
				}
			}).start();
		}

		if (Globals.nTry > 150) {
			Globals.nTry = 0;
		}

	}

	/**
	 * The request dialog waits until resume has finished, and only for a logged-in user with the
	 * preference set.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (PreferencesHelper.isLogged(getBaseContext())
				&& PreferencesHelper.getRequestDialogShow(getBaseContext())) {
			showRequestDialog();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is RESULT, the code used for WelcomeActivity.
		switch (requestCode) {

		case 0:

			Log.d("Kylook", "KCodeActivity cancelled");
			finish();
			break;

		}
	}

	/**
	 * Request code for WelcomeActivity, checked in onActivityResult.
	 */
	public static int RESULT = 0;

	/**
	 * Reads the codes again when shown and lists them as dialog items; tapping one closes the
	 * dialog and shares that code.
	 */
	private void showKCodeChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final List<String> kcodes = Globals.getDbManager(getBaseContext())
				.getKCodes();

		final CharSequence[] items = new CharSequence[kcodes.size()];

		for (int i = 0; i < kcodes.size(); i++) {
			items[i] = kcodes.get(i);
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				shareKCode(items[item].toString());
			}
		});
		builder.setTitle(R.string.choose_kcode_to_share);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the system chooser with a plain-text message whose subject and body come from string
	 * resources, with the code appended to the body.
	 */
	private void shareKCode(String kcode) {
		// Share dialog
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing)
				+ " Kylook");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share)
				+ " http://www.share.example/k/" + kcode);
		startActivity(Intent.createChooser(intent, getString(R.string.sharing)));
	}

	/**
	 * Background login with flag "1" for a new app version; a ConnectionException is logged and
	 * the task ends with null and no UI callback.
	 */
	class LoginCheckTask extends AsyncTask {

		private LoginCheckTask() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// execute receives a String[], which Java's varargs passes as the params array itself,
			// so this cast holds.
			return loginInBackground((String[]) arg0);
		}

		protected Void loginInBackground(String... versionName) {
			try {
				SoapServices.login(getBaseContext(),
						Globals.getUsername(getBaseContext()),
						Globals.getPassword(getBaseContext()), "1");
			} catch (ConnectionException e1) {
				e1.printStackTrace();
			}
			return null;
		}

	};

	/**
	 * Starts XMPPService off the UI thread after showing the connecting status.
	 */
	class StartServiceTask extends AsyncTask {

		private StartServiceTask() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return startServiceInBackground((String[]) arg0);
		}

		@Override
		public void onPreExecute() {
			// onPreExecute runs on the UI thread before the background work, so the banner shows
			// the connecting text first.
			updateConnectionStatus(false, R.string.connecting);
		}

		protected Void startServiceInBackground(String... versionName) {
			try {
				serviceIntent = new Intent(KCodeActivity.this, XMPPService.class);

				// From Android 8.0 (O), the service is started with startForegroundService instead
				// of startService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					startForegroundService(serviceIntent);
				} else {
					startService(serviceIntent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	};

	/**
	 * Anonymous task that shows a progress dialog with the app version, stops XMPPService, stores
	 * the version, logs in, and on "OK" moves to LoginLoadingActivity; any other result shows a
	 * toast.
	 */
	private void loginAndSync() {
		new AsyncTask() {

			ProgressDialog progressDialog = null;
			PackageInfo pInfo = null;

			@Override
			protected Object doInBackground(Object[] params) {
				// execute passes an empty Account[], which is the params array itself, so the cast
				// holds; the accounts are not read.
				return loginAndCheck((Account[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onLoginResult((String) result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				this.progressDialog = new ProgressDialog(KCodeActivity.this);
				this.progressDialog.setTitle(getString(R.string.loading));
				try {
					pInfo = getBaseContext().getPackageManager()
							.getPackageInfo(getBaseContext().getPackageName(),
									PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (pInfo != null && pInfo.versionName != null) {
					this.progressDialog
							.setMessage(getString(R.string.new_version) + " "
									+ pInfo.versionName + "...");
				} else {
					this.progressDialog
							.setMessage(getString(R.string.new_version) + "...");
				}
				this.progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Inside the listener, this is the listener itself, so getTask
								// hands over the AsyncTask to cancel.
								getTask().cancel(true);
							}
						});
				this.progressDialog.show();
			}

			protected String loginAndCheck(Account... accounts) {
				try {

					// The XMPP service is stopped before logging in again; StartServiceTask starts
					// it on a later launch.
					KCodeActivity.this.stopService(new Intent(
							KCodeActivity.this, XMPPService.class));

					// Storing the running version makes later checkAppUpdate calls see a match and
					// skip the background login.
					if (pInfo != null && pInfo.versionName != null) {
						PreferencesHelper.setVersionUpdated(getBaseContext(),
								pInfo.versionName);
					}

					// With isUpdate, an extra "1" login runs first and its result is discarded;
					// only the "0" login decides the outcome.
					if (isUpdate) {
						SoapServices.login(getBaseContext(),
								Globals.getUsername(getBaseContext()),
								Globals.getPassword(getBaseContext()), "1");
					}
					return SoapServices.login(getBaseContext(),
							Globals.getUsername(getBaseContext()),
							Globals.getPassword(getBaseContext()), "0");

				} catch (ConnectionException e) {
					e.printStackTrace();
					// An empty string is not "OK", so onLoginResult shows the connection-problem
					// toast.
					return "";
				}

			}

			protected void onLoginResult(String result) {
				super.onPostExecute(result);
				// Only an exact "OK" proceeds; the progress dialog is cancelled in both branches.
				if (result.equals("OK")) {
					Log.d("KCODE", "login result: " + result);
					try {
						this.progressDialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
					goToLoginLoading();
				} else {
					try {
						this.progressDialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast toast = Toast.makeText(getBaseContext(),
							getString(R.string.problem_conection),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}

			public AsyncTask getTask() {
				return this;
			}

		}.execute(new Account[0]);
	}

	/**
	 * The single button opens the store listing by its market URI, and falls back to the web page
	 * when no app handles that URI.
	 */
	private void showUpdateRequiredDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.software_update_required)
				.setMessage(R.string.please_update_kylook_app)
				.setNegativeButton(R.string.update_now,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(getString(R.string.market_details_id_com_kylook))));
								} catch (ActivityNotFoundException anfe) {

									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(getString(R.string.https_play_google))));
								}
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Clears the initial-sync and logged-in flags before LoginLoadingActivity starts; if the user
	 * comes back early, onResume sees a logged-out state and opens WelcomeActivity.
	 */
	private void goToLoginLoading() {
		PreferencesHelper.setSyncIncial(getBaseContext(), false);
		PreferencesHelper.setLogged(getBaseContext(), false);

		Intent intent = new Intent(this, LoginLoadingActivity.class);
		if (isUpdate) {
			intent.putExtra("ISUPDATE", true);
		}

		startActivity(intent);
	}

	/**
	 * Builds a type-1 device log whose text lists every installed package name and sends it on the
	 * calling thread. On "OK" it stores the send time in LAST_ERROR_TM.
	 */
	public void sendError() {
		// SET DeviceLog-----
		JsonErrorMessage dlist = new JsonErrorMessage();

		dlist.type = 1;
		// The log timestamp is in seconds, while LAST_ERROR_TM stores milliseconds.
		dlist.ts = System.currentTimeMillis() / 1000;
		dlist.count = 0;
		dlist.text = "Baja enviada más de 5 veces.\nPACKAGES INSTALLEDS:\n";

		List<ApplicationInfo> list = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo item : list) {
			dlist.text += (item.packageName + "\n");
		}

		String response;
		try {
			response = SoapServices.setDeviceLog(this,
					Globals.getUsername(this), Globals.getPassword(this), dlist);
			Log.d("DEVICELOG", "DEVICELOG RESULT:" + response);

			if (response.equals("OK")) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putLong("LAST_ERROR_TM", System.currentTimeMillis())
						.commit();
			}

		} catch (ConnectionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each call returns a new connection object. On connect, it sets the banner from the bound
	 * service's state.
	 */
	private ServiceConnection createServiceConnection() {
		return new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder arg1) {
				try {
					XMPPService.LocalBinder binder = (XMPPService.LocalBinder) arg1;
					xmppService = binder.getService();
					// Connected shows the connected layout; a lastPing of -1 shows the
					// connection-error state, and anything else shows plain disconnected.
					if (xmppService.services.isConnected()) {

						updateConnectionStatus(true, R.string.disconnected);

					} else {
						if (new Long(-1).equals(xmppService.services.lastPing)) {

							updateConnectionStatus(false,
									R.string.connection_error);

						} else {
							updateConnectionStatus(false,
									R.string.disconnected);
						}
					}
				} catch (ClassCastException e) {
					Log.e("KYLOOK", "Excepcion:", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				xmppService = null;
			}
		};
	}

	/**
	 * Writes msg into the banner, then switches layouts. Connected hides the banner and gives the
	 * reload button a green icon with an empty handler. Disconnected shows the banner, and its
	 * handlers depend on whether msg is connection_error.
	 */
	private void updateConnectionStatus(boolean connected, int msg) {

		final TextView message1 = (TextView) findViewById(R.id.topWarningTxt);

		message1.setText(msg);

		if (connected) {
			if (xmppDialog != null)
				closeXmppDialog();

			topWarningLayout.setVisibility(View.INVISIBLE);

			reloadButton.setVisibility(View.VISIBLE);
			// Cleared on every connected update.
			Constants.NOXMPP_MESSAGE = false;

			reloadButton.setImageDrawable(getResources().getDrawable(
					R.drawable.action_reload_green));
			reloadButton.clearColorFilter();

			reloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			topWarningLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		} else {
			topWarningLayout.setVisibility(View.VISIBLE);
			topWarningLayout.setClickable(true);

			reloadButton.setImageDrawable(getResources().getDrawable(
					R.drawable.action_reload));
			// The connection-error state opens the XMPP problem dialog, and both the banner and
			// reload button reopen the connection-problem dialog.
			if (msg == R.string.connection_error) {
				showDialogConnectionProblemXmpp(false);
				reloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogConnectionProblem();
					}
				});
				topWarningLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogConnectionProblem();
					}
				});
			} else {
				if (xmppDialog != null)
					closeXmppDialog();

				topWarningLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The banner and reload handlers share this logic. If not yet synced and
						// the web check fails, the status picks the action: UPGRADEREQUIRED opens
						// the upgrade dialog, NOCONNECTION the problem dialog, and any other
						// status the sync settings.
						if (!PreferencesHelper.getSyncked(getBaseContext())) {
							// Check for web reconnection
							if (!isWebReconnected()) {

								JsonComStatusResponse com = Globals
										.getCurrentComStatus(getBaseContext());

								if (com.STATUS.equals("UPGRADEREQUIRED")
										|| com.STATUS.equals("NOCONNECTION")) {
									if (com.STATUS.equals("UPGRADEREQUIRED")) {
										showUpgradeDialog();
									} else {
										showDialogConnectionProblem();

									}
								} else {
									Intent intent = new Intent(
											KCodeActivity.this,
											PreferencesSyncActivity.class);
									startActivity(intent);
								}
							} else {
								// A successful web check switches this screen straight to the
								// connected layout.
								updateConnectionStatus(true,
										R.string.disconnected);
							}
						} else {
							// With sync already marked done, only the connection-problem dialog is
							// offered.
							showDialogConnectionProblem();
						}
					}
				});

				reloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (!PreferencesHelper.getSyncked(getBaseContext())) {
							// Check for web reconnection
							if (!isWebReconnected()) {

								JsonComStatusResponse com = Globals
										.getCurrentComStatus(getBaseContext());
								if (com.STATUS.equals("UPGRADEREQUIRED")
										|| com.STATUS.equals("NOCONNECTION")) {
									if (com.STATUS.equals("UPGRADEREQUIRED")) {
										showUpgradeDialog();
									} else {
										showDialogConnectionProblem();

									}

								} else {
									Intent intent = new Intent(
											KCodeActivity.this,
											PreferencesSyncActivity.class);
									startActivity(intent);
								}
							} else {
								updateConnectionStatus(true,
										R.string.disconnected);
							}
						} else {
							showDialogConnectionProblem();
						}
					}
				});
			}
		}

		// The reload button becomes visible on every path.
		reloadButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void showDialogConnectionProblem() {

		Context theme = null;

		// Holo light dialog theme from Honeycomb on; a light no-title theme before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Holo dialog theme on Honeycomb and above
			theme = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			theme = new ContextThemeWrapper(this,
					android.R.style.Theme_Light_NoTitleBar);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(theme);

		LayoutInflater inflater = LayoutInflater.from(KCodeActivity.this);
		View view = inflater.inflate(R.layout.dialog_noconnection, null);
		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
		if (alertDialog == null
				|| (alertDialog != null && !alertDialog.isShowing())) {
			alertDialog = builder
					.setTitle(R.string.no_connection)
					.setView(view)
					.setNegativeButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.reconnect_now),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Unregistering also unbinds the service; a new connection
									// binds it again and the receivers come back at once.
									unregisterReceivers();

									// The new connection object is created before
									// registerReceivers binds with it.
									serviceConnection = createServiceConnection();
									registerReceivers();

								}
							}).create();

			// The transparent window background lets the inflated layout provide the dialog's
			// look.
			alertDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			alertDialog.show();
		}
	}

	/**
	 * Runs only when no base-activity alert exists. It clears newNotification first, so each flag
	 * set gives one check, and opens NotificationsWebviewActivity with id -1 when the database
	 * reports home notifications.
	 */
	private void showHomeNotifications() {

		if (alertDialog == null) {

			Globals.newNotification = false;

			// Show automatic layout notifications
			if (SQLiteOperations.haveHomeNotifications(Globals.getDbManager(
					getBaseContext()).getDB())) {

				Integer id = -1;
				Intent intent = new Intent(getApplicationContext(),
						NotificationsWebviewActivity.class);
				intent.putExtra("id", id);

				if (alertDialog == null)
					startActivity(intent);

			}

		}

	}

}
