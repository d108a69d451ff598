/*
 * Shows the photos and videos held on the connected device in a horizontal Gallery, keeps the
 * device's gallery app on the same item, and lets the user copy the selected full-size image to
 * the phone. When the service connects, onConnected asks for the item count and the item list. The
 * list is reversed and feeds baseAdapter, which draws cached thumbnails from app-private files,
 * requests any that are missing and redraws when each request succeeds. Each selection change is
 * sent to the device as a position command, and positions broadcast back are applied through
 * choosePhotoReceiver; isCreate and isMovedFromSG stop those two paths from echoing each other.
 * checkSaveCopyStatus re-runs after selection, data, save and resume changes to keep the save
 * button in step with local files.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbackCompat;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.GalleryCountResponse;
import com.dalvefen.sg.partner.sdk.requests.GalleryThumbnailResponse;
import com.dalvefen.sg.partner.sdk.requests.MediaImageInfo;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.sdk.requests.PhotoUrlResponse;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryActivity extends BaseFragmentActivity implements BaseFragmentActivity.ServiceConnectionListener {

    /**
     * Device items in display order, replaced wholesale by getDevicePhotoUrls; currentIndex and
     * every adapter position index into it.
     */
    private List<MediaImageInfo> photoIds;
    private Gallery gallery;
    private int photoCount = 0;
    private Button btnSaveCopy;
    private TextView lblSaveCopy;
    private ImageView currentView;
    /**
     * Position of the last selected Gallery item, set by onItemSelected and read by the save
     * button, checkSaveCopyStatus and loadDrawable.
     */
    private int currentIndex;
    /**
     * True from onCreate until the first onItemSelected, so the initial automatic selection is not
     * sent to the device as if the user had moved.
     */
    private boolean isCreate = false;
    /**
     * Set by choosePhotoReceiver when the device itself changed the position, so the following
     * onItemSelected does not send that position back; cleared after every selection.
     */
    private boolean isMovedFromSG;
    private Drawable defaultIcon;
    private Matrix matrix;
    /**
     * Set in finish() so the video failure handler can skip its toast and finish once the activity
     * is already closing.
     */
    private boolean isFinishing;
    private String appId;

    /**
     * Receives position changes made on the device, carried as a decimal string in the "app"
     * extra, and moves the Gallery there. A missing or non-numeric extra makes Integer.valueOf
     * throw.
     */
    private final BroadcastReceiver choosePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (gallery != null) {
                String str = intent.getStringExtra("app");
                int pos = Integer.valueOf(str);
                // The flag is raised only when the position really changes, since only then does
                // setSelection lead to an onItemSelected that must not be echoed; selecting the
                // current position leaves it false.
                isMovedFromSG = pos != gallery.getSelectedItemPosition();
                gallery.setSelection(pos);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            appId = getIntent().getStringExtra("app_id");
        }
        // Placeholder shown until a thumbnail is cached; its intrinsic size also sets the
        // thumbnail size in getView.
        defaultIcon = getResources().getDrawable(R.drawable.nopreview);
        setContentView(R.layout.activity_gallery);
        setServiceConnectionListener(this);
        init();
        isCreate = true;

        // Registered here and unregistered in onDestroy, so device commands are handled for the
        // whole life of the activity, including while it is in the background.
        registerReceiver(choosePhotoReceiver,
                new IntentFilter("com.dalvefen.sg.device.app.gallery.gallery_commands"));

        // Created after init() but before any device reply; getCount tolerates null, while the
        // save button, onResume and checkSaveCopyStatus rely on this empty list until
        // getDevicePhotoUrls replaces it.
        photoIds = new ArrayList<MediaImageInfo>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(choosePhotoReceiver);
    }

    @SuppressWarnings("deprecation")
    private void init() {
        lblSaveCopy = (TextView) findViewById(R.id.lblSaveCopy);
        btnSaveCopy = (Button) findViewById(R.id.btnSaveACopy);
        btnSaveCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is done without a bound service or with an empty list, since
                // currentIndex would have no item to read.
                if (mInstance == null || !mInstance.isBound()
                        || photoIds.size() == 0) {
                    return;
                }

                // The bottom bar is swapped for the progress panel while copying; both the success
                // and the failure path swap them back.
                findViewById(R.id.pnlBottombar).setVisibility(View.GONE);
                findViewById(R.id.pnlProgressbar).setVisibility(View.VISIBLE);
                TextView lblSavingCopy = (TextView) findViewById(R.id.lblSavingCopy);
                // The label names the file part of the device path and this phone's Bluetooth
                // name, e.g. a path ending in /IMG_01.jpg gives "IMG_01.jpg".
                lblSavingCopy.setText(getString(
                        R.string.copying_image,
                        new File(photoIds.get(currentIndex).getPath()).getName(),
                        getLocalBluetoothName()));
                mInstance
                        .getInstance()
                        .getFullScaleImage(
                                photoIds.get(currentIndex).getPath(),
                                new ApiResponseCallbackCompat<GalleryThumbnailResponse>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(GalleryThumbnailResponse response) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(GalleryActivity.this,
                                                        getString(R.string.save_copied),
                                                        Toast.LENGTH_SHORT).show();
                                                // Re-reads the saved state so the button reflects
                                                // whether the file now exists locally.
                                                checkSaveCopyStatus();
                                                findViewById(R.id.pnlBottombar).setVisibility(View.VISIBLE);
                                                findViewById(R.id.pnlProgressbar).setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(GalleryActivity.this,
                                                        getString(R.string.unable_to_save),
                                                        Toast.LENGTH_SHORT).show();
                                                findViewById(R.id.pnlBottombar).setVisibility(View.VISIBLE);
                                                findViewById(R.id.pnlProgressbar).setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onBusy(GalleryThumbnailResponse response) {
                                        // A negative progress means the size is unknown and the
                                        // bar spins; otherwise the fraction is scaled to percent,
                                        // e.g. 0.42 becomes 42.
                                        float progress = response.getProgress();
                                        ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progressBar));
                                        if (progress < 0) {
                                            progressBar.setIndeterminate(true);
                                        } else {
                                            progressBar.setIndeterminate(false);
                                            progressBar.setProgress((int) (progress * 100));
                                        }
                                    }
                                }

                        );

            }
        });
        gallery = (Gallery) findViewById(R.id.gallery);

        // With fling callbacks off, onItemSelected fires where a fling comes to rest, so the
        // device gets one position command instead of one per item passed.
        gallery.setCallbackDuringFling(false);
        gallery.setAdapter(baseAdapter);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                currentIndex = position;
                currentView = (ImageView) view.findViewById(R.id.imageView);

                if (!isCreate && mInstance != null && mInstance.isBound() && !isMovedFromSG) {

                    mInstance
                            .getInstance()
                            .sendCommand(
                                    "com.dalvefen.sg.device.app.gallery.gallery_commands",
                                    String.valueOf(position),
                                    new ApiResponseCallbacks<MessageResponse>() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(MessageResponse response) {

                                        }

                                        @Override
                                        public void onFailure(int errorCode) {
                                            // Only a device command error is treated as the device
                                            // app being gone: the user is told and the screen is
                                            // left; other error codes are ignored.
                                            if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(
                                                                GalleryActivity.this,
                                                                getString(R.string.app_unavailable),
                                                                Toast.LENGTH_SHORT).show();
                                                        onBackPressed();
                                                    }

                                                });

                                            }
                                        }
                                    });
                }
                checkSaveCopyStatus();
                // Both flags are consumed by this one selection, so later user selections are sent
                // again.
                isMovedFromSG = false;
                isCreate = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if (photoIds.get(position).isVideo() && mInstance != null
                        && mInstance.getInstance() != null
                        && mInstance.isBound()) {
                    mInstance.getInstance().sendCommand(
                            "com.dalvefen.sg.device.app.gallery.gallery_commands",
                            "com.dalvefen.message.play_video_recording------" + String.valueOf(position),
                            new ApiResponseCallbacks<MessageResponse>() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(MessageResponse response) {

                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Both the platform state and the local flag are
                                                // checked so that repeated failures toast and finish
                                                // at most once.
                                                if (!isFinishing() && !isFinishing) {
                                                    Toast.makeText(
                                                            GalleryActivity.this,
                                                            getString(R.string.app_unavailable),
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                    finish();
                                                }
                                            }

                                        });

                                    }
                                }
                            }
                    );

                }
            }
        });
    }

    /**
     * Marks the activity as closing after the platform finish, for failure handlers that run
     * later.
     */
    @Override
    public void finish() {
        super.finish();
        isFinishing = true;
    }

    /**
     * The button is disabled and dimmed to alpha 128 of 255 when a file with the selected item's
     * name already exists in Pictures/Dalvefen on external storage. Otherwise it is enabled and
     * opaque. Matching is by file name alone. An empty list counts as not saved. This touches
     * views, so it must run on the UI thread.
     */
    @SuppressWarnings("deprecation")
    private void checkSaveCopyStatus() {
        boolean isFileExists = photoIds.size() != 0 ? true : false;
        if (isFileExists) {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures" + File.separator + "Dalvefen" + File.separator
                    + new File(photoIds.get(currentIndex).getPath()).getName());
            isFileExists = file.exists();
        }

        if (isFileExists) {
            btnSaveCopy.setEnabled(false);
            btnSaveCopy.getBackground().setAlpha(128);
            btnSaveCopy.setTextColor(btnSaveCopy.getTextColors().withAlpha(128));
            lblSaveCopy.setText(getString(R.string.save_copied));
        } else {
            btnSaveCopy.setEnabled(true);
            btnSaveCopy.getBackground().setAlpha(255);
            btnSaveCopy.setTextColor(btnSaveCopy.getTextColors().withAlpha(255));
            lblSaveCopy.setText(getString(R.string.save_copy_in_phone));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; help opens HelpActivity with the app_id re-read from
        // the launch intent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_help) {
            if (getIntent() != null) {
                appId = getIntent().getStringExtra("app_id");
            }
            startActivity(new Intent(GalleryActivity.this, HelpActivity.class)
                    .putExtra("app_id", appId));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Replaces the item list with the device's list in reverse order, so the device's last entry
     * shows first, then redraws the Gallery. Failures are only logged and keep the previous list.
     */
    private void getDevicePhotoUrls(SGPartnerSDK instance) {
        Logger.e("TEST", "getDevicePhotoUrls");
        instance.getDevicePhotoUrls(new ApiResponseCallbacks<PhotoUrlResponse>() {
            @Override
            public void onStart() {
                Logger.e("TEST", "onStart");
            }

            @Override
            public void onSuccess(PhotoUrlResponse response) {
                photoIds = response.getPhotos();
                Collections.reverse(photoIds);
                Logger.e("TEST", "onSuccess " + photoIds.size());
                baseAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorCode) {
                Logger.e("TEST", "onFailure " + errorCode);
            }
        });
    }

    /**
     * Reads the device's item count: zero hides the Gallery, shows the empty label, dims and
     * disables the save button and shows a toast; any other count shows the Gallery and refreshes
     * the adapter and save state. The list itself comes from the separate getDevicePhotoUrls
     * request.
     */
    private void getDevicePhotoCount(SGPartnerSDK instance) {
        instance.getDeviceGalleryCount(new ApiResponseCallbacks<GalleryCountResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(GalleryCountResponse response) {
                photoCount = response.getPhotoCount();
                if (photoCount == 0) {
                    runOnUiThread(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            btnSaveCopy.setEnabled(false);
                            btnSaveCopy.getBackground().setAlpha(128);
                            findViewById(R.id.lblNoPhots).setVisibility(View.VISIBLE);
                            gallery.setVisibility(View.GONE);
                            Toast.makeText(GalleryActivity.this,
                                    getString(R.string.no_photos),
                                    Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.lblNoPhots).setVisibility(View.GONE);
                            gallery.setVisibility(View.VISIBLE);
                            baseAdapter.notifyDataSetChanged();
                            checkSaveCopyStatus();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Toast.makeText(GalleryActivity.this,
                        getString(R.string.unable_fetching_photos),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Backs the Gallery with photoIds; an item's id is its position.
     */
    BaseAdapter baseAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return photoIds != null ? photoIds.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return photoIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View retVal = convertView;
            if (convertView == null) {
                retVal = getLayoutInflater().inflate(R.layout.fragment_image, null);
            }

            // Thumbnails are looked up in app-private storage by the file name of the device path
            // alone, so two device files with the same name share one cached image.
            MediaImageInfo mediaImageInfo = (MediaImageInfo) getItem(position);
            String strImgName = new File(mediaImageInfo.getPath()).getName();
            File f = getFileStreamPath(strImgName);

            Drawable dr = null;
            if (f.exists())
                dr = Drawable.createFromPath(f.getAbsolutePath());

            // When no cached file exists or it cannot be decoded, the placeholder is shown and a
            // thumbnail request is made; each getView for that position without a cache makes
            // another request.
            if (dr == null) {
                ((ImageView) retVal.findViewById(R.id.imageView)).setImageDrawable(defaultIcon);
                getThumbnail(position);
            } else {
                // The cached bitmap is rotated by the item's orientation in degrees and scaled to
                // the placeholder's size less 30 pixels wide and 40 high, e.g. a 200 by 240 icon
                // gives a 170 by 200 thumbnail.
                matrix = new Matrix();
                matrix.postRotate(mediaImageInfo.getOrientation());
                dr = new BitmapDrawable(getResources(),
                        Bitmap.createScaledBitmap(Bitmap.createBitmap(((BitmapDrawable) dr)
                                        .getBitmap(), 0, 0,
                                ((BitmapDrawable) dr).getBitmap().getWidth(),
                                ((BitmapDrawable) dr).getBitmap().getHeight(), matrix, true),
                                defaultIcon
                                        .getIntrinsicWidth() - 30,
                                defaultIcon.getIntrinsicHeight() - 40,
                                true
                        ));
                ((ImageView) retVal.findViewById(R.id.imageView)).setImageDrawable(dr);
            }

            // Video items show a play overlay; views are recycled, so the overlay is also hidden
            // for photos.
            if (mediaImageInfo.isVideo())
                retVal.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
            else
                retVal.findViewById(R.id.playIcon).setVisibility(View.GONE);
            return retVal;
        }

    };

    /**
     * Asks the device for the thumbnail of the item at pos and, on success, redraws the adapter so
     * getView looks for the cached file again. Failures are only logged and the placeholder stays.
     */
    private void getThumbnail(int pos) {

        Logger.e("TEST", "Getting thumbnail at pos " + pos
                + " " + photoIds.get(pos));
        mInstance
                .getInstance()
                .getThumbnail(
                        photoIds.get(pos).getPath(),
                        new ApiResponseCallbacks<GalleryThumbnailResponse>() {

                            @Override
                            public void onStart() {
                                Logger.e("TEST", "onStart");
                            }

                            @Override
                            public void onSuccess(final GalleryThumbnailResponse response) {
                                Logger.e("TEST", "onSuccess");
                                baseAdapter.notifyDataSetChanged();

                            }

                            @Override
                            public void onFailure(int errorCode) {
                                Logger.e("TEST", "onFail");
                            }
                        });
    }

    /**
     * Shows drawable in the current item's view on the UI thread, but only if the user is still on
     * index, so a late result for an earlier item is dropped.
     */
    private void loadDrawable(final Drawable drawable, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawable != null && index == currentIndex) {
                    currentView.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Returns the phone's Bluetooth name, or its Bluetooth address when no name is set.
     */
    public String getLocalBluetoothName() {
        BluetoothAdapter mBluetoothAdapter = null;
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        String name = mBluetoothAdapter.getName();
        if (name == null) {
            name = mBluetoothAdapter.getAddress();
        }
        return name;
    }

    /**
     * Both requests go out together when the service connects; the count drives visibility and the
     * list fills the adapter.
     */
    @Override
    public void onConnected(SGPartnerSDK instance) {
        Logger.e("TEST", "onConntected");
        getDevicePhotoCount(instance);
        getDevicePhotoUrls(instance);
    }

    @Override
    protected void onResume() {
        // Re-checks on return, as the saved file may have been added or removed while away; with
        // an empty list there is no current item to check.
        if (photoIds.size() != 0) {
            checkSaveCopyStatus();
        }
        super.onResume();
    }
}
