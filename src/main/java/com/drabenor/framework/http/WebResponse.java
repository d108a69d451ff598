package com.drabenor.framework.http;

import android.os.Handler;

/**
 * Carries the reply of one request to its caller. The requests override dispatchResponse to read
 * the HTTP status and body, and report through sendMessage, which posts to the caller's Handler
 * (or to the wrapped WebResponse). A WebResponse without a Handler drops its messages.
 */
public class WebResponse {

	private Handler mHandler;
	private WebResponse mResponse;

	public WebResponse() {
	}

	public WebResponse(Handler handler) {
		mHandler = handler;
	}

	public WebResponse(WebResponse response) {
		mResponse = response;
	}

	public void sendMessage(int what) {
		sendMessage(what, null);
	}

	public void sendMessage(int what, Object obj) {
		if (mResponse != null) {
			mResponse.sendMessage(what, obj);
		} else if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	/**
	 * Called with the HTTP status (0 when no reply came) and the body.
	 */
	public void dispatchResponse(int code, Object value) {
	}
}
