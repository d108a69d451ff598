package com.lenovo.vcs.weaver.enginesdk.a.interfaces;

import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;

/**
 * Result callback given when a request is built through WeaverAPI.
 */
public interface WeaverRequestListener {

	/**
	 * Called when request finished
	 */
	public void onRequestFinshed(WeaverRequest request);

	/**
	 * Called when error occurred
	 */
	public void onRequestError(WeaverRequest request, int errorCode);
}
