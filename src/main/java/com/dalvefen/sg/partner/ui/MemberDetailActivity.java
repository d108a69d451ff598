/*
 * Shows the signed-in member's profile and lets the user edit nickname, real name, sex and
 * birthday before the changes are sent back. On each resume the activity asks mService for fresh
 * member data; the handler built in getDrabenorHandler receives the reply and fills the views
 * through setMemberInfo, which also caches the fields in shared preferences. Edits only change the
 * member object and the views and set isModify, so the upload happens in onPause. The sex code is
 * kept in a static field so that the sex row can cycle from the last shown value.
 */
package com.dalvefen.sg.partner.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.DownloaderImpl;
import com.drabenor.sg.partner.http.HttpService;
import com.drabenor.sg.partner.http.MessageDefine;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.partner.utils.WorkflowManager;
import com.dalvefen.sg.shared.models.Member;

import java.util.Calendar;

public class MemberDetailActivity extends BaseFragmentActivity implements MessageDefine, View.OnClickListener {

	/**
	 * The view fields point at the views of this instance; sex is static and shared.
	 */
	private ImageView img_member_head;
	private TextView txt_member_name, txt_member_realname,
			txt_member_sex, txt_member_age, txt_member_brithday,
			txt_member_phone, txt_member_email;
	/**
	 * Holds the numeric sex code 0, 1 or 2 that is shown now. getSex and setMemberInfo set it, and
	 * the sex row increments it and reduces it modulo 3.
	 */
	private static int sex = 1;

	private RelativeLayout layout_name, layout_realname, layout_sex, layout_age,
			layout_yearandmonth;
	private Button btn_exit = null;

	private Member member;
	/**
	 * When true, the back key only hides the progress indicator instead of leaving the screen.
	 */
	private boolean detailVisiable;

	private DownloaderImpl downloader;
	private EditText edit_name;
	private LayoutInflater mLayoutInflater;

