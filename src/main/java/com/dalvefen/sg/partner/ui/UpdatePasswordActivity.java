/*
 * Lets the current member change their password. viewClick validates the three fields, disables
 * the inputs and sends the old and new passwords through mService. The handler built in
 * getDrabenorHandler reacts to the request's start, finish, success and failure messages. On
 * success, it stores the new password in shared preferences, resets the member and opens the login
 * screen; on failure, it re-enables the inputs and shows the error.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class UpdatePasswordActivity extends BaseFragmentActivity {
	private Member member;
	private EditText edt_oldpwd;
	private EditText edt_newpwd;	
	private EditText edt_repeatpwd;
	private Button btn_update_pwd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_member_updatepwd);
		
		edt_oldpwd = (EditText) findViewById(R.id.edt_oldpwd);
		edt_newpwd = (EditText) findViewById(R.id.edt_newpwd);
		edt_repeatpwd = (EditText) findViewById(R.id.edt_repeatpwd);
		btn_update_pwd = (Button)findViewById(R.id.btn_update_pwd);
	}

	/**
	 * Toggles all three fields and the button together, so no second request can be started while
	 * one is pending. A failure turns them back on.
	 */
	private void setInputsEnabled(boolean enabled){
		edt_oldpwd.setFocusableInTouchMode(enabled);
		edt_oldpwd.setEnabled(enabled);
		edt_newpwd.setEnabled(enabled);
		edt_newpwd.setFocusableInTouchMode(enabled);
		edt_repeatpwd.setEnabled(enabled);
		edt_repeatpwd.setFocusableInTouchMode(enabled);
		btn_update_pwd.setClickable(enabled);
		btn_update_pwd.setFocusable(enabled);
		btn_update_pwd.setEnabled(enabled);
	}
	public void viewClick(View v) {
		int id = v.getId();
		// The checks run in order: all trimmed fields are non-empty, the new password differs from
		// the old one, the repeat matches the new one, and the new length is 6 to 20 inclusive. A
		// request is sent only when all of them pass; for example, abc in both new fields fails
		// the length check.
		switch (id) {
		case R.id.btn_update_pwd:
			String old_pwd = edt_oldpwd.getText().toString().trim();
			String newpwd = edt_newpwd.getText().toString().trim();
			String pwd_repeat = edt_repeatpwd.getText().toString().trim();
			if (!TextUtils.isEmpty(old_pwd) && !TextUtils.isEmpty(newpwd) && !TextUtils.isEmpty(pwd_repeat)) {
				member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
				if(newpwd.equals(old_pwd)){
					showMsg(getString(R.string.alert_oldequalnew));
					edt_newpwd.setText("");
					edt_repeatpwd.setText("");
					edt_newpwd.setFocusable(true);
				}else if(!newpwd.equals(pwd_repeat)){
					showMsg(getString(R.string.alert_resume_pwd));
					edt_repeatpwd.setSelection(pwd_repeat.length());
					edt_repeatpwd.setFocusable(true);
				}else{					
					if(newpwd.trim().length()<6||newpwd.trim().length()>20){
						showMsg(getString(R.string.alert_error_pwdlength));
						edt_newpwd.setSelection(pwd_repeat.length());
						edt_newpwd.setFocusable(true);
					}else{
						setInputsEnabled(false);
						// The member's password is set to the old value before the request, so the
						// update call receives both the old and the new password.
						member.setUserPwd(old_pwd);
						mService.updatePwd(new WebResponse(mHandler), member, newpwd);
					}					
				}
			}else{
				showMsg(getString(R.string.alert_empty_username));
			}			
			break;
		default:
			break;
		}
	}

	@Override
	protected DrabenorHandler getDrabenorHandler() {		
		return new DrabenorHandler(this){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The progress spinner follows the start and finish messages. The success case
				// expects a Member in msg.obj, and the failure case shows the text of msg.obj.
				switch (msg.what) {
				case 251658240: // request started
					setProgressBarIndeterminateVisibility(true);					
					break;
				case 251658241: // request finished
					setProgressBarIndeterminateVisibility(false);
					break;
				case 266338330: // password updated
					member = (Member) msg.obj;
					// Preferences are fetched lazily, the first time a success arrives.
					if (spre == null) {
						spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(UpdatePasswordActivity.this);
					}	
					SharedPreferences.Editor editor = spre.edit();
					// Stores the password carried by the returned member and makes that member
					// current before resetMember and the move to login.
					editor.putString("userpwd", member.getUserPwd());
					editor.commit();
					MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
					showMsg("密码修改成功，请重新登录");
					resetMember();
					Intent exitIntent = new Intent(UpdatePasswordActivity.this,
							LoginActivity.class);
					startActivity(exitIntent);
					finish();
					break;
				case 266338331: // password update failed
					// Re-enables the inputs so the user can try again.
					setInputsEnabled(true);
					showMsg("密码修改失败！" + msg.obj.toString());
					break;				
				}
			}			
		};	
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The up arrow just closes the screen.
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
}
