package com.dalvefen.sg.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dalvefen.sg.glasses.Glasses;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class BluetoothFileTransferTest {

    private final Glasses glasses = new Glasses("AA:BB:CC:DD:EE:01").powerOn();

    @After
    public void tearDown() {
        glasses.powerOff();
    }

    @Test
    public void chatLinkStaysConnectedThroughAFileTransfer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothCommunication chat = new BluetoothCommunication(app, true, false);
        BluetoothFileTransfer files = new BluetoothFileTransfer(app, true, null);
        chat.connectDevice(glasses.address);
        files.connectDevice(glasses.address);
        pumpUntil(chat::isActive);

        File icon = new File(app.getFilesDir(), "camera");
        String camera = "com.dalvefen.sg.device.app.camera";
        files.requestFile(icon, "com.dalvefen.message.get_app_icon", camera, null);
        pumpUntil(() -> icon.length() == glasses.apps.get(camera).data.length);
        // The file link's idle clients are reset 5 s after the transfer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertArrayEquals(glasses.apps.get(camera).data, Files.readAllBytes(icon.toPath()));
        assertTrue(chat.isActive());
    }

    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
