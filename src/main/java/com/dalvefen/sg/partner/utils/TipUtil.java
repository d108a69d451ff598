package com.dalvefen.sg.partner.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.MyWifiListActivity;
import com.dalvefen.sg.partner.ui.controls.MyDialog;

/**
 * Util：检测wifi和蓝牙是否开启
 */
public class TipUtil {

    /**
     * This state is shared and static. Each init call replaces the inflater, and only initWifi or
     * initBluetooth sets the object that the matching dialog uses.
     */
    private static LayoutInflater inflater = null;
    //wifi
    private static WifiAdmin mWifiAdmin;
    //蓝牙
    private static BluetoothAdapter mAdapter;

    public TipUtil() {
    }

    public static TipUtil init(Context context) {

        inflater = LayoutInflater.from(context);
        return new TipUtil();
    }

    public static TipUtil initWifi(Context context) {

        inflater = LayoutInflater.from(context);
        // 创建WifiAdmin 对象
        mWifiAdmin = new WifiAdmin(context);
        return new TipUtil();
    }

    public static TipUtil initBluetooth(Context context) {

        inflater = LayoutInflater.from(context);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        return new TipUtil();
    }

    /**
     * 是否开启Wifi
     */
    public MyDialog createWifiOpenDialog(final Context context) {
        // Requires initWifi beforehand so that mWifiAdmin is set when Confirm runs.
        View view = inflater.inflate(R.layout.dialog_create_wifi_open, null);
        final MyDialog myDialog = new MyDialog(context, new MyDialog.OnCustomDialogListener() {

            @Override
            public void Confirm() {

                mWifiAdmin.openWifi();

            }

            @Override
            public void Cancle() {

                // Cancelling from MyWifiListActivity also closes that screen.
                if (context instanceof MyWifiListActivity) {
                    ((MyWifiListActivity) context).finish();
                }

            }
        });
        myDialog.setDialogView(view);
        // Touching outside cannot dismiss the dialog; the user must choose an option.
        myDialog.setCanceledOnTouchOutside(false);

        return myDialog;
    }

    /**
     * 是否开启蓝牙
     */
    public MyDialog createBluetoothOpenDialog(final Context context) {
        // Requires initBluetooth beforehand so that mAdapter is set.
        View view = inflater.inflate(R.layout.dialog_create_bluetooth_open, null);
        final MyDialog myDialog = new MyDialog(context,new MyDialog.OnCustomDialogListener() {

            @Override
            public void Confirm() {

                mAdapter.enable();// 启用蓝牙

            }
        });
        myDialog.setDialogView(view);

        return myDialog;
    }

}
