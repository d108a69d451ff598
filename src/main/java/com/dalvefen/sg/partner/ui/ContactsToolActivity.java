/*
 * Screen holding a ContactsListView that reloads its contacts each time the screen comes to the
 * front.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.controls.ContactsListView;

/**
 * The member's contacts from the server, in a ContactsListView; a tap opens the contact's details.
 */
public class ContactsToolActivity extends BaseFragmentActivity {
	private ContactsListView listview_contacts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_contacts);
		listview_contacts = (ContactsListView) findViewById(R.id.listview_contacts);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume rather than onCreate refreshes the list when the user comes back
		// from a contact's details.
		listview_contacts.onReload();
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
