/*
 * Holds a device's identity, memory size, date and time strings, Wi-Fi network identifiers and
 * display size as a Serializable value object with plain getters and setters. Each String setter
 * stores its value and then writes the stored value to the debug log under the tag "DeviceInfo",
 * while the two display-size setters store without logging. No field is validated or defaulted, so
 * a getter returns null, or 0 for the floats, until its setter runs. No serialVersionUID is
 * declared, so the JVM derives one from the class shape, and adding or removing a field changes
 * it.
 */
package com.dalvefen.sg.common;

import com.dalvefen.sg.shared.utilities.Logger;

import java.io.Serializable;

//This class is just a simple class for keeping our device info
public class DeviceInfo implements Serializable {
    private String uniqueID;
    private String address;
    private String name;
    private String ramSize;
    private String formattedDate;
    private String formattedTime;
    private String wifiNetworkSSID;
    private String wifiNetworkBSSID;
    /**
     * The display dimensions are floats rather than Strings, and they are the only fields whose
     * setters do not log.
     */
    private float displayHeight;
    private float displayWidth;

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
        // Logs the field after assignment rather than the parameter, so the log line shows what
        // the getter now returns.
        Logger.d("DeviceInfo", "setUniqueID: uniqueId = " + this.uniqueID);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        Logger.d("DeviceInfo", "setAddress: address = " + this.address);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        Logger.d("DeviceInfo", "setName: name = " + this.name);
    }

    public String getRamSize() {
        return ramSize;
    }

    public void setRamSize(String ramSize) {
        this.ramSize = ramSize;
        Logger.d("DeviceInfo", "setRamSize: ramSize = " + this.ramSize);
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
        Logger.d("DeviceInfo", "setFormattedDate: formattedDate = " + this.formattedDate);
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public void setFormattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
        Logger.d("DeviceInfo", "setFormattedTime: formattedTime = " + this.formattedTime);
    }

    public String getWifiNetworkSSID() {
        return wifiNetworkSSID;
    }

    public void setWifiNetworkSSID(String wifiNetworkSSID) {
        this.wifiNetworkSSID = wifiNetworkSSID;
        Logger.d("DeviceInfo", "setWifiNetworkSSID: wifiNetworkSSID = " + this.wifiNetworkSSID);
    }

    public String getWifiNetworkBSSID() {
        return wifiNetworkBSSID;
    }

    public void setWifiNetworkBSSID(String wifiNetworkBSSID) {
        this.wifiNetworkBSSID = wifiNetworkBSSID;
        Logger.d("DeviceInfo", "setWifiNetworkBSSID: wifiNetworkBSSID = " + this.wifiNetworkBSSID);
    }

    public float getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(float displayHeight) {
        this.displayHeight = displayHeight;
    }

    public float getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(float displayWidth) {
        this.displayWidth = displayWidth;
    }
}
