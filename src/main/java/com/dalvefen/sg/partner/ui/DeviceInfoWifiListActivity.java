/*
 * Lists the Wi-Fi networks that WifiAdmin reports, and sends a chosen network's SSID, security
 * mode and password to a device through the SGPartnerSDK service connection. onCreate builds the
 * list when Wi-Fi is on and registers wifiReceiver. On each scan-results broadcast, wifiReceiver
 * hides the progress bar and rebuilds the list through createView, which also restarts handler2's
 * one-minute refresh. Tapping a row opens a MyDialog, either a plain confirmation or a password
 * form, and the options menu opens a form for a network typed by hand. Both forms end in
 * connectDeviceWifiNetwork, which only sends while the service bound in onStart and released in
 * onStop is connected.
 */
package com.dalvefen.sg.partner.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.adapters.WifiSettingAdapter;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.WifiAdmin;

import java.util.List;

public class DeviceInfoWifiListActivity extends Activity {

	private WifiAdmin mWifiAdmin = null;
	/**
	 * The row last tapped; the Confirm callbacks read this field when the button is pressed, not
	 * when the dialog is created.
	 */
	private ScanResult result;
	private WifiSettingAdapter listadpater;
	/**
	 * Content of the password dialog, inflated again on every tap that needs a password.
	 */
	private View createQRView;

	/**
	 * Rebinds txt_ssid and edit_password to a new view, so updatePasswordType and
	 * connectWithPassword act on the field of the dialog now shown.
	 */
	private void inflateWifiPasswordViews() {
		createQRView = this.getLayoutInflater().inflate(R.layout.dialog_create_wifi_qr, null);
		txt_ssid = (TextView) createQRView.findViewById(R.id.txt_ssid);	
		edit_password = (EditText) createQRView.findViewById(R.id.edit_password);
	}

