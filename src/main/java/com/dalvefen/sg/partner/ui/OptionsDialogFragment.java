/*
 * Shows a titled list of actions in an AlertDialog and passes item clicks and cancellation to the
 * callbacks given to show. A static flag shared by all instances lets only one such dialog be open
 * at a time.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Implementation of AlertDialog with lists of options to be displayed in a dialog.
 * Will invoke OnClickListener like any other AlertDialog
 */
public class OptionsDialogFragment extends DialogFragment {
	private DialogInterface.OnClickListener mItemSelectedListener;
	private CharSequence[] mActions;
	private static boolean showDialog = true;
	private DialogCancelListener mCancelListener;
	private int mTitleId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitleId);
		builder.setItems(mActions, mItemSelectedListener);

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		showDialog = true;
		super.onDismiss(dialog);
	}

	public void show(FragmentManager manager, String tag, int titleId, 
			DialogInterface.OnClickListener selectedListener, CharSequence[] actions, DialogCancelListener cancelListener) {
		// While any instance is showing, show does nothing, so a second quick tap is ignored;
		// onDismiss clears the flag for the next call.
		if (showDialog) {
			showDialog = false;
			this.mItemSelectedListener = selectedListener;
			this.mActions = actions;
			this.mTitleId = titleId;
			mCancelListener = cancelListener;
			super.show(manager, tag);
		}
	}

	public interface DialogCancelListener {
		public void onCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The cancel listener may be null; it runs only when the dialog is cancelled, not when an
		// item is picked.
		if (mCancelListener != null) {
			mCancelListener.onCancel();
		}
	}
}
