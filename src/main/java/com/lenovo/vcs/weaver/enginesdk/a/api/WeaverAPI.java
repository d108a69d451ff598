/*
 * Static builders for engine requests: each one logs its call, forms a URI from the weaver scheme,
 * a group ("user" or "sip") and an action path, and wraps that URI with the caller's listener in a
 * WeaverRequest carrying named parameters. Nothing is sent here. The returned request must be
 * passed on, for example to WeaverService.dispatchRequest, which picks the handling logic by the
 * URI's host.
 */
package com.lenovo.vcs.weaver.enginesdk.a.api;

import android.app.Notification;
import android.content.Context;

import com.lenovo.vcs.weaver.enginesdk.EngineSdkMsgSender;
import com.lenovo.vcs.weaver.enginesdk.a.interfaces.WeaverRequestListener;
import com.lenovo.vcs.weaver.enginesdk.a.model.WeaverRequest;
import com.lenovo.vcs.weaver.enginesdk.common.Log;
import com.lenovo.vcs.weaver.enginesdk.common.StringUtility;

import java.net.URI;

public class WeaverAPI {

	private static final String TAG = "Weaver API";
	
	public static WeaverRequest userLogin(String userId, String userPassword, String appKey, String appSecret, String inCallActivity, WeaverRequestListener listener) {
	
		Log.e(TAG, "[WeaverAPI] userLogin");

		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "user", "/login");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		// Keys such as user_id are matched as literal strings, so a key changed here must also
		// change wherever the request is read.
		req.addParameter("user_id", userId);
		req.addParameter("user_password", userPassword);
		req.addParameter("app_key", appKey);
		req.addParameter("app_secret", appSecret);
		req.addParameter("incall_activity", inCallActivity);
		
		return req;
	}
	
	public static WeaverRequest sipInit(Context context, String userAgent, String inCallActivityName, Notification notification, WeaverRequestListener listener){
		
		Log.e(TAG, "[WeaverAPI] sipInit");
		
		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "sip", "/initsdk");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		// Parameter values are not limited to strings: the Android Context and the Notification
		// object are attached as values as well.
		req.addParameter("context", context);
		req.addParameter("user_agent", userAgent);
		req.addParameter("incall_activity_name", inCallActivityName);
		req.addParameter("notification", notification);
		
		return req;
	}
	
	public static WeaverRequest sipSetAccount(String userId, String password, String domain, WeaverRequestListener listener){
		
		Log.e(TAG, "[WeaverAPI] sipSetAccount");
		
		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "sip", "/setuseraccount");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		req.addParameter("user_id", userId);
		req.addParameter("user_password", password);
		req.addParameter("user_domain", domain);
		
		return req;
	}
	
	/**
	 * Carries only the URI and the listener, with no parameters.
	 */
	public static WeaverRequest sipDeleteAccount(WeaverRequestListener listener){
		
		Log.e(TAG, "[WeaverAPI] sipDeleteAccount");
		
		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "sip", "/deluseraccount");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		return req;
	}
	
	/**
	 * Like sipDeleteAccount, this request holds only the URI and the listener.
	 */
	public static WeaverRequest userLogout(WeaverRequestListener listener){
		
		Log.e(TAG, "[WeaverAPI] userLogout");
		
		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "user", "/logout");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		return req;
	}
	
	public static WeaverRequest sipSendMessage(String to, String msg, WeaverRequestListener listener){
		
		Log.e(TAG, "[WeaverAPI] sipSendMessage");
		
		URI uri = StringUtility.generateUri(WeaverConstants.WEAVER_SCHEME, "sip", "/sendmessage");
		WeaverRequest req = new WeaverRequest(uri, listener);
		
		req.addParameter("to", to);
		req.addParameter("msg", msg);
		// The MIME type and the sender module are fixed here, so callers choose only the recipient
		// and the message body.
		req.addParameter("mime_type", "text/html-fragment-1.0");
		req.addParameter("sender_module", EngineSdkMsgSender.ES_MSG_SENDER_UI_DIALOG);
		
		return req;
	}
}
