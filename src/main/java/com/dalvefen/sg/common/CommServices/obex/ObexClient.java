package com.dalvefen.sg.common.CommServices.obex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.common.CommServices.CommService;
import com.dalvefen.sg.common.CommServices.DataReader;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.Watchdog;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class implementing a OBEX client.
 * 
 * Only one request at a time is sent and waited for.
 * 
 * Subclasses must implement the hasPendingRequests() method.
 * 
 * For transfer status updates the keys below are added to the bundle that is
 * sent with the {@link CommService} callbacks.
 */
public abstract class ObexClient
{

    public static final String OPP_UUID    = "c1d25690-82d1-11e3-baa7-0800200c9a66";
    public static final String SERVICE_NAME = "OPP_Server";
    
    private static final String TAG     = "OBEX_Client";
    /**
     * ObexGet declares its own static DEBUG, which hides this field only inside ObexGet; the
     * logging in this class always reads this instance field.
     */
    public boolean DEBUG   = false;

    /*
     * Keys used in the bundle that is sent when notifying about
     * progress/info/errors.
     * 
     * 'requestName' - String The name of the request being affected.
     * 
     * 'progress' - float The progress of the request.
     * 
     * 'name' - String The name of the data being affected.
     * 
     * 'mimeType' - String The mime-type of the data being affected.
     * 
     * 'length' - long The total size of the data. If the size cannot be
     * guaranteed, then -1 may be used.
     * 
     * 'connectId' - String The id of the connection.
     * 
     * 'saveToSd' - boolean Whether the data is to be saved to sd card.
     * 
     * 'descrip' - String A human readable description of the request.
     */
    public static final String MSG_DATA_PROGRESS_FLOAT = "progress";
    public static final String MSG_DATA_NAME_STRING = "requestName";
    public static final String MIME_TYPE_DESCRIP_STRING = "descrip";
    public static final String MIME_TYPE_STRING = "mimeType";
    public static final String LENGTH_LONG = "length";
    public static final String CONNECTIONID_STRING = "connectId";
    public static final String SAVE_TO_SD_BOOL = "saveToSd";
    public static final String NAME_STRING = "name";

    /** Timeout for a OBEX packet response. */
    protected static final int TIMEOUT_DEFAULT = 10000;

    /** Connection id received from server on connect request. */
    protected long connectionId = Integer.MIN_VALUE;

    /** Connection uuid received from server on connect request. */
    protected String connectionUUID = null;

    /** The {@link CommService} being used for communication. */
    protected final CommService<?> commService;

    private final PacketReader packetReader;

    private Watchdog watchdogTimer;


    /**
     * Creates a OBEX client.
     * 
     * @param service The {@link CommService} to use.
     */
    public ObexClient(CommService<?> service)
    {
        commService = service;
        // OBEX packets are binary frames that go out byte for byte, so the service must not add a
        // newline to writes.
        commService.appendNewline(false);

        // The reader is created before the watchdog below, whose callback reads its requestHeader.
        packetReader = new PacketReader();
        commService.setDataReader(packetReader);

        // callbackHandler is set by a field initializer, which runs before this constructor body,
        // so it is already non-null here.
        commService.registerCallbackHandler(callbackHandler);
        // setup watchdog for request timeout.
        watchdogTimer = new Watchdog(new Runnable()
        {
            @Override
            public void run()
            {
                // The header is read when the timer fires, not when it was started.
                // PacketReader.read resets it to null after every parsed response, so this may be null.
                onResponseTimeout(packetReader.requestHeader);
            }
        }, TIMEOUT_DEFAULT, false);
    }

    /**
     * Get the request header for the response that is currently being waited
     * for.
     * 
     * @return The last sent header. Null if there is no pending request.
     */
    public Headerset getLastSentHeader()
    {
        // This is null between a received packet and the next request(), even while a multi-packet
        // transfer is still under way.
        return packetReader.requestHeader;
    }

