/*
 * Callback that receives each packet a HID_Device emits.
 */
package com.dalvefen.sg.common.CommServices.hid;

public interface HID_Event_Listener {
	public void onEvent(byte[] packet);
}
