/*
 * Drives the login screen: it pre-fills saved credentials, sends password-login or anonymous
 * "experience" requests through mService, and reacts to the replies that reach the handler built
 * in getDrabenorHandler. A successful reply chains further requests (new token, contacts, member
 * info), writes the credentials and tokens to the shared preferences held in spre, and sets the
 * current member on MyGlassHelper. It then restarts the SGPartnerSDK service and moves on to
 * FindSmartGlassActivity. The preference key "autologin" is shared state: the anonymous-login
 * branch writes 2, which changes the experience button's label and action and the back-key
 * behaviour.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DbUserinfoUtil;
import com.drabenor.sg.partner.http.MessageDefine;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.models.Member;

public class LoginActivity extends BaseFragmentActivity implements MessageDefine{
	public boolean registerVisiable=false;
	private RelativeLayout ll_login;
	/**
	 * Written as "autologin" by storeInNative, so password logins record 1.
	 */
	private int auto=1;
	/**
	 * Account being logged in; each reply that carries a Member replaces it, and storeInNative and
	 * storeLoginInfo read it, so those run only after it is set.
	 */
	private Member member;
	
	static int flag=1;
	private EditText edt_username;
	private EditText edt_pwd;
	private ImageView img_remember_login;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_login);
		// The service is stopped on entry; ConnectToDevice starts it again once a login succeeds.
		Intent intent=new Intent(this, SGPartnerSDK.class);
		stopService(intent);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			// An "AutoLogin" extra equal to "true" shows the restart_login message; any other
			// value or no extras shows nothing.
			String state_login=bundle.getString("AutoLogin");
			if("true".equals(state_login)){
				showMsg(getString(R.string.restart_login));
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// initView runs on every resume, so saved credentials and the account status are re-read
		// after returning from RegisterActivity.
		initView();
	}
	/**
	 * Cached "autologin" value, 0 when the key is absent; 0 and 1 behave the same, while 2
	 * switches the experience button and back key to the continue dialog.
	 */
	private int currentAccountStatus=0;
	private void initView(){
		if(spre==null){
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		currentAccountStatus=spre.getInt("autologin", 0);
		ll_login=(RelativeLayout) findViewById(R.id.ll_login);
		edt_username=(EditText) findViewById(R.id.edt_username);
		edt_pwd=(EditText) findViewById(R.id.edt_pwd);
		edt_username.setText(fetchUsername());
		edt_username.setSelection(edt_username.getText().length());
		edt_pwd.setText(fetchPassword());
		
		img_remember_login=(ImageView) findViewById(R.id.img_remember_login);
		
		btnLogin=(Button) findViewById(R.id.btnLogin);
		btnExperience=(Button) findViewById(R.id.btnExperience);
		
		// Any other status keeps the label from the layout.
		if(currentAccountStatus==1||currentAccountStatus==0){
			btnExperience.setText("立即体验");
		}else if(currentAccountStatus==2){
			btnExperience.setText("继续体验");
		}
		
		if (spre==null) {
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		flag=spre.getInt("autologin", 1);
		
		// Re-enables the inputs on each resume in case a pending request left them disabled.
		setInputsEnabled(true);
	}
	@Override
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("xing", "LoginAct handleMessage");
				super.handleMessage(msg);
				
				// Replies from mService arrive here, and so does the message posted by
				// onActivityResult.
				switch (msg.what) {
				case 251658240:
					ll_login.setVisibility(View.VISIBLE);
					break;
				case 251658241:
					ll_login.setVisibility(View.GONE);
					break;
				case 266338309:
					ll_login.setVisibility(View.GONE);
					break;
				case 266338307://本地用户登录失败
					ll_login.setVisibility(View.GONE);
					setInputsEnabled(true);
					String error=msg.obj.toString();
					showMsg(error);
					break;
				// These codes are handled like the failure above: hide the progress layout, unlock
				// the inputs and show msg.obj's text, which must be non-null.
				case 266338310:
				case 266338312:
				case 266338337:
					ll_login.setVisibility(View.GONE);
					setInputsEnabled(true);
					showMsg(msg.obj.toString());
					break;
					
				// Saves the member, then requests member info with a WebResponse that has no
				// handler, so its reply does not come back here; ConnectToDevice finishes this
				// activity.
				case 266338313:
				case 266338314:
					storeInNative();
		        	ConnectToDevice();
		        	mService.getMemberInfo(new WebResponse(), member);
					break;
					
				// The reply carries a Member, and a new token is requested for it; that reply is
				// routed back to this handler.
				case 266338306:
				case 266338311:
					if(msg.obj!=null){
						member=((Member)msg.obj);
						mService.getNewToken(new WebResponse(mHandler), member);
					}
					break;
				// Saves the member before asking for contacts, whose reply also returns here.
				case 266338336:
					if(msg.obj!=null){
						member=(Member)msg.obj;
						storeInNative();
						mService.getContacts(new WebResponse(mHandler), member);
					}
					break;
				// Anonymous login: resetMember runs before the new ids and tokens are written;
				// "experience_id" is later attached to password logins in gotoLogin.
				case 266338348:
					member=(Member) msg.obj;
					Log.i("xing","匿名登录成功");
					
					resetMember();
					if (spre==null) {
						spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(mContext);
					}
					SharedPreferences.Editor editor=spre.edit();
					editor.putInt("autologin", 2);
					editor.putString("experience_id", member.getAccountId());
					editor.putString("user_token", member.getToken());
					editor.putString("userid", member.getUserId());
					editor.putString("user_mutabletoken", member.getMutabletoken());
					editor.putString("user_accesstoken", member.getMaccesstoken());
					editor.commit();
					
					MyGlassHelper.getMyGlassHelper().setCurrentMember(MyGlassHelper.getMyGlassHelper().initMember(member));
					ConnectToDevice();
					
					break;
				case 266338349:
					showMsg(msg.obj.toString());
					setInputsEnabled(true);
					break;
				default:
					break;
				}
			};
		};
	}
	/**
	 * Fields and both buttons toggle together; gotoLogin passes false while a request is pending.
	 */
	private void setInputsEnabled(boolean enabled){
		edt_username.setFocusableInTouchMode(enabled);
		edt_username.setEnabled(enabled);
		edt_pwd.setEnabled(enabled);
		edt_pwd.setFocusableInTouchMode(enabled);
		btnLogin.setClickable(enabled);
		btnLogin.setFocusable(enabled);
		btnLogin.setEnabled(enabled);
		btnExperience.setClickable(enabled);
		btnExperience.setFocusable(enabled);
		btnExperience.setEnabled(enabled);
	}
	private Button btnLogin=null;
	private Button btnExperience=null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool=false;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			bool=true;
			break;
		default:
			bool=super.onOptionsItemSelected(item);
			break;
		}
		return bool;
	}
	@Override
	public String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		String phoneNumber = null;
		if (tel != null && !"".equals(tel)) {
			phoneNumber = tel.startsWith("+86") ? tel.substring(3, tel.length()) : tel;
		}
		return phoneNumber;
	}
	/*
	 * 连接到设备
	 */
	private void ConnectToDevice(){
    	// Closes a bound instance before the service is restarted, and finish keeps the login
    	// screen off the back stack.
    	if (mInstance!=null) {
    		if(mInstance.isBound()){
    			mInstance.getInstance().close();
    		}
    	}
    	Intent intent=new Intent(LoginActivity.this, SGPartnerSDK.class);
		startService(intent);
		Intent intent1=new Intent(LoginActivity.this, FindSmartGlassActivity.class);
		startActivity(intent1);
		finish();
	}
	public void buttonOnclick(View view) {
		switch (view.getId()) {
		case R.id.btnLogin://登录
			gotoLogin();
			break;
		case R.id.btnExperience:
			// For a status of 2, the label decides: the continue label opens the dialog, any other
			// label just finishes.
			if(currentAccountStatus==2){
				if("继续体验".equals(btnExperience.getText())){
					showContinuDialog();
				}else{
					finish();
				}
				return;
			}
			// Otherwise an anonymous request is sent with an empty Member; its reply is handled in
			// getDrabenorHandler.
			member=new Member();
			mService.Experience(new WebResponse(mHandler), member);
			break;
		case R.id.txt_register:
			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {// 注册成功：新账号同登录一样继续
			// Sends the registered member down the same path as a login reply, starting the token
			// request.
			mHandler.obtainMessage(266338311, MyGlassHelper.getMyGlassHelper().getCurrentMember()).sendToTarget();
		}
	}
	
	/**
	 * When the saved userid differs from the member's, resetMember runs before the new values
	 * overwrite the old ones. The member is then marked online, inserted into the user database
	 * and made the current member.
	 */
	private void storeInNative(){
		if(spre==null){
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		String userid=spre.getString("userid", "");
		if(!userid.equals(member.getUserId())){//重置key等参数
			resetMember();
		}
    	SharedPreferences.Editor editor=spre.edit();
    	editor.putInt("autologin", auto);
    	editor.putString("loginname", member.getLoginName());
    	editor.putString("userid", member.getUserId());
    	editor.putString("user_token", member.getToken());
    	editor.putString("user_accesstoken", member.getMaccesstoken());
    	editor.putString("user_mutabletoken", member.getMutabletoken());
    	editor.putString("userpwd", member.getUserPwd());
    	editor.commit();
    	member.setOnLine(true);
    	DbUserinfoUtil dbuser=new DbUserinfoUtil();
    	dbuser.insertUserinfo(member);
    	MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
	}
	/**
	 * Saves only name and password, and gotoLogin calls it before sending, so the fields come back
	 * pre-filled even when the login fails.
	 */
	private void storeLoginInfo(){
		if(spre==null){
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		SharedPreferences.Editor editor=spre.edit();
    	editor.putString("loginname", member.getLoginName());
    	editor.putString("userpwd", member.getUserPwd());
    	editor.commit();
	}
	
	/*
	 * 获取当前默认的用户名和密码
	 */
	public String fetchUsername() {
		if (spre==null) {
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		// Trimmed, and "" when nothing is saved.
		return spre.getString("loginname", "").trim();
	}
	public String fetchPassword() {
		if (spre==null) {
			spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
		}
		return spre.getString("userpwd", "").trim();
	}
	/**
	 * Time of the last back press, used for the double-press exit.
	 */
	private long mExitTime=0;
	@Override
	public void onBackPressed() {
		if(currentAccountStatus==2){
			showContinuDialog();
		}else{
			// Two presses within 2000 ms exit: a press at 0 ms shows the toast, and a second at
			// 1500 ms exits, but one at 2500 ms only shows the toast again.
			if((System.currentTimeMillis()-mExitTime)>2000){
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime=System.currentTimeMillis();
			}else{
				exitApp();
				super.onBackPressed();
			}
		}
	}
	private void showContinuDialog(){
		// Confirm closes this activity, and Cancel leaves everything to the listener's default.
		MyDialog mMyDialog=new MyDialog(mContext, new MyDialog.OnCustomDialogListener() {
			@Override
			public void Confirm() {
				finish();
			}
			@Override
			public void Cancle() {
				super.Cancle();
			}
		});
        View view = LayoutInflater.from(this).inflate(R.layout.layout_mydialog_canclebinding, null);
        TextView txt_token=(TextView) view.findViewById(R.id.txt_token);
        txt_token.setText("取消登录，继续体验？");
		mMyDialog.setDialogView(view);
		mMyDialog.show();
	}
	/**
	 * Clears queued messages and drops the handler before shutting down mService and stopping the
	 * SDK service; any exception is ignored.
	 */
	private void exitApp() {
		try {
			if(mHandler!=null){
				mHandler.removeCallbacksAndMessages(null);
			}
			mHandler=null;
			mService.shutDown();
			Intent intent=new Intent(LoginActivity.this, SGPartnerSDK.class);
			stopService(intent);
		} catch (Exception e) {}
	}
	private void gotoLogin() {
		// Nothing happens until initView has bound the views.
		if(edt_username==null||edt_pwd==null||btnLogin==null||btnExperience==null)return;
		String loginname=edt_username.getText().toString().trim();
		String pwd=edt_pwd.getText().toString().trim();
		if(TextUtils.isEmpty(loginname)||TextUtils.isEmpty(pwd)){
			showMsg(getString(R.string.alert_empty_username));
		}else{
			// Only names that MyGlassHelper accepts as a phone number or an email are sent.
			if(MyGlassHelper.isPhone(loginname)||MyGlassHelper.isEmail(loginname)){
				member = new Member();
				member.setUserPwd(pwd);
				member.setLoginName(loginname);
				if (spre==null) {
					spre=MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
				}
				// Empty when no anonymous login has been stored.
				member.setAccountId(spre.getString("experience_id", ""));
				storeLoginInfo();
				mService.Login(new WebResponse(mHandler), member);
				// Inputs stay locked until a failure reply calls setInputsEnabled(true).
				setInputsEnabled(false);
			}else{
				showMsg(getResources().getString(R.string.edt_hint_userphoneormail));
			}
			
		}
	}
}
