package com.dalvefen.sg.common.CommServices.bluetooth.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.dalvefen.sg.common.Communication;

import java.util.Iterator;
import java.util.LinkedList;

/** 
 *
 * This class is a BroadcastReceiver that transmits Key_Events from a Broadcast
 * into byte[] packets that can be sent to a USB host through a JBT emulation.
 *
 */
@Deprecated
public class Keyboard extends HID_Device {
	
	/**
	 * Constants for sending data across Bluetooth
	 */
	private static final byte reserved = 0x00;
	/**
	 * 0xA1 leads every input packet. TOP_BYTE2 is the report ID and must match the HID.REPORT_ID
	 * value 1 in the descriptor.
	 */
	private static final byte TOP_BYTE1 = (byte) 0xA1;
	private static final byte TOP_BYTE2 = 0x01;
	/**
	 * Bit n of the modifier byte stands for usage 0xE0 + n (HID.KEY_CTRL_LEFT onward).
	 */
	private static final byte MOD_LEFT_CTRL = (byte) 0x1;
	private static final byte MOD_LEFT_SHIFT = (byte) 0x2;
	private static final byte MOD_LEFT_ALT = (byte) 0x4;
	private static final byte MOD_LEFT_GUI = (byte) 0x8;

	private static final byte MOD_RIGHT_CTRL = (byte) 0x10;
	private static final byte MOD_RIGHT_SHIFT = (byte) 0x20;
	/**
	 * The cast keeps the low 8 bits, so these are 0x40 and 0x80.
	 */
	private static final byte MOD_RIGHT_ALT = (byte) 0xffffff40;
	private static final byte MOD_RIGHT_GUI = (byte) 0xffffff80;
	
	private static final byte NUM_LOCK_MASK = (byte) 0x00;
	private static final byte CAPS_LOCK_MASK = (byte) 0x01;
	private static final byte SCROLL_LOCK_MASK = (byte) 0x04;
	private static final byte COMPOSE_MASK = (byte) 0x08;
	private static final byte KANA_MASK = (byte) 0x10;
	
	
	/**
	 * The max number of keys that can be pressed at a time.
	 * This variable plus 4 becomes the length of the data packet sent to the client
	 */
	private static byte MAX_KEYS = 6;
	
	/**
	 * The bluetooth descriptor that defines the format of this device's reports
	 */
	private final byte[] descriptor = new byte[] {
			HID.USAGE_PAGE, HID.GENERIC_DESKTOP,
			HID.USAGE, HID.KEYBOARD, HID.COLLECTION, HID.APPLICATION,
			HID.REPORT_ID, 1, // ID of keyboard packets.
			HID.REPORT_SIZE, 1, // 1 bit size
			HID.REPORT_COUNT, 8, // 8 of them
			// Right here we will have 8 bits that represent shift, ctrl, gui,
			// and alt
			HID.USAGE_PAGE, HID.KEY_CODES, // start usage here
			HID.USAGE_MIN, (byte) 224, // min of 224 (modifiers)
			HID.USAGE_MAX, (byte) 231, // max of 231 (modifiers)
			HID.LOGICAL_MIN, reserved, // min of 0
			HID.LOGICAL_MAX, 1, // max of 1
			HID.INPUT, HID.DATA_VARIABLE_ABSOLUTE,
			HID.REPORT_COUNT, 1, // 1 element for modifier
			HID.REPORT_SIZE, 8, // 8 bits long (1 byte)
			HID.INPUT, HID.CONSTANT, // store necessary padding
			HID.REPORT_COUNT, 6, // 6 key code elements
			HID.REPORT_SIZE, 8, // each being the size of one byte
			HID.LOGICAL_MIN, reserved, // min of 0
			HID.LOGICAL_MAX, (byte) 255, // max of 255
			HID.USAGE_PAGE, HID.KEY_CODES,//specify key codes again
			HID.USAGE_MIN, reserved, // min of 0 (no event)
			HID.USAGE_MAX, (byte) 255, // max of 255
			HID.INPUT, HID.DATA_ARRAY, // data is array
			// each of the 6 bytes holds one of the active key codes
			HID.END_COLLECTION };

	/**
	 * Holds a list of keycodes currently being pressed. Copied into the
	 * created packet; unused key slots are filled with 0.
	 */
	private LinkedList<Byte> keycodes = new LinkedList<Byte>();

	/**
	 * Constructor.
	 * Does not need flags for different device variations, so no constructor parameter.
	 */
	public Keyboard() {

	}

	@Override
	public IntentFilter getBroadcastFilter() {
		return new IntentFilter("com.dalvefen.sg.common.key_event");
	}

