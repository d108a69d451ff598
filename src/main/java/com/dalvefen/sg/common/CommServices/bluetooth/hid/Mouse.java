package com.dalvefen.sg.common.CommServices.bluetooth.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** 
 *
 * A class which converts mouse event broadcasts into
 * byte packets that can be sent to a host through a JBT emulation. 
 * 
 */
@Deprecated
public class Mouse extends HID_Device {
	
	/**
	 * Only bit 0 (BTN1_MASK) is ever set in this class, so the other button bits always stay 0.
	 */
	private static byte BTN1_MASK = 0x01;
	private static byte BTN2_MASK = 0x02;
	private static byte BTN3_MASK = 0x04;
	private static byte TOP_BYTE1 = (byte) 0xA1;
	/**
	 * Report ID 2. The descriptor uses this same field, so packets and descriptor agree.
	 */
	private static byte TOP_BYTE2 = 0x02;
	/**
	 * Sent in the button position to mark a flags packet instead of a movement report.
	 */
	private static byte SET_FLAGS_BYTE = (byte) 0xFF;
	
	
	/**
	 * Mode flags. With MODE_FLAG_MOUSE_2BYTE set, the mouse sends a 2 byte x coord,
	 * a 2 byte y coord, and 1 byte of buttons.
	 * Otherwise it sends a 1 byte x coord, 1 byte y coord, and 1 byte of buttons.
	 * Mouse defaults to 1 byte formatting 
	 */
	public static byte MODE_FLAG_MOUSE_ABSOLUTE = 0x01;
	/**
	 * Only MODE_FLAG_MOUSE_2BYTE changes the packet layout in this class. The absolute flag is
	 * just stored with the others.
	 */
	public static byte MODE_FLAG_MOUSE_2BYTE = 0x2;
	private byte flags = 0x0;
	private byte buttons;
	private int x;
	private int y;
	private int lastXCoord = 0;
	private int lastYCoord = 0;
	
	/**
	 * Describes the one-byte layout that sendOneBytePacket builds after the report ID: a button
	 * byte (3 bits + 5 padding bits), then one signed byte each for X and Y.
	 */
	private final byte[] descriptor = new byte[]{
		    HID.USAGE_PAGE, HID.GENERIC_DESKTOP,//set the mouse size here
		    HID.USAGE, HID.MOUSE,
		    HID.COLLECTION, HID.APPLICATION,
		    HID.USAGE, HID.POINTER,
		    HID.COLLECTION, HID.PHYSICAL, //base guidelines.
		    //Then. we'll build the button reports
		    HID.REPORT_ID, TOP_BYTE2,
		    HID.USAGE_PAGE, HID.BUTTON,//so we know what buttons we have
		    HID.USAGE_MIN, HID.BUTTON_1,//buttons 1 to 3
		    HID.USAGE_MAX, HID.BUTTON_3,//3 of these activations.
		    HID.LOGICAL_MIN, HID.PHYSICAL,//gives min logical value of 0
		    HID.LOGICAL_MAX, 1,//gives max logical value of 1
		    //count, size, constants
		    
		    HID.REPORT_COUNT, 3,//we have 3 buttons
		    HID.REPORT_SIZE, 1,//every button has one or zero
		    HID.INPUT, HID.DATA_VARIABLE_ABSOLUTE,//the button data is variable and changes
		    HID.REPORT_COUNT, 1,//1 padding element
		    HID.REPORT_SIZE, 5,//len 5
		    HID.INPUT, HID.CONSTANT_VARIABLE_ABSOLUTE,//store padding
		    //next is the axis of position, similar setup to above
		    HID.USAGE_PAGE, HID.GENERIC_DESKTOP,
		    HID.USAGE, HID.X,
		    HID.USAGE, HID.Y,
		    HID.LOGICAL_MIN, -127,//output to handle moving up or backwards
		    HID.LOGICAL_MAX, 127,
		    HID.REPORT_SIZE, 8,//an element is 1 byte long
		    HID.REPORT_COUNT, 2,//2 of these elements
		    HID.INPUT, HID.DATA_VARIABLE_ABSOLUTE,//the axes is variable changes
		    HID.END_COLLECTION, HID.END_COLLECTION };//necessary end collection statements
	
