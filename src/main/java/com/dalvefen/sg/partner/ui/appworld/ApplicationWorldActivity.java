/*
 * Hosts the app store screen. It shows a progress fragment while AppWorldManager fetches the
 * repository list, then swaps in an ApplicationWorldFragment built from the first result and
 * pushes later results into that same fragment. The list is requested on every resume and again
 * whenever a successful local-app-list broadcast arrives. Network callbacks are moved onto the UI
 * thread before they touch fragments. A menu item offers a dialog of the installed store apps.
 */
package com.dalvefen.sg.partner.ui.appworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.networkhandlers.AppWorldManager;
import com.dalvefen.sg.partner.networkhandlers.WebServiceCallback;
import com.dalvefen.sg.partner.ui.BaseFragmentActivity;
import com.dalvefen.sg.partner.ui.ProgressFragment;
import com.dalvefen.sg.partner.ui.StoresDialogFragment;
import com.dalvefen.sg.shared.models.ApplicationData;

import java.util.ArrayList;
import java.util.List;

public class ApplicationWorldActivity extends BaseFragmentActivity {

	public static final String EXTRA_INSTALLED_APPS = "installed_apps";
	public static final int APPLICATION_WORLD_REQUEST_CODE = 7001;
	
	private AppWorldManager appWorldManager;
	
	private final BroadcastReceiver appsUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender marks success with the int extra 1. A missing extra defaults to 0 and
			// counts as failure, so no reload happens.
			boolean successful = intent.getIntExtra("app_list_success", 0) == 1;
			// Skips the reload if the manager has not been set yet. Results of the reload come
			// back through webServiceCallback like the ones from onResume.
			if (successful && appWorldManager != null) {
				appWorldManager.listRepository(ApplicationWorldActivity.this, webServiceCallback);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_app_world);

		appWorldManager = new AppWorldManager();
		showProgressFragment(getString(R.string.connecting_to_appstore));
		
		// Registered here and released in onDestroy, so the registration spans the whole activity
		// lifetime.
		registerReceiver(appsUpdatedReceiver, new IntentFilter("com.dalvefen.message.update_local_apps_list"));
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so returning to the screen
		// always refetches the repository list.
		appWorldManager.listRepository(this, webServiceCallback);
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(appsUpdatedReceiver);
	}

	/**
	 * Null until the first successful list result. Once it is set, later results go to
	 * updateAdapter instead of creating and showing a new fragment.
	 */
	private ApplicationWorldFragment applicationWorldFragment;
	private WebServiceCallback webServiceCallback = new WebServiceCallback() {

		@Override
		public void onFailure(long requestId, String errorMessage) {
			// Callbacks may arrive off the UI thread, so the toast and finish are posted to it.
			// Any failure closes the whole screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ApplicationWorldActivity.this,
							getString(R.string.app_world_connection_failed),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}

		@Override
		public void onSuccess(final int requestId, String responseString,
				final ArrayList<?> list) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Ignores other request ids and any result that lands while the activity is
					// finishing, so no fragment transaction is attempted on a closing activity.
					if (requestId == AppWorldManager.LIST_REPOSITORY
							&& !isFinishing()) {
						if (applicationWorldFragment == null) {
							applicationWorldFragment = new ApplicationWorldFragment(
									(ArrayList<ApplicationData>) list);
							showAppWorldFragment();
						} else {
							applicationWorldFragment
									.updateAdapter((ArrayList<ApplicationData>) list);
						}
					}
				}
			});
		}

	};

	void showProgressFragment(String msg) {
		ProgressFragment progressFragment = new ProgressFragment();
		Bundle bundle = new Bundle();
		bundle.putString("message", msg);
		progressFragment.setArguments(bundle);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		transaction.replace(R.id.pnlRoot, progressFragment);
		transaction.commit();
	}

	void showAppWorldFragment() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		transaction.replace(R.id.pnlRoot, applicationWorldFragment);
		// The list can arrive after the activity state has been saved. commitAllowingStateLoss
		// avoids the exception that a plain commit throws in that case.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_world_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if(item.getItemId() == R.id.menu_store){
			launchStores();
	}
		return super.onOptionsItemSelected(item);
	}
	
	private void launchStores(){
		// A market details URI resolves to the activities of the installed store apps, and each
		// resolved activity adds its package name to the dialog list.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?"));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
		ArrayList<String> storePacakgeNames = new ArrayList<String>();
		// With no matching store app the method does nothing, so the menu item then has no visible
		// effect.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				storePacakgeNames.add(resolveInfo.activityInfo.packageName);
			}
			StoresDialogFragment dialogFragment = new StoresDialogFragment();
			dialogFragment.show(storePacakgeNames, getSupportFragmentManager());
		}
	}
}
