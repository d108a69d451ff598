package com.drabenor.framework.http;

/**
 * this interface is used to process stages of an http request, such as start,
 * end, and others
 * 
 */
public interface IRequestListener {	
	
	public static final int INTERCEPTOR_SUCCEED = 64;
	public static final int INTERCEPTOR_FAILED = 128;

	/**
	 * when start to request, this function will be invoked before connecting
	 * to the server
	 * 
	 * @return user can do some operations and then return an int value
	 */
	public int startRequest();

	/**
	 * when server returns the http result, this function will be called, and
	 * handle the http return value
	 * 
	 * @param resultCode
	 *            result code of the request
	 * @param obj
	 *            :response object
	 */
	public Object requestProcess(int resultCode, Object obj);

	/**
	 * end the http request
	 */
	public void endRequest(int reason, Object result);	
}
