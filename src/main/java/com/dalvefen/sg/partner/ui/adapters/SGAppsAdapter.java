/*
 * Lists the apps that SGAppsHelper reports for the device, showing each app's name with the same
 * default icon. Each call reads the helper's current list again, so the adapter keeps no list of
 * its own.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.SGAppsHelper;

public class SGAppsAdapter extends BaseAdapter {
    private SGAppsHelper appsHelper;


    public SGAppsAdapter(Context ctx) {
        appsHelper = SGAppsHelper.getInstance(ctx);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        return appsHelper.getDeviceApps() == null ? 0 :appsHelper.getDeviceApps().size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this and getView index the helper's list without a null check, so they
        // rely on getCount having returned a nonzero size.
        return appsHelper.getDeviceApps().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        if (view == null) {
            // Inflated with the parent for layout params but not attached; the list view adds it
            // itself.
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.row_app_info2, container, false);
            ImageView icon = (ImageView) view.findViewById(R.id.imgAppIcon);
            TextView name = (TextView) view.findViewById(R.id.txtAppName);

            // The holder stored as the view tag lets a recycled row skip the findViewById lookups.
            ViewHolder holder = new ViewHolder();
            holder.icon = icon;
            holder.name = name;
            view.setTag(holder);
        }
        AppInfo itm = appsHelper.getDeviceApps().get(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        // Set the new values to the view
        holder.icon.setImageResource(R.drawable.default_app);
        holder.name.setText(itm.getAppName());

        // Attach the app information to the view for later
        view.setTag(R.id.tag_appinfo, itm);

        return view;
    }


    private class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
