/*
 * Lists the user's glasses and starts activating a new pair. Each onResume creates a WifiAdmin and
 * reloads the list view. The add menu item behaves in one of two ways. With Wi-Fi on, it requests
 * a new token through mService, and the answer arrives as a Message at the handler built in
 * getDrabenorHandler. With Wi-Fi off, it registers wifiReceiver and shows a dialog asking to turn
 * Wi-Fi on. The handler's success branch stores the member's tokens, makes it the current member
 * and opens MyWifiListActivity with QRType 1. onPause unregisters the receiver.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.MessageDefine;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.DeviceInfoListView;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.partner.utils.TipUtil;
import com.dalvefen.sg.partner.utils.WifiAdmin;
import com.dalvefen.sg.shared.models.Member;

/**
 * 类描述：我的智能眼镜列表
 * 
 */
public class DeviceInfoListActivity extends BaseFragmentActivity implements
		MessageDefine {

	/**
	 * Hint shown when no device was found. It is toggled from outside through
	 * setTipLayoutVisibility and looked up in onResume.
	 */
	public RelativeLayout layout_tip;// 未搜索到设备提示
	private DeviceInfoListView list_devices = null;
	private WifiAdmin mWifiAdmin = null;
	/**
	 * Set true just before a token request and cleared by either handler branch. While it is true,
	 * further add requests only show a toast.
	 */
	private boolean isFetching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_device_list);
	}

	protected void onResume() {
		super.onResume();
		// The WifiAdmin, the views and the list contents are renewed on every resume, so returning
		// to the screen always reloads the list.
		mWifiAdmin = new WifiAdmin(DeviceInfoListActivity.this);
		layout_tip = (RelativeLayout) findViewById(R.id.layout_tip);
		list_devices = (DeviceInfoListView) findViewById(R.id.list_devices);
		list_devices.onReload();
		setProgressBarIndeterminateVisibility(false);
	}

	public void setTipLayoutVisibility(boolean b) {
		if (b)
			layout_tip.setVisibility(View.VISIBLE);
		else
			layout_tip.setVisibility(View.GONE);
	}

	/**
	 * 类描述：更新列表
	 * 
	 * @method: refreshDeviceList
	 * @return: void
	 */
	public void refreshDeviceList() {
		// Empties the list view before reloading it.
		list_devices.onClear();
		list_devices.onReload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_newdevice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		case R.id.menu_add_newdevice:
			if (mWifiAdmin.isWifiOpened()) {
				if (isFetching) {
					Toast.makeText(this, "正在获取激活信息，请稍后！", Toast.LENGTH_SHORT)
							.show();
				} else {
					isFetching = true;
					// The result is posted to mHandler and handled by the handler's switch below.
					mService.getNewToken(
							new WebResponse(this.mHandler),
							MyGlassHelper.getMyGlassHelper()
									.getCurrentMember());
				}
			} else {
				// The receiver is registered only on this Wi-Fi-off path.
				IntentFilter mFilter = new IntentFilter();
				mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				registerReceiver(wifiReceiver, mFilter);
				TipUtil tipUtil = TipUtil.initWifi(DeviceInfoListActivity.this);
				MyDialog dialog = tipUtil
						.createWifiOpenDialog(DeviceInfoListActivity.this);
				dialog.show();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the enabled state shows feedback. Any other state, or a missing extra (read as
			// 0), is ignored.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						0);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED:
					Toast.makeText(DeviceInfoListActivity.this,
							"Wi-Fi开启成功，可以激活眼镜", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	@Override
	protected DrabenorHandler getDrabenorHandler() {
		// A new handler instance is built on each call.
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Success branch: msg.obj is a Member whose access and mutable tokens are saved in
				// preferences before it becomes the current member.
				case 266338336:
				    isFetching = false;
                    // The preferences object is fetched lazily on first use.
                    if (spre == null)
                        spre = MyGlassHelper.getMyGlassHelper()
                                .getSharedPreferences(DeviceInfoListActivity.this);
                    Member member = (Member) msg.obj;
                    SharedPreferences.Editor editor = spre.edit();
                    editor.putString("user_accesstoken",
                            member.getMaccesstoken());
                    editor.putString("user_mutabletoken",
                            member.getMutabletoken());
                    editor.commit();
                    MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
                    Intent activitionIntent = new Intent(
                            DeviceInfoListActivity.this,
                            MyWifiListActivity.class).putExtra("QRType", 1);
                    startActivity(activitionIntent);
				    break;
				// Failure branch: the text of msg.obj is shown as a long toast.
				case 266338337:
				    isFetching = false;
					Toast.makeText(getApplicationContext(),
							msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
	}

	public void launchMainActivity(View v) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, which happens whenever Wi-Fi was already on. That exception is swallowed
		// here.
		try {
			unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
	}
}
