/*
 * Shows a web page in a WebView and links the page's jQuery ajax events and two buttons to Java
 * callbacks through a JavaScript bridge registered as "javascriptInterface". onCreate reads the
 * "url" extra, builds the WebView, registers the bridge, loads the page and shows a loading
 * dialog. When a page finishes loading, GroupsWebViewClient injects the handlers and dismisses
 * that dialog. The bridge and the client share the activity's progressDialog field. Each destroy
 * broadcasts a "close" intent.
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
import android.widget.Toast;

import com.kylook.R;
import com.welviren.kcode.Constants;
import com.welviren.kcode.KylookBaseActivity;

public class MyContactsGroupsWebviewActivity extends KylookBaseActivity {
	
	private WebView webView;
	ProgressDialog progressDialog;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the key-down action of Back is consumed: it first steps back through the page
	    // history and closes the activity only at the first page. Returning true stops the base
	    // class from handling Back as well.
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
		String url = getIntent().getStringExtra("url");

		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    // The bridge name must match the "javascriptInterface" object that the scripts injected in
	    // onPageFinished call.
	    webView.addJavascriptInterface(new javascriptInterface(this), "javascriptInterface");
		webView.loadUrl(url);

		webView.setWebViewClient(new GroupsWebViewClient());
		setContentView(webView);
		
        // The dialog cannot be cancelled by the user, so it stays up until onPageFinished or
        // ajaxFinish dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
	}
	
	public class javascriptInterface {
		MyContactsGroupsWebviewActivity activity;
		private javascriptInterface(MyContactsGroupsWebviewActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void ajaxBegin(){
		    try
		    {
		        // Each ajax start replaces the shared field with a new dialog, and ajaxFinish
		        // dismisses whichever dialog is current. Any exception is swallowed, so the page
		        // script carries on.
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
		public void saveAndClose() {
			// The toast appears, then a 5 second wait comes before the dialog is dismissed. A
			// failure in the sleep or the dismiss is ignored, and the activity finishes in every
			// case.
			Toast.makeText(getApplicationContext(), R.string.saved_successfully, Toast.LENGTH_SHORT).show();
			try {
				Thread.sleep(5000);
			    activity.progressDialog.dismiss();
			}catch(Exception e) {}
			activity.finish();
		}

		@JavascriptInterface
		public void cancel() {
			activity.finish();
		}
	}

	class GroupsWebViewClient extends WebViewClient {
		@Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// These scripts need jQuery's $ on the page. They run again after every page load,
			// linking ajax start and completion to the dialog, ".returnToApp" elements to cancel
			// and "#saveAndClose" to saveAndClose.
			view.loadUrl("javascript:$(document).ajaxStart(function (event, request, settings) { javascriptInterface.ajaxBegin(); });");
			view.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { javascriptInterface.ajaxFinish(); });");
			view.loadUrl("javascript:$('.returnToApp').click(function (event, request, settings) { javascriptInterface.cancel(); });");
			view.loadUrl("javascript:$('#saveAndClose').click(function (event, request, settings) { javascriptInterface.saveAndClose(); });");
			// Null check covers a page that finishes before onCreate has assigned the dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Sent on every destroy, whether the page called cancel, saveAndClose or the user pressed
        // Back.
        sendBroadcast ( new Intent("close") ) ;
    }
}
