/*
 * Provides the abstract base for a connection: a per-instance state field, a hook for passing
 * incoming messages to a handler, and the string constants used as topics, extras and broadcast
 * actions. Subclasses supply the transport, such as sending, connecting, start and stop. They move
 * between states through changeState, which can turn each old-to-new pair into a connection event
 * and send it as a local broadcast before storing the new state. Incoming messages go through
 * onReceivedMessage to whatever IMessageHandler was last set. Static helpers turn KeyEvent and
 * EditorInfo into comma- or pipe-separated text and back, and post key and mouse events as local
 * broadcasts.
 */
package com.dalvefen.sg.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.dalvefen.sg.shared.utilities.Logger;

import java.util.Arrays;

/**
 * Shared base for a connection. It holds the topic and extra strings, tracks the
 * connection's state and reports its transitions as local broadcasts. It also converts key and
 * editor events to and from text.
 */
public abstract class Communication {
	/**
	 * Looked up once in the constructor and used only by sendEventBroadcast; the static broadcast
	 * helpers get their own instance from the context they are given.
	 */
	private final LocalBroadcastManager broadcastManager;
	/**
	 * While false, changeState still records the new state but logs nothing and sends no event, so
	 * a subclass must set this to true before its transitions are published.
	 */
	protected boolean broadcastEvents = false; // Defaulted OFF
	/**
	 * This connection's own state, so that the file link's changes leave the chat link's alone.
	 */
	protected Enums.CommunicationState mState = Enums.CommunicationState.DISCONNECTED;
	/**
	 * Set once in the constructor to the application context rather than the caller's context, so
	 * a long-lived connection does not keep an activity alive.
	 */
	protected Context ctx;

	// Constants
	public static final String GLOBAL_BROADCAST_KEY_EVENT = "com.dalvefen.sg.common.key_event";
	public static final String GLOBAL_EXTRA_KEY_EVENT_STRING = "key_event";
	public static final String LOCAL_BROADCAST_KEY_EVENT = "com.dalvefen.sg.common.key_event";
	public static final String LOCAL_EXTRA_KEY_EVENT_STRING = "key_event";

	public static final String LOCAL_BROADCAST_MOUSE_EVENT = "com.dalvefen.sg.common.mouse_event";
	/**
	 * broadcastLocalMouseEvent stores int values under the X and Y keys and a boolean under the
	 * button key, so receivers must read them with the matching getters.
	 */
	public static final String EXTRA_MOUSE_X_INT = "x_pos";
	public static final String EXTRA_MOUSE_Y_INT = "y_pos";
	public static final String EXTRA_BTN1_STATE_BOOL = "btn1_state";

	public static final String LOCAL_BROADCAST_ENSURE_DISCOVERABLE = "com.dalvefen.message.ensure_discoverable";
	public static final String LOCAL_BROADCAST_DISABLE_DISCOVERABLE = "com.dalvefen.message.disable_discoverable";

	public static final String LOCAL_BROADCAST_POLL_INPUTSERVICE = "com.dalvefen.sg.common.poll_input_service";
	public static final String LOCAL_BROADCAST_POLL_RESULT = "com.dalvefen.sg.common.poll_result";

	public static final String LOCAL_BROADCAST_APP_HIGHLIGHT = "com.dalvefen.message.highlight_app";
	public static final String LOCAL_EXTRA_APP_ID_STRING = "appId";

	public static final String LOCAL_BROADCAST_VERT_SCROLL = "com.dalvefen.sg.device.vert_scroll";
	public static final String EXTRA_SCROLL_DISTANCE_FLOAT = "scroll_distance";

	public static final String LOCAL_BROADCAST_HORIZ_SCROLL = "com.dalvefen.sg.device.horiz_scroll";

	public static final String EXTRA_EDITOR_INFO_STRING = "editorInfo";

	/* Delimiter used to split different messages */
	public static final String DELIMITER = "------";

