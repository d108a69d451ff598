package com.dalvefen.sg.common.CommServices.bluetooth.hid;

/** 
 * Listener for packets produced by a HID device.
 * 
 * <p>
 * This treats the HID_Client as a {@link HID_Event_Listener} and sends events 
 * received from the customized HIDDevice to the client.
 * 
 */
@Deprecated
public interface HID_Event_Listener {
	
	/**
	 * 
	 * Sends a byte[] packet from the HID Device when output is received.
	 * 
	 */
	public void onEvent(byte[] packet);

}
