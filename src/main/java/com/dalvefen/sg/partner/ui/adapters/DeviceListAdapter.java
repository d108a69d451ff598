/*
 * Holds its own copy of the glasses list. notificateChange replaces that copy wholesale and clear
 * empties it, and each one asks the list to redraw. getView then fills one DeviceInfoItemView per
 * position.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvefen.sg.partner.ui.models.SmartGlass;

import java.util.ArrayList;

/**
 * The member's glasses, one DeviceInfoItemView each.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<SmartGlass> devices = new ArrayList<SmartGlass>();

	public DeviceListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Shows exactly these glasses, in place of the ones shown before.
	 */
	public void notificateChange(ArrayList<SmartGlass> list) {
		// Copying the caller's list instead of keeping it means later edits to that list appear
		// only after the next call.
		devices.clear();
		devices.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public SmartGlass getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a DeviceInfoItemView; any other view is replaced
		// by a fresh one.
		DeviceInfoItemView row = convertView instanceof DeviceInfoItemView ? (DeviceInfoItemView) convertView
				: new DeviceInfoItemView(mContext);
		row.setDeviceDetail(getItem(position));
		return row;
	}
}
