/*
 * Test stand-in for the member server that the app reaches under HttpUrl.Host (every path under
 * /glass/). The real one can't be had. This one is a loopback HTTP server on the JDK's
 * com.sun.net.httpserver. It keeps everything in memory: accounts with their profile pictures,
 * trial accounts, the tokens it issues, each account's glasses, contacts with their attachments,
 * synced SMS and app tokens.
 * It answers in the shapes that MemberRequestImpl, WebRequestImpl and NBDHttp parse. A refusal is
 * HTTP 400 with {"code","text"}. Registration, the verification code and the password change read
 * only code 60002, whose text is a numeric status (NBDHttp.getStatusVal), so those refusals use it.
 */
package com.drabenor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * One instance per class loader, made by start(), answers every request under /glass/: handle
 * reads the body, takes any one-shot reply that answerNext stored for the same method and path,
 * and otherwise lets route pick a handler, first by exact method and path, then by path prefix and
 * segment count. A null result becomes 404 with no body, bytes go out as octet-stream, a String as
 * plain text and any other result as JSON; a refusal thrown by refuse becomes 400, and any other
 * runtime exception becomes 500 with its text. Calls that need a signed-in account look up the
 * Authorization header among the session tokens that login, registration and the temporary account
 * hand out, while the glass tokens from mint wait in their own map until activate consumes one.
 * route and the public methods that read or change accounts run under the instance's lock, and one
 * counter numbers user, contact, attachment, SMS and app token ids alike.
 */
public final class MemberServer {
	private static final String PREFIX = "/glass/";
	private static MemberServer shared;

	private final HttpServer http;
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Account> tokens = new HashMap<>();
	/** Glass access tokens minted by device/token, not yet used by an activation. */
	private final Map<String, Account> minted = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Object[]> faults = new HashMap<>();
	private final Random random = new Random();
	private int ids = 1000;

	private static final class Account {
		String uid, phone, email, pwd, nickname = "", realname = "", sex = "0", birthday = "0000-00-00";
		byte[] picture;
		final Map<String, Glass> glasses = new LinkedHashMap<>();
		final Map<String, JsonObject> contacts = new LinkedHashMap<>();
		final Map<String, byte[]> attachments = new HashMap<>();
		final Map<String, JsonObject> timeline = new LinkedHashMap<>();
		final Map<String, JsonObject> appTokens = new LinkedHashMap<>();
	}

	private static final class Glass {
		String serial, model, state, accessToken;
	}

