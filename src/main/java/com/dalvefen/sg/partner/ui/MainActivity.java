/*
 * Runs the home screen of the partner app: a snapping horizontal drawer of device apps shown as
 * radio buttons, with a preview fragment for the selected app above it. When onConnected fires for
 * the first time, it creates the apps helper and asks it for the app list. The
 * update_local_apps_list broadcast then either builds the drawer or opens the reconnect screen.
 * Tapping an app launches it on the device through the SDK instance, and focus broadcasts from the
 * device scroll the drawer and open the matching control activity. While paused, a rebuild is only
 * flagged and runs on the next onConnected; icons for general apps are loaded off the UI thread
 * and applied on it.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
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
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class MainActivity extends BaseFragmentActivity
    implements DialogInterface.OnClickListener, SnapHorizontalScrollView.SnapHorizontalScrollViewListener, BaseFragmentActivity.ServiceConnectionListener {

    public static final int MAIN_ACTIVITY_REQUEST_CODE = 1009;

    /**
     * The preview fragment currently in pnlTop, replaced by showAppFragment; the focus receiver
     * checks its type so it can call setStartedFalse before opening the full activity.
     */
    private Fragment newFragment;

    /**
     * Snapping scroll view that wraps pnlApps and reports each snap to onItemsSnapped.
     */
    private SnapHorizontalScrollView gallery;

    /**
     * Created lazily in onConnected or in the focus receiver's default case; setupDeviceApps reads
     * it without a null check, so it relies on onConnected having run first.
     */
    private SGAppsHelper appsHelper;

    /**
     * Built in onBackPressed; onClick compares its dialog with the clicked one to tell whether
     * this confirm dialog is the source.
     */
    private AlertDialogFragment mConfirmDisconnectDialog = null;
    BluetoothAdapter adapter = null;
    public Timer timer;

    private ConnectionStatusListener connectionStatusListener;


    /**
     * Set when a rebuild was asked for while paused, so that onConnected runs setupDeviceApps
     * later.
     */
    private boolean updateApps;
    /**
     * Static, so it is shared by every MainActivity instance; onPause sets it and onResume clears
     * it.
     */
    private static boolean isPaused;
    /**
     * While true, the next snap in onItemsSnapped neither sends a highlight nor swaps the preview;
     * each snap resets it to false.
     */
    private boolean isMovedFromSG;

    /**
     * Set in the launch callback's onStart and cleared on failure, on success for general apps, or
     * when the focus receiver opens a built-in app's activity; while set, taps only show a wait
     * toast.
     */
    private boolean isLaunchingApp;

    /**
     * Children are one empty padding button, then one button per device app tagged with its
     * AppInfo, then a second padding button, so the app at list index n is child n + 1.
     */
    private ViewGroup pnlApps;

    /**
     * Request code for DeviceInfoActivity; a RESULT_OK answer to it finishes this activity.
     */
    public static final int ACTIVITY_CODE_DISCONNECT = 1;

    /**
     * Last id from the highlight broadcast, null included; setupDeviceApps scrolls to it after a
     * rebuild.
     */
    private String highlightedApp;

    /**
     * Stores the id before searching, so a drawer that is built later can still jump to it.
     */
    private final BroadcastReceiver highlightAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String appId = intent.getStringExtra("app");
            highlightedApp = appId;
            if (appId == null) {
                return;
            }
            // Skips the first and last children because those are untagged padding buttons. Each
            // item is assumed to be as wide as child 0, so child i is scrolled to (i - 1) widths:
            // with i = 3 and width 200, scrollTo(400) puts the app's left edge (600) at 200, one
            // slot in from the left.
            for (int i = 1; i < pnlApps.getChildCount() - 1; i++) {
                if (appId.equals(((AppInfo) pnlApps.getChildAt(i).getTag()).getAppID())) {
                    gallery.scrollTo(Math.max(0, i - 1) * pnlApps.getChildAt(0).getWidth(), 0);
                    showAppFragment(((AppInfo) pnlApps.getChildAt(i).getTag()));
                    break;
                }
            }
        }
    };
    /**
     * An app_list_success value of 1 means the list was fetched; any other value, including a
     * missing extra (default 0), opens the reconnect flow.
     */
    private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("app_list_success", 0) == 1) {
                setupDeviceApps();
            } else {
                Intent loadIntent = new Intent(MainActivity.this, ConnectingToDeviceActivity.class);
                loadIntent.putExtra("is_reconnect", true);
                startActivity(loadIntent);
            }
        }
    };
    /**
     * Opens the control screen for whichever app the device reports as focused and keeps the
     * drawer in step with it.
     */
    private final BroadcastReceiver sgAppsFocusReceiver = new BroadcastReceiver() {
        // The id of the previously focused app, kept across broadcasts; it is only used to spot
        // Gallery coming right after Camera.
        private String appLaunched;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String focusedAppID = intent.getStringExtra("app");
            // Acts only on gained_focus broadcasts that carry a non-empty app id.
            if (intent.getAction().equals("com.dalvefen.sg.device.app.gained_focus") && !TextUtils.isEmpty(focusedAppID)) {
                // Don't scroll right when Gallery is reporting coming from Camera
                if (SGAwareApps.getSGAwareApp(focusedAppID) == SGAwareApps.GALLERY &&
                        SGAwareApps.getSGAwareApp(appLaunched) == SGAwareApps.CAMERA) {
                    // Gallery is still recorded as the latest app, so a later Gallery report
                    // scrolls as usual.
                    appLaunched = focusedAppID;
                } else {
                    appLaunched = focusedAppID;
                    updateCarousal(focusedAppID);
                }
                // Built-in apps clear the preview's started state, then open their own activity
                // with app_id and clear isLaunchingApp. Other apps open TouchPadActivity, and for
                // them the launch success callback clears the flag.
                switch (SGAwareApps.getSGAwareApp(focusedAppID)) {
                    case CLOCK:
                        if (newFragment instanceof ClockFragment) {
                            ((ClockFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, ClockActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    case CAMERA:
                        if (newFragment instanceof CameraFragment) {
                            ((CameraFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, CameraActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    case GALLERY:
                        if (newFragment instanceof GalleryFragment) {
                            ((GalleryFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, GalleryActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    case CONTACTS:
                        if (newFragment instanceof ContactsFragment) {
                            ((ContactsFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, ContactsActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    case AUDIO_RECORDER:
                        if (newFragment instanceof AudioRecordingPreviewFragment) {
                            ((AudioRecordingPreviewFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, AudioRecordingActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    case CALENDAR:
                        if (newFragment instanceof CalendarFragment) {
                            ((CalendarFragment) newFragment).setStartedFalse();
                        }
                        startActivity(new Intent(MainActivity.this, CalendarActivity.class).putExtra("app_id", focusedAppID));
                        isLaunchingApp = false;
                        break;
                    default:
                        // Focus can arrive before onConnected has created the helper, and the
                        // helper is needed here to look up the app name.
                        if (appsHelper == null) {
                            appsHelper = SGAppsHelper.getInstance(MainActivity.this);
                        }
                        startActivity(new Intent(MainActivity.this, TouchPadActivity.class).putExtra("app_id", focusedAppID).putExtra("app_name", appsHelper.getAppName(focusedAppID)));
                        break;
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the content view is set so that the action bar built for this activity
        // already sees the changed menu-key setting.
        getOverflowMenu();
        setContentView(R.layout.activity_main);
        // Adds InterfaceFragmentCompat only on first creation; after a recreation the fragment
        // manager restores it, and adding it again would leave two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, InterfaceFragmentCompat.getInstance(false)).commit();
        }

        pnlApps = (ViewGroup) findViewById(R.id.pnlApps);
        gallery = (SnapHorizontalScrollView) findViewById(R.id.gallery);
        gallery.setSnapHorizontalScrollViewListener(this);
        // Registers this activity to receive onConnected.
        setServiceConnectionListener(this);
        // The connection listener goes through the in-process LocalBroadcastManager, while the
        // other three receivers are registered on the context; onDestroy must remove each one
        // through the same manager it was added with.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStatusListener = new ConnectionStatusListener(MainActivity.this),
                new IntentFilter("com.dalvefen.broadcast.connection.eventchange"));
        registerReceiver(highlightAppReceiver, new IntentFilter("com.dalvefen.message.highlight_app"));
        registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.update_local_apps_list"));
        registerReceiver(sgAppsFocusReceiver, new IntentFilter("com.dalvefen.sg.device.app.gained_focus"));
    }

    @Override
    protected void onDestroy() {
        // Unregisters every receiver added in onCreate; a receiver left registered would outlive
        // the activity and leak it.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStatusListener);
        unregisterReceiver(highlightAppReceiver);
        unregisterReceiver(appsUpdatedReceiver);
        unregisterReceiver(sgAppsFocusReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // The help and plain settings items do nothing but are still reported as handled.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_action_touchpad:
                startActivity(new Intent(this, TouchPadActivity.class));
                break;
            case R.id.menu_action_help:
            case R.id.menu_setting:
                break;
            case R.id.menu_action_setting:
                // ShowLaunch false is passed to the device info screen; a RESULT_OK under
                // ACTIVITY_CODE_DISCONNECT closes this activity in onActivityResult.
                intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("ShowLaunch", false);
                startActivityForResult(intent, ACTIVITY_CODE_DISCONNECT);
                break;
            case R.id.menu_personal_center:
                // Opens the personal center when a member is signed in, and the login screen
                // otherwise.
                if(MyGlassHelper.getMyGlassHelper().getCurrentMember() != null){
                    Intent personalIntent=new Intent(this,PersonalCenterActivity.class);
                    startActivity(personalIntent);
                }else{
                    startActivity(new Intent(this, LoginActivity.class));
                }

                break;
            case R.id.menu_contacts:
                intent = new Intent(this, ContactsToolActivity.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks for confirmation, and onClick closes the SDK and
        // finishes only on the positive button.
        mConfirmDisconnectDialog = new AlertDialogFragment.AlertFragmentBuilder().setIconId(R.drawable.alert_icon)
                       .setTitleId(R.string.termination_connection_prompt)
                       .setMessageId(R.string.termination_connection_message).setPositiveLabelId(R.string.yes)
                       .setNegativeLabelId(R.string.no).setOnClickListener(this).build();
       mConfirmDisconnectDialog.show(getSupportFragmentManager(), "ConfirmDialog");
    }

    /**
     * Chooses the preview fragment from the app's built-in type. Only general apps get app_id and
     * app_name arguments.
     */
    private void showAppFragment(AppInfo appInfo) {

        switch (SGAwareApps.getSGAwareApp(appInfo)) {
            case CLOCK:
                newFragment = new ClockFragment();
                break;
            case CAMERA:
                newFragment = new CameraFragment();
                break;
            case GALLERY:
                newFragment = new GalleryFragment();
                break;
            case CONTACTS:
                newFragment = new ContactsFragment();
                break;
            case AUDIO_RECORDER:
                newFragment = new AudioRecordingPreviewFragment();
                break;
            case CALENDAR:
                newFragment = new CalendarFragment();
                break;
            default:
                newFragment = new GeneralAppFragment();
                final Bundle b = new Bundle();
                b.putString("app_id", appInfo.getAppID());
                b.putString("app_name", appInfo.getAppName());
                newFragment.setArguments(b);
                break;
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Every preview is replaced into pnlTop under the same tag, whatever its type.
        ft.replace(R.id.pnlTop, newFragment, GeneralAppFragment.TAG);
        // commitAllowingStateLoss lets this run from receivers and callbacks after
        // onSaveInstanceState without an IllegalStateException; the replace may then be lost if
        // the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows a "fetching app list" placeholder in pnlTop while onConnected waits for the list; it
     * slides in and is replaced by the first app preview once the drawer is built.
     */
    private void showProgressFragment() {
        Fragment newFragment = new ProgressFragment();
        Bundle b = new Bundle();
        b.putString("message", getString(R.string.fetching_app_list));
        newFragment.setArguments(b);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.pnlTop, newFragment);
        ft.commit();
    }

    private void setupDeviceApps() {
        // While paused, only the flag is set, and onConnected rebuilds later. An empty app list
        // returns early and leaves the existing buttons in place.
        if (isPaused) {
            updateApps = true;
        } else {
            updateApps = false;
            if(appsHelper.getDeviceApps().size() == 0){
                return;
            }
            pnlApps.removeAllViews();
            Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app);

            // Icons are keyed by app type, and "General" maps to the default; any type that is not
            // in the map also falls back to the default.
            HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
            icons.put(SGAwareApps.CAMERA.info.getAppType(), getResources().getDrawable(R.drawable.camera_icon));
            icons.put(SGAwareApps.CLOCK.info.getAppType(), getResources().getDrawable(R.drawable.clock_icon));
            icons.put(SGAwareApps.GALLERY.info.getAppType(), getResources().getDrawable(R.drawable.gallery_icon));
            icons.put(SGAwareApps.CONTACTS.info.getAppType(), getResources().getDrawable(R.drawable.contacts_icon));
            icons.put(SGAwareApps.AUDIO_RECORDER.info.getAppType(),  getResources().getDrawable(R.drawable.audio_recordings_icon));
            icons.put(SGAwareApps.CALENDAR.info.getAppType(),  getResources().getDrawable(R.drawable.calendar_icon));
            icons.put("General", defaultIcon);

            //Add an empty button to pad the app drawer
            addEmptyRadioButton();

            for (AppInfo appInfo : appsHelper.getDeviceApps()) {
                Drawable drawableTop = icons.containsKey(appInfo.getAppType()) ? icons.get(appInfo.getAppType()) : defaultIcon;
                RadioButton btnApp =  new RadioButton(this, null, R.style.DeviceAppName);
                btnApp.setTextAppearance(this, R.style.DeviceAppName);
                btnApp.setTag(appInfo);
                // The position tag is the child index at the moment of adding: the first app gets
                // 1, because the padding button is child 0.
                btnApp.setTag(R.string.position_id, pnlApps.getChildCount());
                btnApp.setText(appInfo.getAppName());
                // A fixed maximum width with a single line and end ellipsis keeps long names to
                // one line.
                btnApp.setMaxWidth(360);
                btnApp.setSingleLine(true);
                btnApp.setEllipsize(TextUtils.TruncateAt.END);
                btnApp.setGravity(Gravity.CENTER);
                // An empty StateListDrawable hides the radio circle, and the selector background
                // shows the selection instead.
                btnApp.setButtonDrawable(new StateListDrawable());
                btnApp.setBackgroundResource(R.drawable.gallery_selector);
                btnApp.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
                btnApp.setCompoundDrawablePadding(20);
                btnApp.setPadding(5, 5, 5, 0);
                pnlApps.addView(btnApp);
                setAppDrawerListener(btnApp);

            }
            //Add an empty button to pad the end of the app drawer
            addEmptyRadioButton();

            //Default select the first button.
            ((RadioButton)pnlApps.findViewWithTag(appsHelper.getDeviceApps().get(0))).setChecked(true);
            // The first app is checked and previewed by default. The listener is already attached,
            // so setChecked also goes through onCheckedChanged.
            showAppFragment(appsHelper.getDeviceApps().get(0));

            gallery.setVisibility(View.VISIBLE);
            // Buttons must exist before icon loading starts, because setDrawable finds each button
            // by its AppInfo tag.
            getAppIcons(appsHelper.getDeviceApps());
            if (!TextUtils.isEmpty(highlightedApp)) {
                // Delayed so the new buttons have been laid out; updateCarousal uses getWidth,
                // which returns 0 before layout.
                gallery.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCarousal(highlightedApp);
                    }
                }, 500);
            }
        }
    }

    /**
     * The padding button has no tag and no listener, which is why every search over pnlApps skips
     * the first and last child; a top padding of 56 stands in for the missing icon.
     */
    private void addEmptyRadioButton() {
        RadioButton btnApp =  new RadioButton(this, null, R.style.DeviceAppName);
        btnApp.setTextAppearance(this, R.style.DeviceAppName);
        btnApp.setMaxWidth(360);
        btnApp.setSingleLine(true);
        btnApp.setEllipsize(TextUtils.TruncateAt.END);
        btnApp.setGravity(Gravity.CENTER);
        btnApp.setButtonDrawable(new StateListDrawable());
        btnApp.setBackgroundResource(R.drawable.gallery_selector);
        btnApp.setPadding(5, 56, 5, 0);
        pnlApps.addView(btnApp);
    }

    /**
     * One listener instance per button handles both clicks and check changes.
     */
    private void setAppDrawerListener(CompoundButton button) {
        AppDrawerListener appDrawerListener = new AppDrawerListener();
        button.setOnCheckedChangeListener(appDrawerListener);
        button.setOnClickListener(appDrawerListener);
    }

    private class AppDrawerListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        @Override
        public void onClick(View btn) {
            // While a launch is in flight, a tap only shows a wait toast.
            if (isLaunchingApp) {
                Toast.makeText(MainActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            } else {
                AppInfo appInfo = (AppInfo)btn.getTag();
                scrollToCenter((HorizontalScrollView) findViewById(R.id.gallery),btn);
                // Selected, not checked, marks a button that was already tapped, so its preview is
                // not rebuilt; onCheckedChanged clears the mark when the button is unchecked.
                if(!btn.isSelected()) {
                    showAppFragment(appInfo);
                }
                String appID;
                // Built-in apps, looked up by name, are mapped to fixed device ids; any other app
                // is launched with its own id.
                switch (SGAwareApps.getSGAwareApp(appInfo.getAppName())) {
                    case CLOCK:
                        appID = "com.dalvefen.sg.device.app.clock";
                        break;
                    case CAMERA:
                        appID = "com.dalvefen.sg.device.app.camera";
                        break;
                    case GALLERY:
                        appID = "com.dalvefen.sg.device.app.gallery";
                        break;
                    case CONTACTS:
                        appID = "com.dalvefen.sg.device.app.contacts";
                        break;
                    case AUDIO_RECORDER:
                        appID = "com.dalvefen.sg.device.app.audiorecorder";
                        break;
                    case CALENDAR:
                        appID = "com.dalvefen.sg.device.app.calendar";
                        break;
                    default:
                        appID = appInfo.getAppID();
                        break;
                }
                launchApp(appID, appInfo.getAppName());
                // The highlight sent to the device uses the AppInfo id, not the mapped launch id.
                mInstance.getInstance().sendHighlightApp(String.valueOf(((AppInfo) btn.getTag()).getAppID()), null);
                btn.setSelected(true);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            // Unchecking clears the selected mark, so the next tap rebuilds the preview; checking
            // shows the preview.
            if (!isChecked) {
                btn.setSelected(false);
            } else {
                showAppFragment((AppInfo) btn.getTag());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Closes the home screen only when the device info screen returns OK for the disconnect
        // request code.
        if (requestCode == ACTIVITY_CODE_DISCONNECT && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Scrolls so that v's centre lands at the scroller's centre: with left 400 and width 200,
     * middle is 500; with a scroller width of 600, half is 300, so it scrolls to 200.
     */
    private void scrollToCenter(HorizontalScrollView scroller, View v) {
        final int left = v.getLeft();
        final int width = v.getRight() - v.getLeft();
        final int middle = left + width / 2;
        final int scrollWidth = scroller.getWidth() / 2;
        scroller.smoothScrollTo(middle - scrollWidth, 0);
    }

    private void getAppIcons(List<AppInfo> allApps) {
        // The default icon is loaded once and shared by every app in the loop.
        Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app);
        for (AppInfo appInfo : allApps) {
            getAppIcon(appInfo, defaultIcon);
        }
    }

    private void getAppIcon(final AppInfo appInfo, Drawable defaultIcon) {
        // Only General apps get custom icons; built-in apps keep the bundled icons set in
        // setupDeviceApps.
        if ("General".equals(appInfo.getAppType())) {
            final Drawable finalDefaultIcon = defaultIcon == null ? getResources().getDrawable(R.drawable.default_app) : defaultIcon;
            // A cached icon file named by the app id in the app's private files directory is
            // decoded on a new thread.
            final File path = getFileStreamPath(appInfo.getAppID());
            if (path.exists()) {
                new Thread() {
                    @Override
                    public void run() {
                        loadDrawableFromFile(appInfo, path, finalDefaultIcon);
                    }
                }.start();
            } else if (mInstance.getInstance() != null && mInstance.getInstance().isConnected()){
                mInstance.getInstance().getAppIcon(appInfo.getAppID(), new ApiResponseCallbacks<AppIconResponse>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(AppIconResponse response) {
                        Logger.d("TEST_SDK", "response = " + response.getTempFileName());
                        // The response gives only a file name, which is resolved in the private
                        // files directory; a missing file leaves the icon unchanged.
                        final File originalFile = getFileStreamPath(response.getTempFileName());
                        if (originalFile.exists()) {
                            loadDrawableFromFile(appInfo, originalFile, finalDefaultIcon);
                        } else {
                            setDrawable(appInfo, null);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Logger.d("TEST_SDK", "response failed");
                        setDrawable(appInfo, null);
                    }
                });
            }
        }
    }

    private void loadDrawableFromFile(final AppInfo appInfo, File fileToDrawable, Drawable defaultIcon) {
        // Bounds are taken from the default icon so that a downloaded icon matches its size;
        // setCompoundDrawables, unlike the WithIntrinsicBounds form, needs bounds to be set. A
        // file that cannot be decoded falls back to the default icon.
        Drawable drawableTop = Drawable.createFromPath(fileToDrawable.getAbsolutePath());
        if (drawableTop != null) {
            drawableTop.setBounds(0, 0, defaultIcon.getIntrinsicWidth(), defaultIcon.getIntrinsicHeight());
        } else {
            drawableTop = defaultIcon;
        }
        setDrawable(appInfo, drawableTop);
    }

    private void setDrawable(final AppInfo appInfo, final Drawable drawableTop) {
        // Callers can be on a background thread, so the view change is posted to the UI thread. A
        // null drawable, or no button found for the tag, leaves the button as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawableTop != null) {
                    // findViewWithTag compares tags with equals, so an icon for an AppInfo from an
                    // older list matches only if equals treats it as the same.
                    RadioButton btnApp = (RadioButton) pnlApps.findViewWithTag(appInfo);
                    if (btnApp != null)
                        btnApp.setCompoundDrawables(null, drawableTop, null, null);
                }
            }
        });
    }

    /*
     * User choose yes exit dialog
     * @see android.content.DialogInterface$OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reacts only to the disconnect confirm dialog; on yes it closes the SDK instance, returns
        // RESULT_OK and finishes.
        if((mConfirmDisconnectDialog != null) && (mConfirmDisconnectDialog.getDialog() == dialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mInstance.getInstance().close();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void startFindGlassesActivity() {
        Intent intent = new Intent(this, FindSmartGlassActivity.class);
        // CLEAR_TOP returns to an existing FindSmartGlassActivity in the task, and this activity
        // finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets ViewConfiguration's private static menu-key flag to false, so the action bar
            // shows an overflow menu even on devices with a hardware menu key; any reflection
            // failure is printed and ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemsSnapped(View v) {
        if (v != null) {
            //Only broadcast values if we were the ones who scrolled, not if the HUD moved the app.
            if (mInstance != null && mInstance.getInstance() != null && mInstance.isBound() && !isMovedFromSG) {
                mInstance.getInstance().sendHighlightApp(String.valueOf(((AppInfo) v.getTag()).getAppID()), null);
                showAppFragment((AppInfo) v.getTag());
            }
            isMovedFromSG = false;
        }
    }

    /**
     * Does nothing unless the service is bound, and in that case isLaunchingApp stays unchanged.
     */
    public void launchApp(final String appID, final String appName) {
        if (mInstance != null && mInstance.isBound()){
            mInstance.getInstance().launchApplication(appID, new ApiResponseCallbacks<MessageResponse>() {
                @Override
                public void onStart() {
                    isLaunchingApp = true;
                }

                @Override
                public void onSuccess(MessageResponse response) {
                    // Built-in apps wait for the device's focus broadcast, which opens their
                    // activity and clears isLaunchingApp; any other app opens TouchPadActivity
                    // here, on success.
                    if (!(appID.equals("com.dalvefen.sg.device.app.clock")
                            || appID.equals("com.dalvefen.sg.device.app.gallery")
                            || appID.equals("com.dalvefen.sg.device.app.camera")
                            || appID.equals("com.dalvefen.sg.device.app.contacts")
                            || appID.equals("com.dalvefen.sg.device.app.audiorecorder")
                            || appID.equals("com.dalvefen.sg.device.app.calendar"))) {
                        startActivity(new Intent(MainActivity.this, TouchPadActivity.class).putExtra("app_name", appName).putExtra("app_id", appID));
                        isLaunchingApp = false;
                    }
                    Log.d("DEBUG", "SG app launched");
                }

                @Override
                public void onFailure(int errorCode) {
                    isLaunchingApp = false;
                    Log.d("DEBUG", "SG app launch fail");
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so that broadcasts arriving from this point on defer the
        // rebuild.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onConnected(SGPartnerSDK instance) {
        // On the first connection, creates the helper and requests the list; the progress screen
        // is shown and the drawer hidden only when the drawer has no buttons yet. On later
        // connections, it runs a rebuild that was deferred while paused.
        if (appsHelper == null) {
            appsHelper = SGAppsHelper.getInstance(this);
            appsHelper.fetchApplicationList();
            //Show busy
            if ((pnlApps != null) && (pnlApps.getChildCount() <= 0)) {
                showProgressFragment();
                gallery.setVisibility(View.GONE);
            }
        } else if (updateApps) {
            setupDeviceApps();
        }
    }

    /**
     * Same search and scroll as the highlight receiver, but it also checks the button, which shows
     * the preview a second time through onCheckedChanged. Callers pass non-empty ids.
     */
    private void updateCarousal(String focusedAppID) {
        // Skip the empty padding buttons at both ends of the drawer
        for (int i = 1; i < pnlApps.getChildCount() - 1; i++) {
            if (focusedAppID.equals(((AppInfo) pnlApps.getChildAt(i).getTag()).getAppID())) {
                gallery.scrollTo(Math.max(0, i - 1) * pnlApps.getChildAt(0).getWidth(), 0);
                showAppFragment(((AppInfo) pnlApps.getChildAt(i).getTag()));
                ((RadioButton) pnlApps.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

}
