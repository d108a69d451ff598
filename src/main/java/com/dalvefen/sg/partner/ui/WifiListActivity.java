/*
 * Lists the wifi networks the connected device can see and keeps the list fresh. onStart binds to
 * the SGPartnerSDK service, and BindListener.onConnected starts a full fetch. That fetch shows a
 * progress screen in pnlTop and then replaces it with a WifiListFragment. After every successful
 * response, a handler re-runs the fetch 5 seconds later in quiet mode, and quiet mode only updates
 * the existing fragment's adapter. While resumed, a local broadcast receiver reacts to connection
 * events: an established connection opens DeviceInfoActivity, whose return triggers another full
 * fetch, and a failed attempt closes the screen. onStop unbinds, and onDestroy drops any pending
 * poll.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.common.WifiInfo;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.ScanWifisResponse;

import java.util.List;

/**
 * This screen displays the list of wifi networks available to the device
 */
public class WifiListActivity extends FragmentActivity implements BluetoothListFragment.OnBluetoothItemClickListener {
    public static String EXTRA_OPTION_LIST = "option_list";
    private List availableOptionsList;
    /**
     * Passed into each WifiListFragment and from there to its adapter. It is set to 1 in onCreate,
     * before the first fetch can start in onStart.
     */
    private int connectivityType = 0;
    private SGPartnerSDK.BindServiceConnection mInstance;
    /**
     * Registered only between onResume and onPause. Events broadcast while another activity covers
     * this one, such as DeviceInfoActivity, are not received.
     */
    private final BroadcastReceiver mCommunicationListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvefen.broadcast.connection.eventchange".equals(action)) {
                // A missing "event" extra is passed to parse as Integer.MIN_VALUE. Events other
                // than the three handled below fall to default and are ignored.
                switch (Enums.CommunicationEvent.parse(intent.getIntExtra("event",
                        Integer.MIN_VALUE))) {
                    case EVENT_CONNECTING:
                        // Hides the action bar's indeterminate progress indicator while the
                        // connection is being made.
                        setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        break;

                    case EVENT_ESTABLISHED:
                        // The request code ties this launch to onActivityResult, which fetches
                        // the wifi list when DeviceInfoActivity returns.
                        startActivityForResult(new Intent(WifiListActivity.this, DeviceInfoActivity.class),
                                DeviceInfoActivity.ACTIVITY_ID);
                        break;

                    case EVENT_ATTEMPT_FAILED:
                        // The toast is created with this activity after finish(); finish only
                        // schedules teardown, so the context is still usable here.
                        finish();
                        Toast.makeText(WifiListActivity.this,
                                getString(R.string.unable_to_connect_to, "the device"),
                                Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
        }
    };
    /**
     * Created with the activity, so the polling Runnable runs on the thread that built the
     * activity.
     */
    private final Handler wifiUpdateHandler = new Handler();
    private final Runnable updateWifiThread = new Runnable() {
        @Override
        public void run() {
            // Quiet fetch: it requests the update action and changes only the existing list
            // fragment.
            getDeviceWifiNetworks(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_available_list_option);
        connectivityType = 1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The SDK is rebound on every start, so coming back from the background runs a new full
        // fetch with the progress screen.
        mInstance = SGPartnerSDK.bindTo(this, new BindListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register communication listener
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mCommunicationListener,
                        new IntentFilter("com.dalvefen.broadcast.connection.eventchange"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the communication listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommunicationListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        SGPartnerSDK.unBind(this, mInstance);
    }

    @Override
    protected void onDestroy() {
        // Removes any queued poll so it cannot run after the activity is destroyed.
        wifiUpdateHandler.removeCallbacks(updateWifiThread);
        super.onDestroy();
    }

    void showProgressFragment(String msg) {
        // The message arrives as the "message" argument. The transaction replaces whatever pnlTop
        // holds, including a list fragment from an earlier fetch.
        ProgressFragment progressFragment = new ProgressFragment();

        // Add on argument containing the message to be displayed
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        progressFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.pnlTop, progressFragment);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The DeviceInfoActivity launch from EVENT_ESTABLISHED. Any other result is passed on to
        // the caller and ends this screen.
        if (requestCode == DeviceInfoActivity.ACTIVITY_ID) {
            // Returning from DeviceInfoActivity starts a full fetch, which rebuilds the list
            // fragment.
            getDeviceWifiNetworks(true);
        } else {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * With true, this sends the get action, shows the progress screen and installs a new list
     * fragment. In that mode an empty list or a failure cancels and closes the screen. With false,
     * it sends the update action, refreshes the tagged fragment and ignores empty lists and
     * failures. When the service is not bound, it does nothing.
     */
    void getDeviceWifiNetworks(final boolean showProgressFragment) {
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance()
                    .getDeviceWifiNetworks(
                            showProgressFragment ? "com.dalvefen.message.get_wifi_networks"
                                    : "com.dalvefen.message.update_wifi_networks",
                            new ApiResponseCallbacks<ScanWifisResponse>() {

                                @Override
                                public void onStart() {
                                    if (showProgressFragment) {
                                        showProgressFragment(getString(R.string.fetching_wifi_list));
                                    }
                                }

                                @Override
                                public void onSuccess(final ScanWifisResponse response) {
                                    // The fragment work is posted with runOnUiThread, so it runs
                                    // on the UI thread whichever thread delivers the response.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            WifiInfo wifiInfo = response.getWifiInfo();

                                            List OptionsList = wifiInfo.getScanResults();
                                            if (OptionsList != null && OptionsList.size() > 0) {
                                                // The isFinishing check keeps a fragment from being
                                                // added to a closing activity.
                                                // commitAllowingStateLoss lets the replace go
                                                // through even if state was already saved.
                                                if (showProgressFragment && !isFinishing()) {
                                                    WifiListFragment wifiListFragment = new WifiListFragment
                                                            (WifiListActivity.this, OptionsList,
                                                                    connectivityType, wifiInfo
                                                                    .getCurrentWifiNetworkBSSID());
                                                    FragmentTransaction transaction =
                                                            getSupportFragmentManager().beginTransaction();
                                                    transaction.replace(R.id.pnlTop, wifiListFragment,
                                                            WifiListFragment.FRAGMENT_TAG_WIFI);
                                                    transaction.commitAllowingStateLoss();
                                                } else {
                                                    // A poll updates the fragment found by tag. If none
                                                    // is present, for example while the progress screen
                                                    // still holds pnlTop, the result is dropped.
                                                    WifiListFragment wifiListFragment = (WifiListFragment)
                                                            getSupportFragmentManager()
                                                                    .findFragmentByTag(WifiListFragment.FRAGMENT_TAG_WIFI);
                                                    if (wifiListFragment != null) {
                                                        wifiListFragment.updateAdapter(OptionsList, wifiInfo
                                                                .getCurrentWifiNetworkBSSID());
                                                    }
                                                }
                                            } else {
                                                // An empty list on the first fetch cancels the
                                                // screen. An empty poll result leaves the shown list
                                                // untouched, and polling goes on.
                                                if (showProgressFragment) {
                                                    setResult(RESULT_CANCELED);
                                                    finish();
                                                }
                                            }
                                        }
                                    });
                                    // Poll the device again for an updated network list
                                    wifiUpdateHandler.postDelayed(updateWifiThread, 5000L);
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    // A failed poll shows nothing and schedules no further poll,
                                    // so periodic updates stop until the next full fetch succeeds.
                                    if (showProgressFragment) {
                                        Toast.makeText(WifiListActivity.this, getString(R.string.request_failed),
                                                Toast.LENGTH_SHORT).show();
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }
                            });
        }
    }

    /**
     * Spawns on user request to connect to a device via bluetooth.
     *
     * @param bluetoothDevice of the device user want to connect
     * @param secure          whether a secure connection was requested
     */
    @Override
    public void onBluetoothItemClick(BluetoothDevice bluetoothDevice, boolean secure) {
        connectDevice(bluetoothDevice, secure);
    }

    /**
     * Shows the progress screen and requests a connection to the given device.
     *
     * @param bluetoothDevice to be paired and connected with.
     * @param secure          whether a secure connection was requested
     */
    private void connectDevice(BluetoothDevice bluetoothDevice, boolean secure) {
        // Request connection to the Bluetooth device
        showProgressFragment(getString(R.string.connecting_to, bluetoothDevice.getName()));

        // The progress screen is shown even when unbound. The connection outcome arrives later as
        // a broadcast event to mCommunicationListener.
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().connectDevice(bluetoothDevice.getAddress());
        }
    }

    /**
     * Shows the access point dialog for the given wifi network.
     *
     * @param scanResults the selected wifi network
     */
    private void connectSGWifi(ScanResult scanResults) {
        WifiAccessPointDialog dlg = new WifiAccessPointDialog(this, scanResults);
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private class BindListener extends SGPartnerSDK.BindServiceConnection {

        @Override
        public void onConnected(SGPartnerSDK instance) {
            // Runs on each successful bind, so every onStart leads to a full fetch with the
            // progress screen.
            getDeviceWifiNetworks(true);
        }
    }
}
