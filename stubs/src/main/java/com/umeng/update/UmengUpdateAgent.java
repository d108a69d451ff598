/*
 * Stand-in for the update SDK's agent (outside code that can't be had; no update server is
 * reached). update() answers the update listener on the main thread from the system property
 * "umeng.update.version", which names the newest version: status 0 with that version when it is
 * set, status 1 ("no update") with no response when it is not. When that version is newer than
 * the app's, it shows a plain dialog naming it, whose buttons report status 6 (update) or 7
 * (ignore) to the dialog listener.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	public static final String NEWEST_VERSION_PROPERTY = "umeng.update.version";

	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	public static void update(final Context context) {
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
				if (newest != null && newer(newest, appVersion(context)))
					showDialog(context, newest);
			}
		});
	}

	private static String appVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Compares the dotted numbers part by part; a missing or non-numeric part counts as 0. */
	private static boolean newer(String version, String than) {
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = part(a, i) - part(b, i);
			if (d != 0)
				return d > 0;
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void showDialog(Context context, String version) {
		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (sDialogListener != null)
					sDialogListener.onClick(which == DialogInterface.BUTTON_POSITIVE ? 6 : 7);
			}
		};
		new AlertDialog.Builder(context).setTitle("Update")
				.setMessage("Version " + version + " is available.")
				.setPositiveButton("Update", buttons)
				.setNegativeButton("Ignore", buttons)
				.show();
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}
}
