/*
 * Stand-in for the update SDK's result listener (outside code that can't be had): told by
 * UmengUpdateAgent.update with a status (0 update, 1 no update) and the newest version.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
