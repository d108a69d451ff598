/*
 * Stand-in for the update SDK's agent (outside code that can't be had; no update server is
 * reached). update() answers the update listener on the main thread from the system property
 * "umeng.update.version", which names the newest version: status 0 with that version when it is
 * set, status 1 ("no update") with no response when it is not. It shows no dialog.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	public static final String NEWEST_VERSION_PROPERTY = "umeng.update.version";

	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	public static void update(Context context) {
		final String newest = System.getProperty(NEWEST_VERSION_PROPERTY);
		// Answered later on the main thread, so a listener set right after this call is the one told.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = sUpdateListener;
				if (listener == null)
					return;
				if (newest == null || newest.length() == 0)
					listener.onUpdateReturned(1, null);
				else
					listener.onUpdateReturned(0, new UpdateResponse(newest));
			}
		});
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}
}
