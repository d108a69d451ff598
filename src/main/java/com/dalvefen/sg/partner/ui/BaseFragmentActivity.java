/*
 * Base activity for the app screens. In onCreate it enables the title progress spinner and
 * registers two receivers: a global one for "app lost focus" and a local one for spinner on/off
 * requests. Every resume creates the SMS content observer if needed and starts SMSService. Each
 * onStart/onStop pair binds and unbinds the SDK, and the only callback passed to the optional
 * listener is onConnected. A lost-focus broadcast finishes the activity when its type matches the
 * app named, or when it is a TouchPadActivity. resetMember wipes the stored preferences, member
 * and contacts and finishes all activities.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.drabenor.sg.partner.http.HttpService;
import com.drabenor.sg.partner.syncsms.SMSService;
import com.dalvefen.sg.common.SGAwareApps;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.appworld.ApplicationWorldActivity;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.partner.utils.MyGlassSMSReceiver;
import com.dalvefen.sg.partner.utils.SystemInfoUtil;
import com.dalvefen.sg.partner.utils.WorkflowManager;

public class BaseFragmentActivity extends FragmentActivity {
	private ServiceConnectionListener serviceConnectionListener;

	protected SGPartnerSDK.BindServiceConnection mInstance;

	/**
	 * Obtained from HttpService.getHttpService when each instance is created, before onCreate
	 * runs.
	 */
	protected HttpService mService = HttpService.getHttpService();
	public String tag = "myGlass";
	public Context mContext;
	public DrabenorHandler mHandler;
	/**
	 * Static, so every instance shares it. Here it is assigned only in resetMember.
	 */
	public static SharedPreferences spre;
	private MyGlassSMSReceiver mObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content view is set, so subclasses have to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(Boolean.TRUE);
		SystemInfoUtil.initSystemInfo(getApplicationContext());

		// A global receiver registered with registerReceiver, not with LocalBroadcastManager, so
		// it hears this action from other senders too. It stays registered until onDestroy.
		registerReceiver(sgAppsFocusReceiver, new IntentFilter("com.dalvefen.sg.device.app.lost_focus"));
		LocalBroadcastManager.getInstance(this).registerReceiver(sgRequestProgressReceiver, new IntentFilter("activity_progress"));
		// Only builds a handler if none exists yet; subclasses can supply their own through
		// getDrabenorHandler.
		if (mHandler == null) {
			mHandler = getDrabenorHandler();
		}

		mContext = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed so that onDestroy still goes on to remove
		// the observer. If the first call throws, the second is skipped.
		try {
			unregisterReceiver(sgAppsFocusReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(sgRequestProgressReceiver);
		} catch (Exception e) {
		}
		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
			// Cleared so that a later onResume on this instance would register a new observer.
			mObserver = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mInstance = SGPartnerSDK.bindTo(this, new BindListener());
	}

	@Override
	protected void onStop() {
		super.onStop();

		SGPartnerSDK.unBind(this, mInstance);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyGlassHelper.getMyGlassHelper().initMyGlassHelper(this);
		if (mObserver == null) {
			mObserver = new MyGlassSMSReceiver(new Handler(), getContentResolver());
			getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mObserver);
		}
		// Called on every resume. If the service is already running, Android delivers another
		// onStartCommand to it and does not create a second one.
		startService(new Intent(this, SMSService.class));
	}

	public void onBackPressed(View v) {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Hook used by onCreate when mHandler is still null; subclasses may override it to return
	 * their own handler.
	 */
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	public void onHomePressed(View v) {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_HOME, null);
			// Home leaves the screen open only for MyMainActivity and ApplicationWorldActivity,
			// and only after the key was sent through a bound service.
			if (!(this instanceof MyMainActivity) && !(this instanceof ApplicationWorldActivity)) {
				finish();
			}
		}
	}

	public void onMenuPressed(View v) {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_MENU, null);
		}
	}

	public void setServiceConnectionListener(ServiceConnectionListener serviceConnectionListener) {
		this.serviceConnectionListener = serviceConnectionListener;
	}

	/**
	 * Only onConnected is relayed. Other SDK callbacks keep the base behaviour.
	 */
	private class BindListener extends SGPartnerSDK.BindServiceConnection {
		@Override
		public void onConnected(SGPartnerSDK instance) {
			if (serviceConnectionListener != null) {
				Log.i("COMMON_SDK", "serviceConnectionListener onConnected");
				serviceConnectionListener.onConnected(instance);
			}
		}
	}

	public interface ServiceConnectionListener {
		void onConnected(SGPartnerSDK instance);
	}

	private final BroadcastReceiver sgAppsFocusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String app = intent.getStringExtra("app");
			// Requires the lost-focus action and a non-empty "app" extra. Anything else is
			// ignored.
			if (intent.getAction().equals("com.dalvefen.sg.device.app.lost_focus") && !TextUtils.isEmpty(app)) {
				SGAwareApps sgAwareApp = SGAwareApps.getSGAwareApp(app);
				// Finishes only when the app that lost focus is the one this screen shows. For
				// example, CAMERA with a CameraActivity or GALLERY with a GalleryActivity. Names
				// that getSGAwareApp does not know give null and fall through to the
				// TouchPadActivity check.
				if (sgAwareApp != null && ((SGAwareApps.CAMERA == sgAwareApp && BaseFragmentActivity.this instanceof CameraActivity) || (SGAwareApps.CALENDAR == sgAwareApp && BaseFragmentActivity.this instanceof CalendarActivity) || (SGAwareApps.AUDIO_RECORDER == sgAwareApp && BaseFragmentActivity.this instanceof AudioRecordingActivity) || (SGAwareApps.CLOCK == sgAwareApp && BaseFragmentActivity.this instanceof ClockActivity) || (SGAwareApps.CONTACTS == sgAwareApp && BaseFragmentActivity.this instanceof ContactsActivity) || (SGAwareApps.GALLERY == sgAwareApp && BaseFragmentActivity.this instanceof GalleryActivity))) {
					finish();
				} else if (BaseFragmentActivity.this instanceof TouchPadActivity) {
					// A TouchPadActivity finishes for any non-empty app name that did not match a
					// pair above.
					finish();
				}
			}
		}
	};

	private final BroadcastReceiver sgRequestProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "progress" extra counts as false, which hides the spinner.
			setProgressBarIndeterminateVisibility(intent.getBooleanExtra("progress", false));
		}
	};

	/**
	 * Clears the stored preferences first, then the current member and the contact store, and
	 * finally closes every activity through WorkflowManager.
	 */
	public void resetMember() {

		spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);

		SharedPreferences.Editor editor = spre.edit();
		editor.clear();
		// commit writes the cleared preferences synchronously before the member and contacts are
		// reset.
		editor.commit();

		MyGlassHelper.getMyGlassHelper().setCurrentMember(null);
		MyGlassHelper.getDbContact().clear();
		WorkflowManager.finishAllActivity();
	}

	public String getPhoneNumber() {
		String phoneNumber = "";
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		String tel = tm.getLine1Number();

		if (tel != null && !"".equals(tel)) {
			// Drops a leading "+86", so a 14-character number yields its last 11 characters; other
			// numbers stay whole. A null or empty number gives "".
			phoneNumber = tel.startsWith("+86") ? tel.substring(3, tel.length()) : tel;
		}
		return phoneNumber;
	}

	/**
	 * toggleSoftInput flips the keyboard state, so calling it while the keyboard is hidden can
	 * show it.
	 */
	public static final void hideVirtualKeyPad(Context context) {
		((InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE))).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Hides the keyboard tied to the view's window token, so the view should be attached to a
	 * window.
	 */
	public final void hideVirtualKeyPad(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}
}
