/*
 * Holds byte values for building USB HID report descriptors and key reports, and a table from
 * Android key codes to USB key codes. Keyboard and Mouse build their descriptors from the item
 * constants, each item written as a prefix byte followed by its data byte. Keyboard indexes the
 * table, which has 101 entries (0 to 100), with a key event's code. For example, Android code 29
 * reads entry 29, KEY_A, giving 0x04; entries holding 0 have no mapping.
 */
package com.dalvefen.sg.common.CommServices.bluetooth.hid;

@Deprecated
public class HID {

	/**
	 * Constants for USB HID formatting
	 */
	public static final byte INPUT = (byte) 0x81;
	/**
	 * Used as data, not as a prefix: Mouse writes it after COLLECTION as the collection type and
	 * after LOGICAL_MIN as a zero minimum.
	 */
	public static final byte PHYSICAL = 0;
	/**
	 * USAGE and BUTTON share the value 0x09, so a byte's meaning depends on whether it sits in a
	 * prefix slot or a data slot of the descriptor.
	 */
	public static final byte USAGE = 0x09;
	public static final byte USAGE_PAGE = 0x05;
	public static final byte KEYBOARD = 0x06;
	/**
	 * Values above 0x7F need the cast because Java bytes are signed; 0x95 is stored as -107 but is
	 * sent as the same bit pattern.
	 */
	public static final byte REPORT_COUNT = (byte) 0x95;
	public static final byte REPORT_SIZE = 0x75;
	public static final byte MOUSE = 0x02;
	public static final byte POINTER = 0x01;
	public static final byte X = 0x30;
	public static final byte Y = 0x31;
	public static final byte LOGICAL_MIN = 0x15;
	public static final byte OUTPUT = (byte) 0x91;
	/**
	 * These four are data bytes for INPUT or OUTPUT. Bit 0 marks a constant and bit 1 a variable,
	 * so 2 is variable data and 3 is variable padding.
	 */
	public static final byte DATA_ARRAY = 0;
	public static final byte DATA_VARIABLE_ABSOLUTE = 2;
	public static final byte CONSTANT = 1;
	public static final byte CONSTANT_VARIABLE_ABSOLUTE = 3;
	public static final byte USAGE_MIN = 0x19;
	public static final byte USAGE_MAX = 0x29;
	public static final byte LOGICAL_MAX = 0x25;
	public static final byte BUTTON = 0x09;
	public static final byte BUTTON_1 = 1;
	public static final byte BUTTON_2 = 2;
	public static final byte BUTTON_3 = 3;
	public static final byte GENERIC_DESKTOP = 0x01;
	public static final byte LED = 0x08;
	/**
	 * Each COLLECTION needs a matching END_COLLECTION; Mouse opens two collections and closes both
	 * at its end.
	 */
	public static final byte COLLECTION = (byte) 0xA1;
	public static final byte END_COLLECTION = (byte) 0xC0;
	public static final byte APPLICATION = 0x01;
	/**
	 * REPORT_ID is followed by the id byte. Keyboard uses 1 and Mouse uses 2, and each sends that
	 * same id as the second byte of every packet.
	 */
	public static final byte REPORT_ID = (byte) 0x85;

