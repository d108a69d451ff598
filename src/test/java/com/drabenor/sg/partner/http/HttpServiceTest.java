/*
 * Runs HttpService's account, glasses, contact and SMS calls against a MemberServer started anew
 * before each test, with the HttpUrl.Host property pointed at it, the database config rebuilt and
 * no current member. Each call gets a WebResponse wrapping one main-looper handler, which queues
 * copies of the messages it receives. expect waits for the oldest queued message, checks its what
 * code and returns its obj, so within a test the expect calls must follow the HTTP calls in the
 * same order. await pumps the main looper while polling and fails after 15 seconds.
 */
package com.drabenor.sg.partner.http;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;

import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;
import com.dalvefen.sg.shared.models.SMSInfo;
import com.drabenor.framework.http.HttpUrl;
import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.database.DataBaseConfig;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.database.DbSmsInfoUtil;
import com.drabenor.sg.partner.syncsms.SyncSmsService;
import com.drabenor.stub.MemberServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The rules and error paths that the screens' jobs rest on, through HttpService against the
 * loopback member server: the message code and the object each caller's handler receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

	/**
	 * Counter behind newPhone; it is static, so it keeps counting across the tests of one run.
	 */
	private static int accounts;

	private MemberServer server;
	private HttpService http;
	/**
	 * Replies in arrival order; expect takes them from the front.
	 */
	private final List<Message> replies = new ArrayList<>();
	/** Records every reply but the request started/finished notices, as a screen's handler sees it. */
	private final Handler handler = new Handler(getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The kept message is copied with Message.obtain because the looper recycles the
			// original once handleMessage returns.
			if (msg.what != 251658240 && msg.what != 251658241)
				replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		server = MemberServer.start();
		// Set in every setUp because each test starts a new server, whose base URL may differ.
		System.setProperty("HttpUrl.Host", server.baseUrl());
		// Both statics are cleared before DataBaseConfig is constructed, so the constructor sets
		// them from this test's application context rather than leaving an earlier test's values
		// in place.
		DataBaseConfig.db = null;
		DataBaseConfig.dbhelper = null;
		new DataBaseConfig(RuntimeEnvironment.getApplication());
		MyGlassHelper.getMyGlassHelper().setCurrentMember(null);
		http = HttpService.getHttpService();
	}

	// --- accounts

	@Test
	public void registerTakesOnlyTheCodeSentToThatPhone() {
		String phone = newPhone();
		http.getIdentifyingCode(response(), phone);
		expect(266338309);

		Member member = new Member();
		member.setUserPhone(phone);
		member.setUserPwd("secret");
		member.setUserName("Nick");
		// A code other than the one the server sent, here made by prefixing x, must be refused
		// with the text for status 1012.
		http.Register(response(), member, "x" + server.lastCode(phone));
		assertEquals(NBDHttp.getStatusVal(1012), expect(266338312));

		http.Register(response(), member, server.lastCode(phone));
		// On success the same Member object comes back, with the name kept and a token filled in.
		assertSame(member, expect(266338311));
		assertEquals("Nick", member.getUserName());
		assertFalse(member.getToken().isEmpty());
	}

	@Test
	public void loginRefusesAWrongPasswordAndTakesPhoneOrEmail() {
		String phone = newPhone();
		// The account is created directly on the server with both a phone and an email, so the
		// test can log in with either.
		String uid = server.addAccount(phone, phone + "@mail.test", "secret", "Nick");

		login(phone, "wrong");
		assertEquals(ErrorCode.returnErrorText(ErrorCode.incorrect_username_or_password), expect(266338307));

		Member member = login(phone + "@mail.test", "secret");
		assertSame(member, expect(266338306));
		assertEquals(uid, member.getUserId());
		assertEquals("Nick", member.getUserName());
	}

	@Test
	public void callsWithAnUnknownTokenAreRefused() {
		Member member = new Member();
		member.setToken("not-issued");
		member.setUserPwd("secret");
		MyGlassHelper.getMyGlassHelper().setCurrentMember(member);

		http.getMemberInfo(response(), member);
		assertEquals(ErrorCode.returnErrorText(ErrorCode.invalid_access_token), expect(266338333));
		http.updatePwd(response(), member, "other");
		// updatePwd reports the text for status 1016, not the invalid-token text that the other
		// two calls report.
		assertEquals(NBDHttp.getStatusVal(1016), expect(266338331));
		http.getNewToken(response(), member);
		assertEquals(ErrorCode.returnErrorText(ErrorCode.invalid_access_token), expect(266338337));

		// With an empty token the device list call gets a code of its own, unlike both 266338338
		// and 266338339.
		member.setToken("");
		http.getDeviceList(response());
		expect(266338305);
	}

	@Test
	public void passwordChangeNeedsTheOldPassword() {
		String phone = newPhone();
		server.addAccount(phone, null, "secret", "Nick");
		Member member = signIn(phone, "secret");

		member.setUserPwd("guess");
		http.updatePwd(response(), member, "newer");
		assertEquals(NBDHttp.getStatusVal(1019), expect(266338331));
		// A refused change leaves the member's password as it was.
		assertEquals("guess", member.getUserPwd());

		member.setUserPwd("secret");
		http.updatePwd(response(), member, "newer");
		expect(266338330);
		// After the change the old password must fail and the new one succeed.
		login(phone, "secret");
		expect(266338307);
		login(phone, "newer");
		expect(266338306);
	}

	@Test
	public void trialAccountGetsATokenThatListsTheGlassesItActivates() {
		Member member = new Member();
		http.Experience(response(), member);
		assertSame(member, expect(266338348));
		assertTrue(member.isExperience());
		MyGlassHelper.getMyGlassHelper().setCurrentMember(member);

		http.getDeviceList(response());
		assertEquals(0, ((List<?>) expect(266338338)).size());

		// Activation is tied to the trial token, so the next listing holds this serial.
		assertTrue(server.activate(member.getMaccesstoken(), "SN-TRIAL", "G1"));
		http.getDeviceList(response());
		assertEquals("SN-TRIAL", ((SmartGlass) ((List<?>) expect(266338338)).get(0)).getSerialNo());
	}

	// --- glasses

	@Test
	public void bindingStateChangeIsKeptAndOnlyForTheAccountsOwnGlasses() {
		String phone = newPhone();
		server.addAccount(phone, null, "secret", "Nick");
		Member member = signIn(phone, "secret");
		// A new token is fetched first because server.activate reads the member's access token.
		http.getNewToken(response(), member);
		expect(266338336);
		assertTrue(server.activate(member.getMaccesstoken(), "SN-" + phone, "G1"));

		SmartGlass glass = glasses().get(0);
		assertEquals("1", glass.getBindingState());
		// Listing the glasses also stores them in the local database, one row for this serial.
		assertEquals(1, new DataBaseUtil().getDevices("SerialNo = ?", new String[] { glass.getSerialNo() }).size());

		glass.setBindingState("0");
		http.ModifyBindingState(response(), glass);
		expect(266338340);
		assertEquals("0", glasses().get(0).getBindingState());

		// A serial this account does not own must be refused.
		glass.setSerialNo("SN-OTHER");
		http.ModifyBindingState(response(), glass);
		assertEquals(ErrorCode.returnErrorText(ErrorCode.update_binding_state_failed), expect(266338341));
	}

	// --- replies the client must not take for success

	@Test
	public void replyMissingAFieldIsAFailure() {
		// answerNext overrides only the next matching request; a 200 login reply lacking fields
		// must still count as a failed login.
		server.answerNext("POST user/login", 200, "{\"Uid\":\"7\",\"Uname\":\"Nick\"}");
		login("13900000000", "secret");
		expect(266338307);

		MyGlassHelper.getMyGlassHelper().setCurrentMember(new Member());
		MyGlassHelper.getMyGlassHelper().getCurrentMember().setToken("any");
		// A device entry lacking fields must produce the failure code rather than a list.
		server.answerNext("GET device/listdevice", 200, "[{\"SerialNo\":\"S\",\"Model\":\"M\",\"AccessToken\":\"A\"}]");
		http.getDeviceList(response());
		expect(266338339);
	}

	@Test
	public void refusalsWithAnyErrorCodeReachTheCaller() {
		server.answerNext("POST user/login", 400, "{\"code\":\"busy\",\"text\":\"t\"}");
		login("13900000000", "secret");
		// A non-numeric error code falls back to the error text for 0.
		assertEquals(ErrorCode.returnErrorText(0), expect(266338307));

		server.answerNext("POST user/login", 400, "{\"code\":60002,\"text\":\"busy\"}");
		login("13900000000", "secret");
		// The numeric code 60002 gives the status text for 0.
		assertEquals(NBDHttp.getStatusVal(0), expect(266338307));

		server.answerNext("GET user/13900000000", 400, "{\"code\":60002,\"text\":\"busy\"}");
		http.getIdentifyingCode(response(), "13900000000");
		expect(266338310);

		// a refusal with another code reaches the register screen too
		server.answerNext("POST user/add", 400, "{\"code\":40001,\"text\":\"closed\"}");
		Member member = new Member();
		member.setUserPhone("13900000000");
		member.setUserPwd("secret");
		http.Register(response(), member, "1234");
		// For register, the server's own refusal text is passed on unchanged.
		assertEquals("closed", expect(266338312));
	}

	// --- contacts and SMS

	@Test
	public void contactRefreshKeepsTheSmsNotYetSynced() {
		String phone = newPhone();
		server.addAccount(phone, null, "secret", "Nick");
		Member member = signIn(phone, "secret");
		MyContact contact = new MyContact();
		contact.setDisplayName("Ann");
		contact.setDefaultPhone("13812345678");
		PhoneType number = new PhoneType();
		number.setPhoneNamber("13812345678");
		contact.getPhoneNumber().add(number);
		// Uploads a three-byte body typed as PNG; the reply gives the contact one image URL.
		http.AddContacts(response(), contact, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), HttpUrl.ContentType_png);
		assertSame(contact, expect(266338315));
		assertEquals(1, contact.getImageUrls().size());

		// issync 0 marks an unsent row and 1 a synced one; only the unsent row may survive the
		// contact refresh.
		new DbSmsInfoUtil().insertSmsInfoItem(sms("waiting", 0));
		new DbSmsInfoUtil().insertSmsInfoItem(sms("sent", 1));
		http.getContacts(response(), member);
		assertSame(member, expect(266338313));
		assertEquals("Ann", member.getList_myContacts().get(0).getDisplayName());
		assertEquals(1, new DataBaseUtil().getContactList(null, null).size());
		List<SMSInfo> left = new DbSmsInfoUtil().getSmsInfoList(null);
		assertEquals(1, left.size());
		assertEquals("waiting", left.get(0).get_id());
	}

	@Test
	public void smsSyncMarksRowsSyncedAndStopsOnARefusal() {
		String phone = newPhone();
		server.addAccount(phone, null, "secret", "Nick");
		Member member = signIn(phone, "secret");
		new DbSmsInfoUtil().insertSmsInfoItem(sms(phone + "-in", 0));
		SMSInfo sent = sms(phone + "-out", 0);
		sent.setStatus(SMSInfo.status_send);
		new DbSmsInfoUtil().insertSmsInfoItem(sent);

		// startCommand passes no flags and start id 1; the service is finished once it has stopped
		// itself.
		ServiceController<SyncSmsService> sync = Robolectric.buildService(SyncSmsService.class).create().startCommand(0, 1);
		await(() -> shadowOf(sync.get()).isStoppedBySelf());
		// The received and the sent row must both be synced, leaving no row with issync 0.
		assertEquals(0, new DbSmsInfoUtil().getSmsInfoList("issync = 0").size());
		List<String> synced = server.syncedSms(phone);
		Collections.sort(synced);
		assertEquals(Arrays.asList(phone + "-in", phone + "-out"), synced);

		// The server refuses the unissued token, so the new row must stay unsynced.
		member.setToken("not-issued");
		new DbSmsInfoUtil().insertSmsInfoItem(sms(phone + "-later", 0));
		ServiceController<SyncSmsService> refused = Robolectric.buildService(SyncSmsService.class).create().startCommand(0, 1);
		await(() -> shadowOf(refused.get()).isStoppedBySelf());
		assertEquals(1, new DbSmsInfoUtil().getSmsInfoList("issync = 0").size());
	}

	// --- helpers

	private static String newPhone() {
		// The first call gives 13900000001.
		return String.format("139%08d", ++accounts);
	}

	private static SMSInfo sms(String id, int synced) {
		SMSInfo sms = new SMSInfo();
		sms.set_id(id);
		// Ids of different lengths give different creation times, e.g. "waiting" 7 ms and "sent" 4
		// ms before now.
		sms.setCreation_time(System.currentTimeMillis() - id.length());
		sms.setPhoneNumber("13812345678");
		sms.setContent("hello\nthere");
		sms.setStatus(SMSInfo.status_receive);
		sms.setIsSync(synced);
		return sms;
	}

	private WebResponse response() {
		return new WebResponse(handler);
	}

	private Member login(String name, String password) {
		Member member = new Member();
		member.setLoginName(name);
		member.setUserPwd(password);
		http.Login(response(), member);
		return member;
	}

	/** Logs in and makes the member current, as LoginActivity does. */
	private Member signIn(String name, String password) {
		Member member = login(name, password);
		expect(266338306);
		MyGlassHelper.getMyGlassHelper().setCurrentMember(member);
		return member;
	}

	@SuppressWarnings("unchecked")
	private List<SmartGlass> glasses() {
		http.getDeviceList(response());
		return (List<SmartGlass>) expect(266338338);
	}

	/** The next reply's object, after checking its code. */
	private Object expect(int what) {
		// Replies come only after a worker thread posts them and the main looper is pumped, so
		// this waits instead of failing at once.
		await(() -> !replies.isEmpty());
		Message msg = replies.remove(0);
		// The failure message shows the reply's obj, so a wrong code also shows what came back.
		assertEquals("reply " + msg.obj, what, msg.what);
		return msg.obj;
	}

	/** Pumps the main looper while the replies come in on worker threads. */
	private static void await(BooleanSupplier done) {
		// Each pass idles the main looper so posted replies reach the handler, then sleeps 5 ms;
		// after 15 seconds the assertion fails.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertFalse("timed out", System.currentTimeMillis() > end);
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interruption becomes a test failure rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