	private static int sex_unknown = 0;
	private static int sex_male = 1;
	private static int sex_female = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_member_detail);
		downloader = HttpService.getHttpService().getDownloader(this);
		mLayoutInflater = getLayoutInflater();
		initView();
		WorkflowManager.pushActivity(this);
	}

	private void initView() {
		img_member_head = (ImageView) findViewById(R.id.img_member_head);
		txt_member_name = (TextView) findViewById(R.id.txt_member_name);
		txt_member_realname = (TextView) findViewById(R.id.txt_member_realname);
		txt_member_sex = (TextView) findViewById(R.id.txt_member_sex);
		txt_member_age = (TextView) findViewById(R.id.txt_member_age);
		txt_member_brithday = (TextView) findViewById(R.id.txt_member_brithday);
		txt_member_phone = (TextView) findViewById(R.id.txt_member_phone);
		txt_member_email = (TextView) findViewById(R.id.txt_member_email);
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

		btn_exit = (Button) findViewById(R.id.btn_exit);

		spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		// The exit button is shown for autologin 0 (also the default when the key is absent) or 1,
		// and hidden for 2. Any other value leaves the visibility set in the layout.
		int auto = spre.getInt("autologin", 0);
		if (auto == 1 || auto == 0) {
			btn_exit.setVisibility(View.VISIBLE);
		} else if (auto == 2)
			btn_exit.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		// Member data is fetched again on every resume, and the reply is handled in
		// getDrabenorHandler.
		mService.getMemberInfo(new WebResponse(mHandler), member);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The modify-password button opens UpdatePasswordActivity. The exit button calls resetMember,
	 * closes the bound instance if there is one, and then opens LoginActivity.
	 */
	public void viewClick(View v) {
		Intent exitIntent = null;
		switch (v.getId()) {
		case R.id.btn_member_modifypwd:
			startActivity(new Intent(this, UpdatePasswordActivity.class));
			break;
		case R.id.btn_exit:
			resetMember();
			if (mInstance != null && mInstance.isBound())
				mInstance.getInstance().close();

			exitIntent = new Intent(this, LoginActivity.class);
			startActivity(exitIntent);
			break;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isModify) {
			mService.putMemberInfo(new WebResponse(mHandler), member);
		}
	}

	private boolean isModify = false;

	// 添加back按钮处理
	@Override
	public void onBackPressed() {

		if (detailVisiable) {
			MemberDetailActivity.this
					.setProgressBarIndeterminateVisibility(false);
		} else {
			super.onBackPressed();
		}
	}

	public void setMemberInfo() {
		// A null birthday skips all view updates and the preference caching. An online member's
		// head picture is downloaded, while an offline one is loaded from the SD card cache.
		if (member.getBirthday() != null) {
			if (member.isOnLine()) {
				downloader.downloadBitmap(member.getHeadPicture(),
						img_member_head);
			} else {
				downloader.downloadFromSDCardCache(member.getHeadPicture(), "",
						img_member_head);
			}
			txt_member_name.setText(member.getUserName());
			if (!member.getRealName().isEmpty()) {
				txt_member_realname.setText(member.getRealName());
			}
			String sexStr = getSex(member.getSex());
			sex = Integer.parseInt(member.getSex());
			txt_member_sex.setText(sexStr);

			txt_member_age.setText(MyGlassHelper.getAge(member.getBirthday()));
			String birthday = member.getBirthday();
			// The placeholder date "0000-00-00" is not shown, so the birthday view keeps its
			// earlier text.
			if (!"0000-00-00".equals(birthday)) {
				txt_member_brithday.setText(member.getBirthday());
			}

			txt_member_phone.setText(member.getUserPhone());
			txt_member_email.setText(member.getUserEmail());
			if (spre == null) {
				spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(
						this);
			}
			// The fetched fields are written to preferences and set as the current member, so
			// other screens read the same values.
			SharedPreferences.Editor editor = spre.edit();
			editor.putString("user_onlineurl", member.getHeadPicture());
			editor.putString("nickname", member.getUserName());
			editor.putString("realname", member.getRealName());
			editor.putString("user_sex", member.getSex());
			editor.putString("user_birthday", member.getBirthday());
			editor.putString("phone", member.getUserPhone());
			editor.putString("user_email", member.getUserEmail());
			editor.commit();
			MyGlassHelper.getMyGlassHelper().setCurrentMember(member);

		}

	}

	/**
	 * Maps the codes "0", "1" and "2" to display labels, and any other code gives an empty label.
	 * It also stores the parsed code in the static sex field. A non-numeric code makes parseInt
	 * throw NumberFormatException.
	 */
	private String getSex(String sex) {
		String sexString = "";
		if (sex.equals("0"))
			sexString = "保密";
		else if (sex.equals("1"))
			sexString = "男";
		else if (sex.equals("2"))
			sexString = "女";
		MemberDetailActivity.sex = Integer.parseInt(sex);
		return sexString;
	}

	@Override
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The first two codes toggle the progress indicator. A successful fetch marks the
				// member online and fills the views. A failed fetch shows the message and marks
				// the member offline, so setMemberInfo fills the views from the member taken in
				// onResume and loads the head picture from the cache.
				switch (msg.what) {
				case 251658240:
					MemberDetailActivity.this
							.setProgressBarIndeterminateVisibility(true);
					break;

				case 251658241:
					MemberDetailActivity.this
							.setProgressBarIndeterminateVisibility(false);
					break;

				case 266338332:
					MemberDetailActivity.this.member = (Member) msg.obj;
					MemberDetailActivity.this.member.setOnLine(true);
					setMemberInfo();
					break;

				case 266338334:
					MemberDetailActivity.this.member = (Member) msg.obj;
					MyGlassHelper.getMyGlassHelper().setCurrentMember(MemberDetailActivity.this.member);
					showMsg("修改成功！");
					finish();
					break;

				case 266338333:
					showMsg(msg.obj.toString());
					MemberDetailActivity.this.member.setOnLine(false);
					setMemberInfo();
					break;

				case 266338335:
					showMsg(msg.obj.toString());
					break;
				case 266338307:
					Toast.makeText(MemberDetailActivity.this, "获取个人信息失败",
							Toast.LENGTH_SHORT).show();
					break;
				case 266338306:
					Log.i("member", msg.obj.toString());
					break;

				default:
					break;
				}

			}
		};
	}

	@Override
	public void onClick(View v) {
		View contentView = null;
		MyDialog dialog;
		switch (v.getId()) {
		case R.id.img_member_head:
			Toast.makeText(MemberDetailActivity.this, "请到www.portal.example中修改",
					Toast.LENGTH_LONG).show();
			break;
		case R.id.layout_name:
			contentView = mLayoutInflater.inflate(R.layout.pop_name, null);
			edit_name = (EditText) contentView.findViewById(R.id.edit_name);
			dialog = new MyDialog(mContext, new MyDialog.OnCustomDialogListener() {

				@Override
				public void Confirm() {

					txt_member_name.setText(edit_name.getText().toString());

					member.setUserName(edit_name.getText().toString().trim());
					isModify = true;
				}
			});
			dialog.setDialogView(contentView);
			dialog.show();
			break;
		case R.id.layout_realname:
			contentView = mLayoutInflater.inflate(R.layout.pop_name, null);
			((TextView) contentView.findViewById(R.id.txt_name))
					.setText("真实姓名：");
			edit_name = (EditText) contentView.findViewById(R.id.edit_name);
			edit_name.setHint("请输入姓名");
			dialog = new MyDialog(mContext, new MyDialog.OnCustomDialogListener() {

				@Override
				public void Confirm() {
					txt_member_realname.setText(edit_name.getText().toString());
					member.setRealName(edit_name.getText().toString().trim());
					isModify = true;
				}
			});
			dialog.setDialogView(contentView);
			dialog.show();
			break;

		case R.id.layout_sex:
			// cycles male -> female -> unknown -> male
			sex++;
			// Example: from male, sex becomes 2 and 2 % 3 = 2, giving female. From female, 3 % 3 =
			// 0 gives unknown. From unknown, 1 gives male.
			int sexTemp = sex % 3;
			if (sexTemp == sex_female) {
				txt_member_sex.setText("女");
				sex = sex_female;
				member.setSex("2");
			} else if (sexTemp == sex_male) {
				txt_member_sex.setText("男");
				sex = sex_male;
				member.setSex("1");
			} else if (sexTemp == sex_unknown) {
				txt_member_sex.setText("保密");
				sex = sex_unknown;
				member.setSex("0");
			}

			isModify = true;
			break;

		case R.id.layout_yearandmonth:
			String birthdayStr = txt_member_brithday.getText().toString();
			// An empty or unknown birthday opens the picker at today's date. Otherwise the date is
			// expected as year-month-day. For "1990-03-07", num is {1990, 3, 7} and the picker
			// gets month 2, because DatePickerDialog months start at zero.
			if (birthdayStr == null || "".equals(birthdayStr)
					|| birthdayStr.equals("未知")) {
				Calendar calendar = Calendar.getInstance();
				new DatePickerDialog(this, dateListener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
			} else {
				int[] num = new int[3];
				String[] strings = birthdayStr.trim().split("-");

				for (int j = 0; j < 3; j++) {
					num[j] = Integer.parseInt(strings[j]);
				}
				new DatePickerDialog(this, dateListener, num[0], num[1] - 1,
						num[2]).show();
			}

			break;
		}

	}

	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Builds a zero-padded date from the picker. For example, year 1990, monthOfYear 2 and
			// day 7 give "1990-03-07", which is the same form that the birthday parsing in onClick
			// splits. The age view is recalculated from the new date, and isModify is set so that
			// onPause uploads the change.
			String mOfYear = (monthOfYear + 1) + "";
			String mDayOf = dayOfMonth + "";
			if (mOfYear.length() < 2) {
				mOfYear = "0" + mOfYear;
			}
			if (mDayOf.length() < 2) {
				mDayOf = "0" + mDayOf;
			}

			String birthday = new StringBuilder().append(year).append("-")
					.append(mOfYear).append("-").append(mDayOf).toString();
			txt_member_brithday.setText(birthday);
			member.setBirthday(birthday);
			txt_member_age.setText(MyGlassHelper.getAge(birthday));
			isModify = true;
		}

	};

}
