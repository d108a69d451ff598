package com.dalvefen.sg.partner.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.common.SGAwareApps;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.TouchPadActivity;
import com.dalvefen.sg.shared.utilities.Logger;

/**
 * Routes the two configured broadcast actions to TouchPadActivity; any other action is only
 * logged.
 */
public class OpenTouchpadReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Logger.d("SDK_KEYBOARD", "received " + action);

		// The resource string is the receiver of equals, so a broadcast with a null action falls
		// through without throwing.
		if(context.getString(R.string.broadcast_open_touchpad).equals(action))
			onOpenTouchpad(context,intent);
		else if(context.getString(R.string.broadcast_open_keyboard).equals(action))
			onOpenKeyboard(context, intent);
	}

	private void onOpenTouchpad(Context context,Intent intent){
		String eiString = intent.getStringExtra("editorInfo");
		EditorInfo ei = Communication.unserializeEditorInfo(eiString);
		// The touchpad opens only for packages SGAwareApps does not report as SG-aware; for aware
		// ones nothing starts.
		if(!SGAwareApps.isAppSGAware(ei.packageName)){
			Intent touchPad = new Intent(context, TouchPadActivity.class);
			// NEW_TASK is required because a receiver's Context is not an Activity.
			touchPad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			touchPad.putExtra("keyboardOpen",false);
			// The raw serialized extra is forwarded rather than re-serializing ei.
			touchPad.putExtra("editorInfo",intent.getStringExtra("editorInfo"));
			context.startActivity(touchPad);
		}
	}	

	/**
	 * Unlike onOpenTouchpad there is no SG-aware check, so this always starts the activity.
	 */
	private void onOpenKeyboard(Context context,Intent intent){
		Intent touchPad = new Intent(context, TouchPadActivity.class);
		touchPad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		touchPad.putExtra("keyboardOpen",true);
		touchPad.putExtra("editorInfo",intent.getStringExtra("editorInfo"));
		context.startActivity(touchPad);
	}	

}
