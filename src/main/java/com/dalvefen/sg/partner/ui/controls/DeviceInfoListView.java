/*
 * Lists smart-glass devices in a pull-to-refresh list, where a pull clears the list and adapter
 * and then asks the HTTP service for the device list. The handler returned by getMessageHandler
 * stores a successful result, or on failure shows the error and reads the devices saved in the
 * local database. In both cases initData toggles the host activity's tip layout and ends the
 * refresh. Taps and paging do nothing.
 */
package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.ui.DeviceInfoListActivity;
import com.dalvefen.sg.partner.ui.adapters.DeviceListAdapter;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.partner.utils.DrabenorHandler;

import java.util.ArrayList;

public class DeviceInfoListView extends PullToRefreshListView implements
		AdapterView.OnItemClickListener {

	private ArrayList<SmartGlass> list_device = new ArrayList<SmartGlass>();

	protected HttpService mService = HttpService.getHttpService();

	private DeviceListAdapter mAdapter;

	public DeviceInfoListView(Context context) {
		this(context, null);
	}

	public DeviceInfoListView(Context context, AttributeSet attrs) {

		super(context, attrs);
		mAdapter = new DeviceListAdapter(context);
		setDividerHeight(3);
		setCacheColorHint(0);
		setAdapter(mAdapter);
		setOnScrollListener(this);
		setOnItemClickListener(this);
		setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				onClear();
				onReload();
			}
		});
		setIdleState();
	}

	@Override
	public void onReload() {
		// Sent with the inherited mHandler; setIdleState runs right away while the reply is still
		// pending.
		mService.getDeviceList(new WebResponse(mHandler));
		setIdleState();
	}

	@Override
	protected void onLoadNextPage() {
	}

	@Override
	public void onClear() {
		list_device.clear();
		mAdapter.clear();
		setIdleState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * 重置所有状态,让组件回到默认状态
	 */
	private void resetAllState() {
		setIdleState();
		onRefreshComplete();
	}

	@Override
	protected DrabenorHandler getMessageHandler() {
		return (new DrabenorHandler(mContext) {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// device list fetched successfully
				case 266338338:

					// Replaces the field with the list object carried by the message rather than
					// adding to it.
					list_device = (ArrayList<SmartGlass>) msg.obj;

					initData();

					break;

				// fetching the device list failed
				case 266338339:
					Toast.makeText(mContext, msg.obj.toString(),
							Toast.LENGTH_LONG).show();

					// 从数据库拿数据
					DataBaseUtil dbUtil = new DataBaseUtil();
					list_device = dbUtil.getDevices(null, null);

					initData();

					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}

			private void initData() {

				// The cast requires the view to be hosted by DeviceInfoListActivity. An empty
				// result only shows the tip and leaves the adapter untouched, which after a pull
				// is already empty because onClear cleared it.
				if (list_device.size() == 0) {
					((DeviceInfoListActivity) mContext).setTipLayoutVisibility(true);
				} else {

					((DeviceInfoListActivity) mContext)
							.setTipLayoutVisibility(false);

					mAdapter.notificateChange(list_device);
				}
				resetAllState();
			}

		});
	}
}
