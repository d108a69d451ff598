/*
 * Adapts a list of AppInfo to grid cells showing each app's icon and name, looking up icons by app
 * id in a map owned by the caller. Cells are recycled through a ViewHolder kept in each view's
 * tag, and a null list is replaced by an empty one so the count starts at zero.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.common.AppInfo;
import com.dalvefen.sg.partner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsAdapter extends BaseAdapter {
    //自定义Adapter
    private LayoutInflater mInflater;
    private List<AppInfo> deviceApps;
    /**
     * Held by reference rather than copied, so icons the caller adds later appear when the grid is
     * redrawn.
     */
    private Map<String, Drawable> mIcons;

    public AppsAdapter(Context context, List<AppInfo> appList, Map<String, Drawable> icons) {
        this.mInflater = LayoutInflater.from(context);
        this.deviceApps = appList;
        if (deviceApps == null) {
            deviceApps = new ArrayList<AppInfo>();
        }
        // all the appicons are stored.
        this.mIcons = icons;
    }

    @Override
    public int getCount() {
        return deviceApps.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;//先定义一个viewHolder

        AppInfo appInfo = deviceApps.get(position);
        if (convertView == null) {
            // A new cell is inflated only when there is no recycled view; its holder is stored in
            // the tag so later calls skip the findViewById lookups.
            convertView = mInflater.inflate(R.layout.adapter_gridview, null);
            holder = new AppsAdapter.ViewHolder();
            holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (AppsAdapter.ViewHolder) convertView.getTag();
        }
        // A missing icon yields null here, which clears any image left from the app the recycled
        // view showed before.
        holder.img_icon.setImageDrawable(mIcons.get(appInfo.getAppID()));
        // An app named exactly "设置" is shown with the title "系统设置"; every other name is shown
        // unchanged.
        if (appInfo.getAppName().equals("设置")){
            holder.txt_title.setText("系统设置");
        }else {
            holder.txt_title.setText(appInfo.getAppName());
        }
        return convertView;
    }

    //更新Grid View
    public void updateGridView(List<AppInfo> appList, Map<String, Drawable> icons) {
        // Replaces the list and asks the grid to redraw its cells.
        this.deviceApps = appList;
        notifyDataSetChanged();
    }
    //ViewHolder存放控件
    public static class ViewHolder {
        public ImageView img_icon;
        public TextView txt_title;
    }
}
