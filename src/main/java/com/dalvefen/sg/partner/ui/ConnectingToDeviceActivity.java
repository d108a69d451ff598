/*
 * Runs a smart-glasses connection attempt and then hands off to the main screen or back to the
 * glasses search screen. It reads the target device from intent extras, falling back to the last
 * used device on a reconnect, and binds to the SDK service in onStart. Once bound, BindListener
 * starts the SDK and asks it to connect, or opens the main screen at once if a connection already
 * exists. Connection events arrive as local broadcasts while the activity is resumed: an
 * established connection triggers a device-info request whose success stores the device and opens
 * the main screen, and failures return to the search screen. A 30-second Handler message acts as a
 * timeout that closes the SDK and finishes unless the main screen was already launched.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse;
import com.dalvefen.sg.partner.utils.Helper;

/**
 * Example of how to connect to a Dalvefen SmartGlasses device.
 * <p/>
 * Intent launching, given a bluetooth address and name.
 */
public class ConnectingToDeviceActivity extends FragmentActivity {

    /**
     * Keys callers use to pass the target device; the address and name are read in onCreate, and
     * the reconnect flag picks the progress message text.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_LAUNCH_MAIN = "launch_main";
    public static final String EXTRA_RECONNECT = "is_reconnect";

    /**
     * Set only when the main screen is launched; the timeout handler checks it so a late timeout
     * does not close a connection that already succeeded.
     */
    private boolean connectSuc = false;
    private DeviceInfo deviceInfo;
    /**
     * Set by bindTo in onStart; every later use checks isBound before calling getInstance.
     */
    private SGPartnerSDK.BindServiceConnection mInstance;

    /**
     * Our receiver connects to the intent system, needed to
     * get state change information (connected/disconnected).
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvefen.broadcast.connection.eventchange".equals(action)) {
                // The event code travels as an int extra, and Integer.MIN_VALUE is what parse
                // receives when the extra is absent.
                final Enums.CommunicationEvent event = Enums.CommunicationEvent.parse(
                        intent.getIntExtra("event",
                                Integer.MIN_VALUE));
                switch (event) {
                    case EVENT_ESTABLISHED:
                        /**
                         * Notifies of successful connection to bluetooth
                         * A device can only be "connected" once, so there can
                         * be only one connected state.
                         */
                        Log.i("blue","连接成功，获取设备信息");
                        // The connection is not treated as ready until the device info request
                        // answers; getDeviceInfo restarts the timeout for that request.
                        getDeviceInfo();
                        break;
                    case EVENT_ATTEMPT_FAILED:
                    case EVENT_LOST:
                    case EVENT_CLOSED:
                        /**
                         * Notifies of bluetooth attempt failure, loss of connection, or explicit close
                         * Each of the above have differing code paths that can lead to an Activity shutting down
                         * You'll want to ensure that you are handling overlapping events gracefully
                         *
                         * e.g. can UI update be called twice and, if so, does it matter?
                         * - or -
                         * e.g. can onDestroy() be called twice and, if so, does it matter?
                         */
                        launchFindGlassActivity();
                        final Toast connectFailed = Toast.makeText(
                                ConnectingToDeviceActivity.this,
                                getString(R.string.unable_to_connect),
                                Toast.LENGTH_SHORT);
                        connectFailed.show();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private String deviceAddress = "";
    private String deviceName = "";
    private boolean reconnecting = false;

    /**
     * Message code (msg.what) for the timeout; the delay beside it is 30 * 1000 = 30000 ms.
     */
    private final int Connected_TIMEOUT = 0;
    /**
     * Created in the instance initializer at the end of the class, so it already exists when
     * onCreate and the bind callback run; onDestroy sets it to null.
     */
    Handler handler;
    private final int time_TIMEOUT = 30 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getActionBar().setDisplayHomeAsUpEnabled(true);


        setContentView(R.layout.activity_connecting_to_device);
        Log.i("btChat", "onCreate: ConnectingToDeviceActivity");


