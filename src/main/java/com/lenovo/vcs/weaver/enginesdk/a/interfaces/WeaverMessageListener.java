package com.lenovo.vcs.weaver.enginesdk.a.interfaces;

/**
 * Notified by WeaverService.onMessage; the callback carries no message data.
 */
public interface WeaverMessageListener {

	/**
	 * Called when message changed
	 */
	public void onMessage();

}
