/*
 * Combines a Mouse and a Keyboard behind one HID_Device. Every broadcast goes to both children,
 * and each child acts only on its own action. The filter merges both children's actions. Packets
 * from either child pass through an inner listener into this object's sendEvent, so one listener
 * set on the composite receives both report streams.
 */
package com.dalvefen.sg.common.CommServices.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;

public class Mouse_Keyboard extends HID_Device {
	public static final byte MOUSE_FLAG_2BYTE =  0x01;
	public static final byte MOUSE_FLAG_ABSOLUTE =   0x02;

	private final Mouse mouse;
	private final Keyboard keyboard;
	private final HidEventListener listener;

	public Mouse_Keyboard() {
		super();
		this.listener = new HidEventListener();
		this.mouse = new Mouse();
		this.mouse.setEventListener(this.listener);
		this.keyboard = new Keyboard();
		this.keyboard.setEventListener(this.listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.mouse.onReceive(context, intent);
		this.keyboard.onReceive(context, intent);
	}
	
	@Override
	public IntentFilter getBroadcastFilter() {
		IntentFilter f1 = this.mouse.getBroadcastFilter();
		IntentFilter f2 = this.keyboard.getBroadcastFilter();
		IntentFilter fx = new IntentFilter(f1);
		Iterator<String> it = f2.actionsIterator();
		while(it.hasNext())
			fx.addAction(it.next());
		return fx;
	}

	@Override
	public byte[] getDescriptor() {
		throw new IllegalArgumentException ("Currently not supported for this implementation.");
	}

	@Override
	public void setFlags(byte flags) {
		// The composite bits map crosswise onto Mouse bits, so 0x01 becomes MODE_FLAG_MOUSE_2BYTE
		// (0x02) and 0x02 becomes MODE_FLAG_MOUSE_ABSOLUTE (0x01). The mouse call then emits a
		// flags packet at once, through the composite's listener.
		byte mouse_flags = 0x00;
		if((flags &MOUSE_FLAG_2BYTE)>0)
			mouse_flags |= Mouse.MODE_FLAG_MOUSE_2BYTE;
		if((flags &MOUSE_FLAG_ABSOLUTE)>0)
			mouse_flags |= Mouse.MODE_FLAG_MOUSE_ABSOLUTE;
		byte kb_flags = 0x00;
		//TODO! not implemented
		this.mouse.setFlags(mouse_flags);
		// The keyboard always gets zero flags, and Keyboard.setFlags has an empty body.
		this.keyboard.setFlags(kb_flags);
	}

	
	
	private class HidEventListener implements HID_Event_Listener {

		@Override
		public void onEvent(byte[] packet) {
			sendEvent(packet);
		}

	}

}
