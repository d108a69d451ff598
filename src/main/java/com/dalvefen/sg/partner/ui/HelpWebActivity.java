package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dalvefen.sg.partner.R;

/**
 * Shows the help page for the "type" extra: "bluetooth" opens the Bluetooth help, any other value
 * the main help. The pages ship as assets; their addresses are the strings label_bluetoothURL and
 * label_helpURL.
 */
public class HelpWebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_webview);
		String type = getIntent().getStringExtra("type");
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getString("bluetooth".equals(type) ? R.string.label_bluetoothURL : R.string.label_helpURL));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