	/**
	 * Every intent from sendEventBroadcast uses this action, and the event's getValue() result
	 * goes under EXTRA_EVENT, so listeners tell transitions apart by that extra alone.
	 */
	public static final String BROADCAST_CONNECTION_EVENT_CHANGE = "com.dalvefen.broadcast.connection.eventchange";
	public static final String EXTRA_EVENT = "event";
	/* Constants used at transmission management */
	public static final String FAILURE = "FAILURE";
	public static final String SUCCESS = "SUCCESS";
	public static final String NA = "NA";
	public static final String DATA_TYPE_RAW = "dalvefen/rawData";
	public static final String DATA_TYPE_FILE = "fileData";
	public static final String DATA_TYPE_OBJECT = "dalvefen/objectData";
	public static final String METASTRING = "METASTRING";
	public static final String EXTRA_DATA_TYPE = "DATA_TYPE";
	public static final String EXTRA_DATA = "DATA";
	public static final String EXTRA_DATA_COUNT = "COUNT";
	public static final String EXTRA_DATA_TOTAL_COUNT = "TOTAL_COUNT";
	public static final String EXTRA_DATA_KEYS = "KEYS";
	public static final String EXTRA_PROGRESS_FLOAT = "PROGRESS";
	public static final String EXTRA_FORMAT_INDEX = "formatIndex";
	public static final String RESPONSE_STATUS = "RESPONSE_STATUS";
	public static final String MESSAGE = "MESSAGE";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String MESSAGE_ID = "MESSAGE_ID";

	public static final String EXTRA_MAX_FILE_MB = "maxFileSizeMB";

	public static final String MSG_GET_DEVICE_INFO = "com.dalvefen.message.get_device_info";
	public static final String MSG_GET_DEVICE_INFO_CONNECTING = "com.dalvefen.message.get_device_info_connecting";
	public static final String MSG_GET_DEVICE_INFO_PAIRING = "com.dalvefen.message.get_device_info_pairing";

	public static final String MSG_KEYPAD_PRESS = "com.dalvefen.message.keypad_press";

	public static final String MSG_KEYBOARD_OPEN = "com.dalvefen.message.openkeyboard";
	public static final String MSG_TOUCHPAD_OPEN = "com.dalvefen.message.opentouchpad";

	public static final String MSG_MOUSEPAD_MOVEMENT = "com.dalvefen.message.mousepad_movement";
	public static final String MSG_MOUSEPAD_ACTIVATE = "com.dalvefen.message.mousepad_activate";
	public static final String MSG_MOUSEPAD_DOWN = "com.dalvefen.message.mousepad_down";
	public static final String MSG_MOUSEPAD_UP = "com.dalvefen.message.mousepad_up";
	public static final String MSG_MOUSEPAD_CLICK = "com.dalvefen.message.mousepad_click";
	public static final String MSG_VERTICAL_SCROLL = "com.vuix.message.vertical_scroll";
	public static final String MSG_HORIZONTAL_SCROLL = "com.dalvefen.message.horizontal_scroll";

	public static final String MSG_GET_WIFI_NETWORKS = "com.dalvefen.message.get_wifi_networks";
	public static final String MSG_UPDATE_WIFI_NETWORKS = "com.dalvefen.message.update_wifi_networks";
	public static final String MSG_CONNECT_TO_WIFI = "com.dalvefen.message.connect_to_wifi";
	public static final String MSG_GET_CONNECTED_WIFI_INFO = "com.dalvefen.message.get_connected_wifi_info";

	public static final String MSG_GET_APP_ICON = "com.dalvefen.message.get_app_icon";
	public static final String MSG_GET_APPLICATIONS = "com.dalvefen.message.get_applications";
	public static final String MSG_UPDATE_LOCAL_APP_LIST = "com.dalvefen.message.update_local_apps_list";
	public static final String MSG_APPS_LIST_UPDATED = "com.dalvefen.message.apps_updated";
	public static final String MSG_LAUNCH_APPLICATION = "com.dalvefen.message.launch_application";
	public static final String MSG_LAUNCH_ACTIVITY = "com.dalvefen.message.launch_activity";
	public static final String MSG_INSTALL_APK = "com.dalvefen.message.install_apk";
	public static final String MSG_UNINSTALL_APK = "com.dalvefen.message.uninstall_apk";

	public static final String MSG_GET_CAMERA_SETTINGS = "com.dalvefen.message.get_camera_settings";
	public static final String MSG_GET_AUDIO_SETTINGS = "com.dalvefen.message.get_audio_settings";

