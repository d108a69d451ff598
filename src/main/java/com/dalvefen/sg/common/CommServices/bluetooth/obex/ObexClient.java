package com.dalvefen.sg.common.CommServices.bluetooth.obex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dalvefen.sg.common.CommServices.DataReader;
import com.dalvefen.sg.common.CommServices.bluetooth.BluetoothClient;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.Watchdog;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for OBEX clients over Bluetooth. Sends OBEX requests to the server and hands the
 * responses to {@link #onResponse(Headerset, Headerset)} on the main thread.
 */
@Deprecated
public abstract class ObexClient extends BluetoothClient
{
    /**
     * The key used in a bundle sent with callbacks for client request events.
     */
    public static final String MSG_DATA_NAME_STRING = "requestName";

    /**
     * The uuid to use when connecting OBEX requests.
     */
    private static final String OPP_UUID = "";
    /**
     * The service name used by the OBEX server.
     */
    private static final String SERVICE_NAME = "OPP_Server";
    /**
     * The TAG to use when log messages are written to the android log.
     */
    private static final String TAG = "OBEX_Client";

    /**
     * Once an OBEX connection is established, this will be given a value to represent the connection to the OBEX server.
     */
    protected long connectionId = -2147483648L;
    /**
     * A watchdog to give the server a limited amount of time to respond before an @see onResponseTimeout is called.
     */
    private Watchdog watchdogTimer;

    private final PacketReader packetReader = new PacketReader();

    public ObexClient(final Context context, final Handler callback, final boolean secure)
    {
        super(context, callback, OPP_UUID, SERVICE_NAME, secure);
        setDataReader(packetReader);
        watchdogTimer = new Watchdog(new Runnable()
        {
            @Override
            public void run()
            {
                onResponseTimeout(packetReader.requestHeader);
            }
        }, 10000L, false);
    }

    /** Used when an OBEX connection is established to send a connect request */
    protected void sendConnectHeader()
    {
        try
        {
            Logger.d(TAG, "Sending CONNECT request");
            final Headerset connectHeader = new Headerset((byte) -128);
            setConnectHeader(connectHeader);
            request(connectHeader);
        }
        catch(final IOException e)
        {
            Logger.e(TAG, "OBEX client caused IOException.");
            stop();
        }
    }

    /** Use this in the Extended class to add information to a CONNECT request */
    protected void setConnectHeader(final Headerset connectHeader)
    {}

    /** This is called when an OBEX response is returned from the server. */
    protected void onResponse(final Headerset request, final Headerset response)
    {
        watchdogTimer.stop();
        if(request != null)
        {
            switch(request.getOpCode())
            {
                case -128:
                    // Keep the connection id header of the CONNECT response, if there is one.
                    final Long connectionId = (Long)response.getHeader((byte) -56);
                    Logger.d(TAG, "ConnectionId = " + connectionId);
                    if(connectionId != null)
                    {
                        this.connectionId = connectionId;
                    }
                    break;
                case -1:
                    Logger.d(TAG, "Abort response received.");
                    break;
                default:
                    // Other operations are handled by subclasses.
                    break;
            }
        }
    }

    protected void onResponseTimeout(final Headerset request)
    {
        // Null when the response that cleared the request came, or failed to parse, just before.
        if(request != null)
        {
            Logger.d(TAG, "RESPONSE TIME FOR " + Headerset.getName(request.getOpCode()));
        }
    }

    /** This is used by the Client (and Extended classes) whenever something needs to be written to the server. */
    protected void request(final Headerset header) throws IOException
    {
        if((header == null) || (header.getOpCode() == Integer.MIN_VALUE))
        {
            // Nothing to do
            return;
        }

        if(this.connectionId != -2147483648L)
        {
            header.setHeader((byte) -56, this.connectionId);
        }

        packetReader.setRequest(header);
        final byte[] stream = header.getHeaderStream();

        Logger.d(TAG, "Writing " + stream.length + " to server " + Headerset.getName(header.getOpCode()));
        write(stream, stream.length);
        watchdogTimer.start();
    }

    protected void abort()
    {
        final Headerset abortMessage = new Headerset((byte) -1);
        try
        {
            request(abortMessage);
        }
        catch(final IOException e)
        {
            Logger.e(TAG, "IOException sending abort request");
            stop();
        }
    }

    protected void finishTransfer()
    {
        Logger.d(TAG, "Finishing transfer");
        final Headerset finishMessage = new Headerset((byte) -127);
        try
        {
            request(finishMessage);
        }
        catch(final IOException e)
        {
            Logger.e(TAG, "IOException sending disconnect request");
            stop();
        }
    }

    /** Delivers a parsed response to {@link #onResponse(Headerset, Headerset)} on the main thread. */
    private void parseResponseOnMainThread(final Headerset requestHeader, final Headerset responseHeader)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                onResponse(requestHeader, responseHeader);
            }
        });
    }

    /** Notifies the callback handler that the client has started. */
    protected void onClientStart()
    {
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_BEGIN);
    }

    /** Notifies the callback handler that the client has finished all requests. */
    protected void onClientFinish()
    {
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_DONE);
    }

    /**
     * Notifies the callback handler that a request has started.<br>
     * A request is any GET or PUT behavior in OBEX.
     */
    protected void onClientRequestStart(final String name)
    {
        final Bundle data = new Bundle();
        if(name != null)
        {
            data.putString(MSG_DATA_NAME_STRING, name);
        }
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_START, data);
    }

    /**
     * Notifies the callback handler that a request has succeeded.<br>
     * A request is any GET or PUT behavior in OBEX.
     */
    protected void onClientRequestSuccess(final String name)
    {
        final Bundle data = new Bundle();
        if(name != null)
        {
            data.putString(MSG_DATA_NAME_STRING, name);
        }
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_SUCCESS, data);
    }

    /**
     * Notifies the callback handler that a request was aborted.<br>
     * A request is any GET or PUT behavior in OBEX.
     */
    protected void onClientRequestAbort(final String name)
    {
        final Bundle data = new Bundle();
        if(name != null)
        {
            data.putString(MSG_DATA_NAME_STRING, name);
        }
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_ABORT, data);
    }

    /**
     * Notifies the callback handler that a request has failed.<br>
     * A request is any GET or PUT behavior in OBEX.
     */
    protected void onClientRequestFailed(final String name)
    {
        final Bundle data = new Bundle();
        if(name != null)
        {
            data.putString(MSG_DATA_NAME_STRING, name);
        }
        sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_FAIL, data);
    }

    private class PacketReader implements DataReader
    {
        private Headerset requestHeader;

        public void setRequest(final Headerset request)
        {
            Logger.d(TAG, "setting request " + Headerset.getName(request.getOpCode()));
            requestHeader = request;
        }

        @Override
        public void read(final InputStream stream) throws IOException
        {
            final Headerset responseHeader = new Headerset();
            final boolean parsed = responseHeader.parseHeader(stream);
            if(parsed)
            {
                parseResponseOnMainThread(requestHeader, responseHeader);
            }
            else
            {
                Logger.e(TAG, "Response didn't parse");
            }
            requestHeader = null;
        }
    }
}
