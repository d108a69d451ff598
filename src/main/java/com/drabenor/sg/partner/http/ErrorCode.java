/*
 * Defines numeric error codes and turns one into a JSON string that holds the code and a fixed
 * Chinese message. returnErrorText picks the message in a switch, with a default for any code it
 * does not list, then serializes an ErrorVal with Gson.
 */
package com.drabenor.sg.partner.http;

import android.util.Log;

import com.google.gson.Gson;

public class ErrorCode {
	
	/**
	 * Codes from 40000 to 40005 cover parsing and token failures; their messages in
	 * returnErrorText ask the user to log in again or say that a token request or clear failed.
	 */
	public final static int error_unkonwn = 40000;
	public final static int invalid_mutabletoken = 40001;
	public final static int invalid_access_token = 40002;
	public final static int request_mutabletoken_unsuccessful = 40003;
	public final static int request_access_token_unsuccessful = 40004;
	public final static int clear_all_access_token_fail = 40005;
	
	
	/**
	 * Codes from 40011 to 40020 cover activating, binding and listing glasses, plus timestamp and
	 * version checks.
	 */
	public final static int activate_glass_failed = 40011;
	public final static int activate_failed_glass_has_activated = 40012;
	public final static int binding_failed = 40013;
	/** 获取设备列表失败*/
	public final static int list_all_glasses_failed = 40014;
	public final static int update_binding_state_failed = 40015;
	public final static int service_checking_timespan_error = 40016;
	public final static int invalid_timespan = 40017;
	public final static int invalid_version = 40020;
	/**
	 * Codes from 40101 to 40107 cover login and registration: a wrong name or password, empty
	 * fields, and names or phone numbers already in use.
	 */
	public final static int incorrect_username_or_password = 40101;
	public final static int username_is_null = 40102;
	public final static int user_password_is_null = 40103;
	public final static int incorrect_user_info = 40104;
	public final static int username_already_exist = 40105;
	public final static int mobile_phone_is_null = 40106;
	public final static int mobile_phone_already_exist = 40107;
	/**
	 * Codes from 40210 to 40218 cover contacts, their multipart bodies and attachments, and JSON
	 * body parsing.
	 */
	public final static int contact_already_exist = 40210;
	public final static int contact_is_not_exist = 40211;
	public final static int get_contact_multipart_error = 40212;
	public final static int get_contact_multipart_length_error = 40213;
	public final static int json_body_data_is_null = 40214;
	public final static int read_json_body_data_error = 40215;
	public final static int do_not_support_upload_file_type = 40216;
	public final static int read_contact_attacment_error = 40217;
	public final static int json_format_incorrect = 40218;
	/**
	 * Codes 40310 and 40311 cover a missing resource and sharing to Sina Weibo.
	 */
	public final static int sourceItem_is_not_exist = 40310;
	public final static int share_sina_weibo_error = 40311;
	
