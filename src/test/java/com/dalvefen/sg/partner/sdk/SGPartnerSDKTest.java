package com.dalvefen.sg.partner.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse;
import com.dalvefen.sg.partner.sdk.requests.GalleryThumbnailResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class SGPartnerSDKTest {

    private static final String DEVICE_INFO = "com.dalvefen.message.get_device_info";

    private final Glasses glasses = new Glasses("AA:BB:CC:DD:EE:02").powerOn();
    private SGPartnerSDK sdk;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("11:22:33:44:55:66");
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        sdk = Robolectric.setupService(SGPartnerSDK.class);
        sdk.start();
    }

    @After
    public void tearDown() {
        sdk.onDestroy();
        glasses.powerOff();
    }

    @Test
    public void connectsReadsAndRenamesTheGlassesAndFetchesAFile() throws Exception {
        connect();
        Callback<DeviceInfoResponse> info = new Callback<>();
        sdk.getDeviceInfo(DEVICE_INFO, info);
        pumpUntil(info::done, 0);
        assertEquals("Stand-in SG", info.result.getDeviceInfo().getName());

        Callback<MessageResponse> rename = new Callback<>();
        sdk.setDeviceName("Lens", rename);
        pumpUntil(rename::done, 0);
        Callback<DeviceInfoResponse> renamed = new Callback<>();
        sdk.getDeviceInfo(DEVICE_INFO, renamed);
        pumpUntil(renamed::done, 0);
        assertEquals("Lens", renamed.result.getDeviceInfo().getName());

        String photo = "DCIM/Camera/IMG_0001.jpg";
        Callback<GalleryThumbnailResponse> thumbnail = new Callback<>();
        sdk.getThumbnail(photo, thumbnail);
        pumpUntil(thumbnail::done, 0);
        assertArrayEquals(glasses.media.get(photo).thumb, Files.readAllBytes(new File(thumbnail.result.getFileLocation()).toPath()));
    }

    @Test
    public void requestThatCannotBeSentOrIsNotAnsweredFails() throws Exception {
        Callback<DeviceInfoResponse> unsent = new Callback<>();
        sdk.getDeviceInfo(DEVICE_INFO, unsent);
        pumpUntil(unsent::done, 0);
        assertEquals(ApiResponse.DEVICE_COMMAND_ERROR, (int) unsent.code);

        connect();
        glasses.unanswered.add(DEVICE_INFO);
        Callback<DeviceInfoResponse> unanswered = new Callback<>();
        sdk.getDeviceInfo(DEVICE_INFO, unanswered);
        pumpUntil(unanswered::done, 500);
        assertEquals(ApiResponse.TIMEOUT, (int) unanswered.code);
    }

    private void connect() throws InterruptedException {
        sdk.connectDevice(glasses.address);
        pumpUntil(sdk::isConnected, 0);
    }

    /** Pumps the main looper, moving its clock by clockStepMillis each round, until the condition holds. */
    private static void pumpUntil(BooleanSupplier condition, long clockStepMillis) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static class Callback<T extends ApiResponse> implements ApiResponseCallbacks<T> {
        T result;
        Integer code;

        boolean done() {
            return code != null;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(T response) {
            result = response;
            code = response.getResponseCode();
        }

        @Override
        public void onFailure(int errorCode) {
            code = errorCode;
        }
    }
}
