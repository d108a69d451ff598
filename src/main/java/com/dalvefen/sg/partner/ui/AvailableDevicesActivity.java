/*
 * Lets the user pick a device from a list passed in by intent and connect to it through the bound
 * SGPartnerSDK service. The SDK is bound in onStart. Once it connects, BindListener shows a
 * BluetoothListFragment. A tap on a list item swaps in a progress fragment and asks the SDK to
 * connect to that address. Connection-event broadcasts, handled only while the activity is
 * resumed, drive the next screen: a failure returns to the list, and success opens
 * DeviceInfoActivity for a result. onActivityResult then either shows the list again or finishes
 * with the returned result code.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.dalvefen.sg.common.Enums;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;

import java.util.ArrayList;

/**
 * Implements both fragment listener interfaces so that each list fragment reports item taps and
 * button taps back to this activity.
 */
public class AvailableDevicesActivity extends FragmentActivity implements BluetoothListFragment.OnBluetoothItemClickListener, BluetoothListFragment.OnFindButtonClickListener
{
    /**
     * Key of the Parcelable list extra. onCreate reads it, and the list is handed unchanged to
     * every new list fragment.
     */
    public static final String EXTRA_OPTION_LIST = "option_list";
    /**
     * Binding handle created in each onStart and released in onStop. It is null before the first
     * onStart, so every use checks for null and isBound first.
     */
    private SGPartnerSDK.BindServiceConnection mInstance;
    /**
     * Address saved when a connect starts, because the EVENT_ESTABLISHED broadcast handler reads
     * the address from here and not from the intent.
     */
    private String bluetoothDeviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_list_option);
        // getParcelableArrayListExtra returns null when the extra is absent, and that null is then
        // passed on to each list fragment.
        availableOptionsList = getIntent().getParcelableArrayListExtra(EXTRA_OPTION_LIST);

          // Only read when a list fragment is built, where it is passed on as the connectivity
          // type argument.
          connectivityType = 0;

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The list is not shown here but in BindListener.onConnected, so pnlTop stays empty until
        // the service connection completes.
        mInstance = SGPartnerSDK.bindTo(this, new BindListener());
    }

    @Override
    public void onResume()
    {

        super.onResume();
        // Registered only while resumed, so connection events sent while paused or stopped are
        // never handled here. It must stay paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommunicationListener, new IntentFilter("com.dalvefen.broadcast.connection.eventchange"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommunicationListener);

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Unbinds on every stop. The next onStart binds again, and its onConnected replaces pnlTop
        // with a fresh list.
        SGPartnerSDK.unBind(this, mInstance);
    }

    @Override
    protected void onDestroy()
    {
        // The SDK instance is closed only if the connection still reports bound at this point.
        if (mInstance != null && mInstance.isBound())
        {
            mInstance.getInstance().close();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Closes the SDK instance on back just as onDestroy does, before the default back handling
        // finishes the activity.
        if (mInstance != null && mInstance.isBound())
        {
            mInstance.getInstance().close();
        }
        super.onBackPressed();
    }

    /**
     * Builds a new fragment on each call, with null as the connected id. It replaces whatever
     * pnlTop holds, such as the progress fragment after a failed connect.
     */
    private void showDevicesListFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        final BluetoothListFragment bluetoothListFragment = BluetoothListFragment.getInstance(availableOptionsList, connectivityType, null);
        bluetoothListFragment.setOnBluetoothItemClicklistener(this);
        bluetoothListFragment.setOnFindButtonClickListener(this);
        transaction.replace(R.id.pnlTop, bluetoothListFragment);
        transaction.commit();
    }

    /**
     * Replaces the list with a progress screen. The message goes in under the "message" argument
     * key, and the swap slides in from the left.
     */
    void showProgressFragment(String msg)
    {
        ProgressFragment progressFragment = new ProgressFragment();

        Bundle bundle = new Bundle();
        bundle.putString("message", msg);

        progressFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.pnlTop, progressFragment);
        transaction.commit();
    }

    /**
     * Shows the device list again when the device info screen returns RESULT_OK;
     * any other result is passed on and this activity finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code of the DeviceInfoActivity launch in the EVENT_ESTABLISHED branch.
        if (requestCode == DeviceInfoActivity.ACTIVITY_ID && resultCode == RESULT_OK)
        {

            showDevicesListFragment();
        } else
        {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBluetoothItemClick(BluetoothDevice bluetoothDevice, boolean secure)
    {

        // Passes the fragment's flag on unchanged as the connect flag.
        connectDevice(bluetoothDevice, secure);
    }

    @Override
    public void onFindButtonClickListener(View view)
    {
        // The help view opens HelpWebActivity with type "bluetooth". Any other view, such as the
        // find button, opens SmartGlassListActivity.
        startActivity(view.getId() == R.id.help_bluetooth ? new Intent(this, HelpWebActivity.class).putExtra("type", "bluetooth") : new Intent(this, SmartGlassListActivity.class));
    }

    /**
     * Does nothing while the service is not bound, so a tap before onConnected leaves the list on
     * screen with no feedback.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice, boolean secure)
    {
        if (mInstance != null && mInstance.isBound())
        {
            showProgressFragment(getString(R.string.connecting_to, bluetoothDevice.getName()));
            // Stored before the connect call so that the address is already set when the
            // established event arrives.
            bluetoothDeviceAddress = bluetoothDevice.getAddress();
            mInstance.getInstance().connectDevice(bluetoothDevice.getAddress());
        }
    }

    private final BroadcastReceiver mCommunicationListener = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvefen.broadcast.connection.eventchange".equals(action))
            {
                // Reads the "event" extra, using Integer.MIN_VALUE when it is missing, and maps it
                // through Enums.CommunicationEvent.parse. Events other than the three cases are
                // ignored.
                switch (Enums.CommunicationEvent.parse(intent.getIntExtra("event", Integer.MIN_VALUE)))
                {
                    case EVENT_CONNECTING:
                        setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        break;

                    case EVENT_ATTEMPT_FAILED:

                        Toast.makeText(AvailableDevicesActivity.this, getString(R.string.unable_to_connect_to, "the device"), Toast.LENGTH_SHORT).show();
                        // Puts a fresh list back in place of the progress fragment so that the
                        // user can pick again.
                        showDevicesListFragment();
                        break;

                    case EVENT_ESTABLISHED:
                        Intent activityIntent = new Intent(AvailableDevicesActivity.this, DeviceInfoActivity.class).putExtra("device_address", bluetoothDeviceAddress);
                        // The result comes back to onActivityResult under this same request code.
                        startActivityForResult(activityIntent, DeviceInfoActivity.ACTIVITY_ID);

                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only onConnected is overridden. Every other connection callback keeps the SDK base
     * behaviour.
     */
    private class BindListener extends SGPartnerSDK.BindServiceConnection
    {
        @Override
        public void onConnected(SGPartnerSDK instance)
        {
            showDevicesListFragment();
        }
    }

    /**
     * Declared at the end but set when the instance is created, before onCreate runs.
     */
    private int connectivityType = 0;
    private ArrayList<? extends Parcelable> availableOptionsList;
}
