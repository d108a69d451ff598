/*
 * Receives a text message and its data bundle from the sender's device address.
 */
package com.dalvefen.sg.common;

import android.os.Bundle;

public interface IMessageHandler {
    public void onReceivedMessage(String deviceAddress, String messageString, Bundle dataBundle);
}
