/*
 * Base for devices that turn local broadcasts into report packets; subclasses call sendEvent,
 * which hands each packet to the one listener last set and drops it while none is set.
 */
package com.dalvefen.sg.common.CommServices.hid;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.dalvefen.sg.shared.utilities.Logger;

public abstract class HID_Device extends BroadcastReceiver {
	protected HID_Event_Listener eventListener;
	
	public final void setEventListener(HID_Event_Listener listener){
		this.eventListener = listener;
	}
	
	protected final void sendEvent(byte[] packet){
		if(this.eventListener !=null)
			this.eventListener.onEvent(packet);
	}


	public abstract IntentFilter getBroadcastFilter();
	public abstract byte[] getDescriptor();
	public abstract void setFlags(byte flags);
	
	
	protected static void printPacket(byte[] packet){
		Logger.d("HID_device", "packet____________");
		for(int i = 0; i<packet.length; i+=2){
			// Bytes widen with their sign, so 0xA1 logs as ffffffa1, and an odd-length packet ends
			// its last pair with NA.
			String str = Integer.toHexString(packet[i]) + " " + (i+1<packet.length?Integer.toHexString(packet[i+1]):"NA");
			Logger.d("HID_device", str);
		}
		Logger.d("HID_device", "end packet________________");
	}
}
