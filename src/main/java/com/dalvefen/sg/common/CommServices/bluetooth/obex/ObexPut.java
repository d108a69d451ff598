package com.dalvefen.sg.common.CommServices.bluetooth.obex;

import android.content.Context;
import android.os.Handler;

import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * An OBEX client that PUTs raw data or files to the server, one queued request at a time.
 */
@Deprecated
public class ObexPut extends ObexClient
{
    /**
     * The TAG to use when log messages are written to the android log.
     */
    private static final String TAG = "OBEX_Client";

    /**
     * A list of requests for puts
     */
    private final List<PutRequest> requests = new LinkedList<>();

    /** A generic PUT request */
    private abstract class PutRequest
    {
        final String name;
        final String type;
        final boolean saveToSdCard;
        final long length;
        InputStream is;

        public PutRequest(final String name, final String type, final boolean saveToSdCard,
                final long length)
        {
            this.name = name;
            this.type = type;
            this.saveToSdCard = saveToSdCard;
            this.length = length;
        }

        public PutRequest(final String name, final String type, final long length,
                final InputStream is)
        {
            this(name, type, false, length);
        }
    }

    /** A put request for raw byte arrays without headers */
    private class DataRequest extends PutRequest
    {
        final byte[] data;

        public DataRequest(final byte[] bytesToSave, final String name, final String type,
                final boolean saveToSdCard)
        {
            super(name, type, saveToSdCard, bytesToSave.length);
            data = bytesToSave;
            is = new ByteArrayInputStream(data);
        }

        public DataRequest(final byte[] bytesToSave, final String name, final String type)
        {
            this(bytesToSave, name, type, false);
        }
    }

    /** A put request for files */
    private class FileRequest extends PutRequest
    {
        final File file;

        public FileRequest(final File file, final String name, final String type,
                final boolean saveToSdCard) throws FileNotFoundException
        {
            super(name, type, saveToSdCard, file.length());
            this.file = file;
            is = new FileInputStream(file);
        }

        public FileRequest(final File file, final String name, final String type)
                throws FileNotFoundException
        {
            this(file, name, type, false);
        }
    }

    public ObexPut(final Context context, final Handler handler, final boolean secure)
    {
        super(context, handler, secure);
    }

    /**
     * Queues raw data to be put to the server.
     * 
     * @param data the data to write, represented as a byte array
     * @param fileName the destination filename, if null will be set to <code>rawData</code>
     * @param contentType the data type to report to the server.<br>
     *            In the case of a <code>null</code> parameter value will be set to <code>text/plain</code>
     * @see #put(byte[], String, String, boolean)
     */
    public void put(final byte[] data, final String fileName, final String contentType)
    {
        put(data, fileName, contentType, false);
    }

    /**
     * Queues raw data to be put to the server.
     * 
     * @param data the data to write, represented as a byte array
     * @param fileName the destination filename, if null will be set to <code>rawData</code>
     * @param contentType the data type to report to the server, if null will be set to <code>text/plain</code>
     * @param useSdCard flag stored with the request
     */
    public void put(final byte[] data, final String fileName, final String contentType,
            final boolean useSdCard)
    {
        requests.add(new DataRequest(data, fileName != null ? fileName : "rawData",
                contentType != null ? contentType : "text/plain", useSdCard));

        if((currentRequest == null) && isConnected())
        {
            sendConnectHeader();
        }
    }

    public void put(final File toPut, final String contentType) throws FileNotFoundException
    {
        put(toPut, null, contentType, false);
    }

    public void put(final File toPut, final String fileName, final String contentType)
            throws FileNotFoundException
    {
        put(toPut, fileName, contentType, false);
    }

    public void put(final File toPut, final String entityName, final String contentType,
            final boolean saveToSdCard) throws FileNotFoundException
    {
        if((toPut == null) || !toPut.exists() || !toPut.canRead() || toPut.isDirectory())
        {
            throw new FileNotFoundException("File input can not be accessed or is not a file.");
        }

        final String fileName = entityName != null ? entityName : toPut.getName();
        requests.add(new FileRequest(toPut, fileName, contentType != null ? contentType
                : "text/plain", saveToSdCard));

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
        if((currentRequest == null) && (requests.size() > 0))
        {
            sendConnectHeader();
        }
    }

    private int putPacketCount = 0;
    private PutRequest currentRequest;

    @Override
    protected void setConnectHeader(final Headerset connectHeader)
    {
        currentRequest = requests.remove(0);
        connectHeader.setHeader((byte) 1, currentRequest.name);
        connectHeader.setHeader((byte) 66, currentRequest.type);
        connectHeader.setHeader((byte) -61, currentRequest.length);
        // Empty application parameters header.
        connectHeader.setHeader((byte) 76, new byte[] {});
        onClientRequestStart(currentRequest.name);
    }

    @Override
    protected void onDisconnected()
    {
        super.onDisconnected();
        currentRequest = null;
        Logger.d(TAG, "_____________________ PUT DISCONNECTED");
    }

    @Override
    protected void onResponse(final Headerset request, final Headerset response)
    {
        super.onResponse(request, response);
        if((request == null) || (response == null))
        {
            return;
        }

        try
        {
            switch(request.getOpCode())
            {
                case -128:
                    putPacketCount = 0;
                    if(response.getOpCode() == -96)
                    {
                        request(createPutRequest(currentRequest));
                    }
                    else if(response.getOpCode() == -64)
                    {
                        currentRequest = null;
                    }
                    break;
                case -127:
                case -1:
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
                case -126:
                case 2:
                    putPacketCount++;
                    if(response.getOpCode() == -96)
                    {
                        finishTransfer();
                        onClientRequestSuccess(currentRequest.name);
                    }
                    else if(response.getOpCode() == -112)
                    {
                        request(createPutRequest(currentRequest));
                    }
                    else if(response.getOpCode() == -64)
                    {
                        abort();
                        onClientRequestAbort(currentRequest.name);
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
        }
    }

    private Headerset createPutRequest(final PutRequest putRequest)
    {
        Headerset putHeaderset;
        try
        {
            putHeaderset = new Headerset((byte) 2);

            if(putPacketCount == 0)
            {
                putHeaderset.setHeader((byte) 1, putRequest.name);
                putHeaderset.setHeader((byte) 66, putRequest.type);
                putHeaderset.setHeader((byte) -61, putRequest.length);
                putHeaderset.setHeader((byte) 76, new byte[] {});
            }
            final long sdBytes = putRequest.is.available();
            long headerBytes = putHeaderset.getCurrentTotalSize();
            headerBytes += 3; // Because the next is going to be the body.
            final long maxBufferSize = 40000L - headerBytes;
            final boolean isLastPacket = sdBytes < maxBufferSize;
            final int bufferSize = (int)(isLastPacket ? sdBytes : maxBufferSize);
            final byte[] buffer = new byte[bufferSize];
            final int bytesRead = putRequest.is.read(buffer); // Read the file in
            final byte bodyCode = isLastPacket ? (byte) 73 : (byte) 72;
            putHeaderset.setHeader(bodyCode, buffer);
            Logger.d(TAG, "avail = " + sdBytes + " heds = " + headerBytes + " max = " + maxBufferSize + " last = "
                    + isLastPacket + " buffSize = " + bufferSize + " read = "
                    + bytesRead);
        }
        catch(final IOException e)
        {
            abort();
            Logger.e(TAG, "File IOException while reading stream.", e);
            putHeaderset = null;
        }
        return putHeaderset;
    }
}
