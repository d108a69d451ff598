package com.dalvefen.sg.partner.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.start.Host;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** What the SDK does for the glasses in the background: calls, notices, and following Bluetooth off and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Glasses.ShadowDevice.class, GlassesBackgroundJobsTest.Calls.class })
public class GlassesBackgroundJobsTest {

    private static final String MSG = "com.dalvefen.message.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().connect();
        Calls.answered.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void callsFromTheGlassesDialAnswerAndEnd() throws Exception {
        host.glasses.send(MSG + "outgoing_call_smartglass", "13800001111");
        Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001111", call.getDataString());

        host.glasses.answerCall();
        host.glasses.rejectCall();
        Host.pumpUntil(() -> Calls.answered.size() == 2, 0);
        assertEquals(List.of("accept", "end"), Calls.answered);
    }

    @Test
    public void noticesReachTheGlassesAndTheConnectionTestIsAnswered() throws Exception {
        host.sdk.sendIncomingCallEvent("13800001111", "Ann", "1", null);
        host.sdk.sendOutgoingCallEvent("13800002222", "Bob", "2", null);
        host.sdk.sendIncomingSMSEvent("13800001111", "Ann", "1", "hello", null);
        host.sdk.sendCalendarReminder("Meeting", null);
        host.sdk.dismissIncomingCallEvent(true, null);
        host.sdk.dismissOutgoingCallEvent(null);
        host.glasses.send(MSG + "request_test", "");
        Host.pumpUntil(() -> sent("request_success") != null, 0);
        assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), sent("request_success").get("MESSAGE").getAsString());
        assertTrue(sent("incoming_call").get("MESSAGE").getAsString().contains("13800001111"));
        assertTrue(sent("outgoing_call_smartphone").get("MESSAGE").getAsString().contains("13800002222"));
        assertTrue(sent("incoming_sms").get("MESSAGE").getAsString().contains("hello"));
        assertEquals("Meeting", sent("calendar_reminder").get("MESSAGE").getAsString());
        Host.pumpUntil(() -> sent("incoming_call.accepted_smartphone") != null && sent("outgoing_call.rejected_smartphone") != null, 0);
    }

    @Test
    public void bluetoothOffAndOnBringsTheGlassesBack() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int round = 0; round < 2; round++) {
            shadowOf(adapter).setEnabled(false);
            host.glasses.powerOff();
            adapterState(BluetoothAdapter.STATE_OFF);
            shadowOf(adapter).setEnabled(true);
            host.glasses.powerOn();
            adapterState(BluetoothAdapter.STATE_ON);
            Host.pumpUntil(host.sdk::isConnected, 0);
            Name name = new Name();
            host.sdk.getDeviceInfo(MSG + "get_device_info", name);
            Host.pumpUntil(() -> name.code != null, 0);
            assertEquals("Stand-in SG", name.read);
        }
    }

    /** The adapter's state change, as Android broadcasts it and runs the services it starts. */
    private void adapterState(int state) throws ClassNotFoundException {
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
    }

    /** The last message with this MESSAGE_ID that the glasses got, or null. */
    private JsonObject sent(String id) {
        return host.glasses.lastRequest(MSG + id);
    }

    private static class Name implements ApiResponseCallbacks<com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse> {
        volatile Integer code;
        String read;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse response) {
            read = response.getDeviceInfo().getName();
            code = response.getResponseCode();
        }

        @Override
        public void onFailure(int errorCode) {
            code = errorCode;
        }
    }

    /** The phone's telecom service: records what the app asks of the ringing call. */
    @Implements(TelecomManager.class)
    public static class Calls extends ShadowTelecomManager {
        static final List<String> answered = new ArrayList<>();

        @Implementation
        protected void acceptRingingCall() {
            answered.add("accept");
        }

        @Implementation
        public boolean endCall() {
            answered.add("end");
            return true;
        }
    }
}
