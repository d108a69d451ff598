/*
 * Shows a tile with the number of contacts in the phone's contacts provider and, when tapped, asks
 * the SDK to launch the contacts app on the device. A launch is skipped when there is no SDK
 * instance or isStarted is already set; onStart sets the flag and only setStartedFalse clears it.
 */
package com.dalvefen.sg.partner.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

public class ContactsFragment extends GeneralAppFragment {

	private static final String TAG = ContactsFragment.class.getSimpleName();

	private TextView lblContactsCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_contacts, container, false);

		lblContactsCount = (TextView) view.findViewById(R.id.lblContactsCount);

		// Queries every row of the contacts provider just to count them; a null cursor shows 0,
		// and the cursor is closed once the count is read.
		Cursor countCursor = getActivity().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		lblContactsCount.setText(getString(R.string.contacts_available,
				countCursor == null ? 0 : countCursor.getCount()));
		if (countCursor != null) {
			countCursor.close();
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchApp();
			}
		});

		return view;
	}

	@Override
	public void launchApp() {

		SGPartnerSDK sgSdk = getInstance();
		// Prevents repeat launches. After onStart, taps are ignored until setStartedFalse is
		// called, because the success and failure callbacks leave the flag unchanged.
		if (sgSdk == null || isStarted) {
			return;
		}

		sgSdk.launchApplication("com.dalvefen.sg.device.app.contacts",
				new ApiResponseCallbacks<MessageResponse>() {
					@Override
					public void onStart() {
						isStarted = true;
					}

					@Override
					public void onSuccess(MessageResponse response) {

					}

					@Override
					public void onFailure(int code) {

					}
				});
	}

	public void setStartedFalse() {
		isStarted = false;
	}
}
