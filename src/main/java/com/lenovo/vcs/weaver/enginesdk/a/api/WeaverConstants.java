/*
 * Shared constants: the scheme that every WeaverAPI request URI uses, a log tag, and numeric
 * request result codes.
 */
package com.lenovo.vcs.weaver.enginesdk.a.api;

public class WeaverConstants {

    public static final String WEAVER_SCHEME = "weaver";
    
    public static final String WEAVER_TAG = "WeaverSDK";
    
    public class RequestReturnCode {
    	
    	public static final int OK = 200;
    	public static final int NETWORK_FAILURE = 700;
    	public static final int FATAL_ERROR = -999;
    }

}