	/**
	 * USB Codes for various keys on keyboard
	 * 
	 */
	public static final byte KEY_CODES = 0x07;
	/**
	 * A key slot holding 0 means no key. Keyboard fills unused slots of its report with 0.
	 */
	public static final byte KEY_RESERVED = 0x00;
	/**
	 * Letter codes run without gaps from 0x04 to 0x1d, so KEY_A + n is the nth letter after A.
	 */
	public static final byte KEY_A = 0x04;
	public static final byte KEY_B = 0x05;
	public static final byte KEY_C = 0x06;
	public static final byte KEY_D = 0x07;
	public static final byte KEY_E = 0x08;
	public static final byte KEY_F = 0x09;
	public static final byte KEY_G = 0x0a;
	public static final byte KEY_H = 0x0b;
	public static final byte KEY_I = 0x0c;
	public static final byte KEY_J = 0x0d;
	public static final byte KEY_K = 0x0e;
	public static final byte KEY_L = 0x0f;
	public static final byte KEY_M = 0x10;
	public static final byte KEY_N = 0x11;
	public static final byte KEY_O = 0x12;
	public static final byte KEY_P = 0x13;
	public static final byte KEY_Q = 0x14;
	public static final byte KEY_R = 0x15;
	public static final byte KEY_S = 0x16;
	public static final byte KEY_T = 0x17;
	public static final byte KEY_U = 0x18;
	public static final byte KEY_V = 0x19;
	public static final byte KEY_W = 0x1a;
	public static final byte KEY_X = 0x1b;
	public static final byte KEY_Y = 0x1c;
	public static final byte KEY_Z = 0x1d;
	/**
	 * The zero key comes after nine here, at 0x27, while the Android codes run 0 to 9 from 7 to
	 * 16. The table maps each digit across individually.
	 */
	public static final byte KEY_1_EXCL = 0x1e;
	public static final byte KEY_2_AT = 0x1f;
	public static final byte KEY_3_POUND = 0x20;
	public static final byte KEY_4_DOLLAR = 0x21;
	public static final byte KEY_5_PERC = 0x22;
	public static final byte KEY_6_CARROT = 0x23;
	public static final byte KEY_7_AMP = 0x24;
	public static final byte KEY_8_STAR = 0x25;
	public static final byte KEY_9_OPEN_PERC = 0x26;
	public static final byte KEY_0_CLOSE_PERC = 0x27;
	public static final byte KEY_RETURN_ENTER = 0x28;
	public static final byte KEY_ESCAPE = 0x29;
	public static final byte KEY_DELETE = 0x2a;
	public static final byte KEY_TAB = 0x2b;
	public static final byte KEY_SPACE = 0x2c;
	public static final byte KEY_HYPH_UNDER = 0x2d;
	public static final byte KEY_EQUAL_PLUS = 0x2e;
	public static final byte KEY_OPEN_BRACK = 0x2f;
	public static final byte KEY_CLOSE_BRACK = 0x30;
	public static final byte KEY_BACKSLASH = 0x31;
	public static final byte KEY_NON_US_POUND = 0x32;
	public static final byte KEY_SEMI_COLON = 0x33;
	public static final byte KEY_APOSTROPHE_QUOTE = 0x34;
	public static final byte KEY_COMMA_LEFT_ARROW = 0x36;
	public static final byte KEY_PERIOD_RIGHT_ARROW = 0x37;
	public static final byte KEY_SLASH_QUESTION = 0x38;
	public static final byte KEY_F1 = 0x3a;
	public static final byte KEY_HOME = 0x4a;
	public static final byte KEY_INSERT = 0x49;
	/**
	 * The table maps Android codes 19 to 22 (up, down, left, right) onto these four codes in that
	 * order.
	 */
	public static final byte KEY_RIGHT_ARROW = 0x4f;
	public static final byte KEY_LEFT_ARROW = 0x50;
	public static final byte KEY_DOWN_ARROW = 0x51;
	public static final byte KEY_UP_ARROW = 0x52;
	public static final byte KEY_COMPOSE = 0x65;

	/** Alt, Shift, Ctrl, and gui(command, HP) modifiers **/
	public static final byte KEY_CTRL_LEFT = (byte) 0xE0;
	/**
	 * The Keyboard descriptor maps usages 224 to 231 (0xE0 to 0xE7) onto the eight bits of the
	 * modifier byte, where bit n stands for 0xE0 + n. The table also places the alt and shift
	 * codes into key slots.
	 */
	public static final byte KEY_SHIFT_LEFT = (byte) 0xE1;
	public static final byte KEY_ALT_LEFT = (byte) 0xE2;
	public static final byte KEY_GUI_LEFT = (byte) 0xE3;
	public static final byte KEY_CTRL_RIGHT = (byte) 0xE4;
	public static final byte KEY_SHIFT_RIGHT = (byte) 0xE5;
	public static final byte KEY_ALT_RIGHT = (byte) 0xE6;
	public static final byte KEY_GUI_RIGHT = (byte) 0xE7;

