/*
 * Lists device apps received through an API callback, showing each app's installed icon or a
 * bundled fallback. onSuccess may run off the UI thread, so it posts the app list to
 * callbackHandler, which swaps in the new list and asks for a redraw. getView then resolves each
 * row's icon through getIcon. The handler binds to the looper of the thread that builds the
 * adapter, so construction needs a thread with a looper.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.common.SGAwareApps;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.requests.DeviceApplicationListResponse;
import com.dalvefen.sg.shared.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SGAppsAdapterOld extends BaseAdapter implements ApiResponseCallbacks<DeviceApplicationListResponse>{
    /**
     * Starts empty so getCount returns 0 before any response arrives.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Fallback icons keyed by app name, used when the package manager has no icon for the app's
     * ID.
     */
    private final HashMap<String, Drawable> defaultIcons;
    private final PackageManager pm;

    private static final int WHAT_NEW_DRAWABLE = 1;
    private static final int WHAT_NEW_APPS = 2;
    /**
     * Both message kinds run on this handler's thread: WHAT_NEW_DRAWABLE invalidates all rows, and
     * WHAT_NEW_APPS replaces the list and asks for a redraw.
     */
    private final Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_NEW_DRAWABLE){
                Logger.d("appsAdapter", "newDrawable");
                notifyDataSetInvalidated();
            } else if(msg.what == WHAT_NEW_APPS){
                Logger.d("appsAdapter", "OnApps");
                // The adapter stores the list it is handed without copying it.
                apps = (List) msg.obj;
                notifyDataSetChanged();
            }
        }
    };

    public SGAppsAdapterOld(Context ctx) {
        pm = ctx.getPackageManager();
        Resources res = ctx.getResources();

        // Keys are the known apps' names, so an app with any other name gets no fallback.
        defaultIcons = new HashMap<>();
        defaultIcons.put(SGAwareApps.CAMERA.info.getAppName(), res.getDrawable(R.drawable.camera_icon));
        defaultIcons.put(SGAwareApps.CLOCK.info.getAppName(), res.getDrawable(R.drawable.clock_icon));
        defaultIcons.put(SGAwareApps.GALLERY.info.getAppName(), res.getDrawable(R.drawable.gallery_icon));
        defaultIcons.put(SGAwareApps.CONTACTS.info.getAppName(), res.getDrawable(R.drawable.contacts_icon));
        defaultIcons.put(SGAwareApps.AUDIO_RECORDER.info.getAppName(), res.getDrawable(R.drawable.contacts_icon));
        defaultIcons.put(SGAwareApps.CALENDAR.info.getAppName(), res.getDrawable(R.drawable.calendar_icon));
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.row_app_info2, container, false);
            ImageView icon = (ImageView) view.findViewById(R.id.imgAppIcon);
            TextView name = (TextView) view.findViewById(R.id.txtAppName);

            ViewHolder holder = new ViewHolder();
            holder.icon = icon;
            holder.name = name;
            view.setTag(holder);
        }
        AppInfo itm = apps.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        // Set the new values to the view
        Drawable icon = getIcon(itm);
        // A null icon means neither the package manager nor the fallback map had one.
        if (icon == null) {
            holder.icon.setImageResource(R.drawable.default_app);
        } else {
            holder.icon.setImageDrawable(icon);
        }
        holder.name.setText(itm.getAppName());

        // Attach the app information to the view for later
        view.setTag(R.id.tag_appinfo, itm);

        return view;
    }

    @Override
    public void onStart() {
        Logger.d("appsAdapter", "OnStart");
    }

    @Override
    public void onSuccess(DeviceApplicationListResponse response) {
        Logger.d("appsAdapter", "OnSuccess");
        // notifyDataSetChanged must run on the UI thread, so hand the result to the handler.
        callbackHandler.obtainMessage(WHAT_NEW_APPS, response.getApps()).sendToTarget();
    }

    /**
     * A failed request is only logged; the current list stays on screen.
     */
    @Override
    public void onFailure(int errorCode) {
        Logger.d("appsAdapter", "OnFail");
    }


    /**
     * The app ID is looked up as an installed package name; if it isn't installed,
     * NameNotFoundException switches to the name-keyed fallback, which gives null for unlisted
     * names. Runs on every getView call, so the lookup and log repeat for each redraw of a row.
     */
    private Drawable getIcon(AppInfo app) {
        Logger.d("appsDrawable", "appName = "+app.getAppName() +" appId = "+app.getAppID());
        Drawable returnDrawable;
        try {
            returnDrawable = pm.getApplicationIcon(app.getAppID());
        } catch (PackageManager.NameNotFoundException e) {

            // If we didn't get a drawable from package manager then look in the predefined set
            returnDrawable = defaultIcons.get(app.getAppName());
        }

        return returnDrawable;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