	public static final String MSG_GET_TIME = "com.dalvefen.message.get_time";
	public static final String MSG_SET_TIME = "com.dalvefen.message.set_time";
	public static final String MSG_SET_TIME_ZONE = "com.dalvefen.message.set_time_zone";
	public static final String MSG_DEVICE_COMMANDS = "com.dalvefen.message.device_commands";
	public static final String MSG_CONNECT_DEVICE = "com.dalvefen.message.connect_device";

	public static final String MSG_SET_BLUETOOTH_NAME = "com.dalvefen.message.set_bluetooth_name";

	public static final String MSG_PARTNER_COMMANDS = "com.dalvefen.message.partner_commands";
	public static final String MSG_GET_FULL_SCALE_PHOTO = "com.dalvefen.message.get_full_scale_photo";

	// Pictures
	public static final String MSG_GET_THUMBNAIL_PHOTO =
			"com.dalvefen.message.get_thumbnail_photo";
	public static final String MSG_GET_PHOTO_COUNT =
			"com.dalvefen.message.get_photo_count";
	public static final String MSG_GET_PHOTO_URL =
			"com.dalvefen.message.galler_photo_url";
	public static final String MSG_GALLERY_PHOTO_URL_LIST =
			"com.dalvefen.message.gallery_photo_count";
	public static final String MSG_PICTURE_TAKEN =
			"com.dalvefen.message.picture_taken";
	public static final String MSG_PICTURE_FAILED =
			"com.dalvefen.message.picture_failed";
	public static final String MSG_GALLERY_COMMANDS =
			"com.dalvefen.sg.device.app.gallery.gallery_commands";
	public static final String MSG_FILE_LIMIT_REACHED =
			"com.dalvefen.message.file_limit_reached";
	public static final String MSG_RECORDING_STARTED =
			"com.dalvefen.message.recording_started";
	public static final String MSG_RECORDING_STOPPED =
			"com.dalvefen.message.recording_stopped";
	public static final String MSG_RECORDING_FAILED =
			"com.dalvefen.message.recording_failed";
	public static final String MSG_PLAY_VIDEO_RECORDING =
			"com.dalvefen.message.play_video_recording";
	public static final String MSG_PLAY_AUDIO_RECORDING =
			"com.dalvefen.message.play_audio_recording";
	public static final String MSG_GET_AUDIO_RECORDING =
			"com.dalvefen.message.get_audio_recording";
	public static final String MSG_GET_CONTACT_PHOTO =
			"com.dalvefen.message.get_contact_photo";

	// Contacts
	public static final String MSG_NEW_CONTACT_PHOTO = "com.dalvefen.message.new_contact_photo";
	public static final String MSG_GET_CONTACTS = "com.dalvefen.message.fetch_contacts";
	public static final String MSG_RECEIVED_CONTACTS = "com.dalvefen.message.fetched_contacts";
	public static final String MSG_CONTACTS_COMMANDS = "com.dalvefen.sg.device.app.contacts.contacts_commands";
	public static final String MSG_MOVE_CONTACT_GALLERY = "com.dalvefen.message.move_contact_gallery";

	// Phone
	public final static String MSG_INCOMING_CALL = "com.dalvefen.message.incoming_call";
	public final static String MSG_INCOMING_CALL_REJECTED_SG = "com.dalvefen.message.incoming_call.rejected_smartglass";
	public final static String MSG_INCOMING_CALL_REJECTED_SP = "com.dalvefen.message.incoming_call.rejected_smartphone";
	public final static String MSG_INCOMING_CALL_ACCEPTED_SG = "com.dalvefen.message.incoming_call.accepted_smartglass";
	public final static String MSG_INCOMING_CALL_ACCEPTED_SP = "com.dalvefen.message.incoming_call.accepted_smartphone";
	public final static String MSG_OUTGOING_CALL_SG = "com.dalvefen.message.outgoing_call_smartglass";
	public final static String MSG_OUTGOING_CALL_SP = "com.dalvefen.message.outgoing_call_smartphone";
	public final static String MSG_OUTGOING_CALL_COMPLETED_SP = "com.dalvefen.message.outgoing_call.rejected_smartphone";

