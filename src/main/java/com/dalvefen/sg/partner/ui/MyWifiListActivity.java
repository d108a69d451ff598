/*
 * Lists nearby Wi-Fi networks and turns a picked network, or one typed into the menu dialog, into
 * a QR code that is handed to QRCodeActivity. The QRType intent extra chooses the payload: 0
 * encodes the SSID, password and security type, 1 also adds the user id and tokens kept in shared
 * preferences, and any other value only shows a toast. When Wi-Fi is off, the receiver also
 * listens for state changes, starts a scan once Wi-Fi is enabled, and builds the list when scan
 * results arrive. After the list exists, handler2 rescans and reloads it every 60 seconds until
 * onDestroy.
 */
package com.dalvefen.sg.partner.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.adapters.WifiSettingAdapter;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.ui.controls.MyDialog.OnCustomDialogListener;
import com.dalvefen.sg.partner.ui.controls.MyDialog.OnPasswordVisibilityListener;
import com.dalvefen.sg.partner.utils.QRUtil;
import com.dalvefen.sg.partner.utils.TipUtil;
import com.dalvefen.sg.partner.utils.WifiAdmin;
import com.dalvefen.sg.shared.utilities.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWifiListActivity extends Activity {
	private ListView wifilist = null;
	/**
	 * Scan results behind both the adapter and the click listener; initView and every handler2
	 * tick replace it and hand the same list to the adapter, so a tapped position indexes the
	 * current list.
	 */
	private List<ScanResult> resultlist = null;
	private WifiSettingAdapter listadpater;
	/**
	 * The network tapped last; Confirm reads its SSID later, when the password dialog is
	 * confirmed.
	 */
	private ScanResult result;

	private WifiAdmin mWifiAdmin = null;

	private MyDialog dialog;
	private View createQRView;
	/**
	 * 0 selects the Wi-Fi connect payload and 1 the glasses activation payload with account
	 * fields; -1 when the intent has no such extra.
	 */
	private int QRType;
	private TextView txt_ssid;
	private EditText edit_ssid;
	private EditText edit_wifi_password;
	private Spinner spinner_wifitype;
	private LinearLayout layout_password;
	/**
	 * Security type from the add-Wi-Fi spinner, 1 to 3 (spinner position plus one); read when that
	 * dialog is confirmed.
	 */
	private int wifiType;
	private ProgressBar progressBar1;
	private EditText edit_password;
	private TextView txt_title;
	/**
	 * Anchor view for the QR popup window; assigned in createView.
	 */
	private View parentView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_wifi_list);
		mWifiAdmin = new WifiAdmin(this);
		QRType = getIntent().getIntExtra("QRType", -1);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The filter always carries the scan-results action; the state-change action is added only
		// on the Wi-Fi-off path, which must wait for Wi-Fi to come up before scanning.
		if (mWifiAdmin.isWifiOpened()) {
			createView();
			mWifiAdmin.startScan();
			// createView has just filled resultlist through initView, so it is non-null here; if
			// it is empty, the progress bar stays until the first scan-results broadcast hides it.
			if (resultlist.size() > 0) {
				progressBar1.setVisibility(View.GONE);

			}
		} else {
			// Wi-Fi 未开启时，先提示打开，并监听状态变化
			mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			TipUtil tipUtil = TipUtil.initWifi(this);
			dialog = tipUtil.createWifiOpenDialog(this);
			dialog.show();
			// Back on this dialog closes the whole activity, since there is no list without Wi-Fi;
			// returning false still leaves the key to the dialog's own handling.
			dialog.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
					}
					return false;
				}
			});
		}
		// Registered on both paths; onDestroy unregisters it.
		registerReceiver(wifiReceiver, mFilter);

	}

	/**
	 * Runs once at start when Wi-Fi is on and again on every scan-results broadcast, so each
	 * finished scan rebuilds the adapter and listener from scratch.
	 */
	private void createView() {
		parentView= findViewById(R.id.parentview);
		if (sp == null) {
			sp = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		txt_title = (TextView) findViewById(R.id.txt_title);
		QRType = getIntent().getIntExtra("QRType", -1);
		if (QRType == 0) {
			txt_title.setText("生成连接Wi-Fi的二维码");
		} else if (QRType == 1) {
			txt_title.setText("生成激活眼镜的二维码");
		}
		initView();
		// Removing any pending message before posting keeps exactly one rescan timer alive no
		// matter how often createView runs; the first tick fires 60000 ms later.
		handler2.removeMessages(0);
		handler2.sendMessageDelayed(handler2.obtainMessage(0), 60000);

	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifistate = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, 0);
				switch (wifistate) {
				// Once Wi-Fi is on, a scan is started and its results arrive through the other
				// branch.
				case WifiManager.WIFI_STATE_ENABLED:
					Toast.makeText(MyWifiListActivity.this, "Wi-Fi开启成功", Toast.LENGTH_SHORT)
							.show();
					mWifiAdmin.startScan();
					break;
				}
			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				progressBar1.setVisibility(View.GONE);
				// Rebuilding here also restarts the 60-second timer, so periodic rescans count
				// from the latest results.
				createView();
			}
		}
	};

	// 每隔一分钟重新扫描并刷新列表
	@SuppressLint("HandlerLeak")
	Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 requests a scan, reloads the adapter with whatever getWifiList returns at
			// that point, and reposts itself; listadpater is already set because message 0 is
			// first posted from createView after initView.
			switch (msg.what) {
			case 0:
				mWifiAdmin.startScan();
				resultlist = null;
				resultlist = mWifiAdmin.getWifiList();
				listadpater.reloadWifiList(resultlist);
				handler2.sendMessageDelayed(handler2.obtainMessage(0), 60000);
				break;
			}
		}
	};

	private int WifiState = 0;
	private int WIFI_NORMAL = 1;
	private int WIFI_DISCONN = 2;
	private int WIFI_UNNORMAL = 3;

	private void initView() {
		resultlist = null;
		resultlist = mWifiAdmin.getWifiList();
		wifilist = (ListView) findViewById(R.id.wifilist);
		listadpater = new WifiSettingAdapter(MyWifiListActivity.this,
				resultlist);
		wifilist.setAdapter(listadpater);
		wifilist.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Fresh views on each tap, so txt_ssid and edit_password always belong to the
				// dialog about to be shown.
				inflateWifiPasswordViews();
				txt_ssid.setText(resultlist.get(position).SSID);
				result = resultlist.get(position);
				final int type = mWifiAdmin.getWifiType(result);
				// Type 1 is the no-security value (spinner position 0 also maps to 1), so the QR
				// is made at once with an empty password and no dialog.
				if (type == 1) {
					createQRBitmap(result.SSID, "", type);
				} else {
					MyDialog mydialog = new MyDialog(
							MyWifiListActivity.this,
							new OnCustomDialogListener() {

								@Override
								public void Confirm() {
									String text = edit_password.getText()
											.toString().trim();
									if (!text.equals("") && text != null) {
										// Passwords shorter than 8 characters are refused and the
										// field cleared: "pass123" (7 characters) gets the error
										// toast, "pass1234" (8) produces the QR.
										if (text.length() < 8) {
											Toast.makeText(
													MyWifiListActivity.this,
													"密码输入错误", Toast.LENGTH_LONG)
													.show();
											edit_password.setText("");
										} else {
											createQRBitmap(result.SSID, text,
													type);
											edit_password.setText("");
										}

									} else {
										Toast.makeText(MyWifiListActivity.this,
												"请输入密码", Toast.LENGTH_LONG)
												.show();
									}
								}
							},new OnPasswordVisibilityListener() {
						
								@Override
								public boolean updateCheckBox() {
									return updatePasswordType();
								}
							});
					mydialog.setDialogView(createQRView);
					mydialog.show();
				}
			}
		});

	}
	/**
	 * Starts hidden; updatePasswordType keeps it in step with the field's input type.
	 */
	private boolean wifiPasswordVisible = false;
	// 切换密码明文/密文显示，返回切换后是否可见
	private boolean updatePasswordType(){
		Log.i("song","updatePasswordType");
		if(wifiPasswordVisible){
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else if(!wifiPasswordVisible){
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		// The caret is moved to the end of the text so typing continues after the existing
		// characters once the input type has changed.
		Editable etable = edit_password.getText();
		Selection.setSelection(etable, etable.length());
		// The flag is read back from the input type actually set rather than simply flipped.
		if(edit_password.getInputType() == (InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
			wifiPasswordVisible = true;
		}else{
			wifiPasswordVisible = false;
		}
		return wifiPasswordVisible;
	};

	private void inflateWifiPasswordViews() {
		createQRView = getLayoutInflater().inflate(R.layout.dialog_create_wifi_qr,
				null);
		txt_ssid = (TextView) createQRView.findViewById(R.id.txt_ssid);
		edit_password = (EditText) createQRView
				.findViewById(R.id.edit_password);

	}

	private void inflateAddWifiViews() {
		addWifiView = getLayoutInflater().inflate(R.layout.dialog_add_wifi,
				null);
		// Spinner labels: no security, WEP, WPA/WPA2, in the order that fixes their wifiType
		// values.
		final String[] securityTypes = { "无", "WEP", "WPA/WPA2" };
		edit_ssid = (EditText) addWifiView.findViewById(R.id.edit_ssid);
		spinner_wifitype = (Spinner) addWifiView
				.findViewById(R.id.spinner_wifitype);
		layout_password = (LinearLayout) addWifiView
				.findViewById(R.id.layout_password);
		edit_wifi_password = (EditText) addWifiView
				.findViewById(R.id.edit_wifi_password);
		SpinnerAdapter adapter = new SpinnerAdapter(MyWifiListActivity.this,
				android.R.layout.simple_spinner_item, securityTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_wifitype.setAdapter(adapter);
		spinner_wifitype
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 (no security) gives wifiType 1 and hides the password row;
						// WEP gives 2 and WPA/WPA2 gives 3, both with the row shown.
						wifiType = position + 1;
						if (position == 0) {
							layout_password.setVisibility(View.GONE);
						} else {
							layout_password.setVisibility(View.VISIBLE);
						}

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	private SharedPreferences sp = null;

	/**
	 * Builds a one-element JSON array with QRType, the Wi-Fi fields and the account values, then
	 * Base64-encodes its bytes with ByteUtils.BaseFlags; e.g. SSID "Home", password "pass1234",
	 * type 3 gives [{"QRType":1,"SSID":"Home",...}] before encoding.
	 */
	private String createJsonString(String SSID, String wifiPassword,
			int wifiType) {
		JSONArray json = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		byte[] qrstr = null;
		// This local sp reads "drabenor_myglass_b1" directly, not the field set in createView.
		SharedPreferences sp = this.getSharedPreferences(
				"drabenor_myglass_b1", MODE_PRIVATE);
		// Missing keys fall back to empty strings, so the payload is still built when nothing is
		// stored.
		String userId =sp.getString("userid", "");
		String mutableToken =sp.getString("user_mutabletoken", "");
		String accessToken =sp.getString("user_accesstoken", "");
		Log.i("song", "userId:" +userId);
		try {
			jsonObj.put("QRType", QRType);
			jsonObj.put("SSID", SSID);
			jsonObj.put("wifiPassword", wifiPassword);
			jsonObj.put("wifiType", wifiType);
			jsonObj.put("mutableToken", mutableToken);
			jsonObj.put("userId", userId);
			jsonObj.put("accessToken", accessToken);
			json.put(jsonObj);
			qrstr = Base64.encode(json.toString().getBytes(),
					ByteUtils.BaseFlags);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new String(qrstr);
	}

	/**
	 * Same one-element array and Base64 step as createJsonString but without the account fields;
	 * chosen when QRType is 0.
	 */
	private String createWifiJsonString(String SSID, String wifiPassword,
			int wifiType) {
		JSONArray json = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		byte[] qrstr = null;
		try {
			jsonObj.put("QRType", QRType);
			jsonObj.put("SSID", SSID);
			jsonObj.put("wifiPassword", wifiPassword);
			jsonObj.put("wifiType", wifiType);
			json.put(jsonObj);
			qrstr = Base64.encode(json.toString().getBytes(),
					ByteUtils.BaseFlags);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new String(qrstr);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = msg.getData().getString("value");
			if (str == null) {
				WifiState = WIFI_DISCONN;
			}

			if ("<h1>WARN!!! YOUR REQ IS DENY!!!</h1>".equals(str)) {
				WifiState = WIFI_UNNORMAL;
			} else {
				Log.i("wifi", "normal");
				WifiState = WIFI_NORMAL;
			}
		}

	};

	/**
	 * Renders the spinner's closed view and its drop-down rows the same way: the label at that
	 * position in gray #959595 at size 18, reusing convertView when one is passed.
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

		/** 下拉列表中条目的样式 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.parseColor("#959595"));
			tv.setTextSize(18);

			return convertView;
		}

		/** 用来控制关闭下拉屏后，选中下拉条目后在页面内的样式 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextColor(Color.parseColor("#959595"));
			tv.setTextSize(18);

			return convertView;
		}

	}

	private View addWifiView = null;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Confirm passes the trimmed SSID and password with the last spinner selection; unlike a
		// list tap, no minimum password length is checked here.
		case R.id.menu_add_wifi:
			inflateAddWifiViews();
			MyDialog addwifidialog = new MyDialog(MyWifiListActivity.this,
					new OnCustomDialogListener() {

						@Override
						public void Confirm() {
							createQRBitmap(edit_ssid.getText().toString()
									.trim(), edit_wifi_password.getText()
									.toString().trim(), wifiType);
						}
					});
			addwifidialog.setDialogView(addWifiView);
			addwifidialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_wifi, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the QR in a square popup as wide as the screen, centred on parentView; it always uses
	 * the account payload, whatever QRType is.
	 */
	private void initPopWindowQR(String SSID, String password, int wifiType) {
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.wifiqr_popwindow, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		PopupWindow popupQRWindow = new PopupWindow(null, width, width);
		popupQRWindow.setContentView(contentView);
		ImageView imgqr = (ImageView) contentView.findViewById(R.id.wifipop_qr);
		String SSID_PASSWORD_TYPE = createJsonString(SSID, password, wifiType);
		Bitmap qrCodeBitmap = null;
		try {
			qrCodeBitmap = QRUtil.createQRCode(SSID_PASSWORD_TYPE, 350);
			imgqr.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		popupQRWindow.setFocusable(true);
		popupQRWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_allcorners_pressed));
		popupQRWindow.setOutsideTouchable(true);
		popupQRWindow.showAtLocation(parentView,
				Gravity.CENTER, 0, 0);
	}

	private void createQRBitmap(String SSID, String password, int type) {
		String contentString="";
		Log.i("song", "SSID:" + SSID +",type:" +type);
		// QRType picks the payload; any other value, such as the -1 default when the extra is
		// absent, stops here with a toast.
		if(QRType == 0){
			contentString = createWifiJsonString(SSID,password,type);
		}else if(QRType ==1){
			contentString = createJsonString(SSID,password,type);
		}else{
			Toast.makeText(this, "未知生成类型", Toast.LENGTH_LONG).show();
			return;
		}
		Bitmap qrCodeBitmap = null;
		try {
			qrCodeBitmap = QRUtil.createQRCode(contentString, 350);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The QR travels as PNG bytes in the intent extra; PNG is lossless, so the quality value
		// 90 does not change the output.
		qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
		byte[] bitmapByte = baos.toByteArray();
		Intent intent = new Intent(MyWifiListActivity.this,
				QRCodeActivity.class);
		intent.putExtra("bitmap", bitmapByte);
		intent.putExtra("ssid", SSID);
		startActivity(intent);
		// Finishing here means leaving QRCodeActivity does not return to this list.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing message 0 stops the self-reposting rescan after destruction; the receiver
		// registered in onCreate is released alongside.
		handler2.removeMessages(0);
		unregisterReceiver(wifiReceiver);
	}
}
