/*
 * Builds an AlertDialog for a support-library DialogFragment from fields that a fluent builder
 * fills in. Callers chain setters on an AlertFragmentBuilder, which write straight into one
 * fragment's fields, then call build() to get that fragment and show it. When the framework asks
 * for the dialog, onCreateDialog turns each set field into the matching AlertDialog.Builder call.
 * For the title, the message and each button, a nonzero resource id wins over the string form, and
 * subclasses can add to the builder through onBuild.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Zero means no resource id was given; each id field is tested against zero to choose it over
     * the String field beside it.
     */
    protected int mIconId = 0;
    protected int mTitleId = 0;
    protected String mTitle;
    protected int mMessageId = 0;
    protected String mMessage;
    protected int mPositiveLabelId = 0;
    protected String mPositiveLabel;
    protected int mNegativeLabelId = 0;
    protected String mNegativeLabel;
    protected int mNeutralLabelId = 0;
    protected String mNeutralLabel;
    /**
     * One listener serves all three buttons; it tells them apart through the which argument the
     * platform passes (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
     */
    protected DialogInterface.OnClickListener mClickListener;
    protected DialogInterface.OnKeyListener mOnKeyListener;

    /**
     * Final so subclasses cannot bypass the standard fields; they customize through onBuild
     * instead.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(getActivity());

        if (mIconId != 0) {
            lBuilder.setIcon(mIconId);
        }
        // Example: with mTitleId set to a string resource and mTitle set to "Hi", only the
        // resource is used; with mTitleId 0 and mTitle null or empty, no title is set and a button
        // left the same way is omitted.
        if (mTitleId != 0) {
            lBuilder.setTitle(mTitleId);
        } else if (!TextUtils.isEmpty(mTitle)) {
            lBuilder.setTitle(mTitle);
        }
        if (mMessageId != 0) {
            lBuilder.setMessage(mMessageId);
        } else if (!TextUtils.isEmpty(mMessage)) {
            lBuilder.setMessage(mMessage);
        }
        if (mPositiveLabelId != 0) {
            lBuilder.setPositiveButton(mPositiveLabelId, mClickListener);
        } else if (!TextUtils.isEmpty(mPositiveLabel)) {
            lBuilder.setPositiveButton(mPositiveLabel, mClickListener);
        }
        if (mNegativeLabelId != 0) {
            lBuilder.setNegativeButton(mNegativeLabelId, mClickListener);
        } else if (!TextUtils.isEmpty(mNegativeLabel)) {
            lBuilder.setNegativeButton(mNegativeLabel, mClickListener);
        }
        if (mNeutralLabelId != 0) {
            lBuilder.setNeutralButton(mNeutralLabelId, mClickListener);
        } else if (!TextUtils.isEmpty(mNeutralLabel)) {
            lBuilder.setNeutralButton(mNeutralLabel, mClickListener);
        }
        if (mOnKeyListener != null) {
            lBuilder.setOnKeyListener(mOnKeyListener);
        }
        // Runs after every standard field has been applied and before create(), so a subclass can
        // override any of them or add a custom view.
        onBuild(lBuilder);

        return lBuilder.create();
    }

    protected void onBuild(AlertDialog.Builder pBuilder) {

    }

    /**
     * T is the concrete builder type, so setters return it and chaining keeps subclass methods; K
     * is the fragment type being filled.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, K>, K extends AlertDialogFragment> {
        /**
         * Created once, when the builder is constructed, by calling the subclass's getBase from a
         * field initializer; getBase therefore must not rely on the subclass's own fields, which
         * are not yet assigned then.
         */
        protected K base = getBase();

        protected abstract T getThis();

        protected abstract K getBase();

        public T setIconId(int pIconId) {
            base.mIconId = pIconId;
            return getThis();
        }

        public T setMessageId(int pMessageId) {
            base.mMessageId = pMessageId;
            return getThis();
        }

        public T setMessageString(String pMessageString) {
            base.mMessage = pMessageString;
            return getThis();
        }

        public T setPositiveLabelId(int pPositiveLabelId) {
            base.mPositiveLabelId = pPositiveLabelId;
            return getThis();
        }

        public T setPositiveLabelString(String pLabel) {
            base.mPositiveLabel = pLabel;
            return getThis();
        }

        public T setNegativeLabelId(int pNegativeLabelId) {
            base.mNegativeLabelId = pNegativeLabelId;
            return getThis();
        }

        public T setNegativeLabelString(String pLabel) {
            base.mNegativeLabel = pLabel;
            return getThis();
        }

        public T setTitleId(int pTitleId) {
            base.mTitleId = pTitleId;
            return getThis();
        }

        public T setTitleString(String pTitleString) {
            base.mTitle = pTitleString;
            return getThis();
        }

        public T setNeutralLabelId(int mNeutralLabelId) {
            base.mNeutralLabelId = mNeutralLabelId;
            return getThis();
        }

        public T setNeutralLabelString(String mNeutralLabelString) {
            base.mNeutralLabel = mNeutralLabelString;
            return getThis();
        }

        public T setOnClickListener(DialogInterface.OnClickListener pClickListener) {
            base.mClickListener = pClickListener;
            return getThis();
        }

        public T setOnKeyListener(DialogInterface.OnKeyListener pOnKeyListener) {
            base.mOnKeyListener = pOnKeyListener;
            return getThis();
        }

        /**
         * Returns the same fragment instance on every call, so setter calls made after build still
         * change it.
         */
        public K build() {
            return base;
        }
    }

    public static class AlertFragmentBuilder extends BaseBuilder<AlertFragmentBuilder, AlertDialogFragment> {

        @Override
        public AlertFragmentBuilder getThis() {
            return this;
        }

        @Override
        public AlertDialogFragment getBase() {
            return new AlertDialogFragment();
        }

        @Override
        public AlertDialogFragment build() {
            return base;
        }
    }
}
