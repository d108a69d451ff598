/*
 * Keeps one shared instance holding the signed-in member and the chosen contact in memory, and
 * reads the account's stored values from a private preferences file. initMember needs an
 * application context first, set by initMyGlassHelper or by an earlier getSharedPreferences call,
 * since it reads preferences through the saved context. The static helpers format times, compute
 * an age from a birthday and check phone and email text; none of them touch the instance.
 */
package com.dalvefen.sg.partner.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.database.DbSmsInfoUtil;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the current member and contact, and the account's preferences file
 * "drabenor_myglass_b1", which MyWifiListActivity also reads by name.
 */
public class MyGlassHelper {

	private static final String PREFERENCE_NAME = "drabenor_myglass_b1";

	private static MyGlassHelper mHelper;

	private Context mContext;
	private Member currentMember;
	private MyContact currentContact;

	/**
	 * Created lazily under the class lock, so concurrent first calls get the same object.
	 */
	public static synchronized MyGlassHelper getMyGlassHelper() {
		if (mHelper == null) {
			mHelper = new MyGlassHelper();
		}
		return mHelper;
	}

	public void initMyGlassHelper(Context context) {
		// The application context, not the caller's, so holding it in the singleton does not keep
		// a screen alive.
		mContext = context.getApplicationContext();
	}

	/**
	 * The first caller's context also becomes the saved one, but the file is opened through the
	 * given context either way.
	 */
	public SharedPreferences getSharedPreferences(Context context) {
		if (mContext == null) {
			mContext = context.getApplicationContext();
		}
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public Member getCurrentMember() {
		return currentMember;
	}

	public void setCurrentMember(Member member) {
		currentMember = member;
	}

	public MyContact getCurrentContact() {
		return currentContact;
	}

	public void setCurrentContact(MyContact contact) {
		currentContact = contact;
	}

	/**
	 * Fills the member from the stored login, tokens and cached profile; what is not stored keeps
	 * the member's own value.
	 */
	public Member initMember(Member member) {
		SharedPreferences sp = getSharedPreferences(mContext);
		// Each key falls back to the member's current field, so a value missing from the file
		// leaves that field unchanged.
		member.setLoginName(sp.getString("loginname", member.getLoginName()));
		member.setUserPwd(sp.getString("userpwd", member.getUserPwd()));
		member.setUserId(sp.getString("userid", member.getUserId()));
		member.setAccountId(sp.getString("experience_id", member.getAccountId()));
		member.setToken(sp.getString("user_token", member.getToken()));
		member.setMaccesstoken(sp.getString("user_accesstoken", member.getMaccesstoken()));
		member.setMutabletoken(sp.getString("user_mutabletoken", member.getMutabletoken()));
		member.setUserName(sp.getString("nickname", member.getUserName()));
		member.setRealName(sp.getString("realname", member.getRealName()));
		member.setSex(sp.getString("user_sex", member.getSex()));
		member.setBirthday(sp.getString("user_birthday", member.getBirthday()));
		member.setUserPhone(sp.getString("phone", member.getUserPhone()));
		member.setUserEmail(sp.getString("user_email", member.getUserEmail()));
		member.setHeadPicture(sp.getString("user_onlineurl", member.getHeadPicture()));
		return member;
	}

	/**
	 * A new DataBaseUtil on every call; nothing is cached here.
	 */
	public static DataBaseUtil getDbContact() {
		return new DataBaseUtil();
	}

	public static DbSmsInfoUtil getDbSMS() {
		return new DbSmsInfoUtil();
	}

	/**
	 * Now in milliseconds, as the contact's modified time is stored.
	 */
	public static String currentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String timeFormat(long time) {
		// A new formatter per call, so callers on different threads share no SimpleDateFormat;
		// Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/**
	 * Whole years from a "yyyy-M-d" birthday to today; "" when the date can't be read.
	 */
	public static CharSequence getAge(String birthday) {
		try {
			// A null birthday, a missing part or a non-number all raise a RuntimeException and
			// give the empty string.
			String[] parts = birthday.trim().split("-");
			int year = Integer.parseInt(parts[0]);
			int month = Integer.parseInt(parts[1]);
			int day = Integer.parseInt(parts[2]);
			if (year <= 0) {
				return "";
			}
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - year;
			int nowMonth = now.get(Calendar.MONTH) + 1;
			// The year difference is cut by one until this year's birthday has come: born on month
			// 6 day 15, on month 6 day 14 the age is the year difference minus one, and on day 15
			// it is the full difference.
			if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
				age--;
			}
			return String.valueOf(age);
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static boolean isPhone(String text) {
		// matches needs the whole text to be a 1 followed by exactly ten more digits, eleven in
		// all; spaces or a leading plus sign fail.
		return text.matches("1\\d{10}");
	}

	public static boolean isEmail(String text) {
		// One or more word characters, dots, pluses or hyphens, an at sign, then a label and at
		// least one more dot-separated label; a domain with no dot fails.
		return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
