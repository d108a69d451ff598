/*
 * Shows details of one application in a dialog with a custom layout: name, date, a scrollable
 * description, the app's icon, and a second icon taken from the installed package named
 * storePackageName, which launches that package when tapped. Callers use show(), which stores
 * every value in fields before handing the fragment to the FragmentManager. onCreateDialog later
 * reads those fields to build the view and up to three buttons that share one click listener.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

public class ApplicationDetailDialogFragment extends DialogFragment {
    private String mAppName;
    private String mDate;
    private String mPositiveLabel;
    private String mNegativeLabel;
    private String mNeutralLabel;
    private DialogInterface.OnClickListener mClickListener;
    private String desc;
    private Drawable appIcon;
    private String storePackageName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(getActivity());
        // Each button is added only when its label is non-empty, so passing null or "" for a label
        // leaves that button out.
        if (!TextUtils.isEmpty(mPositiveLabel)) {
            lBuilder.setPositiveButton(mPositiveLabel, mClickListener);
        }
        if (!TextUtils.isEmpty(mNegativeLabel)) {
            lBuilder.setNegativeButton(mNegativeLabel, mClickListener);
        }
        if (!TextUtils.isEmpty(mNeutralLabel)) {
            lBuilder.setNeutralButton(mNeutralLabel, mClickListener);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_app, null);
        TextView lblDetails = (TextView) v.findViewById(R.id.lblAppDetails);
        lblDetails.setText(desc);
        // Lets the description scroll inside its TextView when it is longer than the space the
        // layout gives it.
        lblDetails.setMovementMethod(new ScrollingMovementMethod());
        TextView lblAppName = (TextView) v.findViewById(R.id.lblAppName);
        lblAppName.setText(mAppName);
        TextView lblAppDate = (TextView) v.findViewById(R.id.lblDate);
        lblAppDate.setText(mDate);
        lBuilder.setView(v);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgAppIcon);
        imgIcon.setImageDrawable(appIcon);
        ImageView imgStoreIcon = (ImageView) v.findViewById(R.id.imgStoreIcon);
        Drawable storeIcon = null;

        try {
            PackageManager pm = v.getContext().getApplicationContext().getPackageManager();
            // If the package is not installed, getApplicationInfo throws NameNotFoundException,
            // storeIcon stays null and the image view is left empty.
            ApplicationInfo appInfo = pm.getApplicationInfo(storePackageName, 0);
            if (appInfo != null) {
                storeIcon = appInfo.loadIcon(pm);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        imgStoreIcon.setImageDrawable(storeIcon);
        imgStoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launchable activity, in which case the tap does nothing.
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(storePackageName);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return lBuilder.create();
    }

    /**
     * Fields must be assigned before super.show, because the dialog is built from them after the
     * fragment is attached; the fragment is added under the tag "AlertDialog".
     */
    public void show(String appname, String bLabel, String bLabel2, String bLabel3, String desc, String date, String storePackageName, Drawable appIcon, DialogInterface.OnClickListener listener, FragmentManager pFragmentManager) {
        mAppName = appname;
        mDate = date;
        mPositiveLabel = bLabel;
        mNegativeLabel = bLabel2;
        mNeutralLabel = bLabel3;
        this.desc = desc;
        this.appIcon = appIcon;
        this.mClickListener = listener;
        this.storePackageName = storePackageName;
        super.show(pFragmentManager, "AlertDialog");
    }

    public String getPositiveLabel() {
        return mPositiveLabel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // reqd. for keyboard to appear initially
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
