package com.dalvefen.sg.partner.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.drabenor.sg.partner.syncsms.SyncSmsService;
import com.dalvefen.sg.partner.sdk.HomeApplication;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;
import com.dalvefen.sg.shared.models.SMSInfo;
import com.dalvefen.sg.shared.utilities.Logger;

import java.util.ArrayList;

/**
 * 短信广播接收：保存联系人发来的短信并启动同步服务
 */

public class IncomingSMSListener extends BroadcastReceiver {
    private SGPartnerSDK.BindServiceConnection mInstance;
    public ArrayList<MyContact> list_myContacts;

    /**
     * Handles only SMS_RECEIVED. Messages are stored only when at least one contact exists
     * locally.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("xing", intent.getAction());
        // SMS事件
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Log.i("xing", "SMS 到来了");
            // Must be loaded before getMessagesFromIntent, which matches senders against this
            // field.
            list_myContacts = MyGlassHelper.getDbContact().getContactList(null, null);
            if (list_myContacts.size() != 0) {
                ArrayList<SMSInfo> messages = getMessagesFromIntent(intent);
                for (int i = 0; i < messages.size(); i++) {
                    Log.i("sms", "存储sms:" + i);
                    MyGlassHelper.getDbSMS().insertSmsInfoItem(messages.get(i));
                }
                Log.i("sms", "存储sms:" + messages.size());
                // Starts the sync service whenever contacts exist, even if no message matched a
                // contact.
                HomeApplication.getInstance().startService(new Intent(HomeApplication.getInstance(),
                        SyncSmsService.class));
            }


        }

    }

    /**
     * 解绑服务
     */
    private void unBind(Context mActivity) {
        SGPartnerSDK.unBind(mActivity, mInstance);
        mInstance = null;
    }


    /**
     * Builds one SMSInfo for each contact number that contains the sender address as a substring.
     * A sender listed under several numbers or contacts therefore yields duplicates. Each PDU is
     * handled on its own. On any exception, such as missing "pdus" extras, the entries built so
     * far are returned.
     */
    private ArrayList<SMSInfo> getMessagesFromIntent(Intent intent) {
        ArrayList<SMSInfo> smsinfos = new ArrayList<>();
        Bundle extras = intent.getExtras();
        try {
            //通过pdus可以获得接收到的所有短信消息
            Object[] pdus = (Object[]) extras.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                //将第i个Object对象转换为byte数据
                byte[] byteData = (byte[]) pdus[i];
                SmsMessage msg = SmsMessage.createFromPdu(byteData);
                for (int j = 0; j < list_myContacts.size(); j++) {
                    ArrayList<PhoneType> phones = list_myContacts.get(j).getPhoneNumber();
                    for (int k = 0; k < phones.size(); k++) {
                        if (phones.get(k).getPhoneNamber().contains(msg.getDisplayOriginatingAddress().replace("+86", ""))) {
                            SMSInfo smsinfo = new SMSInfo();
                            smsinfo.set_id(msg.getTimestampMillis() + "_" + i);
                            smsinfo.setContactid(list_myContacts.get(j).getContactId());
                            smsinfo.setCreation_time(msg.getTimestampMillis());
                            smsinfo.setPhoneNumber(msg.getDisplayOriginatingAddress());
                            smsinfo.setContent(msg.getMessageBody());
                            // Status 1 marks a received message.
                            smsinfo.setStatus(1);
                            smsinfos.add(smsinfo);
                        }
                    }
                }
                Log.i("xing", "" + msg.getDisplayOriginatingAddress());
            }
            return smsinfos;
        } catch (Exception e) {
            Logger.e("GetMessages", "fail", e);
        }
        return smsinfos;
    }


}
