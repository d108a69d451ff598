package com.dalvefen.sg.common;

import android.os.Handler;
import android.os.Looper;

public class Watchdog
{
	public static final long DEFAULT_WATCHDOG_TIMEOUT = 10000L;

	private Handler handler;
	private Runnable runnable;
	private boolean running = false;
	private long timeout = DEFAULT_WATCHDOG_TIMEOUT;

	public Watchdog(final Runnable event, final long watchdogTimeoutMS, final boolean mainThread) {
		runnable = event;
		timeout = watchdogTimeoutMS;
		handler = mainThread ? new Handler(Looper.getMainLooper()) : new Handler();
	}

	public synchronized void start() {
		if(!running) {
			// reset it first
			handler.removeCallbacks(runnable);

			// start the counter over again
			handler.postDelayed(runnable, timeout);

			// remember that we are running
			running = true;
		}
		else
			reset();
	}

	public synchronized void reset() {
		// just reset it if we're running, and the watchdog has barked then ignore
		if(running) {
			// reset it first
			handler.removeCallbacks(runnable);

			// start the counter over again
			handler.postDelayed(runnable, timeout);
		}
	}

	public synchronized void stop() {
		// reset it first
		handler.removeCallbacks(runnable);

		running = false;
	}
}
