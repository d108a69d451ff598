/*
 * Collects the server endpoint URLs and HTTP header names used by the HTTP layer as string
 * constants. Every endpoint is built by appending a path to Host, the base URL.
 */
package com.drabenor.framework.http;

public final class HttpUrl {
	
	/**
	 * Base URL read once from the HttpUrl.Host system property, with a built-in default when the
	 * property is unset; it must end with a slash because the paths below are appended without
	 * one.
	 */
	public static String Host = System.getProperty("HttpUrl.Host", "http://203.0.113.10:5508/glass/");

	/**
	 * These endpoint constants are computed once, when the class initializes, so assigning Host
	 * afterwards does not change them; an override must be set as a system property before first
	 * use.
	 */
	public static final String serverUpdateUrl = Host + "update";
	public static final String serverUSERUrl = Host + "user";
	public static final String serverExperience=Host + "user/get_temp_account";
	public static final String serverUSERAddUrl = Host + "user/add";
	public static final String serverActivate = Host + "user/activate";
	
	
	
	public static final String serverContactUrl = Host + "contact/v1";
	public static final String serverContactlist = Host + "contact";
	
	public static final String serverShareUrl = Host + "timeline/sinaweibo";
	public static final String serverTimelineUrl = Host + "timeline/";
	public static final String serverSMSUrl= Host + "timeline/message";
		
	public static final String serverUserToken = Host + "useraccesstoken";
	public static final String serverUserInfo = Host + "user/infoToGlass";	
	public static final String serverUpdateUser = Host + "user/moduserinfo";
	public static final String Authorization="Authorization";
	public static final String mgGetToken=Host+"device/token";
	public static final String sgActivate=Host+"device/activate";
	public static final String sgGettimespan=Host+"device/gettimespan";
	public static final String sgResetmutabletoken=Host+"device/resetmutabletoken";
	public static final String mgListdevice=Host+"device/listdevice";
	public static final String mgModifyBindingState=Host+"device/modifybindingstate";	
	public static final String mgModifyAccessToken=Host+"device/modifyaccesstoken";
	public static final String mgGetAccessToken=Host+"device/getaccesstoken";		
	public static final String serverLogin=Host+"user/login";
	
	/**
	 * These are full header lines, name and value joined by a colon, rather than bare values.
	 */
	public static final String ContentType_png="Content-Type:image/png";
	public static final String ContentType_bmp="Content-Type:image/bmp";
	/**
	 * Header name whose value is given by CipherVersionVal.
	 */
	public static final String CipherVersion="CipherVersion";
	public static  final String CipherVersionVal="cipherV1";
	
}
