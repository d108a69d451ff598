/*
 * Runs as an Android bound service that carries request and reply traffic between the phone and
 * paired glasses over two Bluetooth data channels, a message channel and a file-transfer channel,
 * next to headset and A2DP audio links. Each public send method builds an ApiRequest and passes it
 * to executeRemoteCall or executeRemoteFileTransferCall. These register a RemoteFutureTask in the
 * shared remoteTasks table and run a RemoteCallTask on an executor, which sends the request and
 * then blocks on a latch. Incoming traffic arrives in onReceivedMessage, which finds the waiting
 * task by request id or a derived key and releases it, or else turns the message into local
 * broadcasts, calls or replies. Results reach caller callbacks on the main looper through handler
 * messages, and a local progress broadcast tracks whether any task is pending.
 */
package com.dalvefen.sg.partner.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.GsonBuilder;
import com.dalvefen.sg.common.ApiRequest;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbackCompat;
import com.dalvefen.sg.common.ApiResponseCallbackRelay;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.BluetoothA2dpService;
import com.dalvefen.sg.common.BluetoothCommunication;
import com.dalvefen.sg.common.BluetoothFileTransfer;
import com.dalvefen.sg.common.BluetoothHeadsetService;
import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.IMessageHandler;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.TelephonyHelper;
import com.dalvefen.sg.partner.sdk.requests.AppCommandsRequest;
import com.dalvefen.sg.partner.sdk.requests.AppIconRequest;
import com.dalvefen.sg.partner.sdk.requests.AppIconResponse;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingListRequest;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingListResponse;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingRequest;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingResponse;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingSettingsRequest;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingSettingsResponse;
import com.dalvefen.sg.partner.sdk.requests.CallRequest;
import com.dalvefen.sg.partner.sdk.requests.CameraSettingsRequest;
import com.dalvefen.sg.partner.sdk.requests.CameraSettingsResponse;
import com.dalvefen.sg.partner.sdk.requests.ConnectWifiRequest;
import com.dalvefen.sg.partner.sdk.requests.DeviceApplicationListRequest;
import com.dalvefen.sg.partner.sdk.requests.DeviceApplicationListResponse;
import com.dalvefen.sg.partner.sdk.requests.DeviceInfoRequest;
import com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse;
import com.dalvefen.sg.partner.sdk.requests.DeviceWifiConnection;
import com.dalvefen.sg.partner.sdk.requests.DeviceWifiResponse;
import com.dalvefen.sg.partner.sdk.requests.FullScaleGalleryPhotoRequest;
import com.dalvefen.sg.partner.sdk.requests.GalleryCountRequest;
import com.dalvefen.sg.partner.sdk.requests.GalleryCountResponse;
import com.dalvefen.sg.partner.sdk.requests.GalleryThumbnailResponse;
import com.dalvefen.sg.partner.sdk.requests.IncomingSMSRequest;
import com.dalvefen.sg.partner.sdk.requests.InstallApkRequest;
import com.dalvefen.sg.partner.sdk.requests.MessageRequest;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.sdk.requests.PartnerFileTransferRequest;
import com.dalvefen.sg.partner.sdk.requests.PartnerFileTransferResponse;
import com.dalvefen.sg.partner.sdk.requests.PhotoUrlRequest;
import com.dalvefen.sg.partner.sdk.requests.PhotoUrlResponse;
import com.dalvefen.sg.partner.sdk.requests.PollInputServiceRequest;
import com.dalvefen.sg.partner.sdk.requests.PollInputServiceResponse;
import com.dalvefen.sg.partner.sdk.requests.SGFileTransferRequest;
import com.dalvefen.sg.partner.sdk.requests.ScanWifisRequest;
import com.dalvefen.sg.partner.sdk.requests.ScanWifisResponse;
import com.dalvefen.sg.partner.sdk.requests.ThumbnailGalleryPhotoRequest;
import com.dalvefen.sg.partner.sdk.requests.UninstallApkRequest;
import com.dalvefen.sg.partner.utils.Helper;
import com.dalvefen.sg.shared.models.CalendarInfo;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary interface to all SUNGLASS API calls
 */

public class SGPartnerSDK extends Service implements IMessageHandler {

    private static final String TAG = SGPartnerSDK.class.getSimpleName();

    /**
     * Extra read by onStartCommand. BluetoothReceiver sets it to true when the adapter turns on,
     * so the restarted service reconnects the last device.
     */
    private static final String ARG_REATTEMPT_CONNECTION_BOOL = "reattempt";

    /**
     * Milliseconds a RemoteCallTask waits for a reply after a successful send before it interrupts
     * itself with a TIMEOUT. Each EBUSY reply restarts the window, so busy replies at 1000 and
     * 4000 ms move the deadline from 5000 to 9000 ms.
     */
    private static final int RESPONSE_TIMEOUT = 5000;

    private BluetoothHeadsetService headsetService;
    private BluetoothA2dpService a2dpService;
    private Communication communicationChat;
    /**
     * Ten threads, so at most ten message-channel requests can wait for replies at once. Later
     * ones queue, and their timeout does not run until a thread frees up.
     */
    private ExecutorService executorChat;
    private BluetoothFileTransfer communicationFileTransfer;
    /**
     * Single thread, so file transfers run strictly one after another, and a queued transfer's
     * 5000 ms wait starts only when it reaches the thread.
     */
    private ExecutorService executorFileTransfer;

    /**
     * Pending remote requests, keyed by request id or transfer key
     */
    private final Hashtable<String,RemoteFutureTask> remoteTasks = new Hashtable<String,RemoteFutureTask>();
    private boolean isVcardTransffering =false;


    public void setVcardTransffering(boolean vcardTransffering){
        isVcardTransffering = vcardTransffering;
    }
    public boolean isVcardTransffering(){
       return isVcardTransffering;
    }
    /**
     * Extra telling whether any remote requests are still pending
     */
    public static final String PROGRESS = "progress";

    /**
     * Activity has a progress to report
     */
    public static final String ACTIVITY_PROGRESS = "activity_progress";

    /**
     * Binds to the SDK service.
     */
    public static BindServiceConnection bindTo(Context ctx) {
        return bindTo(ctx, null);
    }

    /**
     * Reuses the given connection or creates a default one. It marks the bind attempt through
     * binding(), which fires onConnecting, before bindService. It binds through the application
     * context so the binding does not keep the caller's own context, such as an Activity.
     * BIND_AUTO_CREATE creates the service if it is not running. A failed bind is only logged and
     * the returned connection stays unbound, so callers should wait for onConnected or check
     * isBound before calling getInstance.
     */
    public static BindServiceConnection bindTo(Context ctx, BindServiceConnection b) {
        b = b != null ? b : new BindServiceConnection();
        Intent bind = new Intent(ctx, SGPartnerSDK.class);
        b.binding();
        if (!ctx.getApplicationContext().bindService(bind,
                b, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY)) {
            Logger.d(TAG, "Binding has failed");
        }
        return b;
    }

