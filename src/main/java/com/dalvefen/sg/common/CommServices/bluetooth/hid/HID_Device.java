package com.dalvefen.sg.common.CommServices.bluetooth.hid;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.dalvefen.sg.shared.utilities.Logger;

/**
 *
 * Base class for all emulated Human Interface Devices. 
 * Any class that extends this class can be transmitted wirelessly 
 * to a connected host device when paired with an instance of HID_Client
 * 
 * 
 */
@Deprecated
public abstract class HID_Device extends BroadcastReceiver {
	
	//The listener to transmit events to
	protected HID_Event_Listener eventListener;
	
	/**
	* Sets the event listener for this HID device.
	* 
	* @param h the Event Listener
	* 
	*/
	public final void setEventListener(HID_Event_Listener h){
		// One listener at a time. A later call replaces it, and null turns sendEvent into a no-op.
		this.eventListener = h;
	}
	
	//Sends an event to the event listener, if one is set
	protected final void sendEvent(byte[] packet){
		// The listener is called synchronously on the calling thread, inside the device's
		// onReceive.
		if(this.eventListener != null )
			this.eventListener.onEvent(packet);
	}
	
	
	//Necessary methods, must be created for each HID device
	
	/**
	 * Get the bluetooth descriptor associated with this HID device
	 * @return the descriptor bytes
	 */
	public abstract byte[] getDescriptor();

	//Return a filter so this class can act as a receiver
	public abstract IntentFilter getBroadcastFilter();
	
	//Set flags for this device
	public abstract void setFlags(byte flags);
	
	/**
	 * Logs two bytes per line, with "NA" for a missing last byte. Negative bytes print
	 * sign-extended, so (byte) 0xA1 shows as ffffffa1.
	 */
	protected static void printPacket(byte[] packet){
		Logger.d("HID_device", "packet____________");
		for(int i=0;i< packet.length;i+=2){
			String hexString = Integer.toHexString(packet[i]) + " " +((i+1) < packet.length ? Integer.toHexString(packet[i+1]) : "NA");
			Logger.d("HID_device", hexString);
		}
		Logger.d("HID_device", "end packet________________");
	}

}
