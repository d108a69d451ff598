/*
 * Performs blocking HTTP GET, PUT and POST calls over HttpURLConnection. Each reads the whole
 * response body into a string and passes it with a status code to the caller's WebResponse.
 * sendGet and sendPut also send one message before the request and another after it, which
 * sendPost does not. getStatusVal turns a server result code into a Gson-encoded
 * ErrorCode.ErrorVal with a Chinese message. getRandKey builds a double MD5 digest from the
 * current time and the app key and secret.
 */
package com.drabenor.sg.partner.http;

import android.util.Log;

import com.drabenor.framework.http.WebResponse;
import com.google.gson.Gson;
import com.dalvefen.sg.partner.utils.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class NBDHttp {

	public static String appkey = "YOUR_APP_KEY";
	public static String appskey = "YOUR_APP_SECRET";
	/**
	 * Null until getRandKey first runs; each call replaces it with the seconds value it hashed, so
	 * read it right after the key it belongs to.
	 */
	public static String timekey;

	public static int CODE_OK = 1000;
	/**
	 * Milliseconds, applied to both the connect and the read timeout in all three send methods.
	 */
	public static int TIME_OUT = 10000;

	/**
	 * Unlisted codes such as 1003 or 1022 keep an empty text but still carry the code, and 1007
	 * and 1023 map to the same message.
	 */
	public static String getStatusVal(int itemcode) {

		String val = "";
		switch (itemcode) {
		case 1000:
			val = "验证成功";
			break;
		case 1001:
			val = "验证失败";
			break;
		case 1002:
			val = "参数错误";
			break;
		case 1004:
			val = "模块不存在";
			break;
		case 1005:
			val = "邮箱已经被注册了";
			break;
		case 1006:
			val = "该手机号已被注册";
			break;
		case 1007:
			val = "昵称格式不正确";
			break;
		case 1008:
			val = "密码格式不正确";
			break;
		case 1009:
			val = "昵称已存在";
			break;

		case 1010:
			val = "手机格式错误";
			break;

		case 1011:
			val = "发送短信失败";
			break;
		case 1012:
			val = "验证码错误";
			break;
		case 1013:
			val = "验证码失效";
			break;

		case 1014:
			val = "图片验证码失效";
			break;

		case 1015:
			val = "用户名密码错误";
			break;
		case 1016:
			val = "获取失败，请重新登录";
			break;
		case 1017:
			val = "未知错误";
			break;
		case 1018:
			val = "图片大小超出范围";
			break;

		case 1019:
			val = "原密码错误";
			break;

		case 1020:
			val = "真实姓名不能为空";
			break;

		case 1021:
			val = "生日填写错误";
			break;

		case 1023:
			val = "昵称格式不正确";
			break;

		default:
			break;
		}

		ErrorCode.ErrorVal errorval = new ErrorCode.ErrorVal();
		errorval.errorCode = itemcode;
		errorval.errorText = val;
		Gson gson = new Gson();
		return gson.toJson(errorval);
	}

	/**
	 * The body reaches the caller only through dispatchResponse, with 200 whether the server
	 * answered normally or through the error stream; the returned string stays empty. Any
	 * exception, including a null token failing the equals check, ends in a 400 with a fixed
	 * network message.
	 */
	public static String sendGet(String url, String token, WebResponse response) {
		String result = "";
		StringBuffer sbResult = new StringBuffer();
		response.sendMessage(251658240);
		try {
			URL realUrl = new URL(url);
			HttpURLConnection conn = null;
			// 打开和URL之间的连接
			conn = (HttpURLConnection) realUrl.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setRequestMethod("GET");
			// Only a non-empty token adds the Authorization and multipart headers, so an empty
			// token sends a bare GET.
			if (!token.equals("")) {
				conn.addRequestProperty("Authorization", token);
				conn.setRequestProperty("Content-Type", "multipart/related");
				conn.setRequestProperty("boundary", "MyMultipartBoundary");
			}
			conn.connect();
			InputStream istream;
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				istream = conn.getInputStream();
			else
				istream = conn.getErrorStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					istream, "utf-8"));
			String output = "";

			// readLine drops line breaks, so a body of "a" and "b" on two lines arrives as "ab";
			// sendPut and sendPost join lines the same way.
			while ((output = br.readLine()) != null) {
				sbResult.append(output);
			}
			istream.close();
			response.dispatchResponse(200, sbResult);
			response.sendMessage(251658241);

		} catch (Exception connectException) {
			response.dispatchResponse(400, "无法连接到网络，请检查网络配置");
			response.sendMessage(251658241);
		}
		return result;
	}

	/**
	 * Unlike sendGet, it passes on the real HTTP status. On an exception it still dispatches
	 * whatever code and text it had reached, so a failure before getResponseCode gives code 0 and
	 * an empty string.
	 */
	public static String sendPut(String accessToken, String url, String param,
			final WebResponse response) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		int code = 0;
		response.sendMessage(251658240);
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			HttpURLConnection conn = (HttpURLConnection) realUrl
					.openConnection();
			// 设置通用的请求属性
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setRequestMethod("PUT");
			conn.addRequestProperty("Authorization", accessToken);
			conn.setRequestProperty("Content-Type", "application/json");
			// 发送请求体必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			Log.i("xing", param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
			} else {
				in = new BufferedReader(new InputStreamReader(
						conn.getErrorStream()));
			}
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
			response.dispatchResponse(code, result);
			response.sendMessage(251658241);
		} catch (Exception e) {
			response.dispatchResponse(code, result);
			response.sendMessage(251658241);
		}// 使用finally块来关闭输出流、输入流

		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * No request method is set; calling getOutputStream with doOutput enabled makes
	 * HttpURLConnection switch its default GET to POST. No Content-Type header is set, and 200 is
	 * dispatched for any server status.
	 */
	public static String sendPost(String url, String param,
			final WebResponse response) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";

		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			HttpURLConnection conn = (HttpURLConnection) realUrl
					.openConnection();
			// 设置通用的请求属性
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
			} else {
				in = new BufferedReader(new InputStreamReader(
						conn.getErrorStream()));
			}
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}

			response.dispatchResponse(200, result);

		} catch (Exception e) {
			response.dispatchResponse(400, "无法连接到网络，请检查网络配置");
		}// 使用finally块来关闭输出流、输入流

		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * For a clock at 5,678,900 ms, timekey becomes "5678". The first digest is MD5 of
	 * "5678appkey=" plus appkey, and the result is MD5 of that digest string with appskey
	 * appended.
	 */
	public static String getRandKey() {
		timekey = "" + (System.currentTimeMillis() / 1000);
		String str = MD5Util.GetMD5Code(timekey + "appkey=" + appkey);
		str = MD5Util.GetMD5Code(str + appskey);
		return str;
	}

}
