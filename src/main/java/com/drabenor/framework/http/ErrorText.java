package com.drabenor.framework.http;

/**
 * 错误信息定义类
 */
public class ErrorText {
	/** 无法连接网络 */
	public static final String ERROR_CONNECT = "无法连接到网络，请检查网络配置";
	/**
	 * These values are display text, not codes. BaseProxy puts ERROR_CONNECT into the Result value
	 * with code "-1".
	 */
	public static final String ERROR_PARAMETER = "传输参数错误";
	public static final String ERROR_PARSER_JSON = "分析数据错误";
	public static final String ERROR_TOKEN = "token不正确";
	public static final String ERROR_LOGIN = "登录信息输入错误";
	public static final String ERROR_DELCONTACT = "删除联系人失败";
	public static final String ERROR_EXITCONTACT = "联系人已存在";
}
