/*
 * Dialog fragment that asks for a whole number from 1 to 15 with a NumberPicker inside an
 * AlertDialog. The caller passes button labels, one shared click listener and a start value to
 * show, and reads getEnteredNumber to get the value the picker last held.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import com.dalvefen.sg.partner.R;

/**
 * Implementation of AlertDialog with the need to pick
 * a number. Will invoke OnClickListener like any other
 * AlertDialog
 */
public class NumberPickerDialogFragment extends DialogFragment {
	private DialogInterface.OnClickListener mClickListener;
	private String mPositiveLabel;
	private String mNegativeLabel;
	private String mNeutralLabel;
	/**
	 * Start value handed to show; onCreateDialog applies it to the picker.
	 */
	private int mValue;
	/**
	 * Tracks the picker: set from show, then from the picker after creation, then on every change.
	 */
	private int val;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!TextUtils.isEmpty(mPositiveLabel)) {
			// One listener serves all buttons, and its which argument tells which was pressed; an
			// empty or null label leaves that button out.
			builder.setPositiveButton(mPositiveLabel, mClickListener);
		}
		if (!TextUtils.isEmpty(mNegativeLabel)) {
			builder.setNegativeButton(mNegativeLabel, mClickListener);
		}
		if (!TextUtils.isEmpty(mNeutralLabel)) {
			builder.setNeutralButton(mNeutralLabel, mClickListener);
		}
		builder.setTitle(getString(R.string.number_picker_title));
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_numberpicker, null);
		
		final NumberPicker numberPicker=(NumberPicker) view.findViewById(R.id.numberPicker);
		// The maximum is set before setValue so start values up to 15 are kept as given.
		numberPicker.setMaxValue(15);
		numberPicker.setValue(mValue);
		numberPicker.setOnValueChangedListener(new OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				val = newVal;
			}
		});
		// setMinValue runs after setValue and clamps the current value into 1..15: a start value
		// of 0 shows as 1, while 20 was already capped to 15 by the maximum.
		numberPicker.setMinValue(1);
		val = numberPicker.getValue();
		builder.setView(view);
		return builder.create();
	}
	public void show(String positiveLabel, String negativeLabel, 
			String neutralLabel, DialogInterface.OnClickListener clickListener,
			int value, FragmentManager manager) {
		this.mPositiveLabel = positiveLabel;
		this.mNegativeLabel = negativeLabel;
		this.mNeutralLabel = neutralLabel;
		this.mClickListener = clickListener;
		this.mValue = value;
		// val starts at the passed value; onCreateDialog replaces it with the value the picker
		// shows, so getEnteredNumber returns that when the picker is never moved.
		val = value;
		super.show(manager, "AlertDialog");
	}
	public int getEnteredNumber(){
		return val;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requests the soft keyboard to be visible when the dialog window appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
