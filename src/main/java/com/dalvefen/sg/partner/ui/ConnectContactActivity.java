package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.models.VCard;

/**
 * The contact that ContactsActivity passes as a VCard (extra ContactsActivity.PHONE_NUMBER): its
 * name and phone numbers, each with a button to call it and one to text it.
 */
public class ConnectContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_connect);
		VCard card = getIntent().getParcelableExtra(ContactsActivity.PHONE_NUMBER);
		TextView lblContactName = (TextView) findViewById(R.id.lblContactName);
		lblContactName.setText(card.getName());
		ListView listNumbers = (ListView) findViewById(R.id.listNumbers);
		listNumbers.setAdapter(new ArrayAdapter<String>(this, R.layout.row_contact_number, R.id.lblValue, card.getPhoneNumbers()));
	}

	/** The call button of a row (android:onClick in row_contact_number). */
	public void onCall(View v) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numberOf(v), null)));
	}

	/** The text button of a row (android:onClick in row_contact_number). */
	public void onSms(View v) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", numberOf(v), null)));
	}

	private String numberOf(View button) {
		View row = (View) button.getParent();
		return ((TextView) row.findViewById(R.id.lblValue)).getText().toString();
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
