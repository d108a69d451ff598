package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dalvefen.sg.partner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Lists paired and discovered devices whose address starts with an entry of M100_ADDRESS_VALUES
 * and whose name is non-empty. Picking one hands its name and address to
 * ConnectingToDeviceActivity.
 */
public class SmartGlassListActivity extends BaseFragmentActivity implements BluetoothListFragment.OnBluetoothItemClickListener, DialogInterface.OnClickListener, BluetoothListFragment.OnFindButtonClickListener {
    /**
     * These are matched as plain string prefixes of the colon-separated address. An address
     * beginning "84:DD:20:" passes isDeviceM100.
     */
    private static final String[] M100_ADDRESS_VALUES = new String[]{
            "84:DD:20",
            "98:DA:92",
            "60:99:D1"
    };
    public boolean deviceListVisible = false;
    private BluetoothListFragment bluetoothListFragment;
    private BluetoothAdapter btAdapter;
    private ArrayList<BluetoothDevice> availableDevices;
    private boolean isDiscoveryCancelled;
    private AlertDialogFragment mNoDevicesDialog;
    private AlertDialogFragment mBluetoothDialog;
    private boolean bluetoothSetting = false;
    // The BroadcastReceiver that listens for discovered devices and
    // reports when discovery is finished
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the bluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already

