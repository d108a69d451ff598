/*
 * Builds a dialog around a seek bar from values that show stores before handing the fragment to
 * the FragmentManager, so onCreateDialog, which runs later, can read them. Bar moves go straight
 * to the caller's listener; only a cancel comes back through DialogCancelListener.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog with a setting's icon beside a seek bar. Moves of the bar go to the given listener.
 */
public class SeekbarDialogFragment extends DialogFragment {
	private int mIconId;
	private int mProgress;
	private int mMax;
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;
	private DialogCancelListener mCancelListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(getActivity());
		view.setGravity(Gravity.CENTER_VERTICAL);
		// Padding is in pixels, not dp.
		view.setPadding(20, 20, 20, 20);

		ImageView icon = new ImageView(getActivity());
		icon.setImageResource(mIconId);
		view.addView(icon);

		SeekBar seekBar = new SeekBar(getActivity());
		seekBar.setMax(mMax);
		seekBar.setProgress(mProgress);
		seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		// Zero width with weight 1 lets the bar take all the room the icon leaves.
		view.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	public void show(int iconId, int progress, int max, SeekBar.OnSeekBarChangeListener seekBarChangeListener,
			FragmentManager manager, DialogCancelListener cancelListener) {
		// Stored before super.show because onCreateDialog reads them later.
		mIconId = iconId;
		mProgress = progress;
		mMax = max;
		mSeekBarChangeListener = seekBarChangeListener;
		mCancelListener = cancelListener;
		super.show(manager, "SeekbarAlertDialog");
	}

	public interface DialogCancelListener {
		public void onCancel();
	}

	/**
	 * Runs on a back press or a touch outside the dialog; a plain dismiss does not reach it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mCancelListener != null) {
			mCancelListener.onCancel();
		}
	}
}
