/*
 * Implements the member and device calls against the account and device web services, turning each
 * into an HTTP request and sending the outcome back to the caller as a message. Each public method
 * builds a URL or a JSON body, sends it through httpVisitor or NBDHttp, and passes a WebResponse
 * that wraps the caller's response. That callback reads the status code: 200 parses the reply and
 * updates the passed Member or SmartGlass, 400 turns the server error into text, and any other
 * code sends a fixed network-failure text. Most calls that need the signed-in user first check
 * HttpService.getMemberToken() and send message 266338305 with no text when it is null or empty.
 */
package com.drabenor.sg.partner.http;

import android.util.Log;

import com.drabenor.framework.http.BaseProxy;
import com.drabenor.framework.http.HttpUrl;
import com.drabenor.framework.http.HttpVisitor;
import com.drabenor.framework.http.Result;
import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.shared.models.Member;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each operation uses one pair of message numbers, one sent on success and one on failure, and the
 * failure message always carries a text string. Callers should switch on those numbers instead of
 * expecting a return value.
 */
public class MemberRequestImpl extends BaseProxy implements IMemberRequest,
		MessageDefine {
	/**
	 * Template Result shared by every callback. Each handler calls cloneResult() on it and fills
	 * the returned object instead of writing into this shared field.
	 */
	final Result mResult = new Result();

	/**
	 * The visitor passed to super becomes the inherited httpVisitor that most methods below send
	 * their requests through.
	 */
	protected MemberRequestImpl(HttpVisitor service) {
		super(service);
	}

	// 获取验证码
	@Override
	public void getIdentifyingCode(final WebResponse response,
			final String UserPhone) {

		// The URL is the user endpoint, a slash, then the phone number as given. For example,
		// phone "12345" gives serverUSERUrl + "/12345", and the string is not encoded.
		StringBuilder url = new StringBuilder(256);
		url.append(HttpUrl.serverUSERUrl);
		url.append("/");
		url.append(UserPhone);

		// A GET with no member token. On 200 it sends the success message with no payload, because
		// nothing in the reply body is read.
		httpVisitor.sendHttpGetResponseByteArray(url.toString(),
				new WebResponse(response) {
					@Override
					public void dispatchResponse(final int code,
							final Object value) {
						// analyseResult copies the raw reply value into the cloned Result, and
						// later branches read it through result.getValue().
						final Result result = mResult.cloneResult();
						analyseResult(result, value);
						// Only 200 and 400 are told apart. Every other code, including server
						// errors, falls to the final branch with the network text.
						if (code == HttpURLConnection.HTTP_OK) {
							response.sendMessage(266338309);
						} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
							try {
								// When the server reports NBD_API_error, the error text is treated
								// as a numeric status and mapped to a message by
								// NBDHttp.getStatusVal. For any other error code the server's text
								// is passed through unchanged.
								if (analyseErrorCode(result.getValue()) == ErrorCode.NBD_API_error) {
									String mMsg = NBDHttp
											.getStatusVal(Integer
													.parseInt(analyseErrorText(result
															.getValue())));
									response.sendMessage(
											266338310, mMsg);
								} else {
									response.sendMessage(
											266338310,
											analyseErrorText(result.getValue()));
								}
							} catch (JSONException | NumberFormatException e) {
								// Both a malformed error body and non-numeric error text end here,
								// so the caller still gets a failure message with a generic text.
								e.printStackTrace();
								response.sendMessage(
										266338310,
										"网络参数错误，请稍后再试");
							}
						} else {
							// Unlike the other branches, this calls the wrapper's own sendMessage
							// rather than response.sendMessage directly.
							sendMessage(266338310,
									"无法连接到网络，请检查网络配置");
						}
					}
				});
	}

	// 用户注册
	@Override
	public void Register(final WebResponse response, final Member member,
			final String mSmscode) {
		// A null member does nothing at all here: no request is sent and no message is posted, so
		// the caller gets no reply.
		if (member != null) {
			JSONObject jsonRequest;
			try {
				// JSON field names are fixed by the server contract. The SMS code comes from the
				// argument, and every other field is read from the member.
				jsonRequest = new JSONObject();
				jsonRequest.put("Mobile", member.getUserPhone());
				jsonRequest.put("Password", member.getUserPwd());
				jsonRequest.put("Smscode", mSmscode);
				jsonRequest.put("Nickname", member.getUserName());
				jsonRequest.put("Email", member.getUserEmail());
				jsonRequest.put("AccountId", member.getAccountId());
			} catch (Exception ex) {
				response.sendMessage(266338316,
						"传输参数错误");
				return;
			}

			// Only the key names are logged, not the values, so the password stays out of the log.
			Log.i("song", "request:" + jsonRequest.names());

			// Sent to serverUSERAddUrl without any member token, since registration runs before
			// the user has one.
			httpVisitor.sendHttpPostResponseByteArray(HttpUrl.serverUSERAddUrl,
					jsonRequest.toString(), new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								Log.i(TAG, "注册成功");
								try {
									// On success the member is filled from keys "Uid", "Uname" and
									// "Token". If a key is missing, getString throws and the
									// caller gets the parse-error failure, but fields set before
									// the throw stay on member.
									CJSONObject json = new CJSONObject(
											new JSONObject(result.getValue()));
									member.setUserId(json.getString("Uid"));
									member.setUserName(json.getString("Uname"));
									member.setToken(json.getString("Token"));
									response.sendMessage(266338311,
											member);
								} catch (JSONException e) {
									// The failure message number is reused for parse errors,
									// server errors and network errors, and only the text tells
									// them apart.
									response.sendMessage(266338312,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									// Same error mapping as in getIdentifyingCode: NBD_API_error
									// plus numeric text goes through getStatusVal, and anything
									// else keeps the raw text.
									if (analyseErrorCode(result.getValue()) == ErrorCode.NBD_API_error) {
										String mMsg = NBDHttp
												.getStatusVal(Integer
														.parseInt(analyseErrorText(result
																.getValue())));
										response.sendMessage(
												266338312, mMsg);
									} else {
										response.sendMessage(
												266338312,
												analyseErrorText(result.getValue()));
									}
								} catch (JSONException | NumberFormatException e) {
									e.printStackTrace();
									response.sendMessage(
											266338312,
											"网络参数错误，请稍后再试");
								}
							} else {
								// Any status other than 200 or 400 gets the fixed network-failure
								// text.
								sendMessage(
										266338312,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		}
	}

	// 密码修改
	@Override
	public void updatePwd(final WebResponse response, final Member member,
			final String newPwd) {
		// A null member gives no reply, like Register. A present member always gets some message.
		if (member != null) {
			final JSONObject json = new JSONObject();
			try {
				// The old password is read from member.getUserPwd(), so member must still hold the
				// current password when this is called.
				json.put("oldpass", member.getUserPwd());
				json.put("newpass", newPwd);
			} catch (Exception e) {
				response.sendMessage(266338316,
						"传输参数错误");
				return;
			}
			// The token is checked once here and read again inside the thread, so a token cleared
			// in between would reach sendPut as it then stands.
			if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
				// The PUT is made through NBDHttp.sendPut inside a newly started thread, not
				// through httpVisitor.
				new Thread() {
					@Override
					public void run() {
						super.run();
						NBDHttp.sendPut(HttpService.getMemberToken(), HttpUrl.serverUSERUrl,
								json.toString(), new WebResponse(response) {
									@Override
									public void dispatchResponse(final int code,
											final Object value) {
										final Result result = mResult
												.cloneResult();
										analyseResult(result, value);
										if (code == HttpURLConnection.HTTP_OK) {
											Log.i(TAG, "密码修改成功");
											// member keeps its old password until the server
											// answers 200, so a failed change leaves it as it was.
											member.setUserPwd(newPwd);
											response.sendMessage(
													266338330, member);
										} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
											try {
												if (analyseErrorCode(result
														.getValue()) == ErrorCode.NBD_API_error) {
													String mMsg = NBDHttp
															.getStatusVal(Integer
																	.parseInt(analyseErrorText(result
																			.getValue())));
													response.sendMessage(
															266338331,
															mMsg);
												} else {
													response.sendMessage(
															266338331,
															analyseErrorText(result.getValue()));
												}
											} catch (JSONException | NumberFormatException e) {
												e.printStackTrace();
												response.sendMessage(
														266338331,
														"网络参数错误，请稍后再试");
											}
										} else {
											sendMessage(
													266338331,
													"无法连接到网络，请检查网络配置");
										}
									}
								});
					}
				}.start();
			} else {
				// No token: the token-missing message is sent with no text and no request is made.
				response.sendMessage(266338305);
			}
		}

	}

	// 用户登录
	@Override
	public void Login(final WebResponse response, final Member member) {
		// Login answers a null member with a failure message, unlike Register, which stays silent.
		if (member != null) {
			JSONObject jsonRequest;
			try {
				jsonRequest = new JSONObject();
				// The login name comes from getLoginName(), not from the phone or nickname fields
				// used by Register.
				jsonRequest.put("username", member.getLoginName());
				jsonRequest.put("userpwd", member.getUserPwd());
				jsonRequest.put("AccountId", member.getAccountId());
			} catch (Exception ex) {
				response.sendMessage(266338307,
						"传输参数错误");
				return;
			}
			Log.i("song", "request body:" + jsonRequest.names());
			httpVisitor.sendHttpPostResponseByteArray(HttpUrl.serverLogin,
					jsonRequest.toString(), new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							// nStatus starts at 0 and stays 0 if the error body cannot be parsed.
							// That 0 is then what gets compared and mapped to text.
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									// Same fields as Register: "Uid", "Uname" and "Token" are set
									// on the member, which is then posted as the success payload.
									CJSONObject json = new CJSONObject(
											new JSONObject(result.getValue()));
									member.setUserId(json.getString("Uid"));
									member.setUserName(json.getString("Uname"));
									member.setToken(json.getString("Token"));
									sendMessage(266338306, member);
								} catch (JSONException e) {
									sendMessage(266338307,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									// Login does not drop to a generic text on a parse failure. It
									// goes on with whatever nStatus holds.
									nStatus = analyseErrorCode(result.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (nStatus == ErrorCode.NBD_API_error) {
									// If the error text is not a number, n stays 0 and
									// getStatusVal(0) supplies the message.
									int n = 0;
									try {
										n = Integer.parseInt(analyseErrorText(result
												.getValue()));
									} catch (JSONException | NumberFormatException e1) {
										e1.printStackTrace();
									}
									sendMessage(266338307,
											NBDHttp.getStatusVal(n));
								} else {
									// Errors other than NBD_API_error are turned into text through
									// ErrorCode.returnErrorText, not sent as the raw server text
									// as in Register.
									sendMessage(266338307,
											ErrorCode.returnErrorText(nStatus));
								}
							} else {
								sendMessage(266338307,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			// A null member gets the parameter-error text under the login failure number.
			response.sendMessage(266338307,
					"传输参数错误");
		}
	}

	// 获取用户信息
	@Override
	public void getMemberInfo(final WebResponse response, final Member member) {
		if (member != null) {
			final StringBuilder url = new StringBuilder(256);
			url.append(HttpUrl.serverUserInfo);
			// This GET overload takes the member token as its first argument, ahead of the URL.
			if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
				httpVisitor.sendHttpGetResponseByteArray(HttpService.getMemberToken(),
						url.toString(), new WebResponse(response) {
							@Override
							public void dispatchResponse(final int code,
									final Object value) {
								// The base dispatchResponse runs before this handler parses the
								// reply, and only some callbacks here make this call.
								super.dispatchResponse(code, value);
								int nStatus = 0;
								final Result result = mResult.cloneResult();
								analyseResult(result, value);
								Log.i("song", "code:" + code + ",result:"
										+ result.getValue());
								if (code == HttpURLConnection.HTTP_OK) {
									try {
										// Each field is trimmed before it is stored. The first
										// missing key throws, so the member can be left with only
										// the fields set before that key.
										CJSONObject json = new CJSONObject(
												new JSONObject(result
														.getValue()));
										member.setBirthday(json.getString(
												"birthday").trim());
										member.setUserEmail(json.getString(
												"email").trim());
										member.setUserPhone(json.getString(
												"mobile_phone").trim());
										member.setHeadPicture(json.getString(
												"profile_image").trim());
										member.setRealName(json.getString(
												"realname").trim());
										member.setSex(json.getString("sex")
												.trim());
										member.setUserName(json.getString(
												"nickname").trim());
										member.setUserId(json.getString(
												"user_id").trim());
										// The same member instance, now updated, is the success
										// payload.
										sendMessage(266338332, member);
									} catch (JSONException e) {
										sendMessage(
												266338333,
												"分析数据错误");
									}
								} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
									// As in Login: an unreadable error body leaves nStatus at 0,
									// and for NBD_API_error a non-numeric text leaves n at 0.
									try {
										nStatus = analyseErrorCode(result
												.getValue());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (nStatus == ErrorCode.NBD_API_error) {
										int n = 0;
										try {
											n = Integer
													.parseInt(analyseErrorText(result
															.getValue()));
										} catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}

										response.sendMessage(266338333,
												NBDHttp.getStatusVal(n));
									} else {
										response.sendMessage(266338333,
												ErrorCode.returnErrorText(nStatus));
									}
								} else {
									sendMessage(266338333,
											"无法连接到网络，请检查网络配置");
								}
							}
						});
			} else {
				// The token check comes after the null check, so a null member reports a parameter
				// error, not a missing token.
				response.sendMessage(266338305);
			}
		} else {
			response.sendMessage(266338333,
					"传输参数错误");
		}
	}

	// 修改用户信息
	@Override
	public void putMemberInfo(final WebResponse response, final Member member) {
		if (member != null) {
			final JSONObject json = new JSONObject();

			try {
				// Only birthday, sex, nickname and real name are sent, and the server's reply does
				// not change member.
				json.put("Birthday", member.getBirthday());
				json.put("Sex", member.getSex());
				json.put("Nickname", member.getUserName());
				json.put("Realname", member.getRealName());
			} catch (Exception e) {
				response.sendMessage(266338335,
						"传输参数错误");
				return;
			}
			// Same token guard and separate thread as updatePwd, here against serverUpdateUser.
			if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						NBDHttp.sendPut(HttpService.getMemberToken(), HttpUrl.serverUpdateUser,
								json.toString(), new WebResponse(response) {
									@Override
									public void dispatchResponse(int code,
											Object value) {
										int nStatus = 0;
										final Result result = mResult
												.cloneResult();
										analyseResult(result, value);
										if (code == HttpURLConnection.HTTP_OK) {
											// The success payload is the member as passed in,
											// since the reply body is not read.
											response.sendMessage(
													266338334, member);
										} else {
											Log.i("song", "code:" + code
													+ ",result:"
													+ result.getValue());
											if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
												try {
													nStatus = analyseErrorCode(result
															.getValue());
												} catch (JSONException e) {
													e.printStackTrace();
												}
												if (nStatus == ErrorCode.NBD_API_error) {
													// Any exception in this block, not only a parse
													// error, turns into the fixed update-failed text
													// under the same failure number.
													try {
														int mCode = Integer
																.parseInt(analyseErrorText(result
																		.getValue()));
														String strError = NBDHttp
																.getStatusVal(mCode);
														Log.i("song", "error:"
																+ strError);
														response.sendMessage(
																266338335,
																strError);
													} catch (Exception e) {
														response.sendMessage(
																266338335,
																"修改失败");
													}

												} else {
													response.sendMessage(
															266338335,
															ErrorCode.returnErrorText(nStatus));
												}
											} else {
												sendMessage(
														266338335,
														"无法连接到网络，请检查网络配置");
											}
										}
									}
								});
					}
				}.start();
			} else {
				response.sendMessage(266338305);
			}
		}
	}

	// 获取新的MG_accessToken
	@Override
	public void getNewToken(final WebResponse response, final Member member) {
		if (member != null) {
			final JSONObject jsonRequest;
			try {
				jsonRequest = new JSONObject();
				jsonRequest.put("publicKey", "");
			} catch (Exception ex) {
				response.sendMessage(266338337,
						"传输参数错误");
				return;
			}

			// The two header arrays are parallel by index: "Authorization" takes member.getToken()
			// and "CipherVersion" takes "cipherV1". This call uses the member's own token, not
			// HttpService.getMemberToken().
			httpVisitor.sendHttpPostResponseByteArray(HttpUrl.mgGetToken, new String[] {
					"Authorization", "CipherVersion" }, new String[] {
					member.getToken(), "cipherV1" }, jsonRequest.toString(),
					new WebResponse(response) {
						@Override
						public void dispatchResponse(int code, Object value) {
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									CJSONObject json = new CJSONObject(
											new JSONObject(result.getValue()));
									// On success the member gets the values of "accessToken" and
									// "encryptMutableToken".
									member.setMaccesstoken(json
											.getString("accessToken"));
									member.setMutabletoken(json
											.getString("encryptMutableToken"));
									response.sendMessage(266338336,
											member);
								} catch (JSONException e) {
									response.sendMessage(
											266338337,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									nStatus = analyseErrorCode(result.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// This method, like the device calls below, does not map
								// NBD_API_error through getStatusVal. Every 400 goes through
								// returnErrorText.
								response.sendMessage(266338337,
										ErrorCode.returnErrorText(nStatus));
							} else {
								sendMessage(266338337,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			response.sendMessage(266338337,
					"传输参数错误");
		}
	}

	// 获取设备列表
	@Override
	public void getDeviceList(final WebResponse response) {
		// A GET with the member token. The reply is expected to be a JSON array, one object per
		// device.
		if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
			httpVisitor.sendHttpGetResponseByteArray(HttpService.getMemberToken(),
					HttpUrl.mgListdevice, new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							// The base dispatchResponse runs first, as in getMemberInfo.
							super.dispatchResponse(code, value);
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									// 创建眼镜列表
									JSONArray jarray = new JSONArray(result
											.getValue());
									// A new DataBaseUtil is created for each reply, and every kept
									// device is written through it as it is read.
									ArrayList<SmartGlass> list_device = new ArrayList<SmartGlass>();
									SmartGlass device;
									String bindingState;
									CJSONObject json;
									int bindingState_int;
									DataBaseUtil dbUtil = new DataBaseUtil();

									// The loop stops at the first entry that fails to parse.
									// Devices already inserted stay in the database, but the
									// caller gets only the failure message, not the partial list.
									for (int i = 0; i < jarray.length(); i++) {
										json = new CJSONObject(
												jarray.getJSONObject(i));

										bindingState = json
												.getString("BindingState");
										// BindingState arrives as a string and must be a decimal
										// integer. Text such as "" or "x" throws
										// NumberFormatException and ends the whole parse.
										bindingState_int = Integer
												.parseInt(bindingState);
										// Only states 0 and 1 are kept. For example, entries with
										// states "1", "3" and "0" give a list of two devices, and
										// the "3" entry is neither stored nor returned.
										if (bindingState_int == 0
												|| bindingState_int == 1) {
											device = new SmartGlass();
											device.setAccessToken(json
													.getString("AccessToken"));
											device.setSerialNo(json
													.getString("SerialNo"));
											device.setModel(json
													.getString("Model"));
											device.setBindingState(json
													.getString("BindingState"));
											// The device is stored before it is added to the list,
											// so the two stay in the same order.
											dbUtil.insertDeviceItem(device);
											list_device.add(device);
										}
									}
									sendMessage(266338338, list_device);
								} catch (JSONException | NumberFormatException e) {
									// Both JSON errors and non-numeric BindingState values end
									// here.
									sendMessage(266338339,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									nStatus = analyseErrorCode(result.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								response.sendMessage(266338339,
										ErrorCode.returnErrorText(nStatus));
							} else {
								sendMessage(266338339,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			response.sendMessage(266338305);
		}
	}

	// 更新眼镜AccessToken
	@Override
	public void ModifyAccessToken(final WebResponse response,
			final SmartGlass device) {
		// device is used without a null check. A null device makes getAccessToken throw inside the
		// try, and the catch reports it as a parameter error.
		final JSONObject jsonRequest;
		try {
			jsonRequest = new JSONObject();
			jsonRequest.put("accessToken", device.getAccessToken());
			jsonRequest.put("serialNo", device.getSerialNo());
		} catch (Exception ex) {
			response.sendMessage(266338343,
					"传输参数错误");
			return;
		}

		if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
			// The member token goes into the Authorization header here, not as the separate token
			// argument used by the GET calls.
			httpVisitor.sendHttpPutResponseByteArray(
					HttpUrl.mgModifyAccessToken, new String[] {
							"Authorization", "CipherVersion" }, new String[] {
							HttpService.getMemberToken(), "cipherV1" },
					jsonRequest.toString(), new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									CJSONObject json = new CJSONObject(
											new JSONObject(result.getValue()));
									// On success the device takes the server's returned
									// accessToken and serialNo, replacing the values that were
									// sent.
									device.setAccessToken(json
											.getString("accessToken"));
									device.setSerialNo(json
											.getString("serialNo"));
									response.sendMessage(
											266338342, device);
								} catch (Exception e) {
									// This catch takes any exception, not only JSONException, so
									// every parse problem gives the parse-error text.
									response.sendMessage(
											266338343,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									nStatus = analyseErrorCode(result.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								response.sendMessage(
										266338343,
										ErrorCode.returnErrorText(nStatus));
							} else {
								sendMessage(266338343,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			response.sendMessage(266338305);
		}

	}

	// 获取眼镜的AccessToken
	@Override
	public void getAccessToken(final WebResponse response,
			final SmartGlass device) {
		// device is read before the token check. A null device throws here, outside any try.
		final StringBuilder url = new StringBuilder(256);
		url.append(HttpUrl.mgGetAccessToken);
		// The serial number is added as the last path segment. For example, serial "A1" gives
		// mgGetAccessToken + "/A1".
		url.append("/" + device.getSerialNo());
		if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
			httpVisitor.sendHttpGetResponseByteArray(HttpService.getMemberToken(),
					url.toString(), new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							super.dispatchResponse(code, value);
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									CJSONObject json = new CJSONObject(
											new JSONObject(result.getValue()));
									device.setAccessToken(json
											.getString("accessToken"));
									device.setSerialNo(json
											.getString("serialNo"));
									sendMessage(266338344, device);
								} catch (JSONException e) {
									sendMessage(266338345,
											"分析数据错误");
								}
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									nStatus = analyseErrorCode(result.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								response.sendMessage(266338345,
										ErrorCode.returnErrorText(nStatus));
							} else {
								sendMessage(266338345,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			response.sendMessage(266338305);
		}
	}

	// 更新眼镜绑定状态
	@Override
	public void ModifyBindingState(final WebResponse response,
			SmartGlass device) {
		// No token check is made here, unlike UnBindingGlass. The token is passed to the PUT as
		// HttpService.getMemberToken() returns it.
		JSONObject jsonRequest;
		try {
			jsonRequest = new JSONObject();
			jsonRequest.put("accessToken", device.getAccessToken());
			jsonRequest.put("serialNo", device.getSerialNo());
			jsonRequest.put("bindingState", device.getBindingState());
		} catch (Exception ex) {
			response.sendMessage(266338341,
					"传输参数错误");
			return;
		}
		// This PUT overload takes the token, URL, body, a false flag and the callback. On 200 only
		// the success number is sent, with no payload.
		httpVisitor.sendHttpPutResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.mgModifyBindingState, jsonRequest.toString(), false,
				new WebResponse(response) {
					@Override
					public void dispatchResponse(final int code,
							final Object value) {
						int nStatus = 0;
						final Result result = mResult.cloneResult();
						analyseResult(result, value);
						if (code == HttpURLConnection.HTTP_OK) {
							response.sendMessage(266338340);
						} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
							try {
								nStatus = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338341,
									ErrorCode.returnErrorText(nStatus));
						} else {
							sendMessage(266338341,
									"无法连接到网络，请检查网络配置");
						}
					}
				});
	}

	// 软件解绑接口
	@Override
	public void UnBindingGlass(final WebResponse response, SmartGlass device) {
		JSONObject jsonRequest;
		try {
			jsonRequest = new JSONObject();
			jsonRequest.put("accessToken", device.getAccessToken());
			jsonRequest.put("serialNo", device.getSerialNo());
			// The binding state is always sent as the fixed value "3", whatever
			// device.getBindingState() holds.
			jsonRequest.put("bindingState", "3");
		} catch (Exception ex) {
			response.sendMessage(266338347,
					"传输参数错误");
			return;
		}
		// Same endpoint as ModifyBindingState, but guarded by the token check and sending its own
		// pair of message numbers.
		if (HttpService.getMemberToken() != null && !"".equals(HttpService.getMemberToken())) {
			httpVisitor.sendHttpPutResponseByteArray(HttpService.getMemberToken(),
					HttpUrl.mgModifyBindingState, jsonRequest.toString(), false,
					new WebResponse(response) {
						@Override
						public void dispatchResponse(final int code,
								final Object value) {
							int nStatus = 0;
							final Result result = mResult.cloneResult();
							analyseResult(result, value);
							if (code == HttpURLConnection.HTTP_OK) {
								response.sendMessage(266338346);
							} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
								try {
									nStatus = analyseErrorCode(result
											.getValue());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								response.sendMessage(266338347,
										ErrorCode.returnErrorText(nStatus));
							} else {
								sendMessage(266338347,
										"无法连接到网络，请检查网络配置");
							}
						}
					});
		} else {
			response.sendMessage(266338305);
		}
	}

	// 体验账号登录
	@Override
	public void Experience(final WebResponse response, final Member member) {
		// No token or header is sent, and the member is filled entirely from the reply.
		String url = HttpUrl.serverExperience;
		httpVisitor.sendHttpGetResponseByteArray(url,
				new WebResponse(response) {
					@Override
					public void dispatchResponse(final int code,
							final Object value) {
						final Result result = mResult.cloneResult();
						analyseResult(result, value);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								CJSONObject json = new CJSONObject(
										new JSONObject(result.getValue()));
								member.setUserId(json.getString("Uid"));
								member.setToken(json.getString("Token"));
								member.setAccountId((json.getString("AccountID")));
								// getInt requires "AccountBindingState" to be present and readable
								// as an integer, or the whole response counts as a parse error.
								member.setBindingStatus(json
										.getInt("AccountBindingState"));

								CJSONObject JsonToken = new CJSONObject(
										json.getJSONObject("MutToken"));
								// This replaces the user id set from "Uid" a few lines above, so
								// member ends with the "UserId" from the nested "MutToken" object.
								member.setUserId(JsonToken.getString("UserId"));
								member.setMaccesstoken(JsonToken
										.getString("accessToken"));
								member.setMutabletoken(JsonToken
										.getString("MutableToken"));
								// The experience flag is set only after every field has been read,
								// so a parse failure never marks the member as an experience
								// account.
								member.setExperience(true);
								response.sendMessage(266338348, member);
							} catch (JSONException e) {
								e.printStackTrace();
								response.sendMessage(266338349,
										"分析数据错误");
							}
						} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
							// A 400 body that cannot be parsed leaves nResult at 0, and
							// returnErrorText(0) supplies the failure text.
							int nResult = 0;
							try {
								nResult = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338349,
									ErrorCode.returnErrorText(nResult));
						} else {
							sendMessage(266338349,
									"无法连接到网络，请检查网络配置");
						}
					}
				});
	}
}
