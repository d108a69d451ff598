package com.dalvefen.sg.partner.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.HttpService;
import com.drabenor.sg.partner.syncsms.SyncSmsService;
import com.dalvefen.sg.partner.sdk.HomeApplication;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.models.SmsContent;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.SMSInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * smsContent
 */

public class MyGlassSMSReceiver extends ContentObserver {

    private String smsId = "";

    private ContentResolver cResolver;
    private Handler mHandler = null; // 用于接收服务器返回的消息
    private SMSInfo smsInfo = null;
    private boolean hadGetSMS = false;


    public MyGlassSMSReceiver(Handler handler, ContentResolver Cresolver) {
        super(handler);
        cResolver = Cresolver;
        // This Handler binds to the constructing thread's Looper, which must exist. Server replies
        // for the contact fetch arrive here.
        mHandler = getMessageHandler();

    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        getNewSmsInfo();
    }

    /**
     * Synchronized so that concurrent notifications cannot both pass the smsId check for the same
     * message.
     */
    private synchronized void getNewSmsInfo() {
        Log.i("sms", "SMSContentObserver onChange");
        Uri uri = Uri.parse("content://sms/");
        SmsContent smscontent = new SmsContent(cResolver, uri);
        List<SMSInfo> infos = smscontent.getSmsInfo();
        if (infos == null || infos.size() == 0)
            return;
        // Only the first entry returned is examined; any other new entries are not processed.
        smsInfo = infos.get(0);
        int smsStatus = smsInfo.getStatus();
        //判断是否是收件箱（-1草稿；1接收；2发送）
        if (smsStatus != 1 && smsStatus != 2)
            return;
        String id = smsInfo.get_id();
        // The provider can notify several times for one message. Remembering the last id skips the
        // repeats.
        if (smsId.equals(id))
            return;
        smsId = id;
        Log.i("sms", "后：" + id + "-smsId:" + smsId + " phone:");
        JudgeAndSendReceiverSMS(smsInfo);
    }

    private void JudgeAndSendReceiverSMS(SMSInfo smsInfo) {
        // Removes "+86" wherever it occurs and writes the result back, so the stored number no
        // longer contains it.
        String phoneNum = smsInfo.getPhoneNumber().replace("+86", "");
        smsInfo.setPhoneNumber(phoneNum);
        //判断是否为联系人，不是联系人不传
        ArrayList<MyContact> list_myContacts = MyGlassHelper.getDbContact().getContactList("default_phone = ? or phones like ?", new String[]{phoneNum, "%"+phoneNum+"%"});
        if (list_myContacts.size() == 0) {
            // The server fetch runs at most once per observer, because hadGetSMS is never reset.
            // Later unknown senders are dropped.
            if (!hadGetSMS) {
                hadGetSMS = true;
                HttpService mService = HttpService.getHttpService();
                Member member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
                mService.getContacts(new WebResponse(mHandler), member);
            }
        } else {
            smsInfo.setContactid(list_myContacts.get(0).getContactId());
            smsInfo.setIsSync(0);
            // A positive row id means the insert succeeded; only then is sync started.
            long rel = MyGlassHelper.getDbSMS().insertSmsInfoItem(smsInfo);
            Log.i("sms", "存储sms:" + rel);
            if (rel > 0) {
                HomeApplication.getInstance().startService(new Intent(HomeApplication.getInstance(), SyncSmsService.class));

                Log.i("sms", " sms 类型:" + smsInfo.getStatus());
                // Sent messages (status 2) are stored and synced but not forwarded.
                if (smsInfo.getStatus() == 1) {
                    HomeApplication.getInstance().TransReciverSMS(smsInfo);
                }
            }
        }
    }


    /**
     * 用于处理与服务器交互后，数据返回的消息。
     *
     * @return Handler
     */
    private Handler getMessageHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 266338313:// 获取联系人列表

                        if (msg.obj != null) {
                            Member member = (Member) msg.obj;
                            ArrayList<MyContact> list_myContacts = member.getList_myContacts();
                            Log.i("song", "MSG_GET_CONTACTS_SUCCESS list_myContacts.size:" + list_myContacts.size());
                            if (list_myContacts.size() > 0) {
                                // Retries with the smsInfo field, which holds the latest message
                                // seen when the reply arrives, not necessarily the one that
                                // triggered the fetch. If it still matches no contact, nothing
                                // more happens because hadGetSMS stays true.
                                JudgeAndSendReceiverSMS(smsInfo);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

}