	/**
	 * Security labels produced by parseScanResultCapability and by the add-network form, then
	 * passed to connectDeviceWifiNetwork.
	 */
	private static final String EAP = "EAP";
	private static final String OPEN = "Open";
	private static final String PSK = "PSK";
	private static final String UNKNOWN = "Unknown";
	private static final String WEP = "WEP";


	
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs for every finished scan, including those started by handler2, so each scan
			// rebuilds the adapter and restarts the refresh timer.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				progressBar1.setVisibility(View.GONE);
				createView();
			}			
		}
	};

	@SuppressLint("HandlerLeak") Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Starts a new scan but lists what getWifiList returns right away; the new scan's
				// results reach the list through wifiReceiver's broadcast.
				mWifiAdmin.startScan();
				resultlist = null;
				// Updating the field rather than a local keeps onItemClick's
				// resultlist.get(position) in step with the rows the adapter now shows.
				resultlist = mWifiAdmin.getWifiList();
				listadpater.reloadWifiList(resultlist);
				// Re-posts itself, so the refresh repeats every 60000 ms until onDestroy removes
				// message 0.
				handler2.sendMessageDelayed(handler2.obtainMessage(0), 60000);
				break;
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_deviceinfo_wifi_list);
		mWifiAdmin = new WifiAdmin(this);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// With Wi-Fi off, no list or refresh timer exists until a scan-results broadcast calls
		// createView.
		if (mWifiAdmin.isWifiOpened()) {
			createView();
			mWifiAdmin.startScan();
			// The progress bar stays up while the current list is empty; wifiReceiver hides it
			// once a scan finishes.
			if (resultlist.size() > 0) {
				progressBar1.setVisibility(View.GONE);
			}
		}				
		// Registered whether or not Wi-Fi is on; onDestroy unregisters it.
		this.registerReceiver(this.wifiReceiver, mFilter);	
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound only while the activity is started; connectDeviceWifiNetwork checks mInstance
		// before each request.
		mInstance = SGPartnerSDK.bindTo(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SGPartnerSDK.unBind(this, mInstance);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending refresh so handler2 does not touch the adapter after the activity is
		// gone.
		handler2.removeMessages(0);
		unregisterReceiver(wifiReceiver);
	}
	
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			String htmlString = msg.getData().getString("value");
			if (htmlString == null) {
				WifiState = WIFI_DISCONN;
			}			
			// Only this exact deny page gives WIFI_UNNORMAL; any other string gives WIFI_NORMAL.
			if ("<h1>WARN!!! YOUR REQ IS DENY!!!</h1>".equals(htmlString)) {
				WifiState = WIFI_UNNORMAL;
			} else {
				Log.i("wifi", "normal");
				WifiState = WIFI_NORMAL;
			}
		}		
	};

	private void createView() {
		parentView = findViewById(R.id.parentview);
		// Loaded once and kept across later rebuilds.
		if (sp == null) {
			sp = MyGlassHelper.getMyGlassHelper().getSharedPreferences(DeviceInfoWifiListActivity.this);
		}
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		initView();
		// Restarts the one-minute refresh; handler2 re-posts message 0 after that.
		handler2.removeMessages(0);
		handler2.sendMessageDelayed(handler2.obtainMessage(0), 60000);
	}

	/**
	 * Builds a new add-network form on every menu press, so that dialog's Confirm reads the fields
	 * of this copy.
	 */
	private void inflateAddWifiViews() {
		addWifiView = this.getLayoutInflater().inflate(R.layout.dialog_add_wifi, null);
		String[] securityTypes = { "无", "WEP", "WPA/WPA2" };

		edit_ssid = (EditText) addWifiView.findViewById(R.id.edit_ssid);
		spinner_wifitype = (Spinner) addWifiView.findViewById(R.id.spinner_wifitype);
		layout_password = (LinearLayout) addWifiView.findViewById(R.id.layout_password);
		edit_wifi_password = (EditText) addWifiView.findViewById(R.id.edit_wifi_password);
		
		SpinnerAdapter adapter = new SpinnerAdapter( this, android.R.layout.simple_spinner_item, securityTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_wifitype.setAdapter(adapter);
		spinner_wifitype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 hides the password row because that choice connects with an empty
				// password.
				wifiType = position + 1;
				if (position == 0) {
					layout_password.setVisibility(View.GONE);
				} else {
					layout_password.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private SharedPreferences sp = null;
	private LinearLayout layout_password;
	private View parentView;
	private EditText edit_password; 
	private EditText edit_ssid;
	private TextView txt_title;
	private MyDialog dialog;
	private TextView txt_ssid;
	private EditText edit_wifi_password;
	private ProgressBar progressBar1;
	private ListView wifilist = null;
	private Spinner spinner_wifitype;
	private List<ScanResult> resultlist = null;

	/**
	 * Set only by handler; it stays 0 until handler has processed a message.
	 */
	private int WifiState = 0;
	private int WIFI_NORMAL = 1;
	private int WIFI_DISCONN = 2;
	private int WIFI_UNNORMAL = 3;
	private int wifiType;

	/**
	 * Replaces the previous adapter and click listener every time createView runs, taking the list
	 * from getWifiList.
	 */
	private void initView() {
		resultlist = null;
		resultlist = mWifiAdmin.getWifiList();		
		wifilist = (ListView) this.findViewById(R.id.wifilist);
		listadpater = new WifiSettingAdapter(this, resultlist);
		wifilist.setAdapter(listadpater);
		wifilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				result = resultlist.get(position);
				// A type of 1 gets a confirmation-only dialog that connects with an empty
				// password; any other type asks for a password.
				if (mWifiAdmin.getWifiType(result) == 1) {
					MyDialog dialog = new MyDialog(DeviceInfoWifiListActivity.this, new MyDialog.OnCustomDialogListener() {
						@Override
						public void Confirm() {
							connectDeviceWifiNetwork(result.SSID, parseScanResultCapability(result), "");
						}
					});
					dialog.setDialogView(R.layout.dialog_create_wifi_nopass);
					dialog.show();
				} else {
					inflateWifiPasswordViews();
					txt_ssid.setText(resultlist.get(position).SSID);	
					MyDialog myDialog = new MyDialog( DeviceInfoWifiListActivity.this, new MyDialog.OnCustomDialogListener() {
						@Override
						public void Confirm() {
							connectWithPassword(result.SSID, parseScanResultCapability(result), edit_password);
						}
					}, new MyDialog.OnPasswordVisibilityListener() {
						@Override
						public boolean updateCheckBox() {
							return updatePasswordType();
						}
					});
					myDialog.setDialogView(createQRView);
					myDialog.show();
				}
			}
		});		
	}

	/**
	 * An empty trimmed password gets a toast. A password under 8 characters gets a toast and a
	 * cleared field. For example, "abc1234" (7) is refused and "abc12345" is sent. The 8-character
	 * rule also covers WEP chosen in the add form.
	 */
	private void connectWithPassword(String ssid, String security, EditText passwordField) {
		String password = passwordField.getText().toString().trim();
		if (password.equals("") || password == null) {
			Toast.makeText( DeviceInfoWifiListActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
		} else {
			if (password.length() < 8) {
				Toast.makeText( DeviceInfoWifiListActivity.this, "密码输入错误",
						Toast.LENGTH_LONG).show();
				passwordField.setText("");
			} else {
				connectDeviceWifiNetwork(ssid, security, password);
			}
		}
	}

	private void connectDeviceWifiNetwork(String ssid, String security, String password) {
		// If the service is not bound, the request is dropped silently; onFailure is the only
		// feedback path.
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().connectDeviceWifiNetwork(ssid,
					security, password,
					new ApiResponseCallbacks<MessageResponse>() {

				public void onStart() {

				}

				public void onSuccess(MessageResponse statusResponse) {
				}

				public void onFailure(int code) {
					Toast.makeText( DeviceInfoWifiListActivity.this,"Wi-Fi连接失败",Toast.LENGTH_SHORT).show();
				}			
			});
		}
	}

	private SGPartnerSDK.BindServiceConnection mInstance;

	/**
	 * Modes are tried from the end of the array, so EAP wins over PSK and PSK wins over WEP. For
	 * example, "[WPA2-PSK-CCMP][ESS]" gives PSK and "[WPA2-EAP-CCMP]" gives EAP. Capabilities with
	 * none of the three, such as "[ESS]", give Open.
	 */
	private static String parseScanResultCapability(ScanResult result) {
		String[] modes = { WEP, PSK, EAP };
		for (int i = modes.length - 1; i >= 0; i--) {
			String mode = modes[i];
			if (result.capabilities.contains(mode)) {
				if (mode.equals(OPEN))
					return OPEN;
				else if (mode.equals(WEP))
					return WEP;
				else if (mode.equals(PSK))
					return PSK;
				else if (mode.equals(EAP))
					return EAP;
			}
		}
		return OPEN;
	}

	private boolean wifiPasswordVisible = false;

	/**
	 * Flips the field between hidden and visible password input and puts the cursor at the end of
	 * the text. It then reads the flag back from the field's actual input type and returns it to
	 * MyDialog's checkbox listener.
	 */
	private boolean updatePasswordType() {
		Log.i("song", "updatePasswordType");
		if (wifiPasswordVisible) {
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (!wifiPasswordVisible) {
			edit_password
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		Editable etable = edit_password.getText();
		Selection.setSelection(etable, etable.length());
		if (edit_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
			wifiPasswordVisible = true;
		} else {
			wifiPasswordVisible = false;
		}
		return wifiPasswordVisible;
	}

	private int QRType;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned for every item, including the two handled here.
		switch (item.getItemId()) {	
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_add_wifi:
			inflateAddWifiViews();
			MyDialog addWifiDialog = new MyDialog(
					DeviceInfoWifiListActivity.this,
					new MyDialog.OnCustomDialogListener() {
						@Override
						public void Confirm() {
							// wifiType 1, 2 and 3 are the spinner's "无", "WEP" and "WPA/WPA2".
							String ssid = edit_ssid.getText().toString().trim();
							if (wifiType == 1)
								connectDeviceWifiNetwork(ssid, OPEN, "");
							else
								connectWithPassword(ssid, wifiType == 2 ? WEP : PSK, edit_wifi_password);
						}
					});

			addWifiDialog.setDialogView(addWifiView);
			addWifiDialog.show();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_wifi, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private View addWifiView = null;
	
	/**
	 * Shows the security choices in 18sp grey text in both the closed spinner and its drop-down,
	 * reusing convertView when given. items is the same array passed to the superclass.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		Context context;
		String[] items = new String[] {};

		public SpinnerAdapter(final Context context,
				final int textViewResourceId, final String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(final int position, final View convertView,
				final ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(
						android.R.layout.simple_spinner_item, parent,
						false);
			}
			final TextView tv = (TextView) view
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.parseColor("#959595"));
			tv.setTextSize(18);
			return view;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(
						android.R.layout.simple_spinner_item, parent,
						false);
			}
			final TextView tv = (TextView) view
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.parseColor("#959595"));
			tv.setTextSize(18);
			return view;
		}
	}
}