	private static final class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private MemberServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(PREFIX, this::handle);
		http.start();
	}

	/** Starts the server once per class loader and returns it. */
	public static synchronized MemberServer start() throws IOException {
		if (shared == null)
			shared = new MemberServer();
		return shared;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** What HttpUrl.Host must be set to, e.g. http://127.0.0.1:40123/glass/ */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + PREFIX;
	}

	/** The last verification code sent to this phone, as the SMS gateway would deliver it. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** The profile held for the account with this login name, as user/infoToGlass answers it. */
	public synchronized JsonObject profile(String login) {
		return info(find(login));
	}

	/** Adds a registered account; email may be null. Returns its user id. */
	public synchronized String addAccount(String phone, String email, String password, String nickname) {
		Account a = newAccount();
		a.phone = phone;
		a.email = email;
		a.pwd = password;
		a.nickname = nickname;
		return a.uid;
	}

	/** Sets the profile picture of the account with this login name, as the web portal does. */
	public synchronized void setPicture(String login, byte[] image) {
		find(login).picture = image;
	}

	/**
	 * What the glasses do after reading the activation QR: bind themselves to the account that minted
	 * this access token (device/token). False when the token is unknown or the glasses belong to
	 * another account.
	 */
	public synchronized boolean activate(String accessToken, String serialNo, String model) {
		Account a = minted.remove(accessToken);
		if (a == null)
			return false;
		for (Account other : accounts)
			if (other != a && other.glasses.containsKey(serialNo))
				return false;
		Glass g = new Glass();
		g.serial = serialNo;
		g.model = model;
		g.state = "1";
		g.accessToken = accessToken;
		a.glasses.put(serialNo, g);
		return true;
	}

	/** The sourceItemIds of the SMS that the account with this login name has synced. */
	public synchronized List<String> syncedSms(String login) {
		return new ArrayList<>(find(login).timeline.keySet());
	}

	/**
	 * Adds a contact to the account with this login name, as the user's other devices do: its numbers
	 * (the first is the default) and its picture, or null. Returns its id.
	 */
	public synchronized String addContact(String login, String name, byte[] picture, String... phones) {
		Account a = find(login);
		JsonArray numbers = new JsonArray();
		JsonObject first = new JsonObject();
		first.addProperty("defaultphone", phones[0]);
		numbers.add(first);
		for (String phone : phones) {
			JsonObject n = new JsonObject();
			n.addProperty("type", 2);
			n.addProperty("typeName", "mobile");
			n.addProperty("phoneNamber", phone);
			numbers.add(n);
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", String.valueOf(++ids));
		c.addProperty("displayName", name);
		c.add("phoneNumber", numbers);
		c.add("imageUrls", new JsonArray());
		if (picture != null) {
			a.attachments.put(str(c, "id") + "/p" + ids, picture);
			c.getAsJsonArray("imageUrls").add("cid:p" + ids);
		}
		a.contacts.put(str(c, "id"), c);
		return str(c, "id");
	}

	/** The contact as the server keeps it, or null. */
	public synchronized JsonObject contact(String login, String id) {
		JsonObject c = find(login).contacts.get(id);
		return c == null ? null : c.deepCopy();
	}

	/** The picture that the server keeps for the contact, or null. */
	public synchronized byte[] contactPicture(String login, String id) {
		JsonArray urls = find(login).contacts.get(id).getAsJsonArray("imageUrls");
		return urls.size() == 0 ? null : find(login).attachments.get(id + "/" + urls.get(0).getAsString().substring(4));
	}

	/**
	 * The next request for call (e.g. "POST user/login") gets this reply instead, as a faulty server
	 * would send it: for tests of the client's error paths.
	 */
	public synchronized void answerNext(String call, int status, String body) {
		faults.put(call, new Object[] { status, body });
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object reply;
			String path = ex.getRequestURI().getPath().substring(PREFIX.length());
			byte[] body = ex.getRequestBody().readAllBytes();
			Object[] fault;
			synchronized (this) {
				fault = faults.remove(ex.getRequestMethod() + " " + path);
				reply = fault != null ? fault[1] : route(ex, ex.getRequestMethod() + " " + path, path.split("/"), body);
			}
			if (fault != null)
				status = (Integer) fault[0];
			if (reply == null) {
				status = 404;
				out = new byte[0];
			} else if (reply instanceof byte[]) {
				type = "application/octet-stream";
				out = (byte[]) reply;
			} else {
				if (reply instanceof String)
					type = "text/plain; charset=utf-8";
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal r) {
			status = 400;
			JsonObject err = new JsonObject();
			err.addProperty("code", r.code);
			err.addProperty("text", r.getMessage());
			out = err.toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object route(HttpExchange ex, String call, String[] seg, byte[] body) {
		switch (call) {
		case "GET user/get_temp_account":
			return experience();
		case "POST user/login":
			return login(json(body, 40218));
		case "POST user/add":
			return register(json(body, -1002));
		case "GET user/infoToGlass":
			return info(account(ex, 40002));
		case "PUT user/moduserinfo":
			return modifyInfo(account(ex, 40002), json(body, 40218));
		case "PUT user":
			return changePassword(account(ex, -1016), json(body, -1002));
		case "POST device/token":
			return mintToken(ex, account(ex, 40002));
		case "GET device/listdevice":
			return listGlasses(account(ex, 40002));
		case "PUT device/modifybindingstate":
			return bindingState(account(ex, 40002), json(body, 40218));
		case "PUT device/modifyaccesstoken":
			return resetGlassToken(account(ex, 40002), json(body, 40218));
		case "GET contact":
			JsonObject list = new JsonObject();
			list.add("contacts", array(account(ex, 40002).contacts.values()));
			return list;
		case "POST contact/v1":
		case "PUT contact/v1":
			return saveContact(ex, account(ex, 40002), body, call.startsWith("POST"));
		case "POST timeline/message":
			return timeline(account(ex, 40002), json(body, 40218));
		case "GET useraccesstoken":
			JsonObject tokenList = new JsonObject();
			tokenList.add("useraccesstokens", array(account(ex, 40002).appTokens.values()));
			return tokenList;
		case "POST useraccesstoken":
		case "PUT useraccesstoken":
			return saveAppToken(account(ex, 40002), json(body, 40218), call.startsWith("POST"));
		default:
			break;
		}
		if (call.startsWith("GET user/") && seg.length == 2)
			return sendCode(seg[1]);
		if (call.startsWith("GET user/") && seg.length == 3 && seg[2].equals("profile_image")) {
			for (Account a : accounts)
				if (a.uid.equals(seg[1]) && a.picture != null)
					return a.picture;
			return refuse(40217);
		}
		if (call.startsWith("GET device/getaccesstoken/") && seg.length == 3)
			return glassToken(glass(account(ex, 40002), seg[2], 40004));
		if (call.startsWith("DELETE contact/") && seg.length == 2)
			return account(ex, 40002).contacts.remove(seg[1]) != null ? "ok" : refuse(40211);
		if (call.startsWith("GET contact/") && seg.length == 4 && seg[2].equals("attachment")) {
			byte[] image = account(ex, 40002).attachments.get(seg[1] + "/" + seg[3]);
			return image != null ? image : refuse(40217);
		}
		if (call.startsWith("DELETE useraccesstoken/") && seg.length == 2)
			return account(ex, 40002).appTokens.remove(seg[1]) != null ? "ok" : refuse(40310);
		return null;
	}

	// --- accounts

	private JsonObject experience() {
		Account a = newAccount();
		String[] pair = mint(a);
		JsonObject mut = new JsonObject();
		mut.addProperty("UserId", a.uid);
		mut.addProperty("accessToken", pair[0]);
		mut.addProperty("MutableToken", pair[1]);
		JsonObject o = new JsonObject();
		o.addProperty("Uid", a.uid);
		o.addProperty("Token", issue(a));
		o.addProperty("AccountID", a.uid);
		o.addProperty("AccountBindingState", a.glasses.isEmpty() ? 0 : 1);
		o.add("MutToken", mut);
		return o;
	}

	private JsonObject login(JsonObject b) {
		String name = str(b, "username"), pwd = str(b, "userpwd");
		if (name.isEmpty())
			refuse(40102);
		if (pwd.isEmpty())
			refuse(40103);
		Account a = find(name);
		if (a == null || !pwd.equals(a.pwd))
			refuse(40101);
		return session(a);
	}

	private JsonObject sendCode(String phone) {
		if (!phone.matches("1\\d{10}"))
			refuse(-1010);
		if (find(phone) != null)
			refuse(-1006);
		codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return new JsonObject();
	}

	private JsonObject register(JsonObject b) {
		String phone = str(b, "Mobile"), email = str(b, "Email"), pwd = str(b, "Password");
		if (!phone.matches("1\\d{10}"))
			refuse(-1010);
		if (find(phone) != null)
			refuse(-1006);
		if (!email.isEmpty() && find(email) != null)
			refuse(-1005);
		if (pwd.isEmpty())
			refuse(-1008);
		if (!codes.containsKey(phone))
			refuse(-1013);
		if (!codes.get(phone).equals(str(b, "Smscode")))
			refuse(-1012);
		codes.remove(phone);
		String nickname = str(b, "Nickname");
		addAccount(phone, email.isEmpty() ? null : email, pwd, nickname.isEmpty() ? phone : nickname);
		return session(find(phone));
	}

	private JsonObject info(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("user_id", a.uid);
		o.addProperty("nickname", a.nickname);
		o.addProperty("realname", a.realname);
		o.addProperty("sex", a.sex);
		o.addProperty("birthday", a.birthday);
		o.addProperty("mobile_phone", a.phone == null ? "" : a.phone);
		o.addProperty("email", a.email == null ? "" : a.email);
		o.addProperty("profile_image", a.picture == null ? "" : baseUrl() + "user/" + a.uid + "/profile_image");
		return o;
	}

	private JsonObject modifyInfo(Account a, JsonObject b) {
		if (b.has("Nickname") && str(b, "Nickname").isEmpty())
			refuse(-1007);
		if (b.has("Sex") && !str(b, "Sex").matches("[012]"))
			refuse(-1002);
		if (b.has("Birthday") && !str(b, "Birthday").matches("\\d{4}-\\d{2}-\\d{2}"))
			refuse(-1021);
		if (b.has("Nickname"))
			a.nickname = str(b, "Nickname");
		if (b.has("Realname"))
			a.realname = str(b, "Realname");
		if (b.has("Sex"))
			a.sex = str(b, "Sex");
		if (b.has("Birthday"))
			a.birthday = str(b, "Birthday");
		return info(a);
	}

	private JsonObject changePassword(Account a, JsonObject b) {
		if (a.pwd == null || !a.pwd.equals(str(b, "oldpass")))
			refuse(-1019);
		if (str(b, "newpass").isEmpty())
			refuse(-1008);
		a.pwd = str(b, "newpass");
		return new JsonObject();
	}

	// --- glasses

	private JsonObject mintToken(HttpExchange ex, Account a) {
		if (!"cipherV1".equals(ex.getRequestHeaders().getFirst("CipherVersion")))
			refuse(40020);
		String[] pair = mint(a);
		JsonObject o = new JsonObject();
		o.addProperty("accessToken", pair[0]);
		o.addProperty("encryptMutableToken", pair[1]);
		return o;
	}

	private JsonArray listGlasses(Account a) {
		JsonArray list = new JsonArray();
		for (Glass g : a.glasses.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("SerialNo", g.serial);
			o.addProperty("Model", g.model);
			o.addProperty("BindingState", g.state);
			o.addProperty("AccessToken", g.accessToken);
			list.add(o);
		}
		return list;
	}

	/** 0 unbound, 1 bound; 3 releases the glasses from the account. */
	private JsonObject bindingState(Account a, JsonObject b) {
		Glass g = glass(a, str(b, "serialNo"), 40015);
		String state = str(b, "bindingState");
		if (!g.accessToken.equals(str(b, "accessToken")) || !state.matches("[013]"))
			refuse(40015);
		if (state.equals("3"))
			a.glasses.remove(g.serial);
		g.state = state;
		return glassToken(g);
	}

	private JsonObject resetGlassToken(Account a, JsonObject b) {
		Glass g = glass(a, str(b, "serialNo"), 40004);
		if (!g.accessToken.equals(str(b, "accessToken")))
			refuse(40002);
		g.accessToken = UUID.randomUUID().toString();
		return glassToken(g);
	}

	private JsonObject glassToken(Glass g) {
		JsonObject o = new JsonObject();
		o.addProperty("accessToken", g.accessToken);
		o.addProperty("serialNo", g.serial);
		o.addProperty("bindingState", g.state);
		return o;
	}

	// --- contacts, SMS, app tokens

	/** Multipart: one JSON part (the contact) and an optional image part. */
	private JsonObject saveContact(HttpExchange ex, Account a, byte[] body, boolean add) {
		String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = ctype.indexOf("boundary=");
		if (!ctype.startsWith("multipart/") || at < 0)
			refuse(40212);
		String boundary = "--" + ctype.substring(at + 9).split(";")[0].replace("\"", "");
		String whole = new String(body, StandardCharsets.ISO_8859_1), json = null;
		byte[] image = null;
		String[] parts = whole.split(java.util.regex.Pattern.quote(boundary));
		for (int i = 1; i < parts.length; i++) {
			int split = parts[i].indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = parts[i].substring(0, split).toLowerCase().replace(" ", "");
			String content = parts[i].substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			if (head.contains("content-type:image/"))
				image = content.getBytes(StandardCharsets.ISO_8859_1);
			else if (!head.contains("content-type:") || head.contains("json") || head.contains("text/"))
				json = json == null ? new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : json;
			else
				refuse(40216);
		}
		if (json == null)
			refuse(40214);
		JsonObject b = json(json.getBytes(StandardCharsets.UTF_8), 40218);
		if (str(b, "displayName").isEmpty() || !b.has("phoneNumber") || !b.get("phoneNumber").isJsonArray())
			refuse(40214);
		String id = str(b, "id");
		if (add && id.isEmpty())
			id = String.valueOf(++ids);
		if (add == a.contacts.containsKey(id))
			refuse(add ? 40210 : 40211);
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.addProperty("displayName", str(b, "displayName"));
		c.add("phoneNumber", b.get("phoneNumber"));
		c.add("imageUrls", add ? new JsonArray() : a.contacts.get(id).get("imageUrls"));
		if (image != null) {
			String name = "a" + ++ids;
			a.attachments.put(id + "/" + name, image);
			JsonArray urls = new JsonArray();
			urls.add("cid:" + name);
			c.add("imageUrls", urls);
		}
		a.contacts.put(id, c);
		return c;
	}

	private JsonObject timeline(Account a, JsonObject b) {
		JsonObject party = b.has("creator") ? b.getAsJsonObject("creator") : b.getAsJsonObject("recipients");
		if (str(b, "sourceItemId").isEmpty() || !b.has("text") || party == null || str(party, "phoneNumber").isEmpty())
			refuse(40214);
		b.addProperty("id", String.valueOf(++ids));
		a.timeline.put(str(b, "sourceItemId"), b);
		return b;
	}

	private JsonObject saveAppToken(Account a, JsonObject b, boolean add) {
		if (str(b, "appname").isEmpty())
			refuse(40214);
		String id = add ? String.valueOf(++ids) : str(b, "id");
		if (!add && !a.appTokens.containsKey(id))
			refuse(40310);
		JsonObject t = new JsonObject();
		t.addProperty("Id", id);
		t.addProperty("Userid", a.uid);
		t.addProperty("Openid", "");
		t.addProperty("Access_token", str(b, "access_token"));
		t.addProperty("Tokentype", str(b, "tokentype"));
		t.addProperty("Appname", str(b, "appname"));
		t.addProperty("Created", str(b, "created"));
		t.addProperty("Expires_in", str(b, "expire_id"));
		t.addProperty("Expires_time", "");
		t.addProperty("Username", a.phone != null ? a.phone : "");
		t.addProperty("Userpwd", "");
		a.appTokens.put(id, t);
		return t;
	}

	// --- helpers

	private Account newAccount() {
		Account a = new Account();
		a.uid = String.valueOf(++ids);
		accounts.add(a);
		return a;
	}

	private String issue(Account a) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, a);
		return token;
	}

	private String[] mint(Account a) {
		String[] pair = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
		minted.put(pair[0], a);
		return pair;
	}

	private JsonObject session(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("Uid", a.uid);
		o.addProperty("Uname", a.nickname);
		o.addProperty("Token", issue(a));
		return o;
	}

	private Account find(String login) {
		for (Account a : accounts)
			if (login.equals(a.phone) || login.equals(a.email))
				return a;
		return null;
	}

	/** The account of the Authorization token; a negative code refuses as 60002 with that status. */
	private Account account(HttpExchange ex, int code) {
		Account a = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		if (a == null)
			refuse(code);
		return a;
	}

	private Glass glass(Account a, String serial, int code) {
		Glass g = a.glasses.get(serial);
		if (g == null)
			refuse(code);
		return g;
	}

	private JsonObject json(byte[] body, int code) {
		try {
			return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw refuse(code);
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
	}

	private static JsonArray array(Iterable<JsonObject> items) {
		JsonArray list = new JsonArray();
		for (JsonObject o : items)
			list.add(o);
		return list;
	}

	/** Throws the refusal; a negative code means 60002 with that numeric status as the text. */
	private static Refusal refuse(int code) {
		throw code < 0 ? new Refusal(60002, String.valueOf(-code)) : new Refusal(code, "refused " + code);
	}
}
