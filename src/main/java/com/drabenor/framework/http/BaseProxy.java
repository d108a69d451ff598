package com.drabenor.framework.http;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProxy {
	protected static String TAG = "Volley";
	protected HttpVisitor httpVisitor;

	protected BaseProxy(HttpVisitor service) {
		this.httpVisitor = service;
	}

	/**
	 * Bytes succeed only if they parse as a JSON object. Strings succeed without any JSON check.
	 * Anything else, null included, fails with the connect message. Returns only CODE_OK or
	 * CODE_FAILED, never CODE_TOKEN_TIMEOUT.
	 */
	protected final int analyseResult(Result res, Object o) {
		String str = null;
		boolean success = true;
		if (o instanceof byte[]) {
			str = new String((byte[]) o);
			Log.i("Volley", str);
			try {
				new JSONObject(str);
				res.setCode("1");
				res.setValue(str);
			} catch (JSONException e) {
				// not Json object
				res.setCode("-1");
				res.setValue(str);
				success = false;
			}
		} else if (o instanceof String) {
			str = o.toString();
			Log.i("Volley", str);
			res.setCode("1");
			res.setValue(str);
		} else {
			res.setCode("-1");
			res.setValue(ErrorText.ERROR_CONNECT);
			success = false;
		}

		return success ? CODE_OK : CODE_FAILED;
	}

	protected int analyseErrorCode(String str) throws JSONException {
		JSONObject obj = new JSONObject(str);
		return obj.getInt("code");
	}

	protected String analyseErrorText(String str) throws JSONException {
		JSONObject obj = new JSONObject(str);

		return obj.getString("text");
	}

	// Result Code
	protected static final int CODE_OK = 1;
	protected static final int CODE_FAILED = 2;
	protected static final int CODE_TOKEN_TIMEOUT = 3;

}