	/**
	 * Codes from 40401 to 40415 cover client version checks and uploading update files.
	 */
	public final static int client_version_info_is_null = 40401;
	public final static int client_update_Type_is_null = 40402;
	public final static int client_update_Type_incorrect = 40403;
	public final static int version_info_format_incorrect = 40404;
	public final static int already_latest_version = 40405;
	public final static int update_request_page_size_incorrect = 40406;
	public final static int update_request_page_id_incorrect = 40407;
	public final static int list_version_info_fail = 40408;
	public final static int get_upload_update_file_name_fail = 40409;
	public final static int get_upload_update_file_fail = 40410;
	public final static int close_upload_update_file_error = 40411;
	public final static int make_upload_update_file_directory_error = 40412;
	public final static int create_upload_update_file_failed = 40413;
	public final static int upload_update_file_fail = 40414;
	public final static int save_version_info_fail = 40415;
	/**Nbd_API 没有返回*/
	public final static int NBD_API_no_response = 60001;
	/** NBD_API 请求错误*/
	public final static int NBD_API_error = 60002;
	/**
	 * This code has no case in returnErrorText, so it gets the default network message.
	 */
	public final static int Unknown_error = 50001;

	
	/**
	 * Maps an error code to a JSON string holding the code and its message.
	 */
	public static String returnErrorText(int errorCode){
		
		String errorText="";
		// Every code passed in is logged under the tag "xing" before it is mapped.
		Log.i("xing", "errorCode："+errorCode);
		// The case labels are the constants above, so changing a constant's value also changes
		// which message that number gets.
		switch(errorCode){
		case error_unkonwn:
			errorText="解析服务器错误";
			break;
		// An invalid mutabletoken and an invalid access_token both produce the same message asking
		// the user to log in again.
		case invalid_mutabletoken:errorText="服务器连接已断开，请重新登录";
			break;
		case invalid_access_token:errorText="服务器连接已断开，请重新登录";
			break;
		case request_mutabletoken_unsuccessful:errorText="获取mutabletoken失败";
			break;
		case request_access_token_unsuccessful:errorText="获取access_token失败";
			break;
		case clear_all_access_token_fail:errorText="清空access_token失败";
			break;
			
		case activate_glass_failed:errorText="激活眼镜失败";
			break;
		case activate_failed_glass_has_activated:errorText="此眼镜已经被其他账号激活";
			break;
		case binding_failed:errorText="眼镜绑定失败";
			break;
		case list_all_glasses_failed:errorText="获取眼镜列表失败";
			break;
		case update_binding_state_failed:errorText="更新眼镜绑定状态失败";
			break;
		case service_checking_timespan_error:errorText="服务端校验时间戳发生错误";
			break;
		case invalid_timespan:errorText="无效的时间戳";
			break;
		case invalid_version:errorText="无效的版本号";
			break;
		case incorrect_username_or_password:errorText="用户名密码不正确";
			break;
		case username_is_null:errorText="用户名为空";
			break;
		case user_password_is_null:errorText="密码为空";
			break;
		case incorrect_user_info:errorText="用户注册信息错误";
			break;
		case username_already_exist:errorText="用户名已经存在";
			break;
		case mobile_phone_is_null:errorText="手机号码为空";
			break;
		case mobile_phone_already_exist:errorText="手机号码已经使用";
			break;
		case contact_already_exist:errorText="手机号码已经使用";
			break;
		case contact_is_not_exist:errorText="联系人不存在";
			break;
		case get_contact_multipart_error:errorText="获取联系人多部分失败";
			break;
		case get_contact_multipart_length_error:errorText="获取联系人多部分长度失败";
			break;
		case json_body_data_is_null:errorText="json体数据为空";
			break;
		case read_json_body_data_error:errorText="读取json体数据错误";
			break;
		case do_not_support_upload_file_type:errorText="不支持上传文件类型";
			break;
		case read_contact_attacment_error:errorText="读取联系人附件错误";
			break;
		case json_format_incorrect:errorText="无效的json格式";
			break;
		case sourceItem_is_not_exist:errorText="资源不存在";
			break;
		case share_sina_weibo_error:errorText="分享新浪微博错误";
			break;
		case client_version_info_is_null:errorText="客户端版本信息为空";
			break;
		case client_update_Type_is_null:errorText="客户端更新类型为空";
			break;
		case client_update_Type_incorrect:errorText="客户端更新类型不正确";
			break;
		case version_info_format_incorrect:errorText="版本信息格式不正确";
			break;
		case already_latest_version:errorText="已经是最新版本";
			break;
		case update_request_page_size_incorrect:errorText="更新请求页码大小不正确";
			break;
		case update_request_page_id_incorrect:errorText="更新请求页码格式不正确";
			break;
		case list_version_info_fail:errorText="获取版本列表失败";
			break;
		case get_upload_update_file_name_fail:errorText="无法获取上传更新文件名称";
			break;
		case get_upload_update_file_fail:errorText="获取上传文件错误";
			break;
		case close_upload_update_file_error:errorText="关闭上传更新文件错误";
			break;
		case make_upload_update_file_directory_error:errorText="创建更新文件目录错误";
			break;
		case create_upload_update_file_failed:errorText="创建更新文件错误";
			break;
		case upload_update_file_fail:errorText="上传更新文件失败";
			break;
		case save_version_info_fail:errorText="保存版本信息错误";
			break;
		// Only 60001 has its own message here; NBD_API_error (60002) has no case and ends up in
		// the default.
		case NBD_API_no_response:
			errorText = "NBD服务连接超时，请重试";
			break;
		// Any code without a case, including 60002, 50001 and unknown numbers, gets the message
		// telling the user to check the network configuration.
		default:
			errorText = "无法连接到网络，请检查网络配置";
			break;
		}
		
		// The numeric code is kept next to the text, so callers can still branch on the number
		// after parsing the JSON.
		ErrorVal errorVal=new ErrorVal();
		errorVal.errorCode=errorCode;
		errorVal.errorText=errorText;
		Gson gson = new Gson();
		
		
		// For example, 40101 gives {"errorCode":40101,"errorText":"用户名密码不正确"}.
		return gson.toJson(errorVal);
	}
	
	/**
	 * Gson uses these public field names as JSON keys, so renaming a field changes the keys that
	 * callers parse.
	 */
	public static class ErrorVal{
		public int errorCode;
		public String errorText;
	}
}
