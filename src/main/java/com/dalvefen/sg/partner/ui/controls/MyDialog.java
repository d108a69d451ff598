package com.dalvefen.sg.partner.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.dalvefen.sg.partner.R;

/**
 * Dialog that shows the caller's view above a confirm and a cancel button. With a password
 * visibility listener it also shows a "show password" box.
 */
public class MyDialog extends Dialog implements View.OnClickListener {

	private final OnCustomDialogListener customDialogListener;
	private final OnPasswordVisibilityListener passwordVisibilityListener;
	private final ViewGroup dialogView;
	private final CheckBox passwordVisibility;

	public MyDialog(Context context, OnCustomDialogListener customDialogListener) {
		this(context, customDialogListener, null);
	}

	public MyDialog(Context context, OnCustomDialogListener customDialogListener,
			OnPasswordVisibilityListener passwordVisibilityListener) {
		super(context);
		this.customDialogListener = customDialogListener;
		this.passwordVisibilityListener = passwordVisibilityListener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_mydialog);
		dialogView = (ViewGroup) findViewById(R.id.ll_dialogview);
		passwordVisibility = (CheckBox) findViewById(R.id.img_wifipassword_visibility);
		findViewById(R.id.txt_confirm).setOnClickListener(this);
		findViewById(R.id.txt_cancle).setOnClickListener(this);
		if (passwordVisibilityListener == null) {
			findViewById(R.id.ll_wifipassword_visibility).setVisibility(View.GONE);
		} else {
			passwordVisibility.setOnClickListener(this);
		}
		// Back and a touch outside count as cancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MyDialog.this.customDialogListener.Cancle();
			}
		});
	}

	/**
	 * Puts the view above the buttons, in place of any earlier one.
	 */
	public void setDialogView(View view) {
		dialogView.removeAllViews();
		dialogView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setDialogView(int layoutResId) {
		setDialogView(getLayoutInflater().inflate(layoutResId, dialogView, false));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_confirm) {
			dismiss();
			customDialogListener.Confirm();
		} else if (v.getId() == R.id.txt_cancle) {
			dismiss();
			customDialogListener.Cancle();
		} else {
			passwordVisibility.setChecked(passwordVisibilityListener.updateCheckBox());
		}
	}

	/**
	 * What the buttons do. Cancel only closes the dialog unless Cancle is overridden.
	 */
	public abstract static class OnCustomDialogListener {
		public abstract void Confirm();

		public void Cancle() {
		}
	}

	public interface OnPasswordVisibilityListener {
		/**
		 * Switches the password between shown and hidden; returns true when it is now shown.
		 */
		boolean updateCheckBox();
	}
}