        // Example: a reconnect intent with no name and a stored last device uses that device's
        // name and address; if the name is still null, BindListener finishes the activity.
        reconnecting = getIntent().getBooleanExtra(EXTRA_RECONNECT, false);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        deviceAddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
        // A reconnect comes with no device: it is the last used glasses.
        DeviceInfo lastUsed = Helper.getLastUsedDevice(this);
        if (reconnecting && deviceName == null && lastUsed != null) {
            deviceName = lastUsed.getName();
            deviceAddress = lastUsed.getAddress();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties the service binding to visibility; the
        // connection work itself starts in BindListener.onConnected.
        mInstance = SGPartnerSDK.bindTo(this, new BindListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so connection events sent while paused are
        // not delivered to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver,
                new IntentFilter("com.dalvefen.broadcast.connection.eventchange"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the pending timeout, so a timeout does not fire while the activity is not in
        // front.
        handler.removeMessages(Connected_TIMEOUT);
        Log.i("bt", "removeMessages Connected_TIMEOUT");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SGPartnerSDK.unBind(this, mInstance);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever resultCode comes back for request 1009, the user is returned to the search
        // screen.
        if (requestCode == 1009) {
            launchFindGlassActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only acts while bound, closing the SDK connection and going to the search screen;
        // super is not called, so otherwise the press does nothing.
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().close();
            launchFindGlassActivity();
        }
    }

    private void launchFindGlassActivity() {
        Intent newIntent = new Intent(this, FindSmartGlassActivity.class);
        // CLEAR_TOP reuses an existing search screen in the task and removes activities above it;
        // TASK_ON_HOME puts home behind this task.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        finish();
    }

    private void launchMainActivity() {

        Intent newIntent = new Intent(this, MyMainActivity.class);
        startActivity(newIntent);
        // Set before finish so a timeout message already queued sees success and does nothing.
        connectSuc = true;

        finish();
    }

    private class BindListener extends SGPartnerSDK.BindServiceConnection {

        @Override
        public void onConnected(SGPartnerSDK instance) {
            super.onConnected(instance);
            // make sure we have a device
            if (deviceName != null) {
                // start the SDK
                instance.start();

                // show where we're trying to connect to
                ProgressFragment progress = (ProgressFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragmentProgress);
                progress.setMessage(getString(
                        reconnecting ? R.string.reconnecting_to : R.string.connecting_to,
                        deviceName), true);
                // Starts the 30-second window; if no event ends the attempt first, the handler
                // closes the SDK and finishes.
                handler.sendEmptyMessageDelayed(Connected_TIMEOUT, time_TIMEOUT);
            } else {
                // must have a device name
                finish();
                return;
            }
            // connect to the device
            if (!instance.isConnected()) {
                Log.i("xing", "instance not connected:" + deviceAddress);
                instance.connectDevice(deviceAddress);
            } else {
                launchMainActivity();
            }
        }
    }


    /**
     * Sample API call to get the device info from the SmartGlasses.
     */
    private void getDeviceInfo() {
        if (mInstance != null && mInstance.isBound()) {
            // Removing before re-posting keeps a single pending timeout and restarts the full 30
            // seconds for the info request.
            handler.removeMessages(Connected_TIMEOUT);
            handler.sendEmptyMessageDelayed(Connected_TIMEOUT, time_TIMEOUT);
            mInstance.getInstance().getDeviceInfo( "com.dalvefen.message.get_device_info", new ApiResponseCallbacks<DeviceInfoResponse>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(final DeviceInfoResponse response) {
                    // The response may arrive off the main thread, so UI work is posted there;
                    // isFinishing guards against the timeout or back press having already ended
                    // the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // make sure we haven't left the activity
                            if (!isFinishing()) {
                                deviceInfo = response.getDeviceInfo();
                                // The stored device is what onCreate reads on a later reconnect
                                // with no device given.
                                Helper.setLastUsedDevice(ConnectingToDeviceActivity.this, deviceInfo);
                                launchMainActivity();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int status) {
                        // A failed info request is handled like a lost connection and returns to
                        // the search screen.
                        launchFindGlassActivity();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue=false;

        switch(item.getItemId())
        {
            case android.R.id.home:
                // The Up button follows the same path as back.
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears any pending timeout so it cannot run after the activity is destroyed.
        handler.removeMessages(Connected_TIMEOUT);
        handler = null;
    }

    {
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // so handleMessage runs on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Connected_TIMEOUT:
                        Log.i("bt", "handleMessage Connected_TIMEOUT");
                        // Acts only if the main screen was never launched: it closes the SDK
                        // connection when bound and finishes without opening the search screen.
                        if (!connectSuc) {
                            Log.i("bt", "handleMessage Connected_TIMEOUT connectSuc false");
                            Toast.makeText(getApplicationContext(),"连接超时，请重新连接眼镜",Toast.LENGTH_LONG).show();
                            if (mInstance != null && mInstance.isBound()) {
                                mInstance.getInstance().close();
                            }
                            finish();
                        }
                        break;
                }
            }
        };
    }
}
