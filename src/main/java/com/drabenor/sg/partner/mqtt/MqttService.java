package com.drabenor.sg.partner.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the device-search screen and kept running. Nothing in the app names a broker, a
 * client id or topics, so it connects to none.
 */
public class MqttService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
