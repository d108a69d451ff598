/*
 * Shows scanned wifi networks in a list backed by AvailableListOptionsAdapter, built from the
 * options, connectivity type and connected BSSID that WifiListActivity supplies. Tapping a row
 * opens a WifiAccessPointDialog for that network's ScanResult. On each poll, WifiListActivity
 * calls updateAdapter to swap the rows and the connected network in place, so the fragment is not
 * replaced.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.adapters.AvailableListOptionsAdapter;

import java.util.List;

public class WifiListFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String FRAGMENT_TAG_WIFI = "wififragment";
    private final AvailableListOptionsAdapter listOptionsAdapter;

    WifiListFragment(Context context, List<?> options, int mConnectivityType, String connectedID) {
        // The adapter is built once here and reused by every view this fragment creates.
        listOptionsAdapter = new AvailableListOptionsAdapter(context, options, mConnectivityType, connectedID);
    }

    /**
     * Used by the framework when it recreates the fragment; the list stays empty until
     * WifiListActivity replaces it on its next full fetch.
     */
    public WifiListFragment() {
        listOptionsAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        ListView lstOptions = (ListView) view.findViewById(R.id.lstOptions);
        lstOptions.setOnItemClickListener(this);
        // When the no-argument constructor was used, the adapter is null and the list shows no
        // rows.
        lstOptions.setAdapter(listOptionsAdapter);

        ((TextView) view.findViewById(R.id.lblHeader)).setText(R.string.title_available_wifis);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WifiAccessPointDialog dlg = new WifiAccessPointDialog(getActivity(),
                (ScanResult) parent.getItemAtPosition(position));
        dlg.show();
    }

    public void updateAdapter(List availableOptionsList, String currentWifiNetworkBSSID) {
        // Skipped for a fragment made by the no-argument constructor, so polls cannot fill that
        // list.
        if (listOptionsAdapter != null) {
            // The rows and connected id are replaced first, and the refresh is triggered last, so
            // the list redraws once with the new data.
            listOptionsAdapter.clear();
            listOptionsAdapter.addAll(availableOptionsList);
            listOptionsAdapter.setConnectedId(currentWifiNetworkBSSID);
            listOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
