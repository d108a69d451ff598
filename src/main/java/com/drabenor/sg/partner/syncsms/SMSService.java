package com.drabenor.sg.partner.syncsms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The long-lived SMS service: the screens start it on resume and TimeTickReceiver restarts it
 * (with SyncSmsService) each minute when it is not running, so it stays once started.
 */
public class SMSService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
