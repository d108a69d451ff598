/*
 * Wraps the partner server's contact, SMS and token endpoints. Each public method builds a URL or
 * JSON body, checks that HttpService holds a non-empty member token, and hands the request to the
 * inherited httpVisitor together with an anonymous WebResponse. When the reply arrives,
 * dispatchResponse fills a Result obtained from mResult. On HTTP 200 it parses or forwards the
 * body; otherwise it turns the server's error code into text through ErrorCode. Every outcome goes
 * back through the caller's WebResponse with a numeric message code, so callers learn results
 * asynchronously rather than from return values.
 */
package com.drabenor.sg.partner.http;

import android.util.Log;

import com.drabenor.framework.http.BaseProxy;
import com.drabenor.framework.http.HttpUrl;
import com.drabenor.framework.http.HttpVisitor;
import com.drabenor.framework.http.Result;
import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;
import com.dalvefen.sg.shared.models.SMSInfo;
import com.dalvefen.sg.shared.models.TokenInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequestImpl extends BaseProxy implements MessageDefine,
		IWebRequest {

	/**
	 * Template for every request; each callback fills the Result returned by cloneResult() on it,
	 * so no callback here writes into this field itself.
	 */
	final Result mResult = new Result();

	/**
	 * The visitor is handed to BaseProxy; every request below goes through the inherited
	 * httpVisitor.
	 */
	protected WebRequestImpl(HttpVisitor service) {
		super(service);
	}

	/**
	 * Fetches the contact list with a GET and, on success, replaces both the member's in-memory
	 * contacts and the local database contents with the server's list before sending the member
	 * back.
	 */
	@Override
	public void getContacts(WebResponse response, Member member) {

		StringBuilder url = new StringBuilder(256);
		url.append(HttpUrl.serverContactlist);
		// A null member is rejected before any request is made, with the parameter-error text.
		if (member == null) {
			response.sendMessage(266338314, "传输参数错误");
			return;
		}

		// The same guard appears in every method: a null or empty member token ends the call with
		// message 266338305, and no request is sent.
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}

		Log.i(TAG, url.toString());
		httpVisitor.sendHttpGetResponseByteArray(HttpService.getMemberToken(),
				url.toString(), new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						// Each reply is parsed into the Result returned by cloneResult(), leaving
						// mResult itself untouched here.
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								Log.i(TAG, result.getValue());
								JSONObject json_obj = new JSONObject(result
										.getValue());
								JSONArray jarray = json_obj
										.getJSONArray("contacts");

								// The member's existing list object is cleared and refilled rather
								// than replaced, and the database table is cleared too; if parsing
								// fails partway, both keep only the contacts added before the
								// failure.
								ArrayList<MyContact> list_contacts = member
										.getList_myContacts();
								list_contacts.clear();
								Log.i(TAG, jarray.length() + " length");
								DataBaseUtil dbutil = new DataBaseUtil();
								dbutil.clearContact();
								// Each array element becomes one MyContact that is written to the
								// database and appended to the list in the same pass, so the list
								// keeps the server's array order.
								for (int i = 0; i < jarray.length(); i++) {
									JSONObject jobj = jarray.getJSONObject(i);
									MyContact contact = new MyContact();
									contact.initContact(jobj);
									dbutil.insertContactItem(contact);
									list_contacts.add(contact);
								}
								member.setList_myContacts(list_contacts);
								response.sendMessage(266338313, member);
							} catch (JSONException e) {
								response.sendMessage(266338314, "分析数据错误");
							}
						} else {
							// Failure path repeated in the other methods: the body is parsed for
							// an error code, and if that parse throws, errorcode stays 0 and
							// ErrorCode.returnErrorText(0) supplies the text.
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338314,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Creates a contact with a POST carrying a JSON description plus the image stream, then
	 * refreshes the same MyContact from the server's reply.
	 */
	@Override
	public void AddContacts(WebResponse response, final MyContact mContact,
			InputStream imgStream, String image_type) {

		// A null contact returns at once without sending any message to response.
		if (mContact == null) {
			return;
		}

		JSONObject json;
		// Any exception while building the body is caught as Exception and reported with the
		// parameter-error text; the body is built before the token check, so build errors are
		// reported first.
		try {
			json = new JSONObject();
			json.put("kind", "mirror#contact");
			json.put("source", "");
			json.put("id", mContact.getContactId());
			JSONArray jarray = new JSONArray();
			// imageUrls is sent as an empty array here; the image itself travels as the separate
			// imgStream argument.
			json.put("imageUrls", jarray);
			json.put("displayName", mContact.getDisplayName());
			json.put("phoneNumber", getStrPhones(mContact));
			json.put("priority", "1");
			Log.i(TAG, "addContact: " + json.toString());

		} catch (Exception e) {
			response.sendMessage(266338316, "传输参数错误");
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}

		httpVisitor.sendHttpPostResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverContactUrl, json.toString(), imgStream,
				image_type, true, new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								JSONObject jobject = new JSONObject(result
										.getValue());
								// initContact fills the caller's own mContact from the reply, so
								// the object passed in is the one sent back, now holding the
								// server's values.
								mContact.initContact(jobject);
								response.sendMessage(266338315, mContact);
							} catch (JSONException e) {
								response.sendMessage(266338316, "分析数据错误");
							}
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338316,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Serialises the contact's phones as a JSON array whose first element is {"defaultphone": ...}
	 * and whose remaining elements are one object per PhoneType; e.g. a contact with two phones
	 * yields three elements.
	 */
	private JSONArray getStrPhones(MyContact contact) {
		ArrayList<PhoneType> list_phone = contact.getPhoneNumber();
		JSONArray jarray = new JSONArray();
		// The first element carries the default phone number.
		JSONObject jsontop = new JSONObject();
		try {
			jsontop.put("defaultphone", contact.getDefaultPhone());
			jarray.put(jsontop);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A phone whose put fails is logged and skipped, so the array can hold fewer entries than
		// there are phones; a null phone list throws NullPointerException out of this method,
		// which the callers' catch blocks report as a parameter error.
		for (int i = 0; i < list_phone.size(); i++) {
			PhoneType ptype = list_phone.get(i);
			JSONObject json = new JSONObject();
			try {
				json.put("type", ptype.getType());
				json.put("typeName", ptype.getTypeName());
				json.put("phoneNamber", ptype.getPhoneNamber());
				jarray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jarray;
	}

	/**
	 * Sends the same body as AddContacts, but with PUT to the same URL; on HTTP 200 the reply body
	 * is not parsed, and the caller's mContact is sent back unchanged.
	 */
	@Override
	public void UpdateContacts(WebResponse response,
			final MyContact mContact, InputStream imgStream, String image_type) {
		if (mContact == null) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("kind", "mirror#contact");
			json.put("source", "");
			json.put("id", mContact.getContactId());
			JSONArray jarray = new JSONArray();
			json.put("imageUrls", jarray);
			json.put("displayName", mContact.getDisplayName());
			json.put("phoneNumber", getStrPhones(mContact));
			json.put("priority", "1");

		} catch (Exception e) {
			response.sendMessage(266338318, "传输参数错误");
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}
		httpVisitor.sendHttpPutResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverContactUrl, json.toString(), imgStream,
				image_type, true, new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							response.sendMessage(266338317, mContact);
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338318,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Deletes one contact with DELETE on the list URL plus "/" and the id; e.g. id "42" gives
	 * serverContactlist + "/42", and a null id becomes the text "null".
	 */
	@Override
	public void DeleteContacts(WebResponse response, String mContactId) {
		StringBuilder url = new StringBuilder(256);
		url.append(HttpUrl.serverContactlist + "/" + mContactId);

		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}
		httpVisitor.sendHttpDeleteResponseByteArray(HttpService.getMemberToken(),
				url.toString(), new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							// A 200 alone is not enough: the body must equal "ok" ignoring case
							// ("OK" also passes); any other body is reported as a failed delete.
							if (result.getValue().toLowerCase().equals("ok")) {
								response.sendMessage(266338319,
										result.getValue());
							} else {
								response.sendMessage(266338320, "删除联系人失败");
							}
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338320,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Uploads one SMS as a timeline item with a POST; on HTTP 200 the reply text is forwarded once
	 * it parses as JSON.
	 */
	@Override
	public void syncSmsInfo(WebResponse response, SMSInfo smsinfo) {
		JSONObject json;
		// A null smsinfo throws inside this try and is reported with message 266338327 and the
		// parameter-error text, like any other build failure.
		try {
			json = new JSONObject();
			json.put("kind", "mirror#timelineItem");
			json.put("sourceItemId", smsinfo.get_id());

			JSONObject jcreator = new JSONObject();

			jcreator.put("phoneNumber", smsinfo.getPhoneNumber());
			// Received messages put the phone number under creator and all others under
			// recipients, so exactly one of the two keys is present.
			if (smsinfo.getStatus() == SMSInfo.status_receive) {
				json.put("creator", jcreator);
			} else { // 如果是我发出的短信，就吧信息换到发件人
				json.put("recipients", jcreator);
			}
			// created is the SMS creation time formatted by MyGlassHelper.timeFormat, while the id
			// and phone number are copied as stored.
			json.put("created", MyGlassHelper.timeFormat(smsinfo
					.getCreation_time()));
			// Newlines are removed, not replaced with spaces, so "a\nb" is sent as "ab".
			json.put("text", smsinfo.getContent().replace("\n", ""));

			JSONObject jnotify = new JSONObject();
			jnotify.put("level", "self");
			json.put("notification", jnotify);
		} catch (Exception e) {
			response.sendMessage(266338327, "传输参数错误");
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}
		httpVisitor.sendHttpPostResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverSMSUrl, json.toString(), false,
				new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								// Only checks that the reply is valid JSON.
								new JSONObject(result.getValue());

								// The raw reply string goes to the caller, not the parsed object;
								// a 200 body that is not JSON is forwarded under message 266338327
								// instead.
								response.sendMessage(266338326,
										result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
								response.sendMessage(266338327,
										result.getValue());
							}

						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338327,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Registers a token for the member's app with a POST and turns the reply into a TokenInfo.
	 */
	@Override
	public void uploadToken(WebResponse response, Member member,
			boolean iseventbus) {
		if (member == null) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("appname", member.getAppname());
			// access_token and tokentype are included only when iseventbus is true; otherwise the
			// body carries just appname, created and expire_id.
			if (iseventbus) {
				json.put("access_token", member.getAccess_token());
				json.put("tokentype", member.getTokenType());
			}
			// created is the current time from MyGlassHelper, and expire_id is sent as the string
			// "0".
			json.put("created", MyGlassHelper.currentTime());
			json.put("expire_id", "0");
			Log.i(TAG, "uploadToken:" + member.getAppname());

		} catch (Exception e) {
			response.sendMessage(266338316, "传输参数错误");
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}

		httpVisitor.sendHttpPostResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverUserToken, json.toString(), false,
				new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							// Every listed key must be present in the reply; a missing one throws
							// JSONException, and message 266338322 is sent instead of a TokenInfo.
							try {
								JSONObject jobject = new JSONObject(result
										.getValue());
								TokenInfo tokenInfo = new TokenInfo();
								tokenInfo.Id = jobject.getString("Id");
								tokenInfo.Userid = jobject.getString("Userid");
								tokenInfo.Openid = jobject.getString("Openid");
								tokenInfo.Access_token = jobject
										.getString("Access_token");
								tokenInfo.Tokentype = jobject
										.getString("Tokentype");
								tokenInfo.Appname = jobject.getString("Appname");
								tokenInfo.Created = jobject.getString("Created");
								tokenInfo.Expires_in = jobject
										.getString("Expires_in");
								tokenInfo.Expires_time = jobject
										.getString("Expires_time");
								tokenInfo.Username = jobject
										.getString("Username");
								tokenInfo.Userpwd = jobject.getString("Userpwd");
								Log.i(TAG, "token id:" + tokenInfo.Id);
								response.sendMessage(266338321, tokenInfo);
							} catch (JSONException e) {
								e.printStackTrace();
								response.sendMessage(266338322, "分析数据错误");
							}
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338322,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Same flow as uploadToken, but sent with PUT, and the given tokenId and the member's user id
	 * are added to the body; replies are parsed the same way.
	 */
	@Override
	public void updateToken(WebResponse response, Member member, String tokenId,
			boolean iseventbus) {
		if (member == null) {
			return;
		}
		JSONObject json;
		try {
			json = new JSONObject();

			json.put("id", tokenId);
			json.put("Userid", member.getUserId());
			json.put("appname", member.getAppname());
			if (iseventbus) {
				json.put("access_token", member.getAccess_token());
				json.put("tokentype", member.getTokenType());
			}
			json.put("created", MyGlassHelper.currentTime());
			json.put("expire_id", "0");
			Log.i(TAG, "updateToken:" + tokenId);

		} catch (Exception e) {
			response.sendMessage(266338316, "传输参数错误");
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}

		httpVisitor.sendHttpPutResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverUserToken, json.toString(), false,
				new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								JSONObject jobject = new JSONObject(result
										.getValue());
								TokenInfo tokenInfo = new TokenInfo();
								tokenInfo.Id = jobject.getString("Id");
								tokenInfo.Userid = jobject.getString("Userid");
								tokenInfo.Openid = jobject.getString("Openid");
								tokenInfo.Access_token = jobject
										.getString("Access_token");
								tokenInfo.Tokentype = jobject
										.getString("Tokentype");
								tokenInfo.Appname = jobject.getString("Appname");
								tokenInfo.Created = jobject.getString("Created");
								tokenInfo.Expires_in = jobject
										.getString("Expires_in");
								tokenInfo.Expires_time = jobject
										.getString("Expires_time");
								tokenInfo.Username = jobject
										.getString("Username");
								tokenInfo.Userpwd = jobject.getString("Userpwd");
								Log.i(TAG, "token id:" + tokenInfo.Id);
								response.sendMessage(266338321, tokenInfo);
							} catch (JSONException e) {
								e.printStackTrace();
								response.sendMessage(266338322, "分析数据错误");
							}
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338322,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Deletes a token by id with DELETE on the token URL plus "/" and the id, and like
	 * DeleteContacts requires an "ok" body on 200 before reporting message 266338324.
	 */
	@Override
	public void deleteToken(WebResponse response, String tokenId) {
		StringBuilder url = new StringBuilder(256);
		url.append(HttpUrl.serverUserToken + "/" + tokenId);
		Log.i(TAG, "deleteToken url:" + url.toString());
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}
		httpVisitor.sendHttpDeleteResponseByteArray(HttpService.getMemberToken(),
				url.toString(), new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							if (result.getValue().toLowerCase().equals("ok")) {
								response.sendMessage(266338324,
										result.getValue());
							} else {
								response.sendMessage(266338325, "删除联系人失败");
							}
						} else {
							// Unlike the other failure paths, this one does not log the reply body
							// before parsing the error code.
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338325,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}

	/**
	 * Lists the member's tokens with a GET; the member is only null-checked, not otherwise used,
	 * and a null member gets the same message 266338305 as a missing token.
	 */
	@Override
	public void getTokens(WebResponse response, Member member) {
		if (member == null) {
			response.sendMessage(266338305);
			return;
		}
		if (HttpService.getMemberToken() == null
				|| "".equals(HttpService.getMemberToken())) {
			response.sendMessage(266338305);
			return;
		}
		httpVisitor.sendHttpGetResponseByteArray(HttpService.getMemberToken(),
				HttpUrl.serverUserToken, new WebResponse(response) {
					@Override
					public void dispatchResponse(int code, Object obj) {
						Result result = mResult.cloneResult();
						analyseResult(result, obj);
						if (code == HttpURLConnection.HTTP_OK) {
							try {
								// Only checks that the reply is valid JSON.
								new JSONObject(result.getValue());
								// The raw string, not the parsed object, goes to the caller under
								// 266338328; a body that is not JSON yields 266338329 with the
								// parse-error text.
								response.sendMessage(266338328,
										result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
								response.sendMessage(266338329, "分析数据错误");
							}
						} else {
							Log.i(TAG, "request result:" + result.getValue());
							int errorcode = 0;
							try {
								errorcode = analyseErrorCode(result.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							response.sendMessage(266338329,
									ErrorCode.returnErrorText(errorcode));
						}
					}
				});
	}
}
