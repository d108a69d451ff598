/*
 * Emulates a mouse whose input arrives as broadcasts carrying the x_pos, y_pos and btn1_state
 * extras. Each broadcast becomes one report tagged with report id 02. That report is a five-byte
 * form with 8-bit values, or a seven-byte form with 16-bit values once setFlags has set
 * MODE_FLAG_MOUSE_2BYTE. The buttons byte persists between reports, so every button bit except bit
 * 0 keeps its value.
 */
package com.dalvefen.sg.common.CommServices.hid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Mouse extends HID_Device {

	
	private static byte BTN1_MASK =   0x01;
	private static byte BTN2_MASK =   0x02;
	private static byte BTN3_MASK =   0x04;
	private static byte TOP_BYTE1 = (byte) 0xA1;
	private static byte TOP_BYTE2 = 0x02;
	private static byte SET_FLAGS_BYTE = (byte)0xFF;
	
	public static byte MODE_FLAG_MOUSE_ABSOLUTE = 0x01;
	public static byte MODE_FLAG_MOUSE_2BYTE = 0x02;
	
	private final byte[] descriptor;
	
	private byte buttons;
	private int x;
	private int y;
	/**
	 * These are the mode bits from setFlags; only MODE_FLAG_MOUSE_2BYTE is tested, and it chooses
	 * the packet width.
	 */
	private byte flags = 0x00;
	
	/**
	 * These hold the raw, unclamped coordinates of the latest event, while x and y hold the
	 * clamped values.
	 */
	private int lastXCoord = 0;
	private int lastYCoord = 0;
	
	public Mouse() {
		byte[] description = new byte[52];
		description[0] = 0x05;						//usage page
		description[1] = 0x01;						//desktop 
		description[2] = 0x09;						//usage mouse
		description[3] = 0x02;
		description[4] = (byte) 0xA1;				//Collection  (Application)	
		description[5] = 0x01;
		description[6] = 0x09;						//usage pointer
		description[7] = 0x01;
		
		
		// Indices 9 and 19 are never assigned and keep Java's default of zero.
		description[8] = (byte) 0xA1;				//collection (Physical)
		
		description[10] = (byte) 0x85;				//report id
		description[11] = TOP_BYTE2;				//report id
		
		description[12] = 0x05;					//usage page
		description[13] = 0x09;
		
		description[14] = 0x19;					//usage min
		description[15] = 0x01;
		
		description[16] = 0x29;					//usage max
		description[17] = 0x03;
		
		description[18] = 0x15;					//logical min
		
		description[20] = 0x25;					//logical max
		description[21] = 0x01;
		
		description[22] = (byte) 0x95;				//report count
		description[23] = 0x03;
		
		description[24] = 0x75;					//report size
		description[25] = 0x01;
		
		description[26] = (byte) 0x81;				//input
		description[27] = 0x02;
		
		description[28] = (byte) 0x95;				//report count
		description[29] = 0x01;
		
		description[30] = 0x75;					//report size
		description[31] = 0x05;
		
		description[32] = (byte) 0x81;				//input
		description[33] = 0x03;					//constant
		
		
		description[34] = 0x05;					//usage page
		description[35] = 0x01;
		
		description[36] = 0x09;					//usage X
		description[37] = 0x30;
		
		description[38] = 0x09;					//usage Y
		description[39] = 0x31;
		
		description[40] = 0x15;					//logical min
		description[41] = (byte) 0x81;
		
		description[42] = 0x25;					//logical max
		description[43] = 0x7F;
		
		description[44] = 0x75;					//report size
		description[45] = 0x08;
		
		description[46] = (byte) 0x95;				//report count
		description[47] = 0x02;
		
		description[48] = (byte) 0x81;				//input
		description[49] = 0x02;
		
		description[50] = (byte) 0xC0;

		description[51] = (byte) 0xC0;

		this.descriptor = description;
	}
	


	@Override
	public void setFlags(byte flags) {
		this.flags = flags;
		byte[] packet;
		// The flags packet matches the length of the motion packets in the chosen mode, with FF in
		// the buttons slot, the flags next and zeros after; setFlags(0x02) sends A1 02 FF 02 00 00
		// 00, and setFlags(0x01) sends A1 02 FF 01 00.
		if((MODE_FLAG_MOUSE_2BYTE & flags)> 0){
			packet = new byte[7];
			packet[0] = TOP_BYTE1;
			packet[1] = TOP_BYTE2;
			packet[2] = SET_FLAGS_BYTE;
			packet[3] = flags;
		}else{
			packet = new byte[5];
			packet[0] = TOP_BYTE1;
			packet[1] = TOP_BYTE2;
			packet[2] = SET_FLAGS_BYTE;
			packet[3] = flags;
		} 
		this.sendEvent(packet);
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
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.dalvefen.sg.common.mouse_event".equals(action)){
			// Missing extras default to zero movement with button 1 released.
			int xTemp = intent.getIntExtra("x_pos", 0);
			int yTemp = intent.getIntExtra("y_pos", 0);
			boolean isBtn1Pressed = intent.getBooleanExtra("btn1_state", false);
			if((this.flags& MODE_FLAG_MOUSE_2BYTE)>0)
				this.sendTwoBytePacket(xTemp, yTemp, isBtn1Pressed);
			else
				this.sendOneBytePacket(xTemp, yTemp, isBtn1Pressed);
		}
	}
	
	
	
	private void sendOneBytePacket(int xTemp, int yTemp, boolean isBtn1Pressed){
		int nX = xTemp;
		int nY = yTemp;
		// The value is clamped to the signed byte range before the cast, so 300 becomes 127 (0x7F)
		// and -200 becomes -128 (0x80) instead of wrapping.
		if(nX < -0x80)nX = -0x80;
		else if( nX > 0x7F)nX = 0x7F;
		
		if(nY < -0x80)nY = -0x80;
		else if( nY > 0x7F)nY = 0x7F;
		
		// Only button 1 changes: a press sets bit 0, and a release XORs with the masked bit, which
		// clears bit 0 and leaves the other bits alone, so 0x05 becomes 0x04.
		if(isBtn1Pressed)
			this.buttons |= BTN1_MASK;
		else
			this.buttons ^= (this.buttons& BTN1_MASK);
		this.x = nX;
		this.y = nY;
		this.lastXCoord = xTemp;
		this.lastYCoord = yTemp;
		
		int index = 0;
		// The packet is A1, report id 02, buttons, x, y.
		byte[] packet = new byte[5];
		packet[index++] = TOP_BYTE1;
		packet[index++] = TOP_BYTE2;
		packet[index++] = this.buttons;
		packet[index++] = (byte)this.x;
		packet[index++] = (byte)this.y;
		
		this.sendEvent(packet);
	}
	
	
	
	private void sendTwoBytePacket(int xTemp, int yTemp, boolean isBtn1Pressed){
		int nX = xTemp;
		int nY = yTemp;
		// The value is clamped to the signed 16-bit range, -32768 to 32767.
		if(nX < -0x8000)nX = -0x8000;
		else if( nX > 0x7FFF)nX = 0x7FFF;
		
		if(nY < -0x8000)nY = -0x8000;
		else if( nY > 0x7FFF)nY = 0x7FFF;
		
		if(isBtn1Pressed)
			this.buttons |= BTN1_MASK;
		else
			this.buttons ^= (this.buttons& BTN1_MASK);
		
		this.x = nX;
		this.y = nY;
		this.lastXCoord = xTemp;
		this.lastYCoord = yTemp;
		
		int index = 0;
		byte[] packet = new byte[7];
		packet[index++] = TOP_BYTE1;
		packet[index++] = TOP_BYTE2;
		packet[index++] = this.buttons;
		// Each axis is written high byte first: x = 300 (0x012C) gives 01 2C, and x = -2 gives FF
		// FE.
		packet[index++] = (byte)(this.x>>8);
		packet[index++] = (byte)(this.x);
		packet[index++] = (byte)(this.y>>8);
		packet[index++] = (byte)(this.y);
		
		this.sendEvent(packet);
	}


}
