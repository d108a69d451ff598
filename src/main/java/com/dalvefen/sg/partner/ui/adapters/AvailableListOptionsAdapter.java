/*
 * Renders one row per option for a connection picker, with the row's content chosen by the
 * connectivity type fixed at construction and by a connected id that setConnectedId can change
 * later. getView reuses a recycled row when one is given and then fills the name and info labels.
 * Wi-Fi rows take their capability text and signal icon from WifiAccessPointDialog's helpers, fed
 * with the type WifiAdmin reports for the scan result. setConnectedId redraws nothing by itself,
 * so visible rows keep their old text until the list redraws.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.WifiAccessPointDialog;
import com.dalvefen.sg.partner.utils.WifiAdmin;

import java.util.List;

/**
 * Rows of Bluetooth devices (connectivity type 0) or Wi-Fi scan results (type 1). The caller's list
 * is the adapter's own, so inserts through the adapter show in it. The entry whose address or
 * BSSID is the connected id is marked connected.
 */
public class AvailableListOptionsAdapter extends ArrayAdapter<Object> {

	private final LayoutInflater inflater;
	private final int connectivityType;
	private final WifiAdmin wifiAdmin;
	private String connectedId;

	@SuppressWarnings("unchecked")
	public AvailableListOptionsAdapter(Context context, List<?> options, int connectivityType, String connectedId) {
		// The unchecked cast accepts a list of any element type. Each element must match the
		// connectivity type, because getView casts it to ScanResult or BluetoothDevice and a
		// mismatch throws ClassCastException.
		super(context, R.layout.row_available_list_option, (List<Object>) options);
		this.inflater = LayoutInflater.from(context);
		this.connectivityType = connectivityType;
		this.connectedId = connectedId;
		this.wifiAdmin = new WifiAdmin(context);
	}

	public void setConnectedId(String connectedId) {
		this.connectedId = connectedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: inflater.inflate(R.layout.row_available_list_option, parent, false);
		TextView lblOptionName = (TextView) row.findViewById(R.id.lblOptionName);
		TextView lblOptionInfo = (TextView) row.findViewById(R.id.lblOptionInfo);
		ImageView imgWifiStatus = (ImageView) row.findViewById(R.id.imgWifiStatus);
		// Any type other than 1 is read as Bluetooth, not only 0.
		if (connectivityType == 1) {
			ScanResult scanResult = (ScanResult) getItem(position);
			lblOptionName.setText(scanResult.SSID);
			// A null BSSID never counts as connected. Otherwise the info line shows the network's
			// capabilities in readable form.
			lblOptionInfo.setText(scanResult.BSSID != null && scanResult.BSSID.equals(connectedId)
					? getContext().getString(R.string.connected)
					: WifiAccessPointDialog.parseReadableScanResultCapability(getContext(), scanResult));
			imgWifiStatus.setImageResource(WifiAccessPointDialog.parseScanResultSignalDrawable(scanResult,
					wifiAdmin.getWifiType(scanResult)));
			imgWifiStatus.setVisibility(View.VISIBLE);
		} else {
			BluetoothDevice device = (BluetoothDevice) getItem(position);
			// A device with no name shows its address here, so the name line still has text.
			lblOptionName.setText(device.getName() != null ? device.getName() : device.getAddress());
			// The address is the receiver of equals, so a null connectedId just leaves every row
			// unmarked.
			lblOptionInfo.setText(device.getAddress().equals(connectedId)
					? getContext().getString(R.string.connected) : device.getAddress());
			// The signal icon belongs to Wi-Fi rows only.
			imgWifiStatus.setVisibility(View.GONE);
		}
		return row;
	}
}
