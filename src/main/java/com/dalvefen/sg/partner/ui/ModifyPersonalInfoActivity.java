/*
 * Shows the current member's profile and lets the user edit user name, real name, sex and birthday
 * in place, then submit the whole Member to the server. onCreate takes the member from
 * MyGlassHelper, binds the views and fills them; each click handler writes straight into that
 * shared Member object as well as its TextView. The confirm menu item sends the edited Member
 * through mService, and the handler returned by getDrabenorHandler receives the reply, stores the
 * returned Member as current and closes the screen.
 */
package com.dalvefen.sg.partner.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.DownloaderImpl;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.models.Member;

import java.util.Calendar;

public class ModifyPersonalInfoActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	DownloaderImpl downloader;
	Member member;
	// 修改会员名称、真实姓名
	private ImageView img_member_head;
	private RelativeLayout layout_name, layout_realname, layout_sex, layout_age,layout_yearandmonth;
	private TextView txt_member_name, txt_member_realname, txt_member_sex,
			txt_member_age,txt_member_brithday;
	private EditText edit_name;

	private int age = 0;
	private static int sex = 1;
	private static int sex_unknown = 0, sex_male = 1, sex_female = 2;
	private LayoutInflater mLayoutInflater;    
	private static final int RESULT_LOAD_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_member_detail_modify);

		// The downloader must exist before setMemberInfo, which uses it to load the head picture.
		downloader = HttpService.getHttpService().getDownloader(this);
		mLayoutInflater = getLayoutInflater();
		member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		initView();
		// initView must run first so every TextView written here is already bound.
		setMemberInfo();
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	// 添加menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_confirm_modify, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_confirm_modify:
			// Both names are required; an empty one blocks the upload and only shows an alert.
			if (member.getRealName().equals("")|| member.getUserName().equals("")){  
				this.showMsg(getString(R.string.alert_unempty_realname));
			} else{  	
				// The reply comes back as messages to mHandler, handled in getDrabenorHandler.
				mService.putMemberInfo(new WebResponse(mHandler), member);
			}  
			break;
		default:
			// Unknown items return false only when the base class also declines them.
			if (!super.onOptionsItemSelected(item)) {
				ret = false;
				break;
			}
		}
		return ret;
	}	

	public void initView() {
		img_member_head = (ImageView) findViewById(R.id.img_member_head);
		layout_name = (RelativeLayout) findViewById(R.id.layout_name);
		layout_realname = (RelativeLayout) findViewById(R.id.layout_realname);
		layout_sex = (RelativeLayout) findViewById(R.id.layout_sex);
		layout_age = (RelativeLayout) findViewById(R.id.layout_age);
		layout_yearandmonth = (RelativeLayout) findViewById(R.id.layout_yearandmonth);
		img_member_head.setOnClickListener(this);
		layout_name.setOnClickListener(this);
		layout_realname.setOnClickListener(this);
		layout_sex.setOnClickListener(this);
		layout_age.setOnClickListener(this);
		layout_yearandmonth.setOnClickListener(this);

		txt_member_name = (TextView) findViewById(R.id.txt_member_name);
		txt_member_realname = (TextView) findViewById(R.id.txt_member_realname);
		txt_member_sex = (TextView) findViewById(R.id.txt_member_sex);
		txt_member_age = (TextView) findViewById(R.id.txt_member_age);
		txt_member_brithday = (TextView) findViewById(R.id.txt_member_brithday);
		// Seeds the age counter from the layout's initial text; Integer.parseInt throws if that
		// text is not a whole number.
		age = Integer.parseInt(txt_member_age.getText().toString());
	}

	public void setMemberInfo() {

		// Fields are filled only when a birthday is present; otherwise the layout defaults stay.
		if (member.getBirthday() != null) {

			// Online members load the head picture over the network, others from the SD card
			// cache.
			if (member.isOnLine())
				downloader.downloadBitmap(member.getHeadPicture(),
						img_member_head);
			else
				downloader.downloadFromSDCardCache(member.getHeadPicture(), "",
						img_member_head);
			txt_member_name.setText(member.getUserName());
			txt_member_realname.setText(member.getRealName());

			txt_member_sex.setText(getSex(member.getSex()));
			txt_member_age
					.setText(MyGlassHelper.getAge(member.getBirthday()));
			txt_member_brithday.setText(member.getBirthday());
		}
	}

	/**
	 * Maps stored codes "0", "1" and "2" to their labels; any other code gives an empty label.
	 */
	private String getSex(String sexStr) {
		String sexString = "";
		if (sexStr.equals("0")) {
			sexString = "保密";
		} else if (sexStr.equals("1")) {
			sexString = "男";
		} else if (sexStr.equals("2")) {
			sexString = "女";
		}
		// Also seeds the static sex value so the sex toggle starts from the member's stored code.
		sex = Integer.parseInt(sexStr);  
		return sexString;
	}

 
	@Override
	public void onClick(View v) {
		View view;
		switch (v.getId()) {
		case R.id.img_member_head:       
		
			Toast.makeText(ModifyPersonalInfoActivity.this, "请到www.member-portal.example中修改", Toast.LENGTH_LONG).show();
			break;
		case R.id.layout_name:
			view = mLayoutInflater.inflate(R.layout.pop_name, null);
			edit_name = (EditText) view.findViewById(R.id.edit_name);
			// Confirm reads the edit_name field when pressed, so it sees the EditText of the
			// dialog inflated most recently.
			MyDialog dialog = new MyDialog(mContext, 
					new MyDialog.OnCustomDialogListener() {
						@Override
						public void Confirm() {
							txt_member_name.setText(edit_name.getText()
									.toString());
							// The label shows the raw input but the member keeps the trimmed text,
							// so a name of only spaces is stored as "" and later fails the confirm
							// check.
							member.setUserName(edit_name.getText()
									.toString().trim());
						}  
					});
			dialog.setDialogView(view);
			dialog.show();
			
			break;
		case R.id.layout_realname:

			// Reuses the name popup with its label and hint changed for the real name.
			view = mLayoutInflater.inflate(R.layout.pop_name, null);
			TextView txt_name = (TextView)view.findViewById(R.id.txt_name);
			txt_name.setText("真实姓名：");
			edit_name = (EditText) view.findViewById(R.id.edit_name);
			edit_name.setHint("请输入姓名");
			MyDialog dialog1 = new MyDialog(mContext, 
					new MyDialog.OnCustomDialogListener() {
						@Override
						public void Confirm() {
							txt_member_realname.setText(edit_name.getText()
									.toString());
							member.setRealName(edit_name.getText()
									.toString().trim());
						}  
					});
			dialog1.setDialogView(view);
			dialog1.show();			
			break;
		case R.id.layout_sex: 
			// Cycles male, female, unknown: 1 becomes 2 (female), 2 becomes 3 % 3 = 0 (unknown), 0
			// becomes 1 (male).
			sex = sex + 1;
			int sexTemp = sex % 3;
			if (sexTemp == sex_female) {
				txt_member_sex.setText("女");
				sex = sex_female;
				member.setSex("2");
			}
			else if (sexTemp == sex_male) {
				txt_member_sex.setText("男");
				sex = sex_male;
				member.setSex("1");
			}
			else if (sexTemp == sex_unknown) {
				txt_member_sex.setText("保密");
				sex = sex_unknown;
				member.setSex("0");

			}
			break;       
		case R.id.layout_yearandmonth: 
			// Expects "yyyy-MM-dd"; for example "1990-03-05" opens the picker at 1990, month index
			// 2, day 5, since the picker counts months from zero.
			String birthdayStr = txt_member_brithday.getText().toString();
			if (birthdayStr!= null && !"".equals(birthdayStr)) {
				int []num = new int[3];
				String[] strings = birthdayStr.trim().split("-");
				for (int i = 0; i < 3; i++) {
					num[i] = Integer.parseInt(strings[i]);
				}
				DatePickerDialog dialog2 = new DatePickerDialog(this,
						dateListener, num[0], num[1]-1, num[2]);
				dialog2.show();
			}else {
				// With no birthday shown, the picker opens on today's date.
				final Calendar c = Calendar.getInstance();
				DatePickerDialog dialog2 = new DatePickerDialog(this,
						dateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				dialog2.show();
			}
			
			break;
		}
	}



	/**
	 * age_plus lowers and age_add raises the age counter by one and redisplays it; no Member field
	 * changes.
	 */
	public void viewClick(View v) {
		switch (v.getId()) {
		case R.id.age_plus:
			age--;
			txt_member_age.setText(age + "");
			break;
		case R.id.age_add:
			age++;
			txt_member_age.setText(age + "");
			break;
		}
	}
	/**
	 * Builds a zero-padded "yyyy-MM-dd" string: year 1990, month 2, day 5 gives "1990-03-05". The
	 * same string updates the label, the Member and the recomputed age.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			String month_s = (month + 1) + "";// 管理月份月份 month+1 
			if (month_s.length() < 2) {
				month_s = "0" + month_s;
			}
			String dayOfMonth_s = dayOfMonth + "";// 管理月份日期 dayOfMonth
			if (dayOfMonth_s.length() < 2) {
				dayOfMonth_s = "0" + dayOfMonth_s;
			}
			String date = year + "-" + month_s + "-" + dayOfMonth_s;

			txt_member_brithday.setText(date);
			member.setBirthday(date);
			txt_member_age .setText(MyGlassHelper.getAge(date));
		};
	};

	@Override
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// These two codes switch the action bar progress spinner on and off around the
				// request.
				case 251658240: {
					setProgressBarIndeterminateVisibility(true);
				}
					break;
				case 251658241: {
					setProgressBarIndeterminateVisibility(false);
				}
					break;
				// Success carries the saved Member in obj; it replaces the current member before
				// the screen closes.
				case 266338334: {
					member = (Member) msg.obj;
					MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
					showMsg("修改成功！");
					finish();
 
				}
					break;
				case 266338335: {
					// Failure carries a message object whose text is shown as is.
					showMsg(msg.obj.toString());
				}
					break;
				default:
					break;
				}
			}
		};
	}
}
