/*
 * A plain stand-in for a device: the smart glasses, which these machines lack. It is not the
 * glasses' software; it only lets the app's Bluetooth code run under Robolectric, in tests and in
 * the start runner.
 */
package com.dalvefen.sg.glasses;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.inputmethod.EditorInfo;

import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.common.CommServices.obex.Headerset;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The glasses' stand-in. It serves the phone's two Bluetooth links from state that it keeps and
 * changes: the chat link (one JSON message a line, answered per MESSAGE_ID
 * with the MESSAGE that the phone's response class parses, plus the HID key and mouse reports) and
 * the file link (the OBEX look-alike, through the app's own {@link Headerset}: GET of icons,
 * thumbnails, photos, recordings and the photo list; PUT of vCards, APKs and objects). The host
 * makes the glasses start messages with {@link #send} and the methods named after them.
 * <p>
 * Use: {@code @Config(shadows = Glasses.ShadowDevice.class)}, {@code new Glasses(address).powerOn()};
 * the phone's adapter must be enabled. Every RFCOMM socket that the app opens to that address
 * on the chat or file UUID is served on its own thread; any other socket fails to connect.
 */
public class Glasses {

	public static final UUID CHAT = UUID.fromString("596BDABC-C867-4F69-BC73-0729011FAB1B");
	public static final UUID FILES = UUID.fromString("c1d25690-82d1-11e3-baa7-0800200c9a66");
	private static final String MSG = "com.dalvefen.message.";
	private static final String APP = "com.dalvefen.sg.device.app.";
	private static final byte CONTINUE = (byte) 0x90, SUCCESS = (byte) 0xA0, NOT_FOUND = (byte) 0xC4;
	private static final Gson GSON = new Gson();
	private static volatile Glasses on;

	public final String address;
	public volatile String name = "Stand-in SG";
	public String serial = "SG-0001", memory = "1024 MB", timeZone = "UTC", wifi = "Home";
	public String focus = "", highlighted = "", phone = "", phoneName = "";
	public long clockOffset;
	/** SSID to {BSSID, capabilities, level, password}. */
	public final Map<String, String[]> networks = new LinkedHashMap<>();
	public final Map<String, Item> apps = new LinkedHashMap<>(), media = new LinkedHashMap<>(), recordings = new LinkedHashMap<>();
	public final JsonObject camera = new JsonObject(), recorder = new JsonObject();
	public final List<String> contacts = new ArrayList<>();
	/** The input field in focus, as poll_input_service reports it: {command, serialized EditorInfo}. */
	public String[] input = {"", Communication.serializeEditorInfo(new EditorInfo())};
	public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
	public final List<byte[]> hidReports = new CopyOnWriteArrayList<>();
	public final Map<String, byte[]> received = new ConcurrentHashMap<>();
	/** MESSAGE_IDs left unanswered, so that the phone's request times out. */
	public final Set<String> unanswered = ConcurrentHashMap.newKeySet();
	private final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
	/** File links the phone has open; it closes one a few seconds after its last transfer. */
	public final AtomicInteger fileLinks = new AtomicInteger();
	private volatile boolean running;

	/** An app (id, name, type, icon), a photo or video (path, path, MIME type, picture, thumbnail) or a recording (path, title, MIME type, audio). */
	public static final class Item {
		public final String id, name, type;
		public final long created = System.currentTimeMillis();
		public final byte[] data, thumb;

		public Item(String id, String name, String type, byte[] data, byte[] thumb) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.data = data;
			this.thumb = thumb;
		}
	}

	public Glasses(String address) {
		this.address = address;
		networks.put("Home", new String[] {"00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", "-45", "home-pass"});
		networks.put("Office", new String[] {"00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", "-62", "office-pass"});
		networks.put("Cafe", new String[] {"00:11:22:33:44:03", "[ESS]", "-78", ""});
		addApp(APP + "clock", "Clock", "clock", 0x3F51B5);
		addApp(APP + "camera", "Camera", "camera", 0xE53935);
		addApp(APP + "gallery", "Gallery", "gallery", 0x43A047);
		addApp(APP + "contacts", "Contacts", "contacts", 0xFB8C00);
		addApp(APP + "audiorecorder", "Audio Recorder", "audio_recorder", 0x8E24AA);
		addApp(APP + "calendar", "Calendar", "calendar", 0x00897B);
		addMedia("DCIM/Camera/IMG_0001.jpg", "image/jpeg", 0x1E88E5);
		addMedia("DCIM/Camera/IMG_0002.jpg", "image/jpeg", 0xFDD835);
		addMedia("DCIM/Camera/VID_0001.mp4", "video/mp4", 0x6D4C41);
		addRecording("Memo 1");
		addRecording("Memo 2");
		for (String key : new String[] {"pictureResolution", "videoFps", "exposure", "whiteBalance", "zoom", "colorFilter"}) {
			camera.addProperty(key, 0);
		}
		for (String key : new String[] {"saturation", "sharpness", "contrast", "brightness"}) {
			camera.addProperty(key, 50);
		}
		camera.add("focusArea", JsonParser.parseString("{\"left\":0,\"top\":0,\"right\":640,\"bottom\":360}"));
		recorder.addProperty("maxFileSizeMB", 10);
		recorder.addProperty("formatIndex", 0);
	}

	public Glasses powerOn() {
		running = true;
		on = this;
		return this;
	}

	public void powerOff() {
		running = false;
		on = null;
	}

	// Messages that the glasses start. MESSAGE is what the phone's receivers read from the "app" extra.

	/** The last message with this MESSAGE_ID that the phone sent, or null. */
	public JsonObject lastRequest(String messageId) {
		JsonObject last = null;
		for (JsonObject r : requests)
			if (r.get("MESSAGE_ID").getAsString().equals(messageId))
				last = r;
		return last;
	}

	public void send(String messageId, Object message) {
		JsonObject m = new JsonObject();
		m.addProperty("MESSAGE_ID", messageId);
		m.add("MESSAGE", GSON.toJsonTree(message));
		outbox.add(m.toString());
	}

	public synchronized void appGainedFocus(String appId) {
		focus = appId;
		send(APP + "gained_focus", appId);
	}

	public synchronized void appLostFocus() {
		send(APP + "lost_focus", focus);
		focus = "";
	}

	/** pageMessageId: e.g. the gallery's gallery_commands, move_contact_gallery, move_audio_recordings_library or _detail. */
	public void pageMoved(String pageMessageId, int position) {
		send(pageMessageId, String.valueOf(position));
	}

	public void sendSms(String receiver, String body, String contactId) {
		JsonObject sms = new JsonObject();
		sms.addProperty("receiver", receiver);
		sms.addProperty("body", body);
		sms.addProperty("contactid", contactId);
		send(MSG + "sendsms", sms.toString());
	}

	public void answerCall() {
		send(MSG + "incoming_call.accepted_smartglass", "");
	}

	public void rejectCall() {
		send(MSG + "incoming_call.rejected_smartglass", "");
	}

	public synchronized void openTouchpad(EditorInfo field) {
		input = new String[] {MSG + "opentouchpad", Communication.serializeEditorInfo(field)};
		send(input[0], input[1]);
	}

	public synchronized void openKeyboard(EditorInfo field) {
		input = new String[] {MSG + "openkeyboard", Communication.serializeEditorInfo(field)};
		send(input[0], input[1]);
	}

	public synchronized void highlightApp(String appId) {
		highlighted = appId;
		send(MSG + "highlight_app", appId);
	}

	// The chat link

	private void chat(Link link) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			for (String m; (m = outbox.poll()) != null; ) {
				link.send((m + "\n").getBytes(StandardCharsets.UTF_8));
			}
			if (link.idle()) {
				continue;
			}
			int b = link.in.read();
			// A HID report (0xA1, 0x01 keyboard or 0x02 mouse) has a fixed length and may hold 0x0A.
			if (b != '\n' || isShortReport(line.toByteArray())) {
				line.write(b);
				continue;
			}
			byte[] bytes = line.toByteArray();
			line.reset();
			if (bytes.length > 0 && (bytes[0] & 0xFF) == 0xA1) {
				hidReports.add(bytes);
			} else if (bytes.length > 0) {
				request(link, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static boolean isShortReport(byte[] l) {
		return l.length > 0 && (l[0] & 0xFF) == 0xA1 && l.length < (l.length > 1 && l[1] == 1 ? 10 : 5);
	}

	private void request(Link link, String text) throws IOException {
		JsonObject req;
		try {
			req = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			return;
		}
		requests.add(req);
		String id = req.get("MESSAGE_ID").getAsString();
		if (unanswered.contains(id)) {
			return;
		}
		JsonElement message;
		try {
			message = answer(id, req.get("METASTRING").getAsString(), req.get("MESSAGE"));
		} catch (RuntimeException e) {
			message = null;
		}
		JsonObject rep = new JsonObject();
		rep.add("REQUEST_ID", req.get("REQUEST_ID"));
		rep.addProperty("MESSAGE_ID", id);
		rep.add("MESSAGE", message != null ? message : new JsonPrimitive(""));
		rep.addProperty("RESPONSE_STATUS", message != null ? "SUCCESS" : "FAILURE");
		link.send((rep + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** The reply's MESSAGE, or null for a refused request. */
	private synchronized JsonElement answer(String id, String meta, JsonElement message) {
		String text = message.isJsonPrimitive() ? message.getAsString() : message.isJsonNull() ? "" : message.toString();
		JsonElement done = new JsonPrimitive("");
		if (id.startsWith(MSG + "get_device_info")) {
			return deviceInfo();
		}
		switch (id) {
			case MSG + "set_dev_name":
				name = text;
				return done;
			case MSG + "get_applications":
				phone = text;
				return appList();
			case MSG + "set_bluetooth_name":
				phoneName = text;
				return done;
			case MSG + "launch_application":
			case MSG + "launch_activity":
				focus = text;
				return done;
			case MSG + "highlight_app":
				highlighted = text;
				return done;
			case MSG + "uninstall_apk":
				return apps.remove(text) != null ? done : null;
			case MSG + "app_commands":
				command(meta, text);
				return done;
			case MSG + "get_time":
				JsonObject time = new JsonObject();
				time.addProperty("time", now());
				time.addProperty("timeZone", timeZone);
				return time;
			case MSG + "set_time":
				clockOffset = message.getAsLong() - System.currentTimeMillis();
				return done;
			case MSG + "set_time_zone":
				timeZone = text;
				return done;
			case MSG + "get_wifi_networks":
			case MSG + "update_wifi_networks":
				return wifiInfo();
			case MSG + "connect_to_wifi":
				JsonArray a = message.getAsJsonArray();
				String[] network = networks.get(a.get(0).getAsString());
				String password = a.get(2).isJsonNull() ? "" : a.get(2).getAsString();
				if (network == null || !security(network[1]).equals(a.get(1).getAsString())
						|| !network[3].isEmpty() && !network[3].equals(password)) {
					return null;
				}
				wifi = a.get(0).getAsString();
				return done;
			case MSG + "get_connected_wifi_info":
				return GSON.toJsonTree(networks.containsKey(wifi)
						? new String[] {"385984704", "192.168.1.23", wifi, networks.get(wifi)[0]}
						: new String[] {"0", "0.0.0.0", "", ""});
			case MSG + "get_camera_settings":
				return camera.deepCopy();
			case MSG + "get_audio_settings":
				return recorder.deepCopy();
			case MSG + "audio_recordings_count":
				JsonArray list = new JsonArray();
				for (Item r : recordings.values()) {
					JsonObject o = new JsonObject();
					o.addProperty("duration", r.data.length / 800);
					o.addProperty("title", r.name);
					o.addProperty("path", r.id);
					o.add("date", GSON.toJsonTree(new Date(r.created)));
					list.add(o);
				}
				return list;
			case MSG + "get_photo_count":
				return new JsonPrimitive(media.size());
			case MSG + "poll_input_service":
				return GSON.toJsonTree(input);
			default:
				// Notices (calls, SMS, reminders), touch pad and key events, statuses: taken as they are.
				return done;
		}
	}

	/** App commands: METASTRING is the app's channel, MESSAGE the command, "command------argument" for some. */
	private void command(String channel, String command) {
		String[] parts = command.split("------", 2);
		if (channel.endsWith("camera_settings") && command.startsWith("{")) {
			// {"white balance":"2"} sets whiteBalance, {"focus":{...}} the focus area.
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(command).getAsJsonObject().entrySet()) {
				String key = e.getKey().equals("focus") ? "focusArea" : e.getKey();
				camera.add(Pattern.compile("[ _](\\w)").matcher(key).replaceAll(m -> m.group(1).toUpperCase()), e.getValue());
			}
		} else if (channel.endsWith("audio_settings_max_file_size")) {
			recorder.addProperty("maxFileSizeMB", Integer.parseInt(command));
		} else if (channel.endsWith("audio_settings_file_name_prefix")) {
			recorder.addProperty("formatIndex", Integer.parseInt(command));
		} else if (command.endsWith("take_picture")) {
			addMedia(String.format("DCIM/Camera/IMG_%04d.jpg", media.size() + 1), "image/jpeg", 0x00ACC1);
			send(MSG + "picture_taken", channel);
		} else if (command.endsWith("start_video")) {
			send(MSG + "recording_started", channel);
		} else if (command.endsWith("stop_video")) {
			addMedia(String.format("DCIM/Camera/VID_%04d.mp4", media.size() + 1), "video/mp4", 0x5E35B1);
			send(MSG + "recording_stopped", channel);
		} else if (parts[0].endsWith("save_audiorecording")) {
			addRecording(parts[1]);
		} else if (parts[0].endsWith("delete_audiorecording") && parts.length > 1) {
			// The phone lists the recordings newest first.
			List<String> paths = new ArrayList<>(recordings.keySet());
			recordings.remove(paths.get(paths.size() - 1 - Integer.parseInt(parts[1])));
		}
	}

	private JsonObject deviceInfo() {
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm");
		date.setTimeZone(TimeZone.getTimeZone(timeZone));
		time.setTimeZone(TimeZone.getTimeZone(timeZone));
		String[] network = networks.get(wifi);
		JsonObject d = new JsonObject();
		d.addProperty("uniqueID", serial);
		d.addProperty("address", address);
		d.addProperty("name", name);
		d.addProperty("ramSize", memory);
		d.addProperty("formattedDate", date.format(new Date(now())));
		d.addProperty("formattedTime", time.format(new Date(now())));
		d.addProperty("wifiNetworkSSID", network != null ? wifi : "");
		d.addProperty("wifiNetworkBSSID", network != null ? network[0] : "");
		d.addProperty("displayHeight", 360);
		d.addProperty("displayWidth", 640);
		return d;
	}

	private JsonArray appList() {
		JsonArray list = new JsonArray();
		for (Item app : apps.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("appID", app.id);
			o.addProperty("appName", app.name);
			o.addProperty("appVersion", "1.0");
			o.addProperty("appType", app.type);
			o.addProperty("appVersionCode", "1");
			list.add(o);
		}
		return list;
	}

	/** The security that a network's capabilities give, as the phone names it: EAP, PSK, WEP or Open. */
	private static String security(String capabilities) {
		for (String mode : new String[] {"EAP", "PSK", "WEP"}) {
			if (capabilities.contains(mode)) {
				return mode;
			}
		}
		return "Open";
	}

	private JsonObject wifiInfo() {
		JsonArray results = new JsonArray();
		for (Map.Entry<String, String[]> n : networks.entrySet()) {
			JsonObject r = new JsonObject();
			r.addProperty("SSID", n.getKey());
			r.addProperty("BSSID", n.getValue()[0]);
			r.addProperty("capabilities", n.getValue()[1]);
			r.addProperty("level", Integer.parseInt(n.getValue()[2]));
			r.addProperty("frequency", 2437);
			results.add(r);
		}
		JsonObject w = new JsonObject();
		w.addProperty("currentWifiNetworkBSSID", networks.containsKey(wifi) ? networks.get(wifi)[0] : "");
		w.add("scanResults", results);
		return w;
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	// The file link: CONNECT, GET "<MESSAGE_ID>:<path>" (CONTINUE with BODY until END_OF_BODY), PUT (CONTINUE until END_OF_BODY), DISCONNECT.

	private void files(Link link) throws IOException {
		ByteArrayOutputStream put = new ByteArrayOutputStream();
		String putName = "", putKind = "";
		byte[] get = null;
		int sent = 0;
		while (true) {
			Headerset req = Headerset.parseHeader(link);
			int op = req.getOpCode() & 0x7F;
			Headerset rep = Headerset.createHeader(SUCCESS);
			if (req.hasHeader(Headerset.DESCRIPTION)) {
				putName = (String) req.getHeader(Headerset.NAME);
				putKind = (String) req.getHeader(Headerset.DESCRIPTION);
				put.reset();
			}
			if (op == 0x02) {
				boolean more = req.hasHeader(Headerset.BODY);
				put.write((byte[]) req.getHeader(more ? Headerset.BODY : Headerset.END_OF_BODY));
				if (more) {
					rep = Headerset.createHeader(CONTINUE);
				} else {
					receive(putName, putKind, put.toByteArray());
				}
			} else if (op == 0x03) {
				if (req.hasHeader(Headerset.NAME)) {
					get = file((String) req.getHeader(Headerset.NAME));
					sent = 0;
				}
				if (get == null) {
					rep = Headerset.createHeader(NOT_FOUND);
				} else {
					byte[] chunk = Arrays.copyOfRange(get, sent, Math.min(get.length, sent + 60000));
					sent += chunk.length;
					boolean more = sent < get.length;
					if (more) {
						rep = Headerset.createHeader(CONTINUE);
					}
					rep.setHeader(Headerset.LENGTH, (long) get.length);
					rep.setHeader(more ? Headerset.BODY : Headerset.END_OF_BODY, chunk);
				}
			}
			rep.setHeader(Headerset.CONNECTION_ID, 1L);
			link.send(rep.getHeaderStream());
		}
	}

	private synchronized byte[] file(String name) {
		String id = name.substring(0, Math.max(0, name.indexOf(':')));
		String path = name.substring(name.indexOf(':') + 1);
		Item app = apps.get(path), picture = media.get(path), recording = recordings.get(path);
		if (id.equals(MSG + "get_app_icon")) {
			return app != null ? app.data : null;
		} else if (id.startsWith(MSG + "get_thumbnail_photo")) {
			return picture != null ? picture.thumb : null;
		} else if (id.startsWith(MSG + "get_full_scale_photo")) {
			return picture != null ? picture.data : null;
		} else if (id.startsWith(MSG + "get_audio_recording")) {
			return recording != null ? recording.data : null;
		} else if (id.equals(MSG + "galler_photo_url")) {
			JsonArray paths = new JsonArray();
			for (Item m : media.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("path", m.id);
				o.addProperty("orientation", 0);
				o.addProperty("mimeType", m.type);
				o.addProperty("created", m.created);
				paths.add(o);
			}
			JsonObject list = new JsonObject();
			list.add("photoPaths", paths);
			return list.toString().getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}

	private synchronized void receive(String name, String kind, byte[] data) {
		received.put(name, data);
		if (kind.contains("fetched_contacts")) {
			contacts.clear();
			for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.startsWith("FN")) {
					contacts.add(line.substring(line.indexOf(':') + 1));
				}
			}
		} else if (kind.endsWith("install_apk")) {
			String id = name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.apk$", "");
			addApp(id, id, "General", 0x757575);
			send(MSG + "apps_updated", id);
		}
	}

	private void addApp(String id, String appName, String type, int color) {
		apps.put(id, new Item(id, appName, type, image(96, 96, color), null));
	}

	private void addMedia(String path, String mimeType, int color) {
		media.put(path, new Item(path, path, mimeType, image(640, 360, color), image(160, 90, color)));
	}

	private void addRecording(String title) {
		byte[] audio = new byte[8000 + 800 * recordings.size()];
		recordings.put("Recordings/" + title + ".3gp", new Item("Recordings/" + title + ".3gp", title, "audio/3gpp", audio, null));
	}

	/** A PNG of one colour. */
	private static byte[] image(int width, int height, int rgb) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * One socket's pipes, seen from the glasses. Reads poll: a blocking pipe read fails once the
	 * app's thread that last wrote has ended, and the app writes from short-lived threads.
	 */
	private final class Link extends InputStream {
		final BluetoothSocket socket;
		final InputStream in;
		final OutputStream out;
		boolean connected;

		Link(BluetoothSocket socket) {
			ShadowBluetoothSocket pipes = Shadow.extract(socket);
			this.socket = socket;
			in = pipes.getOutputStreamSink();
			out = pipes.getInputStreamFeeder();
		}

		/** True after a short wait when nothing has come; throws once the app closed the socket. */
		boolean idle() throws IOException {
			if (in.available() > 0) {
				return false;
			}
			connected |= socket.isConnected();
			if (!running || connected && !socket.isConnected()) {
				throw new IOException("link closed");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			while (idle()) {
			}
			return in.read();
		}

		/** One message a write, flushed so the app's reader wakes at once. */
		void send(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}
	}

	private void serve(BluetoothSocket socket, boolean chat) {
		Link link = new Link(socket);
		if (!chat) {
			fileLinks.incrementAndGet();
		}
		Thread t = new Thread(() -> {
			try {
				if (chat) {
					chat(link);
				} else {
					files(link);
				}
			} catch (IOException e) {
				// The phone closed the link or the glasses were switched off.
				if (!chat) {
					fileLinks.decrementAndGet();
				}
			}
		}, chat ? "glasses-chat" : "glasses-files");
		t.setDaemon(true);
		t.start();
	}

	/** The phone's view of the glasses: a fresh socket per connection, served while they are on. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return socket(uuid);
		}

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			return socket(uuid);
		}

		@Implementation
		protected String getName() {
			Glasses g = on;
			return g != null && g.address.equals(device.getAddress()) ? g.name : super.getName();
		}

		private BluetoothSocket socket(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			Glasses g = on;
			if (g != null && g.address.equals(device.getAddress()) && (CHAT.equals(uuid) || FILES.equals(uuid))) {
				g.serve(socket, CHAT.equals(uuid));
			} else {
				((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("no such device"));
			}
			return socket;
		}
	}
}
