/*
 * Shows one device row with serial number, model and a binding switch, and turns a user flip of
 * the switch into a confirmed server request. setDeviceDetail fills the row and sets the switch
 * from the device's binding state. A user toggle opens a dialog, and Confirm flips the state on
 * the shared SmartGlass and sends it through HttpService. The handler's reply then either stores
 * the change or flips it back, while lastChoose and isCancle keep programmatic switch changes from
 * reopening the dialog.
 */
package com.dalvefen.sg.partner.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.DeviceInfoListActivity;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.partner.utils.DrabenorHandler;

public final class DeviceInfoItemView extends RelativeLayout implements View.OnLongClickListener {

	private View itemView;
	private TextView txt_serialno;
	private TextView txt_model;
	private Switch switchBtn;

	protected Context mContext;

	protected HttpService mService = HttpService.getHttpService();
	private DrabenorHandler mHandler;
	/**
	 * Switch position matching the last known binding state; a check event equal to it is not
	 * treated as a user change.
	 */
	private boolean lastChoose = false;
	/**
	 * Raised only around programmatic setChecked calls so the listener skips them.
	 */
	private boolean isCancle = false;
	private SmartGlass smartGlass;


	public DeviceInfoItemView(Context context) {
		this(context,null);
	}
	
	public DeviceInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		itemView = LayoutInflater.from(mContext).inflate(R.layout.device_item, this);
		itemView.setOnLongClickListener(this);
		initView();
		mHandler = getDrabenorHandler(context);
	}
	
	private void initView() {
		txt_serialno = (TextView) findViewById(R.id.txt_serialno);
		txt_model = (TextView) findViewById(R.id.txt_model);
		switchBtn = (Switch) findViewById(R.id.switch1);
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: state 0 gives lastChoose false; the user checks the switch, isChecked
				// is true and differs, so the dialog opens.
				if(!(lastChoose == isChecked) && !isCancle){     //不等于上一次的点击事件
					showDialog();
				}
			}
		});
	}
	
	public void setDeviceDetail(SmartGlass _smartGlass){
		smartGlass = _smartGlass;
		txt_serialno.setText("序列号： "+smartGlass.getSerialNo());
		txt_model.setText("型号： "+smartGlass.getModel());
		
		setBtnBindingState(smartGlass);
	}
	
	/**
	 * States other than 0 or 1 leave the switch and lastChoose unchanged, and a non-numeric state
	 * makes parseInt throw. lastChoose is set before setChecked, so the resulting check event
	 * equals it and opens no dialog.
	 */
	private void setBtnBindingState(SmartGlass smartGlass){
		
		if(Integer.parseInt(smartGlass.getBindingState())==0){     //状态未绑定
			lastChoose = false;
			switchBtn.setChecked(lastChoose);
		}else if(Integer.parseInt(smartGlass.getBindingState())==1){  //状态为已绑定
			this.lastChoose =true;
			switchBtn.setChecked(lastChoose);
		}
	}

	@SuppressLint("HandlerLeak")
	private DrabenorHandler getDrabenorHandler(Context context) {
		return new DrabenorHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 266338347:
					Toast.makeText(mContext, "解除绑定失败", Toast.LENGTH_SHORT).show();;
					break;
				case 266338346:

					Toast.makeText(mContext, "解除绑定成功", Toast.LENGTH_SHORT).show();
					DataBaseUtil dbUtil = new DataBaseUtil();
					dbUtil.deleteDevice(smartGlass);
					
					// The row must be built with a DeviceInfoListActivity context, or this cast
					// throws.
					DeviceInfoListActivity deviceList = (DeviceInfoListActivity) mContext;
					deviceList.refreshDeviceList();
					
					break;
				// The request went through: store the already-flipped state locally and move the
				// switch to match it.
				case 266338340:

					DataBaseUtil dbUtil1 = new DataBaseUtil();
					dbUtil1.updateDevice(smartGlass);
					
					isCancle = true;
					setBtnBindingState(smartGlass);
					isCancle = false;

					Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();

					break;
				// The request failed: undo the flip made in Confirm, for example 1 back to 0, and
				// reset the switch; msg.obj carries the text shown.
				case 266338341:
					
					if(Integer.parseInt(smartGlass.getBindingState())==0){     //状态未绑定
						smartGlass.setBindingState("1");
					}else if(Integer.parseInt(smartGlass.getBindingState())==1){  //状态为已绑定
						smartGlass.setBindingState("0");
					}
					isCancle = false;
					setBtnBindingState(smartGlass);
										
					Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	private void showDialog(){

		MyDialog myDialog = new MyDialog(mContext, new MyDialog.OnCustomDialogListener() {
			@Override
			public void Confirm() {

				// The state is flipped before the request is sent; the handler's failure branch
				// flips it back.
				if(Integer.parseInt(smartGlass.getBindingState())==0){     //状态未绑定
					smartGlass.setBindingState("1");
				}else if(Integer.parseInt(smartGlass.getBindingState())==1){  //状态为已绑定
					smartGlass.setBindingState("0");
				}
				mService.ModifyBindingState(new WebResponse(mHandler), smartGlass);
			}

			@Override
			public void Cancle() {
				super.Cancle();
				// Returns the switch to lastChoose with the listener muted, so cancelling does not
				// reopen the dialog.
				isCancle = true;
				DeviceInfoItemView.this.switchBtn.setChecked(lastChoose);
				isCancle = false;
			}
		});

		// The layout is chosen from the state before any flip: 0 shows the binding prompt, 1 the
		// unbinding prompt.
		if(Integer.parseInt(smartGlass.getBindingState())==0){     //状态未绑定
			myDialog.setDialogView(R.layout.layout_mydialog_onbinding);
		}else if(Integer.parseInt(smartGlass.getBindingState())==1){  //状态为已绑定
			myDialog.setDialogView(R.layout.layout_mydialog_offbinding);
		}

		myDialog.show();
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
