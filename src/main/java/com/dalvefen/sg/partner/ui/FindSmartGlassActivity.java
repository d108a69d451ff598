/*
 * Works as the start screen. On creation it starts the MQTT and SDK services, puts the find-glass
 * fragment in the root panel, and sets up an update check whose listener compares major version
 * numbers to decide whether an update is mandatory. Each resume requests the device list, and that
 * handler hides the activate button when any glass is returned. Activation refreshes the member's
 * token; on success the new tokens are stored and the Wi-Fi list screen opens. Static widget
 * fields let the nested fragment and the handlers share views with the activity, and onDestroy
 * clears them only for the current instance.
 */
package com.dalvefen.sg.partner.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.MessageDefine;
import com.drabenor.sg.partner.mqtt.MqttService;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.partner.utils.TipUtil;
import com.dalvefen.sg.partner.utils.WifiAdmin;
import com.dalvefen.sg.partner.utils.WorkflowManager;
import com.dalvefen.sg.shared.models.Member;

import java.util.ArrayList;
import java.util.List;

public class FindSmartGlassActivity extends BaseFragmentActivity
		implements
			BluetoothListFragment.OnBluetoothItemClickListener,
			DialogInterface.OnClickListener,
			MessageDefine
{

	private BluetoothAdapter btAdapter;
	private ArrayList<BluetoothDevice> availableDevices;// 现实可用的蓝牙设备
	/**
	 * Read by onBackPressed: when true, back returns to the find-glass fragment instead of
	 * counting toward exit. showFindGlassFragment resets it to false.
	 */
	public boolean deviceListVisible = false;
	private AlertDialogFragment mBluetoothDialog;
	/**
	 * Set when the user is sent to system Bluetooth settings from the dialog. The next onResume
	 * checks it once and then clears it.
	 */
	private boolean bluetoothSetting = false;
	/**
	 * Set by the update listener when the offered version's major number is at least one above the
	 * installed one. The dialog button listener acts only while it is set.
	 */
	private boolean newVersion = false;
	private WifiAdmin mWifiAdmin = null;
	/**
	 * Blocks a second token request while one is pending. Both the success and the failure branch
	 * of the activity handler clear it.
	 */
	private boolean isFetching = false;
	/**
	 * Installed version name, read in onCreate and compared by the update listener.
	 */
	static String hisversion = "";

	/**
	 * These widgets are static so the static nested fragment can bind them and the handlers can
	 * reach them. They always point into the most recently created fragment view.
	 */
	private static Button btnGlassActivate;
	private static TextView txt_activate = null;
	private static ImageView img_update_cancel = null;
	static RelativeLayout glass_update = null;
	private static TextView tv_updatemsg = null;

	/**
	 * Current activity instance, used by the static fragment and notHintNextTime to open the
	 * "update" preferences. It is cleared in onDestroy.
	 */
	private static Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		mContext = this;

		startService(new Intent(this, MqttService.class));

		Intent i0 = new Intent(this, SGPartnerSDK.class);
		startService(i0);

		availableDevices = new ArrayList<BluetoothDevice>();
		setContentView(R.layout.activity_find_smart_glass);

		showFindGlassFragment();
		// Loaded lazily. The activity handler repeats this null check before it writes tokens.
		if (spre == null)
			spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		WorkflowManager.pushActivity(this);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		mWifiAdmin = new WifiAdmin(this);
		UmengUpdateAgent.update(this);
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try
		{
			pi = pm.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
		// The version name, for example "2.1", is kept so the update listener can compare the text
		// before its first dot.
		hisversion = pi.versionName;
		// For status 6 this sends the user to the home screen and kills the process; for status 7
		// it exits the VM. Both happen only when newVersion is set.
		UmengDialogButtonListener l = new UmengDialogButtonListener()
		{
			@Override
			public void onClick(int status)
			{
				switch (status)
				{
					case 6:
						if (newVersion)
						{
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							Process.killProcess(Process.myPid());
						}
						break;
					case 7:
						if (newVersion)
							System.exit(0);
						break;
				}
			}
		};
		/**
		 * 对话框选择按钮的监听器
		 **/
		UmengUpdateAgent.setDialogListener(l);
		UmengUpdateListener u = new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo)
			{
				// Compares major numbers only. With installed "1.4" and offered "2.0", 2 - 1 = 1,
				// so newVersion becomes true; offered "1.9" gives 0 and sets it false. Status
				// values other than 0 leave newVersion unchanged.
				if (updateInfo != null && updateInfo.version != null)
				{
					String strNew = updateInfo.version;
					int betIndex = strNew.indexOf('.');
					String strBNew = strNew.substring(0, betIndex);
					int hisbetIndex = hisversion.indexOf('.');
					String strBHis = hisversion.substring(0,
							hisbetIndex);
					switch (updateStatus)
					{
						case 0: // has update
							if (Integer.parseInt(strBNew)
									- Integer.parseInt(strBHis) >= 1)
							{
								newVersion = true;
								break;
							}
							newVersion = false;
							break;
					}
					Log.d("umeng", "must not update now!");
				}
			}

		};
		UmengUpdateAgent.setUpdateListener(u);
	}

	@Override
	protected DrabenorHandler getDrabenorHandler()
	{
		// Handles the success and failure codes of a token request. Success saves the member's
		// tokens, sets the current member and opens MyWifiListActivity with QRType 1; failure
		// shows msg.obj as a toast. Both clear isFetching.
		return new DrabenorHandler(mContext)
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 266338336:
				{
					isFetching = false;
					if (spre == null)
					{
						spre = MyGlassHelper.getMyGlassHelper()
								.getSharedPreferences(
										FindSmartGlassActivity.this);
					}
					// On the success code, msg.obj must be a Member, or the cast throws
					// ClassCastException.
					Member member = (Member) msg.obj;
					SharedPreferences.Editor editor = spre.edit();
					editor.putString("user_accesstoken",
							member.getMaccesstoken());
					editor.putString("user_mutabletoken",
							member.getMutabletoken());
					// commit writes synchronously, so the tokens are stored before the next screen
					// starts.
					editor.commit();
					MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
					Intent activitionIntent = new Intent(
							FindSmartGlassActivity.this,
							MyWifiListActivity.class).putExtra("QRType", 1);
					startActivity(activitionIntent);
					break;
				}
				case 266338337:
					isFetching = false;
					Toast.makeText(getApplicationContext(), msg.obj.toString(),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	}

	/**
	 * A new handler is built for each device-list request, and it only toggles the activate
	 * button. If the fragment view has not bound the button yet, the result is dropped.
	 */
	private DrabenorHandler getMessageHandler()
	{
		return new DrabenorHandler(mContext)
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					case 266338338:
					{
						Log.i("partner", "MSG_GET_DEVICELIST_SUCCESS");
						List<SmartGlass> list_device;
						list_device = (ArrayList<SmartGlass>) msg.obj;
						if (btnGlassActivate == null)
							break;
						if (list_device.size() > 0)
						{
							btnGlassActivate.setVisibility(View.GONE);
						}
						else
						{
							btnGlassActivate.setVisibility(View.VISIBLE);
						}
					}
						break;
					case 266338339:
					{
						Log.i("partner", "MSG_GET_DEVICELIST_FAILD");
					}
						break;
				}
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter btDiscoverFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		btDiscoverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// On returning from system settings, discovery resumes only if Bluetooth is now on. The
		// flag is cleared either way, so later resumes skip this block.
		if (bluetoothSetting)
		{// 如果之前是从系统蓝牙设置点击返回的，检查是否打开蓝牙
			if (btAdapter.isEnabled())
			{// 若已经打开蓝牙，继续执行查找操作
				onFindDevices(null);
			}
			bluetoothSetting = false;
		}
		// Runs on every resume, so the activate button state is recomputed each time the screen
		// comes back to the foreground.
		mService.getDeviceList(new WebResponse(getMessageHandler()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.personal_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();

		switch (id)
		{
			case R.id.menu_personal_center:
				// 个人中心
				Intent personalIntent = new Intent(
						FindSmartGlassActivity.this,
						PersonalCenterActivity.class);
				FindSmartGlassActivity.this.startActivity(personalIntent);
				break;
			case R.id.menu_contacts:
				// 通讯录
				Intent i = new Intent(FindSmartGlassActivity.this,
						ContactsToolActivity.class);
				FindSmartGlassActivity.this.startActivity(i);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Receivers are registered only after a prompt to turn Wi-Fi or Bluetooth on.
		// Unregistering one that was never registered throws, and that exception is swallowed
		// here.
		try
		{
			unregisterReceiver(wifiReceiver);
		}
		catch (Exception ex)
		{
		}
		try
		{
			unregisterReceiver(blReceiver);
		}
		catch (Exception ex)
		{
		}

	}

	@Override
	public void finish()
	{
		super.finish();
		// Stops any running Bluetooth discovery when the activity finishes.
		cancelBTDiscovery();
	}

	private long mExitTime;

	@Override
	public void onBackPressed()
	{
		cancelBTDiscovery();
		if (deviceListVisible)
		{
			setProgressBarIndeterminateVisibility(false);
			showFindGlassFragment();
		}
		else
		{
			// Double-press to exit. A press at t=0 shows the toast and records the time; a press
			// at t=1500 ms is within 2000 ms and exits. A press at t=2500 ms would instead show
			// the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000)
			{
				Toast.makeText(this, "再按一次退出程序", 2000).show();
				mExitTime = System.currentTimeMillis();
			}
			else
			{
				exitApp();
				super.onBackPressed();
			}
		}
	}

	private void exitApp()
	{
		try
		{

			// Pending callbacks are removed and mHandler is nulled before the services stop. Any
			// exception is ignored, so the back press still completes.
			if (mHandler != null)
				mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
			stopService(new Intent(FindSmartGlassActivity.this,
					SGPartnerSDK.class));
			mService.shutDown();
		}
		catch (Exception ex)
		{
		}
	}

	private void cancelBTDiscovery()
	{
		if (btAdapter != null && btAdapter.isDiscovering())
		{
			btAdapter.cancelDiscovery();
		}
	}

	/**
	 * The View argument is unused, so onResume passes null. If Bluetooth is off, this listens for
	 * adapter state changes and shows the enable dialog. If it is on, SmartGlassListActivity opens
	 * directly.
	 */
	public void onFindDevices(View v)
	{
		if (btAdapter == null)
		{
			Toast.makeText(this, "未检测到蓝牙设备", Toast.LENGTH_LONG).show();
		}
		else if (!btAdapter.isEnabled())
		{
			IntentFilter btReceiverFilter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(blReceiver, btReceiverFilter);

			TipUtil tipUtil = TipUtil.initBluetooth(this);
			MyDialog onFindDevicesDialog = tipUtil
					.createBluetoothOpenDialog(this);
			onFindDevicesDialog.show();
		}
		else
		{
			startActivity(new Intent(this, SmartGlassListActivity.class));
		}
	}

	/**
	 * Requires Wi-Fi. When it is on, one token refresh starts unless one is already pending. When
	 * it is off, wifiReceiver is registered and a dialog is shown; that receiver only shows a
	 * toast, so the user must press again.
	 */
	public void onDeviceActivate(View v)
	{
		// 跳转至配置Wifi二维码扫描拍照界面
		if (mWifiAdmin.isWifiOpened())
		{
			if (isFetching)
			{
				Toast.makeText(this, "正在获取激活信息，请稍后！", Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				isFetching = true;
				// 刷新token再做登录操作
				mService.getNewToken(new WebResponse(mHandler),
						MyGlassHelper.getMyGlassHelper().getCurrentMember());
			}
		}
		else
		{
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, mFilter);

			TipUtil tipUtil = TipUtil.initWifi(this);
			MyDialog onDeviceContinueDialog = tipUtil
					.createWifiOpenDialog(this);
			onDeviceContinueDialog.show();

		}
	}

	public void buttonOnclick(View view)
	{
		switch (view.getId())
		{
			case R.id.txt_help:// 帮助
				Intent activitionIntent = new Intent(
						FindSmartGlassActivity.this, HelpWebActivity.class);
				activitionIntent.putExtra("type", "main");
				FindSmartGlassActivity.this.startActivity(activitionIntent);
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the list flag and spinner, then swaps a new fragment into pnlRoot. Each call
	 * recreates the fragment view, which rebinds the static widgets.
	 */
	private void showFindGlassFragment()
	{
		setProgressBarIndeterminateVisibility(false);
		deviceListVisible = false;
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.pnlRoot, FindSmartGlassFragment.newInstance(),
				null);
		transaction.commit();
	}

	/**
	 * A static nested fragment that reaches activity state only through the static fields and
	 * mContext.
	 */
	public static class FindSmartGlassFragment extends Fragment
	{

		public final String TAG = "FindSmartGlassFragment";

		public static FindSmartGlassFragment newInstance()
		{
			return new FindSmartGlassFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(
					R.layout.fragment_find_smart_glass, container, false);
			// Mode 0 is MODE_PRIVATE. An empty DisplayVersion forces hasnew to "no", so the banner
			// stays hidden.
			SharedPreferences update = mContext.getSharedPreferences("update",
					0);
			String hasnew = update.getString("hasnew", "");
			String version = update.getString("DisplayVersion", "");
			btnGlassActivate = (Button) rootView
					.findViewById(R.id.btnGlassActivate);
			glass_update = (RelativeLayout) rootView
					.findViewById(R.id.glass_update);
			tv_updatemsg = (TextView) rootView.findViewById(R.id.tv_updatemsg);
			if (version == null || version.isEmpty())
			{
				tv_updatemsg.setText("暂无升级信息");
				hasnew = "no";
			}
			else
				tv_updatemsg.setText("智能眼镜有系统更新[" + version + "]更新可供下载");
			// Tapping the message only records that the hint should not show next time. The banner
			// stays visible until cancel is pressed.
			tv_updatemsg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					notHintNextTime();
				}
			});

			img_update_cancel = (ImageView) rootView
					.findViewById(R.id.update_cancel);
			img_update_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					glass_update.setVisibility(View.GONE);
					notHintNextTime();
				}
			});

			// The banner shows only when hasnew is exactly "yes".
			if ("yes".equals(hasnew))
				glass_update.setVisibility(View.VISIBLE);
			else
				glass_update.setVisibility(View.GONE);
			return rootView;
		}
	}

	@Override
	public void onBluetoothItemClick(BluetoothDevice bluetoothDevice,
			boolean secure)
	{
		// Discovery is cancelled before connecting. A device with an empty name or address gets a
		// toast instead of a connection attempt.
		cancelBTDiscovery();
		if (TextUtils.isEmpty(bluetoothDevice.getAddress())
				|| TextUtils.isEmpty(bluetoothDevice.getName()))
		{
			Toast.makeText(FindSmartGlassActivity.this,
					getString(R.string.fix_bluetooth_problem),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent connectionIntent = new Intent(FindSmartGlassActivity.this,
					ConnectingToDeviceActivity.class);
			connectionIntent.putExtra("device_name", bluetoothDevice.getName());
			connectionIntent.putExtra("device_address",
					bluetoothDevice.getAddress());
			// Request code 10009 is matched in onActivityResult.
			startActivityForResult(connectionIntent, 10009);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled connection returns to the find-glass fragment; other results keep the
		// current view.
		if (requestCode == 10009 && resultCode == RESULT_CANCELED)
		{
			showFindGlassFragment();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Reacts only to the positive button of the Bluetooth dialog. It sets bluetoothSetting so
		// onResume can resume discovery after the user comes back from settings.
		if ((mBluetoothDialog != null)
				&& (mBluetoothDialog.getDialog() == dialog))
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				bluetoothSetting = true;
				startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		}
	}

	BroadcastReceiver blReceiver = new BroadcastReceiver()
	{// 蓝牙开关状态广播接收器

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reads the adapter's current state rather than the intent extra, and opens the glass
			// list once Bluetooth is on.
			if (btAdapter.getState() == BluetoothAdapter.STATE_ON)
			{

				Toast.makeText(FindSmartGlassActivity.this, "蓝牙打开成功",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(FindSmartGlassActivity.this,
						SmartGlassListActivity.class));
			}
		}
	};

	BroadcastReceiver wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				// A missing extra defaults to WIFI_STATE_DISABLING, which falls to the default
				// branch and does nothing.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLING);
				switch (wifiState)
				{
					case WifiManager.WIFI_STATE_ENABLED:
						Toast.makeText(FindSmartGlassActivity.this,
								"Wi-Fi开启成功，可以激活眼镜", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Stores hasnew "no" so the next fragment view hides the update banner. It needs mContext to
	 * be set, so an activity must be alive.
	 */
	static void notHintNextTime()
	{
		SharedPreferences update = mContext.getSharedPreferences("update", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = update.edit();
		editor.putString("hasnew", "no");
		editor.commit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Statics are cleared only if no newer instance has replaced mContext, so a second
		// instance's widgets survive the first one's destruction.
		if (mContext == this)
		{
			mContext = null;
			btnGlassActivate = null;
			txt_activate = null;
			img_update_cancel = null;
			glass_update = null;
			tv_updatemsg = null;
		}
	}
}
