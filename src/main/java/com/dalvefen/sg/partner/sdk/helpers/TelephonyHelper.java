package com.dalvefen.sg.partner.sdk.helpers;

import android.content.Context;
import android.telecom.TelecomManager;

/**
 * Answers or rejects the ringing call when the glasses ask.
 */
public final class TelephonyHelper {

	private TelephonyHelper() {
	}

	public static void answerCall(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}

	public static void rejectCall(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}
}
