/*
 * Stand-in for the update SDK's dialog button listener (outside code that can't be had). The
 * stand-in agent shows no dialog, so it only keeps this listener.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int status);
}
