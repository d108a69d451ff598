/*
 * Shows the details of one connected device and lets the user rename it, confirm it or disconnect
 * from it. onCreate reads the "device_address" extra and the EXTRA_SHOW_LAUNCH flag. onStart
 * covers the screen with a progress fragment. When the base class reports the service connection,
 * onConnected requests the device info, fills the labels and removes the progress fragment.
 * deviceInfo and lastDeviceAddress are set there and read later by launchMainActivity,
 * onDeviceWifis and startMainActivity, so those paths assume onConnected has already succeeded.
 * Disconnecting goes through the switch and a yes/no dialog, which closes the SDK connection and
 * forgets the last used device.
 */
package com.dalvefen.sg.partner.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.DeviceInfo;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.DeviceInfoResponse;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.utils.Helper;

/**
 * 类描述：连接成功界面
 * 
 */
public class DeviceInfoActivity extends BaseFragmentActivity implements
		BaseFragmentActivity.ServiceConnectionListener {
	public static final int ACTIVITY_ID = 10009;
	/**
	 * Boolean extra that defaults to true. When true, the confirm button is shown and the status
	 * row, separator and status text are hidden; when false, the reverse holds.
	 */
	public static final String EXTRA_SHOW_LAUNCH = "ShowLaunch";

	/**
	 * Stays null until the device-info request in onConnected succeeds. onDeviceWifis attaches it
	 * only when set, and startMainActivity saves it as the last used device.
	 */
	private DeviceInfo deviceInfo;
	private TextView txtDeviceName;

	/**
	 * Address of the device Helper remembers as last used. When it equals currentDeviceAddress,
	 * the device counts as already paired: onConnected asks for the plain info message and
	 * confirming skips the success dialog.
	 */
	private String lastDeviceAddress;
	/**
	 * Taken from the "device_address" extra and may be null. A null value never matches
	 * lastDeviceAddress.
	 */
	private String currentDeviceAddress;

	private AlertDialogFragment mPairingSuccessDialog;
	private AlertDialogFragment mConfirmDisconnectDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_device_info);
		setServiceConnectionListener(this);
		txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);

		if (getIntent() != null)
			currentDeviceAddress = getIntent().getStringExtra("device_address");

		// The same four visibility rules are applied again in onConnected.
		findViewById(R.id.btnConfirmDetails).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.rowDeviceStatus).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.viewSeperator).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.txt_device_status).setVisibility(
				!getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.VISIBLE
						: View.GONE);
		Switch switchDeviceConnected = (Switch) findViewById(R.id.switchDeviceConnected);
		// Only unchecking opens the confirmation. When the negative button re-checks the switch,
		// this listener runs with isChecked true and does nothing.
		switchDeviceConnected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					mConfirmDisconnectDialog = new AlertDialogFragment.AlertFragmentBuilder()
							.setIconId(R.drawable.alert_icon)
							.setTitleId(R.string.termination_connection_prompt)
							.setMessageId(R.string.termination_connection_message)
							.setPositiveLabelId(R.string.yes)
							.setNegativeLabelId(R.string.no)
							.setOnClickListener(
									new DisconnectConfirmationDialogHandler())
							.build();

					mConfirmDisconnectDialog.show(getSupportFragmentManager(),
							"ConfirmDialog");
					// The dialog closes only through one of its buttons. Each button either leaves
					// the screen or turns the switch back on.
					mConfirmDisconnectDialog.setCancelable(false);
				}
			}
		});

	}

	/**
	 * 类描述：解绑取消监听器
	 * 
	 */
	private class DisconnectConfirmationDialogHandler implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes: the device is forgotten, the SDK connection closed and RESULT_OK returned.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Helper.forgetLastUsedDevice(DeviceInfoActivity.this);
				mInstance.getInstance().close();
				setResult(RESULT_OK);
				finish();
				finish();
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				// No: the switch goes back to checked, so the screen again shows the device as
				// connected.
				Switch switchDeviceConnected = (Switch) findViewById(R.id.switchDeviceConnected);
				switchDeviceConnected.setChecked(true);
			}
		}

	}

	/**
	 * The row stays disabled until onResume re-enables it, which blocks a second launch while the
	 * list screen opens.
	 */
	public void onDeviceWifis(View v) {
		findViewById(R.id.rowWifi).setEnabled(false);
		Intent intent = new Intent(this, DeviceInfoWifiListActivity.class);
		if (deviceInfo != null)
			intent.putExtra("DeviceInfo", deviceInfo);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The progress fragment replaces the content until the device-info success callback
		// removes it.
		showProgressFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.rowWifi).setEnabled(true);
	}

	public void launchMainActivity(View view) {
		// The label text, filled by onConnected or changed by a rename, is sent back to the device
		// as its name. If the service is not bound, nothing happens.
		final String deviceName = txtDeviceName.getText().toString();
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().setDeviceName(deviceName,
					new ApiResponseCallbacks<MessageResponse>() {

						@Override
						public void onFailure(int errorCode) {
							// These views and dialogs are updated inside runOnUiThread because the
							// callbacks run outside the activity's own event handling.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(DeviceInfoActivity.this,
											R.string.error_fetching_device_info,
											Toast.LENGTH_SHORT).show();
									setResult(RESULT_OK);
									finish();
								}
							});

						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(MessageResponse response) {
							runOnUiThread(new Runnable() {
								public void run() {
									// A device that matches the last used one goes straight to the
									// main screen. Any other device first shows the success
									// dialog, whose OK button calls startMainActivity.
									if (!TextUtils.isEmpty(lastDeviceAddress)
											&& lastDeviceAddress
													.equals(currentDeviceAddress)) {
										startMainActivity();
										finish();
									} else {
										mPairingSuccessDialog = new AlertDialogFragment();
										String msg = getString(
												R.string.connected_successfully,
												deviceName);
										mPairingSuccessDialog = new AlertDialogFragment.AlertFragmentBuilder()
												.setTitleId(
														R.string.connection_success)
												.setMessageString(msg)
												.setNeutralLabelId(R.string.OK)
												.setOnClickListener(
														new PairingSuccessDialogHandler())
												.build();

										mPairingSuccessDialog
												.show(getSupportFragmentManager(),
														"PairingDialog");
									}
								}
							});

						}
					});
		}
	}

	private class PairingSuccessDialogHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The success dialog sets only a neutral label, so only that button is handled.
			if (which == DialogInterface.BUTTON_NEUTRAL)
				startMainActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK result for request code 1 closes this screen with RESULT_CANCELED.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled |= super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * 修改设备名
	 * 
	 * @param view
	 *            View
	 */
	public void editDeviceName(View view) {
		EditTextDialogFragment dialogFragment = new EditTextDialogFragment.EditTextDialogBuilder()
				.setIconId(android.R.drawable.ic_dialog_info)
				.setTitleId(R.string.rename_device)
				.setPositiveLabelId(R.string.rename)
				.setNegativeLabelId(R.string.cancle)
				.setTextString(txtDeviceName.getText().toString())
				.setOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {

							// Blank input, including whitespace only, shows a toast and sends
							// nothing. The label changes only after the device confirms the
							// rename, and failures are silent.
							final String name = EditTextDialogFragment
									.getDeviceNameFromInterface(dialog);
							if (name.trim().length() == 0) {
								Toast.makeText(
										DeviceInfoActivity.this,
										DeviceInfoActivity.this
												.getString(R.string.alert_empty_name),
										Toast.LENGTH_LONG).show();
							} else {
								if (mInstance != null && mInstance.isBound()) {
									mInstance
											.getInstance()
											.setDeviceName(
													name,
													new ApiResponseCallbacks<MessageResponse>() {

														@Override
														public void onFailure(
																int errorCode) {
														}

														@Override
														public void onStart() {
														}

														@Override
														public void onSuccess(
																MessageResponse response) {
															runOnUiThread(new Runnable() {
																public void run() {
																	txtDeviceName
																			.setText(name);
																}
															});

														}
													});
								}
							}
						}
					}
				}).build();

		dialogFragment.show(getSupportFragmentManager(), "EditNameDialog");

	}

	/* Progress Fragment work */
	private Fragment progressFragment;

	/**
	 * Hides the top panel and replaces the whole content area with a ProgressFragment. The
	 * fragment's text is passed in under the "message" argument.
	 */
	private void showProgressFragment() {
		findViewById(R.id.pnlTop).setVisibility(View.GONE);

		progressFragment = new ProgressFragment();
		Bundle bundle = new Bundle();
		bundle.putString("message", getString(R.string.fetching_device_details));
		progressFragment.setArguments(bundle);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(android.R.id.content, progressFragment);
		transaction.commit();

	}

	/**
	 * commitAllowingStateLoss is used because this runs from an asynchronous callback, possibly
	 * after the activity state was saved. A plain commit would throw there.
	 */
	private void removeProgressFragment() {
		findViewById(R.id.pnlTop).setVisibility(View.VISIBLE);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.remove(progressFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onConnected(SGPartnerSDK instance) {
		// Views are looked up again and held in final locals so the Runnable below can use them.
		txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
		final TextView lblSerialNumber = (TextView) findViewById(R.id.lblSerialNumber);
		final TextView lblMemoryAvailable = (TextView) findViewById(R.id.lblMemoryAvailable);
		final TextView lblDate = (TextView) findViewById(R.id.lblDate);
		final TextView lblTime = (TextView) findViewById(R.id.lblTime);
		final TextView lblWifi = (TextView) findViewById(R.id.lblWifiName);

		findViewById(R.id.btnConfirmDetails).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.rowDeviceStatus).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.viewSeperator).setVisibility(
				getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.txt_device_status).setVisibility(
				!getIntent().getBooleanExtra(EXTRA_SHOW_LAUNCH, true) ? View.VISIBLE
						: View.GONE);

		// The pairing flow asks for the pairing variant. For example, with EXTRA_SHOW_LAUNCH true,
		// last address "A" and current address "A", the override below still sends
		// "com.dalvefen.message.get_device_info".
		final String deviceInfoMessageId = getIntent().getBooleanExtra(
				EXTRA_SHOW_LAUNCH, true) ? "com.dalvefen.message.get_device_info_pairing"
				: "com.dalvefen.message.get_device_info";

		// lastDeviceAddress is set only when Helper has a last used device. Otherwise it keeps its
		// previous value.
		if (Helper.getLastUsedDevice(this) != null)
			lastDeviceAddress = Helper.getLastUsedDevice(this).getAddress();

		String messageId = deviceInfoMessageId;
		if (!TextUtils.isEmpty(lastDeviceAddress)
				&& lastDeviceAddress.equals(currentDeviceAddress))
			messageId = "com.dalvefen.message.get_device_info";
		Log.i("blue", "客户端：获取设备信息 " + messageId);
		instance.getDeviceInfo(messageId, new ApiResponseCallbacks<DeviceInfoResponse>() {

			@Override
			public void onFailure(int errorCode) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(DeviceInfoActivity.this,
								R.string.error_fetching_device_info,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				});

			}

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(final DeviceInfoResponse response) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i("blue", "获取到设备信息了："+response.getDeviceInfo().getName());
						// The labels are skipped if the activity is already finishing, for example
						// after back or a failure path has called finish.
						if (!isFinishing()) {
							deviceInfo = response.getDeviceInfo();
							txtDeviceName.setText(deviceInfo.getName());
							lblSerialNumber.setText(deviceInfo.getUniqueID());
							lblMemoryAvailable.setText(deviceInfo.getRamSize());
							lblDate.setText(deviceInfo.getFormattedDate());
							lblTime.setText(deviceInfo.getFormattedTime());
							// An empty SSID shows the not_connected text instead.
							if (!TextUtils.isEmpty(deviceInfo
									.getWifiNetworkSSID()))
								lblWifi.setText(deviceInfo.getWifiNetworkSSID());
							else
								lblWifi.setText(getString(R.string.not_connected));
							removeProgressFragment();
						}
					}
				});
			}
		});

	}

	@Override
	public void onBackPressed() {
		// A visible confirm button marks the pairing flow. Back then closes the SDK connection,
		// forgets the device and returns RESULT_OK; outside that flow, back behaves as usual.
		if (findViewById(R.id.btnConfirmDetails).getVisibility() == View.VISIBLE) {
			if (mInstance != null && mInstance.getInstance() != null)
				mInstance.getInstance().close();
			Helper.forgetLastUsedDevice(this);
			setResult(RESULT_OK);
			finish();
		} else
			super.onBackPressed();
	}

	/**
	 * Records deviceInfo through Helper as the last used device, which onConnected later reads to
	 * derive lastDeviceAddress. It then opens the main screen and closes this one with
	 * RESULT_CANCELED.
	 */
	private void startMainActivity() {
		Helper.setLastUsedDevice(DeviceInfoActivity.this, deviceInfo);
		Intent myIntent = new Intent(DeviceInfoActivity.this,
				MyMainActivity.class);
		startActivityForResult(myIntent, 1001);
		setResult(RESULT_CANCELED);
		finish();
	}
}
