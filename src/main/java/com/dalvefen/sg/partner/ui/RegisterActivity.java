/*
 * Checks the phone number on every button press, then either asks the server for an SMS code or
 * validates the code, password and optional email and sends a registration. Each button is
 * disabled while its request is out and enabled again by the handler's failure answer, so a second
 * tap can't send a duplicate. The handler from getDrabenorHandler receives the server's answers;
 * on success it stores the returned member as current and finishes with RESULT_OK.
 */
package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drabenor.framework.http.WebResponse;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.models.Member;

/**
 * Registers an account: an SMS verification code is requested for the phone number, then the
 * account is registered with it. On success the new account, as the current member, goes back to
 * the login screen, which signs it in as after a login.
 */
public class RegisterActivity extends BaseFragmentActivity {
	private EditText edt_userphone;
	private EditText edt_verify;
	private EditText edt_email;
	private EditText edt_password;
	private Button btn_getsms = null;
	private Button btnRegister = null;
	private Member member;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_register);

		edt_userphone = (EditText) findViewById(R.id.edt_userphone);
		edt_verify = (EditText) findViewById(R.id.edt_verify);
		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_password = (EditText) findViewById(R.id.edt_password);
		btn_getsms = (Button) findViewById(R.id.btn_getsms);
		btnRegister = (Button) findViewById(R.id.btnRegister);
	}

	public void viewClick(View v) {
		String phone = edt_userphone.getText().toString().trim();
		// Both buttons need a valid phone number, so it is checked before telling them apart.
		if (!MyGlassHelper.isPhone(phone)) {
			showMsg(getString(R.string.alert_right_userphone));
			return;
		}
		switch (v.getId()) {
		case R.id.btn_getsms:
			btn_getsms.setEnabled(false);
			mService.getIdentifyingCode(new WebResponse(mHandler), phone);
			break;
		case R.id.btnRegister:
			String code = edt_verify.getText().toString().trim();
			String pwd = edt_password.getText().toString().trim();
			String email = edt_email.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				showMsg(getString(R.string.edt_hint_smsverify));
			} else if (pwd.length() < 6 || pwd.length() > 20) {
				showMsg(getString(R.string.alert_error_pwdlength));
			} else if (!TextUtils.isEmpty(email) && !MyGlassHelper.isEmail(email)) {
				showMsg(getString(R.string.alert_right_email));
			} else {
				member = new Member();
				member.setUserPhone(phone);
				// The phone number doubles as the login name.
				member.setLoginName(phone);
				member.setUserPwd(pwd);
				member.setUserEmail(email);
				// spre may still be unset here, so it is fetched from the shared helper's
				// preferences file.
				if (spre == null) {
					spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
				}
				// as at login, an experience account is carried over to the new account
				member.setAccountId(spre.getString("experience_id", ""));
				btnRegister.setEnabled(false);
				mService.Register(new WebResponse(mHandler), member, code);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				// The base handler runs first with the same message, before the cases below.
				super.handleMessage(msg);
				switch (msg.what) {
				case 251658240: // request started
					setProgressBarIndeterminateVisibility(true);
					break;
				case 251658241: // request finished
					setProgressBarIndeterminateVisibility(false);
					break;
				case 266338309: // verification code sent
					btn_getsms.setEnabled(true);
					showMsg("验证码已发送");
					break;
				case 266338310: // verification code failed
					btn_getsms.setEnabled(true);
					showMsg(msg.obj.toString());
					break;
				case 266338311: // registered
					// The member comes from the server's answer, not from the one built before the
					// request.
					MyGlassHelper.getMyGlassHelper().setCurrentMember((Member) msg.obj);
					setResult(RESULT_OK);
					finish();
					break;
				case 266338312: // registration failed
					btnRegister.setEnabled(true);
					showMsg(msg.obj.toString());
					break;
				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