	// Calendar
	public static final String MSG_MOVE_CALENDAR_TO_PREV_DAY = "com.dalvefen.message.move_calendar_prev_day";
	public static final String MSG_MOVE_CALENDAR_TO_NEXT_DAY = "com.dalvefen.message.move_calendar_next_day";
	public static final String MSG_CALENDAR_DETAILS_TODAY = "com.dalvefen.message.calendar_details_today";
	public static final String MSG_CALENDAR_REMINDER = "com.dalvefen.message.calendar_reminder";
	public static final String MSG_CALENDAR_DATA = "com.dalvefen.sg.device.app.calendar.data";

	//Audio Recording
	public static final String MSG_AUDIO_RECORDINGS_COUNT = "com.dalvefen.message.audio_recordings_count";
	public static final String MSG_LAUNCH_AUDIO_PREVIEW = "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_preview";
	public static final String MSG_MOVE_AUDIO_RECORDINGS = "com.dalvefen.message.move_audio_recordings_detail";
	public static final String MSG_MOVE_AUDIO_RECORDINGS_LIBRARY = "com.dalvefen.message.move_audio_recordings_library";
	public static final String MSG_AUDIO_RECORDER_COMMANDS = "com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands";

	// Messages
	public static final String MSG_INCOMING_SMS = "com.dalvefen.message.incoming_sms";
	public static final String MSG_SENDSMS = "com.dalvefen.message.sendsms";
	public static final String MSG_SENDSMS_SUCCESS = "com.dalvefen.message.sendsms.success";
	public static final String MSG_SENDSMS_FAILED = "com.dalvefen.message.sendsms.failed";
	public static final String MSG_RECEIVERSMS_SUCCESS = "com.dalvefen.message.receiversms.success";
	public static final String MSG_SMS_RECIVER = "com.dalvefen.message.sms.reciver";

	public static final String MSG_BLUETOOTH_BECONNECTED = "com.dalvefen.message.beconnected";
	public static final String MSG_SET_DEVICE_NAME = "com.dalvefen.message.set_dev_name";

	//Hardware test
	public static final String MSG_REQUEST_TEST = "com.dalvefen.message.request_test";
	public static final String MSG_REQUEST_SUCCESS = "com.dalvefen.message.request_success";
	public static final String MSG_REQUEST_FAILED = "com.dalvefen.message.request_failed";
	public static final String MSG_REQUEST_ENDTEST = "com.dalvefen.message.request_endtest";
	public static final String MSG_REQUEST_TEST_SUCCESS = "com.dalvefen.message.request_test.success";


	//Filesystem busy
	public static final String EBUSY = "EBUSY";

	public static final String START_SYNCTOKEN = "com.drabenor.glass.start.synctoken";
	public static final String END_SYNCTOKEN = "com.drabenor.glass.end.synctoken";
	public static final String ERROR_SYNCTOKEN = "com.drabenor.glass.error.synctoken";
	public static final String EMPTY_UploadToken = "com.drabenor.glass.empty.bdpcstoken";

	public static final String START_UploadPicVideo = "com.drabenor.glass.start.uploadpicvideo";
	public static final String END_UploadPicVideo = "com.drabenor.glass.end.uploadpicvideo";
	public static final String ERROR_UploadPicVideo = "com.drabenor.glass.error.uploadpicvideo";

	public static final String START_DELETE_TIMELINE_FILE = "com.drabenor.glass.start.delete.timeline";
	public static final String END_DELETE_TIMELINE_FILE = "com.drabenor.glass.end.delete.timeline";

	public static final String START_Download = "com.drabenor.glass.start.download";
	public static final String END_Download = "com.drabenor.glass.end.download";
	public static final String BREAK_Download = "com.drabenor.glass.break.download";

	public static final String MSG_HIGHLIGHT_APP = "com.dalvefen.message.highlight_app";
	public static final String MSG_POLL_INPUT_SERVICE = "com.dalvefen.message.poll_input_service";
	public static final String MSG_APP_LOST_FOCUS = "com.dalvefen.sg.device.app.lost_focus";
	public static final String MSG_APP_GAINED_FOCUS = "com.dalvefen.sg.device.app.gained_focus";
	public static final String MSG_APP_COMMANDS = "com.dalvefen.message.app_commands";
	public static final String MSG_VIEW_GAINED_FOCUS = "com.dalvefen.device.app.view_gained_focus";

	//Abstract Methods

	private IMessageHandler messageHandler;

