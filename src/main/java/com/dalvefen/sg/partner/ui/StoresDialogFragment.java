/*
 * Shows a dialog listing app stores given by package name, one row per installed store with its
 * icon above its label. Tapping a row launches that package. The names are appended by show()
 * before the dialog is created and are saved to, and restored from, the instance state bundle. A
 * package that is not installed throws NameNotFoundException, which is caught, so no row is added
 * for it.
 */
package com.dalvefen.sg.partner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

import java.util.ArrayList;

public class StoresDialogFragment extends DialogFragment {
    /**
     * Row order follows this list. It is filled only by show() or by restoring saved state.
     */
    ArrayList<String> storePacakgeNames = new ArrayList<String>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_app_store_));

        // After recreation the field starts empty, so the list is taken back from the bundle when
        // one was saved.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("storePacakgeNames");
            if (saved != null) {
                storePacakgeNames = saved;
            }
        }

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_storedialog, null);

        ViewGroup pnl = (ViewGroup) view.findViewById(R.id.pnlRoot);

        // Each package name yields either one clickable row or nothing.
        for (int i = 0; i < storePacakgeNames.size(); i++) {

            TextView textView = new TextView(getActivity());
            textView.setPadding(25, 25, 25, 25);
            textView.setCompoundDrawablePadding(10);
            textView.setGravity(Gravity.CENTER);
            try {
                PackageManager pm = view.getContext().getApplicationContext()
                        .getPackageManager();
                ApplicationInfo ai;

                // Throws NameNotFoundException for a package that is not installed. The catch
                // below then skips pnl.addView, leaving that row out.
                ai = pm.getApplicationInfo(storePacakgeNames.get(i), 0);
                if (ai != null) {

                    Drawable icon = ai.loadIcon(pm);
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                }
                textView.setText(ai.loadLabel(pm));

                // The package name travels in the view tag so the click listener can read it back
                // from the clicked view.
                textView.setTag(storePacakgeNames.get(i));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = getActivity().getPackageManager()
                                    .getLaunchIntentForPackage(v.getTag().toString());
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });

                pnl.addView(textView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("storePacakgeNames", storePacakgeNames);
    }

    public void show(ArrayList<String> storePacakgeNames, FragmentManager fm) {
        // addAll appends rather than replaces. Calling show twice on one instance with ["a"] gives
        // a list of ["a","a"] and two identical rows.
        this.storePacakgeNames.addAll(storePacakgeNames);

        super.show(fm, "AlertDialog");
    }
}
