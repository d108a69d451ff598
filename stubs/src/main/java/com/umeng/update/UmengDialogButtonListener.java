/*
 * Stand-in for the update SDK's dialog button listener (outside code that can't be had): told the
 * status of the button pressed in the stand-in agent's update dialog.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int status);
}
