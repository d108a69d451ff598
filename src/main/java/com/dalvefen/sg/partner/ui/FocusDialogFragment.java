/*
 * Shows a dialog whose focus area is sized to a given width and height and sends its touches to a
 * listener supplied by the caller. show stores the icon, title, size and listener in fields before
 * calling DialogFragment.show, and onCreateDialog and onResume read those fields. So show must be
 * the entry point.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvefen.sg.partner.R;

public class FocusDialogFragment extends DialogFragment
{

	/**
	 * A zero icon or title id means none is set on the builder.
	 */
	private int mIconId;
	private int mTitleId;
	private float mScreenWidth;
	private float mScreenHeight;
	private View.OnTouchListener mOnTouchListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restored by its fragment manager after the activity is recreated, the dialog has lost its
		// sizes and touch listener, so it closes unshown; the focus setting opens it anew.
		if (mOnTouchListener == null)
		{
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (mIconId != 0)
		{
			builder.setIcon(mIconId);
		}
		if (mTitleId != 0)
		{
			builder.setTitle(mTitleId);
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_focus, null);
		RelativeLayout focusView = (RelativeLayout) view.findViewById(R.id.focusView);
		// Sizes are truncated to whole pixels for the focus area.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)mScreenWidth, (int)mScreenHeight);
		
		focusView.setLayoutParams(lp);
		focusView.setOnTouchListener(mOnTouchListener);
		
		builder.setView(view);

		return builder.create();
	}

	public void show(int iconId, int titleId, float screenWidth, float screenHeight, View.OnTouchListener onTouchListener,
			FragmentManager fragmentManager)
	{
		mIconId = iconId;
		mTitleId = titleId;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mOnTouchListener = onTouchListener;

		// The fragment manager registers the dialog under this tag.
		super.show(fragmentManager, "SeekbarAlertDialog");
	}
	
	@Override
	public void onResume() {
		// On each resume the window width is set to the stored width, and the height wraps the
		// content.
		getDialog().getWindow().setLayout((int)mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onResume();
	}

}
