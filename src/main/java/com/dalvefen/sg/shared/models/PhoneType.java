package com.dalvefen.sg.shared.models;

import java.io.Serializable;
import java.util.Arrays;

public class PhoneType implements Serializable {

	private int type;
	private String phoneNamber;
	private String typeName;
	/**
	 * Must stay sorted for binarySearch, and both lookups sort it first. A label's index follows
	 * this sorted order.
	 */
	private static int[] myType = { 1, 2, 3, 12 };

	/**
	 * Default type 2 sits at index 1, so the label starts as the second one.
	 */
	public PhoneType() {
		this.type = 2;
		setTypeName(this.type);
	}

	/**
	 * True only for 1, 2, 3 and 12.
	 */
	public static boolean isType(int _type) {
		Arrays.sort(myType);
		int result = Arrays.binarySearch(myType, _type);

		if (result >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the typeName
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @param _type
	 *            the typeName to set
	 */
	public void setTypeName(String _type) {
		this.typeName = _type;
	}

	// The name is chosen by the position of the type in myType, not by its value
	public void setTypeName(int _type) {
		Arrays.sort(myType);
		int result = Arrays.binarySearch(myType, _type);
		switch (result) {
		case 0:
			this.typeName = "家庭电话";
			break;
		case 1:// 手机
			this.typeName = "手机号";
			break;
		case 2:// 单位电话
			this.typeName = "单位号码";
			break;
		case 3:
			this.typeName = "总机";
			break;
		// Types not in myType get an empty label.
		default:
			this.typeName = "";
			break;
		}
	}

	/**
	 * @return the phoneNamber
	 */
	public String getPhoneNamber() {
		return phoneNamber;
	}

	/**
	 * @param phoneNamber
	 *            the phoneNamber to set
	 */
	public void setPhoneNamber(String phoneNamber) {
		this.phoneNamber = phoneNamber;
	}
}
