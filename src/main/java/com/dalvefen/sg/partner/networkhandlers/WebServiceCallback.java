package com.dalvefen.sg.partner.networkhandlers;

import java.util.ArrayList;

/**
 * Answer to a request of the App World, called on the worker thread that ran it.
 */
public interface WebServiceCallback {
	void onFailure(long requestId, String errorMessage);

	void onSuccess(int requestId, String responseString, ArrayList<?> list);
}