	/**
	 * Keys used for Android devices.
	 */
	public static final byte KEY_MENU = (byte) 0x76;
	/**
	 * These share values with KEY_HOME, KEY_ESCAPE and KEY_MENU. The table uses ANDROID_HOME for
	 * index 3 and ANDROID_BACK for index 4.
	 */
	public static final byte ANDROID_HOME = (byte) 0x4A;
	public static final byte ANDROID_BACK = (byte) 0x29;
	public static final byte ANDROID_MENU = (byte) 0x76;

	/**
	 * The HID_Client constructor without a UUID argument passes this as its service UUID. The
	 * field is not final, so it can be reassigned before that constructor runs.
	 */
	public static String HID_UUID = "596BDABC-C867-4F69-BC73-0729011FAB1B";
	public static String TEST_UUID = "d2fde523-e8b9-4604-9fac-f9346728b9c5";

	/**
	 * Connect android keycodes (array index) to USB keycodes here
	 * 
	 */
	public static final byte[] HID_CODES = new byte[] {
			0, // 0
			0, // 1
			0, // 2
			ANDROID_HOME, // 3
			ANDROID_BACK, // 4
			0, // 5
			0, // 6
			KEY_0_CLOSE_PERC, // 7
			KEY_1_EXCL, // 8
			KEY_2_AT, // 9
			KEY_3_POUND, // 10
			KEY_4_DOLLAR, // 11
			KEY_5_PERC, // 12
			KEY_6_CARROT, // 13
			KEY_7_AMP, // 14
			KEY_8_STAR, // 15
			KEY_9_OPEN_PERC, // 16
			0, // 17
			0, // 18
			KEY_UP_ARROW, // 19
			KEY_DOWN_ARROW, // 20
			KEY_LEFT_ARROW, // 21
			KEY_RIGHT_ARROW, // 22
			0, // 23
			0, // 24
			0, // 25
			0, // 26
			0, // 27
			0, // 28
			KEY_A, // 29
			KEY_B, // 30
			KEY_C, // 31
			KEY_D, // 32
			KEY_E, // 33
			KEY_F, // 34
			KEY_G, // 35
			KEY_H, // 36
			KEY_I, // 37
			KEY_J, // 38
			KEY_K, // 39
			KEY_L, // 40
			KEY_M, // 41
			KEY_N, // 42
			KEY_O, // 43
			KEY_P, // 44
			KEY_Q, // 45
			KEY_R, // 46
			KEY_S, // 47
			KEY_T, // 48
			KEY_U, // 49
			KEY_V, // 50
			KEY_W, // 51
			KEY_X, // 52
			KEY_Y, // 53
			KEY_Z, // 54
			KEY_COMMA_LEFT_ARROW, // 55
			KEY_PERIOD_RIGHT_ARROW, // 56
			KEY_ALT_LEFT, // 57
			KEY_ALT_RIGHT, // 58
			KEY_SHIFT_LEFT, // 59
			KEY_SHIFT_RIGHT, // 60
			KEY_TAB, // 61
			KEY_SPACE, // 62
			0, // 63
			0, // 64
			0, // 65
			KEY_RETURN_ENTER, // 66
			KEY_DELETE, // 67
			0, // 68
			0, // 69
			KEY_EQUAL_PLUS, // 70
			KEY_OPEN_BRACK, // 71
			0, // 72
			KEY_BACKSLASH, // 73
			KEY_SEMI_COLON, // 74
			KEY_APOSTROPHE_QUOTE, // 75
			KEY_SLASH_QUESTION, // 76
			KEY_2_AT, // 77
			0, // 78
			0, // 79
			0, // 80
			0, // 81
			KEY_MENU, // 82
			0, 0, 0, 0, 0, 0, 0, 0, 0, // 83-91
			0, 0, 0, 0, 0, 0, 0, 0, 0 // 92-100
	};

}
