package com.dalvefen.sg.partner.ui;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.ui.appworld.ApplicationWorldActivity;

public class BaseFragment extends Fragment
{
    /**
     * Holds at most one listener, and each set call replaces it. While it is null, every
     * connection callback is dropped.
     */
    private ServiceConnectionListener serviceConnectionListener;

    protected SGPartnerSDK.BindServiceConnection mInstance;

    public BaseFragment()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds through the host activity, so getActivity must be non-null here; it is during
        // onStart.
        mInstance = SGPartnerSDK.bindTo(getActivity(), new BindListener());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        SGPartnerSDK.unBind(getActivity(), mInstance);
    }

    /**
     * The View argument is not read. Nothing is sent and nothing finishes while the service is
     * unbound.
     */
    public void onBackPressed(View v)
    {
        if (mInstance != null && mInstance.isBound())
        {
            mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_BACK, null);

            // Finishes only when attached, and when the host is neither of the two listed activity
            // types.
            if (getActivity() != null && !(getActivity() instanceof MainActivity) && !(getActivity() instanceof ApplicationWorldActivity))
            {
                getActivity().finish();
            }
        }
    }

    public void onHomePressed(View v)
    {
        if (mInstance != null && mInstance.isBound())
        {
            mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_HOME, null);

            if (getActivity() != null && !(getActivity() instanceof MainActivity) && !(getActivity() instanceof ApplicationWorldActivity))
            {
                getActivity().finish();
            }
        }
    }

    public void onMenuPressed(View v)
    {
        if (mInstance != null && mInstance.isBound())
        {
            // Sends KEYCODE_ENTER for the menu action, unlike BaseFragmentActivity, which sends
            // KEYCODE_MENU.
            mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_ENTER, null);
        }
    }

    public void setServiceConnectionListener(ServiceConnectionListener serviceConnectionListener)
    {
        this.serviceConnectionListener = serviceConnectionListener;
    }

    /**
     * Relays each of the four SDK connection callbacks unchanged to the current listener.
     */
    private class BindListener extends SGPartnerSDK.BindServiceConnection
    {
        @Override
        public void onConnecting()
        {
            if (serviceConnectionListener != null)
            {
                serviceConnectionListener.onConnecting();
            }
        }

        @Override
        public void onConnected(SGPartnerSDK instance)
        {
            if (serviceConnectionListener != null)
            {
                serviceConnectionListener.onConnected(instance);
            }
        }

        @Override
        public void onDisconnecting(SGPartnerSDK instance)
        {
            if (serviceConnectionListener != null)
            {
                serviceConnectionListener.onDisconnecting(instance);
            }
        }

        @Override
        public void onDisconnected()
        {
            if (serviceConnectionListener != null)
            {
                serviceConnectionListener.onDisconnected();
            }
        }
    }

    public interface ServiceConnectionListener
    {
        void onConnecting();

        void onConnected(SGPartnerSDK instance);

        void onDisconnecting(SGPartnerSDK instance);

        void onDisconnected();
    }
}
