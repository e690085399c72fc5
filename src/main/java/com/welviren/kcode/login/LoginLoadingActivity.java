/*
 * Runs the first data sync after login: it creates the device account on a worker thread, starts
 * and binds the XMPP service, and shows progress until the sync ends. Once the service connects,
 * SyncThread loads the profile and visibilities and asks the service to synchronize. A broadcast
 * receiver then feeds percentages, status text and connection state to progressHandler, and
 * reports the end or errors to errorHandler; both handlers are created on the main thread, so they
 * can update views. The aborted flag is set by logoutAndRestart, and the service connection and
 * SyncThread check it so an abandoned login stops the service instead of syncing. Errors lead
 * either to stopSyncService, which clears local data and finishes, or to logoutAndRestart, which
 * also restarts the app.
 */
package com.welviren.kcode.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.GroupsHelper;
import com.welviren.kcode.classes.ProfileHelper;
import com.welviren.kcode.contacts.ContactsManager;
import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.mycontacts.MyContactsGroupsWebviewActivity;
import com.welviren.kcode.storage.BatchOperationDataSource;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.JsonErrorMessage;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPOperationsAsync;
import com.welviren.kcode.webservices.XMPPService;

/**
 * @categoria Activity 
 * @proposito Sincronizar datos de usuario
 */
public class LoginLoadingActivity extends AccountAuthenticatorActivity {

	ProgressBar progressBar;
	TextView progressText;
	TextView statusText;
	TextView statusText1;
	TextView statusText2;
	TextView statusText3;
	TextView connectionStatus;
	ProgressBar connectionProgress;
	AlphaAnimation titleAnimation;
	/**
	 * Created only when the service connects and null until then, which is why statusUpdater and
	 * onDestroy check it before use.
	 */
	Handler uiHandler;
	
	private CloseReceiver closeReceiver;
	
	/**
	 * Last percentage reported by the service broadcast. xmppReceiver writes it and
	 * progressHandler reads it, both on the main thread; at 100 or above progressHandler treats
	 * any message as completion.
	 */
	int progressValue = 0;
	/**
	 * Text for the next progressHandler message 2. It is stored here before the message is sent
	 * because the message itself carries no payload.
	 */
	String statusMessage;
	boolean pendingFlag = false;
	
	LinearLayout lineLayout;
	BroadcastReceiver xmppReceiver = null;
	
	Button videoButton;
	Button nextButton;
	Resources resources;
	
	/**
	 * Index 0 to 6 of the rotating status message shown by statusUpdater.
	 */
	int syncStep = 0;
	
	//Si tiene mas de una cuenta le permite elegir sobre cual se mete lo datos
	LinearLayout chooseLayout, progressLayout, updateLayout;
	Spinner accountsSpinner;
	Button acceptButton;
	
	/**
	 * Set in onServiceConnected and cleared on disconnect; SyncThread is started only after it has
	 * been set.
	 */
	XMPPService xmppService;
	SyncThread syncThread;
	
	boolean isUpdate = false; //Activo cuando mandamos el intent con esta clase y hay actualización de datos
	
	
	Intent intent;
	Account account = null;
	/**
	 * Static builder for the most recent error dialog, rebuilt on every error message.
	 */
	static android.app.AlertDialog.Builder errorDialog;
	
	/**
	 * Set by logoutAndRestart; once it is true, a later service connection or a running SyncThread
	 * stops the sync service instead of synchronizing.
	 */
	boolean aborted = false;
	
