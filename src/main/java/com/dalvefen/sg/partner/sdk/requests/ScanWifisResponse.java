package com.dalvefen.sg.partner.sdk.requests;

import com.google.gson.Gson;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.WifiInfo;

public class ScanWifisResponse extends ApiResponse {

    /** Wifi info to use when setting, editing, and deleting wifi. */
    private WifiInfo wifiInfo;

    /**
     * @param requestId
     * @param responseCode
     */
    public ScanWifisResponse(String requestId, int responseCode) {
        super(requestId, responseCode);
    }

    /**
     * Parses the wifi info from JSON unless the command is unsupported (-3); sets -101 on failure.
     *
     * @param message
     */
    @Override
    public void parseResponse(String message) {
        // On -3, wifiInfo stays null and the code is left unchanged, so check the code before
        // calling getWifiInfo.
        if (responseCode != EBUSY) {
            try {
                Gson gson = new Gson();
                wifiInfo = gson.fromJson(message, WifiInfo.class);
            } catch (Exception ex) {
                // Only a thrown decode error sets -101. Null or empty text leaves wifiInfo null
                // without changing the code.
                responseCode = PARSING_ERROR;
            }
        }
    }

    /**
     * Gets the Wifi info to use for setting, editing, and deleting wifi.
     *
     * @return
     */
    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

}
