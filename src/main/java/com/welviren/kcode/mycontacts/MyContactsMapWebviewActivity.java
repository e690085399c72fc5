/*
 * Shows a map page in a WebView, starts it at a place name, and returns the page's last geo
 * response to the caller as JSON. onCreate reads the "url", "fn" and "currentdir" extras. A blank
 * currentdir is replaced by a zone taken from the profile's first address or from the app
 * language. After each page load, MapWebViewClient calls the page's initialize function and links
 * ajax events, cancel, save and share to the "javascriptInterface" bridge, which shares the
 * progressDialog field with the activity. Each destroy broadcasts a "close" intent.
 */
package com.welviren.kcode.mycontacts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KylookBaseActivity;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.storage.PreferencesHelper;

import java.util.List;

public class MyContactsMapWebviewActivity extends KylookBaseActivity {
	
	private WebView webView;
	ProgressDialog progressDialog;
	/**
	 * Place name passed to the page's initialize function.
	 */
	String currentDir = "";
	/**
	 * Text placed in front of the link when the map is shared.
	 */
	String fileName = "";
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        if (webView.canGoBack()) {
		        	webView.goBack();
		        }
	        	else {
	        		finish();
	        	}
		        
		        return true;
		    }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
		
        Intent intent = getIntent();
        
		String url = intent.getStringExtra("url");
		fileName = intent.getStringExtra("fn");
		currentDir = intent.getStringExtra("currentdir");
		// The "currentdir" extra must be present, because trim is called on it directly.
		if (currentDir.trim().isEmpty()) {
			currentDir = onResumeFromBackground();
		}
		
		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    webView.addJavascriptInterface(new javascriptInterface(this), "javascriptInterface");
		webView.loadUrl(url);
		
		// Every link is loaded inside this WebView, so the bridge and injected handlers stay in
		// place.
		webView.setWebViewClient(new MapWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		setContentView(webView);
		
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
	}
	
	public class javascriptInterface {
		MyContactsMapWebviewActivity activity;
		private javascriptInterface(MyContactsMapWebviewActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void ajaxBegin(){
		    try
		    {
		        activity.progressDialog = new ProgressDialog(activity);
		 
		        activity.progressDialog.setTitle(getString(R.string.loading));
		        activity.progressDialog.setCancelable(false);
		        activity.progressDialog.setMessage(getString(R.string.loading));
		        activity.progressDialog.show();
		    }
		    catch (Exception e)
		    {
		    }
		}

		@JavascriptInterface
		public void ajaxFinish(){
		    activity.progressDialog.dismiss();
		}
		
		@JavascriptInterface
		public void saveAndClose(String response) {
			// The dialog is shown, and the JSON result is stored as "json" with RESULT_OK before
			// finish, so the calling activity receives it. A one-second wait comes before the
			// dialog is dismissed.
			ajaxBegin();
			Intent needsFinishIntent = new Intent();
			needsFinishIntent.putExtra("json", response);
			setResult(RESULT_OK, needsFinishIntent);
			try {
				Thread.sleep(1000);
			    ajaxFinish();
			}catch(Exception e) {}
			activity.finish();
		}

		@JavascriptInterface
		public void cancel() {
			activity.finish();
		}
		
		@JavascriptInterface
		public void shareMap(final String httpUrl) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The subject is the share_map string with "NNN" replaced by the user's profile
			// display name.
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_map).replace("NNN", Globals.getMyProfileClone(getBaseContext()).getCard().getDisplayName()));
			// The shared text is the file name, a newline, then the link supplied by the page.
			shareIntent.putExtra(Intent.EXTRA_TEXT, fileName + " \n" + httpUrl);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share_by)));
		}
	}

	class MapWebViewClient extends WebViewClient {
		@Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Single quotes are removed so the value cannot end the JavaScript string early; "Côte
			// d'Ivoire" becomes "Côte dIvoire".
			String initialization = "initialize('" + currentDir.replace("'", "") + "');";
			// initialize is sent both as a ready handler and as a direct call. When the document
			// is already ready, jQuery runs the handler at once, so initialize can run twice.
			view.loadUrl("javascript:$(document).ready(function (event, request, settings){ " + initialization + " });");
			view.loadUrl("javascript:" + initialization);
			view.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { javascriptInterface.ajaxBegin(); });");
			view.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { javascriptInterface.ajaxFinish(); });");
			view.loadUrl("javascript:$('.returnToApp').click(function (event, request, settings) { javascriptInterface.cancel(); });");
			// lastGeoResponse and shareLink are read from the page when the click happens.
			view.loadUrl("javascript:$('#topSaveButtom').click(function (event, request, settings) { javascriptInterface.saveAndClose(JSON.stringify(lastGeoResponse)); });");
			view.loadUrl("javascript:$('.shareMap').click(function (event, request, settings) { javascriptInterface.shareMap(shareLink); });");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private String onResumeFromBackground() {
		// Default zone, kept when the profile has no address and the language is not es, de or en.
		String zone = "Europe";
		try {
			List<AddressClass> addresses = Globals.getMyProfileClone(getBaseContext()).getCard().getAddresses();
			if (!addresses.isEmpty()) {
				// The first address's country takes priority over the language.
				zone = addresses.get(0).getCountry();
			}
			else { 
				String language = PreferencesHelper.getLanguage(getBaseContext());
				if (language.equals("es")) {
					zone = "Spain";
				} else if (language.equals("de")) {
					zone = "Germany";
				} else if (language.equals("en")) {
					zone = "EEUU";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return zone;
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        sendBroadcast ( new Intent("close") ) ;
    }
}