	/**
	 * Replaces any earlier handler; passing null stops delivery, because onReceivedMessage then
	 * drops each incoming message.
	 */
	public void setMessageHandler(IMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * Package-private entry point that subclasses call when a message arrives. It forwards topic,
	 * message and metadata unchanged, and silently discards them when no handler has been set.
	 */
	void onReceivedMessage(String topic, String message, final Bundle metaData) {
		if (messageHandler != null) {
			messageHandler.onReceivedMessage(topic, message, metaData);
		}
	}

	public abstract boolean sendMessage(String msg);

	public abstract boolean sendFile(String filePath, String msg, boolean deleteScratchFile, String mime);

	public abstract boolean sendFileData(byte[] data, String fileName, boolean deleteScratchFile, String mime);

	public abstract void connectDevice(String deviceAddress);

	public abstract void disconnectDevice();

	public abstract String getDeviceAddress();

	public abstract boolean reconnect(final boolean endCurrent);

	/**
	 * Start should start accepting incoming connections on
	 * a background thread.
	 */
	public abstract void start();

	public abstract void stop();

	/**
	 * Returns true if connected, connecting, or 'listening'
	 */
	public abstract boolean isActive();


	//Common implementations

	Communication(Context c) {
		// The constructor is package-private, so every subclass must live in this package. The
		// broadcast manager is fetched after ctx is set because it is looked up from that
		// application context.
		ctx = c.getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance(ctx);
	}

	/**
	 * Maps a transition to a connection event, then stores the new state. For example, CONNECTING
	 * to CONNECTED with broadcastEvents on logs the change, sends EVENT_ESTABLISHED and sets
	 * mState to CONNECTED. With broadcastEvents off it only sets mState. Pairs not listed below,
	 * such as CONNECTED to LISTENING, change the state without any broadcast.
	 */
	void changeState(Enums.CommunicationState newState) {
		Enums.CommunicationState oldState = mState;

		// A request for the current state does nothing at all: no log, no event and no write, so
		// repeated calls with the same state never send the same event twice.
		if (oldState != newState) {
			if (broadcastEvents) {
				Logger.d("COMMON_SDK","Changing state " + oldState.name() + " to " + newState.name());

				// Leaving CONNECTED for DISCONNECTED is reported as a lost connection, and leaving
				// it for CLOSING as closing; other targets send nothing.
				if (oldState == Enums.CommunicationState.CONNECTED) {
					if (newState == Enums.CommunicationState.DISCONNECTED) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_LOST);
					} else if (newState == Enums.CommunicationState.CLOSING) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_CLOSING);
					}
				} else if (oldState == Enums.CommunicationState.DISCONNECTED) {
					// CONNECTING and LISTENING both produce EVENT_CONNECTING, so a listener cannot
					// tell an outgoing attempt from waiting for one by the event alone.
					if (newState == Enums.CommunicationState.CONNECTING || newState == Enums.CommunicationState.LISTENING) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_CONNECTING);
					} else if (newState == Enums.CommunicationState.CLOSING) {

					}
				} else if (oldState == Enums.CommunicationState.CLOSING) {
					// Only the CLOSING to DISCONNECTED step reports EVENT_CLOSED; a connection
					// that drops while CONNECTED reports EVENT_LOST instead, as handled above.
					if (newState == Enums.CommunicationState.DISCONNECTED) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_CLOSED);
					}
				} else if (oldState == Enums.CommunicationState.CONNECTING || oldState == Enums.CommunicationState.LISTENING) {
					// From an attempt in progress, reaching CONNECTED reports success, falling
					// back to DISCONNECTED reports EVENT_ATTEMPT_FAILED rather than EVENT_LOST,
					// and moving to CLOSING reports EVENT_CLOSING as it does from CONNECTED.
					if (newState == Enums.CommunicationState.CONNECTED) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_ESTABLISHED);
					} else if (newState == Enums.CommunicationState.DISCONNECTED) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_ATTEMPT_FAILED);
					} else if (newState == Enums.CommunicationState.CLOSING) {
						sendEventBroadcast(Enums.CommunicationEvent.EVENT_CLOSING);
					}
				}
			}

			// Runs whether or not broadcastEvents is on, and only after any event has been sent,
			// so the state field is updated last in every transition.
			setmState(newState);
		}
	}

	/**
	 * Sends through the manager built from the application context, so the event reaches receivers
	 * registered with LocalBroadcastManager in this app's process.
	 */
	void sendEventBroadcast(Enums.CommunicationEvent event) {
		Intent i = new Intent(
				BROADCAST_CONNECTION_EVENT_CHANGE).putExtra(EXTRA_EVENT,
				event.getValue());
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Produces one of two comma-separated shapes that unserializeKeyEvent tells apart by field
	 * count: 4 fields for a character event and 10 for an ordinary key event.
	 */
	public static String serializeKeyEvent(KeyEvent ev) {
		String[] items;

		final int keypad_code = ev.getKeyCode();
		final int keypad_action = ev.getAction();
		// A key code of 0 with ACTION_MULTIPLE marks an event that carries a character string
		// instead of a key. Only the event time, the characters, the device id and the flags are
		// kept, which is what KeyEvent's character constructor takes back.
		if ( keypad_code == 0 && keypad_action == KeyEvent.ACTION_MULTIPLE ) {
			items = new String[] {
					String.valueOf(ev.getEventTime()),
					String.valueOf(ev.getCharacters()),
					String.valueOf(ev.getDeviceId()),
					String.valueOf(ev.getFlags())
			};
		}
		else {
			// The order here must match the argument order of the ten-argument KeyEvent
			// constructor used in unserializeKeyEvent: down time, event time, action, code,
			// repeat, meta state, device id, scan code, flags, source.
			items = new String[] {
					String.valueOf(ev.getDownTime()),
					String.valueOf(ev.getEventTime()),
					String.valueOf(ev.getAction()),
					String.valueOf(ev.getKeyCode()),
					String.valueOf(ev.getRepeatCount()),
					String.valueOf(ev.getMetaState()),
					String.valueOf(ev.getDeviceId()),
					String.valueOf(ev.getScanCode()),
					String.valueOf(ev.getFlags()),
					String.valueOf(ev.getSource())
			};
		}
		// For example, a key-down of code 29 at down and event time 1000, device 3, with every
		// other field 0, becomes "1000,1000,0,29,0,0,3,0,0,0".
		return TextUtils.join(",", items);
	}

	public static KeyEvent unserializeKeyEvent(String eventString) {
		KeyEvent ev;
		String[] items = TextUtils.split(eventString, ",");
		// Only a 10-field string is read as the key form. Any other is the character form, whose
		// characters may hold commas themselves: every field between the first and the last two is
		// joined back. An empty string throws ArrayIndexOutOfBoundsException, and a non-numeric
		// number field throws NumberFormatException.
		if (items.length != 10) {
			// For example, "100,x,y,3,0" splits into 5 fields: time 100, the middle fields
			// rejoined as characters "x,y", device id 3 and flags 0.
			ev = new KeyEvent(Long.parseLong(items[0]),
					TextUtils.join(",", Arrays.copyOfRange(items, 1, items.length - 2)),
					Integer.valueOf(items[items.length - 2]),
					Integer.valueOf(items[items.length - 1]));
		}
		else {
			// Each field is parsed in the order serializeKeyEvent wrote it, so the rebuilt event
			// has the same down time, event time, action, code, repeat count, meta state, device
			// id, scan code, flags and source.
			ev = new KeyEvent(Long.parseLong(items[0]),
					Long.parseLong(items[1]),
					Integer.parseInt(items[2]),
					Integer.parseInt(items[3]),
					Integer.parseInt(items[4]),
					Integer.parseInt(items[5]),
					Integer.parseInt(items[6]),
					Integer.parseInt(items[7]),
					Integer.parseInt(items[8]),
					Integer.parseInt(items[9]));
		}

		return ev;
	}

	/**
	 * For example, an ACTION_UP at uptime 5000 gives down time 5000 and event time 5002, while an
	 * ACTION_DOWN at the same moment gives 5000 for both. Repeat count, meta state, scan code,
	 * flags and source are all 0.
	 */
	public static KeyEvent createKeyEvent(int key_code, int key_action) {
		/**
		 * uptime is the key down time, sys_time is the event time;
		 * for a key up, sys_time is set just after uptime.
		 */
		long diff_millis = (key_action == KeyEvent.ACTION_UP) ? 2 : 0;
		long uptime = SystemClock.uptimeMillis(); //uptime - started
		long sys_time = uptime  + diff_millis; //sys_time - finished
		return new KeyEvent(uptime, sys_time, key_action, key_code, 0, 0, -1, 0, 0, 0);
	}

	/**
	 * Writes 14 fields in a fixed order joined by '|'; the positions here are the indexes
	 * unserializeEditorInfo reads, so adding or moving a field must be mirrored there.
	 */
	public static String serializeEditorInfo(EditorInfo i) {
		final String[] items = {
				String.valueOf(i.actionId),
				String.valueOf(i.actionLabel),
				String.valueOf(i.extras),
				String.valueOf(i.fieldId),
				String.valueOf(i.fieldName),
				String.valueOf(i.hintText),
				String.valueOf(i.imeOptions),
				String.valueOf(i.initialCapsMode),
				String.valueOf(i.initialSelEnd),
				String.valueOf(i.initialSelStart),
				String.valueOf(i.inputType),
				String.valueOf(i.label),
				String.valueOf(i.packageName),
				String.valueOf(i.privateImeOptions)
		};

		return TextUtils.join("|", items);
	}

	public static EditorInfo unserializeEditorInfo(String serializedI) {
		// TextUtils.split takes a regular expression, so the pipe is escaped to split on the
		// literal character. An empty input yields an empty array and the first index read throws
		// ArrayIndexOutOfBoundsException.
		String[] items = TextUtils.split(serializedI, "\\|");

		EditorInfo i = new EditorInfo();
		// The numeric fields at indexes 0, 3 and 6 to 10 are parsed with Integer.parseInt, so a
		// non-numeric value there throws NumberFormatException.
		i.actionId = Integer.parseInt(items[0]);
		// String.valueOf writes the text "null" for a null field, so that text is turned back into
		// null here and in the other text fields below.
		i.actionLabel = items[1].equals("null") ? null : items[1];
		i.extras = new Bundle(); //TODO: serialize this?
		i.fieldId = Integer.parseInt(items[3]);
		i.fieldName = items[4].equals("null") ? null : items[4];
		i.hintText = items[5].equals("null") ? null : items[5];
		i.imeOptions = Integer.parseInt(items[6]);
		i.initialCapsMode = Integer.parseInt(items[7]);
		i.initialSelEnd = Integer.parseInt(items[8]);
		i.initialSelStart = Integer.parseInt(items[9]);
		i.inputType = Integer.parseInt(items[10]);
		i.label = items[11].equals("null") ? null : items[11];
		i.packageName = items[12].equals("null") ? null : items[12];
		i.privateImeOptions = items[13].equals("null") ? null : items[13];

		return i;
	}

	/**
	 * The key event goes out as its serialized string under the key-event extra, in the form
	 * unserializeKeyEvent reads back, and is delivered only within this app's process through
	 * LocalBroadcastManager.
	 */
	public static void broadcastLocalKeyEvent(Context ctx, KeyEvent keyEvent) {
		final String keyEventSerial = Communication.serializeKeyEvent(keyEvent);
		Intent localBroadcastIntent = new Intent(Communication.LOCAL_BROADCAST_KEY_EVENT);
		localBroadcastIntent.putExtra(Communication.LOCAL_EXTRA_KEY_EVENT_STRING,
				keyEventSerial);

		final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
		bm.sendBroadcast(localBroadcastIntent);
	}

	/**
	 * Unlike key events, the mouse position and button state travel as separate typed extras
	 * rather than one serialized string.
	 */
	public static void broadcastLocalMouseEvent(Context ctx, int x, int y, boolean btn1Pressed) {
		Intent localBroadcastIntent = new Intent(LOCAL_BROADCAST_MOUSE_EVENT);
		localBroadcastIntent.putExtra(EXTRA_MOUSE_X_INT, x);
		localBroadcastIntent.putExtra(EXTRA_MOUSE_Y_INT, y);
		localBroadcastIntent.putExtra(EXTRA_BTN1_STATE_BOOL, btn1Pressed);

		final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
		bm.sendBroadcast(localBroadcastIntent);
	}

	/**
	 * Returns the value last stored by changeState or setmState; it starts as DISCONNECTED.
	 */
	public Enums.CommunicationState getmState() {
		return mState;
	}

	/**
	 * Writes the state directly, bypassing changeState, so no event is broadcast and
	 * broadcastEvents has no effect.
	 */
	public void setmState(Enums.CommunicationState _mState) {
		mState = _mState;
	}
}
