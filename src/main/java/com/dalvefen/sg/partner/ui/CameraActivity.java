/*
 * Drives a remote camera from a two-page pager (still capture and video) and an inline settings
 * panel for zoom, exposure, brightness, contrast, sharpness, saturation, color filter, white
 * balance and focus. Page changes, capture and record taps send command strings on the
 * "camera_commands" channel, while setting changes send JSON objects on the "camera_settings"
 * channel, all through the bound SDK instance. Two broadcast receivers report focus switches and
 * capture or record results, clearing the busy flags that the command callbacks set. The current*
 * fields mirror the camera's settings: they are loaded from the device on connect, persisted to
 * the "cam_settings" preferences and restored from there on cancel. Each sendCommand failure with
 * DEVICE_COMMAND_ERROR shows an "app unavailable" toast and backs out of the activity.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.CameraSettingsResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.controls.CustomViewPager;
import com.dalvefen.sg.partner.utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for page changes, the service connection, panel button clicks and the
 * white-balance dialog; the two onClick overloads are told apart by their parameters, a View for
 * panel buttons and a DialogInterface for the dialog.
 */
public class CameraActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, BaseFragmentActivity.ServiceConnectionListener,
        View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Pager positions; the adapter, onPageSelected, onCameraFragmentChange and the focus receiver
     * all map 0 to still capture and 1 to video.
     */
    public static final int CAMERA_FRAGMENT_INDEX = 0;
    public static final int VIDEO_FRAGMENT_INDEX = 1;
    private String appId;
    private CustomViewPager viewPager;
    /**
     * Built once in still-capture mode and handed to the pager by getItem, so the adapter always
     * uses this instance for position 0.
     */
    private final CameraFragment cameraFragment = new CameraFragment(CameraFragment.TAKE_PICTURE);
    /**
     * Not final because instantiateItem may replace it with the fragment the pager really shows;
     * record, onPageSelected and the settings menu read its state through this field.
     */
    private VideoFragment videoFragment = new VideoFragment();
    /**
     * Key of the setting the panel is editing, such as "zoom", "color filter" or "filter_sepia";
     * it is also the JSON key the slider sends, and null means the settings list is showing.
     */
    private String setting;
    private SeekBar settingsSeekBar;
    private TextView settingsValue;
    private OptionsDialogFragment wbDialog;
    private SharedPreferences sharedPreferences;
    /**
     * The current* fields hold values in the device's units: zoom is three times the slider step
     * and exposure is a signed offset, so slider step 4 gives zoom 12 and slider 45 gives exposure
     * 15.
     */
    private int currentZoom;
    private int currentColorFilter;
    private int currentBrightness;
    private int currentExposure;
    private int currentSharpness;
    private int currentSaturation;
    private int currentContrast;
    private int currentWhiteBalance;
    /**
     * True from a settings command's onStart until its success or failure; while set, onClick
     * refuses every panel tap with "please wait".
     */
    private boolean isProcessing;
    /**
     * Blocks a second launch_camera_settings command while one is pending; cleared in both of its
     * result callbacks.
     */
    private boolean isLaunching;
    private boolean isPictureBeingTaken;
    /**
     * Focus area in device display coordinates; it may be null, which rectToString writes as
     * "0,0,0,0".
     */
    private Rect currentCameraFocus;
    private FocusDialogFragment focusDialog;
    /**
     * Whole-number scale between device pixels and focus dialog pixels; showFocusDialog sets it
     * and the touch listener divides by it.
     */
    private int multiplier;

    /**
     * Moves the pager when the focus broadcast names the camera or video launch command; other app
     * values are ignored, and when the page really changes onPageSelected sends the matching
     * launch command.
     */
    private final BroadcastReceiver sgViewFocusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String app = intent.getStringExtra("app");
            if (intent.getAction().equals("com.dalvefen.device.app.view_gained_focus") && !TextUtils.isEmpty(app)) {
                if (app.equals("com.dalvefen.sg.device.app.camera.command.launch_camera")) {
                    viewPager.setCurrentItem(CAMERA_FRAGMENT_INDEX);
                } else if (app.equals("com.dalvefen.sg.device.app.camera.command.launch_video")) {
                    viewPager.setCurrentItem(VIDEO_FRAGMENT_INDEX);
                }
            }
        }
    };

    /**
     * Receives result messages about captures and recordings; the "app" extra says which event
     * happened.
     */
    private final BroadcastReceiver sgPictureTakenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvefen.sg.device.app.camera.camera_commands".equals(action)) {
                final String app = intent.getStringExtra("app");
                if ("com.dalvefen.message.picture_taken".equals(app) || "com.dalvefen.message.picture_failed".equals(app)) {
                    setProgressBarIndeterminateVisibility(false);
                    // This broadcast, a failed command, or onResume, clears the flag set by
                    // takePicture's onStart.
                    // Until then, more capture requests only show "please wait".
                    isPictureBeingTaken = false;
                } else if ("com.dalvefen.message.recording_started".equals(app) || "com.dalvefen.message.recording_stopped".equals(app) || "com.dalvefen.message.recording_failed".equals(app)) {
                    // This broadcast, or a failed command, clears processingRecordCommand.
                    // record() sets it in onStart, so further record taps are ignored until the
                    // glasses report started, stopped or failed.
                    processingRecordCommand = false;
                }
            }
        }
    };

    /**
     * Builds the pager, registers both receivers and the connection listener, and wires every
     * settings button and the slider; setContentView must come first so the findViewById calls can
     * find the views.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_camera);
        if (getIntent() != null) {
            // Kept only to pass on to HelpActivity from the help menu item.
            appId = getIntent().getStringExtra("app_id");
        }
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // With only two pages, a limit of 2 keeps both fragments alive, so swiping does not
        // destroy the video page and its recording state.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(final int position) {
                // Returns the prebuilt fields rather than new instances, so the pager adopts those
                // objects the first time it creates each page.
                return position == CAMERA_FRAGMENT_INDEX ? cameraFragment : videoFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Keeps videoFragment pointing at the fragment the pager shows, including one
                // restored after the activity is recreated.
                Object fragment = super.instantiateItem(container, position);
                if (position == VIDEO_FRAGMENT_INDEX) {
                    videoFragment = (VideoFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public int getItemPosition(final Object object) {
                // Pages are never removed or reordered, so a data-set change never recreates them.
                return POSITION_UNCHANGED;
            }
        });
        viewPager.setOnPageChangeListener(this);
        registerReceiver(sgViewFocusReceiver, new IntentFilter("com.dalvefen.device.app.view_gained_focus"));
        registerReceiver(sgPictureTakenReceiver, new IntentFilter("com.dalvefen.sg.device.app.camera.camera_commands"));
        // Registers this activity with the base class for connection events; onConnected below is
        // the callback that loads the device's settings.
        setServiceConnectionListener(this);
        settingsSeekBar = (SeekBar) findViewById(R.id.settingsSeekBar);
        settingsValue = (TextView) findViewById(R.id.settingsValue);
        findViewById(R.id.zoomSetting).setOnClickListener(this);
        findViewById(R.id.focusSetting).setOnClickListener(this);
        findViewById(R.id.filterSetting).setOnClickListener(this);
        findViewById(R.id.exposureSetting).setOnClickListener(this);
        findViewById(R.id.whiteBalanceSetting).setOnClickListener(this);
        findViewById(R.id.brightnessSetting).setOnClickListener(this);
        findViewById(R.id.contrastSetting).setOnClickListener(this);
        findViewById(R.id.sharpnessSetting).setOnClickListener(this);
        findViewById(R.id.saturationSetting).setOnClickListener(this);
        findViewById(R.id.confirmSettingButton).setOnClickListener(this);
        findViewById(R.id.cancelSettingButton).setOnClickListener(this);
        findViewById(R.id.noneFilterLayout).setOnClickListener(this);
        findViewById(R.id.negativeFilterLayout).setOnClickListener(this);
        findViewById(R.id.solarizeFilterLayout).setOnClickListener(this);
        findViewById(R.id.sepiaFilterLayout).setOnClickListener(this);
        findViewById(R.id.monoFilterLayout).setOnClickListener(this);
        findViewById(R.id.vividFilterLayout).setOnClickListener(this);
        findViewById(R.id.blackwhiteFilterLayout).setOnClickListener(this);
        findViewById(R.id.aquaFilterLayout).setOnClickListener(this);
        findViewById(R.id.posterizeFilterLayout).setOnClickListener(this);
        findViewById(R.id.naturalFilterLayout).setOnClickListener(this);
        findViewById(R.id.colorSwapFilterLayout).setOnClickListener(this);
        // Values go to the device only when the finger lifts, in onStopTrackingTouch;
        // onProgressChanged merely updates the label while dragging.
        settingsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                try {
                    // Converts the slider to device units: exposure is sent as the string progress
                    // minus 30, zoom as progress times 3 and every other slider setting as the raw
                    // progress. For example, exposure slider 20 sends "-10" and zoom slider 4
                    // sends 12.
                    mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_settings", new JSONObject().put(setting, setting.equals("exposure") ? String.valueOf(seekBar.getProgress() - 30) : setting.equals("zoom") ? seekBar.getProgress() * 3 : seekBar.getProgress()).toString(), new ApiResponseCallbacks<MessageResponse>() {

                        @Override
                        public void onStart() {
                            isProcessing = true;
                        }

                        @Override
                        public void onSuccess(final MessageResponse value) {
                            // The matching current* field is updated only after the device accepts
                            // the value, so a failed send leaves it at the last accepted value,
                            // which confirm saves and cancel replaces.
                            if (setting.equals("brightness")) {
                                currentBrightness = seekBar.getProgress();
                            } else if (setting.equals("sharpness")) {
                                currentSharpness = seekBar.getProgress();
                            } else if (setting.equals("saturation")) {
                                currentSaturation = seekBar.getProgress();
                            } else if (setting.equals("contrast")) {
                                currentContrast = seekBar.getProgress();
                            } else if (setting.equals("exposure")) {
                                currentExposure = seekBar.getProgress() - 30;
                            } else if (setting.equals("zoom")) {
                                currentZoom = seekBar.getProgress() * 3;
                            }
                            isProcessing = false;
                        }

                        @Override
                        public void onFailure(final int errorCode) {
                            isProcessing = false;
                            if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                        onBackPressed();
                                    }
                                });
                            }
                        }
                    });
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The label shows exposure as its signed offset but every other setting as the raw
                // step, so zoom reads 4 rather than 12, matching the label onClick sets.
                settingsValue.setText("exposure".equals(setting) ? String.valueOf(seekBar.getProgress() - 30) : String.valueOf(seekBar.getProgress()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPictureBeingTaken = false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Sends take_picture only while the service is bound and does nothing otherwise; the spinner
     * turned on in onStart stays on until the result broadcast or a failure hides it.
     */
    public void takePicture() {
        if (mInstance != null && mInstance.isBound()) {
            if (isPictureBeingTaken) {
                Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            } else {
                mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_commands", "com.dalvefen.sg.device.app.camera.command.take_picture", new ApiResponseCallbacks<MessageResponse>() {
                    @Override
                    public void onStart() {
                        isPictureBeingTaken = true;
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    public void onSuccess(final MessageResponse value) {
                        // Success here means only that the command was accepted, so the spinner
                        // stays on until the picture_taken or picture_failed broadcast arrives.
                        setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        isPictureBeingTaken = false;
                        setProgressBarIndeterminateVisibility(false);
                        if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                    onBackPressed();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    boolean processingRecordCommand = false;

    /**
     * Toggles recording from the video fragment's state: STATE_READY sends start_video and any
     * other state sends stop_video.
     */
    public void record() {
        if (!processingRecordCommand) {
            if (mInstance != null && mInstance.isBound()) {
                final String command;
                final int nextState;
                // The fragment state is flipped only after the glasses accept the command, and on
                // the UI thread because the callback may arrive off it.
                if (videoFragment.getState() == VideoFragment.STATE_READY) {
                    command = "com.dalvefen.sg.device.app.camera.command.start_video";
                    nextState = VideoFragment.STATE_RECORDING;
                } else {
                    command = "com.dalvefen.sg.device.app.camera.command.stop_video";
                    nextState = VideoFragment.STATE_READY;
                }
                mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_commands", command, new ApiResponseCallbacks<MessageResponse>() {
                    @Override
                    public void onStart() {
                        processingRecordCommand = true;
                    }

                    @Override
                    public void onSuccess(final MessageResponse value) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoFragment.setState(nextState);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        // The fragment state is left as it was, so the next tap retries the same
                        // start or stop command.
                        processingRecordCommand = false;
                        if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                    onBackPressed();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Selects the still-capture page each time the window is attached, so the activity shows
        // still capture whatever page the pager restored.
        super.onAttachedToWindow();
        viewPager.setCurrentItem(CAMERA_FRAGMENT_INDEX);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home finishes the activity directly, and the method returns true for it without reaching
        // the super call.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            // Camera settings open only while the video page is in STATE_READY, that is not
            // recording; otherwise a toast asks the user to stop recording first.
            if (videoFragment.getState() == VideoFragment.STATE_READY) {
                if (mInstance != null && mInstance.isBound()) {
                    if (!isLaunching) {
                        isLaunching = true;
                        mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_commands", "com.dalvefen.sg.device.app.camera.command.launch_camera_settings", new ApiResponseCallbacks<MessageResponse>() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(final MessageResponse value) {
                                isLaunching = false;
                                // The settings screen opens only after the device confirms it has
                                // launched its own camera settings view.
                                startActivity(new Intent(CameraActivity.this, CameraSettingsActivity.class));
                            }

                            @Override
                            public void onFailure(final int errorCode) {
                                isLaunching = false;
                                if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                            onBackPressed();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.stop_recording_settings_camera), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class).putExtra("app_id", appId));
        }
        // Reached by the settings and help items as well as by unknown ones, so those items also
        // go through the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    /**
     * Updates the radio buttons for the new page at once, then tells the device which mode to
     * launch; when the service is not bound the UI still switches but no command is sent.
     */
    @Override
    public void onPageSelected(final int position) {
        final String appCommand;
        if (position == CAMERA_FRAGMENT_INDEX) {
            appCommand = "com.dalvefen.sg.device.app.camera.command.launch_camera";
            ((RadioButton) findViewById(R.id.btnCamera)).setChecked(true);
        } else {
            appCommand = "com.dalvefen.sg.device.app.camera.command.launch_video";
            // Reset to READY on every switch to video, so the next record tap always sends
            // start_video.
            videoFragment.setState(VideoFragment.STATE_READY);
            ((RadioButton) findViewById(R.id.btnVideo)).setChecked(true);
        }
        if (mInstance != null && mInstance.isBound()) {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_commands", appCommand, new ApiResponseCallbacks<MessageResponse>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(final MessageResponse value) {

                }

                @Override
                public void onFailure(final int errorCode) {
                    if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * The btnCamera view selects still capture and any other view selects video; setCurrentItem
     * then runs onPageSelected when the page actually changes.
     */
    public void onCameraFragmentChange(final View view) {
        if (view.getId() == R.id.btnCamera) {
            viewPager.setCurrentItem(CAMERA_FRAGMENT_INDEX);
        } else {
            viewPager.setCurrentItem(VIDEO_FRAGMENT_INDEX);
        }
    }

    /**
     * Unregisters both receivers registered in onCreate; they stay active from creation to
     * destruction, including while the activity is paused.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(sgViewFocusReceiver);
        unregisterReceiver(sgPictureTakenReceiver);
        super.onDestroy();
    }

    /**
     * Reads the device's current settings through mInstance rather than the instance argument; on
     * success every value is mirrored into the current* fields and the preferences, and on failure
     * the fields keep their previous values.
     */
    @Override
    public void onConnected(final SGPartnerSDK instance) {
        if (mInstance != null && mInstance.getInstance() != null) {
            mInstance.getInstance().getCameraSettings(new ApiResponseCallbacks<CameraSettingsResponse>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(final CameraSettingsResponse value) {
                    currentBrightness = value.getBrightness();
                    currentContrast = value.getContrast();
                    currentExposure = value.getExposure();
                    currentSaturation = value.getSaturation();
                    currentSharpness = value.getSharpness();
                    currentWhiteBalance = value.getWhiteBalance();
                    currentZoom = value.getZoom();
                    currentColorFilter = value.getColorFilter();
                    currentCameraFocus = value.getFocusArea();
                    // The two resolutions are only written to preferences and have no current*
                    // field in this activity.
                    saveCameraSettings("picture_resolution", value.getPictureQuality());
                    saveCameraSettings("video_resolution", value.getVideoQuality());
                    saveCameraSettings("brightness", value.getBrightness());
                    saveCameraSettings("contrast", value.getContrast());
                    saveCameraSettings("saturation", value.getSaturation());
                    saveCameraSettings("sharpness", value.getSharpness());
                    saveCameraSettings("exposure", value.getExposure());
                    saveCameraSettings("white balance", value.getWhiteBalance());
                    saveCameraSettings("zoom", value.getZoom());
                    saveCameraSettings("color filter", value.getColorFilter());
                    // Focus is stored as a "left,top,right,bottom" string so stringToRect can
                    // rebuild it in fetchCameraSettings.
                    saveCameraSettings("focus", rectToString(value.getFocusArea()));
                }

                @Override
                public void onFailure(final int errorCode) {

                }
            });
        }
    }

    /**
     * Opens the "cam_settings" preferences lazily and caches them in the field; apply writes in
     * the background without blocking the caller.
     */
    private void saveCameraSettings(final String key, final int value) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("cam_settings", MODE_PRIVATE);
        }
        sharedPreferences.edit().putInt(key, value).apply();
    }

    private void saveCameraSettings(final String key, final String value) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("cam_settings", MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Persists every value the panel can edit except white balance, which the dialog handler saves
     * on its own success; the resolutions are left untouched.
     */
    private void saveCurrentSettings() {
        saveCameraSettings("exposure", currentExposure);
        saveCameraSettings("brightness", currentBrightness);
        saveCameraSettings("sharpness", currentSharpness);
        saveCameraSettings("saturation", currentSaturation);
        saveCameraSettings("contrast", currentContrast);
        saveCameraSettings("zoom", currentZoom);
        saveCameraSettings("color filter", currentColorFilter);
        saveCameraSettings("focus", rectToString(currentCameraFocus));
    }

    /**
     * Runs in two steps: the view id picks the setting (and, for filter tiles, the filter index),
     * then the panel switches to the view that setting needs.
     */
    @Override
    public void onClick(final View v) {
        if (isProcessing) {
            Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.zoomSetting) {
            setting = "zoom";
        } else if (v.getId() == R.id.focusSetting) {
            setting = "focus";
        } else if (v.getId() == R.id.filterSetting) {
            setting = "color filter";
        } else if (v.getId() == R.id.exposureSetting) {
            setting = "exposure";
        } else if (v.getId() == R.id.whiteBalanceSetting) {
            setting = "white balance";
        } else if (v.getId() == R.id.brightnessSetting) {
            setting = "brightness";
        } else if (v.getId() == R.id.contrastSetting) {
            setting = "contrast";
        } else if (v.getId() == R.id.sharpnessSetting) {
            setting = "sharpness";
        } else if (v.getId() == R.id.saturationSetting) {
            setting = "saturation";
        } else if (v.getId() == R.id.confirmSettingButton) {
            // Slider changes were already applied on the device as they were made, so confirm only
            // persists the current values and returns to the list.
            setting = null;
            saveCurrentSettings();
        } else if (v.getId() == R.id.cancelSettingButton) {
            // Cancel reloads the last saved values and pushes them all back to the device, undoing
            // unsaved slider and filter changes; the reload must come first or the old edits would
            // be resent.
            fetchCameraSettings();
            sendSettingsToSG();
            setting = null;
        } else if (v.getId() == R.id.noneFilterLayout) {
            // Each filter tile sets an index from 0 to 10 that is both the value sent to the
            // device and the position in highlightSelectedFilter's image array.
            setting = "filter_none";
            currentColorFilter = 0;
        } else if (v.getId() == R.id.negativeFilterLayout) {
            setting = "filter_negative";
            currentColorFilter = 1;
        } else if (v.getId() == R.id.solarizeFilterLayout) {
            setting = "filter_solarize";
            currentColorFilter = 2;
        } else if (v.getId() == R.id.sepiaFilterLayout) {
            setting = "filter_sepia";
            currentColorFilter = 3;
        } else if (v.getId() == R.id.monoFilterLayout) {
            setting = "filter_mono";
            currentColorFilter = 4;
        } else if (v.getId() == R.id.vividFilterLayout) {
            setting = "filter_vivd";
            currentColorFilter = 5;
        } else if (v.getId() == R.id.blackwhiteFilterLayout) {
            setting = "filter_blackwhite";
            currentColorFilter = 6;
        } else if (v.getId() == R.id.aquaFilterLayout) {
            setting = "filter_aqua";
            currentColorFilter = 7;
        } else if (v.getId() == R.id.posterizeFilterLayout) {
            setting = "filter_posterize";
            currentColorFilter = 8;
        } else if (v.getId() == R.id.naturalFilterLayout) {
            setting = "filter_natural";
            currentColorFilter = 9;
        } else if (v.getId() == R.id.colorSwapFilterLayout) {
            setting = "filter_colorswap";
            currentColorFilter = 10;
        }
        // A null setting after confirm or cancel brings back the settings list and the main
        // buttons and hides every editor.
        if (TextUtils.isEmpty(setting)) {
            findViewById(R.id.settingsList).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsOption).setVisibility(View.GONE);
            findViewById(R.id.settingsFilterLayout).setVisibility(View.GONE);
            findViewById(R.id.settingsSeekLayout).setVisibility(View.GONE);
            findViewById(R.id.pnlButtons).setVisibility(View.VISIBLE);
        } else {
            // These six settings share the slider editor; the title capitalises only the first
            // letter, so "zoom" becomes "Zoom".
            if (setting.equals("zoom") || setting.equals("exposure") || setting.equals("brightness") || setting.equals("contrast") || setting.equals("sharpness") || setting.equals("saturation")) {
                findViewById(R.id.settingsOption).setVisibility(View.VISIBLE);
                findViewById(R.id.settingsList).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.settingsTitle)).setText(new StringBuilder().append(Character.toUpperCase(setting.charAt(0))).append(setting.substring(1)).toString());
                findViewById(R.id.settingsSeekLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.pnlButtons).setVisibility(View.GONE);
            } else if (setting.equals("color filter")) {
                findViewById(R.id.settingsOption).setVisibility(View.VISIBLE);
                findViewById(R.id.settingsList).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.settingsTitle)).setText(new StringBuilder().append(Character.toUpperCase(setting.charAt(0))).append(setting.substring(1)).toString());
                findViewById(R.id.settingsFilterLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.pnlButtons).setVisibility(View.GONE);
                highlightSelectedFilter();
            } else if (setting.equals("focus")) {
                showFocusDialog();
            }
            // Sets the slider's range and position in slider units for the chosen setting; the
            // four plain settings use 0 to 100 unchanged.
            if (setting.equals("brightness")) {
                settingsSeekBar.setMax(100);
                settingsSeekBar.setProgress(currentBrightness);
                settingsValue.setText(String.valueOf(currentBrightness));
            } else if (setting.equals("contrast")) {
                settingsSeekBar.setMax(100);
                settingsSeekBar.setProgress(currentContrast);
                settingsValue.setText(String.valueOf(currentContrast));
            } else if (setting.equals("sharpness")) {
                settingsSeekBar.setMax(100);
                settingsSeekBar.setProgress(currentSharpness);
                settingsValue.setText(String.valueOf(currentSharpness));
            } else if (setting.equals("saturation")) {
                settingsSeekBar.setMax(100);
                settingsSeekBar.setProgress(currentSaturation);
                settingsValue.setText(String.valueOf(currentSaturation));
            } else if (setting.equals("exposure")) {
                // Exposure offsets from -30 to 30 map onto 0 to 60, so a current exposure of -10
                // puts the slider at 20.
                settingsSeekBar.setMax(60);
                settingsSeekBar.setProgress(currentExposure + 30);
                settingsValue.setText(String.valueOf(currentExposure));
            } else if (setting.equals("zoom")) {
                // Zoom uses ten steps of three; a current zoom of 12 gives step 4, and a zoom that
                // is not a multiple of three is rounded down by the integer division.
                settingsSeekBar.setMax(10);
                settingsSeekBar.setProgress(currentZoom / 3);
                settingsValue.setText(String.valueOf(currentZoom / 3));
            } else if (setting.equals("white balance")) {
                // The chosen option's index comes back through onClick(DialogInterface, int),
                // because this activity is passed as the dialog's listener.
                wbDialog = new OptionsDialogFragment();
                wbDialog.show(getSupportFragmentManager(), "Camera Settings", R.string.white_balance, this, CameraSettingsActivity.wbOptions, null);
            } else if (setting.startsWith("filter_")) {
                highlightSelectedFilter();
                sendFilterToSG();
            }
        }
    }

    /**
     * Sizes the focus dialog as a whole multiple of the last used device's display, as reported by
     * Helper, so each device pixel maps to an exact square of phone pixels.
     */
    private void showFocusDialog() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int partnerWdth = size.x;
        final int sgWidth = (int) Helper.getLastUsedDevice(this).getDisplayWidth();
        final int sgHeight = (int) Helper.getLastUsedDevice(this).getDisplayHeight();
        // Largest whole scale at which the glasses' display still fits the phone's width
        multiplier = 0;
        // Example: a phone 1080 pixels wide and a device 320 wide give multiplier 3, since 960
        // fits and 1280 does not, and the dialog becomes 960 pixels wide.
        while ((multiplier + 1) * sgWidth <= partnerWdth) {
            multiplier++;
        }
        focusDialog = new FocusDialogFragment();
        focusDialog.show(R.drawable.focus_icon, R.string.focus, multiplier * sgWidth, multiplier * sgHeight, new FocusWindowTouchListener(), getSupportFragmentManager());
    }

    /**
     * Sends only the color filter index; isProcessing blocks other panel taps until the device
     * answers.
     */
    private void sendFilterToSG() {
        try {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_settings", new JSONObject().put("color filter", currentColorFilter).toString(), new ApiResponseCallbacks<MessageResponse>() {

                @Override
                public void onStart() {
                    isProcessing = true;
                }

                @Override
                public void onSuccess(final MessageResponse value) {
                    isProcessing = false;
                }

                @Override
                public void onFailure(final int errorCode) {
                    isProcessing = false;
                    if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        });
                    }
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the background of all eleven thumbnails, then marks the one at currentColorFilter, so
     * exactly one tile shows as selected.
     */
    private void highlightSelectedFilter() {
        final int[] filterImageRes = {R.id.noneFilterImage, R.id.negativeFilterImage, R.id.solarizeFilterImage, R.id.sepiaFilterImage, R.id.monoFilterImage, R.id.vividFilterImage, R.id.blackwhiteFilterImage, R.id.aquaFilterImage, R.id.posterizeFilterImage, R.id.naturalFilterImage, R.id.colorSwapFilterImage};
        for (int i = 0; i < filterImageRes.length; i++) {
            final ImageView image = (ImageView) findViewById(filterImageRes[i]);
            image.setBackgroundResource(0);
        }
        final ImageView image = (ImageView) findViewById(filterImageRes[currentColorFilter]);
        image.setBackgroundResource(R.drawable.filter_base);
    }

    /**
     * Sends the seven slider and filter values in a single JSON object; on success they are saved,
     * so preferences and device agree again.
     */
    private void sendSettingsToSG() {
        try {
            mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_settings", new JSONObject().put("brightness", currentBrightness).put("saturation", currentSaturation).put("contrast", currentContrast).put("exposure", currentExposure).put("sharpness", currentSharpness).put("zoom", currentZoom).put("color filter", currentColorFilter).toString(), new ApiResponseCallbacks<MessageResponse>() {

                @Override
                public void onStart() {
                    isProcessing = true;
                }

                @Override
                public void onSuccess(final MessageResponse value) {
                    isProcessing = false;
                    saveCurrentSettings();
                }

                @Override
                public void onFailure(final int errorCode) {
                    isProcessing = false;
                    if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                onBackPressed();
                            }
                        });
                    }
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the fields from preferences, using defaults for keys never written: brightness 50;
     * sharpness, saturation and contrast 100; exposure, white balance, zoom and filter 0; focus
     * "0,0,0,0", which becomes an empty Rect.
     */
    private void fetchCameraSettings() {
        final SharedPreferences sharedPreferences = getSharedPreferences("cam_settings", MODE_PRIVATE);
        currentBrightness = sharedPreferences.getInt("brightness", 50);
        currentSharpness = sharedPreferences.getInt("sharpness", 100);
        currentSaturation = sharedPreferences.getInt("saturation", 100);
        currentContrast = sharedPreferences.getInt("contrast", 100);
        currentExposure = sharedPreferences.getInt("exposure", 0);
        currentWhiteBalance = sharedPreferences.getInt("white balance", 0);
        currentZoom = sharedPreferences.getInt("zoom", 0);
        currentColorFilter = sharedPreferences.getInt("color filter", 0);
        currentCameraFocus = stringToRect(sharedPreferences.getString("focus", rectToString(null)));
    }

    /**
     * Handles only clicks from the white-balance dialog while the service is bound; which is the
     * chosen option's index, sent as a string and saved only after the device accepts it.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (wbDialog != null && wbDialog.getDialog() == dialog && mInstance != null && mInstance.isBound()) {
            try {
                mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.camera.camera_settings", new JSONObject().put("white balance", String.valueOf(which)).toString(), new ApiResponseCallbacks<MessageResponse>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(final MessageResponse value) {
                        currentWhiteBalance = which;
                        saveCameraSettings("white balance", currentWhiteBalance);
                    }

                    @Override
                    public void onFailure(final int errorCode) {
                        if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
                                    onBackPressed();
                                }
                            });
                        }
                    }
                });
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Consumes down and move events so the up event reaches this listener, then turns the lifted
     * touch into a focus rectangle in device coordinates.
     */
    private class FocusWindowTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    final float x = event.getX();
                    final float y = event.getY();
                    final float touchMajor = event.getTouchMajor();
                    final float touchMinor = event.getTouchMinor();
                    // Centres a rectangle the size of the touch ellipse on the touch point and
                    // divides by multiplier. Example: multiplier 3, x 300, y 150, major 60 and
                    // minor 30 give left 90, top 45, right 110 and bottom 55.
                    final Rect touchRect = new Rect((int) ((x - touchMajor / 2) / multiplier), (int) ((y - touchMinor / 2) / multiplier), (int) ((x + touchMajor / 2) / multiplier), (int) (y + touchMinor / 2) / multiplier);
                    try {
                        JSONObject rectObj = new JSONObject().put("left", touchRect.left)
                                .put("right", touchRect.right)
                                .put("top", touchRect.top)
                                .put("bottom", touchRect.bottom)
                                .put("centerX", touchRect.centerX())
                                .put("centerY", touchRect.centerY());

                        // The payload is {"focus": {left, right, top, bottom, centerX, centerY}};
                        // the example rectangle has centre 100, 50.
                        JSONObject root = new JSONObject().put("focus", rectObj);
                        mInstance.getInstance()
                                .sendCommand("com.dalvefen.sg.device.app.camera.camera_settings", root.toString(),
                                        new ApiResponseCallbacks<MessageResponse>() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onSuccess(final MessageResponse value) {
                                                // Field and preferences change only after the device
                                                // accepts the area, so a rejected focus keeps the
                                                // previous one.
                                                currentCameraFocus = touchRect;
                                                saveCameraSettings("focus", rectToString(touchRect));
                                            }

                                            @Override
                                            public void onFailure(final int errorCode) {
                                                if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(CameraActivity.this, getString(R.string.app_unavailable),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                            onBackPressed();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                        // The touch counts as handled whether or not the command could be built.
                        return true;
                    } catch (JSONException e) {
                        return true;
                    }
            }
            // Other actions, such as cancel, are left unhandled.
            return false;
        }
    }

    /**
     * Writes the order left, top, right, bottom, which stringToRect reads back in the same order.
     */
    private String rectToString(Rect rect) {
        return rect == null ? "0,0,0,0" : rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
    }

    /**
     * Requires exactly four comma-separated parts, otherwise it throws IllegalArgumentException; a
     * non-numeric part makes Integer.valueOf throw NumberFormatException.
     */
    private Rect stringToRect(final String rectString) {
        final String[] values = TextUtils.split(rectString, ",");
        if (values.length != 4) {
            throw new IllegalArgumentException("Invalid format");
        }
        return new Rect(Integer.valueOf(values[0]), Integer.valueOf(values[1]), Integer.valueOf(values[2]), Integer.valueOf(values[3]));
    }
}
