package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

/**
 * Shows the QR code that MyWifiListActivity built (extra "bitmap", PNG bytes) with the SSID it
 * carries (extra "ssid"), for the glasses to scan. "Finished" closes the screen.
 */
public class QRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_qrcode);
		byte[] bitmap = getIntent().getByteArrayExtra("bitmap");
		ImageView img_qr = (ImageView) findViewById(R.id.img_qr);
		img_qr.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
		TextView ssid = (TextView) findViewById(R.id.ssid);
		ssid.setText(getIntent().getStringExtra("ssid"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_qr_finished, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_qr_finished:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
