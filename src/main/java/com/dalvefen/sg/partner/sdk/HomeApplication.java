/*
 * Android application object that relays SMS between a connected partner device and the phone.
 * onCreate sets up database config, user preferences and two broadcast receivers; sendSMS parses a
 * JSON request and sends it through SmsManager, and each send result comes back to SmsSentReceiver
 * as an SMS_SEND_ACTIOIN broadcast. On success the receiver records the message in the system sent
 * box with writeToDataBase and reports it through a fresh SGPartnerSDK binding, and
 * TransReciverSMS reports received messages the same way. Every binding is stored in static
 * mSGInstance and released by unBind once its status is sent.
 */
package com.dalvefen.sg.partner.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.drabenor.sg.partner.database.DataBaseConfig;
import com.google.gson.Gson;
import com.lenovo.vcs.weaver.enginesdk.common.UserPreferences;
import com.dalvefen.sg.partner.sdk.receivers.TimeTickReceiver;
import com.dalvefen.sg.partner.ui.BaseFragmentActivity;
import com.dalvefen.sg.shared.models.SMSInfo;

import org.json.JSONObject;

import java.util.ArrayList;

public class HomeApplication extends Application implements BaseFragmentActivity.ServiceConnectionListener {

	/**
	 * Set in onCreate, so getInstance returns null before the application object is created.
	 */
	private static HomeApplication mInstance = null;
	private static SmsSentReceiver smsSentReceiver;

	private static String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private static String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

	/**
	 * Holds only the latest binding; each bindTo call overwrites it, and unBind releases whatever
	 * is stored here at that moment.
	 */
	private static SGPartnerSDK.BindServiceConnection mSGInstance;
	private static Context mContext;

	/**
	 * The message from the latest sendSMS call; the sent receiver and writeToDataBase read and
	 * update this shared object.
	 */
	private SMSInfo smsInfo;

	/**
	 * Remembers which smsInfo has already been reported, so several RESULT_OK broadcasts for one
	 * message, one per part of a split text, report it only once.
	 */
	private SMSInfo lastSentInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		new DataBaseConfig(this);
		UserPreferences.init(this);
		mContext = this;
		mInstance = this;

		IntentFilter smsSentFilter;
		// 注册Action，即只要有发送这个广播，smsSentReceiver都可以收到
		smsSentFilter = new IntentFilter(SMS_SEND_ACTIOIN);
		smsSentReceiver = new SmsSentReceiver();
		registerReceiver(smsSentReceiver, smsSentFilter);

