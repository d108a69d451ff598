/*
 * Emulates a keyboard. Each key-event broadcast updates a list of held keys, then emits a ten-byte
 * report made of a header, a modifier byte and up to six key codes. The constructor builds the
 * report descriptor once, and it carries the same report id that each packet holds as its second
 * byte. Android key codes map to HID codes through HID.HID_CODES. The held-key list lives across
 * events, so each report lists every key pressed and not yet released.
 */
package com.dalvefen.sg.common.CommServices.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.common.CommServices.bluetooth.hid.HID;

import java.util.Iterator;
import java.util.LinkedList;

public class Keyboard extends HID_Device {

	
	private static final byte reserved = 0x00;
	
	private final static byte CAPS_LOCK_MASK =   0x01;
	private final static byte NUM_LOCK_MASK =   0x00;
	private final static byte SCROLL_LOCK_MASK =   0x04;
	private final static byte COMPOSE_MASK =   0x08;
	private final static byte KANA_MASK =   0x10;
	
	private final static byte MOD_LEFT_CTRL = 0x01;
	private final static byte MOD_LEFT_SHIFT = 0x02;
	private final static byte MOD_LEFT_ALT = 0x04;
	private final static byte MOD_LEFT_GUI = 0x08;
	private final static byte MOD_RIGHT_CTRL = 0x10;
	private final static byte MOD_RIGHT_SHIFT = 0x20;
	private final static byte MOD_RIGHT_ALT = 0x40;
	private final static byte MOD_RIGHT_GUI = (byte) 0x80;
	
	private static byte MAX_KEYS = 6;
	private static final byte TOP_BYTE1 = (byte)0xA1;
	private static final byte TOP_BYTE2 = 0x01;
	
	private final byte[] descriptor;
	
	
	/**
	 * Holds HID codes in press order with no duplicates and at most MAX_KEYS entries; onReceive
	 * copies them into the report slots in this order.
	 */
	private LinkedList<Byte> keycodes = new LinkedList<Byte>();
	
	
	public Keyboard() {
		// Indices that are never assigned, such as 19, 35, 41 and 45, keep Java's default of zero.
		byte[] description = new byte[47];
		description[0] = 0x05;								//usage page
		description[1] = 0x01;								//desktop
		description[2] = 0x09;								//usage keyboard
		description[3] = 0x06;
		description[4] = (byte) 0xA1;						//collection application
		description[5] = 0x01;
		description[6] = (byte) 0x85;						//report id
		description[7] = TOP_BYTE2;
		
		description[8] = 0x75;							//report size
		description[9] = 0x01;
		
		description[10] = (byte) 0x95;					//report count
		description[11] = 0x08;
		
		description[12] = 0x05;							//usage page
		description[13] = 0x07;
		
		description[14] = 0x19;							//usage min
		description[15] = (byte) 0xE0;
		
		description[16] = 0x29;							//usage Max
		description[17] = (byte) 0xE7;
		
		description[18] = 0x15;							//logical min
		
		description[20] = 0x25;							//logical max
		description[21] = 0x01;
		
		description[22] = (byte) 0x81;					//input
		description[23] = 0x02;
		
		description[24] = (byte) 0x95;					//report count
		description[25] = 0x01;
		
		description[26] = 0x75;							//report size
		description[27] = 0x08;
		
		description[28] = (byte) 0x81;					//input
		description[29] = 0x01;
		
		
		description[30] = (byte) 0x95;					//report count
		// The key-array count comes from MAX_KEYS, so the descriptor and the packet size in
		// onReceive stay in step.
		description[31] = MAX_KEYS;
		
		description[32] = 0x75;							//report size
		description[33] = 0x08;
		
		description[34] = 0x15;							//logical min
		
		description[36] = 0x25;							//logical max
		description[37] = (byte) 0xFF;
		
		description[38] = 0x05;							//usage page
		description[39] = 0x07;
		
		description[40] = 0x19;							//usage min
		
		description[42] = 0x29;							//usage Max
		description[43] = (byte) 0xFF;
		
		description[44] = (byte) 0x81;					//input
		
		description[46] = (byte) 0xC0;					//end collection

		this.descriptor = description;
	}
	

	@Override
	public void setFlags(byte flags) {
	}

	@Override
	public IntentFilter getBroadcastFilter() {
		return new IntentFilter("com.dalvefen.sg.common.key_event");
	}

	@Override
	public byte[] getDescriptor() {
		return this.descriptor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.dalvefen.sg.common.key_event".equals(action)){
			KeyEvent keyEvent = Communication.unserializeKeyEvent(intent.getStringExtra("key_event"));
			// The list is updated before the packet is built, so the packet reflects this event; a
			// packet is still sent when updateKeyEvents changed nothing, as with ACTION_MULTIPLE.
			updateKeyEvents(keyEvent);
			byte mod = convertModifier(keyEvent);
			// The layout is A1, report id 01, the modifier byte, a reserved zero, then six key
			// slots with unused slots zero-filled; with Ctrl and one key k held the packet is A1
			// 01 01 00 k 00 00 00 00 00.
			byte[] packet = new byte[MAX_KEYS + 4];
			int index1 = 0;
			packet[index1++] = TOP_BYTE1;
			packet[index1++] = TOP_BYTE2;
			packet[index1++] = mod;
			packet[index1++] = reserved;
			Iterator<Byte> it = this.keycodes.iterator();
			for(int i = 4; i<packet.length;i++){
				packet[i] = it.hasNext()?it.next():0;
			}
			sendEvent(packet);
		}
	}
	
	/**
	 * ACTION_MULTIPLE and key codes outside HID_CODES are ignored. A press is appended unless
	 * that code is already held, and is dropped once six are held. A release removes one matching
	 * entry.
	 */
	private boolean updateKeyEvents(KeyEvent event) {
		boolean updated = false;
		int code = event.getKeyCode();
		int action = event.getAction();
		if (action != KeyEvent.ACTION_MULTIPLE && code < HID.HID_CODES.length) {
			byte kCode = HID.HID_CODES[code];
			if (action != KeyEvent.ACTION_DOWN) {
				Byte remove = null;
				// The Byte entries are unboxed for ==, so the match is by value, and
				// keycodes.remove(Object) then drops the first equal element.
				for (Byte k : keycodes) {
					if (k == kCode)
						remove = k;
				}
				if (remove != null) {
					updated = keycodes.remove(remove);
				}
			} else {
				if (keycodes.size() < MAX_KEYS && !keycodes.contains(kCode)) {
					keycodes.add(kCode);
					updated = true;
				}
			}
		}
		return updated;

	}
	
	
	/**
	 * Only the left-hand Ctrl, Alt and Shift bits are ever set, whichever side was pressed; Ctrl
	 * plus Shift gives 0x01 | 0x02 = 0x03.
	 */
	private byte convertModifier(KeyEvent keyEvent){
		int modifier = keyEvent.getModifiers();
		byte mod = 0x00;
		if(keyEvent.isCtrlPressed())
			mod |= MOD_LEFT_CTRL;
		if(keyEvent.isAltPressed())
			mod |= MOD_LEFT_ALT;
		if(keyEvent.isShiftPressed())
			mod |= MOD_LEFT_SHIFT;
		
		return mod;
	}

}
