package com.drabenor.sg.partner.syncsms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.SMSInfo;

import java.util.List;

/**
 * Sends the stored SMS that are not yet synced to the member server, one at a time, and marks
 * each one synced when the server takes it. A failure leaves the rest for the next start and
 * stops the service.
 */
public class SyncSmsService extends Service {

	private HandlerThread mThread;
	private Handler mHandler;
	private SMSInfo mSending;

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("SyncSmsService");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 266338326:
					mSending.setIsSync(1);
					MyGlassHelper.getDbSMS().updateSmsInfo(mSending);
					mSending = null;
					syncNext();
					break;
				case 266338327:
				case 266338316:
				case 266338305:
					stopSelf();
					break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mSending == null) {
					syncNext();
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void syncNext() {
		List<SMSInfo> list = MyGlassHelper.getDbSMS().getSmsInfoList("issync = 0");
		if (list.isEmpty()) {
			stopSelf();
			return;
		}
		mSending = list.get(0);
		HttpService.getHttpService().syncSmsInfo(new WebResponse(mHandler), mSending);
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
