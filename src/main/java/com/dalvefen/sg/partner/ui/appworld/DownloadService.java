/*
 * Queues application packages and sends each one to the connected device through the partner SDK,
 * one at a time on a background thread. A bound client gets the service object and calls
 * addItemToTransfer, which starts a worker thread only when nothing is queued or in progress. The
 * worker drains the queue in transferApk and checks each file's MD5 against the expected hash
 * before sending it. Progress reaches the UI as local broadcasts with action
 * ACTION_SERVICE_COMMUNICATOR. The queue and current item are shared by callers, the worker and
 * the failure callback, and guarded by the service's own monitor.
 */
package com.dalvefen.sg.partner.ui.appworld;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.shared.models.ApplicationData;
import com.dalvefen.sg.partner.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class DownloadService extends Service {
    public static String ACTION_SERVICE_COMMUNICATOR = "ACTION_SERVICE_COMMUNICATOR";
    public static String MESSAGE = "MESSAGE";
    public static String MESSAGE_MAX_SEEK = "MESSAGE_MAX_SEEK";
    public static String MESSAGE_PROGRESS = "MESSAGE_PROGRESS";
    public static String MESSAGE_ALL_DOWNLOADS_COMPLETE = "MESSAGE_ALL_DOWNLOADS_COMPLETE";
    public static String MESSAGE_TRANSFER_START = "MESSAGE_TRANSFER_START";
    public static String MESSAGE_TRANSFER_COMPLETE = "MESSAGE_TRANSFER_COMPLETE";
    public static String MESSAGE_FILE_CORRUPT = "MESSAGE_FILE_CORRUPT";

    private IBinder downloadIBinder = new DownloadIBinder();
    /**
     * SDK connection obtained in onCreate and released in onDestroy; its getInstance() is the
     * handle for the device calls made here.
     */
    private SGPartnerSDK.BindServiceConnection mInstance;
    /**
     * Pending items in arrival order; a failed transfer is appended again at the tail, so it is
     * retried after everything queued before it.
     */
    private Queue<ApplicationData> transferAppQueue = new LinkedList<>();
    private int countDownloaded = 0;
    /**
     * Item most recently taken by pollNext, or null once the queue was found empty;
     * addItemToTransfer reads it to tell whether a worker is still draining the queue.
     */
    private ApplicationData downloadingData = null;
    private boolean transferStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return downloadIBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = SGPartnerSDK.bindTo(this, new BindListener());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    /**
     * In-process binder: clients cast the IBinder from onBind and call getDownloadService to reach
     * this instance directly.
     */
    public class DownloadIBinder extends Binder {
        DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    /**
     * Runs on the worker thread started by addItemToTransfer and returns once pollNext finds the
     * queue empty. The loop blocks on a latch until the SDK reports success or failure, so
     * transfers never overlap. A hash mismatch broadcasts MESSAGE_FILE_CORRUPT and drops the item.
     * I/O errors and interrupts are logged, and the loop moves on to the next item.
     */
    public void transferApk()  {
        while (pollNext() != null) {
            try {
                FileInputStream apkStream = new FileInputStream(new File(downloadingData.getPath()));
                String apkMd5;
                try {
                    apkMd5 = Helper.md5(apkStream);
                } finally {
                    apkStream.close();
                }
                if (downloadingData.getMd5h().equals(apkMd5)) {
                    // One latch per item so each transfer is awaited before the next starts
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    // Captured as a final local because downloadingData is replaced on the next
                    // poll, while the callbacks still need the item they were issued for.
                    final ApplicationData item = downloadingData;
                    Log.i("ABC", "ABC");
                    mInstance.getInstance().sendApkToSG(new File(item.getPath()), new ApiResponseCallbacks<MessageResponse>() {
                        @Override
                        public void onStart() {
                            Log.i("ABC", "MESSAGE_TRANSFER_START :: " + item.getName());
                            broadcastMessage(MESSAGE_TRANSFER_START, item.getName());
                        }

                        @Override
                        public void onSuccess(MessageResponse data) {
                            Log.i("ABC", "MESSAGE_TRANSFER onSuccess :: " + item.getName());
                            broadcastMessage(MESSAGE_TRANSFER_COMPLETE, item.getName());
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // The re-queue takes the same monitor as addItemToTransfer and
                            // pollNext, so it cannot interleave with their queue access.
                            synchronized (DownloadService.this) {
                                transferAppQueue.add(item);
                            }
                            // Counting down after re-queueing lets the worker resume; since the
                            // item is back in the queue, the loop will poll it again.
                            countDownLatch.countDown();
                        }
                    });
                    countDownLatch.await();
                } else {
                    broadcastMessage(MESSAGE_FILE_CORRUPT, downloadingData.getName());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that taking the head and recording it as the current item happen as one step
     * with respect to addItemToTransfer.
     */
    private synchronized ApplicationData pollNext() {
        downloadingData = transferAppQueue.poll();
        return downloadingData;
    }

    public void uninstallPackage(final String packageId, final ApiResponseCallbacks<MessageResponse> callback) {
        mInstance.getInstance().uninstallApk(packageId, callback);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the current item and the counter when the app's task is removed; the queue itself
        // is left as is.
        downloadingData = null;
        countDownloaded = 0;
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        SGPartnerSDK.unBind(this, mInstance);
        super.onDestroy();
    }

    /**
     * When nothing is queued or in flight, the item is queued and a fresh worker started;
     * otherwise it is appended only if not already present, as judged by ApplicationData.equals.
     * Because this method holds the monitor, the new worker cannot poll until it returns. The
     * contains check below therefore still sees the first item and does not add it twice.
     */
    public synchronized void addItemToTransfer(ApplicationData applicationData) {
        if (transferAppQueue.isEmpty() && downloadingData == null) {
            transferAppQueue.add(applicationData);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    transferApk();
                }
            }.start();
        }
        if (!transferAppQueue.contains(applicationData)) {
            transferAppQueue.add(applicationData);
        }
    }

    public synchronized int getTranferQueueSize() {
        return transferAppQueue.size();
    }

    /**
     * The message kind goes under the MESSAGE extra and the optional parameter under a key equal
     * to the kind itself. For example, MESSAGE_TRANSFER_START with name "A" yields
     * MESSAGE="MESSAGE_TRANSFER_START" and "MESSAGE_TRANSFER_START"="A".
     */
    private void broadcastMessage(String message, String parm) {
        Intent responseIntent = new Intent(ACTION_SERVICE_COMMUNICATOR);
        responseIntent.putExtra(MESSAGE, message);
        if (parm != null) {
            responseIntent.putExtra(message, parm);
        }
        // LocalBroadcastManager delivers these intents only within this app's process.
        LocalBroadcastManager.getInstance(DownloadService.this)
                .sendBroadcast(responseIntent);
    }

    /**
     * The connection callback is empty; device calls go through mInstance.getInstance() at call
     * time instead of the instance passed here.
     */
    private class BindListener extends SGPartnerSDK.BindServiceConnection {
        @Override
        public void onConnected(SGPartnerSDK i) {
        }
    }
}
