/*
 * Mutable record of a device's ID, address, name, RAM size, formatted date and time, and Wi-Fi
 * SSID and BSSID, all kept as strings. Each setter stores its argument and then writes a debug
 * line through Logger, tagged "DeviceInfo", with the new value, so every assignment shows in the
 * log. Getters return the stored value, which is null until its setter runs.
 */
package com.dalvefen.sg.shared.models;

import com.dalvefen.sg.shared.utilities.Logger;

public class DeviceInfo {

	private String uniqueID;
	private String address;
	private String name;
	private String ramSize;
	private String formattedDate;
	private String formattedTime;
	private String wifiNetworkSSID;
	private String wifiNetworkBSSID;

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String deviceUniqueID) {
		this.uniqueID = deviceUniqueID;
		// The value is logged after assignment, so a null argument logs as "null" rather than
		// failing.
		Logger.d("DeviceInfo", "setUniqueID: uniqueId = " + uniqueID);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
		Logger.d("DeviceInfo", "setAddress: address = " + address);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// this.name equals the parameter at this point, so the log shows the value just passed.
		Logger.d("DeviceInfo", "setName: name = " + this.name);
	}

	public String getRamSize() {
		return ramSize;
	}

	public void setRamSize(String deviceRamSize) {
		this.ramSize = deviceRamSize;
		Logger.d("DeviceInfo", "setRamSize: ramSize = " + ramSize);
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
		Logger.d("DeviceInfo", "setFormattedDate: formattedDate = "
				+ formattedDate);
	}

	public String getFormattedTime() {
		return formattedTime;
	}

	public void setFormattedTime(String formattedTime) {
		this.formattedTime = formattedTime;
		Logger.d("DeviceInfo", "setFormattedTime: formattedTime = "
				+ formattedTime);
	}

	public String getWifiNetworkSSID() {
		return wifiNetworkSSID;
	}

	public void setWifiNetworkSSID(String wifiNetworkSSID) {
		this.wifiNetworkSSID = wifiNetworkSSID;
		Logger.d("DeviceInfo", "setWifiNetworkSSID: wifiNetworkSSID = "
				+ wifiNetworkSSID);
	}

	public String getWifiNetworkBSSID() {
		return wifiNetworkBSSID;
	}

	public void setWifiNetworkBSSID(String wifiNetworkBSSID) {
		this.wifiNetworkBSSID = wifiNetworkBSSID;
		Logger.d("DeviceInfo", "setWifiNetworkBSSID: wifiNetworkBSSID = "
				+ wifiNetworkBSSID);
	}
}