    /**
     * Check if there are any requests pending.
     * 
     * @return True if there is pending requests or waiting to send requests.
     */
    public abstract boolean hasPendingRequests();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this client, so that
     * thread must have a Looper. State changes are delivered on it.
     */
    private Handler callbackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (Enums.MessageType.parse(msg.what))
            {
            case MESSAGE_STATE_CHANGE:
            {
                // The new communication state is carried in arg1; only DISCONNECTED and CONNECTED
                // trigger any work.
                if (msg.arg1 == Enums.CommunicationState.DISCONNECTED.getValue())
                {
                    onDisconnected();
                }
                else if (msg.arg1 == Enums.CommunicationState.CONNECTING.getValue())
                {
                    // Intentionally left blank.
                }
                else if (msg.arg1 == Enums.CommunicationState.LISTENING.getValue())
                {
                    // Intentionally left blank.
                }
                else if (msg.arg1 == Enums.CommunicationState.CONNECTED.getValue())
                {
                    connected();
                }
                break;
            }
            default:
            {
                // Intentionally left blank.
            }
            }
        }
    };


    private void connected()
    {
        // The begin callback goes out before onConnected, so it precedes any request a subclass
        // sends from onConnected.
        onClientStart();
        onConnected();
    }

    /**
     * A callback received when the client transitions into the connected
     * communication state.
     */
    protected void onConnected()
    {
        // do nothing.
    }

    /**
     * A callback received when the client transitions into the disconnected
     * communication state.
     */
    protected void onDisconnected()
    {
        // do nothing.
    }


    /**
     * Send a connect header that has been properly set up.
     */
    protected void sendConnectHeader()
    {
        try
        {
            if (DEBUG)
                Logger.d(TAG, "Sending CONNECT request");

            final ConnectHeaderset header = (ConnectHeaderset) Headerset
                    .createHeader(Headerset.CONNECT);

            // Subclasses fill in the header here, and ObexGet takes the next queued request,
            // before the header is serialised and written.
            setConnectHeader(header);

            request(header);
        }
        catch (IOException e)
        {
            if (DEBUG)
                Logger.e(TAG, "OBEX client caused IOException.");
            // A failed write is not retried; the whole communication service is stopped.
            commService.stop();
        }
    }

    /**
     * Set up the connect header to match the services needs.
     * 
     * @param connectHeader The header to set up.
     */
    protected void setConnectHeader(final ConnectHeaderset connectHeader)
    {
        // do nothing.
    }

    /**
     * handles the response once it has been read and parsed from the input
     * stream. This is called in the main/UI thread.
     * 
     * @param request The header of the request that was sent. Use this to tie
     *            the response to the request. This may be null.
     * 
     * @param response The response header.
     */
    protected void onResponse(Headerset request, Headerset response)
    {
        // Any response stops the timeout, even one that matches no request.
        watchdogTimer.stop();

        // With a null request only the timer stop above takes effect.
        if (request != null)
        {

            // Opcodes are compared as signed bytes: -128 is 0x80 and -1 is 0xFF.
            switch (request.getOpCode())
            {
            case Headerset.CONNECT:
            {
                // CONNECT: keep the connection id or uuid given by the server.
                final Long connId = (Long) response
                        .getHeader(Headerset.CONNECTION_ID);

                final String uuid = (String) response
                        .getHeader(Headerset.CONNECTION_UUID);

                if (DEBUG)
                    Logger.d(TAG, "ConnectionId = " + connId
                            + " connectionUUID = " + uuid);

                // The id wins when the server sends both, and the uuid is kept only when no id
                // came. request() then adds the stored value to every later request.
                if (connId != null)
                {
                    connectionId = connId;
                }
                else if (uuid != null)
                {
                    connectionUUID = uuid;
                }

                break;
            }
            case Headerset.ABORT:
            {
                if (DEBUG)
                    Logger.d(TAG, "Abort response received.");
                break;
            }
            default:
            {
                // Intentionally left blank.
            }
            }
        }
    }

    /**
     * Handles when the response does not respond in a reasonable amount of
     * time. The connection will not be terminated when a timeout occurs but can
     * be used to cancel pending or waiting request(s).
     * 
     * This will be called once for every request that timed out.
     * 
     * This is done in the main/UI thread.
     * 
     * @param request The request that was sent and timed out.
     */
    protected void onResponseTimeout(Headerset request)
    {
        if (DEBUG)
            Logger.d(TAG, "Response timeout for "
                    + Headerset.getName(request.getOpCode()));
    }

    /**
     * Sends a request to the server and starts waiting for its response.
     * 
     * @param request Request to send to server.
     * @throws IOException for when the write has an error during the write.
     */
    protected void request(final Headerset request) throws IOException
    {
        // A null request, or one whose opcode is Integer.MIN_VALUE, is dropped silently: nothing
        // is written and no timer starts.
        if (request == null || request.getOpCode() == Integer.MIN_VALUE)
        {
            return;
        }

        // Integer.MIN_VALUE, widened to long, marks that no id has been received. A real id takes
        // precedence over the uuid.
        if (connectionId != Integer.MIN_VALUE)
        {
            // if we have been given a connection id add it to
            // the request on every message.
            request.setHeader(Headerset.CONNECTION_ID, connectionId);
        }
        else if (connectionUUID != null)
        {
            request.setHeader(Headerset.CONNECTION_UUID, connectionUUID);
        }

        // remember the request so the response can be tied to it.
        packetReader.setRequest(request);

        // The request is serialised only after the id or uuid header is set, so that header is
        // part of the bytes sent.
        final byte[] outb = request.getHeaderStream();

        if (DEBUG)
            Logger.d(TAG, "Writing " + outb.length + " to server "
                    + Headerset.getName(request.getOpCode()));

        // The request was handed to the reader before this write, so a response read right after
        // it already finds its request.
        commService.write(outb, outb.length);

        // The timer starts only after a successful write; if write throws, no timeout is pending
        // for this request.
        watchdogTimer.start();
    }

    /**
     * Aborts the pending or waiting requests.
     */
    protected void abort()
    {
        final Headerset header = Headerset.createHeader(Headerset.ABORT);

        try
        {
            // This goes through request(), so the abort replaces the remembered request and its
            // response arrives tied to opcode -1.
            request(header);
        }
        catch (IOException e)
        {
            if (DEBUG)
                Logger.e(TAG, "IOException sending abort request");
            commService.stop();
        }
    }

    /**
     * Finishes the transfer connection.
     */
    protected void finishTransfer()
    {
        if (DEBUG)
            Logger.d(TAG, "Finishing transfer");

        final Headerset header = Headerset.createHeader(Headerset.DISCONNECT);

        try
        {
            request(header);
        }
        catch (IOException e)
        {
            if (DEBUG)
                Logger.e(TAG, "IOException sending disconnect request");
            commService.stop();
        }
    }

    /**
     * Runs the response handling on the main thread.
     */
    protected void parseResponseOnMainThread(final Headerset requestHeader,
            final Headerset responseHeader)
    {
        // Only the two headers are captured. The reader clears its own field right after posting,
        // so the posted task never reads that field.
        CommService.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                onResponse(requestHeader, responseHeader);
            }
        });
    }

    /**
     * Send the client begin callback.
     */
    protected void onClientStart()
    {
        if (DEBUG)
            Logger.d(TAG, "onClientStart");

        commService.sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_BEGIN);
    }

    /**
     * Send the client done callback.
     */
    protected void onClientFinish()
    {

        if (DEBUG)
            Logger.d(TAG, "onClientfinish");

        commService.sendCallback(Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_DONE);
    }

    /**
     * Send a request start to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     */
    protected void onClientRequestStart(String info)
    {
        onClientRequestStart(info, null);
    }

    /**
     * Send a request start to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param bundle The bundle to include request data.
     */
    protected void onClientRequestStart(String info, Bundle bundle)
    {
        if (DEBUG)
            Logger.d(TAG, "onClientRequestStart");

        // A null bundle is replaced. A non-null info overwrites any requestName already in the
        // caller's bundle; a null info leaves it untouched.
        if (bundle == null)
            bundle = new Bundle();
        if (info != null)
            bundle.putString(MSG_DATA_NAME_STRING, info);

        commService.sendCallback(
                Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_START, bundle);
    }

    /**
     * Send a request success to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     */
    protected void onClientRequestSuccess(String info)
    {
        onClientRequestSuccess(info, null);
    }

    /**
     * Send a request success to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param bundle The bundle to include request data.
     */
    protected void onClientRequestSuccess(String info, Bundle bundle)
    {
        if (DEBUG)
            Logger.d(TAG, "onClientRequestSuccess");

        if (bundle == null)
            bundle = new Bundle();
        if (info != null)
            bundle.putString(MSG_DATA_NAME_STRING, info);

        commService.sendCallback(
                Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_SUCCESS, bundle);
    }

    /**
     * Send a request abort to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     */
    protected void onClientRequestAbort(String info)
    {
        onClientRequestAbort(info, null);
    }

    /**
     * Send a request abort to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param bundle The bundle to include request data.
     */
    protected void onClientRequestAbort(String info, Bundle bundle)
    {
        if (DEBUG)
            Logger.d(TAG, "onClientRequestAbort");

        if (bundle == null)
            bundle = new Bundle();
        if (info != null)
            bundle.putString(MSG_DATA_NAME_STRING, info);

        commService.sendCallback(
                Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_ABORT, bundle);
    }

    /**
     * Send a request fail to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     */
    protected void onClientRequestFailed(String info)
    {
        onClientRequestFailed(info, null);
    }

    /**
     * Send a request fail to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param bundle The bundle to include request data.
     */
    protected void onClientRequestFailed(String info, Bundle bundle)
    {
        if (DEBUG)
            Logger.d(TAG, "onClientRequestFailed");

        if (bundle == null)
            bundle = new Bundle();
        if (info != null)
            bundle.putString(MSG_DATA_NAME_STRING, info);

        commService.sendCallback(
                Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_FAIL, bundle);
    }

    /**
     * Send a request progress to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param progress The amount of progress made already.
     */
    protected void onClientProgress(String info, float progress)
    {
        onClientProgress(info, progress, null);
    }

    /**
     * Send a request progress to the requestor.
     * 
     * @param info An identifier useful to the requestor.
     * @param progress The amount of progress made already.
     * @param bundle The bundle to include request data.
     */
    protected void onClientProgress(String info, float progress, Bundle bundle)
    {
        if (DEBUG)
            Logger.d(TAG, "onClientRequestProgressed");

        if (bundle == null)
            bundle = new Bundle();
        if (info != null)
            bundle.putString(MSG_DATA_NAME_STRING, info);

        // The value is passed through unchanged. ObexGet sends a fraction from 0 to 1, or -1 while
        // the total length is unknown.
        bundle.putFloat(MSG_DATA_PROGRESS_FLOAT, progress);

        commService.sendCallback(
                Enums.MessageType.MESSAGE_CLIENT_OBEX_CLIENT_REQUEST_PROGRESS,
                bundle);
    }


    /**
     * The Class responsible for request/response handling. Only supports one
     * request at a time.
     */
    private class PacketReader implements DataReader
    {

        /**
         * Holds at most one request; each setRequest replaces the previous one.
         */
        private volatile Headerset requestHeader;


        /**
         * Sets the request header that will be responded to.
         * 
         * @param request
         */
        public synchronized void setRequest(final Headerset request)
        {
            if (DEBUG)
                Logger.d(TAG,
                        "setting request " + Headerset
                                .getName(request.getOpCode()));
            this.requestHeader = request;
        }

        @Override
        public void read(final InputStream in) throws IOException
        {
            if (DEBUG)
                Logger.d(TAG, "READING");

            // Reads one packet; null means it could not be parsed.
            final Headerset header = Headerset.parseHeader(in);

            if (header != null)
            {
                // The request is passed as an argument because the field may be cleared below before
                // the main thread runs.
                final Headerset request = requestHeader;
                parseResponseOnMainThread(request, header);
                // Cleared only if no newer request was set after this response was posted.
                synchronized (this)
                {
                    if (requestHeader == request)
                        requestHeader = null;
                }
            }
            else
            {
                if (DEBUG)
                    Logger.e(TAG, "Response didn't parse");
            }

            // After a parsed response, any further packet before the next request() is delivered
            // with a null request and its opcode handling is skipped.
        }
    }
}
