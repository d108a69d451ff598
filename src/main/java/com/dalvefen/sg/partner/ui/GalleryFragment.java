/*
 * Tile for the device's gallery app: a tap launches it on the device, and once the SDK connects
 * the tile fetches and shows the number of stored items. Unlike the base class, launching here
 * does not open the touch pad, and isStarted stays true after a launch until setStartedFalse
 * clears it.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.GalleryCountResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

/**
 * This fragment displays an option to get the number of photos stored in
 * the glasses.
 */
public class GalleryFragment extends GeneralAppFragment {

    // UI
    private TextView lblphotoCount;
    /**
     * Becomes true at the first onResume and gates the label update, so a count arriving before
     * then is dropped.
     */
    private boolean fragAttached = false;
    /**
     * -1 means not yet known; reset to -1 at the start of each fetch.
     */
    private int photoCount = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retVal = inflater.inflate(R.layout.fragment_gallery, container, false);
        lblphotoCount = (TextView) retVal.findViewById(R.id.txtgallery);
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp();
            }
        });
        setServiceConnectionListener(this);
        return retVal;

    }

    @Override
    public void onResume() {
        super.onResume();
        fragAttached = true;
    }

    @Override
    public void launchApp() {
        SGPartnerSDK instance = getInstance();
        // Launches only when connected and no earlier launch is recorded; onStart marks it started
        // and neither success nor failure clears that.
        if (instance != null && !isStarted) {
            instance.launchApplication("com.dalvefen.sg.device.app.gallery", new ApiResponseCallbacks<MessageResponse>() {
                @Override
                public void onStart() {
                    isStarted = true;
                }

                @Override
                public void onSuccess(MessageResponse response) {
                }

                @Override
                public void onFailure(int errorCode) {
                }
            });
        }
    }

    private void getDevicePhotoCount() {
        photoCount = -1;
        SGPartnerSDK instance = getInstance();
        if (instance != null) {
            instance.getDeviceGalleryCount(new ApiResponseCallbacks<GalleryCountResponse>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(final GalleryCountResponse response) {
                    // The reply is ignored once the fragment has no activity; otherwise the count
                    // is stored and shown on the UI thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fragAttached) {
                                    photoCount = response.getPhotoCount();
                                    lblphotoCount.setText(getString(R.string.gallery_count,
                                            response.getPhotoCount()));
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int errorCode) {

                }
            });
        }

    }

    @Override
    protected void onSdkConnected(SGPartnerSDK instance) {
       getDevicePhotoCount();
    }

    /**
     * Returns the last count shown, or -1 while a fetch is pending or has not succeeded.
     */
    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Lets the owner allow another launch.
     */
    public void setStartedFalse() {
        isStarted = false;
    }
}
