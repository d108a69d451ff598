/*
 * Wraps the system WifiManager to turn Wi-Fi on, start a scan, read the latest results and
 * classify each network's security.
 */
package com.dalvefen.sg.partner.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi radio and scan results for the activation QR code.
 */
public class WifiAdmin {

    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        // Taken from the application context, so this object keeps no reference to the screen
        // passed in.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiOpened() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        return mWifiManager.getScanResults();
    }

    /**
     * 1 open, 2 WEP, 3 WPA/WPA2, as the Wi-Fi type spinners number them.
     */
    public int getWifiType(ScanResult result) {
        // WPA is checked first, so "[WPA2-PSK-CCMP][ESS]" gives 3, "[WEP][ESS]" gives 2 and
        // "[ESS]" gives 1.
        if (result.capabilities.contains("WPA")) {
            return 3;
        }
        return result.capabilities.contains("WEP") ? 2 : 1;
    }
}
