/*
 * Routes every account, device, contact, SMS and token request through one shared instance. The
 * constructor builds a single HttpVisitor and hands it to two request objects. MemberRequestImpl
 * takes the account and glasses-device calls, and WebRequestImpl takes the contact, SMS and
 * app-token calls. Each request method only passes its WebResponse callback and arguments on to
 * one of the two. getMemberToken and the static member field work apart from any instance, and
 * shutDown tears down the downloader and the shared visitor.
 */
package com.drabenor.sg.partner.http;

import android.content.Context;
import android.util.Log;

import com.drabenor.framework.http.HttpVisitor;
import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DbUserinfoUtil;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.SMSInfo;

import java.io.InputStream;

public final class HttpService {

	/**
	 * Created on the first getHttpService call. The constructor stays public, so code that calls
	 * new HttpService() gets its own visitor and request objects instead of this one.
	 */
	private static HttpService _instance = null;

	public static HttpService getHttpService() {
		if (_instance == null)
			_instance = new HttpService();
		return _instance;
	}

	/**
	 * Shared by both request objects, so stopping it in shutDown affects member and web requests
	 * alike.
	 */
	private final HttpVisitor httpVisitor;
	private DownloaderImpl downloader;
	/**
	 * Static, so every HttpService instance shares it; getMemberToken overwrites it on each call
	 * and shutDown sets it back to null.
	 */
	private static Member member =null;

	private final IWebRequest requestProxy;
	private final IMemberRequest memberRequest;

	public HttpService() {
		super();
		httpVisitor = new HttpVisitor();
		requestProxy = new WebRequestImpl(httpVisitor);
		memberRequest = new MemberRequestImpl(httpVisitor);

	}

	/**
	 * Prefers the token of the member MyGlassHelper reports as current. When there is no current
	 * member it falls back to the token stored in the local database, so a start with no logged-in
	 * member still yields the saved token.
	 */
	public static String getMemberToken() {
		member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		String mToken = "";
		if (member != null) {
			mToken = member.getToken();
		} else {
			DbUserinfoUtil dbuser = new DbUserinfoUtil();
			mToken = dbuser.getdbToken();
			Log.e("Volley", " token loaded from database");
			
		}
		return mToken;
	}

	/**
	 * The Context only matters on the first call, when the downloader is built with it; contexts
	 * passed later are ignored.
	 */
	public DownloaderImpl getDownloader(Context context) {
		if (downloader == null)
			downloader = new DownloaderImpl(context);
		return downloader;
	}

	public void getIdentifyingCode(WebResponse response, String phoneno) {
		memberRequest.getIdentifyingCode(response, phoneno);
	}

	public void Register(WebResponse response, Member member, String code) {
		memberRequest.Register(response, member, code);
	}

	public void getMemberInfo(WebResponse response, Member member) {
		memberRequest.getMemberInfo(response, member);
	}

	public void putMemberInfo(WebResponse response, Member member) {
		memberRequest.putMemberInfo(response, member);
	}

	public void Login(WebResponse response, Member member) {
		memberRequest.Login(response, member);
	}

	public void Experience(WebResponse response, Member member) {
		memberRequest.Experience(response, member);
	}

	public void updatePwd(WebResponse response, Member member, String newPwd) {
		memberRequest.updatePwd(response, member, newPwd);
	}

	public void getNewToken(WebResponse response, Member member) {
		memberRequest.getNewToken(response, member);
	}

	public void getDeviceList(WebResponse response) {
		memberRequest.getDeviceList(response);
	}

	public void ModifyBindingState(WebResponse response, SmartGlass device) {
		memberRequest.ModifyBindingState(response, device);
	}

	public void UnBindingGlass(WebResponse response, SmartGlass device) {
		memberRequest.UnBindingGlass(response, device);
	}

	public void ModifyAccessToken(WebResponse response, SmartGlass device) {
		memberRequest.ModifyAccessToken(response, device);
	}

	public void getAccessToken(WebResponse response, SmartGlass device) {
		memberRequest.getAccessToken(response, device);
	}

	/**
	 * From here on, contact, SMS and app-token calls go to requestProxy rather than memberRequest.
	 */
	public void getContacts(WebResponse response, Member member) {
		requestProxy.getContacts(response, member);
	}

	public void AddContacts(WebResponse response, MyContact mContact,
			InputStream imgStream, String imageType) {
		requestProxy.AddContacts(response, mContact, imgStream, imageType);
	}

	public void UpdateContacts(WebResponse response, MyContact mContact,
			InputStream imgStream, String imageType) {
		requestProxy.UpdateContacts(response, mContact, imgStream, imageType);
	}

	public void DeleteContacts(WebResponse response, String mContactId) {
		requestProxy.DeleteContacts(response, mContactId);
	}

	public void syncSmsInfo(WebResponse response, SMSInfo smsinfo) {
		requestProxy.syncSmsInfo(response, smsinfo);
	}

	public void uploadToken(WebResponse response, Member member,
			boolean isEncrpty) {
		requestProxy.uploadToken(response, member, isEncrpty);
	}

	public void updateToken(WebResponse response, Member member,
			String AppToken, boolean isEncrpty) {
		requestProxy.updateToken(response, member, AppToken, isEncrpty);
	}

	public void deleteToken(WebResponse response, String AppToken) {
		requestProxy.deleteToken(response, AppToken);
	}

	public void getTokens(WebResponse response, Member member) {
		requestProxy.getTokens(response, member);
	}

	/**
	 * Destroys the downloader, stops the shared HttpVisitor, then clears the cached member. The
	 * downloader field is not reset, so getDownloader keeps returning this same object.
	 */
	public void shutDown() {
		if (downloader != null)
			downloader.onDestory();
		if (httpVisitor != null)
			httpVisitor.shutDown();
		member = null;
	}

}
