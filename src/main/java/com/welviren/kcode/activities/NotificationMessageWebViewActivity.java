package com.welviren.kcode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kylook.R;
import com.welviren.kcode.KylookBaseActivity;

/**
 * Shows a notice given in the intent: the title in "title_string_extra" and an HTML text in
 * "html_string_extra". The close button, like back, returns to the screen that opened it.
 */
public class NotificationMessageWebViewActivity extends KylookBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_message_webview);
		Intent intent = getIntent();

		((TextView) findViewById(R.id.notMessageTitle)).setText(intent.getStringExtra("title_string_extra"));

		WebView webView = (WebView) findViewById(R.id.notMessageWebview);
		// loadDataWithBaseURL, not loadData, so the text is read as UTF-8 as given
		webView.loadDataWithBaseURL(null, intent.getStringExtra("html_string_extra"), "text/html", "utf-8", null);

		findViewById(R.id.notMessageClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
