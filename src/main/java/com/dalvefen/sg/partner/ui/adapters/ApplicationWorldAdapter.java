package com.dalvefen.sg.partner.ui.adapters;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.shared.models.ApplicationData;

import java.util.ArrayList;
import java.util.List;

/**
 * The App World grid: each cell shows the app's icon, read from its APK, and its name, and carries
 * its ApplicationData as the view's tag. Apps queued for transfer to the glasses (the selected
 * items) are marked as in progress.
 */
public class ApplicationWorldAdapter extends ArrayAdapter<ApplicationData> {

	private final Activity activity;
	private final List<ApplicationData> selectedItems = new ArrayList<ApplicationData>();

	public ApplicationWorldAdapter(Activity activity, List<ApplicationData> apps) {
		super(activity, R.layout.row_app_gridview, apps);
		this.activity = activity;
	}

	public List<ApplicationData> getSelectedItems() {
		return selectedItems;
	}

	public void addSelectedItem(ApplicationData data) {
		selectedItems.add(data);
	}

	public void removeSelectedItem(ApplicationData data) {
		selectedItems.remove(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.row_app_gridview, parent, false);
		ApplicationData data = getItem(position);
		cell.setTag(data);
		((TextView) cell.findViewById(R.id.txtAppName)).setText(data.getName());
		ImageView icon = (ImageView) cell.findViewById(R.id.imgAppIcon);
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo packageInfo = data.getPath() == null ? null : packageManager.getPackageArchiveInfo(data.getPath(), 0);
		if (packageInfo != null) {
			// Pointing the source dirs at the file makes loadIcon read the archive.
			packageInfo.applicationInfo.sourceDir = data.getPath();
			packageInfo.applicationInfo.publicSourceDir = data.getPath();
			icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
		} else {
			icon.setImageResource(android.R.drawable.sym_def_app_icon);
		}
		cell.findViewById(R.id.imgStatus).setVisibility(selectedItems.contains(data) ? View.VISIBLE : View.GONE);
		return cell;
	}
}