	@Override
	public byte[] getDescriptor() {
		return this.descriptor;
	}
	
	/**
	 * This method does not set any flags. The keyboard does not need flags as there is no variation of
	 * the keyboard implementation being sent over bluetooth.
	 */
	@Override
	public void setFlags(byte flags){
		//no flags to be set.
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		String action = arg1.getAction();
		if ("com.dalvefen.sg.common.key_event".equals(action)) {
			String event = arg1.getStringExtra("key_event");
			KeyEvent ev = Communication.unserializeKeyEvent(event);

			// A packet with the full current state is sent after every event, whether or not the
			// key list changed.
			updateKeyEvents(ev);// update modifiers and
								// keys when an event is
								// received.
			byte modByte = convertModifier(ev);
			int index = 0;

			// 10 bytes: header byte, report ID, modifier byte, a reserved byte matching the
			// descriptor's constant byte, then MAX_KEYS (6) key slots.
			byte[] packet = new byte[4 + MAX_KEYS];
			packet[index++] = TOP_BYTE1;
			packet[index++] = TOP_BYTE2;
			packet[index++] = modByte;
			packet[index++] = reserved;
			// Keys appear in press order, and slots past the held keys stay 0. keycodes never
			// exceeds MAX_KEYS, so none are cut off.
			Iterator<Byte> iterator = keycodes.iterator();
			for(int i=index;i<packet.length;i++){
				packet[i] = iterator.hasNext() ? iterator.next().byteValue() :(byte)0;
			}

			sendEvent(packet);
		}
	}

	/**
	 * Updates the list of currently pressed keyCodes
	 * 
	 * @return true if the key list was changed, false if key list is unchanged.
	 */
	private boolean updateKeyEvents(KeyEvent event) {
		// Returns false for ACTION_MULTIPLE, for a press when all MAX_KEYS slots are full, and for
		// a release of a key not in the list.
		boolean keysModified = false;

		// The key code indexes HID.HID_CODES, which holds entries 0 to 100. A larger code is
		// ignored and changes no state, and codes with no USB mapping
		// yield 0.
		int androidKey = event.getKeyCode();// get the "androidKey"
		int eventType = event.getAction();

		// do not handle action multiple here, too complex.
		if (eventType != KeyEvent.ACTION_MULTIPLE && androidKey < HID.HID_CODES.length) {
			// store mapping of android key to usb key
			int usbKey = HID.HID_CODES[androidKey];
			// An ACTION_DOWN adds an entry only for a key not already held, so auto-repeats add none.
			// Presses beyond MAX_KEYS are dropped.
			if (eventType == KeyEvent.ACTION_DOWN) {// only add key if the key
													// press is down.
				if (keycodes.size() < MAX_KEYS && !keycodes.contains((byte) usbKey)) {
					keycodes.add((byte) usbKey);
					keysModified = true;
				}
			} else {
				// If key is up, remove the key from the list of currently held
				// keys.
				Byte toRemove = null;
				// must iterate through the list to find the correct object to
				// remove from list.
				for (Byte k : keycodes) {
					if (k.byteValue() == (byte) usbKey) {
						toRemove = k;
					}
				}
				// if it is in the list, remove it.
				if (toRemove != null) {
					// remove(Object) compares by value, so this drops the entry with this code.
					keysModified = keycodes.remove(toRemove);
				} else {
					keysModified = false;
				}
			}
		}
		return keysModified;

	}

	/**
	 * Takes an Android KeyEvent and determines which HID modifier(s) need to be
	 * pressed
	 * 
	 * <p>
	 * NOTE: This project will use Left Ctrl, Left Shift, and Left Alt.
	 * 
	 * @param event
	 *            - Android key event to get a modifier from
	 * @return a byte whose bits represents which modifiers should be set for
	 *         the event
	 */
	private byte convertModifier(KeyEvent event) {

		event.getModifiers();
		byte modByte = reserved;

		// Only left-side bits are produced; a right-hand Ctrl, Alt or Shift on the Android side
		// counts as left.
		if (event.isCtrlPressed()) {
			modByte = MOD_LEFT_CTRL;
		}
		if (event.isAltPressed()) {
			// The bits are distinct and each is applied once, so XOR acts as OR here: Ctrl+Shift
			// gives 0x01 ^ 0x02 = 0x03.
			modByte = (byte) (modByte ^ MOD_LEFT_ALT);
		}
		if (event.isShiftPressed()) {
			modByte = (byte) (modByte ^ MOD_LEFT_SHIFT);
		}

		return modByte;
	}

}
