/*
 * Shows an alert dialog for editing a device name, with an optional label above a field capped at
 * 20 characters. EditTextDialogBuilder writes the start text and label into a new fragment, and
 * onBuild places them in the inflated view. Both strings are saved and restored across recreation.
 * Between onResume and onPause a text watcher keeps the positive button enabled only while the
 * field is not empty. Callers read the result through getDeviceName, or through
 * getDeviceNameFromInterface when they hold only the DialogInterface.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

public class EditTextDialogFragment extends AlertDialogFragment implements TextWatcher {



    private EditText    mEditText;

    private Button      positiveButton;

    private String mText;
    private String mLblText;

    private static final String STATE_TEXT = "edit_text_dialog_text";
    private static final String STATE_LABEL = "edit_text_dialog_label";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values replace the builder's values only when the fragment is being recreated.
        if (savedInstanceState != null) {
            mText = savedInstanceState.getString(STATE_TEXT);
            mLblText = savedInstanceState.getString(STATE_LABEL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TEXT, mText);
        outState.putString(STATE_LABEL, mLblText);
    }

    /**
     * Finds the field by id in the dialog itself, so it works from a click callback without the
     * fragment. The dialog must be an AlertDialog. Returns the trimmed text, or "" when the view
     * has no such field.
     */
    public static String getDeviceNameFromInterface(DialogInterface dialog) {
        EditText mEditText = (EditText) ((AlertDialog)dialog).findViewById(R.id.etxtdevicename);
        if (mEditText != null) {
            return mEditText.getText().toString().trim();
        }
        else {
            return "";
        }
    }

    /**
     * Returns "" until onBuild has created the field.
     */
    public String getDeviceName() {

        Editable text = null;
        if (mEditText != null) {
            text = mEditText.getText();
        }
        if (text != null) {
            return text.toString().trim();
        } else {
            return "";
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for the keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_name, null);

        mEditText = (EditText) view.findViewById(R.id.etxtdevicename);
        // The filter also applies to the setText call below, so a 25-character start text is cut
        // to 20.
        mEditText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(20)
        });
        mEditText.setText(mText);

        TextView mTextView = (TextView) view.findViewById(R.id.lblText);
        // Puts the cursor after any start text so typing continues at its end.
        if (mText != null)
        {
            mEditText.setSelection(mEditText.getText().length());
        }
        // A null or empty label hides the label view.
        if (TextUtils.isEmpty(mLblText)) {
            mTextView.setVisibility(View.GONE);
        }
        else
        {
            mTextView.setText(mLblText);
        }
        builder.setView(view);

    }
    @Override
    public void onResume() {
        super.onResume();

        mEditText.addTextChangedListener(this);

        // onPause clears this reference, so afterTextChanged ignores edits made while the fragment
        // is paused.
        positiveButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        // Starts disabled when the field is empty. afterTextChanged keeps it in step after
        // that. The check uses raw length, so spaces alone enable it.
        if (mEditText.getText().length() <= 0 ){
            positiveButton.setEnabled(false);
        }
    }
    @Override
    public void onPause() {
        super.onPause();

        mEditText.removeTextChangedListener(this);

        positiveButton = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { 
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (positiveButton != null) {
            positiveButton.setEnabled(s.length() > 0);
        }
    }

    public static class EditTextDialogBuilder extends AlertDialogFragment.BaseBuilder<EditTextDialogBuilder, EditTextDialogFragment> {

        /**
         * Writes into the fragment held in base, so base must already hold it.
         */
        public EditTextDialogBuilder setTextString(String value)
        {
            base.mText = value;
            return getThis();
        }
        public EditTextDialogBuilder setLabelString(String value)
        {
            base.mLblText = value;
            return getThis();
        }
        @Override
        protected EditTextDialogBuilder getThis() {
            return this;
        }

        @Override
        protected EditTextDialogFragment getBase() {
            // Keeps the new fragment in base so the setters above fill the same instance that is
            // returned.
            EditTextDialogFragment fragment = new EditTextDialogFragment();
            base = fragment;
            return fragment;
        }
    }
}
