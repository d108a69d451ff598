/*
 * Hosts a two-page pager with an audio library page and an audio recorder page, and keeps a
 * connected device's recorder app in step with the page the user picks. Each page change sends a
 * matching launch command through the base activity's bound service instance. A device command
 * error on that path shows a message and leaves the screen. Once the service connects, the
 * device's recording settings are fetched and cached as ints in the "audio_settings" preferences.
 * A file-limit broadcast resets the recorder views, and the options menu opens help or, while the
 * recorder is reset, the device's audio settings.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.AudioRecordingSettingsResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.controls.CustomViewPager;
import com.dalvefen.sg.partner.ui.controls.RobotoRadioButton;

/**
 * Audio Activity with two fragments, the audio library and the audio recorder.
 * Pages are switched with the library and recording buttons. The
 * AudioRecordingFragment page is selected when this activity is shown.
 */

public class AudioRecordingActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        BaseFragmentActivity.ServiceConnectionListener {

    private CustomViewPager viewPager;
    /**
     * Created up front so getItem has instances to hand out; instantiateItem may replace both with
     * the fragments the pager restores.
     */
    private AudioLibraryFragment audioLibraryFragment = new AudioLibraryFragment();
    private AudioRecordingFragment audioRecordingFragment = new AudioRecordingFragment();
    /**
     * Page positions shared by the adapter, the page listener and the button handler; the adapter
     * reports exactly two pages, so only 0 and 1 are valid.
     */
    public static final int AUDIO_LIBRARY_FRAGMENT_INDEX = 0;
    public static final int AUDIO_RECORDING_FRAGMENT_INDEX = 1;
    public static final String SELECTED_POSITION = "SelectedPosition";
    public static final String AUDIO_RECORDS = "AudioRecords";
    /**
     * True from the moment the settings command starts until its success or failure callback runs,
     * so repeated taps on the settings item send no second command while one is pending.
     */
    protected boolean isLaunching;
    /**
     * Taken from the starting intent's app_id extra and handed to the help screen; stays null when
     * no such extra is present.
     */
    private String appId;
    /**
     * Opened on first use by saveAudioRecoderSettings and reused for later writes.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Set by finish() and read only by the failure callbacks in onPageSelected, so they skip their
     * toast and back navigation once the activity is closing.
     */
    private boolean isFinishing;
    /**
     * Handles the file-limit broadcast registered in onCreate: it tells the user the limit was hit
     * and returns the recorder page to its reset views.
     */
    private final BroadcastReceiver audioRecorderCommandsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's content is not read; any broadcast matching the filter counts as the
            // limit being reached.
            Toast.makeText(AudioRecordingActivity.this,
                    getString(R.string.max_file_limit_reached), Toast.LENGTH_SHORT).show();
            audioRecordingFragment.resetViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up control in the action bar; a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home and finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_audio_recording);
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("app_id");
        }
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                // Any position other than the library's gets the recording fragment.
                return (position == AUDIO_LIBRARY_FRAGMENT_INDEX ? audioLibraryFragment : audioRecordingFragment);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Keeps the fields pointing at the fragments the pager actually shows, including
                // those restored after the activity is recreated.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Any position that is not the library is cast to the recording fragment, matching
                // the choice made in getItem.
                if (position == AUDIO_LIBRARY_FRAGMENT_INDEX) {
                    audioLibraryFragment = (AudioLibraryFragment) fragment;
                } else {
                    audioRecordingFragment = (AudioRecordingFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {

                // Fixed at two, so only positions 0 and 1 ever reach getItem and instantiateItem.
                return 2;
            }

            @Override
            public int getItemPosition(Object object) {

                // Both pages keep fixed positions, so the pager never removes or rebuilds them.
                return POSITION_UNCHANGED;
            }
        });
        // The activity handles its own page changes; onPageSelected is where device commands are
        // sent and the radio buttons are synced.
        viewPager.setOnPageChangeListener(this);
        // Registered here and unregistered in onDestroy, so the receiver lives for the activity's
        // whole lifetime.
        registerReceiver(audioRecorderCommandsReceiver, new IntentFilter(
                "com.dalvefen.message.file_limit_reached"));
        // Makes onConnected run when the base activity's service connection comes up, which is
        // when the recorder settings are fetched.
        setServiceConnectionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would leak once the
        // activity is destroyed.
        unregisterReceiver(audioRecorderCommandsReceiver);
    }

    @Override
    public void onAttachedToWindow() {

        // The pager starts on page 0, so moving to page 1 here goes through onPageSelected, which
        // sends the launch_audio_recorder command and checks the recording button.
        super.onAttachedToWindow();
        // switch to the recording page
        viewPager.setCurrentItem(AUDIO_RECORDING_FRAGMENT_INDEX);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and falls through to return true; unknown items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_help) {
            startActivity(new Intent(AudioRecordingActivity.this, HelpActivity.class).putExtra(
                    "app_id", appId));
            // Help opens HelpActivity with the same app_id and then returns the superclass result
            // rather than true.
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.menu_settings) {
            // With no bound service, or while isLaunching is set, the settings item does nothing
            // but return true.
            if (mInstance != null && mInstance.isBound()) {
                if (!isLaunching) {
                    // The settings command is sent only when the recorder is reset; any other
                    // state shows the stop_recording_settings_audio message instead.
                    if (audioRecordingFragment.getState() == AudioRecordingFragment.RECORDING_RESET) {
                        // Sent through the service instance; its callbacks drive isLaunching and
                        // open AudioRecorderSettingsActivity on success.
                        mInstance
                                .getInstance()
                                .sendCommand(
                                        "com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
                                        "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_settings",
                                        new ApiResponseCallbacks<MessageResponse>() {

                                            @Override
                                            public void onStart() {
                                                // Set in onStart rather than before sendCommand, so
                                                // the guard above only takes effect once the request
                                                // has started.
                                                isLaunching = true;
                                            }

                                            @Override
                                            public void onSuccess(MessageResponse response) {
                                                Intent intent = new Intent(
                                                        AudioRecordingActivity.this,
                                                        AudioRecorderSettingsActivity.class);
                                                // FLAG_ACTIVITY_CLEAR_TOP reuses a settings activity
                                                // already in the task and clears those above it
                                                // instead of stacking another copy.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                // Cleared after the launch so the settings item
                                                // works again when the user comes back.
                                                isLaunching = false;

                                            }

                                            @Override
                                            public void onFailure(int resultCode) {
                                                // Cleared on every failure, so a later tap can retry
                                                // even when no message is shown.
                                                isLaunching = false;
                                                // Only a device command error is reported; other
                                                // failure codes are silent.
                                                if (resultCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                                                    // The toast and onBackPressed touch the UI, so they
                                                    // are posted to the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(AudioRecordingActivity.this,
                                                                   getString(R.string.app_unavailable),
                                                                   Toast.LENGTH_SHORT).show();
                                                            // Leaves the screen because the device app could not
                                                            // be reached.
                                                            onBackPressed();
                                                        }
                                                    });
                                                }

                                            }

                                        });
                    } else {
                        Toast.makeText(this, getString(R.string.stop_recording_settings_audio),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Home and settings both end here, reporting the item as handled.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 fetches the library list, tells the device to open its library, checks the
        // library button and returns before the recording branch.
        if (position == AUDIO_LIBRARY_FRAGMENT_INDEX) {
            if (mInstance != null && mInstance.isBound()) {
                // Fetched only while the service is bound; with no binding the library page only
                // updates its button.
                audioLibraryFragment.fetchAudioRecordings();
                mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
                        "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_library",
                        new ApiResponseCallbacks<MessageResponse>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(MessageResponse response) {
                            }

                            @Override
                            public void onFailure(final int resultCode) {
                               if (resultCode == ApiResponse.DEVICE_COMMAND_ERROR)
                               {
                                   runOnUiThread(new Runnable() {
                                       public void run() {
                                           // Checks both the platform's isFinishing() and the
                                           // field set in finish(), so a late failure does not
                                           // toast or call onBackPressed on a closing activity.
                                           if (!isFinishing() && !isFinishing) {
                                               Toast.makeText(AudioRecordingActivity.this,
                                                       getString(R.string.app_unavailable),
                                                       Toast.LENGTH_SHORT).show();
                                               onBackPressed();
                                           }
                                       }
                                   });
                               }
                            }
                        });
            }
            // Checked even when no service is bound, keeping the buttons in step with swipes as
            // well as taps.
            RadioButton libraryRadioButton = (RadioButton) findViewById(R.id.btnLibrary);
            libraryRadioButton.setChecked(true);
            return;
        }
        // Any other position is the recording page; the same bound check guards its
        // launch_audio_recorder command.
        if (mInstance != null && mInstance.isBound()) {
            mInstance
                    .getInstance()
                    .sendCommand("com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands",
                            "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_recorder",
                            new ApiResponseCallbacks<MessageResponse>() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(MessageResponse response) {

                                }

                                @Override
                                public void onFailure(final int resultCode) {
                                    if (resultCode == ApiResponse.DEVICE_COMMAND_ERROR) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Same double finishing check as the library branch,
                                                // for the same reason.
                                                if (!isFinishing() && !isFinishing) {
                                                    Toast.makeText(AudioRecordingActivity.this,
                                                           getString(R.string.app_unavailable),
                                                           Toast.LENGTH_SHORT).show();
                                                    onBackPressed();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
        }
        RadioButton recordingRadioButton = (RadioButton) findViewById(R.id.btnRecording);
        recordingRadioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void finish() {

        super.finish();
        // Read only by the failure runnables in onPageSelected.
        isFinishing = true;
    }

    // Click handler of the library and recording buttons
    public void onAudioFragmentChange(View v) {

        // The library button always switches pages; any other button moves to the recording page,
        // or saves when that page is already shown.
        if (v.getId() == R.id.btnLibrary) {
            viewPager.setCurrentItem(AUDIO_LIBRARY_FRAGMENT_INDEX);
        } else {
            if (viewPager.getCurrentItem() == AUDIO_RECORDING_FRAGMENT_INDEX) {
                // A tap on the recording button while its page is up acts as the save action that
                // enableSave labels; it returns without changing pages.
                audioRecordingFragment.saveRecording();
                return;
            }
            viewPager.setCurrentItem(AUDIO_RECORDING_FRAGMENT_INDEX);
        }
    }

    // Shows "save" on the recording button while enabled
    public void enableSave(boolean value) {
        // True shows the save label, false restores the recording label; what a tap does is
        // decided in onAudioFragmentChange, not by this text.
        if (value) {
            ((RobotoRadioButton) findViewById(R.id.btnRecording)).setText(getString(R.string.save));
        } else {
            ((RobotoRadioButton) findViewById(R.id.btnRecording)).setText(getString(R.string.interface_recording));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        // Returning true makes the menu with the help and settings items appear.
        return true;
    }

    @Override
    public void onConnected(SGPartnerSDK mPartnerSDK) {

        // Skipped when the SDK instance is missing; the mPartnerSDK argument is not used and the
        // request goes through the base activity's instance.
        if (mInstance != null && mInstance.getInstance() != null) {
            (mInstance.getInstance()).getAudioRecordingsSettings(new ApiResponseCallbacks<AudioRecordingSettingsResponse>() {

                @Override
                public void onSuccess(AudioRecordingSettingsResponse result) {

                    // Stored as ints under these keys; on failure nothing is written, so earlier
                    // values stay in place.
                    saveAudioRecoderSettings("file_prefix_format",
                            result.getFilePrefixIndex());
                    saveAudioRecoderSettings("max_file_size",
                            result.getMaxFileSize());
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(int resultCode) {

                }
            });
        }
    }

    /**
     * Each call opens its own editor and commits it, so onConnected stores its two settings in two
     * separate synchronous writes.
     */
    private void saveAudioRecoderSettings(String key, int value) {

        // Opened lazily, so the first save creates the "audio_settings" preferences handle and
        // later saves reuse it.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("audio_settings",
                    MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}