	@Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context is whatever PreferencesHelper.onAttach returns for the
        // incoming context, so resources resolve through that context.
        super.attachBaseContext(PreferencesHelper.onAttach(newBase));
    }
	
	@SuppressLint("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen stays on for the whole sync, and the window uses the toast animation style.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.login_loading);
		initToolbar();
		
		// isUpdate must be set before initViews runs, because initViews chooses the layouts from
		// it; the ISUPDATE extra is removed from the intent once it has been copied.
		intent = getIntent();
		if (intent!=null){
			account = intent.getParcelableExtra("com.kylook.account");
			if (intent.hasExtra("ISUPDATE")){
				isUpdate = intent.getBooleanExtra("ISUPDATE", false);
				intent.removeExtra("ISUPDATE");
			}
		}
		
		// The close broadcast is registered before the views are built and the sync starts, so it
		// can show the finished screen at any point; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter("close");
        closeReceiver = new CloseReceiver();
        registerAppReceiver(closeReceiver, intentFilter);

		initViews();

        // Not being logged in means a fresh sync, and the account setup runs on a worker thread
        // because it clears the database and creates the account. A user who is already logged in
        // goes straight to KCodeActivity.
        if (!PreferencesHelper.isLogged(getBaseContext())) {
            Thread accountThread = new Thread() {
                @Override
                public void run() {
                    // Local data is wiped before the account is created, so the sync starts from
                    // an empty database with logged set to false.
                    clearLocalData();
                    String kcode = Globals.getUsername(LoginLoadingActivity.this);
                    boolean createdAccount = ContactsManager.createCustomAccount(LoginLoadingActivity.this, kcode);

                    // When creation fails, the failure is reported and the activity finishes,
                    // without storing the account or starting the sync.
                    if (!createdAccount) {
                        // Envia al servidor el log de las cuentas existentes
                        sendAccountErrorLog();
                        return;
                    }
                    // Account name and type are stored only after creation succeeds; the type
                    // string is the same one used as the account extra key in onCreate.
                    PreferencesHelper.setAccountName(getBaseContext(), kcode);
                    PreferencesHelper.setAccountType(getBaseContext(), "com.kylook.account");
                    ContactsManager.sendAllAccounts(getBaseContext(), false);

                    // Millisecond timestamp of this device send, kept in Globals.
                    Globals.lastDeviceSend = System.currentTimeMillis();

                    PreferencesHelper.setSyncked(getBaseContext(), true);

                    // Starting the service last means the sync begins only after the account is
                    // stored; the flow continues in onServiceConnected.
                    startXmppService();
                    super.run();
                }
            };
            accountThread.start();
        } else {
            Intent kcodeIntent = new Intent(this, KCodeActivity.class);
            kcodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(kcodeIntent);
        }
    }

    private void startXmppService() {
        try {
            Intent xmppIntent = new Intent(this, XMPPService.class);

            // From Android O onward the service must be started through startForegroundService,
            // and the service then has to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // foreground service for Oreo and later
                startForegroundService(xmppIntent);
            } else {
                // regular service for older versions
                startService(xmppIntent);
            }

            // Binding delivers the service to serviceConnection, which starts SyncThread;
            // BIND_AUTO_CREATE creates the service if starting it has not already done so.
            bindService(xmppIntent, serviceConnection, BIND_AUTO_CREATE);

            // A connecting broadcast from XMPPOperationsAsync aborts the login (see
            // connectingReceiver). Any exception in this method is only printed, which leaves the
            // screen without a running sync.
            IntentFilter connectFilter = new IntentFilter(XMPPOperationsAsync.ACTION_CONNECTING);
            registerAppReceiver(connectingReceiver, connectFilter);
        } catch (Exception xmppException) {
            xmppException.printStackTrace();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 onward, dynamically registered receivers must declare whether they are
        // exported; RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void initToolbar(){
		// resources is set here, and initViews uses it to load the progress bar bitmap, so
		// initToolbar must run before initViews.
		resources = getResources();
		nextButton = (Button) findViewById(R.id.editBarNext);
    	nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_done_white_36dp), null);
    	nextButton.setText(R.string.start_using_kylook);
    	// The next button stays hidden until showFinished reveals it; it opens KCodeActivity with
    	// CLEAR_TOP.
    	nextButton.setVisibility(View.GONE);
    	nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginLoadingActivity.this, KCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
    	
    	((ImageButton) findViewById(R.id.editBarEdit)).setVisibility(View.GONE);
		
		((ImageButton) findViewById(R.id.editBarBack)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Switches the screen to its finished state and asks the service to sync again through
	 * sincronizar. It is reached from errorHandler when the server count is below 2 and from the
	 * close broadcast, and it needs xmppService to be bound.
	 */
	private void showFinished(){
		this.progressBar.setProgress(100);
        this.progressText.setText("100%");
        this.statusText2.setVisibility(View.GONE);
        this.statusText3.setVisibility(View.GONE);
        this.connectionStatus.setVisibility(View.GONE);
        this.connectionProgress.setVisibility(View.GONE);
        this.lineLayout.setVisibility(View.VISIBLE);
        this.statusText.setText(getString(R.string.synchronization_finished1));
        this.statusText1.setText(getString(R.string.synchronization_finished2));
        this.statusText1.setVisibility(View.VISIBLE);
        this.lineLayout.setVisibility(View.VISIBLE);
        this.videoButton.setVisibility(View.VISIBLE);
        xmppService.services.sincronizar();
        this.nextButton.setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.editBarBack)).setVisibility(View.INVISIBLE);
	}
		
	private void initViews(){
		this.progressText = (TextView)findViewById(R.id.textViewProgress);
		this.statusText = (TextView)findViewById(R.id.txtStatus);
		this.statusText1 = (TextView)findViewById(R.id.txtStatus1);
		this.statusText2 = (TextView)findViewById(R.id.txtStatus2);
		this.statusText3 = (TextView)findViewById(R.id.txtStatus3);
		this.connectionStatus = (TextView)findViewById(R.id.txtStatus4);
		
		this.connectionProgress = (ProgressBar)findViewById(R.id.progressBarConnection);
		((TextView)findViewById(R.id.textView1)).setText("Kcode: "+ Globals.getUsername(LoginLoadingActivity.this).toUpperCase());
		
		// The title fades in over 50 ms after a 250 ms offset, and with REVERSE and 24 repeats it
		// runs 25 times in all, alternating between fading in and fading out.
		titleAnimation = new AlphaAnimation(0, 1);
		titleAnimation.setDuration(50);
		titleAnimation.setStartOffset(250);
		titleAnimation.setRepeatMode(Animation.REVERSE);
		titleAnimation.setRepeatCount(24);
		((TextView)findViewById(R.id.textView1)).startAnimation(titleAnimation);
		
		this.lineLayout = (LinearLayout)findViewById(R.id.line);
		this.videoButton = (Button)findViewById(R.id.btnVideo);
		this.videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tutorial address comes from a string resource and opens in whatever app
				// handles ACTION_VIEW for it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tutorial)));
				startActivity(browserIntent);
			}
		});
		
		this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// The progress fill is the progressbar bitmap, tiled horizontally (REPEAT) and
		// edge-stretched vertically (CLAMP) inside a rounded rectangle. The eight values are the x
		// and y radii of the four corners, each 5.
		Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.progressbar)).getBitmap();
		float roundedCorners[] = new float[]{5,5,5,5,5,5,5,5};
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
		Shader shader = new BitmapShader( bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		pgDrawable.getPaint().setShader(shader);
		
		// ClipDrawable reveals the fill from the left in proportion to the bar's level, so
		// progress 40 shows the left 40% of it.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progress);
		
		// White rounded background behind the fill, using the same corner radii.
		ShapeDrawable bkDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
		bkDrawable.getPaint().setColor(Color.parseColor("#FFFFFF"));
		progressBar.setBackgroundDrawable(bkDrawable);
				
		progressBar.setProgress(0);
        progressText.setText("0%");
        
        // chooseLayout and progressLayout are looked up only when CHOOSE_ACCOUNT is set, and both
        // branches below use them.
        if (Constants.CHOOSE_ACCOUNT){
        	acceptButton = (Button)findViewById(R.id.btnAccept);
        	accountsSpinner = (Spinner)findViewById(R.id.spinnerAccounts);
        	chooseLayout = (LinearLayout)findViewById(R.id.layoutChoose);
        	progressLayout = (LinearLayout)findViewById(R.id.layoutProgress);
        }
        
		// Update mode hides the header and chooser and shows the accounts to sync: a Phone entry
		// followed by every sync account from ContactsManager. The accept button only swaps that
		// list for the progress layout; it does not start or change the sync.
		if (isUpdate){
			updateLayout = (LinearLayout)findViewById(R.id.layoutUpdate);
			chooseLayout.setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.header)).setVisibility(View.GONE);
			updateLayout.setVisibility(View.VISIBLE);
			
			LinearLayout accountsContainer = (LinearLayout)findViewById(R.id.accountsContainer);
			accountsContainer.addView(createAccountOption("Phone"));
			for (Account syncAccount : ContactsManager.getAllSyncAccounts(getBaseContext())){
				accountsContainer.addView(createAccountOption(syncAccount.name));
			}
			
			((Button)findViewById(R.id.btnAcceptUpdate)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					updateLayout.setVisibility(View.GONE);
					((FrameLayout)findViewById(R.id.header)).setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.VISIBLE);
					
				}
			});
		}
		
		// Outside update mode the progress layout is shown straight away.
		if (!isUpdate){
			chooseLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		// SyncThread is constructed here on the main thread, so its progressHandler and this
		// errorHandler both deliver to the main looper. onServiceConnected starts it later.
		syncThread = new SyncThread();
		syncThread.errorHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Message 1 means the sync ended: the user is marked logged in, and the service is
				// unbound before the server is asked for the count that decides the next screen.
				if (msg.what == 1){
					PreferencesHelper.setLogged(getBaseContext(), true);
					if (serviceConnection != null) {
						try {
							unbindService(serviceConnection);
						} catch (Exception eB) {
							eB.printStackTrace();
						}
					}
					
					try {
						Context context = getBaseContext();
						// A kcs of 0 or 1 shows the finished screen. A kcs of 2 or more opens the
						// web group settings page, logged in through a URL that carries the kcode,
						// the SHA1 of the password and the gid. If the call throws, the service is
						// only asked to sincronizar and neither screen appears.
						int kcs = SoapServices.getMyPayate(Globals.getUsername(context),Utils.SHA1(Globals.getPassword(context)),Globals.getGID(context));
						if (kcs < 2){
							showFinished();
						} else {
							Intent kcsIntent = new Intent(getBaseContext(), MyContactsGroupsWebviewActivity.class);
							kcsIntent.putExtra("url", Constants.WEB_SECURE_URL + "/security/deviceLogin?" + 
									"kcode=" + Globals.getUsername(context) + 
									"&pass=" + Utils.SHA1(Globals.getPassword(context)) + 
									"&gid=" + Globals.getGID(context) +
									"&route=sync/deviceGroupSettings");
							startActivity(kcsIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						xmppService.services.sincronizar();
					}
				} else if (msg.what == 0){
					final boolean restart = msg.getData().getBoolean("RESTART", false);
					View errorView = LayoutInflater.from(LoginLoadingActivity.this).inflate(R.layout.alertbox_exception_information, null);
					((TextView)errorView.findViewById(R.id.text)).setText(msg.getData().getString("MESSAGE"));
					errorDialog = new AlertDialog.Builder(LoginLoadingActivity.this)
						.setTitle(R.string.caution)
						.setView(errorView)
						.setCancelable(false)
						.setNegativeButton(getString(R.string.accept), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (restart){
									dialog.cancel();
									logoutAndRestart();
									return;
								}
								stopSyncService();
								dialog.cancel();
								finish();
							}
							
						});
					// Any exception while showing the dialog is printed, and the error is then not
					// shown.
					try{
						errorDialog.create().show();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
		};
	}
	

	/**
	 * Each option is checked and not clickable, so the list shows which accounts sync without
	 * letting the user change it.
	 */
	private View createAccountOption(String option){
		RadioButton optionButton = new RadioButton(getBaseContext());
		optionButton.setText(option);
		optionButton.setChecked(true);
		optionButton.setClickable(false); //No se puede cambiar cual sincronizar por ahora
		return optionButton;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back during an unfinished initial sync asks for confirmation: the ok button logs out and
		// restarts, and the cancel button just closes the dialog. After the initial sync, back
		// opens KCodeActivity. super is skipped in both cases, so the key never reaches the
		// default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!PreferencesHelper.getSyncInicial(getBaseContext())){
				new AlertDialog.Builder(this).setTitle(R.string.caution).setMessage(R.string.vas_a_interrumpir_el_proceso_de_sincronizaci_n_deseas_interrumpir_el_proceso_).setPositiveButton(
						getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setNegativeButton(getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								logoutAndRestart();
							}
						}).create().show();
			} else {
				Intent intent = new Intent(this, KCodeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		
	}
	
	@Override 
	public void onDestroy(){
		super.onDestroy();
		// The status loop is stopped first so that it posts nothing after destruction; each later
		// release step has its own try, so one that fails does not stop the rest.
		if (uiHandler!=null){
			uiHandler.removeCallbacks(statusUpdater);
		}
		try{
			unbindService(serviceConnection);
		}catch(Exception e){}
		// xmppReceiver exists only once SyncThread has run. Each receiver is unregistered on
		// its own, so one that was never registered does not keep the others registered.
		if (xmppReceiver!=null){
			try{
				unregisterReceiver(xmppReceiver);
			}catch(Exception e){}
		}
		try{
			unregisterReceiver(closeReceiver);
		}catch(Exception e){}
		try{
			unregisterReceiver(connectingReceiver);
		}catch(Exception e){}
	}
	
	/**
	 * Rotates the status text every 5 s through seven messages: step 0 shows message 1, and step 6
	 * shows message 7 and resets to 0. The cycle repeats every 35 s until progressHandler removes
	 * it at 100%.
	 */
	Runnable statusUpdater = new Runnable() {		
		
		public void run() {
			switch (syncStep){
				case 0:
					statusText.setText(getString(R.string.progress_synchronization1));
				break;
				case 1:
					statusText.setText(getString(R.string.progress_synchronization2));
				break;
				case 2:
					statusText.setText(getString(R.string.progress_synchronization3));
				break;
				case 3:
					statusText.setText(getString(R.string.progress_synchronization4));
				break;
				case 4:
					statusText.setText(getString(R.string.progress_synchronization5));
				break;
				case 5:
					statusText.setText(getString(R.string.progress_synchronization6));
				break;
				case 6:
					statusText.setText(getString(R.string.progress_synchronization7));
				break;
			}
			if (syncStep < 6){
				syncStep++;
			} else {
				syncStep = 0;
			}
			if (uiHandler!=null){
				uiHandler.postDelayed(statusUpdater, 5000);
			}
		}
	};
	
	/**
	 * A connecting broadcast ends the login: NOXMPP_MESSAGE is set in Constants, the service is
	 * stopped and local data cleared, and the app is logged out and restarted.
	 */
	BroadcastReceiver connectingReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Constants.NOXMPP_MESSAGE = true;
			stopSyncService();
			logoutAndRestart();
			
		}
	};
	
	/**
	 * aborted is set first so that a service connection or SyncThread arriving later stops instead
	 * of syncing. The running sync is aborted only if the service is bound; either way the service
	 * is stopped, local data is cleared, and ContactsManager restarts the app before this activity
	 * finishes.
	 */
	private void logoutAndRestart(){
		aborted = true;
		Globals.isLogout = true;
		if (xmppService!=null)
			xmppService.services.abortSinchronize();
		stopService(new Intent(LoginLoadingActivity.this, XMPPService.class));
		
		clearLocalData();
		
		ContactsManager.reiniciarApp(getBaseContext());
		
		finish();
	}
	
	/**
	 * Unlike logoutAndRestart, this does not set aborted or restart the app; it only unbinds,
	 * stops the service, wipes local data and finishes.
	 */
	private void stopSyncService(){

		if (serviceConnection!=null){
			try{
				unbindService(serviceConnection);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		stopService(new Intent(LoginLoadingActivity.this, XMPPService.class));
		clearLocalData();
		finish();
	}
	
	/**
	 * Resets to a not-logged-in, not-synced state: the database is emptied, all notifications are
	 * cancelled, the confirmed and initial contact counters go to 0, the initial-sync and logged
	 * flags go to false, and batch operations are marked unsent.
	 */
	private void clearLocalData(){
		Globals.getDbManager(getBaseContext()).cleanDatabase();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		PreferencesHelper.setContactosConfirmados(getBaseContext(), 0);
		PreferencesHelper.setContactosIniciales(getBaseContext(), 0);
		PreferencesHelper.setSyncIncial(getBaseContext(), false);
		PreferencesHelper.setLogged(getBaseContext(), false);
		BatchOperationDataSource.setSended(getBaseContext(), false);
	}
	
	/*
	 * Para enviar el log de los errores creando cuentas
	 */
	private void sendAccountErrorLog(){
		// The log is built and sent on its own thread as a type 3 message. Its timestamp is in
		// seconds (milliseconds divided by 1000), and its text lists each existing account's name
		// and type.
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				JsonErrorMessage jem = new JsonErrorMessage();
				jem.type = 3;
				jem.ts = System.currentTimeMillis() / 1000L;
				jem.count = 0;
				jem.text = "La cuenta no se ha podido crear.\nCUENTAS ACTUALES:\n"; 
				
				Account[] accounts = ContactsManager.getAccounts(getBaseContext());
				for (Account existingAccount : accounts){
					jem.text += "Name: "+existingAccount.name+" - Type: "+existingAccount.type+"\n";
				}
				try {
					SoapServices.setDeviceLog(getBaseContext(), Globals.getUsername(getBaseContext()), Globals.getPassword(getBaseContext()), jem);
				} catch (ConnectionException e) {
					e.printStackTrace();
				}
				
				// The activity finishes whether or not the log was sent.
				finish();
			}
		};
		new Thread(r).start();
	}
	
	//Hilo que carga el profile y visibility y lanza la sincronización
	class SyncThread extends Thread {
		
		/**
		 * Assigned in initViews before the thread starts. It receives 1 when the sync ends, and 0
		 * with MESSAGE and an optional RESTART on errors.
		 */
		public Handler errorHandler;
		public boolean stopped = false;
		
		@Override
        public void run() {
        	
			// Handles the service broadcasts in order of precedence: ERROR, then ERROR2 (lost
			// connection, with restart), ABORTED, CONNECTION_OK and CONNECTION_KO, and finally
			// percentage and status. Only the first matching flag is acted on, but percentage and
			// status can both apply to one broadcast.
			xmppReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					Boolean conectionLost = intent.getBooleanExtra("ERROR2", false);
					if (intent.getBooleanExtra("ERROR", false)){
						postErrorMessage(getString(R.string.problem_conection));
                    } else if (conectionLost){

                        Message error = new Message();
                        error.what = 0;
                        error.getData().putString("MESSAGE", getString(R.string.problem_conection_xmpp));
                        error.getData().putBoolean("RESTART", true);
                        errorHandler.sendMessage(error);

                    } else {
                        // This local aborted, read from the intent, shadows the activity field;
                        // the field itself is not changed here.
                        boolean aborted = intent.getBooleanExtra("ABORTED", false);
                        if (aborted){
                            stopSyncService();
                        } else {
                            boolean connectionOk = intent.getBooleanExtra("CONNECTION_OK", false);
                            if (connectionOk){
                                progressHandler.sendEmptyMessage(3);
                            } else {
                                boolean connectionKo = intent.getBooleanExtra("CONNECTION_KO", false);
                                if (connectionKo){
                                    progressHandler.sendEmptyMessage(4);
                                } else {
                                    // -1 is the default when PORCENTAJE is absent, so a broadcast
                                    // without it leaves progressValue as it was.
                                    int value = intent.getIntExtra("PORCENTAJE", -1);
                                    if (value!=-1){
                                        progressValue = value;
                                        progressHandler.sendEmptyMessage(1);
                                    }
                                    String status = intent.getStringExtra("STATUS");

                                    if (status!=null && status.length()>0){
                                        statusMessage = status.toString();
                                        progressHandler.sendEmptyMessage(2);
                                    }

                                    // Once the initial sync flag is set, the closing steps run:
                                    // SIM status is sent if the data came from the SIM, each
                                    // group's contacts are requested, and message 1 reports the
                                    // end.
                                    if (PreferencesHelper.getSyncInicial(context)){
                                        //Enviamos el estado de la simcode si procede
                                        if (Globals.readFromSim != null && Globals.readFromSim) {
                                            try {
                                                SoapServices.setSimStatus(
                                                        Globals.getUsername(context),
                                                        Globals.getPassword(context),
                                                        Globals.getGID(context),
                                                        getBaseContext()
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        //Solicitamos los contactos de cada grupo
                                        Cursor cursor;
                                        for (GroupClass group : GroupsHelper.getGroups(getBaseContext(), true))
                                        {
                                            // The returned cursor is closed without being read.
                                            cursor = GroupsHelper.getContactsGroup(getBaseContext(), group, true);
                                            if (cursor != null) cursor.close();
                                        }

                                        //Final de la sincronización
                                        errorHandler.sendEmptyMessage(1);
                                    }
                                }
                            }
                        }
                    }
				}
			};
        	// An abort before this point stops the service, but the thread still goes on to load
        	// the profile.
        	if (aborted){
        		stopSyncService();
        	}
        	
        	// Profile and visibilities must load before the sync, and a failed load posts a
        	// connection error. aborted is checked again after the load, since logout can happen
        	// while it runs. The receiver is registered just before sinchronize, so broadcasts
        	// sent once the sync starts reach it.
        	if (ProfileHelper.getProfileAndVisibilities(getBaseContext())){
        		if (aborted){
        			stopSyncService();
        		} else {

        			IntentFilter filter = new IntentFilter(Constants.XMPP_INTENT_ADD);
					registerAppReceiver(xmppReceiver, filter);
        			xmppService.services.sinchronize();
        		}
        	} else {
        		postErrorMessage(getString(R.string.problem_conection));
        	}
        }
		
		/**
		 * Sends message 0 without RESTART, so accepting the dialog stops the service and finishes
		 * instead of restarting.
		 */
		public void postErrorMessage(String message){
			Message error = new Message();
			error.what = 0;
			error.getData().putString("MESSAGE", message);
			errorHandler.sendMessage(error);
			
		}
		
		/**
		 * Messages 2, 3 and 4 update the status line and connection indicator only while progress
		 * is below 100, and message 1 sets the bar and text. Once progressValue reaches 100, any
		 * message fills the bar and stops statusUpdater, leaving the percentage text as it was.
		 * Example: progress 60 with message 1 shows 60%, while progress 100 with message 2 shows
		 * no status text.
		 */
		Handler progressHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what != 1 && progressValue < 100) {
					if (msg.what == 2){
						statusText2.setVisibility(View.VISIBLE);
						statusText2.setText(statusMessage);
					} else if(msg.what == 3){
						// Message 3 means connected, so the offline text hides and the spinner
						// shows; message 4 does the reverse.
						statusText3.setVisibility(View.GONE);
						connectionProgress.setVisibility(View.VISIBLE);
					} else if(msg.what == 4){
						statusText3.setVisibility(View.VISIBLE);
						connectionProgress.setVisibility(View.GONE);
					}
		    	} else if(progressValue >=100) {
		    		progressBar.setProgress(100);
		    		uiHandler.removeCallbacks(statusUpdater);
		    	} else {
		    		progressBar.setProgress(progressValue);
	                progressText.setText(progressValue + "%");
	                
		    	}
			}
		};
	}
	
	/**
	 * Registered only for the close action from this app; a close broadcast shows the finished
	 * screen.
	 */
	class CloseReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context ctx, Intent i) {
			Log.e("FirstReceiver", "FirstReceiver");
			if (i.getAction().equals("close")){
				showFinished();
			}
	    }
	}
	
	/**
	 * The connection callback runs on the main thread, where uiHandler is created, so
	 * statusUpdater runs there too. If aborted was set before the binding completed, the service
	 * is stopped instead of SyncThread being started.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binderPassed) {
			
			if (!aborted){
				xmppService = ((XMPPService.LocalBinder) binderPassed)
						.getService();
				
				connectionStatus.setVisibility(View.VISIBLE);
		        connectionProgress.setVisibility(View.VISIBLE);
		        
		        uiHandler = new Handler();
		        uiHandler.postDelayed(statusUpdater, 5000);
		        syncThread.start();
			} else {
				stopSyncService();
			}
		}

		public void onServiceDisconnected(ComponentName classNam) {

			// Only the reference is dropped; statusUpdater and SyncThread are not stopped here.
			xmppService = null;

		}
	};
}