    /**
     * Acts only on a connection whose isBound is true, that is, one that reached
     * onServiceConnected and has not been unbound since. unbinding() fires onDisconnecting and
     * clears the instance before the system unbind runs.
     */
    public static void unBind(Context ctx, BindServiceConnection cs) {
        if (cs != null && cs.isBound()) {
            cs.unbinding();
            ctx.getApplicationContext().unbindService(cs);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new SDKBinder on each bind; each one returns this same service instance, which
        // BindServiceConnection reaches through a cast.
        return new SDKBinder();
    }

    @Override
    public void onCreate() {
        // Builds the four links but connects none of them; start() and then connectDevice or
        // reconnectLastDevice bring them up. Both data channels deliver incoming messages to this
        // service's onReceivedMessage.
        headsetService = new BluetoothHeadsetService(this);
        a2dpService = new BluetoothA2dpService(this);

        communicationChat = new BluetoothCommunication(this, true, false);
        communicationChat.setMessageHandler(this);
        executorChat = Executors.newFixedThreadPool(10);

        communicationFileTransfer = new BluetoothFileTransfer(this, true, null);
        communicationFileTransfer.setMessageHandler(this);
        executorFileTransfer = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only starts that carry the reattempt extra, as sent by BluetoothReceiver when the
        // adapter reaches STATE_ON, trigger a reconnect of all four links.
        if (intent.getBooleanExtra(ARG_REATTEMPT_CONNECTION_BOOL, false)) {
            reconnectLastDevice();
        }
        // START_STICKY is 1 and START_REDELIVER_INTENT is 3, so 3 | 1 = 3, the redeliver mode. If
        // the service is killed, the system restarts it with its last intent, so a start that
        // carried the reattempt extra repeats the reconnect.
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // close disconnects and stop tears down. The empty catch lets the executors shut down even
        // if either call throws. shutdown lets submitted tasks finish but rejects new ones, so a
        // later executeRemoteCall fails its submit and reports -100 to its callbacks.
        try {
            close();
            stop();
        } catch (Exception e) {}
        executorChat.shutdown();
        executorFileTransfer.shutdown();
    }

    /**
     * Executes a request in a thread, and then returns the response in a given callback on the main thread
     *
     * @param request the request being made to the device
     * @param callbacks the callbacks to execute on success/failure/start
     */
    private void executeRemoteCall(final ApiRequest request, ApiResponseCallbacks callbacks) {
        // Constructing the RemoteCallTask already posts onStart to the main looper. The table
        // entry is stored before submit, so a reply that arrives as soon as the message leaves
        // still finds its task by request id. checkProgress then reports pending work.
        // ExecuteThread starts at once and waits on the future, removing the entry after a reply,
        // failure or timeout. Any exception here, such as a rejected submit, reports failure code
        // -100.
        try {
            RemoteFutureTask remoteRequest = new RemoteFutureTask(new RemoteCallTask(request, callbacks));
            remoteTasks.put(request.requestId, remoteRequest);
            Log.i("devA","request.messageID:"+request.messageID);
            this.checkProgress();
            executorChat.submit(remoteRequest);
            new ExecuteThread(request.requestId, remoteRequest);
        } catch (Exception e) {
            if(callbacks != null) {
                callbacks.onFailure(-100);
            }
        }
    }

    /**
     * Same flow for compat callbacks, whose handler also passes EBUSY replies to onBusy instead of
     * dropping them.
     */
    private void executeRemoteCall(final ApiRequest request, ApiResponseCallbackCompat callbacks) {
        try {
            RemoteFutureTask remoteRequest = new RemoteFutureTask(new RemoteCallTask(request, callbacks));
            remoteTasks.put(request.requestId, remoteRequest);
            this.checkProgress();
            executorChat.submit(remoteRequest);
            new ExecuteThread(request.requestId, remoteRequest);
        } catch (Exception ex) {
            Log.i("devA","发送消息错误："+ex.getMessage());
            if(callbacks != null) {
                callbacks.onFailure(-100);
            }
        }
    }

    /**
     * Entries are keyed by listenFor rather than by request id, because onReceivedMessage matches
     * file-channel replies by message id or file name. If an entry already exists under that key,
     * the new request is dropped with no callback at all, not even onStart. A second request for
     * the same key while the first is pending therefore gets no answer. Contact transfers skip the
     * initial progress broadcast, though ExecuteThread still broadcasts progress when they end.
     */
    private void executeRemoteFileTransferCall(final ApiRequest request, ApiResponseCallbacks callbacks, String listenFor) {
        try {
            if(remoteTasks.containsKey(listenFor)) {
                // The request already has one similar
            } else {
                RemoteFutureTask remoteRequest = new RemoteFutureTask(new RemoteCallTask(request, callbacks));
                remoteTasks.put(listenFor, remoteRequest);
                if(!request.messageID.equals("com.dalvefen.message.fetched_contacts")) {
                    this.checkProgress();
                }
                // The single-thread executor runs transfers in submission order.
                executorFileTransfer.submit(remoteRequest);
                new ExecuteThread(listenFor, remoteRequest);
            }

        } catch (Exception e) {
            if (callbacks != null) {
                callbacks.onFailure(-100);
            }
        }
    }

    /**
     * Mirror of the overload above for compat callbacks, so busy replies to a transfer can reach
     * onBusy.
     */
    private void executeRemoteFileTransferCall(final ApiRequest request, ApiResponseCallbackCompat callbacks, String listenFor) {
        Log.i("devB","executeRemoteFileTransferCall key:"+listenFor);
        try {
            if(remoteTasks.containsKey(listenFor)) {
                // The request already has one similar
            } else {
                RemoteFutureTask remoteRequest = new RemoteFutureTask(new RemoteCallTask(request, callbacks));
                remoteTasks.put(listenFor, remoteRequest);
                Log.i("devB","executeRemoteFileTransferCall key:"+remoteTasks.size()+"  id :"+request.messageID);
                if(!request.messageID.equals("com.dalvefen.message.fetched_contacts")) {
                    this.checkProgress();
                }
                executorFileTransfer.submit(remoteRequest);
                new ExecuteThread(listenFor, remoteRequest);
            }

        } catch (Exception e) {
            if (callbacks != null) {
                callbacks.onFailure(-100);
            }
        }
    }

    /**
     * Handles responses from the device or other in-coming messages that the SDK has subscribed to
     * or is listening for from the device
     * @param clientID the sender of the message
     * @param message the raw message
     * @param extraData additional data sent with the message
     */
    @Override
    public synchronized void onReceivedMessage(String clientID, String message, Bundle extraData) {
        // Synchronized, so replies from both channels are routed one at a time. A message that
        // fails to parse, or whose parsing throws, is logged and dropped. No task is released in
        // that case, so its caller waits until the timeout.
        ApiRequest request = new ApiRequest();
        try {
            if (request.parseRequest(message)) {
                Logger.d(TAG,
                    "Received request: " + request.messageID +
                    "\nrequestId: " + request.requestId +
                    "\nmessage: " + request.message +
                    "\nmetaString: " + request.metaString +
                    "\nresponse: " + request.response);
            } else {
                Logger.e(TAG, "Request: " + message + " failed to parse");
                return;
            }
        } catch(Exception e) {
            Logger.e(TAG, String.format("message threw exception\nClientId = %1$s, message = %2$s, Exception = %3$s", clientID, message, e.getMessage()));
            return;
        }


        // App icon replies carry the app id as the first element of the message list, which is the
        // key getAppIcon registered. EBUSY replies are dropped here without restarting the task's
        // timeout. A matched reply is delivered, its entry removed and progress rebroadcast. This
        // branch never reaches the request-id lookup or the broadcasts below.
        if(request.messageID.equals("com.dalvefen.message.get_app_icon")) {
            if(request.response.equals("EBUSY")) {
                // ignore
            } else {
                String tempString = ((List<String>)request.message).get(0);
                if(remoteTasks.containsKey(tempString)) {
                    remoteTasks.get(tempString).getTask().processResponse(request);
                    remoteTasks.remove(tempString);
                    checkProgress();
                }
            }
        } else {
            // Photo replies are keyed as the trimmed message id followed by the bare file name. A
            // first message element of "/DCIM/IMG_1.jpg" gives the message id plus "IMG_1.jpg",
            // the same key getThumbnail or getFullScaleImage built. The entry is not removed here;
            // ExecuteThread removes it once the task's call returns. Because startsWith is used, a
            // message id with extra text after the prefix forms a different key.
            if(request.messageID.startsWith("com.dalvefen.message.get_thumbnail_photo") ||
                    request.messageID.startsWith("com.dalvefen.message.get_full_scale_photo")) {
                String fileName = ((List<String>) request.message).get(0);
                int seperatorIndex = fileName.lastIndexOf(File.separator);
                if(seperatorIndex > -1) {
                    fileName = fileName.substring(seperatorIndex + 1);
                }
                String hashKey = request.messageID.trim() + fileName;
                RemoteFutureTask photoTask = remoteTasks.get(hashKey.trim());
                if(photoTask != null) {
                    RemoteCallTask callback = photoTask.getTask();
                    callback.processResponse(request);
                }
            } else if(request.messageID.startsWith("com.dalvefen.message.get_audio_recording")) {
                String fileName = ((List<String>) request.message).get(0);
                int seperatorIndex = fileName.lastIndexOf(File.separator);
                fileName = fileName.substring(seperatorIndex + 1);
                String hashKey = request.messageID.trim() + fileName;
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            } else if(request.messageID.startsWith("com.dalvefen.message.new_contact_photo")) {
                String fileName = ((List<String>) request.message).get(0);
                if(remoteTasks.containsKey(fileName.trim())) {
                    RemoteCallTask callback = remoteTasks.get(fileName).getTask();
                    callback.processResponse(request);
                }
            } else if(request.messageID.startsWith("com.dalvefen.message.galler_photo_url")) {
                String hashKey = "com.dalvefen.message.galler_photo_url";
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            } else if(request.messageID.equals("com.dalvefen.message.request_test")) {
                Log.i("devA","Myglass 收到消息");
                String hashKey = "com.dalvefen.message.request_test";
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            }else if(request.messageID.equals("com.dalvefen.sg.device.app.calendar.data")) {
                String hashKey = "com.dalvefen.sg.device.app.calendar.data";
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            } else if (request.messageID.equals("com.dalvefen.message.fetched_contacts")){
                // Phone side has planned to start vcard transfer
                String hashKey = "com.dalvefen.message.fetched_contacts";
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            } else if (request.messageID.equals("com.dalvefen.message.fetched_contactsNEW")){
                String hashKey = "com.dalvefen.message.fetched_contactsNEW";
                if(remoteTasks.containsKey(hashKey.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey).getTask();
                    callback.processResponse(request);
                }
            }else if (request.messageID.equals("com.dalvefen.message.install_apk")){
                String hashKey1 = "com.dalvefen.message.install_apk";
                if(remoteTasks.containsKey(hashKey1.trim())) {
                    RemoteCallTask callback = remoteTasks.get(hashKey1).getTask();
                    callback.processResponse(request);
                }
            }

            // Every message except app icon replies then tries the request-id lookup, which is how
            // replies to executeRemoteCall requests are matched and removed. File-transfer entries
            // are stored under listenFor keys, so their replies normally miss this lookup and fall
            // into the checks below, which ignore those ids.
            if(remoteTasks.containsKey(request.requestId)) {
                remoteTasks.get(request.requestId).getTask().processResponse(request);
                remoteTasks.remove(request.requestId);
                checkProgress();
            } else {
                /**
                 * Several commands should be broadcast to any/all listeners.
                 * Examples would be board cast messages or notifications from the device
                 * to update itself.
                 */

                String[] broadcastMessages = {
                    "com.dalvefen.message.highlight_app",
                    "com.dalvefen.sg.device.app.gallery.gallery_commands",
                    "com.dalvefen.message.move_contact_gallery",
                    "com.dalvefen.message.apps_updated",
                    "com.dalvefen.message.move_audio_recordings_library",
                    "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_preview",
                    "com.dalvefen.message.move_audio_recordings_detail",
                    "com.dalvefen.sg.device.app.gained_focus",
                    "com.dalvefen.sg.device.app.lost_focus",
                    "com.dalvefen.device.app.view_gained_focus",
                    "com.dalvefen.sg.device.app.gained_focus",
                    "com.dalvefen.sg.device.app.lost_focus",
                    "com.dalvefen.device.app.view_gained_focus",
                    "com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
                    "com.dalvefen.message.file_limit_reached",
                    "com.dalvefen.message.fetch_contacts"
                };

                // Listed ids are sent as system-wide broadcasts, unlike the local progress
                // broadcast. The message id is the action and the message text goes in the "app"
                // extra. Repeated list entries do not change the contains check.
                if(Arrays.asList(broadcastMessages).contains(request.messageID)) {
                    this.sendBroadcast(new Intent(request.messageID).putExtra("app", request.message.toString()));
                }else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.sendsms")) {
                      Log.i("devA","APP 收到发送消息:"+request.message.toString());
                       HomeApplication.getInstance().sendSMS(request.message.toString());
                      executeRemoteCall(new MessageRequest("com.dalvefen.message.receiversms.success"),null);

                }
                else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.request_test")) {
                    Log.i("devA","APP 收到蓝牙测试信息:"+request.message.toString());
                    // Answers the connection test with this phone's Bluetooth adapter name.
                    executeRemoteCall(new MessageRequest("com.dalvefen.message.request_success", BluetoothAdapter.getDefaultAdapter().getName()),null);
                }
                else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.openkeyboard")) {
                    // Keyboard and touchpad requests become broadcasts whose action comes from
                    // string resources. The editorInfo extra is added only for non-empty message
                    // text, so receivers must handle its absence.
                    Intent intent = new Intent(getString(R.string.broadcast_open_keyboard));
                    if(!request.message.toString().equals("")) {
                        intent.putExtra("editorInfo", request.message.toString()); // This will be the editorInfo from Android that can be used to configure some fields
                    }
                    this.sendBroadcast(intent);
                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.opentouchpad")) {
                    Intent intent = new Intent(getString(R.string.broadcast_open_touchpad));
                    if(!request.message.toString().equals("")) {
                        intent.putExtra("editorInfo", request.message.toString()); // This will be the editorInfo from Android that can be used to configure some fields
                    }
                    this.sendBroadcast(intent);
                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.outgoing_call_smartglass")) {
                    if(!request.message.toString().equals("")) {
                        // Dials the number given in the message text, and an empty text places no
                        // call. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                        // from a Service context rather than an Activity.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request.message.toString()));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    }
                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.incoming_call.accepted_smartglass")) {
                    TelephonyHelper.answerCall(this);
                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.incoming_call.rejected_smartglass")) {
                    TelephonyHelper.rejectCall(this);
                } else if(request.messageID.startsWith("com.dalvefen.message.get_contact_photo")) {
                    remoteTasks.remove(request.messageID.substring(request.messageID.length()));
                    checkProgress();
                }

                // Handle calendar messages here!
                else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.calendar_details_today")) {
                    // Sends today's events. The public sendCalendarData copies this time into the
                    // calendar field, which resets day navigation to today.
                    sendCalendarData(Calendar.getInstance(), null);

                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.move_calendar_next_day")) {
                    // Next-day navigation starts from now if no day has been shown yet. It
                    // advances one day, sends that day's events and rebroadcasts the message, so a
                    // shown 14th becomes the 15th.
                    if(calendar == null) {
                        calendar = Calendar.getInstance();
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    sendCalendarData(calendar, null);
                    this.sendBroadcast(new Intent(request.messageID).putExtra("app", request.message.toString()));

                } else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.move_calendar_prev_day")) {
                    // Previous-day navigation does nothing while no day has been shown or the
                    // shown day is today, so paging back stops at today. If today is the 14th,
                    // presses from the 16th go to the 15th, then the 14th, and further presses do
                    // nothing.
                    if(calendar != null && !DateUtils.isToday(calendar.getTimeInMillis())) {
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        sendCalendarData(calendar, null);
                        this.sendBroadcast(new Intent(request.messageID).putExtra("app", request.message.toString()));
                    }
                }
                else if(request.messageID.equalsIgnoreCase("com.dalvefen.message.picture_taken") ||
                        request.messageID.equalsIgnoreCase("com.dalvefen.message.picture_failed") ||
                        request.messageID.equalsIgnoreCase("com.dalvefen.message.recording_started") ||
                        request.messageID.equalsIgnoreCase("com.dalvefen.message.recording_failed") ||
                        request.messageID.equalsIgnoreCase("com.dalvefen.message.recording_stopped")) {
                    this.sendBroadcast(new Intent(request.message.toString()).putExtra("app", request.messageID));
                }
            }
        }
    }

    private void checkProgress() {
        // Local broadcast, seen only inside this app, with PROGRESS true while any entry remains
        // in remoteTasks. It is sent after entries are added and after they are removed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SGPartnerSDK.ACTIVITY_PROGRESS).putExtra(SGPartnerSDK.PROGRESS, !remoteTasks.isEmpty()));
    }

    /**
     * Inner class implementation of {@link Binder}
     * Used to bind to the {@link SGPartnerSDK} interface class
     */
    class SDKBinder extends Binder {

        public SGPartnerSDK getService() {
            return SGPartnerSDK.this;
        }
    }

    /**
     * Main interface to manage the SUNGLASS Connection
     */

    /**
     * @return true if the Primary Bluetooth Connection is active
     */
    public boolean isConnected() {
        // Reflects only the message channel; the audio links and the file channel may be in a
        // different state.
        return communicationChat.isActive();
    }

    public void start() {
        headsetService.start();
        a2dpService.start();
        communicationChat.start();
        communicationFileTransfer.start();
    }

    public void connectDevice(String address) {

        /**
         * The hands-free profile is connected first, then the A2DP profile,
         * then the main message and file transfer connections
         */

        headsetService.connectDevice(address);
        a2dpService.connectDevice(address);
        communicationChat.connectDevice(address);
        communicationFileTransfer.connectDevice(address);
    }

    /**
     * Uses the non-short-circuit &, so all four reconnects are attempted even when an earlier one
     * returns false. The result is true only if all four succeed: true, false, true, true gives
     * false, yet the file channel is still reconnected.
     */
    public boolean reconnectLastDevice() {
        return headsetService.reconnect(true) & a2dpService.reconnect(true) & communicationChat.reconnect(true)
                & communicationFileTransfer.reconnect(true);
    }

    /**
     * Each link is null-checked so that close and stop can run from onDestroy whichever links were
     * created.
     */
    public void close() {
        if(headsetService != null)
            headsetService.disconnectDevice();

        if(a2dpService != null)
            a2dpService.disconnectDevice();

        if(communicationChat != null)
            communicationChat.disconnectDevice();

        if(communicationFileTransfer != null)
            communicationFileTransfer.disconnectDevice();
    }

    public void stop() {
        if(headsetService != null)
            headsetService.stop();

        if(a2dpService != null)
            a2dpService.stop();

        if(communicationChat != null)
            communicationChat.stop();

        if(communicationFileTransfer != null)
            communicationFileTransfer.stop();
    }

    /**
     * Send Custom Message
     */
    public void sendMessage(String type, String data, ApiResponseCallbacks<MessageResponse> callbacks) {
        // The caller's type becomes the message id as given, and the reply is matched by request
        // id.
        executeRemoteCall(new MessageRequest(type, data), callbacks);
    }

    /**
     * get device Time
     */
    public void getDeviceTime(ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.get_time"), callbacks);
    }

    public void sendSMSStatus(String messageId, Object message, ApiResponseCallbacks<MessageResponse> callbacks) {
        Log.i("devA",messageId);
        executeRemoteCall(new MessageRequest(messageId,message), callbacks);
        // Sends a second set_bluetooth_name message with no callbacks. launchApplication and
        // getApplications do the same, so the glasses get the phone's current adapter name after
        // each of these calls.
        putBTDeviceName();
    }

    /**
     * Set the current Device Time
     * @param milliseconds the unix time ( since the epoch) in milliseconds to set
     */
    public void setDeviceTime(long milliseconds, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.set_time", milliseconds), callbacks);
    }

    public void setDeviceTimeZone(String olsonId, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.set_time_zone", olsonId), callbacks);
    }

    public void launchApplication(String identifier, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.launch_application", identifier), callbacks);
        putBTDeviceName();
    }

    public void launchActivity(String uri, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.launch_activity", uri), callbacks);
    }

    public void sendTouchpadUp(float x, float y, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Coordinates travel as a map with XCoord and YCoord keys, sized for exactly those two
        // entries.
        HashMap<String,Float> data = new HashMap<String, Float>(2);
        data.put("XCoord",x);
        data.put("YCoord",y);
        executeRemoteCall(new MessageRequest("com.dalvefen.message.mousepad_up", data), callbacks);
    }

    public void sendTouchpadDown(float x, float y, ApiResponseCallbacks<MessageResponse> callbacks) {
        HashMap<String,Float> data = new HashMap<String, Float>(2);
        data.put("XCoord",x);
        data.put("YCoord",y);
        executeRemoteCall(new MessageRequest("com.dalvefen.message.mousepad_down", data), callbacks);
    }

    /**
     * Repeats executeRemoteCall's steps with an AppCommandsRequest, so the command's reply is
     * matched by its request id. sendCalendarData depends on this to learn when the glasses have
     * cleared the calendar view.
     */
    public void sendCommand(final String appIdentifier, final String commandOrder, ApiResponseCallbacks<MessageResponse> callbacks) {
        try {
            AppCommandsRequest remoteReq = new AppCommandsRequest(appIdentifier, commandOrder);
            RemoteFutureTask remoteRequest = new RemoteFutureTask(new RemoteCallTask(remoteReq, callbacks));
            remoteTasks.put(remoteReq.requestId, remoteRequest);
            this.checkProgress();
            executorChat.submit(remoteRequest);
            new ExecuteThread(remoteReq.requestId, remoteRequest);
        } catch (Exception e) {
            if(callbacks != null) {
                callbacks.onFailure(-100);
            }
        }
    }

    /**
     * Requests the list of applications installed on the device
     *
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getApplications(boolean getApps, ApiResponseCallbacks<DeviceApplicationListResponse> callbacks) {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // The request carries this phone's adapter address and name joined by "|", in the form
        // "<address>|<name>".
        String mdata = mAdapter.getAddress() + "|" + mAdapter.getName();
        executeRemoteCall(new DeviceApplicationListRequest(mdata), callbacks);
        putBTDeviceName();
    }
    /**
     * Synchronized on the service, so concurrent callers send their name messages one at a time;
     * the reply goes to a no-op callback.
     */
    synchronized public void putBTDeviceName(){
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        executeRemoteCall(new MessageRequest("com.dalvefen.message.set_bluetooth_name",mAdapter.getName()), null);
    }
    /**
     * Send any object that implements serializable
     *
     * @param messageId the message id that identifies the type of file to send
     * @param object the {@link java.io.Serializable} Java Object to send
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void sendObjects(String messageId, Serializable[] object, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Goes over the file channel keyed by messageId, so a second send with the same id while
        // one is pending is dropped. Calendar data uses the key that onReceivedMessage watches for
        // its reply.
        executeRemoteFileTransferCall(new PartnerFileTransferRequest(messageId, object), callbacks, messageId);
    }

    /**
     * Sends a key event to the Sglasses, or broadcasts it locally
     * if it is not a keyboard edit event
     * @param event the key event to send
     * @param callbacks the callbacks to execute on complete
     */
    public void sendKeypadButtonEvent(KeyEvent event, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Try to determine if it is a valid keyboard event or not by broadcast it if it not
        int keyCode = event.getKeyCode();

        // Only ACTION_MULTIPLE events, which carry committed text, and the two delete keys go to
        // the glasses. Any other key, such as Enter or an arrow, is broadcast locally to the
        // focused app instead, and the callbacks then receive nothing.
        if(event.getAction() == KeyEvent.ACTION_MULTIPLE || keyCode == KeyEvent.KEYCODE_DEL
               || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            executeRemoteCall(new MessageRequest("com.dalvefen.message.keypad_press", Communication.serializeKeyEvent(event)), callbacks);
        } else {
            broadcastKeyEvent(event);
        }
    }

    public void sendHardwareKeyButtonEvent(int keyCode, ApiResponseCallbacks<MessageResponse> callbacks){
        // Builds a press and a release and broadcasts them locally in that order, so receivers see
        // a complete keystroke; nothing goes over Bluetooth.
        final KeyEvent eventDown = Communication.createKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
        final KeyEvent eventUp = Communication.createKeyEvent(keyCode, KeyEvent.ACTION_UP);
        broadcastKeyEvent(eventDown);
        broadcastKeyEvent(eventUp);
    }

    /**
     * Highlight the application with the given index
     * @param appName the application index
     * @param callbacks the callbacks to execute on complete
     */
    public void sendHighlightApp(String appName, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.highlight_app", appName), callbacks);
    }

    /**
     * Send the amount of horizontal scrolling for the current app
     * @param xCoord the distance of the scroll
     * @param callbacks the callbacks to execute on complete
     */
    public void sendHorizontalScrollEvent(float xCoord, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.horizontal_scroll", String.valueOf(xCoord)), callbacks);
    }

    /**
     * Send the amount of vertical scrolling for the current app
     * @param yCoord the distance of the scroll
     * @param callbacks the callbacks to execute on complete
     */
    public void sendVerticalScrollEvent(float yCoord, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.vuix.message.vertical_scroll", String.valueOf(yCoord)), callbacks);
    }

    /**
     * Enables or disables the mouse click pad on the SUNGLASS
     * @param enabled whether the mouse pad is active
     * @param callbacks the callbacks to execute on complete
     */
    public void sendTouchPadActiveEvent(boolean enabled, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.mousepad_activate", String.valueOf(enabled)), callbacks);
    }

    /**
     * Send touch pad click
     * @param x the x coordinate of the touch
     * @param y the y coordinate of the touch
     * @param callbacks the callbacks to execute on complete
     */
    public void sendTouchPadClickEvent(float x, float y, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Formats as "x:y" with six decimals in the default locale, so 12.5 and 3 give
        // "12.500000:3.000000". A locale with comma decimals puts commas inside each number.
        executeRemoteCall(new MessageRequest("com.dalvefen.message.mousepad_click", String.format("%f:%f", x, y)), callbacks);
    }

    /**
     * Send touch pad movement
     * @param x the x coordinate of the touch movement
     * @param y the y coordinate of the touch movement
     * @param callbacks the callbacks to execute on complete
     */
    public void sendTouchPadMovementEvent(float x, float y, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.mousepad_movement", String.format("%f:%f", x, y)), callbacks);
    }

    /**
     * Get the device info currently set for the SUNGLASS
     * @param messageId the request's message id
     * @param callbacks the callbacks called onSuccess and onFailure
     */
    public void getDeviceInfo(String messageId, ApiResponseCallbacks<DeviceInfoResponse> callbacks) {
        executeRemoteCall(new DeviceInfoRequest(messageId), callbacks);
    }

    /**
     * Set the device name of the SUNGLASS
     * @param deviceName the device name to use
     */
    public void setDeviceName(String deviceName, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.set_dev_name", deviceName), callbacks);
    }

    /**
     * Retrieve the list of available WIFI networks that the device can see
     *
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getDeviceWifiNetworks(final String messageId, ApiResponseCallbacks<ScanWifisResponse> callbacks) {
        // The RetryCallback relays to the caller's callbacks. When a busy reply reaches its
        // onBusy, onRetry sends a new ScanWifisRequest one second later with the same callback
        // object, so its resend count carries over and onStart reaches the caller only for the
        // first attempt.
        executeRemoteCall(new ScanWifisRequest(messageId), new RetryCallback<ScanWifisResponse>(messageId, callbacks) {
            @Override
            public void onRetry() {
                executeRemoteCall(new ScanWifisRequest(messageId), this);
            }
        });
    }

    /**
     * Get the information on the current WIFI connection
     *
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getDeviceWifiConnection(ApiResponseCallbacks<DeviceWifiResponse> callbacks) {
        executeRemoteCall(new DeviceWifiConnection(), callbacks);
    }

    /**
     * Connect the device to a WIFI network
     * @param ssid the identifier of the network
     * @param password the password used to access the network
     * @param callbacks the callbacks to execute on success/failure/start
     *
     */
    public void connectDeviceWifiNetwork(String ssid, String wpaSecurity, String password, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new ConnectWifiRequest(ssid, wpaSecurity, password), callbacks);
    }

    /**
     * Get the total number of camera photos currently on the SUNGLASS that can be accessed
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getDeviceGalleryCount(ApiResponseCallbacks<GalleryCountResponse> callbacks) {
        executeRemoteCall(new GalleryCountRequest(), callbacks);
    }

    /**
     * Retrieve the list of filenames for the current photos on the SUNGLASS
     */
    public void getDevicePhotoUrls(ApiResponseCallbacks<PhotoUrlResponse> callbacks) {
        try {
            // The fixed key allows only one photo-list request to be pending at a time. The
            // IOException comes from building PhotoUrlRequest and is reported as
            // DEVICE_COMMAND_ERROR before any task exists.
            executeRemoteFileTransferCall(new PhotoUrlRequest(this), callbacks, "com.dalvefen.message.galler_photo_url");
        } catch(IOException ioex) {
            if(callbacks != null) {
                callbacks.onFailure(ApiResponse.DEVICE_COMMAND_ERROR);
            }
        }
    }

    /**
     * Get the total number of audio recordings on the SUNGLASS
     */
    public void getAudioRecordingsCount(ApiResponseCallbacks<AudioRecordingListResponse> callbacks) {
        executeRemoteCall(new AudioRecordingListRequest(), callbacks);
    }

    /**
     * Get the audio recording settings on the SUNGLASS
     */
    public void getAudioRecordingsSettings(ApiResponseCallbacks<AudioRecordingSettingsResponse> callbacks) {
        executeRemoteCall(new AudioRecordingSettingsRequest(), callbacks);
    }

    /**
     * Get the camera settings from the SUNGLASS
     */
    public void getCameraSettings(ApiResponseCallbacks<CameraSettingsResponse> callbacks) {
        executeRemoteCall(new CameraSettingsRequest(), callbacks);
    }

    /********************************************************************************************
     * CALL related Functions
     ********************************************************************************************/

    /**
     * Sends an incoming phone call notification
     * @param callerNumber the phone number of the caller
     * @param callerName the name of the caller, if any
     * @param callerId the caller identifier
     * @param callbacks the callbacks called on the main thread
     */
    public void sendIncomingCallEvent(String callerNumber, String callerName, String callerId, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new CallRequest("com.dalvefen.message.incoming_call", callerNumber, callerName, callerId), callbacks);
    }

    /**
     * Sends an outgoing phone call notification
     * @param callerNumber the phone number of the callee
     * @param callerName the name of the callee, if any
     * @param callerId the caller identifier
     * @param callbacks the callbacks called on the main thread
     */
    public void sendOutgoingCallEvent(String callerNumber, String callerName, String callerId, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new CallRequest("com.dalvefen.message.outgoing_call_smartphone", callerNumber, callerName, callerId), callbacks);
    }

    /**
     * Sends an incoming SMS message received notification to the Glasses
     *
     * @param callerNumber phone number of the sender
     * @param callerId caller ID
     * @param message content of message
     * @param smsStatus status code
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void sendIncomingSMSEvent(String callerNumber, String callerId, String message, int smsStatus,ApiResponseCallbacks<MessageResponse> callbacks){
        executeRemoteCall(new IncomingSMSRequest(callerNumber, callerId, message, smsStatus), callbacks);
    }

    /**
     * Sends an incoming SMS message received notification to the Glasses
     *
     * @param callerNumber phone number of the sender
     * @param callerName name of the sender
     * @param callerId caller ID
     * @param message content of message
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void sendIncomingSMSEvent(String callerNumber, String callerName, String callerId, String message,ApiResponseCallbacks<MessageResponse> callbacks){
        executeRemoteCall(new IncomingSMSRequest(callerNumber, callerName, callerId, message), callbacks);
    }


    /**
     * Sends a notification that a calendar reminder has been received
     *
     * @param reminder the reminder to send
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void sendCalendarReminder(String reminder,ApiResponseCallbacks<MessageResponse> callbacks){
        executeRemoteCall(new MessageRequest("com.dalvefen.message.calendar_reminder", reminder), callbacks);
    }

    /**
     * Notifies the SUNGLASS that the Phone has handled an incoming Call event
     * @param acceptedOnPhone if the call was accepted
     * @param callbacks the callbacks called on the main thread
     */
    public void dismissIncomingCallEvent(boolean acceptedOnPhone, ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest(acceptedOnPhone ? "com.dalvefen.message.incoming_call.accepted_smartphone" : "com.dalvefen.message.incoming_call.rejected_smartphone"), callbacks);
    }

    /**
     * Notifies the SUNGLASS Outgoing Call has been ended
     * @param callbacks the callbacks called on the main thread
     */
    public void dismissOutgoingCallEvent(ApiResponseCallbacks<MessageResponse> callbacks) {
        executeRemoteCall(new MessageRequest("com.dalvefen.message.outgoing_call.rejected_smartphone"), callbacks);
    }

    /********************************************************************************************
     * FILE TRANSFER Functions
     ********************************************************************************************/

    /**
     * Retrieves the App icon for a specific app on the SUNGLASS device
     *
     * @param appId the identifier of the app
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getAppIcon(String appId, ApiResponseCallbacks<AppIconResponse> callbacks) {
        Log.i("blue","MyGlass getAppIcon");
        try {
            // The key is the bare app id, which is the first element of the glasses' get_app_icon
            // reply. DeleteFileResponseCallback removes the request's local file when the transfer
            // fails.
            AppIconRequest request = new AppIconRequest(this, appId);
            DeleteFileResponseCallback<AppIconResponse> deleteCallback = new DeleteFileResponseCallback<AppIconResponse>(request, callbacks);
            executeRemoteFileTransferCall(request, deleteCallback, appId);
        } catch(IOException ioex) {
            if(callbacks != null) {
                callbacks.onFailure(ApiResponse.DEVICE_COMMAND_ERROR);
            }
        }
    }

    /**
     * Get thumbnail from Sunglass
     *
     * @param thumbNailFileId the identifier of the file to send
     * @param callbacks the callbacks to execute on success/failure/start
     */
    public void getThumbnail(String thumbNailFileId, ApiResponseCallbacks<GalleryThumbnailResponse> callbacks) {
        try {
            ThumbnailGalleryPhotoRequest request = new ThumbnailGalleryPhotoRequest(this, thumbNailFileId);
            DeleteFileResponseCallback<GalleryThumbnailResponse> deleteCallback = new DeleteFileResponseCallback<GalleryThumbnailResponse>(request, callbacks);
            // The key holds only the file name, so two thumbnails with the same name in different
            // folders share a key, and the second is dropped while the first is pending.
            executeRemoteFileTransferCall(request, deleteCallback, "com.dalvefen.message.get_thumbnail_photo" + new File(thumbNailFileId).getName());
        } catch(IOException ioex) {
            if(callbacks != null) {
                callbacks.onFailure(ApiResponse.DEVICE_COMMAND_ERROR);
            }
        }
    }

    /**
     * Get the full scale representation of a thumbnail from the SUNGLASS
     *
     * @param filePath the file path of the photo to retrieve
     */
    public void getFullScaleImage(String filePath, ApiResponseCallbackCompat<GalleryThumbnailResponse> callbacks) {
        try {
            // Strips the folder the same way onReceivedMessage does, so "/DCIM/IMG_1.jpg" gives
            // the key get_full_scale_photo plus "IMG_1.jpg". The request itself still gets the
            // full path.
            int seperatorIndex = filePath.lastIndexOf(File.separator);
            String key = seperatorIndex > -1 ? filePath.substring(seperatorIndex + 1) : filePath;
            FullScaleGalleryPhotoRequest request = new FullScaleGalleryPhotoRequest(filePath);
            DeleteFileResponseCallback<GalleryThumbnailResponse> deleteCallback = new DeleteFileResponseCallback<GalleryThumbnailResponse>(request, callbacks);
            executeRemoteFileTransferCall(request, deleteCallback, "com.dalvefen.message.get_full_scale_photo" + key);
        } catch(IOException ioex) {
            if(callbacks != null) {
                callbacks.onFailure(ApiResponse.DEVICE_COMMAND_ERROR);
            }
        }
    }

    public void getAudioRecording(String filePath, ApiResponseCallbacks<AudioRecordingResponse> callbacks) {
        try {
            int seperatorIndex = filePath.lastIndexOf(File.separator);
            // Same keying as full-scale photos, under the get_audio_recording prefix.
            String key = seperatorIndex > -1 ? filePath.substring(seperatorIndex + 1) : filePath;
            AudioRecordingRequest request = new AudioRecordingRequest(filePath);
            DeleteFileResponseCallback<AudioRecordingResponse> deleteCallback = new DeleteFileResponseCallback<AudioRecordingResponse>(request, callbacks);
            executeRemoteFileTransferCall(request, deleteCallback, "com.dalvefen.message.get_audio_recording" + key);
        } catch(IOException ioex) {
            if(callbacks != null) {
                callbacks.onFailure(ApiResponse.DEVICE_COMMAND_ERROR);
            }
        }
    }


    /**
     * Sends the exported contacts vCard file to the device
     */
    public void sendContactsVCF(ApiResponseCallbacks<PartnerFileTransferResponse> callbacks) {
        // The vCard is read from the app's private files directory, named after this phone's
        // adapter address plus ".vcf", and sent under the fetched_contacts key whose reply
        // onReceivedMessage watches.
        executeRemoteFileTransferCall(new PartnerFileTransferRequest(
            "com.dalvefen.message.fetched_contacts",
                getFileStreamPath(BluetoothAdapter.getDefaultAdapter().getAddress() + ".vcf"),
            false, null), callbacks, "com.dalvefen.message.fetched_contacts");
    }

    public void sendContactsVCF(File file,ApiResponseCallbackCompat<PartnerFileTransferResponse> callbacks) {
        // Same transfer for a caller-supplied file under the separate fetched_contactsNEW key, so
        // one of each kind can be pending at once. They still run one after the other on the file
        // executor.
        executeRemoteFileTransferCall(new PartnerFileTransferRequest(
                "com.dalvefen.message.fetched_contactsNEW",
                file,
                false, null), callbacks, "com.dalvefen.message.fetched_contactsNEW");
    }




    public void pollIntputService(ApiResponseCallbacks<PollInputServiceResponse> callbacks) {
        executeRemoteCall(new PollInputServiceRequest(), callbacks);
    }

    public void synchContacts() {

    }

    public void sendContacts() {

        // Both success and failure clear the flag and broadcast contact_sync_complete, so
        // listeners learn that the sync ended but not whether it worked. A call made while a
        // contacts transfer is pending is dropped by the key check, and neither callback runs.
        sendContactsVCF(new ApiResponseCallbacks<PartnerFileTransferResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(PartnerFileTransferResponse result) {
                isVcardTransffering = false;
                sendBroadcast(new Intent("contact_sync_complete"));

            }

            @Override
            public void onFailure(int code) {
                isVcardTransffering = false;
                sendBroadcast(new Intent("contact_sync_complete"));
            }
        });

    }

    /**
     * Send an Apk file to the sunglass to install
     * @param file the apk file
     */
    public void sendApkToSG(File file,ApiResponseCallbacks<MessageResponse> callbacks){
        String DALVEFEN_APPS = "DalvefenApps";
        // The folder name travels with the APK, and the fixed install_apk key allows one install
        // transfer at a time.
        executeRemoteFileTransferCall(new InstallApkRequest(file,DALVEFEN_APPS), callbacks, "com.dalvefen.message.install_apk");

    }
    public void uninstallApk(String packageName,ApiResponseCallbacks<MessageResponse> callbacks){
        executeRemoteCall(new UninstallApkRequest(packageName),callbacks);
    }

    /********************************************************************************************
     * INTERNAL IMPLEMENTATION
     ********************************************************************************************/

    /**
     * Used internally to send key events to the current focused app
     * @param event the key event to broadcast
     */
    private void broadcastKeyEvent(KeyEvent event) {
        Communication.broadcastLocalKeyEvent(this, event);
    }

    /**
     * Used to send generic mouse events for a 1-Button device
     * @param x the x-coordinate where the event occurred
     * @param y the y-coordinate where the event occurred
     * @param isDown if activated
     */
    public void broadcastMouseEvent(int x, int y, boolean isDown) {
        Communication.broadcastLocalMouseEvent(this, x, y, isDown);
    }

    /**
     * The day currently shown on the glasses. It stays null until a calendar message or
     * sendCalendarData sets it, is moved by the next and previous day messages, and is read by
     * getCalendarDetails.
     */
    private Calendar calendar;

    /**
     * Sends message commanding app to clear the view
     * Then it asynchronously calls sendCalendarData to handle any Client's based callbacks
     * @param c the calendar instance to send
     */
    public void sendCalendarData(final Calendar c, final ApiResponseCallbacks<MessageResponse> callbacks) {
        // Copies c's time instead of keeping c, so later changes to c do not move the shown day.
        // It then asks the glasses app to clear its calendar view. Only when that command succeeds
        // is the event list built and sent, with the caller's callbacks attached to that second
        // send. If the clear fails or times out, nothing is sent and the caller's callbacks are
        // never called.
        if(calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(c.getTimeInMillis());

        this.sendCommand("com.dalvefen.sg.device.app.calendar_commands", "com.dalvefen.sg.device.app.calendar.clear_view", new ApiResponseCallbacks<MessageResponse>() {
            @Override
            public void onStart() { }

            @Override
            public void onSuccess(MessageResponse result) {
                sendCalendarData(getCalendarDetails(), callbacks);
            }

            @Override
            public void onFailure(int code) { }
        });
    }

    private void sendCalendarData(ArrayList<CalendarInfo> array, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Copies the list into an array for sendObjects. Since i is always below array.size(), i %
        // array.size() equals i, so order is kept: a size of 3 reads 0, 1, 2, with the header at
        // 0. An empty list gives an empty array without evaluating the modulo.
        CalendarInfo[] toSend = new CalendarInfo[array.size()];
        for(int i = 0;i < toSend.length;i++) {
            toSend[i] = array.get(i % array.size());
        }
        sendObjects("com.dalvefen.sg.device.app.calendar.data", toSend, callbacks);
    }

    private void sendCalendarFile(ArrayList<CalendarInfo> array, ApiResponseCallbacks<MessageResponse> callbacks) {
        // Writes the day as JSON {"date": header text, "events": [...]} to calendarTemp.txt in app
        // storage, overwriting it, and sends that file on the calendar data key. Index 0 must be
        // the header entry, and an empty list throws IndexOutOfBoundsException. An event that
        // fails to serialize is left out, and a write error is logged while the file is still sent
        // as it stands.
        File file = this.getFileStreamPath("calendarTemp.txt");

        CalendarInfo obj = array.get(0);
        String date = obj.getTime();

        JSONObject root = null;
        try {
            root = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            root.put("date", date);
            root.put("events", jsonArray);
            int count = 0;
            for(CalendarInfo calendarInfo: array){
                // the first entry is the date header
                if(count++ == 0){
                    continue;
                }

                try {
                    JSONObject innerNode = new JSONObject();
                    innerNode.put("title", calendarInfo.getTitle());
                    innerNode.put("duration", calendarInfo.getDuration());
                    innerNode.put("startTime", calendarInfo.getStartTime());
                    innerNode.put("endTime", calendarInfo.getEndTime());
                    innerNode.put("time", calendarInfo.getTime());
                    innerNode.put("isIntersecting",calendarInfo.isIntersecting());

                    jsonArray.put(innerNode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch(JSONException je) {
            root = null;
            Logger.e(TAG, "Unable to create JSON Node.", je);

        }
        // root is null only when building the outer object failed; the method then throws before
        // any file is written or sent.
        if(root == null) {
            throw new IllegalArgumentException("Unable to create JSON Node.");
        }


        String reloadStr = root.toString();

        FileOutputStream writer;
        try {
            writer = new FileOutputStream(file, false);
            writer.write(reloadStr.getBytes());
            writer.flush();
            writer.close();
        } catch (IOException e1) {
            Logger.e(TAG,"Error writing");
            e1.printStackTrace();
        }

        executeRemoteFileTransferCall(new PartnerFileTransferRequest("com.dalvefen.sg.device.app.calendar.data", file, false, null), null, "com.dalvefen.sg.device.app.calendar.data");
    }

    private ArrayList<CalendarInfo> getCalendarDetails() {

        // Works on a copy of the calendar field so the shown day is not changed. The field must
        // already be set, which both sendCalendarData paths ensure.
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTimeInMillis(calendar.getTimeInMillis());

        String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DURATION
        };

        // For today the window starts at the current hour and minute, so the Instances query drops
        // events that ended earlier; for any other day it starts at 00:00. Either way it ends at
        // 23:59, so at 14:37 the window is 14:37 to 23:59. set leaves seconds and milliseconds
        // unchanged, so both bounds keep the current seconds.
        int hours =0, mins = 0;
        if(DateUtils.isToday(beginTime.getTimeInMillis())) {
            Date today = new Date(beginTime.getTimeInMillis());
            hours = Integer.parseInt(new SimpleDateFormat("HH").format(today));
            mins = Integer.parseInt(new SimpleDateFormat("mm").format(today));
        }
        beginTime.set(beginTime.get(Calendar.YEAR), beginTime.get(Calendar.MONTH), beginTime.get(Calendar.DATE), hours, mins);
        long startMillis = beginTime.getTimeInMillis();

        beginTime.set(beginTime.get(Calendar.YEAR), beginTime.get(Calendar.MONTH), beginTime.get(Calendar.DATE), 23, 59);
        long endMillis = beginTime.getTimeInMillis();

        // Begin and end millis are appended as path segments of the Instances URI, which returns
        // event instances overlapping that range, with recurring events expanded.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        Cursor cur = this.getContentResolver().query(builder.build(), EVENT_PROJECTION, null, null, null);
        try {

        ArrayList<CalendarInfo> cal_list = new ArrayList<CalendarInfo>();

        // Entry 0 is a header, not an event. Its time field holds the day formatted as "dd MMMM,
        // EEEE" and its intersecting flag marks whether the day is today; sendCalendarFile and the
        // overlap loop both skip it.
        CalendarInfo date_calendar = new CalendarInfo();
        date_calendar.setTime(new SimpleDateFormat("dd MMMM, EEEE").format(new Date(calendar.getTimeInMillis())));
        date_calendar.setIntersecting(DateUtils.isToday(calendar.getTimeInMillis()));
        cal_list.add(date_calendar);

        if(cur != null && cur.moveToFirst()) {
            int allDay = cur.getColumnIndex(CalendarContract.Events.ALL_DAY);
            int st = cur.getColumnIndex(CalendarContract.Events.DTSTART);
            int et = cur.getColumnIndex(CalendarContract.Events.DTEND);
            int title = cur.getColumnIndex(CalendarContract.Events.TITLE);
            int duration = cur.getColumnIndex(CalendarContract.Events.DURATION);

            do {
                CalendarInfo obj = new CalendarInfo();

                // All-day instances are stored at UTC midnight, and subtracting the local offset
                // moves them to local midnight: at UTC+8, UTC midnight is 08:00 local, and minus 8
                // hours gives 00:00. The end is exclusive, so one millisecond less lands on the
                // last moment of the same day.
                if (Integer.parseInt(cur.getString(allDay)) == 1) {
                    java.util.Date start = new Date((Long.parseLong(cur.getString(st))) - TimeZone.getDefault().getOffset(beginTime.getTimeInMillis()));
                    java.util.Date end = start;
                    String endStr = cur.getString(et);
                    if(endStr != null) {
                        end = new Date(Long.parseLong(endStr) - TimeZone.getDefault().getOffset(beginTime.getTimeInMillis()) - 1);
                    }
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTimeInMillis(start.getTime());
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(end.getTime());
                    // skip all-day events that do not cover exactly the requested day
                    if(!(startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH) && startCal.get(Calendar.DATE) == endCal.get(Calendar.DATE) &&
                            startCal.get(Calendar.DATE) == beginTime.get(Calendar.DATE) && startCal.get(Calendar.MONTH) == beginTime.get(Calendar.MONTH) && startCal.get(Calendar.YEAR) == beginTime.get(Calendar.YEAR))) {
                        continue;
                    }
                }
                String titleStr = cur.getString(title);
                if(TextUtils.isEmpty(titleStr)) {
                    titleStr = "No Title";
                } else {
                    titleStr = Helper.truncateTo30Chars(titleStr);
                }
                obj.setTitle(titleStr);

                // The display time is the raw start formatted HH:mm in the default zone. For
                // all-day events this is the UTC-midnight value rather than the shifted start, so
                // at UTC+8 it reads 08:00.
                obj.setTime(new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(cur.getString(st)))));
                obj.setStartTime(Long.parseLong(cur.getString(st)));

                String durationStr = cur.getString(duration);
                long endTime = 0;
                // All-day events show "All Day" with end 0. Otherwise a DURATION value is turned
                // into seconds by Helper.parseDurationSeconds, and the end becomes start plus
                // those seconds. For 5400 s, h = 1 and min = 90 - 60 = 30, giving "1 Hours30
                // Minutes".
                if (Integer.parseInt(cur.getString(allDay)) == 1) {
                    durationStr = "All Day";
                } else if(durationStr != null) {
                    long durationSeconds = Helper.parseDurationSeconds(durationStr);
                    endTime = obj.getStartTime()+ TimeUnit.SECONDS.toMillis(durationSeconds);
                    long h = TimeUnit.SECONDS.toHours(durationSeconds);
                    long min = TimeUnit.SECONDS.toMinutes(durationSeconds) - (TimeUnit.SECONDS.toHours(durationSeconds)*60);
                    if(h == 0) {
                        durationStr = min + " Minutes";
                    }else {
                        durationStr = h + " Hours" + min + " Minutes";
                    }
                } else if(cur.getString(cur.getColumnIndex(CalendarContract.Events.DTEND)) != null){
                    long durationMillis = getDifference(Long.parseLong(cur.getString(st)),Long.parseLong(cur.getString(et)));
                    endTime =  Long.parseLong(cur.getString(et));
                    long h = TimeUnit.SECONDS.toHours(durationMillis);
                    long min = TimeUnit.SECONDS.toMinutes(durationMillis) - (TimeUnit.SECONDS.toHours(durationMillis)*60);
                    if(h == 0) {
                        durationStr = min + " Minutes";
                    }else {
                        durationStr = h + " Hours " + min + " Minutes";
                    }
                }else {
                    durationStr = "Not available";
                }
                obj.setEndTime(endTime);
                obj.setDuration(durationStr);
                cal_list.add(obj);
            } while(cur.moveToNext());

            // Marks overlaps by time of day in seconds, skipping the header at index 0. For each
            // ordered pair, if event j starts at or after event i's start and before i's end, both
            // are flagged. A at 09:00–10:00 spans 32400–36000 s, so B starting 09:30 (34200) marks
            // both, while B starting exactly 10:00 (36000) does not. Dates are ignored; only hour
            // and minute count.
            for(int i = 1;i<cal_list.size();i++){
                SimpleDateFormat MinuteFormat = new SimpleDateFormat("mm");
                SimpleDateFormat hoursFormat = new SimpleDateFormat("HH");
                long currSeconds = TimeUnit.HOURS.toSeconds(Integer.parseInt(hoursFormat.format(cal_list.get(i).getStartTime())))+ TimeUnit.MINUTES.toSeconds(Integer.parseInt(MinuteFormat.format(cal_list.get(i).getStartTime())));
                long endSeconds = TimeUnit.HOURS.toSeconds(Integer.parseInt(hoursFormat.format(cal_list.get(i).getEndTime())))+ TimeUnit.MINUTES.toSeconds(Integer.parseInt(MinuteFormat.format(cal_list.get(i).getEndTime())));

                for(int j = 1;j<cal_list.size();j++){
                    if(i != j) {
                        long nextStart = TimeUnit.HOURS.toSeconds(Integer.parseInt(hoursFormat.format(cal_list.get(j).getStartTime()))) + TimeUnit.MINUTES.toSeconds(Integer.parseInt(MinuteFormat.format(cal_list.get(j).getStartTime())));

                        if(nextStart >= currSeconds && nextStart < endSeconds){
                            cal_list.get(i).setIntersecting(true);
                            cal_list.get(j).setIntersecting(true);
                        }

                    }
                }
            }
            cur.close();
            return cal_list;
        } else {
            return cal_list;
        }
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Absolute gap in whole seconds, truncated, so 2,700,999 ms gives 2700.
     */
    private long getDifference(long start,long end){
        return TimeUnit.MILLISECONDS.toSeconds(Math.abs(end - start));
    }
    /**
     * One thread per request, started by its own constructor. It blocks on the future until call
     * returns with a reply, error or timeout, and its finally block then removes the entry and
     * rebroadcasts progress. Entries keyed by listenFor, which onReceivedMessage does not remove,
     * are cleared here. The key passed in must be the one used for put.
     */
    private class ExecuteThread extends Thread {

        private final RemoteFutureTask task;
        private final String key;

        public ExecuteThread(String taskKey, RemoteFutureTask task) {
            this.key = taskKey;
            this.task = task;
            this.start();
        }

        @Override
        public void run() {
            try {
                ApiResponse response = task.get();
            } catch(InterruptedException ie) {
                Logger.e(TAG, "Execute thread interrupted");
            } catch(ExecutionException ee) {
                Logger.e(TAG, "Execute thread execution exception", ee);
            } finally {
                remoteTasks.remove(key);
                checkProgress();
            }
        }
    }

    /**
     * Handles sending responses to callbacks specified in the SDK
     * Messages are sent to the handler within the future task implementation
     */
    private static class CallbackHandler extends Handler {

        private static final int WHAT_START = 1;
        private static final int WHAT_RESPONSE = 2;

        ApiResponseCallbacks callbacks;

        /**
         * Bound to the main looper, so callbacks run on the UI thread whatever thread posted the
         * message. Null callbacks are replaced by a no-op implementation.
         */
        public CallbackHandler(ApiResponseCallbacks callbacks) {
            super(Looper.getMainLooper());
            this.callbacks = callbacks != null ? callbacks : new GeneralResponseCallback();
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WHAT_START) {
                callbacks.onStart();
            } else if(msg.what == WHAT_RESPONSE) {
                ApiResponse response = (ApiResponse) msg.obj;
                if(response.isSuccess()) {
                    callbacks.onSuccess(response);
                } else if (!response.isBusy()) {
                    // busy responses are ignored here
                    callbacks.onFailure(response.getResponseCode());
                }
            }
        }
    }

    private static class CallbackHandlerCompat extends Handler {

        private static final int WHAT_START = 1;
        private static final int WHAT_RESPONSE = 2;

        ApiResponseCallbackCompat callbacks;

        /**
         * Compat variant in which success, busy and failure each reach their own callback method.
         */
        public CallbackHandlerCompat(ApiResponseCallbackCompat callbacks) {
            super(Looper.getMainLooper());
            this.callbacks = callbacks != null ? callbacks : new GeneralResponseCallbackCompat();
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WHAT_START) {
                callbacks.onStart();
            } else if(msg.what == WHAT_RESPONSE) {
                ApiResponse response = (ApiResponse) msg.obj;
                if(response.isSuccess()) {
                    callbacks.onSuccess(response);
                } else if (response.isBusy()) {
                    callbacks.onBusy(response);
                } else {
                    callbacks.onFailure(response.getResponseCode());
                }
            }
        }
    }

    /**
     * Future that keeps a reference to its remote call task
     */
    private class RemoteFutureTask extends FutureTask<ApiResponse> {

        /**
         * Keeps the callable so onReceivedMessage can hand a reply to the task a worker thread is
         * blocked in.
         */
        private final RemoteCallTask mRemoteTask;

        public RemoteFutureTask(RemoteCallTask callable) {
            super(callable);
            mRemoteTask = callable;
        }

        private RemoteCallTask getTask() {
            return mRemoteTask;
        }
    }

    /**
     * Executes a remote task on a thread
     * The callbacks need to handle the main thread (and UI thread by logical extension)
     */
    private class RemoteCallTask implements Callable<ApiResponse> {

        /**
         * Count of one, released by the first non-busy reply. A reply that arrives before call()
         * starts waiting still counts down, so await then returns at once.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Runs on the main looper, so the timeout fires even while the worker is blocked, and
         * interrupts that worker so its await throws.
         */
        private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        private final ApiRequest request;
        private final CallbackHandler callbackHandler;
        private final CallbackHandlerCompat callbackHandlerCompat;

        private Runnable interrupter;
        /**
         * Written by the thread delivering the reply and read by the worker after await. The
         * latch's countDown happens-before await returns, so the worker sees these values.
         */
        private String responseString;
        private Status responseStatus;

        /**
         * Both constructors post onStart right away, so callers see onStart when the request is
         * queued, before it is actually sent.
         */
        public RemoteCallTask(ApiRequest request, ApiResponseCallbackCompat callbacks) {
            this.request = request;
            callbacks = callbacks == null ? new GeneralResponseCallbackCompat() : callbacks;
            callbackHandler = null;
            callbackHandlerCompat = new CallbackHandlerCompat(callbacks);
            callbackHandlerCompat.obtainMessage(CallbackHandlerCompat.WHAT_START).sendToTarget();
        }

        public RemoteCallTask(ApiRequest request, ApiResponseCallbacks callbacks) {
            this.request = request;
            callbacks = callbacks == null ? new GeneralResponseCallback() : callbacks;
            callbackHandler = new CallbackHandler(callbacks);
            callbackHandler.obtainMessage(CallbackHandler.WHAT_START).sendToTarget();
            callbackHandlerCompat = null;
        }

        @Override
        public ApiResponse call() {
            // Chooses the transport by request type. Partner file transfers send raw bytes, a file
            // path or serialized objects on the file channel; SG transfers ask the glasses to send
            // a file; anything else goes as JSON on the message channel. The file-channel paths
            // parse the request id as a long. A failed send posts DEVICE_COMMAND_ERROR at once
            // without waiting.
            boolean success;
            ApiResponse response;

            if (request instanceof PartnerFileTransferRequest) {
                PartnerFileTransferRequest fileTransferRequest = (PartnerFileTransferRequest) request;
                if (fileTransferRequest.isRawFileData()) {
                    success =  communicationFileTransfer.sendFileData(fileTransferRequest.getFileData(), fileTransferRequest.metaString, fileTransferRequest.useSDCard(),
                            fileTransferRequest.messageID,Long.valueOf(Long.parseLong(request.requestId)));
                } else if (fileTransferRequest.isFile()) {
                    success =  communicationFileTransfer.sendFile(fileTransferRequest.getFileInfo().getAbsolutePath(), fileTransferRequest.metaString,
                            fileTransferRequest.useSDCard(), fileTransferRequest.messageID,Long.valueOf(Long.parseLong(request.requestId)));
                } else if (fileTransferRequest.isSerializableObjects()) {
                    success =  communicationFileTransfer.sendRawObjectData(fileTransferRequest.getObjects(), fileTransferRequest.messageID, Long.valueOf(Long.parseLong(request.requestId)));
                } else {
                    success = false;
                }
            } else if (request instanceof SGFileTransferRequest){
                SGFileTransferRequest transferRequest = (SGFileTransferRequest) request;
                success =  communicationFileTransfer.requestFile(transferRequest.rootFile, transferRequest.messageID, transferRequest.metaString, Long.parseLong(transferRequest.requestId));
            } else {
                success = communicationChat.sendMessage(request.getJSONRequest());
            }

            if(!success) {
                response = request.createResponse(ApiResponse.DEVICE_COMMAND_ERROR);
                postResponse(response);
            } else {
                try {
                    // The interrupter targets this worker thread. Posting it before await and
                    // removing it afterwards limits the wait to RESPONSE_TIMEOUT, which busy
                    // replies extend.
                    interrupter = new ThreadInterrupt(Thread.currentThread());
                    timeoutHandler.postDelayed(interrupter, RESPONSE_TIMEOUT);
                    latch.await();
                    timeoutHandler.removeCallbacks(interrupter);

                    response = sendCallbacks(responseString, responseStatus);
                } catch (InterruptedException e) {
                    // CountDownLatch.await clears the interrupt status when it throws, and a
                    // TIMEOUT response is posted to the callbacks and returned as the future's
                    // value.
                    Logger.e(TAG, "Request timed out.");
                    response = request.createResponse(ApiResponse.TIMEOUT);
                    postResponse(response);
                }
            }

            return response;
        }

        /**
         * Maps the reply's response field to a Status, treating anything other than SUCCESS or
         * EBUSY as failure. It then re-serializes the message payload with Gson, with HTML
         * escaping off so characters such as < and = stay literal for parseResponse.
         */
        public void processResponse(ApiRequest request) {
            Status status;
            if ("SUCCESS".equals(request.response)){
                status = Status.SUCCESS;
            } else if ("EBUSY".equals(request.response)){
                status = Status.EBUSY;
            } else {
                status = Status.FAILURE;
            }
            processResponse(new GsonBuilder().disableHtmlEscaping().create().toJson(request.message), status);
        }

        /**
         * A busy reply restarts the timeout and posts a busy callback at once but leaves the latch
         * closed, so the worker keeps waiting. Any other reply stores its data and releases the
         * worker, which builds the final response. A later non-busy reply only overwrites the
         * stored fields.
         */
        private void processResponse(String responseMessage, Status responseStatus) {
            this.responseString = responseMessage;
            this.responseStatus = responseStatus;
            if(Status.EBUSY == responseStatus) {
                delayInterrupt();
                sendCallbacks(responseString, responseStatus);
            } else {
                latch.countDown();
            }
        }

        /**
         * Acts only once call() has created the interrupter, so a busy reply that arrives before
         * the wait starts does not extend it.
         */
        private void delayInterrupt() {
            if(interrupter != null) {
                timeoutHandler.removeCallbacks(interrupter);
                timeoutHandler.postDelayed(interrupter, RESPONSE_TIMEOUT);
            }
        }

        private void sendCallbacks(ApiRequest request) {
            Status status;
            if ("SUCCESS".equals(request.response)){
                status = Status.SUCCESS;
            } else if ("EBUSY".equals(request.response)){
                status = Status.EBUSY;
            } else {
                status = Status.FAILURE;
            }

            String responseMessage = new GsonBuilder().disableHtmlEscaping().create().toJson(request.message);
            sendCallbacks(responseMessage, status);
        }

        /**
         * Maps Status to an ApiResponse code, with FAIL as the default. The request then builds
         * its typed response from the JSON, which is posted and also returned as the future's
         * value.
         */
        private ApiResponse sendCallbacks(String responseMessage, Status responseStatus) {
            int code = ApiResponse.FAIL;
            if(responseStatus == Status.SUCCESS) {
                code = ApiResponse.SUCCESS;
            } else if(responseStatus == Status.EBUSY) {
                code = ApiResponse.EBUSY;
            }

            ApiResponse response = request.createResponse(code);
            response.parseResponse(responseMessage);
            postResponse(response);
            return response;
        }

        /**
         * Each constructor makes exactly one of the handlers non-null, so each response goes to
         * exactly one place.
         */
        private void postResponse(ApiResponse response) {
            // send the response to whichever handler is set
            if(callbackHandler != null) {
                callbackHandler.obtainMessage(CallbackHandler.WHAT_RESPONSE, response).sendToTarget();
            } else if(callbackHandlerCompat != null) {
                callbackHandlerCompat.obtainMessage(CallbackHandlerCompat.WHAT_RESPONSE, response).sendToTarget();
            }
        }
    }

    private static enum Status {
        SUCCESS("SUCCESS"),
        FAILURE("FAILURE"),
        EBUSY("EBUSY");

        private Status(String value) {
            this.value = value;
        }

        private final String value;
    }

    /**
     * No-op callbacks used in place of null, so the handlers never need to check for null.
     */
    private static class GeneralResponseCallback implements ApiResponseCallbacks<ApiResponse> {

        @Override
        public void onStart() { }

        @Override
        public void onSuccess(ApiResponse result) { }

        @Override
        public void onFailure(int code) { }
    }

    private static class GeneralResponseCallbackCompat implements ApiResponseCallbackCompat<ApiResponse> {

        @Override
        public void onStart() { }

        @Override
        public void onSuccess(ApiResponse result) { }

        @Override
        public void onFailure(int code) { }

        @Override
        public void onBusy(ApiResponse result) {}
    }

    /**
     * Interrupts one given thread; it is posted with a delay to act as the request timeout.
     */
    private static class ThreadInterrupt implements Runnable {

        private Thread thread;

        public ThreadInterrupt(Thread thread) {
            this.thread = thread;
        }
        @Override
        public void run() {
            thread.interrupt();
        }
    }

    /**
     * On failure it relays first and then deletes the request's local root file, so a failed or
     * timed-out download leaves no partial file. onBusy is forwarded only when the wrapped
     * callbacks are compat ones; plain callbacks get no busy notice.
     */
    private class DeleteFileResponseCallback<T extends ApiResponse> extends ApiResponseCallbackRelay<T> {

        private SGFileTransferRequest request;
        public DeleteFileResponseCallback(SGFileTransferRequest request, ApiResponseCallbacks<T> callbacks) {
            super(callbacks);
            this.request = request;
        }

        @Override
        public void onFailure(int errorCode) {
            super.onFailure(errorCode);
            request.getRootFile().delete();
        }

        @Override
        public void onBusy(T response) {
            if(callbacks != null && callbacks instanceof ApiResponseCallbackCompat) {
                ((ApiResponseCallbackCompat) callbacks).onBusy(response);
            }
        }
    }

    /**
     * resend counts retries. onStart is passed on only for the first attempt, because each retry
     * builds a new RemoteCallTask, which posts onStart again.
     */
    public abstract class RetryCallback<T extends ApiResponse> extends ApiResponseCallbackRelay<T> {

        String messageId;
        int resend = 0;
        public RetryCallback(String messageId) {
        }
        public RetryCallback(String messageId, ApiResponseCallbacks<T> callbacks) {
            super(callbacks);
            this.messageId = messageId;
        }
        @Override
        public void onStart(){
            if(resend == 0) {
                super.onStart();
            }
        }

        @Override
        public void onBusy(T response) {
            // wait a second, then retry
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resend++;
                    onRetry();
                }
            }, 1000);


        }
        public abstract void onRetry();
    }

    /**
     * Ties the service to the adapter state: STATE_OFF stops it, and STATE_ON starts it with the
     * reattempt extra so onStartCommand reconnects the last device. The turning-on and turning-off
     * states do nothing.
     */
    public static class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if(BluetoothAdapter.STATE_TURNING_OFF == state) {
                } else if(BluetoothAdapter.STATE_OFF == state){
                    Log.i("bt-devA","ACTION_STATE_CHANGED STATE_OFF");
                    Intent i = new Intent(context,SGPartnerSDK.class);
                    context.stopService(i);
                } else if(BluetoothAdapter.STATE_TURNING_ON == state) {
                } else if(BluetoothAdapter.STATE_ON == state) {
                    Intent i = new Intent(context, SGPartnerSDK.class);
                    i.putExtra(ARG_REATTEMPT_CONNECTION_BOOL, true);
                    context.startService(i);

                }
            }

        }
    }

    /**
     * For the connection change broadcast, a CONNECTED state starts the file channel and
     * reconnects it with false. Any other state stops it, including a missing extra, which reads
     * as 0.
     */
    private class ConnectionStateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvefen.broadcast.connection.eventchange".equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if(Enums.CommunicationState.CONNECTED.getValue() == state) {
                    communicationFileTransfer.start();
                    communicationFileTransfer.reconnect(false);
                } else {
                    communicationFileTransfer.stop();
                }
            }
        }
    }

    /**
     * Listener for information on the status of the connection
     *
     */
    public static class BindServiceConnection implements ServiceConnection {

        /**
         * mInstance and mBound are set by onServiceConnected and cleared by unbinding.
         * onServiceDisconnected leaves both unchanged, so isBound can stay true after the service
         * is lost. mAttemptedBound guards unbinding.
         */
        private SGPartnerSDK mInstance;
        private boolean mAttemptedBound = false;
        private boolean mBound = false;

        public final SGPartnerSDK getInstance() {
            return mInstance;
        }

        public final boolean isBound() {
            return mBound;
        }

        final void binding() {
            mAttemptedBound = true;
            onConnecting();
        }

        /**
         * Throws if binding() never ran. The instance is cleared only after onDisconnecting, so
         * subclasses still receive it there.
         */
        final void unbinding() {
            if(!mAttemptedBound) {
                throw new IllegalStateException("Unbinding before a bind was attempted");
            }
            onDisconnecting(mInstance);
            mInstance = null;
            mBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for the SDKBinder this service returns from onBind, so the
            // client must run in the service's own process.
            mInstance = ((SDKBinder) service).getService();
            mBound = true;
            onConnected(mInstance);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            onDisconnected();
        }

        /**
         * Called when a bind to the SDK service is attempted
         */
        public void onConnecting() {
            Log.i("devB" + TAG, "BindServiceConnection onConnecting");
        }

        /**
         * Called once the SDK service is bound
         * The sglasses may not be connected yet
         * @param theInstance the bound SDK instance
         */
        public void onConnected(SGPartnerSDK theInstance) {
            Log.i("devB" + TAG, "BindServiceConnection onConnected");
        }

        /**
         * Called before the SDK service is unbound
         */
        public void onDisconnecting(SGPartnerSDK theInstance) {
            Log.i("devB" + TAG, "BindServiceConnection onDisconnecting instance:"+(theInstance==null?"isnull":"not null"));
        }

        /**
         * Called when the connection to the SDK service has been lost
         */
        public void onDisconnected() {
            Log.i("devB" + TAG, "BindServiceConnection onDisconnected");
        }

    }
}
