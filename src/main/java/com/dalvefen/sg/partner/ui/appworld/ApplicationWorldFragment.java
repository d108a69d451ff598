/*
 * Shows repository apps in a grid and drives install, update, uninstall and local deletion through
 * a bound DownloadService. The adapter is built only when the service binds in onResume, so
 * downloadservice and appAdapter become usable together. A click loads the app's provider row on a
 * worker thread and opens a detail dialog. The dialog's buttons either queue a transfer or ask the
 * service to uninstall, and adapter selection marks the apps whose transfer is pending. Local
 * broadcasts from the service show transfer progress and clear those marks, while a global
 * broadcast redraws the grid or starts a reconnect.
 */
package com.dalvefen.sg.partner.ui.appworld;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.provider.ProviderContracts;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.ui.AlertDialogFragment;
import com.dalvefen.sg.partner.ui.ApplicationDetailDialogFragment;
import com.dalvefen.sg.partner.ui.BaseFragment;
import com.dalvefen.sg.partner.ui.ConnectingToDeviceActivity;
import com.dalvefen.sg.partner.ui.adapters.ApplicationWorldAdapter;
import com.dalvefen.sg.shared.models.ApplicationData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The lint suppression covers the list-taking constructor, which is used here to hand the app list
 * in directly.
 */
@SuppressLint("ValidFragment")
public class ApplicationWorldFragment extends BaseFragment {

	private GridView gridView;
	private TextView lblAppName;
	private RelativeLayout pnlBottomBar;
	private DownloadService downloadservice;
	private ApplicationDetailDialogFragment detailDialogFragment;
	private ApplicationWorldAdapter appAdapter;
	/**
	 * Shared with the adapter built in initAdapter and with the broadcast handlers, which scan it
	 * by name. updateAdapter and the delete path change it in place.
	 */
	private List<ApplicationData> availableApps;
	/**
	 * Set by the grid click and read later by the detail dialog buttons, so those buttons act on
	 * the most recently clicked app.
	 */
	private ApplicationData selectedItem;
	private SGAppsHelper appsHelper;

