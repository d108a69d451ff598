package com.dalvefen.sg.common.CommServices.bluetooth.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;

/**
 * 
 * Mix of device types.
 * 
 * <p> Consists of Mouse and Keyboard and forwards the events of both.
 * A combined descriptor is not supported.
 * 
 * 
 */
@Deprecated
public class Mouse_Keyboard extends HID_Device {
	
	//flags for setting modes
	public static final byte MOUSE_FLAG_ABSOLUTE = 0x02;
	/**
	 * These bits are swapped relative to Mouse (2BYTE 0x02, ABSOLUTE 0x01). setFlags translates
	 * them, so 0x01 here becomes 0x02 for the mouse.
	 */
	public static final byte MOUSE_FLAG_2BYTE = 0x01;
	
	//handles event forwarding from its subsets
	private final HidEventListener listener = new HidEventListener();
	
	//handles the mouse events
	private final Mouse mouse = new Mouse();

	//handles the Keyboard events
	private final Keyboard keyboard = new Keyboard();
	
	
    public Mouse_Keyboard(){
    	// Both parts report to the inner forwarder, which passes packets to this device's own
    	// listener. Report IDs 1 and 2 tell them apart.
    	this.mouse.setEventListener(listener);
    	this.keyboard.setEventListener(listener);
    }

	/*
	 * Every broadcast is passed to both the mouse and the keyboard; each one
	 * only handles its own action.
	 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Each part checks the action itself, so every intent can go to both.
		this.mouse.onReceive(arg0, arg1);
		this.keyboard.onReceive(arg0, arg1);

	}
	
	@Override
	public IntentFilter getBroadcastFilter(){
		IntentFilter i1 = this.mouse.getBroadcastFilter();
		IntentFilter i2 = this.keyboard.getBroadcastFilter();
		
		// Starts from a copy of the mouse filter and adds the keyboard actions, so the result
		// matches both.
		IntentFilter compound = new IntentFilter(i1);
		Iterator<String> i2_iterator = i2.actionsIterator();
		while(i2_iterator.hasNext()){
			compound.addAction(i2_iterator.next());
		}

		return compound;
	}
	
	@Override
	public byte[] getDescriptor(){
		// Always throws; there is no combined descriptor.
		throw new IllegalArgumentException("Currently not supported for this implementation.");
	}
	
	@Override
	public void setFlags(byte flags){
		byte mouseFlags = 0;
		if((flags & MOUSE_FLAG_2BYTE) > 0){//check to see if 2byte is flipped on.
			// mouseFlags starts at 0, so XOR only sets the bit.
			mouseFlags ^= Mouse.MODE_FLAG_MOUSE_2BYTE;//2byte flag is on so add it to Mouse flags
		}
		if((flags & MOUSE_FLAG_ABSOLUTE) > 0){//check to see if absolute is flipped on.
			mouseFlags ^= Mouse.MODE_FLAG_MOUSE_ABSOLUTE;//absolute flag is on so add it to Mouse flags
		}
		
		// Mouse.setFlags also sends a flags packet, which reaches this device's listener through
		// the forwarder.
		mouse.setFlags(mouseFlags);
		
		byte keyboardFlags = 0;
		
		keyboard.setFlags(keyboardFlags);
	}
    
	/**
	 * Forwards the packets of the mouse and keyboard to this device's listener.
	 * 
	 */
	private class HidEventListener implements HID_Event_Listener{
		
		//called from subset events, just throw it to the client to handle.
		@Override
		public void onEvent(byte[] packet) {
			sendEvent(packet);//throw the subset packet to the client
		}
		
	}
}
