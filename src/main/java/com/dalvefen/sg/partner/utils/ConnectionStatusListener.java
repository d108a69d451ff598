package com.dalvefen.sg.partner.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.partner.R;

/**
 * The home screen's reaction to losing the glasses: it says so and closes the screen, which
 * returns to the screen that finds the glasses. Registered with LocalBroadcastManager for the
 * connection events.
 */
public class ConnectionStatusListener extends BroadcastReceiver {

	private final Context context;

	public ConnectionStatusListener(Context context) {
		this.context = context;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		boolean lost = BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
				|| ("com.dalvefen.broadcast.connection.eventchange".equals(action)
				&& Enums.CommunicationEvent.parse(intent.getIntExtra("event", Integer.MIN_VALUE))
						== Enums.CommunicationEvent.EVENT_LOST);
		if (lost && context instanceof Activity && !((Activity) context).isFinishing()) {
			Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_SHORT).show();
			((Activity) context).finish();
		}
	}
}
