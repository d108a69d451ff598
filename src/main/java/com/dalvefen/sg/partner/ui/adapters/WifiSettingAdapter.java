/*
 * Shows Wi-Fi scan results as rows with SSID, a status line and a signal-strength icon. The list
 * is held by reference and swapped by reloadWifiList. When a DeviceInfo is given, the row whose
 * SSID matches the device's network is marked as connected.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.WifiAccessPointDialog;
import com.dalvefen.sg.partner.utils.WifiAdmin;

import java.util.ArrayList;
import java.util.List;

/**
 * The Adapter for the Wi-Fi scan result list. Extension of the BaseAdapter class.
 * 
 * The duty of the WifiSettingAdapter is to render UI items.
 * 
 * 
 */
public class WifiSettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Never null after construction or reload; a null input becomes an empty list.
	 */
	private List<ScanResult> wifilist = null;
	private Context context;
	private WifiAdmin mWifiAdmin;
	/**
	 * Stays null with the two-argument constructor, which turns off the connected-row check.
	 */
	private DeviceInfo deviceInfo = null;

	/**
	 * Instantiates a new wifi setting adapter.
	 * 
	 * @param context
	 *            the context
	 * @param result
	 *            the result
	 */
	public WifiSettingAdapter(Context context, List<ScanResult> result) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.wifilist = result;

		if (this.wifilist == null) {
			this.wifilist = new ArrayList<ScanResult>();
		}

		mWifiAdmin = new WifiAdmin(context);
	}

	/**
	 * Instantiates a new wifi setting adapter.
	 * 
	 * @param context
	 *            the context
	 * @param result
	 *            the result
	 * @param deviceInfo
	 *            the deviceInfo
	 */
	public WifiSettingAdapter(Context context, List<ScanResult> result,
			DeviceInfo deviceInfo) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.wifilist = result;
		this.deviceInfo = deviceInfo;

		if (this.wifilist == null) {
			this.wifilist = new ArrayList<ScanResult>();
		}

		mWifiAdmin = new WifiAdmin(context);
	}

	public int getCount() {
		return wifilist.size();
	}

	public Object getItem(int arg0) {
		return wifilist.get(arg0);
	}

	public long getItemId(int position) {
		// Every row gets ID 0, so IDs do not tell rows apart.
		return 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(
					R.layout.row_available_list_option, null);
		}

		// No holder is kept, so the three child views are looked up again on every call.
		final TextView lblOptionName = (TextView) rowView
				.findViewById(R.id.lblOptionName);
		final TextView lblOptionInfo = (TextView) rowView
				.findViewById(R.id.lblOptionInfo);
		final ImageView imgWifiStatus = (ImageView) rowView
				.findViewById(R.id.imgWifiStatus);
		Object listItem = this.getItem(position);
		final ScanResult scanResult = (ScanResult) listItem;

		lblOptionName.setText(scanResult.SSID);

		// Reset on each call because a recycled row may carry state from another result.
		imgWifiStatus.setSelected(false);

		// Matches by exact SSID: a device on "Home" marks only rows with SSID "Home" as connected,
		// and others show their security capability text.
		if (deviceInfo != null && deviceInfo.getWifiNetworkSSID().equals(scanResult.SSID)) {
			lblOptionInfo.setText("已连接");
		} else {
			lblOptionInfo.setText(WifiAccessPointDialog.parseReadableScanResultCapability(context,
					scanResult));
		}

		imgWifiStatus.setVisibility(View.VISIBLE);

		// The Wi-Fi type from WifiAdmin and the RSSI in scanResult together pick the signal icon.
		int type = mWifiAdmin.getWifiType(scanResult);

		imgWifiStatus.setImageResource(WifiAccessPointDialog.parseScanResultSignalDrawable(
				scanResult, type));// 根据RSSI获取信号强度对应的图片

		return rowView;
	}

	/**
	 * Replaces the whole list, a null becoming empty, then tells the list view to redraw.
	 */
	public void reloadWifiList(List<ScanResult> result) {
		wifilist = result;
		if (wifilist == null) {
			wifilist = new ArrayList<ScanResult>();
		}
		this.notifyDataSetChanged();
	}
}
