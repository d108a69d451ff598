/*
 * Holds integer message codes, each a distinct value from 0x0FF00000 up to 0x0FF00031 with no
 * gaps. After the two error codes, most operations own a success code followed by a failure code
 * one higher.
 */
package com.drabenor.sg.partner.http;

/**
 * Fields in an interface are implicitly public, static and final, so classes can read these
 * through the interface name or by implementing it.
 */
public interface MessageDefine {
	// 定义错误回调 消息MSG_ERROR begin 0x0FF00000
	public final int MSG_ERROR_NOT_LOGIN = 0x0FF00000;
	public final int MSG_ERROR_NOT_TOKEN = 0x0FF00001;

	// 正常回调

	public final int MSG_LOGIN_SUCCESS = 0x0FF00002;
	public final int MSG_LOGIN_FAILED = 0x0FF00003;

	/**
	 * Stands alone without a success partner; the next pair starts right after it.
	 */
	public final int MSG_LOGIN_REFRESH_FAILED = 0x0FF00004;
	public final int MSG_GETSMSVERIFY_SUCCESS = 0x0FF00005;
	public final int MSG_GETSMSVERIFY_FAILED = 0x0FF00006;

	public final int MSG_REGISTER_SUCCESS = 0x0FF00007;
	public final int MSG_REGISTER_FAILED = 0x0FF00008;

	public final int MSG_GET_CONTACTS_SUCCESS = 0x0FF00009;
	public final int MSG_GET_CONTACTS_FAILED = 0x0FF0000A;

	public final int MSG_ADD_CONTACTS_SUCCESS = 0x0FF0000B;
	public final int MSG_ADD_CONTACTS_FAILED = 0x0FF0000C;

	public final int MSG_UPDATE_CONTACTS_SUCCESS = 0x0FF0000D;
	public final int MSG_UPDATE_CONTACTS_FAILED = 0x0FF0000E;

	public final int MSG_DELETE_CONTACTS_SUCCESS = 0x0FF0000F;
	public final int MSG_DELETE_CONTACTS_FAILED = 0x0FF00010;

	public final int MSG_UPLOAD_TOKEN_SUCCESS = 0x0FF00011;
	public final int MSG_UPLOAD_TOKEN_FAILED = 0x0FF00012;

	/**
	 * Another single code, placed between the upload-token and delete-token pairs.
	 */
	public final int MSG_BACK_UPLOAD = 0x0FF00013;

	public final int MSG_DELETE_TOKEN_SUCCESS = 0x0FF00014;
	public final int MSG_DELETE_TOKEN_FAILED = 0x0FF00015;

	public final int MSG_SYNCSMS_SUCCESS = 0x0FF00016;
	public final int MSG_SYNCSMS_FAILED = 0x0FF00017;

	public final int MSG_GET_TOKEN_SUCCESS = 0x0FF00018;
	public final int MSG_GET_TOKEN_FAILD = 0x0FF00019;

	// 获取用户个人信息
	public final int MSG_GET_MEMBERINFO_SUCCESS = 0x0FF0001C;
	/**
	 * This pair holds 0x0FF0001C and 0x0FF0001D, yet it is declared before the password pair at
	 * 0x0FF0001A and 0x0FF0001B, so declaration order is not numeric order.
	 */
	public final int MSG_GET_MEMBERINFO_FAILD = 0x0FF0001D;

	// 修改密码
	public final int MSG_UPDATEPWD_SUCCESS = 0x0FF0001A;
	public final int MSG_UPDATEPWD_FAILD = 0x0FF0001B;
	
	// 修改用户个人信息
	public final int MSG_PUT_MEMBERINFO_SUCCESS = 0x0FF0001E;
	public final int MSG_PUT_MEMBERINFO_FAILD = 0x0FF0001F;

	// 用accesstoken换取用户最新的token
	public final int MSG_GET_NEWACCESSTOKEN_SUCCESS = 0x0FF00020;
	public final int MSG_GET_NEWACCESSTOKEN_FAILD = 0x0FF00021;

	// 查询用户绑定的设备列表
	public final int MSG_GET_DEVICELIST_SUCCESS = 0x0FF00022;
	public final int MSG_GET_DEVICELIST_FAILD = 0x0FF00023;

	// 更新设备状态
	public final int MSG_UPDATE_DEVICESTATE_SUCCESS = 0x0FF00024;
	public final int MSG_UPDATE_DEVICESTATE_FAILED = 0x0FF00025;

	// 重置并获取accesstoken
	public final int MSG_RESET_ACCESSTOKEN_SUCCESS = 0x0FF00026;
	public final int MSG_RESET_ACCESSTOKEN_FAILD = 0x0FF00027;

	// 获取设备accesstoken
	public final int MSG_GETSG_ACCESSTOKEN_SUCCESS = 0x0FF00028;
	public final int MSG_GETSG_ACCESSTOKEN_FAILD = 0x0FF00029;

	// 解绑设备
	public final int MSG_UNBIND_GLASS_SUCCESS = 0x0FF0002A;
	public final int MSG_UNBIND_GLASS_FAILED = 0x0FF0002B;
	
	//体验设备
	public final int MSG_EXPERIENCE_SUCCESS = 0x0FF0002C;
	public final int MSG_EXPERIENCE_FAILED = 0x0FF0002D;
	// WiFi 状态
	public final int MSG_WIFI_DISCONNECTED = 0x0FF00031;
	/**
	 * These run out of order too: WIFI_UNNORMAL is 0x0FF0002E, WIFI_NORMAL 0x0FF0002F,
	 * STARTMQTT_DELAYED 0x0FF00030 and WIFI_DISCONNECTED 0x0FF00031.
	 */
	public final int MSG_WIFI_NORMAL = 0x0FF0002F;
	public final int MSG_WIFI_UNNORMAL = 0x0FF0002E;
	/**
	 * 0x0FF00031 is the highest value in use, so the next free value above the range is
	 * 0x0FF00032.
	 */
	public final int MSG_STARTMQTT_DELAYED = 0x0FF00030;	
}
