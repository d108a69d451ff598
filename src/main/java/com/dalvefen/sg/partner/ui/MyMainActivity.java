/*
 * Main screen for a connected smart-glass device, showing the device's apps in a grid. When the
 * base activity reports that the SDK service is bound, onConnected asks SGAppsHelper for the app
 * list and shows a progress fragment. A broadcast then reports whether the list is ready, and each
 * app's icon is either read from a cached file or requested from the device. Every finished icon
 * adds its app to appInfos and iconMap on the UI thread. The Handler ties the steps together:
 * message 1 shows the filled grid, and message 2 is a ten-second timeout that finishes the
 * activity unless message 1 came first. Other receivers react to Bluetooth turning off or a device
 * app gaining focus, and the back key or the disconnect menu closes the SDK connection only after
 * a confirmation dialog.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.common.SGAwareApps;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.partner.sdk.requests.AppIconResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.controls.SnapHorizontalScrollView;
import com.dalvefen.sg.partner.utils.ConnectionStatusListener;
import com.dalvefen.sg.partner.utils.WorkflowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own dialog listener for the disconnect confirmation and as its own
 * service-connection listener, so the base class calls onConnected here once the SDK is bound.
 */
public class MyMainActivity extends BaseFragmentActivity implements DialogInterface.OnClickListener, SnapHorizontalScrollView.SnapHorizontalScrollViewListener, BaseFragmentActivity.ServiceConnectionListener {

    /**
     * Request code for DeviceInfoActivity; onActivityResult finishes this activity when that
     * screen returns RESULT_OK under this code.
     */
    public static final int ACTIVITY_CODE_DISCONNECT = 1;
    public static final int MAIN_ACTIVITY_REQUEST_CODE = 1009;

    /**
     * Static, so it is shared by every instance of this activity; onPause and onResume set it, and
     * setupDeviceApps reads it to decide whether to defer.
     */
    private static boolean isPaused;
    /**
     * Set when the app list arrives while paused, so the next onConnected call runs
     * setupDeviceApps again instead of dropping the result.
     */
    private boolean updateApps;

    /**
     * Action name placed in the filter of the local ConnectionStatusListener registration.
     */
    private static final String Socket_ConnectionStatus = "com.dalvefen.broadcast.connection.eventchange";

    /**
     * Kept so onClick can check that a button press came from this dialog and not from another.
     */
    private AlertDialogFragment mConfirmDisconnectDialog;

    private AppsAdapter appsAdapter;

    /**
     * Created on the first onConnected call; while it is null, the app list has not been requested
     * yet.
     */
    private SGAppsHelper appsHelper;
    private ConnectionStatusListener connectionStatusListener;

