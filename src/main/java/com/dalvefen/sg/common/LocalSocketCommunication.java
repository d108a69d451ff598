/*
 * Drives a connection to a local socket service and turns the service's handler messages into
 * state changes, incoming-message callbacks and automatic reconnection. The constructor builds a
 * Handler on the calling thread's Looper and hands it to LocalSocketService, which reports state,
 * reads, the peer address and failures back through it. The attemptingConnection flag and the
 * connectionAttempts counter are shared by that handler and the public methods. While an attempt
 * is under way, a DISCONNECTED report is shown as CONNECTING, and a failed connect is retried once
 * before giving up.
 */
package com.dalvefen.sg.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.CommServices.localsocket.LocalSocketService;
import com.dalvefen.sg.shared.utilities.Logger;

public class LocalSocketCommunication extends Communication {
    private static final String TAG = "CommonSDK_Local_Socket_Remote";

    /**
     * With the post-increment check in the handler, the first failure (0 < 1) retries and the
     * second (1 < 1) gives up, allowing one retry.
     */
    private static final int MAX_ATTEMPTS = 1;

    public LocalSocketCommunication(Context context) {
        super(context);

        broadcastEvents = true;

        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // that thread needs a Looper, and every callback below runs on it.
        Handler commServiceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (Enums.MessageType.parse(msg.what)) {
                    case MESSAGE_STATE_CHANGE:
                        if (msg.arg1 == Enums.CommunicationState.DISCONNECTED.getValue()) {
                            // During a connect or retry, the service's DISCONNECTED report is
                            // shown as CONNECTING so that listeners do not see a drop between
                            // attempts.
                            if (attemptingConnection) {
                                changeState(Enums.CommunicationState.CONNECTING);
                            } else {
                                connectionAttempts = 0;
                                changeState(Enums.CommunicationState.DISCONNECTED);
                            }
                        } else if (msg.arg1 == Enums.CommunicationState.CONNECTING.getValue()) {
                            attemptingConnection = true;
                            changeState(Enums.CommunicationState.CONNECTING);
                        } else if (msg.arg1 == Enums.CommunicationState.CONNECTED.getValue()) {
                            attemptingConnection = false;
                            connectionAttempts = 0;
                            changeState(Enums.CommunicationState.CONNECTED);
                        } else if (msg.arg1 == Enums.CommunicationState.LISTENING.getValue()) {
                            attemptingConnection = true;
                            changeState(Enums.CommunicationState.LISTENING);
                        }
                        break;
                    case MESSAGE_READ:
                        String readMessageString = (String) msg.obj;
                        if (readMessageString != null) {
                            // Messages are reported with the address learned from
                            // MESSAGE_DEVICE_NAME, which stays null until that message arrives.
                            onReceivedMessage(localAddress, readMessageString, msg.getData());
                        }
                        break;
                    case MESSAGE_DEVICE_NAME:
                        localAddress = msg.getData().getString("device_address");
                        break;
                    case MESSAGE_UNABLE_TO_CONNECT:
                        Logger.d(TAG, "CONNECTION FAIL");
                        if (connectionAttempts++ < MAX_ATTEMPTS) {
                            Logger.d(TAG, "retrying " + connectionAttempts);

                            attemptingConnection = true;
                            reconnect(false);
                        } else {
                            Logger.d(TAG, "giving up");

                            attemptingConnection = false;
                            connectionAttempts = 0;
                            changeState(Enums.CommunicationState.DISCONNECTED);
                        }
                        break;
                    case MESSAGE_CONNECTION_LOST:
                        Logger.d(TAG, "CONNECTION LOST");
                        // Reports the drop first, then resets the counter so that the automatic
                        // reconnect gets the full retry allowance.
                        changeState(Enums.CommunicationState.DISCONNECTED);

                        attemptingConnection = true;
                        connectionAttempts = 0;
                        // try to autoreconnect
                        reconnect(false);
                        break;
                }
            }
        };
        // This assignment survives the field initializers declared below, because Java runs
        // instance initializers before the rest of the constructor body, wherever they appear.
        chatService = new LocalSocketService(context, commServiceHandler);
    }

    private String localAddress = null;
    private CommService chatService = null;
    private int connectionAttempts = 0;
    private boolean attemptingConnection = false;

    @Override
    public String getDeviceAddress() {
        return localAddress;
    }

    @Override
    public boolean isActive() {
        return mState == Enums.CommunicationState.CONNECTED;
    }

    @Override
    public void start() {
        // connect after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectDevice(LocalSocketService.SOCKET_ADDRESS);
            }
        }, 200);
    }


    @Override
    public void stop() {
        Logger.d(TAG, "stop");
        disconnectDevice();
    }

    @Override
    public void disconnectDevice() {
        Logger.d(TAG, "disconnectDevice");
        // Cleared before the service is stopped, so a DISCONNECTED report arriving afterwards is
        // passed on as DISCONNECTED rather than CONNECTING.
        attemptingConnection = false;
        changeState(Enums.CommunicationState.CLOSING);
        chatService.stop();
    }

    @Override
    public void connectDevice(String address)
    {
        // Skips the call when the service already reports a connection, so repeated connects do
        // nothing.
        if (!chatService.isConnected()) {
            Logger.d(TAG, "LocalSocket Connecting to device at " + address);
            chatService.connect(address);
        }
    }


    @Override
    public boolean sendMessage(String message) {
        if (!chatService.isConnected()) {
            Logger.e(TAG, "Message could not be sent. Not connected.");
            return false;
        }
        // An empty message is skipped but still returns true, so false means only "not connected".
        // getBytes() uses the platform default charset.
        if (message.length() > 0) {
            byte[] send = message.getBytes();
            chatService.write(send, send.length);
        } else {
            Logger.e(TAG, "Message not sent. Size 0.");
        }
        return true;
    }

    @Override
    public boolean sendFileData(byte[] fileData,
                                String destinationFileName,
                                boolean useSDCard,
                                String handleMessage) {
        Logger.e(TAG, "Sending file not supported");
        return false;
    }

    @Override
    public boolean sendFile(String filePath,
                            String destinationFileName,
                            boolean useSDCard,
                            String handleMessage) {
        Logger.e(TAG, "Sending file not supported");
        return false;
    }

    @Override
    public boolean reconnect(boolean forceReconnect) {
        if (mState == Enums.CommunicationState.CONNECTED) {
            if (!forceReconnect) {
                //already connected and we don't want to forcibly disconnect
                Logger.d(TAG, "Not reconnecting. Already connected.");
                return true;
            } else {
                //reconnect by disconnecting first then connecting
                disconnectDevice();
            }
        }
        // Reconnects to the address learned from MESSAGE_DEVICE_NAME, not the SOCKET_ADDRESS used
        // by start(). The result is true on every path.
        connectDevice(localAddress);
        return true;
    }

    @Override
    protected void changeState(Enums.CommunicationState state) {
        Enums.CommunicationState oldState = mState;

        // Keeps the state CONNECTED when a new connect attempt starts and only broadcasts
        // EVENT_CONNECTING, so isActive() stays true.
        if (state == Enums.CommunicationState.CONNECTING &&
                (oldState == Enums.CommunicationState.CONNECTED)) {
            //don't change to connecting on another connect attempt if already connected
            //call the immediate broadcast
            sendEventBroadcast(Enums.CommunicationEvent.EVENT_CONNECTING);
        } else {
            super.changeState(state);
        }
    }
}