                if (device.getBondState() != BluetoothDevice.BOND_BONDED && SmartGlassListActivity.this.deviceNotAdded(device.getAddress()) && isDeviceM100(device.getAddress()) && device.getName() != null && device.getName().length() > 0) {
                    // Bonded devices never get here, because onFindDevices already lists them from
                    // getBondedDevices. Unbonded ones are added only if their address is not yet
                    // in availableDevices.
                    bluetoothListFragment.addItem(device);
                }
                // When discovery is finished, tell the user if nothing was found
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A scan stopped through cancelBTDiscovery also ends with this broadcast. The flag
                // keeps that case from showing the no-devices dialog or touching the spinner, and
                // is cleared there so that the next scan's end is handled.
                if (!SmartGlassListActivity.this.isDiscoveryCancelled) {
                    if (availableDevices.size() == 0) {
                        // The dialog is built once and reused. The isAdded and isVisible check
                        // keeps repeated finished scans from stacking copies.
                        if (mNoDevicesDialog == null) {
                            mNoDevicesDialog = new AlertDialogFragment.AlertFragmentBuilder()
                                    .setIconId(R.drawable.alert_icon)
                                    .setTitleId(R.string.no_devices_found)
                                    .setMessageId(R.string.switch_smart_glass_on)
                                    .setNeutralLabelId(R.string.OK)
                                    .build();
                        }
                        if (!mNoDevicesDialog.isAdded() && !mNoDevicesDialog.isVisible()) {
                            mNoDevicesDialog.show(getSupportFragmentManager(), "NoDevicesDialog");
                        }
                    }

                    SmartGlassListActivity.this.setProgressBarIndeterminateVisibility(false);
                } else {
                    SmartGlassListActivity.this.isDiscoveryCancelled = false;
                }
            }
        }
    };

    /**
     * True when the address begins with any prefix. A null address throws NullPointerException.
     */
    private boolean isDeviceM100(String address) {
        for (String add : Arrays.asList(M100_ADDRESS_VALUES)) {
            if (address.startsWith(add)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to come ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        availableDevices = new ArrayList<>();
        setContentView(R.layout.activity_find_smart_glass);
        // Get the local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // The first scan starts as soon as the screen is created. The view argument is unused, so
        // null is passed.
        onFindDevices(null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so broadcasts are handled
        // only while this screen is in the foreground.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //registerReceiver broadcast listener
        this.registerReceiver(receiver, filter);

        // The flag is set in onClick when the user is sent to Bluetooth settings. On return, the
        // scan restarts only if the adapter is now on. The flag is cleared either way, so later
        // resumes do not rescan.
        if (bluetoothSetting) {
            if (btAdapter.isEnabled()) {
                onFindDevices(null);
            }
            bluetoothSetting = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:  // respond to menu item
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //unregisterReceiver broadcast listener
        this.unregisterReceiver(receiver);
    }

    @Override
    public void finish() {
        super.finish();
        // Discovery belongs to the adapter and keeps running after the activity is gone unless it
        // is cancelled.
        cancelBTDiscovery();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The cancelled flag is set only when a scan is actually running, so the DISCOVERY_FINISHED
     * that this cancel causes is ignored by the receiver.
     */
    private void cancelBTDiscovery() {
        // Make sure we're not doing discovery anymore
        if (btAdapter.isDiscovering()) {
            isDiscoveryCancelled = true;
            btAdapter.cancelDiscovery();
        }
    }

    /**
     * Starts a search from scratch. It stops any running scan and empties the list. It then
     * reseeds the list with bonded devices that pass the same prefix and name filter, starts
     * discovery, and rebuilds the list fragment.
     */
    public void onFindDevices(View view) {
        Log.i("trace", "onFindDevices");
        // In case we'd find devices again or the list wasn't visible yet --
        // here is the time to do clean up

        cancelBTDiscovery();
        if (bluetoothListFragment != null) {
            bluetoothListFragment.clearAdapter();
        }
        availableDevices.clear();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        // If there are paired devices, add each one to the list
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            if (isDeviceM100(bluetoothDevice.getAddress()) && bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 0) {
                availableDevices.add(bluetoothDevice);
            }
        }
        // This is asynchronous. Found devices and the end of the scan arrive through receiver.
        // It returns false when the adapter is off, and then no finished broadcast follows.
        boolean discoveryStarted = btAdapter.startDiscovery();

        showDevicesListFragment();
        setProgressBarIndeterminateVisibility(discoveryStarted);
        if (!discoveryStarted) {
            Toast.makeText(this, getString(R.string.fix_bluetooth_problem), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A linear search by address. A null or empty list counts as not added.
     */
    private boolean deviceNotAdded(String deviceAddress) {
        if (availableDevices != null && availableDevices.size() > 0) {
            for (BluetoothDevice dev : availableDevices) {
                if (dev.getAddress().equals(deviceAddress)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private void showProgressFragment(String waitingMessage) {
        deviceListVisible = false;
        ProgressFragment progressFragment = new ProgressFragment();
        //Provide data for the progress fragment
        Bundle bundle = new Bundle();
        bundle.putString("message", waitingMessage);

        progressFragment.setArguments(bundle);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fm.replace(R.id.pnlRoot, progressFragment);
        fm.addToBackStack(null);
        fm.commit();
    }

    private void showDevicesListFragment() {

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Log.i("trace", "SmartGlassListActivity init start");
        // A new fragment is built over availableDevices on every search and replaces the previous
        // one.
        bluetoothListFragment = BluetoothListFragment.getInstance(availableDevices, 0, null);
        bluetoothListFragment.setOnBluetoothItemClicklistener(this);
        bluetoothListFragment.setOnFindButtonClickListener(this);
        bluetoothListFragment.setOnFindButtonClickListener(this);
        fm.replace(R.id.pnlRoot, bluetoothListFragment);
        fm.commit();
    }

    //implement item click listener of the adapter
    @Override
    public void onBluetoothItemClick(BluetoothDevice bluetoothDevice, boolean secure) {
        cancelBTDiscovery();
        // Cancel discovery because it's costly and we're about to connect
        if (!TextUtils.isEmpty(bluetoothDevice.getAddress()) && !TextUtils.isEmpty(bluetoothDevice.getName())) {
            Intent intent = new Intent(this, ConnectingToDeviceActivity.class);
            intent.putExtra("device_name", bluetoothDevice.getName());
            intent.putExtra("device_address", bluetoothDevice.getAddress());
            startActivity(intent);
            // finish also runs cancelBTDiscovery through the override above.
            finish();
        } else {
            Toast.makeText(this, getString(R.string.fix_bluetooth_problem), Toast.LENGTH_SHORT).show();
        }
    }

    //implement positive button listener for the Bluetooth dialog
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of mBluetoothDialog does anything here. Clicks from other
        // dialogs routed to this listener are ignored.
        if (mBluetoothDialog != null && mBluetoothDialog.getDialog() == dialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                bluetoothSetting = true;
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
    }

    @Override
    public void onFindButtonClickListener(View view) {
        // Both the help link and the find button of the list fragment arrive here. Any other id is
        // ignored.
        switch (view.getId()) {
            case R.id.help_bluetooth:
                startActivity(new Intent(this, HelpWebActivity.class).putExtra("type", "bluetooth"));
                break;
            case R.id.btnFindGlass:
                onFindDevices(null);
                break;
        }
    }
}
