/*
 * Fragment that inflates the touchpad layout and implements the service connection callbacks, all
 * of which do nothing here.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;

public class TouchPadFragment extends BaseFragment implements BaseFragment.ServiceConnectionListener {

	public static final String TAG = TouchPadFragment.class.getSimpleName();

	protected boolean isStarted;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false means the view is not attached to the container here, because the fragment
		// manager adds the returned root itself.
		View root = inflater.inflate(R.layout.fragment_touchpad, container,
				false);
		LinearLayout pnlTouchPad = (LinearLayout) root
				.findViewById(R.id.parentview);

		return root;
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onConnected(SGPartnerSDK partnerSDK) {
	}

	@Override
	public void onDisconnecting(SGPartnerSDK partnerSDK) {

	}

	@Override
	public void onDisconnected() {
	}

}
