package com.dalvefen.sg.partner.sdk.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabenor.sg.partner.syncsms.SMSService;
import com.drabenor.sg.partner.syncsms.SyncSmsService;

/**
 * On each time tick, once a minute, restarts both SMS services if SMSService is not running.
 */
public class TimeTickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// Only SMSService is checked; SyncSmsService is started with it but its own state is
			// never tested.
			if (!isDeviceServiceRunning(context)) {
				context.startService(new Intent(context, SMSService.class));
				context.startService(new Intent(context, SyncSmsService.class));
			}
		}
	}

	/**
	 * Test to see if service is already running
	 */
	private boolean isDeviceServiceRunning(Context context) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SMSService.class.getName().equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

}
