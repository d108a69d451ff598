package com.dalvefen.sg.common.CommServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvefen.sg.common.Enums.MessageType;
import com.dalvefen.sg.common.ServiceThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {

    @Test
    public void eachLineIsOneMessageAndTextSplitAcrossReadsStaysWhole() throws Exception {
        byte[] bytes = "{\"a\":1}\n{\"b\":\"\u00e9t\u00e9\"}\n".getBytes(StandardCharsets.UTF_8);
        int cut = 15; // inside the first two-byte character
        final List<byte[]> chunks = new ArrayList<>(Arrays.asList(Arrays.copyOf(bytes, cut), Arrays.copyOfRange(bytes, cut, bytes.length)));
        InputStream in = new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (chunks.isEmpty()) {
                    return -1;
                }
                byte[] chunk = chunks.remove(0);
                System.arraycopy(chunk, 0, b, off, chunk.length);
                return chunk.length;
            }
        };
        final List<String> read = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MessageType.MESSAGE_READ.getValue()) {
                    read.add((String) msg.obj);
                }
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        CommService<Object> service = new CommService<Object>(context, handler, UUID.randomUUID(), "test", false) {
            @Override
            protected void onStart() {
            }

            @Override
            protected void onConnect(Object device) {
            }

            @Override
            protected void onConnected(InputStream inputStream, OutputStream outputStream) {
            }

            @Override
            protected void onDisconnected() {
            }

            @Override
            protected Object getDevice(String address) {
                return null;
            }
        };
        service.setConnectedDevice(in, new ByteArrayOutputStream());
        for (int i = 0; i < 200 && read.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":\"\u00e9t\u00e9\"}"), read);
    }

    @Test
    public void aCancelRightAfterTheStartReachesTheWorkingThread() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        ServiceThread thread = new ServiceThread() {
            @Override
            protected void onCancel() {
                cancelled.countDown();
            }

            @Override
            protected void onExecute() {
                // Blocks as an accept does, until onCancel frees it.
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }

            @Override
            protected void onHandleMessage(Message msg) {
            }
        };
        thread.start();
        thread.cancel();
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
    }
}
