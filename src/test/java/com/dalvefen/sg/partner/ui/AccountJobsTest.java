/*
 * Drives the account screens one job per test under Robolectric, with the glasses device shadowed
 * and a Host that opens screens and holds a member server. Each test clicks views and waits with
 * Host.pumpUntil for a toast, a finishing screen or a change on host.server. It then checks the
 * outcome in three places: the server's stored profile, the shared preferences from MyGlassHelper,
 * and MyGlassHelper's current member. The helpers below chain these steps into sign-in, start-up
 * and opening the profile, so a test can begin on a signed-in screen. A new Host is built before
 * each test and stopped after it.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.start.Host;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.http.ErrorCode;
import com.drabenor.sg.partner.http.NBDHttp;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the screen that a user reaches it by. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class AccountJobsTest {
	/**
	 * Shared by every test in a run and raised before each use, so each new phone number differs:
	 * the first ++phones gives 101, plus 4000 is 4101, and "1380000" + 4101 is "13800004101".
	 */
	private static int phones = 100;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed.
		host.stop();
	}

	/**
	 * The trial sign-in opens the glasses search screen. With Wi-Fi on and one network "Home"
	 * scanned, activating opens the Wi-Fi list with QRType 1. Picking its first row starts
	 * QRCodeActivity with that SSID.
	 */
	@Test
	public void trialActivatesGlassesThroughTheWifiListAndTheQrCode() throws Exception {
		LoginActivity login = host.open(LoginActivity.class, null);
		login.findViewById(R.id.btnExperience).performClick();
		// The next screen is only taken once login is finishing, so openNext has the intent that
		// login started.
		Host.pumpUntil(login::isFinishing, 0);
		Activity search = host.openNext();
		assertEquals(FindSmartGlassActivity.class, search.getClass());

		WifiManager wifi = host.app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		ScanResult home = new ScanResult();
		home.SSID = "Home";
		// The capabilities list only ESS, with no security entry.
		home.capabilities = "[ESS]";
		shadowOf(wifi).setScanResults(Collections.singletonList(home));
		search.findViewById(R.id.btnGlassActivate).performClick();
		// The activate click starts its screen later, so the test pumps until a started intent is
		// waiting.
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity wifiList = host.openNext();
		assertEquals(1, wifiList.getIntent().getIntExtra("QRType", 0));
		ListView list = wifiList.findViewById(R.id.wifilist);
		// Passes the adapter's first row view at position 0 to the list's item-click listener, as
		// a tap on that row would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// getNextStartedActivity takes the intent without creating QRCodeActivity, so only its
		// target and extra are checked.
		Intent qr = shadowOf(host.app).getNextStartedActivity();
		assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals("Home", qr.getStringExtra("ssid"));
		// The glasses that read the code bind themselves to the trial account with its token.
		assertTrue(host.server.activate(prefs().getString("user_accesstoken", ""), "SN-ACCOUNT-TRIAL", "M100"));
	}

	/**
	 * A wrong code fails with the text for status 1012. The code host.server last issued for the
	 * phone then completes registration, and the register screen's result makes the login screen
	 * sign in and open the search.
	 */
	@Test
	public void registeringSignsTheNewAccountIn() throws Exception {
		// Numbered as in newPhone but not added to the server, since registration creates the
		// account.
		String phone = "1380000" + (++phones + 4000);
		LoginActivity login = host.open(LoginActivity.class, null);
		login.findViewById(R.id.txt_register).performClick();
		Intent request = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = host.open(RegisterActivity.class, request);
		((EditText) register.findViewById(R.id.edt_userphone)).setText(phone);
		register.findViewById(R.id.btn_getsms).performClick();
		// Waiting for this toast makes sure the server has issued a code before the form is sent.
		Host.pumpUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 0);
		((EditText) register.findViewById(R.id.edt_password)).setText("secret1");
		((EditText) register.findViewById(R.id.edt_verify)).setText("wrong");
		register.findViewById(R.id.btnRegister).performClick();
		Host.pumpUntil(() -> NBDHttp.getStatusVal(1012).equals(ShadowToast.getTextOfLatestToast()), 0);

		((EditText) register.findViewById(R.id.edt_verify)).setText(host.server.lastCode(phone));
		register.findViewById(R.id.btnRegister).performClick();
		Host.pumpUntil(register::isFinishing, 0);
		// Hands the register screen's result code and intent back to login as the result of the
		// request it started.
		shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		Host.pumpUntil(login::isFinishing, 0);
		assertEquals(FindSmartGlassActivity.class, host.openNext().getClass());
		Member member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		// The signed-in member's id must match the one the server assigned to the new account.
		assertEquals(host.server.profile(phone).get("user_id").getAsString(), member.getUserId());
		assertEquals(phone, prefs().getString("loginname", ""));
		assertEquals(1, prefs().getInt("autologin", 0));
	}

	/**
	 * Confirming with the real name empty only shows the empty-name alert. Once a name is set,
	 * confirming finishes the screen and the server holds it, with the nickname left as "Nick".
	 */
	@Test
	public void profileEditWithAConfirmSendsTheEdits() throws Exception {
		String phone = newPhone();
		signIn(phone);
		ModifyPersonalInfoActivity modify = host.open(ModifyPersonalInfoActivity.class, null);
		shadowOf(modify).clickMenuItem(R.id.menu_confirm_modify);
		// Checked right after the click with no pumping, so this alert is shown synchronously.
		assertEquals(modify.getString(R.string.alert_unempty_realname), ShadowToast.getTextOfLatestToast());

		modify.findViewById(R.id.layout_realname).performClick();
		confirmName("Ann Real");
		shadowOf(modify).clickMenuItem(R.id.menu_confirm_modify);
		Host.pumpUntil(modify::isFinishing, 0);
		JsonObject held = host.server.profile(phone);
		assertEquals("Ann Real", held.get("realname").getAsString());
		assertEquals("Nick", held.get("nickname").getAsString());
	}

	/**
	 * A wrong old password shows the failure text with status 1019 and keeps the screen. The right
	 * one ("secret") finishes it, signs the member out and opens login, where the new password
	 * works.
	 */
	@Test
	public void passwordChangeNeedsTheTypedOldPassword() throws Exception {
		String phone = newPhone();
		MemberDetailActivity profile = openProfile(phone).get();
		profile.findViewById(R.id.btn_member_modifypwd).performClick();
		UpdatePasswordActivity update = (UpdatePasswordActivity) host.openNext();
		((EditText) update.findViewById(R.id.edt_oldpwd)).setText("guess1");
		((EditText) update.findViewById(R.id.edt_newpwd)).setText("newer1");
		((EditText) update.findViewById(R.id.edt_repeatpwd)).setText("newer1");
		update.findViewById(R.id.btn_update_pwd).performClick();
		// The button being enabled again is taken as the end of the failed request.
		Host.pumpUntil(() -> update.findViewById(R.id.btn_update_pwd).isEnabled(), 0);
		assertEquals("密码修改失败！" + NBDHttp.getStatusVal(1019), ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());

		((EditText) update.findViewById(R.id.edt_oldpwd)).setText("secret");
		update.findViewById(R.id.btn_update_pwd).performClick();
		Host.pumpUntil(update::isFinishing, 0);
		LoginActivity login = (LoginActivity) host.openNext();
		assertNull(MyGlassHelper.getMyGlassHelper().getCurrentMember());
		assertEquals(FindSmartGlassActivity.class, signIn(login, phone, "newer1").getClass());
	}

	/**
	 * After a normal sign-in, starting from SplashActivity signs in again with the saved login and
	 * stores a fresh token. After a trial sign-in, it resumes the trial with the saved trial
	 * token.
	 */
	@Test
	public void startSignsInAgainOrResumesTheTrial() throws Exception {
		String phone = newPhone();
		signIn(phone);
		// Kept to prove the restart gets a new token rather than reusing this one.
		String savedToken = prefs().getString("user_token", "");
		assertEquals(FindSmartGlassActivity.class, start().getClass());
		Member member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		assertEquals(phone, member.getLoginName());
		assertNotEquals(savedToken, member.getToken());
		assertEquals(member.getToken(), prefs().getString("user_token", ""));

		LoginActivity login = host.open(LoginActivity.class, null);
		login.findViewById(R.id.btnExperience).performClick();
		Host.pumpUntil(login::isFinishing, 0);
		String trialToken = prefs().getString("user_token", "");
		// Clears the in-memory member so start must rebuild it from what was saved.
		MyGlassHelper.getMyGlassHelper().setCurrentMember(null);
		assertEquals(FindSmartGlassActivity.class, start().getClass());
		member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		assertTrue(member.isExperience());
		assertEquals(trialToken, member.getToken());
	}

	/**
	 * Empty fields, a name that is neither phone nor e-mail, and a wrong password each keep the
	 * login screen with their own toast. The right password signs in by phone, then by e-mail.
	 */
	@Test
	public void signInByPhoneOrEmailWithItsChecksAndTheServersRefusal() throws Exception {
		String phone = newPhone();
		LoginActivity login = host.open(LoginActivity.class, null);
		// The helper returns the login screen itself while it stays, which the class check relies
		// on.
		assertEquals(LoginActivity.class, signIn(login, "", "").getClass());
		assertEquals(login.getString(R.string.alert_empty_username), ShadowToast.getTextOfLatestToast());
		signIn(login, "not-a-name", "secret");
		assertEquals(login.getString(R.string.edt_hint_userphoneormail), ShadowToast.getTextOfLatestToast());
		signIn(login, phone, "wrong1");
		Host.pumpUntil(() -> ErrorCode.returnErrorText(ErrorCode.incorrect_username_or_password)
				.equals(ShadowToast.getTextOfLatestToast()), 0);
		// After a refusal the button is usable again for another try.
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

		assertEquals(FindSmartGlassActivity.class, signIn(login, phone, "secret").getClass());
		assertEquals(phone, MyGlassHelper.getMyGlassHelper().getCurrentMember().getLoginName());
		// A contact added on the web portal comes with the next sign-in, by e-mail, and is stored.
		host.server.addContact(phone, "Ann", null, "13900000001");
		assertEquals(FindSmartGlassActivity.class, signIn(phone + "@mail.test").getClass());
		assertEquals("Ann", MyGlassHelper.getMyGlassHelper().getCurrentMember().getList_myContacts().get(0).getDisplayName());
		// The contact is also in the local database, not only on the in-memory member.
		assertEquals("Ann", new DataBaseUtil().getContactList(null, null).get(0).getDisplayName());
	}

	/**
	 * The profile shows the server's nickname, phone and picture. Edits to nickname, real name,
	 * sex and birthday reach the server once the screen is left.
	 */
	@Test
	public void profileShowsTheServersProfileAndSendsTheEditsOnLeaving() throws Exception {
		String phone = newPhone();
		host.server.setPicture(phone, Host.picture());
		ActivityController<MemberDetailActivity> screen = openProfile(phone);
		MemberDetailActivity profile = screen.get();
		assertEquals("Nick", ((TextView) profile.findViewById(R.id.txt_member_name)).getText().toString());
		assertEquals(phone, ((TextView) profile.findViewById(R.id.txt_member_phone)).getText().toString());
		ImageView head = profile.findViewById(R.id.img_member_head);
		// Pumps until the head view holds a 40 px wide bitmap, taken as the server picture having
		// loaded.
		Host.pumpUntil(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 40, 0);

		profile.findViewById(R.id.layout_name).performClick();
		confirmName("Neo");
		profile.findViewById(R.id.layout_realname).performClick();
		confirmName("Neo Real");
		// One click on the sex row, with no choice made, is what leaves the server with sex "1".
		profile.findViewById(R.id.layout_sex).performClick();
		profile.findViewById(R.id.layout_yearandmonth).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 is May and the server ends with "1990-05-07".
		date.updateDate(1990, 4, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's pending callbacks before the screen is left.
		shadowOf(Looper.getMainLooper()).idle();
		profile.onBackPressed();
		// Pausing after back is the leaving step; the wait is on the nickname, then the other
		// fields are read from the same profile.
		screen.pause();
		Host.pumpUntil(() -> "Neo".equals(host.server.profile(phone).get("nickname").getAsString()), 0);
		JsonObject held = host.server.profile(phone);
		assertEquals("Neo Real", held.get("realname").getAsString());
		assertEquals("1", held.get("sex").getAsString());
		assertEquals("1990-05-07", held.get("birthday").getAsString());
	}

	/**
	 * A contact is cached before exit, so the empty contact list afterwards shows log-out cleared
	 * it. Log-out also starts login, finishes the profile, turns off autologin and clears the
	 * saved name and the member.
	 */
	@Test
	public void logOutClearsTheAccountAndClosesTheScreens() throws Exception {
		String phone = newPhone();
		ActivityController<MemberDetailActivity> screen = openProfile(phone);
		MyContact cached = new MyContact();
		cached.setDisplayName("Ann");
		new DataBaseUtil().insertContactItem(cached);
		screen.get().findViewById(R.id.btn_exit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
		assertEquals(0, prefs().getInt("autologin", 0));
		assertEquals("", prefs().getString("loginname", ""));
		assertNull(MyGlassHelper.getMyGlassHelper().getCurrentMember());
		assertTrue(new DataBaseUtil().getContactList(null, null).isEmpty());
	}

	/**
	 * On both the login and search screens, the first back only shows a toast and the second,
	 * right after it, finishes the screen.
	 */
	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		LoginActivity login = host.open(LoginActivity.class, null);
		Activity search = signIn(login, newPhone(), "secret");
		for (Activity screen : new Activity[] { host.open(LoginActivity.class, null), search }) {
			screen.onBackPressed();
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
	}

	// --- helpers

	/** A new account on the member server: its phone, with password "secret" and nickname "Nick". */
	private String newPhone() {
		String phone = "1380000" + (++phones + 4000);
		host.server.addAccount(phone, phone + "@mail.test", "secret", "Nick");
		return phone;
	}

	private SharedPreferences prefs() {
		// The store the app writes its login state to, as the assertions on "loginname",
		// "autologin" and the tokens show.
		return MyGlassHelper.getMyGlassHelper().getSharedPreferences(host.app);
	}

	/** Signs in with password "secret" and returns the glasses search screen. */
	private Activity signIn(String name) throws Exception {
		return host.signIn(name, "secret");
	}

	/** Signs in on the login screen; returns the screen that follows, or the login screen while it stays. */
	private Activity signIn(LoginActivity login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.edt_username)).setText(name);
		((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		// Either condition ends the wait: a finishing screen means the sign-in went through, and
		// an enabled button means the attempt ended with login kept.
		Host.pumpUntil(() -> login.isFinishing() || login.findViewById(R.id.btnLogin).isEnabled(), 0);
		return login.isFinishing() ? host.openNext() : login;
	}

	/** Starts the app from its launcher screen and returns the screen it opens. */
	private Activity start() throws Exception {
		Activity splash = host.open(SplashActivity.class, null);
		// The splash decides the next screen by itself; the test only waits for it to finish.
		Host.pumpUntil(splash::isFinishing, 0);
		return host.openNext();
	}

	/** Signs in, then opens the profile from the glasses search screen's personal centre. */
	private ActivityController<MemberDetailActivity> openProfile(String phone) throws Exception {
		Activity search = signIn(phone);
		shadowOf(search).clickMenuItem(R.id.menu_personal_center);
		PersonalCenterActivity centre = (PersonalCenterActivity) host.openNext();
		// Called directly with a null view, so the handler must not use its view argument.
		centre.onPersonalInfo(null);
		// Built from the started intent through a controller, so the caller can pause the screen
		// later.
		ActivityController<MemberDetailActivity> screen = Robolectric.buildActivity(MemberDetailActivity.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		// A filled phone label marks the profile as loaded from the server.
		Host.pumpUntil(() -> ((TextView) screen.get().findViewById(R.id.txt_member_phone)).length() > 0, 0);
		return screen;
	}

	/** Types the name into the open name dialog and confirms it. */
	private static void confirmName(String name) {
		// Takes the latest dialog, so it must be called right after the click that opens the name
		// dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
		dialog.findViewById(R.id.txt_confirm).performClick();
	}
}
