package com.drabenor.framework.http;

import java.io.InputStream;

/**
 * this interface is used to wrap the http response
 * 
 */
public interface IResponse {

	public Object wrapperObject(InputStream in) throws Exception;

	
	public static final int RESPONSE_CODE_OK = 16;
	public static final int RESPONSE_CODE_FAILED = 32;
}