	public Mouse(){
		
	}
	
	@Override
	public void setFlags(byte flags){
		this.flags = flags;
		byte[] packet;
		
		// The flags packet has the same length as a movement packet in the new mode: 7 bytes for
		// two-byte coordinates, 5 otherwise.
		if((MODE_FLAG_MOUSE_2BYTE & flags) > 0){
			packet = new byte[]{TOP_BYTE1,TOP_BYTE2,SET_FLAGS_BYTE,flags,0,0,0};
		}
		else{
			packet = new byte[]{TOP_BYTE1,TOP_BYTE2,SET_FLAGS_BYTE,flags,0};
		}
		
		sendEvent(packet);
	}
	
	@Override
	public IntentFilter getBroadcastFilter() {
		return new IntentFilter("com.dalvefen.sg.common.mouse_event");
	}

	@Override
	public byte[] getDescriptor() {
		return this.descriptor;
	}
	

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		String action = arg1.getAction();
		
		if ("com.dalvefen.sg.common.mouse_event".equals(action)) {
			int x_coord = arg1.getIntExtra("x_pos", 0);
			int y_coord = arg1.getIntExtra("y_pos", 0);
			boolean btn1 = arg1.getBooleanExtra("btn1_state", false);
			// Missing extras count as position 0 with the button released. Coordinates are sent as
			// given, not as a difference from the previous event.
			if((flags & MODE_FLAG_MOUSE_2BYTE)> 0){
				sendTwoBytePacket(x_coord,y_coord,btn1);
			}else{
				sendOneBytePacket(x_coord,y_coord,btn1);
			}
		}

	}
	
	//Store x and y values for one byte packet, and forward events to client
	private void sendOneBytePacket(int x_coord, int y_coord, boolean buttonPress){
		// Clamped to a signed byte: 300 becomes 127 and -500 becomes -128.
		int x_traveled = x_coord;
		if (x_traveled < -128) {
			x_traveled = -128;
		} else if (x_traveled > 127) {
			x_traveled = 127;
		}
		int y_traveled = y_coord;
		if (y_traveled < -128) {
			y_traveled = -128;
		} else if (y_traveled > 127) {
			y_traveled = 127;
		}
		
		if(buttonPress){
			buttons |= BTN1_MASK;
		}else{
			// Clears only bit 0, so 0x05 becomes 0x04. buttons is kept between events.
			buttons ^= (buttons & BTN1_MASK);
		}
		x = x_traveled;
		y = y_traveled;
		lastXCoord = x_coord;
		lastYCoord = y_coord;
		byte[] packet = new byte[]{TOP_BYTE1,TOP_BYTE2,buttons,(byte) x, (byte) y};
		sendEvent(packet);
																		
	}
	
	//Store x and y values for two byte packet, and forward events to client
	private void sendTwoBytePacket(int x_coord, int y_coord, boolean buttonPress){
		int x_traveled = x_coord;
		if (x_traveled < -32768) {
			x_traveled = -32768;
		} else if (x_traveled > 32767) {
			x_traveled = 32767;
		}
		int y_traveled = y_coord;
		if (y_traveled < -32768) {
			y_traveled = -32768;
		} else if (y_traveled > 32767) {
			y_traveled = 32767;
		}
		
		if(buttonPress){
			buttons |= BTN1_MASK;
		}else{
			buttons ^= (buttons & BTN1_MASK);
		}
		x = x_traveled;
		y = y_traveled;
		lastXCoord = x_coord;
		lastYCoord = y_coord;
		// After clamping to 16 bits, coordinates go high byte first: x = 300 gives 0x01, 0x2C, and
		// x = -2 gives 0xFF, 0xFE.
		byte xUpper = (byte)(x >> 8);
		byte xLower = (byte)(x);
		byte yUpper = (byte)(y >> 8);
		byte yLower = (byte)(y);
		byte[] packet = new byte[]{TOP_BYTE1,TOP_BYTE2,buttons,xUpper,xLower,yUpper,yLower};
		sendEvent(packet);
																		
	}

}
