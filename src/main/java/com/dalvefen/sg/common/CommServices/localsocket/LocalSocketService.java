/*
 * Keeps one client connection to a local socket in the abstract namespace named by SOCKET_ADDRESS,
 * fitted into the CommService lifecycle, and asks for a connection as soon as it is built.
 * onConnect hands the socket from getDevice to a ConnectThread, which blocks in connect off the
 * main thread and then passes the socket to setConnectedDevice. That method posts to the main
 * thread, stores the socket in localSock and gives its streams to the base class. onStart and
 * onDisconnected cancel any pending ConnectThread, and onDisconnected also closes the socket and
 * streams and clears the fields, so a later connect starts with a new socket.
 */
package com.dalvefen.sg.common.CommServices.localsocket;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.ServiceThread;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local communication service to enable communication from remote sdk to Remote Management server agent.
 *
 */
public class LocalSocketService extends CommService<LocalSocket> {
    private static final String TAG = "Local_Socket_SDK_Remote";

    private static final String NAME_CHAT = "Chat";

    private static final String UUID_CHAT = "";

    private LocalSocket localSock;

    /**
     * Public and not final: it is read each time a ConnectThread runs and by getAddress, so
     * changing it before a connect changes the name that is connected to.
     */
    public static String SOCKET_ADDRESS = "com.dalvefen.remotemanagementserver.socket";

    private InputStream in;
    private OutputStream out;

    public LocalSocketService(Context context, Handler handler) {
        super(context, handler, UUID_CHAT, NAME_CHAT, false);
        this.connect(SOCKET_ADDRESS);
    }

    @Override
    public final String getName() {
        return NAME_CHAT;
    }

    @Override
    public final String getAddress() {
        return LocalSocketService.SOCKET_ADDRESS;
    }

    /**
     * The address argument is ignored: while a socket is held it is reused, otherwise a fresh
     * unconnected LocalSocket is returned for ConnectThread to connect.
     */
    @Override
    protected LocalSocket getDevice(String address) {
        if (localSock != null) {
            return localSock;
        } else {
            return new LocalSocket();
        }
    }

    @Override
    protected void onStart() {
        if (connectThread != null) {
            connectThread.cancel();
        }
        connectThread = null;
    }

    private ConnectThread connectThread;

    @Override
    public boolean isConnected() {
        return localSock != null && localSock.isConnected();
    }

    @Override
    protected void onConnect(LocalSocket device) {
        // Returns early when already connected so a live socket is not replaced; otherwise the
        // earlier thread is cancelled before the new one starts, so only the newest ConnectThread
        // is left running.
        if (localSock != null && localSock.isConnected()) return;

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
        }

        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    @Override
    protected void onConnected(InputStream inputStream, OutputStream outputStream) {
        in = inputStream;
        out = outputStream;
    }

    @Override
    protected void onDisconnected() {
        if (connectThread != null) {
            connectThread.cancel();
        }
        connectThread = null;

        // Shuts down both directions before close; each IOException is swallowed so the streams
        // below are still closed and every field is still cleared, which leaves isConnected false.
        if (localSock != null) {
            try {
                localSock.shutdownInput();
                localSock.shutdownOutput();
                localSock.close();
            } catch (IOException e) {
                // Ignored, unable to close cleanup any further.
            }
        }
        localSock = null;

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // Ignored, unable to close cleanup any further.
            }
        }
        in = null;

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // Ignored, unable to close cleanup any further.
            }
        }
        out = null;
    }


    /**
     * Called from ConnectThread's worker thread; the work is posted with runOnMainThread, so
     * localSock is assigned and the streams are fetched on the main thread. If getting a stream
     * fails, the error is only logged and the base class gets no streams.
     */
    protected synchronized void setConnectedDevice(final LocalSocket socket) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                localSock = socket;
                try {
                    InputStream inputStream = localSock.getInputStream();
                    OutputStream outputStream = localSock.getOutputStream();
                    // The qualified call picks the inherited two-stream overload rather than
                    // recursing into this one-argument method.
                    LocalSocketService.this.setConnectedDevice(inputStream, outputStream);

                } catch (IOException e) {
                    Logger.e(TAG,"Error getting streams from local socket.",e);
                }
            }
        });

    }


    private class ConnectThread extends ServiceThread {
        final LocalSocket socket;
        boolean canceled = false;

        public ConnectThread(LocalSocket device) {
            socket = device;
        }

        @Override
        protected void onExecute() {
            try {
                if(canceled) return;
                // Skips the connect if localSock is already connected by the time the thread runs,
                // so no second socket is opened.
                if (localSock == null || !localSock.isConnected()) {
                    LocalSocketAddress localAddress = new LocalSocketAddress(SOCKET_ADDRESS, LocalSocketAddress.Namespace.ABSTRACT);
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket.connect(localAddress);

                    setConnectedDevice(socket);
                }
            } catch (IOException e) {
                Logger.e(TAG,"Error connecting local socket.",e);
                // onCancel closes the socket, which can make a blocking connect throw; checking
                // canceled keeps such a deliberate cancel from being reported through
                // connectionFailed.
                if(!canceled)
                    connectionFailed();
            }
        }

        @Override
        protected void onHandleMessage(Message msg) {
        }

        @Override
        protected void onCancel() {
            canceled = true;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    //Ignored exception.
                }
            }
            this.interrupt();
        }
    }
}
