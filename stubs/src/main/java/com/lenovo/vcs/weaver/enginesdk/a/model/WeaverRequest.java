/*
 * Stand-in for the call SDK's request (outside code that can't be had): a URI, named parameters,
 * and the response that setResponse hands to the listener (200 finished, else an error).
 */
package com.lenovo.vcs.weaver.enginesdk.a.model;

import com.lenovo.vcs.weaver.enginesdk.a.interfaces.WeaverRequestListener;

import java.net.URI;
import java.util.HashMap;

public class WeaverRequest {

    private final URI mUri;
    private final WeaverRequestListener mListener;
    private final HashMap<String, Object> mParameters = new HashMap<String, Object>();
    private int mResponseCode;
    private String mResponseMessage;

    public WeaverRequest(URI uri, WeaverRequestListener listener) {
        mUri = uri;
        mListener = listener;
    }

    public URI getURI() {
        return mUri;
    }

    public void addParameter(String name, Object value) {
        mParameters.put(name, value);
    }

    public Object getParameter(String name) {
        return mParameters.get(name);
    }

    public void setResponse(int code, String message) {
        mResponseCode = code;
        mResponseMessage = message;
        if (mListener == null) {
            return;
        }
        if (code == 200) {
            mListener.onRequestFinshed(this);
        } else {
            mListener.onRequestError(this, code);
        }
    }

    @Override
    public String toString() {
        return "WeaverRequest[" + mUri + ", response=" + mResponseCode + " " + mResponseMessage + "]";
    }
}
