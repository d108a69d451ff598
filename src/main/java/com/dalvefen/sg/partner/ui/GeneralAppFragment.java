/*
 * Base tile for a device app that only needs launching. A tap launches the app named by the
 * "app_id" argument and, on success, opens TouchPadActivity with that id and the "app_name"
 * argument; isStarted blocks further launches while one is in progress. Service connection events
 * are forwarded to empty onSdk hooks that subclasses override.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

/**
 * This is the general fragment to display an app which just need a launch to activate.
 */
public class GeneralAppFragment extends BaseFragment implements BaseFragment.ServiceConnectionListener {

    public static final String TAG = GeneralAppFragment.class.getSimpleName();
    /**
     * True from the launch request's onStart until its success or failure.
     */
    protected boolean isStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retVal = inflater.inflate(R.layout.fragment_general_app, container, false);

        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp();
            }
        });

        setServiceConnectionListener(this);
        return retVal;
    }

    /**
     * Launches an Application.
     */
    public void launchApp() {
        if (!isStarted && mInstance != null && mInstance.isBound()) {
            SGPartnerSDK instance = mInstance.getInstance();
            instance.launchApplication(getArguments().getString("app_id"), new ApiResponseCallbacks<MessageResponse>() {
                @Override
                public void onStart() {
                    isStarted = true;
                }

                @Override
                public void onSuccess(MessageResponse response) {
                    isStarted = false;
                    // The touch pad is opened only if the fragment is still attached to an
                    // activity that still has its arguments.
                    if (isDetached() || getActivity() == null || getArguments() == null) {
                        return;
                    }

                    startActivity(new Intent(getActivity(), TouchPadActivity.class)
                            .putExtra("app_id", getArguments().getString("app_id"))
                            .putExtra("app_name", getArguments().getString("app_name")));
                }

                @Override
                public void onFailure(int errorCode) {
                    isStarted = false;
                }
            });
        }
    }


    /**
     * Returns the SDK only while the service is bound, else null, so callers check for null
     * instead of binding state.
     */
    protected final SGPartnerSDK getInstance() {
        if (mInstance != null && mInstance.isBound()) {
            return mInstance.getInstance();
        } else
            return null;
    }

    protected void onSdkConnecting() {

    }

    protected void onSdkConnected(SGPartnerSDK instance) {

    }

    protected void onSdkDisconnecting(SGPartnerSDK instance) {

    }

    protected void onSdkDisconnected() {

    }

    /**
     * Each listener call is passed straight to the matching protected hook.
     */
    @Override
    public void onConnecting() {
        onSdkConnecting();

    }

    @Override
    public void onConnected(SGPartnerSDK instance) {
        onSdkConnected(instance);

    }

    @Override
    public void onDisconnecting(SGPartnerSDK instance) {
        onSdkDisconnecting(instance);

    }

    @Override
    public void onDisconnected() {
        onSdkDisconnected();

    }
}
