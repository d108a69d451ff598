/*
 * Shows a dialog for one scanned wifi network, with its SSID as title, a signal strength label, a
 * security type label, a password field with a show-password checkbox, and connect and cancel
 * buttons. The layout and buttons are built before AlertDialog's own onCreate runs. The dialog
 * binds to the SGPartnerSDK service in onStart and unbinds in onStop. Connect sends the SSID, a
 * short security mode and the password through that binding, and the dialog closes on success.
 * Static helpers turn a ScanResult's capabilities and signal level into labels, mode constants and
 * icon resources.
 */
package com.dalvefen.sg.partner.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;

/**
 * Displays a wifi access point dialog used to connect the device to the
 * selected network.
 */
public class WifiAccessPointDialog extends AlertDialog implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String UNKNOWN = "Unknown";
    /**
     * Mode constants are matched as substrings of ScanResult.capabilities and sent to the device
     * as they are. OPEN is returned when none of the other three match.
     */
    private static final String OPEN = "Open";
    private static final String WEP = "WEP";
    private static final String PSK = "PSK";
    private static final String EAP = "EAP";
    private final ScanResult scanResult;
    private EditText txtPassword;
    /**
     * Null until onStart binds. It is replaced on every start, so it is valid only between onStart
     * and onStop.
     */
    private SGPartnerSDK.BindServiceConnection mInstance;

    public WifiAccessPointDialog(Context context, ScanResult scanResult) {
        super(context, R.style.MyDialogTheme);
        this.scanResult = scanResult;
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onCreate(Bundle savedInstanceState) {
        // AlertDialog.onCreate installs the title, view and buttons that are already set, so
        // onLayout must run first.
        onLayout();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding can finish after the dialog is visible. A Connect tap made before then is
        // ignored by the isBound check in onClick.
        mInstance = SGPartnerSDK.bindTo(getContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SGPartnerSDK.unBind(getContext(), mInstance);
    }

    private void onLayout() {
        Context context = getContext();

        setTitle(scanResult.SSID);

        View view = getLayoutInflater().inflate(R.layout.activity_wifi_ap_configure, null);
        setView(view);

        TextView lblSignalStrength = (TextView) view.findViewById(R.id.lblSignalStrength);
        // calculateSignalLevel with 4 levels returns 0 to 3, so one of the four signal strings is
        // chosen here.
        lblSignalStrength.setText(WifiAccessPointDialog.parseScanResultSignal(scanResult));

        TextView lblSecurityType = (TextView) view.findViewById(R.id.lblSecurityType);
        lblSecurityType.setText(WifiAccessPointDialog.parseReadableScanResultCapability(context, scanResult));

        txtPassword = (EditText) view.findViewById(R.id.txtPassword);
        CheckBox chkShowPassword = (CheckBox) view.findViewById(R.id.chkShowPassword);
        // Toggling the checkbox switches the password field between masked and visible input
        // through onCheckedChanged.
        chkShowPassword.setOnCheckedChangeListener(this);

        // Both buttons report to onClick. Only BUTTON_POSITIVE starts any work, so Cancel just
        // closes the dialog.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.connect), this);

        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancle), this);
    }

    /**
     * Spawn when user click event on any button on dialog is fired.
     *
     * @param dialog which dialog fires the click event
     * @param which  button type
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            // The device receives the short mode constant (WEP, PSK, EAP or Open), not the
            // localized label.
            String securityMode = parseScanResultCapability(scanResult);

            // Open networks may be joined with an empty password. For any other mode an empty
            // password shows an error alert and sends no request.
            if (!WifiAccessPointDialog.OPEN.equals(securityMode) && TextUtils.isEmpty(txtPassword.getText())) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.error_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.wifi_password_incorrect_error)
                        .setPositiveButton(android.R.string.ok, null).show();
            } else if (mInstance != null && mInstance.isBound()) {
                // The request goes out only while the service is bound; otherwise the tap does
                // nothing. Only success closes the dialog from the callback.
                mInstance.getInstance()
                        .connectDeviceWifiNetwork(scanResult.SSID, securityMode, txtPassword.getText().toString(),
                                new ApiResponseCallbacks<MessageResponse>() {

                                    @Override
                                    public void onStart() {
                                        /* *No kind of progess or info has be show on request start */
                                    }

                                    @Override
                                    public void onSuccess(MessageResponse response) {
                                        dismiss();
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        /* *No kind of failure notification has be provide to user on failure */
                                    }
                                });
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The class and the variation flag are combined. For example, checked gives
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, so the text shows unmasked.
        int type = InputType.TYPE_CLASS_TEXT |
                (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        txtPassword.setInputType(type);
    }

    /**
     * Converts the security capability of a wifi scan result to a readable
     * string.
     *
     * @param scanResult scanResult class reference of wifi
     * @return readable security type
     */
    public static String parseReadableScanResultCapability(Context context, ScanResult scanResult) {
        // The loop runs from the end of the array, so EAP is tested first, then PSK, then WEP. The
        // match is case-sensitive.
        String[] securityModes = {WEP, PSK, EAP};

        for (int i = securityModes.length - 1; i >= 0; i--) {
            // For example, "[WPA2-PSK-CCMP][ESS]" contains PSK and gives the PSK label. A string
            // holding both EAP and PSK reports EAP. "[ESS]" matches nothing and falls through to
            // the open label.
            if (scanResult.capabilities.contains(securityModes[i])) {
                if (securityModes[i].equals(OPEN)) {
                    return context.getString(R.string.wifi_security_open);
                } else if (securityModes[i].equals(WEP)) {
                    return context.getString(R.string.wifi_security_wep);
                } else if (securityModes[i].equals(PSK)) {
                    return context.getString(R.string.wifi_security_psk);
                } else if (securityModes[i].equals(EAP)) {
                    return context.getString(R.string.wifi_security_eap);
                }
            }
        }
        return context.getString(R.string.wifi_security_open);
    }

    private static String parseScanResultCapability(ScanResult scanResult) {
        // This uses the same EAP, PSK, WEP order as the readable variant, but it returns the
        // constant itself. onClick sends that constant to the device and also uses it to decide
        // whether a password is required.
        String[] securityModes = {WEP, PSK, EAP};

        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (scanResult.capabilities.contains(securityModes[i])) {
                if (securityModes[i].equals(OPEN)) {
                    return OPEN;
                } else if (securityModes[i].equals(WEP)) {
                    return WEP;
                } else if (securityModes[i].equals(PSK)) {
                    return PSK;
                } else if (securityModes[i].equals(EAP)) {
                    return EAP;
                }
            }
        }
        return OPEN;
    }

    /**
     * Converts signal strength to a readable string resource
     *
     * @param scanResult wifi scan result
     * @return string resource id of the signal strength
     */
    private static int parseScanResultSignal(ScanResult scanResult) {
        int stringId;
        // Maps the RSSI in dBm onto four buckets: the weakest signals give 0 and the strongest
        // give 3. Each bucket selects one string resource.
        switch (WifiManager.calculateSignalLevel(scanResult.level, 4)) {
            case 0:
                stringId = R.string.wifi_signal_0;
                break;

            case 1:
                stringId = R.string.wifi_signal_1;
                break;

            case 2:
                stringId = R.string.wifi_signal_2;
                break;

            case 3:
                stringId = R.string.wifi_signal_3;
                break;

            default:
                stringId = 0;
                break;
        }

        return stringId;
    }

    public static int parseScanResultSignalDrawable(ScanResult scanResult, int wifiType) {
        // wifiType 1 selects the large icons, and any other value selects the lock icons. 0 is
        // returned only if the level falls outside 0 to 3.
        if (wifiType == 1) {
            switch (WifiManager.calculateSignalLevel(scanResult.level, 4)) {
                case 0:
                    return R.drawable.ic_wifi1_big;

                case 1:
                    return R.drawable.ic_wifi2_big;

                case 2:
                    return R.drawable.ic_wifi3_big;

                case 3:
                    return R.drawable.ic_wifi4_big;

                default:
                    break;
            }
        } else {
            switch (WifiManager.calculateSignalLevel(scanResult.level, 4)) {
                case 0:
                    return R.drawable.icon_wifi1_lock;
                case 1:
                    return R.drawable.icon_wifi2_lock;
                case 2:
                    return R.drawable.icon_wifi3_lock;
                case 3:
                    return R.drawable.icon_wifi4_lock;
                default:
                    break;
            }
        }
        return 0;
    }
}
