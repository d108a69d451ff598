/*
 * Decides where the app goes at startup from the "autologin" value in shared preferences. A value
 * of 1 logs in the stored member through mService, and the result comes back to the handler.
 * There, a successful login sets the current member and asks for a new token. A received token is
 * persisted by dosuccess before ConnectToDevice runs. A value of 2 builds an experience member
 * from stored ids and goes straight to ConnectToDevice, and any other value opens LoginActivity.
 * Each of these endings starts another activity and finishes this one.
 */
package com.dalvefen.sg.partner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DbUserinfoUtil;
import com.drabenor.sg.partner.syncsms.SyncSmsService;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;
import com.dalvefen.sg.shared.models.Member;

public class SplashActivity extends BaseFragmentActivity {

    private static final int SPLASH_TIMEOUT = 1000;
    private RobotoTextView txt_logo;
    /**
     * Holds the stored autologin mode: 1 means stored-credential login, 2 means experience mode,
     * and anything else, including the default 0 when the key is absent, means the login screen.
     */
    private int flag = 0;
    /**
     * Replaced by the Member carried in handler messages, so ConnectToDevice always uses the
     * latest one received.
     */
    private Member member = new Member();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.txt_logo = (RobotoTextView) findViewById(R.id.txt_logo);

        // spre is inherited and may already be set; it is loaded from MyGlassHelper only when
        // still null.
        if (spre == null) {
            spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
        }
        flag = spre.getInt("autologin", 0);
        if (flag == 1) {
            member = MyGlassHelper.getMyGlassHelper().initMember(member);
            Log.i("server", "登录：" + member.getLoginName());
            // Login is asynchronous: onCreate returns without navigating, and the outcome arrives
            // later as messages handled below.
            mService.Login(new WebResponse(mHandler), member);
        } else if (flag == 2) {
            member.setExperience(true);
            // Both reads fall back to an empty string when the key has never been written.
            member.setAccountId(spre.getString("experience_id", ""));
            member.setToken(spre.getString("user_token", ""));
            ConnectToDevice();
        } else {
            toLoginActivity();
        }
    }

    @Override
    protected DrabenorHandler getDrabenorHandler() {
        // The login chain runs through these cases in order: login success triggers getNewToken,
        // and the token reply then saves the member and leaves the screen.
        return new DrabenorHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 251658240: // login started
                        setProgressBarIndeterminateVisibility(true);
                        // The progress fragment is looked up by id in the fragment manager, not
                        // created here, before its message is set.
                        ProgressFragment pro = (ProgressFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentProgress);
                        pro.setMessage(getString(R.string.msg_logining), true);
                        txt_logo.setVisibility(View.GONE);
                        break;
                    case 251658241: // login finished
                        setProgressBarIndeterminateVisibility(false);
                        break;
                    case 266338306: // login succeeded, request a new token
                        if (msg.obj != null) {
                            member = (Member) msg.obj;
                            member.setOnLine(true);
                            MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
                            // The token request passes the same handler, so its reply comes back
                            // as another case of this switch.
                            mService.getNewToken(new WebResponse(mHandler), member);
                            Log.i("server", "登录之后：" + member.getUserId());
                        }
                        break;
                    case 266338336: // token received
                        if (msg.obj != null) {
                            member = (Member) msg.obj;
                            // Tokens are persisted and the member saved before ConnectToDevice
                            // finishes this activity.
                            dosuccess();
                            ConnectToDevice();
                        }
                        break;
                    // Clears the stored user_token, then still continues to device search, so this
                    // path never falls back to the login screen.
                    case 266338307:
                        SharedPreferences.Editor editor = spre.edit();
                        editor.putString("user_token", "");
                        editor.commit();
                        showMsg(msg.obj.toString());
                        ConnectToDevice();
                        break;
                    case 266338337: {
                        showMsg(msg.obj.toString());
                        ConnectToDevice();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Writes the three tokens with commit, which saves synchronously. It then makes the member
     * current, updates its database record and starts SyncSmsService.
     */
    private void dosuccess() {
        if (spre == null) {
            spre = MyGlassHelper.getMyGlassHelper().getSharedPreferences(this);
        }
        SharedPreferences.Editor edtor = spre.edit();
        edtor.putString("user_token", member.getToken());
        edtor.putString("user_accesstoken", member.getMaccesstoken());
        edtor.putString("user_mutabletoken", member.getMutabletoken());
        edtor.commit();

        MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
        DbUserinfoUtil dbuser = new DbUserinfoUtil();
        dbuser.updateMember(member);
        Intent intent = new Intent(this, SyncSmsService.class);
        startService(intent);
    }

    private void toLoginActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing keeps Back from returning to the splash screen.
        finish();
    }

    /*
    * Open the smart glass search screen with the current member.
    */
    private void ConnectToDevice() {
        setProgressBarIndeterminateVisibility(false);
        // Only non-experience members pass through initMember. Experience members keep the account
        // id and token set in onCreate.
        if (!member.isExperience()) {
            member = MyGlassHelper.getMyGlassHelper().initMember(member);
        }
        MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
        Intent intent = new Intent(SplashActivity.this, FindSmartGlassActivity.class);
        startActivity(intent);
        finish();
    }
}
