package com.dalvefen.sg.partner.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.SMSInfo;
import com.dalvefen.sg.start.Host;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.syncsms.SMSService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS in the background: sent for the glasses, relayed to them when one comes in, synced to the member server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Glasses.ShadowDevice.class, SmsJobsTest.Sim.class })
public class SmsJobsTest {

    private static final String MSG = "com.dalvefen.message.", PASSWORD = "secret12";
    private static int accounts;
    private Host host;
    private SmsStore sms;
    private String phone;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        sms = Robolectric.setupContentProvider(SmsStore.class, "sms");
        phone = String.format("1351200%04d", ++accounts);
        host.server.addAccount(phone, null, PASSWORD, "Sms");
        host.server.addContact(phone, "Ann", null, "13811112222");
    }

    @After
    public void tearDown() {
        host.stop();
        // The app's database outlives the test: leave it empty, as a sign-out does.
        new DataBaseUtil().clear();
    }

    @Test
    public void glassesAskForAnSmsThatIsSentSplitAndAnswered() throws Exception {
        host.connect();
        String body = String.join("", Collections.nCopies(20, "0123456789"));
        ShadowSmsManager sent = shadowOf(SmsManager.getDefault());
        sent.clearLastSentTextMessageParams();
        host.glasses.sendSms("13811112222", body, "c1");
        Host.pumpUntil(() -> sent.getLastSentTextMessageParams() != null && request("receiversms.success") != null, 0);
        assertEquals("13811112222", sent.getLastSentTextMessageParams().getDestinationAddress());
        List<String> parts = SmsManager.getDefault().divideMessage(body);
        assertTrue(parts.size() > 1);
        assertEquals(parts.get(parts.size() - 1), sent.getLastSentTextMessageParams().getText());

        sendResult(sent.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        Host.pumpUntil(() -> request("sendsms.success") != null, 0);
        assertTrue(request("sendsms.success").get("MESSAGE").getAsString().contains(body));
        assertEquals(body, sms.rows.get(0)[2]);
        assertEquals(2, sms.rows.get(0)[4]);

        // A second message right after it is reported as well.
        host.glasses.sendSms("13811112222", "on my way", "c2");
        Host.pumpUntil(() -> "on my way".equals(sent.getLastSentTextMessageParams().getText()), 0);
        sendResult(sent.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        Host.pumpUntil(() -> request("sendsms.success").get("MESSAGE").getAsString().contains("on my way"), 0);

        sendResult(sent.getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        Host.pumpUntil(() -> request("sendsms.failed") != null, 0);
        assertEquals("failed", request("sendsms.failed").get("MESSAGE").getAsString());
    }

    @Test
    public void smsFromAContactIsStoredForwardedAndSyncedOneFromAStrangerIsLeftAlone() throws Exception {
        // A screen registers the SMS observer.
        host.signIn(phone, PASSWORD);
        host.connect();

        // A stranger's SMS makes the observer fetch the contacts again, and it still matches none.
        List<MyContact> contacts = MyGlassHelper.getMyGlassHelper().getCurrentMember().getList_myContacts();
        MyContact before = contacts.get(0);
        sms.receive("+8613999999999", "who is this");
        Host.pumpUntil(() -> contacts.size() == 1 && contacts.get(0) != before, 0);
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();

        sms.receive("+8613811112222", "see you at six");
        Host.pumpUntil(() -> request("sms.reciver") != null, 0);
        assertTrue(request("sms.reciver").get("MESSAGE").getAsString().contains("see you at six"));
        host.runStartedServices();
        Host.pumpUntil(() -> MyGlassHelper.getDbSMS().getSmsInfoList("issync = 1").size() == 1, 0);
        assertEquals(List.of(String.valueOf(sms.rows.size())), host.server.syncedSms(phone));
        assertEquals(1, MyGlassHelper.getDbSMS().getSmsInfoList(null).size());
    }

    @Test
    public void timeTickStartsTheSmsServicesWhenStoppedAndTheUnsyncedSmsIsSynced() throws Exception {
        host.signIn(phone, PASSWORD);
        host.runStartedServices();
        SMSInfo unsynced = new SMSInfo();
        unsynced.set_id("77");
        unsynced.setPhoneNumber("13811112222");
        unsynced.setContent("left over");
        unsynced.setStatus(SMSInfo.status_receive);
        unsynced.setCreation_time(System.currentTimeMillis());
        MyGlassHelper.getDbSMS().insertSmsInfoItem(unsynced);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, SMSService.class);
        ActivityManager activities = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setServices(List.of(running));
        tick();
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(activities).setServices(List.of());
        tick();
        assertEquals(SMSService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.runStartedServices();
        Host.pumpUntil(() -> host.server.syncedSms(phone).contains("77"), 0);
        Host.pumpUntil(() -> MyGlassHelper.getDbSMS().getSmsInfoList("issync = 0").isEmpty(), 0);
    }

    private void tick() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio's report on a sent part, as Android sends it through the app's PendingIntent. */
    private void sendResult(PendingIntent sentIntent, int result) throws Exception {
        sentIntent.send(host.app, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message with this MESSAGE_ID that the glasses got, or null. */
    private JsonObject request(String id) {
        return host.glasses.lastRequest(MSG + id);
    }

    /** The phone's SIM: SMS go out on its subscription. */
    @Implements(SmsManager.class)
    public static class Sim extends ShadowSmsManager {
        @Implementation
        protected static SmsManager getDefault() {
            return SmsManager.getSmsManagerForSubscriptionId(1);
        }
    }

    /** Android's SMS store as the app reads it: rows of _id, address, body, date and type (1 received, 2 sent), newest first. */
    public static class SmsStore extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();

        /** An SMS comes in: the phone's messaging stack stores it and tells the observers. */
        void receive(String from, String body) {
            insert(Uri.parse("content://sms/inbox"), values(from, body, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static ContentValues values(String address, String body, int type) {
            ContentValues v = new ContentValues();
            v.put("address", address);
            v.put("body", body);
            v.put("type", type);
            return v;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "address", "body", "date", "type" });
            for (Object[] row : rows)
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            int type = v.containsKey("type") ? v.getAsInteger("type") : 1;
            long date = v.containsKey("date") ? v.getAsLong("date") : System.currentTimeMillis();
            rows.add(0, new Object[] { String.valueOf(rows.size() + 1), v.getAsString("address"), v.getAsString("body"), date, type });
            getContext().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
            return Uri.parse("content://sms/" + rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
