/*
 * Base activity that tracks, through static flags shared by every screen, when the app goes to the
 * background, and on return to the KCodeActivity screen either offers a video tutorial or runs a
 * delayed server status check that may raise an upgrade prompt. onStop marks the app as
 * backgrounded only while the static isWindowFocused is false, and onBackPressed with
 * onWindowFocusChanged keep that flag true when focus is lost to back navigation. Between
 * onPostResume and onPause a receiver turns new-request broadcasts into a request dialog fragment.
 * The connection and tutorial dialogs check the shared alertDialog field before building a new
 * one.
 */
package com.welviren.kcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.kylook.R;
import com.welviren.kcode.activities.FragmentRequestDialog;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.webservices.XMPPOperationsAsync;

public class KylookBaseActivity extends FragmentActivity  {

	public static boolean isMenuOpened = false;
	/**
	 * Static so it carries across screens; set by a back press on any screen other than
	 * KCodeActivity and cleared by the next focus loss.
	 */
	public static boolean isBackPressed = false; 
	/**
	 * Last focus state reported by any subclass instance, read by applicationdidenterbackground
	 * when a screen stops.
	 */
	public static boolean isWindowFocused = false;
	public boolean showingNotifications = false;
	public AlertDialog alertDialog = null;
	public AlertDialog xmppDialog = null;
	DialogFragment 	requestDialog = null;
	

	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Resources and strings of the activity come from the context returned by
		// PreferencesHelper.onAttach, not from newBase directly.
		super.attachBaseContext(PreferencesHelper.onAttach(newBase));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
	}
	
     
    
    @Override
	protected void onStart() {
		Log.d("Kylook/ContactsManager", "onStart isAppWentToBg "+Globals.isAppWentToBg);
		// Runs on every start, before the superclass's onStart, so the background check happens
		// before the screen becomes visible.
		onResumeFromBackground();
        super.onStart();
    }
    
    
    
	/**
	 * CLEAR_TASK with NEW_TASK discards the existing back stack and starts KCodeActivity as the
	 * root of a fresh task; the process is then ended with exit code 0.
	 */
	public void relaunch(Activity activity) {
		
		Intent intent = new Intent(activity,KCodeActivity.class);
		int intentflag = Intent.FLAG_ACTIVITY_CLEAR_TASK;
		intent.addFlags(intentflag);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		Runtime.getRuntime().exit(0);
		activity.finish();
	}
	
	private void onResumeFromBackground()
	{
		if(Globals.isAppWentToBg)
		{
			// Cleared first so one return from the background triggers at most one tutorial or
			// check.
			Globals.isAppWentToBg = false;
			
			String kcodeActivityClass = KCodeActivity.class.getName();
			if(getLocalClassName().equals(kcodeActivityClass))
			{
				// A negative value means no tutorial choice has been stored; the tutorial buttons
				// set 0 or 1, after which returns run the status check instead.
				if(Globals.videoTutorial < 0)
				{
					showVideoTutorial();
				}
				else
				{
					new ConnectionCheckTask().execute("");
				}
			}
			
			
		}
		
	}
	
	/**
	 * Inner task, so it can call the activity's dialog methods; the wait and status fetch run off
	 * the main thread and the result is handled on it.
	 */
	class ConnectionCheckTask extends AsyncTask<String, Void, Object> {
		/**
		 * AsyncTask that check communication with Security server
		 *
		 * @param params Not usued
		 */
		protected Object doInBackground(String... params) {
			return fetchComStatus(params);
		}

		protected void onPostExecute(Object result) {
			handleComStatus((String) result);
		}

		protected String fetchComStatus(String... urls1) {
			// Defaults to "OK", so an interrupted sleep or a failed status fetch ends in the
			// logging branch and shows no dialog.
			String result = "OK";
			try{
				Thread.sleep(5000);
				result = Globals.getCurrentComStatus(getBaseContext()).STATUS;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		protected void handleComStatus(String result) {
			// Only "UPGRADEREQUIRED" produces a dialog; any other status besides "OK" is ignored.
			if (result.equals("UPGRADEREQUIRED")) {
				showUpgradeDialog();
			} else if (result.equals("OK")) {
				Log.d("Kylook/ContactsManager", "CHECK CONNECTION");
			}
		}
	}
	
	@Override
    protected void onStop()
    {
    	super.onStop();
    	Log.d("Kylook/ContactsManager", "onStop from "+getLocalClassName());
    	applicationdidenterbackground();
    	
	}
    
    public void applicationdidenterbackground()
    {
    	// Example: a back press on a detail screen keeps isWindowFocused true, so stopping that
    	// screen does not count as leaving the app; pressing Home leaves it false and sets the
    	// flag.
    	if(!isWindowFocused)
    	{
    		Globals.isAppWentToBg = true;
    	}
    }
	
	@Override
	public void onBackPressed() {
		
		// Back on KCodeActivity leaves the flag unset, so the focus loss stays false and the
		// following stop marks the app as backgrounded.
		if(this instanceof KCodeActivity)
		{
			 
		}
		else
		{
			 isBackPressed = true;
		}
		try
		{
			// An IllegalStateException from the superclass is logged instead of crashing the
			// activity.
			super.onBackPressed();
		}
		catch(IllegalStateException e)
		{
			Log.d("Kylook/ContactsManager", e.getMessage());
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean ch){
		
		isWindowFocused = ch;
		
		// Example: isBackPressed true and ch false gives isWindowFocused true and resets
		// isBackPressed, so only one focus loss per back press is masked.
		if(isBackPressed && !ch)
		{
			// focus lost because of a back press: still treat the window as focused
			isBackPressed = false;
			isWindowFocused = true;
		}
		super.onWindowFocusChanged(ch);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		 // Every item is reported as handled; the home/up item behaves like the back key.
		 switch(item.getItemId()) {
		    case android.R.id.home:
		    	this.onBackPressed();
		    	
		      return true;
		    default:
		      return true;
	    }	
	}
	
	@Override
	protected void onPause() {	
		// Wrapped because the receiver may not be registered at this point; pairs with the
		// registration in onPostResume.
		try{
			if(requestReceiver != null)
				unregisterReceiver(requestReceiver);	
		}catch(Exception e)
		{
			//may be already unregistred
		}
		super.onPause();
	}


	BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showRequestDialog();
		}
	};
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Registered after each resume, so broadcasts arriving while the activity is paused are
		// not delivered here.
		IntentFilter filter = new IntentFilter(XMPPOperationsAsync.ACTION_NEWREQUEST);
		 registerReceiver(requestReceiver, filter);
	}
	
	public void showRequestDialog(){
		
		// The previous fragment is dismissed first, and any error doing so is ignored, so this
		// activity shows one request dialog at a time.
		if(requestDialog != null)
		{
			try{requestDialog.dismiss();}catch(Exception e){}
		}
		requestDialog = new FragmentRequestDialog();
		requestDialog.show(getSupportFragmentManager(), "requestFragment");
		PreferencesHelper.setRequestDialogShow(getBaseContext(), false);
	}

	
	public void showUpgradeDialog() {
		// show only one alert
		if (!showingNotifications) {
			try {
				ContextThemeWrapper  ctw = null;
				// API 11 and above use the Holo light dialog theme; older versions fall back to
				// the light no-title theme.
				if (Build.VERSION.SDK_INT >= 11) {
					ctw = new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);		                
				} else {
					ctw = new ContextThemeWrapper(this,android.R.style.Theme_Light_NoTitleBar);
				}
				
				alertDialog = new AlertDialog.Builder(ctw).create();
				alertDialog.setTitle(this.getString(R.string.upgrade_required_title));
				alertDialog.setMessage(this.getString(R.string.upgrade_required_message));
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								// The URL carries the account's kcode, a SHA1 of the password, the
								// GID and the /upgrade route; any failure building or opening it
								// is swallowed after the dialog closes.
								String url = Constants.WEB_SECURE_URL
										+ "/security/deviceLogin?kcode="
										+ Globals.getUsername(getBaseContext())
										+ "&pass="
										+ Utils.SHA1(Globals
												.getPassword(getBaseContext()))
										+ "&gid="
										+ Globals.getGID(getBaseContext())
										+ "&route=/upgrade";
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								startActivity(i);
							} catch (Exception e) {
							}
					}
				});
				// setButton2 fills the dialog's negative button slot.
				alertDialog.setButton2(this.getString(R.string.help), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.upgrade_required_url)));
						startActivity(i);
					}
				});
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						showingNotifications = false;
					}
				});
				showingNotifications = true;
				alertDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	public void showDialogConnectionProblem() {
		
		ContextThemeWrapper  ctw = null;
		if (Build.VERSION.SDK_INT >= 11) {
			ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);		                
		} else {
			ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_noconnection,null);
		
		// Built only when no dialog held in alertDialog is currently showing, so it never replaces
		// a visible tutorial or connection dialog.
		if (alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
			alertDialog = builder.setTitle(R.string.no_connection)
					.setView(view)
					.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			// A transparent window background lets the custom dialog_noconnection layout define
			// the visible shape.
			alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			alertDialog.show();
		}
	}
	
	public void showDialogConnectionProblemXmpp(Boolean forceShow) {
		// show again at most every 5 minutes unless forced
		if((forceShow || (System.currentTimeMillis() -Globals.showingXmppMesage)>300000L))
		{
		
			if (xmppDialog == null || (xmppDialog != null && !xmppDialog.isShowing())) {
					xmppDialog = new AlertDialog.Builder(this).create();
			
					xmppDialog.setTitle(this.getString(R.string.connection_error));
					xmppDialog.setMessage(this.getString(R.string.problem_conection_xmpp));
				
					xmppDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.getString(R.string.help), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closeXmppDialog();
							// Refreshing the timestamp on Help restarts the five-minute quiet
							// period from the moment the user acted.
							Globals.showingXmppMesage = System.currentTimeMillis();
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.problem_conection_xmpp_url)));
							startActivity(i);
						}
					});
							
					xmppDialog.show();
					
					Globals.showingXmppMesage = System.currentTimeMillis();
			}
		}
	}
		
	public void closeXmppDialog()
	{
		// Requires xmppDialog to be non-null; clearing it lets the next call build a fresh dialog.
		xmppDialog.dismiss();
		xmppDialog = null;
		
	}
	public void showVideoTutorial() {
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setTitle(this.getString(R.string.VIDEO_TUTORIAL_TITLE));
			alertDialog.setMessage(this.getString(R.string.VIDEO_TUTORIAL_MESSAGE));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.DONT_SHOW_AGAIN), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// Zero stops the tutorial from appearing again; Later leaves the value
							// unchanged, so it reappears on the next return from the background.
							Globals.videoTutorial = 0;
							try {
															
								alertDialog.dismiss();
								alertDialog = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.SHOW_VIDEO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// One also stops further tutorials, after which the tutorial URL opens in a
					// viewer.
					Globals.videoTutorial = 1;
							
					try {
						alertDialog.dismiss();
						alertDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}	
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.VIDEO_TUTORIAL_URL)));
					startActivity(i);
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.getString(R.string.later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						alertDialog.dismiss();
						alertDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
				alertDialog.show();
			}
		}
	
	
	/**
	 * The current content view must contain both the logo and editBarBack buttons; the arrow then
	 * routes clicks to the same back handling as the key.
	 */
	public void showBackButton(){
		((ImageButton)findViewById(R.id.logo)).setVisibility(View.GONE);
		ImageButton ibackArrow = ((ImageButton)findViewById(R.id.editBarBack));
		ibackArrow.setVisibility(View.VISIBLE);
		ibackArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
}
