/*
 * Downloads queued objects from the OBEX server into files, one request at a time. get and getFile
 * queue a request whose output stream is opened at once. A CONNECT is sent when the client is idle
 * and connected, or once onConnected runs, and setConnectHeader then takes the head of the queue
 * as currentRequest. Each response reaches onResponse: a successful CONNECT starts GET packets,
 * and each GET response appends its body bytes to the stream and then asks for more, finishes or
 * aborts. The finish or abort response closes the stream and starts the next queued request or
 * reports completion, with packetCount and currentRequest as the shared state.
 */
package com.dalvefen.sg.common.CommServices.bluetooth.obex;

import android.content.Context;
import android.os.Handler;

import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An OBEX client that GETs objects from the server and writes them to files.
 */
@Deprecated
public class ObexGet extends ObexClient
{
    private static final String TAG = "OBEX_Get";
    /**
     * GET responses seen since the last CONNECT response; zero selects opcode 3 for the opening
     * GET in createGetRequest.
     */
    private int packetCount;
    private ArrayList<GetRequest> requests = new ArrayList<>();
    /**
     * Request being transferred; null means idle, which lets get and onConnected start the next
     * CONNECT.
     */
    private GetRequest currentRequest;

    public ObexGet(final Context context, final Handler callbackForReadyness, final boolean secure)
    {
        super(context, callbackForReadyness, secure);
    }

    /**
     * Creates the file if missing and tries to make it writable before delegating to get, which
     * checks both again.
     */
    public void getFile(final String filePath, final String contentType)
            throws IllegalArgumentException, IOException
    {
        if(filePath == null)
        {
            throw new IllegalArgumentException("File path provided was null.");
        }
        final File toFile = new File(filePath);
        if(!toFile.exists())
        {
            if(!toFile.createNewFile())
            {
                throw new IOException("Can not create file at " + filePath);
            }
        }
        if(!toFile.canWrite())
        {
            if(!toFile.setWritable(true))
            {
                throw new IOException("Can not make file writable at " + filePath);
            }
        }
        get(toFile, contentType);
    }

    public void get(final File toFile, final String contentType)
            throws IllegalArgumentException, IOException
    {
        if(toFile == null)
        {
            throw new IllegalArgumentException("Can not write to null file.");
        }

        if(!toFile.exists())
        {
            if(!toFile.createNewFile())
            {
                throw new IOException("Can not create file.");
            }
        }
        if(!toFile.canWrite())
        {
            throw new IOException("Do not have permissions to write to the file.");
        }

        // Building the request opens a FileOutputStream on the file right away, so any existing
        // content is replaced while the request still waits in the queue.
        requests.add(new FileGetRequest(toFile.getName(), contentType, toFile));
        // Only starts when idle; if a request is in progress, the new one waits until a finish or
        // abort response pulls it from the queue.
        if((currentRequest == null) && isConnected())
        {
            sendConnectHeader();
        }
    }

    @Override
    protected void onConnected(final InputStream input, final OutputStream output)
    {
        super.onConnected(input, output);
        onClientStart();
        // Requests queued before the link came up are started here.
        if((currentRequest == null) && (requests.size() > 0))
        {
            sendConnectHeader();
        }
    }

    @Override
    protected void setConnectHeader(final Headerset connectHeader)
    {
        // Runs from sendConnectHeader just before the CONNECT is written, so the queue must not be
        // empty; the removed request becomes current.
        currentRequest = requests.remove(0);
        connectHeader.setHeader((byte) 1, currentRequest.objectName);
        connectHeader.setHeader((byte) 66, currentRequest.mimeType);
        onClientRequestStart(currentRequest.objectName);
    }

    @Override
    protected void onDisconnected()
    {
        super.onDisconnected();
        // Closes the stream of a transfer cut short; if closing fails, the exception is ignored
        // and currentRequest stays set.
        if(currentRequest != null)
        {
            try
            {
                currentRequest.os.flush();
                currentRequest.os.close();
                currentRequest = null;
            }
            catch(final IOException e)
            {}
        }
    }

