/*
 * Shows a grid of applications reported by SGAppsHelper and fills in their icons as they become
 * available. onCreate asks the helper to fetch the list and binds to the partner SDK service. When
 * a broadcast reports the list is ready, the receiver starts icon loading and sets a new
 * AppsAdapter. Icons for "General" apps come from a cached file if one exists, otherwise from the
 * SDK service. Each result is written on the UI thread into the icons map, which the adapter holds
 * by reference, and the grid is then redrawn.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.partner.sdk.requests.AppIconResponse;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AppsActivity extends Activity {
    protected SGPartnerSDK.BindServiceConnection mInstance;
    private BaseFragmentActivity.ServiceConnectionListener serviceConnectionListener;
    /**
     * 显示所有应用信息的网格视图
     */
    private GridView gridView;
    private SGAppsHelper appsHelper;
    /**
     * Keyed by app id and shared with every AppsAdapter created here, so entries put later show up
     * once the grid is invalidated.
     */
    HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remoteapps);
        gridView = (GridView) findViewById(R.id.gridview);
        // The helper is obtained and asked to fetch only once per activity instance; the result
        // arrives through the broadcast registered below.
        if (appsHelper == null) {
            appsHelper = SGAppsHelper.getInstance(this);
            appsHelper.fetchApplicationList();
        }
        mInstance = SGPartnerSDK.bindTo(this, new BindListener());
        // Registered here and unregistered in onDestroy, so updates arrive only while the activity
        // exists.
        registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.update_local_apps_list"));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an extra equal to 1 counts as success; a missing extra defaults to 0 and is
            // ignored.
            if (intent.getIntExtra("app_list_success", 0) == 1) {
                Log.i("song","appsHelper.getDeviceApps()-:"+appsHelper.getDeviceApps().size());
                getAppIcons(appsHelper.getDeviceApps());
                // A new adapter is built on each successful update but reuses the same icons map,
                // so icons loaded for earlier lists stay in place.
                gridView.setAdapter(new AppsAdapter(AppsActivity.this,appsHelper.getDeviceApps(),icons));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(appsUpdatedReceiver);
    }

    public void setServiceConnectionListener(BaseFragmentActivity.ServiceConnectionListener serviceConnectionListener) {
        this.serviceConnectionListener = serviceConnectionListener;
    }

    private void getAppIcons(List<AppInfo> allApps) {
        Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app);

        for (AppInfo appInfo: allApps) {
            getAppIcon(appInfo, defaultIcon);
        }
    }

    private void getAppIcon(final AppInfo appInfo, Drawable defaultIcon) {
        // Apps of any other type get no icon entry, so the grid shows no image for them.
        if ("General".equals(appInfo.getAppType())) {
            final Drawable finalDefaultIcon;
            if (defaultIcon == null) {
                finalDefaultIcon = getResources().getDrawable(R.drawable.default_app);
            } else {
                finalDefaultIcon = defaultIcon;
            }

            // getFileStreamPath maps the app id to a file in this app's private files directory,
            // which serves as the icon cache.
            final File path = getFileStreamPath(appInfo.getAppID());
            if (path.exists()) {
                // Decoding runs on a new thread, and setDrawable moves the result back to the UI
                // thread.
                new Thread() {
                    public void run() {
                        loadDrawableFromFile(appInfo, path, finalDefaultIcon);
                    }
                }.start();
            } else {
                // When the service is not bound or not connected, no request is made and the app
                // has no icon until a later update.
                if (mInstance.getInstance() != null && mInstance.getInstance().isConnected()) {
                    mInstance.getInstance().getAppIcon(appInfo.getAppID(), new ApiResponseCallbacks<AppIconResponse>() {
                        @Override
                        public void onStart() {
                            // Do Nothing
                        }

                        @Override
                        public void onSuccess(AppIconResponse response) {
                            Logger.d("TEST_SDK", "response = " + response.getTempFileName());
                            File originalFile = getFileStreamPath(response.getTempFileName());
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
    }

    private void loadDrawableFromFile(final AppInfo appInfo, final File fileToDrawable, Drawable defaultIcon) {
        // get the icon from file
        Drawable drawableTop = Drawable.createFromPath(fileToDrawable.getAbsolutePath());
        if(drawableTop != null){
            // The decoded icon is sized to the default icon's intrinsic width and height so all
            // cells match; if decoding fails, the default icon is used instead.
            drawableTop.setBounds(0,0,defaultIcon.getIntrinsicWidth(),defaultIcon.getIntrinsicHeight());
        } else {
            drawableTop = defaultIcon;
        }
        setDrawable(appInfo, drawableTop);
    }

    private void setDrawable(final AppInfo appInfo, final Drawable drawableTop) {
        // Background threads and SDK callbacks both end up here, so the map and grid view are only
        // touched on the UI thread.
        AppsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // A null drawable, as passed after a failed or missing download, leaves the map
                // unchanged.
                if (drawableTop != null) {
                    icons.put(appInfo.getAppID(), drawableTop);
                    gridView.invalidateViews();
                }
            }
        });
    }

    private class BindListener extends SGPartnerSDK.BindServiceConnection {
        @Override
        public void onConnected(SGPartnerSDK instance) {
            // Forwards the connection only if a listener was set through
            // setServiceConnectionListener; otherwise the event is dropped.
            if (serviceConnectionListener != null) {
                serviceConnectionListener.onConnected(instance);
            }
        }
    }

}