		// ACTION_TIME_TICK fires once a minute and is delivered only to receivers registered in
		// code, so it has to be registered here.
		IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		TimeTickReceiver receiver = new TimeTickReceiver();
		this.registerReceiver(receiver, timeTickFilter);

	}

	public static HomeApplication getInstance() {
		return mInstance;
	}

	/**
	 * 发送短信
	 * 
	 * @param smsinfo
	 */
	public void sendSMS(String smsinfo) {

		// smsInfo is replaced before parsing, so even a malformed request discards the previous
		// message.
		smsInfo = new SMSInfo();

		String mobile = "";
		String content = "";
		String id = "";

		// Json解析

		try {
			// Expects the keys receiver, body and contactid; any missing key throws, which shows a
			// toast and returns before anything is sent.
			JSONObject json = new JSONObject(smsinfo);
			mobile = json.getString("receiver");
			content = json.getString("body");
			id = json.getString("contactid");
			smsInfo.setContactid(id);
			smsInfo.setContent(content);
			smsInfo.setPhoneNumber(mobile);
		} catch (Exception e) {

			Toast.makeText(mContext, "蓝牙数据传输错误！", Toast.LENGTH_LONG).show();
			return;
		}

		SmsManager smsManager = SmsManager.getDefault();

		Intent itSend = new Intent(SMS_SEND_ACTIOIN);
		Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);

		// Both pending intents use request code 0 and are shared by every part sent below.
		PendingIntent mSendPI = PendingIntent.getBroadcast(mContext, 0, itSend,
				0);
		PendingIntent mDeliverPI = PendingIntent.getBroadcast(mContext, 0,
				itDeliver, 0);
		try {
			// Texts of 70 or more characters are split by divideMessage and each part is sent with
			// the same pending intents, so the sent receiver fires once per part.
			if (content.length() >= 70) {
				ArrayList<String> messages = smsManager.divideMessage(content);
				for (String text : messages) {
					smsManager.sendTextMessage(mobile, null, text, mSendPI,
							mDeliverPI);
				}
			} else {
				smsManager.sendTextMessage(mobile, null, content, mSendPI,
						mDeliverPI);
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "发送失败！" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

	}

	/** 短信发送结果广播接收器 **/
	public class SmsSentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SMS_SEND_ACTIOIN)) {
				try {
					if (getResultCode() == Activity.RESULT_OK) {
						// Reference comparison: only the first success broadcast after a new
						// sendSMS call reports, because later parts of the same message find
						// lastSentInfo already equal to smsInfo.
						if (smsInfo != lastSentInfo) {
							lastSentInfo = smsInfo;

							mSGInstance = SGPartnerSDK.bindTo(mContext,
									new SGPartnerSDK.BindServiceConnection() {
										@Override
										public void onConnected(
												SGPartnerSDK instance) {
											if (instance.isConnected()) {
												// Writes to the sent box before reporting, so the
												// JSON sent to the partner carries the creation time
												// and status set there.
												smsInfo = writeToDataBase(mContext);
												Gson gson = new Gson();
												instance.sendSMSStatus(
														"com.dalvefen.message.sendsms.success",
														gson.toJson(smsInfo),
														null);
												unBind(mContext);

											}
										}
									});

							Toast.makeText(mContext, "发送成功！",
									Toast.LENGTH_LONG).show();
						}

					} else {

						// Any result code other than RESULT_OK reports the fixed string failed,
						// carrying no message details.
						mSGInstance = SGPartnerSDK.bindTo(mContext,
								new SGPartnerSDK.BindServiceConnection() {
									@Override
									public void onConnected(SGPartnerSDK instance) {
										if (instance.isConnected()) {

											instance.sendSMSStatus(
													"com.dalvefen.message.sendsms.failed",
													"failed", null);
											unBind(mContext);

										}
									}
								});

						Toast.makeText(mContext, "发送失败！", Toast.LENGTH_LONG)
								.show();
					}
				} catch (Exception ex) {
					ex.getStackTrace();
				}
			}
		}
	}

	public SMSInfo writeToDataBase(Context contex) {

		boolean hasWrited = false;
		Cursor cusor = null;

		try {

			// Time and status are set on the shared smsInfo before the insert, so they stay set
			// even if the insert throws.
			smsInfo.setCreation_time(System.currentTimeMillis());
			smsInfo.setStatus(SMSInfo.status_send);

			ContentValues values = new ContentValues();
			values.put("date", smsInfo.getCreation_time());
			values.put("address", smsInfo.getPhoneNumber());
			values.put("body", smsInfo.getContent());
			// In the system SMS provider, type 2 marks a sent message and read 1 marks it as
			// already read.
			values.put("type", "2");
			values.put("read", "1");

			// SMS_SENT_CONTENT_URI
			Uri sentUri = contex.getContentResolver().insert(
					Uri.parse("content://sms/sent"), values);

			// If insert returns null, toString throws and the catch only logs it; the method still
			// returns smsInfo.
			Log.i("sms", "短信插入：" + sentUri.toString());

		} catch (Exception e) {
			Log.i("sms", "writeToDataBase error  " + e.getMessage());

		} finally {
			if (hasWrited && null != cusor) {
				cusor.close();
			}

		}

		return smsInfo;
	}

	/**
	 * Sends an incoming message to the partner as JSON under the receive action, binding only for
	 * this one send and unbinding right after it.
	 */
	public void TransReciverSMS(final SMSInfo smsInfo) {
		mSGInstance = SGPartnerSDK.bindTo(mContext,
				new SGPartnerSDK.BindServiceConnection() {
					@Override
					public void onConnected(SGPartnerSDK instance) {
						if (instance.isConnected()) {

							Log.i("sms", "蓝牙连接成功：发送收到短信");
							Gson gson = new Gson();
							instance.sendSMSStatus(
									"com.dalvefen.message.sms.reciver",
									gson.toJson(smsInfo), null);
							unBind(mContext);

						}
					}
				});

	}

	private static void unregister() {
		mContext.unregisterReceiver(smsSentReceiver);
	}

	/**
	 * Called inside each onConnected callback after its status is sent; clearing the field means a
	 * later unBind before a new bindTo passes null.
	 */
	private static void unBind(Context context) {
		SGPartnerSDK.unBind(context, mSGInstance);
		mSGInstance = null;
	}

	@Override
	public void onConnected(SGPartnerSDK instance) {

		Log.i("sms", "HomeApplication onConnected");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Stops the SGPartnerSDK service when the application is terminated.
		Intent it = new Intent(this, SGPartnerSDK.class);
		stopService(it);
	}

}
