package com.dalvefen.sg.partner.ui.clock.controls;

import android.os.SystemClock;

/**
 * Time helpers of the clock screens.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Milliseconds since boot, which the wall clock cannot move, for measuring elapsed time.
	 */
	public static long getTimeNow() {
		return SystemClock.elapsedRealtime();
	}
}