	private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean successful = intent.getIntExtra(
					"app_list_success", 0) == 1;
			// Success only redraws the adapter's current data. A zero or missing flag opens the
			// connecting screen, marked as a reconnect.
			if (successful) {
				if (appAdapter != null) {
					appAdapter.notifyDataSetChanged();
				}
			} else {
				Intent connectIntent = new Intent(getActivity(),
						ConnectingToDeviceActivity.class);
				connectIntent.putExtra("is_reconnect", true);
				startActivity(connectIntent);
			}
		}
	};

	public ApplicationWorldFragment() {
	}

	/**
	 * Keeps the caller's list reference itself rather than a copy, so later clear, addAll and
	 * remove calls also change the caller's list.
	 */
	public ApplicationWorldFragment(ArrayList<ApplicationData> availableApps) {
		this.availableApps = availableApps;
	}

	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each bind happens once per onResume. It stores the service and builds a fresh
			// adapter over availableApps, and before this point appAdapter is null.
			downloadservice = ((DownloadService.DownloadIBinder) service).getDownloadService();
			initAdapter();
		}
	};


	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Each grid cell carries its ApplicationData as its view tag. The position and id
			// arguments are not used.
			selectedItem = (ApplicationData) view.getTag();
			showDetailedDialog((ApplicationData) view.getTag());
		}

	};
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final ApplicationData data = (ApplicationData) view.getTag();
			// Apps whose transfer is pending cannot be deleted, though the long press is still
			// consumed by returning true.
			if(!appAdapter.getSelectedItems().contains(data)){
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							// On confirmation, the local file, the in-memory list entry, the
							// adapter entry and the provider row keyed by package id are all
							// removed.
							File toBeDeleted = new File(data.getPath());
							toBeDeleted.delete();
							availableApps.remove(data);
							appAdapter.remove(data);
							appAdapter.notifyDataSetChanged();
							getActivity().getContentResolver().delete(ProviderContracts.Application.CONTENT_URI, "app_package= ?"
									, new String[]{data.getApkid()});
						}
					}
				};
				
				AlertDialogFragment confirmDeleteDialog = new AlertDialogFragment.AlertFragmentBuilder()
						.setIconId(R.drawable.alert_icon)
						.setTitleId(R.string.termination_connection_prompt)
						.setMessageId(R.string.deletion_message)
						.setPositiveLabelId(R.string.yes)
						.setNegativeLabelId(R.string.no)
						.setOnClickListener(listener).build();
				confirmDeleteDialog.show(
						getActivity().getSupportFragmentManager(),
						"ConfirmDialog");
			}
			return true;
		}
	};
	
	private DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The positive button's text decides the action. Install or Update queues a
				// transfer, and any other label uninstalls, so these strings must match the labels
				// chosen in showDetailedDialog.
				if (detailDialogFragment.getPositiveLabel().equals(getString(R.string.install)) || detailDialogFragment.getPositiveLabel().equals(getString(R.string.update))) {
						Toast.makeText(getActivity(), "Will be installed shortly",
								Toast.LENGTH_LONG).show();
						// Marking the item before queueing makes showDetailedDialog refuse to
						// reopen it until the service reports completion or corruption for that
						// app name.
						appAdapter.addSelectedItem(selectedItem);
						downloadservice.addItemToTransfer(selectedItem);
						appAdapter.notifyDataSetChanged();
				} else {
					uninstallApp();
				}
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				uninstallApp();
			}
		}
	};
	
	private void uninstallApp(){
		Toast.makeText(getActivity(), "Will be uninstalled shortly",
				Toast.LENGTH_LONG).show();
		// Only failure is reported to the user. The start and success callbacks do nothing here.
		downloadservice.uninstallPackage(selectedItem.getApkid(), new ApiResponseCallbacks<MessageResponse>() {
			
			@Override
			public void onSuccess(MessageResponse response) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(int errorCode) {
				Toast.makeText(getActivity(), getString(R.string.app_uninstall_failed),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Assigned in onCreateView from the helper. showDetailedDialog checks it by package id to
	 * choose between Install and Update or Uninstall.
	 */
	private List<String> installedPackageNames = new ArrayList<String>();
	
	public void updateAdapter(ArrayList<ApplicationData> apps) {
		// Does nothing until the service has bound and built the adapter. In that case
		// availableApps keeps its previous contents.
		if (availableApps != null && appAdapter != null) {
			availableApps.clear();
			availableApps.addAll(apps);
			appAdapter.clear();
			appAdapter.addAll(apps);
			appAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appworld, container,
				false);
		initView(view);
		appsHelper = SGAppsHelper.getInstance(getActivity());
		// Only assigned here, so it reflects the packages known when the view was last built.
		installedPackageNames = appsHelper.getPackagesNames();
		// Registered with the view and released in onDestroyView, which keeps the pair matched to
		// the view lifetime.
		getActivity().registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.update_local_apps_list"));
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(appsUpdatedReceiver);
	}

	private void initView(View view) {
		pnlBottomBar = (RelativeLayout) view.findViewById(R.id.pnlBottomBar);
		lblAppName = (TextView) view.findViewById(R.id.lblDownloadingApp);
		gridView = (GridView) view.findViewById(R.id.grdApps);
	}
	
	public void initAdapter(){
		appAdapter = new ApplicationWorldAdapter(getActivity(),
				availableApps);
		gridView.setAdapter(appAdapter);
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnItemLongClickListener(onItemLongClickListener);
		gridView.setVerticalScrollBarEnabled(false);
	}

	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				serviceCommunicator,
				new IntentFilter(DownloadService.ACTION_SERVICE_COMMUNICATOR));
		// BIND_AUTO_CREATE starts the service if it is not running. initAdapter runs from
		// onServiceConnected, not here.
		getActivity().bindService(
				new Intent(getActivity(), DownloadService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				serviceCommunicator);
		// Unbinding here matches the bind in onResume, so each resume produces one new connection
		// and a new adapter.
		getActivity().unbindService(serviceConnection);
	}

	private BroadcastReceiver serviceCommunicator = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The message value selects the event, and that same value is also the extra key
			// holding the app name.
			String intentMessage = intent.getStringExtra(DownloadService.MESSAGE);
			if (intentMessage.equals(DownloadService.MESSAGE_TRANSFER_START)) {
				pnlBottomBar.setVisibility(View.VISIBLE);
				String app_name = intent.getStringExtra(DownloadService.MESSAGE_TRANSFER_START);
				lblAppName.setText("Transferring " + app_name);
			} else if (intentMessage.equals(DownloadService.MESSAGE_TRANSFER_COMPLETE)) {
				// A completion can arrive after the receiver is registered but before the service
				// binds and builds the adapter. It is ignored then.
				if (appAdapter == null) {
					return;
				}
				String appName = intent.getStringExtra(DownloadService.MESSAGE_TRANSFER_COMPLETE);
				for (ApplicationData appData : availableApps) {
					// Apps are matched by display name, ignoring case. Every match loses its
					// selection mark, so apps sharing a name are all cleared.
					if (appData.getName().equalsIgnoreCase(appName)){
						appAdapter.removeSelectedItem(appData);
						appAdapter.notifyDataSetChanged();
					} 
				}
				// The bottom bar stays visible while other transfers remain queued in the service.
				if (downloadservice.getTranferQueueSize() == 0) {
					pnlBottomBar.setVisibility(View.GONE);
				}
			}
			else if(intentMessage.equals(DownloadService.MESSAGE_FILE_CORRUPT)){
				String app_name = intent.getStringExtra(DownloadService.MESSAGE_FILE_CORRUPT);
				for (ApplicationData appData : availableApps) {
					if (appData.getName().equalsIgnoreCase(app_name)) {
						appAdapter.removeSelectedItem(appData);
					}
				}
				// After the matching marks are cleared, an alert naming the corrupt app is shown
				// with a single OK button.
				appAdapter.notifyDataSetChanged();
				AlertDialogFragment corruptDialog = new AlertDialogFragment.AlertFragmentBuilder()
				.setIconId(R.drawable.alert_icon)
				.setTitleId(R.string.alert)
				.setMessageString(getString(R.string.corrupt_error,app_name))
				.setNeutralLabelId(R.string.OK).build();
				corruptDialog.show(
						getFragmentManager(),
						"CorruptDialog");
			}
		}
	};
	
	public void showDetailedDialog(final ApplicationData data) {

		// selectedItem was just set by the click listener to this same app, so this blocks
		// reopening an app whose transfer is pending.
		if (appAdapter.getSelectedItems() != null && appAdapter.getSelectedItems().contains(selectedItem)) {
			Toast.makeText(getActivity(), "Installation in progress",
					Toast.LENGTH_LONG).show();
		} else {
			final Context context = getActivity();
			// The provider query runs on a worker thread so it does not block the UI thread. Only
			// the dialog work is posted back.
			Thread queryThread = new Thread(){
				public void run() {
					super.run();
					final Cursor cursor = context
							.getContentResolver()
							.query(ProviderContracts.Application.CONTENT_URI,
									ProviderContracts.Application.ALL_COLUMNS,
									"app_package = ?",
									new String[] { data.getApkid() }, null);
					if (cursor != null) {
						cursor.moveToFirst();
					}
							// Only exactly one row for the package opens the dialog. Zero rows,
							// duplicate rows or a detached fragment just close the cursor.
							if (cursor != null && cursor.getCount() == 1 && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
										// A new dialog is created only when none is showing, so
										// quick repeated clicks do not stack dialogs.
										if (detailDialogFragment == null || (detailDialogFragment != null && !detailDialogFragment.isAdded())) {
											detailDialogFragment = new ApplicationDetailDialogFragment();
											// Label choice: an installed app with an update gets
											// Update plus a neutral Uninstall, an installed app
											// without one gets Uninstall, and an app that is not
											// installed gets Install. The stored timestamp is
											// parsed as epoch milliseconds and formatted with the
											// pattern above.
											detailDialogFragment.show(
													cursor.getString(cursor
															.getColumnIndex("app_name")),
													(installedPackageNames
															.contains(data
																	.getApkid())) ? data
															.isUpdateAvailable() ? getString(R.string.update)
															: getString(R.string.uninstall)
															: getString(R.string.install),
													getString(R.string.cancle),
													data.isUpdateAvailable() ? getString(R.string.uninstall)
															: null,
													cursor.getString(cursor
															.getColumnIndex("app_apps_desc")),
													simpleDateFormat
															.format(new Date(
																	Long.parseLong(cursor
																			.getString(cursor
																					.getColumnIndex("app_time_stamp"))))),
													cursor.getString(cursor
															.getColumnIndex("app_store_package_name")),
															getAppIcon(data.getPath()),
													onDialogClickListener,
													getActivity()
															.getSupportFragmentManager());
										}
										// Closed after its values have been read, whether or not a
										// dialog was shown.
										cursor.close();
									}
								});
							} else if (cursor != null) {
								cursor.close();
							}
						}
			};
			queryThread.start();
		}
	}
	
	/**
	 * Reads package info straight from the archive file and returns null when the path cannot be
	 * parsed as a package.
	 */
	public Drawable getAppIcon(String filePath) {
        Drawable icon = null;
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
                // Pointing both source paths at the archive lets loadIcon read the icon from a
                // package that is not installed.
                packageInfo.applicationInfo.sourceDir = filePath;
                packageInfo.applicationInfo.publicSourceDir = filePath;
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
        }
        return icon;
 }
}
