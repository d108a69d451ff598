package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalvefen.sg.partner.R;

/**
 * Shows the page at the "url" extra in a dialog-styled window (the theme is set in the manifest).
 */
public class WebViewDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
