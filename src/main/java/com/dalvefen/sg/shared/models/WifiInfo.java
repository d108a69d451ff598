/*
 * Pairs the current Wi-Fi BSSID with a list of ScanResult objects. The constructor keeps the list
 * reference it is given, so a null argument makes getScanResults return null, and later changes to
 * the caller's list show up here.
 */
package com.dalvefen.sg.shared.models;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public class WifiInfo {
    private final String currentWifiNetworkBSSID;
    private ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();

    public WifiInfo(String currentWifiNetworkBSSID, ArrayList<ScanResult> scanResults) {
        super();
        this.currentWifiNetworkBSSID = currentWifiNetworkBSSID;
        this.scanResults = scanResults;
    }

    public ArrayList<ScanResult> getScanResults() {
        return scanResults;
    }

    public String getCurrentWifiNetworkBSSID() {
        return this.currentWifiNetworkBSSID;
    }
}
