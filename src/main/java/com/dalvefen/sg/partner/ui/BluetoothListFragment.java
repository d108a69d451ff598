/*
 * Base class for fragments that need the SGPartnerSDK service. It binds in onStart, unbinds in
 * onStop, and passes each of the four connection callbacks to one optional listener. The back,
 * home and menu handlers forward key codes to the bound SDK instance. Back and home also finish
 * the host activity unless it is a MainActivity or an ApplicationWorldActivity.
 */
package com.dalvefen.sg.partner.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.adapters.AvailableListOptionsAdapter;

import java.util.ArrayList;

public class BluetoothListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
      /**
       * Argument keys written by getInstance and read back in onAttach; both sides must use the
       * same keys.
       */
      private static String ARGS_ITEM_LIST_PARCABLE_LIST = "itemList";
      private static String ARGS_CONNECTIVITY_TYPE_INT = "connectivityType";
      private static String ARGS_CONNECT_ID_STRING = "connectedId";

      private OnBluetoothItemClickListener bluetoothItemClicklistener;
      private OnFindButtonClickListener findButtonClickListener;
      public Button btnFindGlass;

      private AvailableListOptionsAdapter listOptionsAdapter;

      /**
       * Passes the values through arguments rather than fields, so they are kept when the system
       * recreates the fragment.
       */
      public static BluetoothListFragment getInstance(ArrayList<? extends Parcelable> items, int connectivityType, String connectedID) {
            Bundle args = new Bundle();
            args.putInt(ARGS_CONNECTIVITY_TYPE_INT, connectivityType);
            args.putString(ARGS_CONNECT_ID_STRING, connectedID);
            args.putParcelableArrayList(ARGS_ITEM_LIST_PARCABLE_LIST, items);

            BluetoothListFragment frag = new BluetoothListFragment();
            frag.setArguments(args);
            return frag;
      }

      @Override
      public void onAttach(Activity ctx) {
            super.onAttach(ctx);

            Bundle args = getArguments();
            // -1 when the type is missing, and null for a missing connected id or list.
            int connectivityType = args.getInt(ARGS_CONNECTIVITY_TYPE_INT, -1);
            String connectedID = args.getString(ARGS_CONNECT_ID_STRING, null);
            ArrayList<? extends Parcelable> options = args.getParcelableArrayList(ARGS_ITEM_LIST_PARCABLE_LIST);

            // Built in onAttach, before onCreateView sets it on the list. It is null until attach,
            // hence the null checks in addItem and clearAdapter.
            listOptionsAdapter = new AvailableListOptionsAdapter(ctx, options, connectivityType, connectedID);
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i("tester", "BluetoothListFragment onCreateView start");
            View view = inflater.inflate(R.layout.fragment_connection, container, false);
            btnFindGlass = (Button) view.findViewById(R.id.btnFindGlass);
            // Replaces whatever label the layout gives the button with this fixed text.
            btnFindGlass.setText("搜索眼镜设备");
            btnFindGlass.setOnClickListener(this);
            ListView lstOptions = (ListView) view.findViewById(R.id.lstOptions);
            // This fragment handles list taps, and it handles clicks on the find button and the
            // help view through onClick.
            lstOptions.setOnItemClickListener(this);
            lstOptions.setAdapter(listOptionsAdapter);

            TextView lblHeader = (TextView) view.findViewById(R.id.lblHeader);
            lblHeader.setText(R.string.smart_glasses_available);
            TextView help_bluetooth = (TextView) view.findViewById(R.id.help_bluetooth);
            help_bluetooth.setOnClickListener(this);
            Log.i("tester", "BluetoothListFragment onCreateView end");
            return view;
      }

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Casts the tapped item to BluetoothDevice, so every adapter item must be one. The
            // flag passed is always true. A tap while no item listener is set throws
            // NullPointerException.
            bluetoothItemClicklistener.onBluetoothItemClick((BluetoothDevice) parent.getItemAtPosition(position), true);
      }

      public void setOnBluetoothItemClicklistener(OnBluetoothItemClickListener BluetoothItemClicklistener) {
            this.bluetoothItemClicklistener = BluetoothItemClicklistener;
      }

      public void setOnFindButtonClickListener(OnFindButtonClickListener FindButtonClickListener) {
            this.findButtonClickListener = FindButtonClickListener;
      }

      public interface OnBluetoothItemClickListener {
            void onBluetoothItemClick(BluetoothDevice device, boolean useInsecureConnect);
      }
      public interface OnFindButtonClickListener {
          void onFindButtonClickListener(View v);
        }

      public void addItem(Object item) {
            if (listOptionsAdapter != null) {
                  // Inserting at getCount appends at the end. For example, with three items the
                  // new one goes in at index 3.
                  listOptionsAdapter.insert(item, listOptionsAdapter.getCount());
                  listOptionsAdapter.notifyDataSetChanged();
            }
      }

      public void clearAdapter() {
            if (listOptionsAdapter != null) {
                  listOptionsAdapter.clear();
            }
      }

      @Override
      public void onResume() {
            // Set before super.onResume, so the host's flag is true for as long as this fragment
            // is resumed.
            if (getActivity() instanceof SmartGlassListActivity) {
                  ((SmartGlassListActivity) getActivity()).deviceListVisible = true;
            }
            super.onResume();
      }

      @Override
      public void onPause() {
            // Cleared as soon as the fragment pauses, before the base onPause runs.
            if (getActivity() instanceof SmartGlassListActivity) {
                  ((SmartGlassListActivity) getActivity()).deviceListVisible = false;
            }
            super.onPause();
      }

    @Override
    public void onClick(View v) {
        // The find button and the help view both reach this method, and the listener tells them
        // apart by view id.
        findButtonClickListener.onFindButtonClickListener(v);
    }

}