    /**
     * Read only by the focus receiver's instanceof checks, which reset the matching fragment's
     * started state before opening its activity.
     */
    private Fragment newFragment;
    BluetoothAdapter adapter = null;
    /**
     * Assigned in showProgressFragment and removed in removeProgressFragment, so removal relies on
     * showProgressFragment having run first.
     */
    private Fragment progressFragment;
    /**
     * Debounce for success broadcasts. The first one sets it and posts message 0 a second later to
     * clear it. For example, success broadcasts at 0 ms and 400 ms produce a single
     * setupDeviceApps call, while one at 1200 ms is processed again.
     */
    private boolean flag = false;
    /**
     * Set by handler message 1; the ten-second timeout message 2 finishes the activity only while
     * this is still false.
     */
    private boolean connectSuc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("song", "MyMainActivity onCreate");
        getOverflowMenu();
        setContentView(R.layout.activity_main_gridview);
        // appInfos is still null when the adapter is built. The filled list and icons reach the
        // adapter later through updateGridView in handler message 1.
        gridView = (GridView) findViewById(R.id.gridview);
        appsAdapter = new AppsAdapter(MyMainActivity.this, appInfos, iconMap);
        gridView.setAdapter(appsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                // The position indexes appInfos directly, so the adapter must show apps in the
                // same order as appInfos.
                launchApp(appInfos.get(postion).getAppID(),appInfos.get(postion).getAppName());

            }
        });
        // Without this registration, the base class never calls onConnected, and the app list is
        // never fetched.
        setServiceConnectionListener(this);

        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction(Socket_ConnectionStatus);
        connectionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This receiver is registered for system-wide broadcasts with a filter holding only the
        // adapter state-change action.
        registerReceiver(BTdisConnected, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        filter.addAction(Socket_ConnectionStatus);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; onDestroy unregisters it through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                connectionStatusListener = new ConnectionStatusListener(this),
                filter
        );

        // Both receivers are registered system-wide here, and onDestroy unregisters them. Adding
        // or removing a registration in one method needs the matching change in the other, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.update_local_apps_list"));
        registerReceiver(sgAppsFocusReceiver, new IntentFilter("com.dalvefen.sg.device.app.gained_focus"));
        Log.i("song", "MyMainActivity onCreate finished");
        // Records this activity with WorkflowManager.
        WorkflowManager.pushActivity(this);
    }
    private void initApps() {
        appInfos.add(new AppInfo("cn.drabenor.business.glass.home.activity.TakePictureActivity","拍照","","",""));
        appInfos.add(new AppInfo("cn.drabenor.business.glass.home.activity.TakeVideoActivity","录像","","",""));
        appInfos.add(new AppInfo("cn.drabenor.business.glass.home.activity.VoiceSmsActivity","发信息","","",""));
        iconMap.put("cn.drabenor.business.glass.home.activity.TakePictureActivity",getResources().getDrawable(R.drawable.icon_takephoto));
        iconMap.put("cn.drabenor.business.glass.home.activity.TakeVideoActivity",getResources().getDrawable(R.drawable.icon_takevideo));
        iconMap.put("cn.drabenor.business.glass.home.activity.VoiceSmsActivity",getResources().getDrawable(R.drawable.icon_message));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("song","MyMainActivity destroy");

        // Closes the device connection before the receivers are detached, so that an activity that
        // is going away leaves no connection open.
        if (mInstance != null && mInstance.isBound())
            mInstance.getInstance().close();

        LocalBroadcastManager.getInstance(MyMainActivity.this).unregisterReceiver(connectionStatusListener);
        unregisterReceiver(appsUpdatedReceiver);
        unregisterReceiver(sgAppsFocusReceiver);
        unregisterReceiver(BTdisConnected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled ids return true; unknown ids fall through to the superclass, and its answer is
        // returned.
        boolean success = true;

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_action_help:
                break;
            case R.id.menu_action_touchpad:
                startActivity(new Intent(this,TouchPadActivity.class));
                break;
            case R.id.menu_setting:
                break;
            case R.id.menu_action_setting:
                Intent intent = new Intent(MyMainActivity.this,DeviceInfoActivity.class);
                // Started for a result under ACTIVITY_CODE_DISCONNECT, so a RESULT_OK from the
                // device-info screen ends this activity as well.
                intent.putExtra("ShowLaunch",false);
                startActivityForResult(intent,ACTIVITY_CODE_DISCONNECT);
                break;
            case R.id.menu_personal_center:
                // Opens the personal center when MyGlassHelper has a current member, and the login
                // screen otherwise.
                if(MyGlassHelper.getMyGlassHelper().getCurrentMember()!=null){
                    Intent intent1 = new Intent(MyMainActivity.this,PersonalCenterActivity.class);
                    startActivity(intent1);
                }else {
                    startActivity(new Intent(MyMainActivity.this,LoginActivity.class));

                }
                break;
            case R.id.menu_contacts:
                Intent intent2 = new Intent(MyMainActivity.this,ContactsToolActivity.class);
                startActivity(intent2);
                break;
            case R.id.menu_bluetooth_others:
                // Only marks the request. The dialog opened by onBackPressed decides, and only the
                // positive button opens the device list.
                findOtherDevices = true;
                onBackPressed();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    public void onBackPressed() {

        // Does not call super. Back never leaves the screen directly; the activity finishes only
        // through the dialog's positive button in onClick.
        mConfirmDisconnectDialog = new AlertDialogFragment.AlertFragmentBuilder()
                .setIconId(R.drawable.alert_icon)
                .setTitleId(R.string.termination_connection_prompt)
                .setMessageId(R.string.termination_connection_message)
                .setPositiveLabelId(R.string.yes)
                .setNegativeLabelId(R.string.no)
                .setOnClickListener(this)
                .build();

        mConfirmDisconnectDialog.show(getSupportFragmentManager(), "ConfirmDialog");
    }




    //Handle registered broadcasts from SDK

    private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra defaults to 2, which matches no branch, so such broadcasts are
            // ignored. The value 1 means the list arrived, and 0 or -1 show a message and finish
            // the activity.
            int status = intent.getIntExtra("app_list_success", 2);

            if (status == 1) {
                if(flag== false){
                    flag = true;
                    // Message 0 clears flag one second later, which ends the debounce window
                    // described at the field.
                    handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
                    Log.i("song","FETCH APP_LIST_SUCCESS");
                    setupDeviceApps();
                }
            } else if (status == 0) {
                Toast.makeText(mContext, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
                finish();
            } else if (status == -1) {
                Toast.makeText(mContext, R.string.unable_to_reconnect, Toast.LENGTH_LONG).show();
                finish();
            }

        }
    };

    private final BroadcastReceiver sgAppsFocusReceiver = new BroadcastReceiver() {

        // Remembers the app id from the previous focus broadcast, so the next broadcast can
        // compare the two.
        private String appLaunched;

        @Override
        public void onReceive(Context context, Intent intent) {

            String app = intent.getStringExtra("app");

            // Broadcasts with a different action or an empty app id are ignored entirely.
            if (intent.getAction().equals("com.dalvefen.sg.device.app.gained_focus") && !TextUtils.isEmpty(app)) {
                if (SGAwareApps.getSGAwareApp(app) == SGAwareApps.GALLERY && SGAwareApps.getSGAwareApp(appLaunched) == SGAwareApps.CAMERA) {
                    appLaunched = app;

                } else {
                    appLaunched = app;
                }

                // Maps the focused app id to an SGAwareApps value. Each known kind resets its
                // matching fragment, if that is the current one, and opens a dedicated activity
                // with the id as the app_id extra.
                switch (SGAwareApps.getSGAwareApp(app)) {
                    case CLOCK:
                        if (newFragment instanceof ClockFragment) {
                            ((ClockFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, ClockActivity.class).putExtra("app_id", app));
                        break;
                    case CAMERA:
                        if (newFragment instanceof CameraFragment) {
                            ((CameraFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, CameraActivity.class).putExtra("app_id", app));
                        break;
                    case GALLERY:
                        if (newFragment instanceof GalleryFragment) {
                            ((GalleryFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, GalleryActivity.class).putExtra("app_id", app));
                        break;
                    case CONTACTS:
                        if (newFragment instanceof ContactsFragment) {
                            ((ContactsFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, ContactsActivity.class).putExtra("app_id", app));
                        break;
                    case AUDIO_RECORDER:
                        if (newFragment instanceof AudioRecordingPreviewFragment) {
                            ((AudioRecordingPreviewFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, AudioRecordingActivity.class).putExtra("app_id", app));
                        break;
                    case CALENDAR:
                        if(newFragment instanceof CalendarFragment){
                            ((CalendarFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MyMainActivity.this, CalendarActivity.class).putExtra("app_id", app));
                        break;
                    default:
                        // The helper is created here if focus arrives before onConnected, because
                        // the touchpad screen needs the app name it looks up.
                        if (appsHelper == null)
                            appsHelper = SGAppsHelper.getInstance(MyMainActivity.this);
                        startActivity(new Intent(MyMainActivity.this, TouchPadActivity.class)
                                .putExtra("app_id", app).putExtra("app_name", appsHelper.getAppName(app)));
                }

            }
        }
    };

    /**
     * Displays a progress fragment while app list is being retrieved from device
     */
    private void showProgressFragment() {


        Log.i("song", "MyMainActivity showProgressFragment");
        // The fetch message is passed as the "message" argument, and the fragment replaces
        // whatever occupies pnlTop.
        progressFragment = new ProgressFragment();
        Bundle bundle =new Bundle();
        bundle.putString("message",getString(R.string.fetching_app_list));
        progressFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.pnlTop, progressFragment);
        fragmentTransaction.commit();
        // Starts the ten-second timeout. If message 1 has not set connectSuc by then, message 2
        // finishes the activity.
        handler.sendEmptyMessageDelayed(2,10000);

    }

    /**
     * Removes the progress fragment
     */
    private void removeProgressFragment() {


        Log.i("song", "MyMainActivity removeProgressFragment");
        // commitAllowingStateLoss lets message 1 remove the fragment even if the handler runs
        // after the activity state has been saved, where a plain commit would throw
        // IllegalStateException.
        findViewById(R.id.pnlTop).setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(progressFragment);
        fragmentTransaction.commitAllowingStateLoss();

   }

    private void setupDeviceApps() {

        // While paused, the list is left unprocessed and updateApps is set, so onConnected can run
        // this again after the activity returns.
        if (isPaused) {
            updateApps = true;
        } else {
            updateApps = false;

            Log.i("song", "appsHelper.getDeviceApps().size:" + appsHelper.getDeviceApps().size());

            // With an empty list, appInfos is left as it is and message 1 ends the loading.
            if (appsHelper.getDeviceApps().size() != 0) {
                // Clearing is required because setDrawable detects completion by comparing sizes.
                // Leftover entries from an earlier list would make that count match too early, or
                // never match.
                appInfos.clear();

                 getAppIcons(appsHelper.getDeviceApps());
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }


    /**
     * The receiver for broadcasts relating to Bluetooth adapter state changes.
     */
    private  final BroadcastReceiver BTdisConnected = new BroadcastReceiver() {
        // Only STATE_OFF acts, by closing the SDK connection and finishing; other adapter states,
        // and the -1 default for a missing extra, fall through.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:

                        if (mInstance != null && mInstance.isBound())
                            mInstance.getInstance().close();
                        finish();
                        break;

                }
            }
        }
    };

    /**
     * Set by the bluetooth-others menu item and read by onClick to open the device list after a
     * confirmed disconnect.
     */
    private boolean findOtherDevices = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_CODE_DISCONNECT && resultCode == RESULT_OK)
            this.finish();
    }

    /**
     * Loads the icons for the given apps
     */
    private void getAppIcons(List<AppInfo> allApps) {

        // Loads the fallback icon once and shares it across every app in the list.
        Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app);
        for (AppInfo appInfo : allApps) {
            getAppIcon(appInfo, defaultIcon);
        }
    }

    /**
     * Keyed by app id and filled only inside setDrawable; appInfos stays null until the first
     * onConnected creates it.
     */
    Map<String,Drawable> iconMap = new HashMap<>();
    private List<AppInfo> appInfos =  null;

    /**
     * Uses the icon file named after the app id in private storage if it exists, and decodes it on
     * a new thread. Otherwise it asks the connected device for the icon, and the callbacks decode
     * the returned temp file or fall back to the default.
     */
    private void getAppIcon(AppInfo appInfo, final Drawable defaultIcon) {

        { // every app of the list, whatever its type

            final Drawable finalDefaultIcon;
            // Lets callers pass null and still get the default_app drawable as the fallback.
            if (null == defaultIcon) {
                finalDefaultIcon = getResources().getDrawable(R.drawable.default_app);
            } else {
                finalDefaultIcon = defaultIcon;
            }
            final AppInfo finalAppInfo = appInfo;
            final File path = getFileStreamPath(appInfo.getAppID());

            if (path.exists()) {
                // Decoding a file is kept off the UI thread; setDrawable hands the result back
                // through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        loadDrawableFromFile(finalAppInfo,path,finalDefaultIcon);
                    }
                }.start();
            } else {
                if (mInstance.getInstance() != null && mInstance.getInstance().isConnected()) {
                    mInstance.getInstance().getAppIcon(appInfo.getAppID(), new ApiResponseCallbacks<AppIconResponse>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(AppIconResponse response) {
                            // The device response names a temp file in private storage, and the
                            // icon is decoded from that file.
                            File originalFile = getFileStreamPath(response.getTempFileName());
                            if (originalFile.exists()) {
                                loadDrawableFromFile(finalAppInfo, originalFile,finalDefaultIcon);
                            } else {
                                setDrawable(finalAppInfo,null);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // A failed request still goes through setDrawable with null, so the
                            // app still enters appInfos, with the default icon.
                            setDrawable(finalAppInfo,null);
                        }
                    });
                }
            }
        }
    }

    private void loadDrawableFromFile(AppInfo appInfo, File path,Drawable fallbackIcon) {
        // createFromPath returns null when the file cannot be decoded, and the fallback icon then
        // takes its place.
        Drawable drawable = Drawable.createFromPath(path.getAbsolutePath());
        if(drawable == null){
            drawable = fallbackIcon;
        }
        setDrawable(appInfo,drawable);
    }

    /**
     * Runs its body on the UI thread, so background decoders and SDK callbacks never touch iconMap
     * or appInfos at the same time. Apps enter appInfos in the order their icons finish, not in
     * device-list order. For example, with 3 device apps, the third completion brings appInfos to
     * size 3, which matches, and message 1 follows.
     */
    private void setDrawable(final AppInfo appInfo, final Drawable drawableTop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(drawableTop == null){
                    Drawable drawable = getResources().getDrawable(R.drawable.default_app);
                    iconMap.put(appInfo.getAppID(),drawable);
                }else {
                    iconMap.put(appInfo.getAppID(),drawableTop);
                }

                appInfos.add(appInfo);
                // Completion is detected by count. It fires only when every device app has passed
                // through here, and getAppIcon reaches here only for apps that either have a
                // cached icon file or are fetched while connected.
                if(appInfos.size() == appsHelper.getDeviceApps().size()){
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {


        // Comparing the wrapped dialog filters out presses from other dialogs; the negative button
        // does nothing, and the dialog is simply dismissed.
        if ((mConfirmDisconnectDialog != null
                && mConfirmDisconnectDialog.getDialog() == dialog)
                && which == DialogInterface.BUTTON_POSITIVE) {

            if (mInstance != null && mInstance.isBound())
                mInstance.getInstance().close();

            // The flag is cleared after use, so a later confirmation only finishes the activity
            // unless the menu item sets the flag again.
            if (findOtherDevices) {
                startActivity(new Intent(MyMainActivity.this, SmartGlassListActivity.class));
                findOtherDevices = false;
            }
            this.finish();
        }
    }





    private GridView gridView = null;
    /**
     * 反射，有些手机有物理按键才出现MENU，这里我们使手机都有MENU
     */
    private void getOverflowMenu() {

        // Uses reflection to set the menu-key field to false, so the action bar shows its overflow
        // menu. If the field lookup fails, the exception is printed and onCreate continues with
        // the platform's default menu behaviour.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when the service is not bound. The touchpad screen opens only after the device
     * confirms the launch, and a failure is only logged.
     */
    private void launchApp(final String appID,final String appName) {

        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().launchApplication(appID, new ApiResponseCallbacks<MessageResponse>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(MessageResponse response) {

                    startActivity(new Intent(MyMainActivity.this, TouchPadActivity.class).putExtra("app_name",appName).putExtra("app_id",appID));
                    Log.d("DEBUG","SG app launched");
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.d("DEBUG","SG app launch fail");

                }
            });
        }
    }

    private void launchActivity(final String appID,final String appName) {

        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().launchActivity(appID,new ApiResponseCallbacks<MessageResponse>() {
                        @Override
                        public void onStart() {
                        }

                @Override
                public void onSuccess(MessageResponse response) {

                    startActivity(new Intent(MyMainActivity.this,TouchPadActivity.class).putExtra("app_name",appName).putExtra("app_id",appID));
                    Log.d("DEBUG","SG app launched");
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.d("DEBUG","SG app launch fail");
                }
            });
        }
    }


    @Override
    public void onItemsSnapped(View horizontalScrollView) {

    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause, so a list broadcast handled during pausing is
        // already deferred.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * The first call creates the helper, requests the app list, creates appInfos and shows the
     * progress fragment. fetchApplicationList is called only from this first branch; later calls
     * rerun setupDeviceApps only when a list arrived while paused.
     */
    @Override
    public void onConnected(SGPartnerSDK instance) {
        if (appsHelper == null) {
            appsHelper = SGAppsHelper.getInstance(MyMainActivity.this);
            appsHelper.fetchApplicationList();
            if(appInfos == null){
                appInfos = new ArrayList<>();
                showProgressFragment();
            }
        } else if (updateApps) {
            setupDeviceApps();
        }
    }


    /**
     * Bound to the looper of the thread that creates the activity, which is the main thread.
     * Handler messages therefore run on the same thread as setDrawable's posted work and the
     * fragment transactions.
     */
    Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    flag = false;
                    break;
                case 1:
                    connectSuc = true;
                    removeProgressFragment();
                    // Hands the filled list and icon map to the adapter; until this runs, the grid
                    // shows nothing from the device.
                    appsAdapter.updateGridView(appInfos,iconMap);
                    break;
                // The timeout only finishes the activity if message 1 has not already set
                // connectSuc. If the device reports an empty app list, setupDeviceApps sends
                // message 1 directly.
                case 2:
                    if(!connectSuc) {
                        Toast.makeText(getApplicationContext(), "连接超时，请重新连接眼镜", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
            }
        }
    };

}
