package com.lenovo.vcs.weaver.enginesdk.a.interfaces;

/**
 * WeaverService holds this listener only weakly, so callers must keep a reference to it.
 */
public interface WeaverUserLogicListener {

	/**
	 * Called when user status change
	 */
	public void onStatusChange(int status);

}