    @Override
    protected void onResponse(final Headerset request, final Headerset response)
    {
        super.onResponse(request, response);

        try
        {
            // Dispatches on the opcode of the request that was answered, not on the response's own
            // code.
            switch(request.getOpCode())
            {
                case -128:
                    // Resets the count so the first GET after CONNECT uses opcode 3.
                    packetCount = 0;
                    if(response.getOpCode() == -96)
                    {
                        Logger.d(TAG, "Got a success connect response from the server");
                        request(createGetRequest());
                    }
                    else if(response.getOpCode() == -64)
                    {
                        Logger.d(TAG, "Got a bad request connect response from the server");
                    }
                    break;
                // Finish (-127) and abort (-1) responses both end the request, so the stream is
                // closed whether the transfer succeeded or not.
                case -127:
                case -1:
                    // Close the stream and finish the request.
                    currentRequest.os.flush();
                    currentRequest.os.close();
                    currentRequest = null;
                    if(requests.size() > 0)
                    {
                        sendConnectHeader();
                    }
                    else
                    {
                        onClientFinish();
                    }
                    break;
                case -125:
                case 3:
                    // Example: after CONNECT, packetCount is 0 and the first GET used 3; this
                    // response makes it 1, so any follow-up GET uses -125.
                    packetCount++;
                    byte[] incomingData;
                    // Body bytes come from header 72, or from header 73 when 72 is absent; ObexPut
                    // uses 73 for its last packet.
                    if(response.hasHeader((byte) 72))
                    {
                        incomingData = (byte[])response.getHeader((byte) 72);
                    }
                    else
                    {
                        incomingData = (byte[])response.getHeader((byte) 73);
                    }
                    if(incomingData != null)
                    {
                        currentRequest.os.write(incomingData);
                    }
                    if(response.getOpCode() == -96)
                    {
                        Logger.d(TAG, "Got a success GET response from the server");
                        // On success the finishing request is sent; the stream is closed only when
                        // its response comes back.
                        finishTransfer();
                        onClientRequestSuccess(currentRequest.objectName);
                    }
                    else if(response.getOpCode() == -112)
                    {
                        Logger.d(TAG, "Got a continue GET response from the server");
                        request(createGetRequest());
                    }
                    else
                    {
                        Logger.d(TAG, "Got a bad request GET response from the server");
                        // Any status other than success or continue aborts; closing the stream
                        // waits for the abort response.
                        abort();
                        onClientRequestAbort(currentRequest.objectName);
                    }
                    break;
                default:
                    break;
            }
        }
        catch(final IOException e)
        {
            Logger.e(
                    TAG,
                    "IOException with " + (request != null ? request.getOpCode() : "request null ")
                            + " and "
                            + (response != null ? response.getOpCode() : "response null"));
            // A failure writing or closing the stream, or sending the next request, also aborts
            // the transfer.
            abort();
        }
    }

    private Headerset createGetRequest()
    {
        // Each GET repeats the name and type headers of the current request.
        final Headerset putHeaderset = new Headerset(packetCount == 0 ? (byte) 3
                : (byte) -125);
        putHeaderset.setHeader((byte) 1, currentRequest.objectName);
        putHeaderset.setHeader((byte) 66, currentRequest.mimeType);
        return putHeaderset;
    }

    /**
     * Pairs the name and type sent to the server with the stream that received bytes are written
     * to.
     */
    private static class GetRequest
    {
        protected final String objectName;
        protected final String mimeType;
        OutputStream os;

        public GetRequest(final String objectName, final String mimeType)
        {
            this.objectName = objectName;
            this.mimeType = mimeType;
        }
    }

    private static class FileGetRequest extends GetRequest
    {
        public FileGetRequest(final String objectName, final String mimeType, final File file)
                throws IOException
        {
            super(objectName, mimeType);
            os = new FileOutputStream(file);
        }
    }

    /**
     * Collects received bytes in memory instead of in a file.
     */
    private static class DataGetRequest extends GetRequest
    {
        public DataGetRequest(final String objectName, final String mimeType)
        {
            super(objectName, mimeType);
            os = new ByteArrayOutputStream();
        }
    }
}
