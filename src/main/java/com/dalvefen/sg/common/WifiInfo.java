/*
 * Pairs the current network's BSSID with a list of scan results. The constructor keeps the given
 * list itself rather than a copy, so later changes the caller makes to that list show through
 * getScanResults().
 */
package com.dalvefen.sg.common;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public class WifiInfo {

    private final String currentWifiNetworkBSSID;
    private ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>();

    public WifiInfo(String currentWifiNetworkBSSID, ArrayList<ScanResult> scanResults) {
        this.currentWifiNetworkBSSID = currentWifiNetworkBSSID;
        this.scanResults = scanResults;
    }

    public ArrayList<ScanResult> getScanResults() {
        return scanResults;
    }

    public String getCurrentWifiNetworkBSSID() {
        return currentWifiNetworkBSSID;
    }

}
