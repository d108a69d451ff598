/*
 * Holds only public static String constants: message IDs, device app IDs, two bare key names, and
 * command values for the camera, clock and audio recorder apps. Every value except "app" and
 * "command" begins with "com.dalvefen.", and most extend one of the SG_DEVICE_*_APP values with a
 * further dotted segment. Because the longer values are written as literals, changing an app ID
 * here does not change the values built on top of it.
 */
package com.dalvefen.sg.partner.sdk.requests;

/**
 * No instance state or methods exist, so the class serves only as a namespace for its constants.
 */
public class MessageCommands {
	/**
	 * MSG_* values are message IDs. Most start with the matching SG_DEVICE_*_APP value;
	 * MSG_FILE_LIMIT_REACHED instead uses the shorter "com.dalvefen.message." prefix.
	 */
	public static final String MSG_CALENDAR_COMMANDS = "com.dalvefen.sg.device.app.calendar_commands";
	/**
	 * Adds a ".clock_commands" segment after the clock app ID, whereas MSG_CALENDAR_COMMANDS above
	 * appends "_commands" directly to the calendar app ID with no extra dot.
	 */
	public static final String MSG_CLOCK_COMMANDS = "com.dalvefen.sg.device.app.clock.clock_commands";
	public static final String MSG_GALLERY_COMMANDS = "com.dalvefen.sg.device.app.gallery.gallery_commands";
	public static final String MSG_CAMERA_COMMANDS = "com.dalvefen.sg.device.app.camera.camera_commands";
	/**
	 * Shares the camera app prefix with MSG_CAMERA_COMMANDS but ends in "camera_settings", so the
	 * two are distinct IDs.
	 */
	public static final String MSG_CAMERA_SETTINGS = "com.dalvefen.sg.device.app.camera.camera_settings";
	public static final String MSG_FILE_LIMIT_REACHED = "com.dalvefen.message.file_limit_reached";
	/**
	 * The calendar data and clear-view IDs sit under ".calendar.", unlike the calendar commands
	 * ID, which lacks that segment.
	 */
	public static final String MSG_CALENDAR_DATA = "com.dalvefen.sg.device.app.calendar.data";
	public static final String MSG_CALENDAR_CLEAR_VIEW = "com.dalvefen.sg.device.app.calendar.clear_view";
	public static final String MSG_AUDIO_RECORDER_COMMANDS = "com.dalvefen.sg.device.app.audiorecorder.audiorecorder_commands";
	public static final String MSG_AUDIO_SETTINGS_FILE_NAME_PREFIX = "com.dalvefen.sg.device.app.audiorecorder.audio_settings_file_name_prefix";
	public static final String MSG_AUDIO_SETTINGS_MAX_FILE_SIZE = "com.dalvefen.sg.device.app.audiorecorder.audio_settings_max_file_size";
	public static final String MSG_CONTACTS_COMMANDS = "com.dalvefen.sg.device.app.contacts.contacts_commands";
	public static final String MSG_CONTACTS_SEARCH_TEXT = "com.dalvefen.sg.device.app.contacts.contacts_search_text";
	public static final String MSG_CONTACTS_DETAILS = "com.dalvefen.sg.device.app.contacts.contacts_details";

	/**
	 * Each app ID is "com.dalvefen.sg.device.app." followed by the app name. The MSG_* and
	 * COMMAND_* literals repeat this text rather than referencing these constants.
	 */
	public static final String SG_DEVICE_AUDIO_RECORDER_APP = "com.dalvefen.sg.device.app.audiorecorder";
	public static final String SG_DEVICE_CALENDAR_APP = "com.dalvefen.sg.device.app.calendar";
	public static final String SG_DEVICE_CLOCK_APP = "com.dalvefen.sg.device.app.clock";
	public static final String SG_DEVICE_CAMERA_APP = "com.dalvefen.sg.device.app.camera";
	public static final String SG_DEVICE_CONTACTS_APP = "com.dalvefen.sg.device.app.contacts";
	/**
	 * Holds exactly the same string as SG_DEVICE_CONTACTS_APP, so either name can be used and the
	 * two compare equal.
	 */
	public static final String SG_DEVICE_CONTACT_APP = "com.dalvefen.sg.device.app.contacts";
	public static final String SG_DEVICE_GALLERY_APP = "com.dalvefen.sg.device.app.gallery";

	/**
	 * Unlike every other constant here, these two are single bare words with no dotted prefix.
	 */
	public static final String APP = "app";
	public static final String COMMAND = "command";

	/**
	 * Each camera command is SG_DEVICE_CAMERA_APP plus ".command." and an action name.
	 */
	public static final String COMMAND_LAUNCH_CAMERA = "com.dalvefen.sg.device.app.camera.command.launch_camera";
	public static final String COMMAND_LAUNCH_CAMERA_SETTINGS = "com.dalvefen.sg.device.app.camera.command.launch_camera_settings";
	public static final String COMMAND_LAUNCH_VIDEO = "com.dalvefen.sg.device.app.camera.command.launch_video";
	public static final String COMMAND_TAKE_PICTURE = "com.dalvefen.sg.device.app.camera.command.take_picture";
	public static final String COMMAND_START_VIDEO = "com.dalvefen.sg.device.app.camera.command.start_video";
	public static final String COMMAND_STOP_VIDEO = "com.dalvefen.sg.device.app.camera.command.stop_video";
	/**
	 * These four use the "com.dalvefen.message." prefix, not the camera app prefix. Their values name
	 * outcomes (started, failed, stopped, taken) rather than actions.
	 */
	public static final String COMMAND_RECORD_STARTED = "com.dalvefen.message.recording_started";
	public static final String COMMAND_RECORD_FAILED = "com.dalvefen.message.recording_failed";
	public static final String COMMAND_RECORD_STOPPED = "com.dalvefen.message.recording_stopped";
	public static final String COMMAND_PICTURE_TAKEN = "com.dalvefen.message.picture_taken";

	// clock message commands
	public static final String COMMAND_LAUNCH_CLOCK = "com.dalvefen.sg.device.app.clock.command.launch_clock";
	/**
	 * The value spells "stop_watch" with an underscore even though the constant name says
	 * STOPWATCH, and the other stopwatch commands do the same.
	 */
	public static final String COMMAND_LAUNCH_STOPWATCH = "com.dalvefen.sg.device.app.clock.command.launch_stop_watch";
	public static final String COMMAND_START_STOPWATCH = "com.dalvefen.sg.device.app.clock.command.start_stop_watch";
	public static final String COMMAND_PAUSE_STOPWATCH = "com.dalvefen.sg.device.app.clock.command.pause_stop_watch";
	public static final String COMMAND_RESET_STOPWATCH = "com.dalvefen.sg.device.app.clock.command.reset_stop_watch";
	public static final String COMMAND_LAUNCH_TIMER = "com.dalvefen.sg.device.app.clock.command.launch_timer";
	/**
	 * The timer commands use the same "clock.command." prefix as the stopwatch and clock launch
	 * values.
	 */
	public static final String COMMAND_SET_TIMER = "com.dalvefen.sg.device.app.clock.command.set_timer";
	public static final String COMMAND_START_TIMER = "com.dalvefen.sg.device.app.clock.command.start_timer";
	public static final String COMMAND_PAUSE_TIMER = "com.dalvefen.sg.device.app.clock.command.pause_timer";

	// audio recorder message commands
	public static final String COMMAND_LAUNCH_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_recorder";
	/**
	 * From here the suffixes write "audiorecorder" or "audiorecording" as one word, while the
	 * launch value above uses "audio_recorder". The constant names do not show this difference.
	 */
	public static final String COMMAND_START_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.start_audiorecorder";
	public static final String COMMAND_PAUSE_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.pause_audiorecorder";
	public static final String COMMAND_RESET_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.reset_audiorecorder";
	public static final String COMMAND_SAVE_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.save_audiorecording";
	public static final String COMMAND_DELETE_AUDIO_RECORDING = "com.dalvefen.sg.device.app.audiorecorder.command.delete_audiorecording";
	public static final String COMMAND_LAUNCH_AUDIO_LIBRARY = "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_library";
	public static final String COMMAND_LAUNCH_AUDIO_SETTINGS = "com.dalvefen.sg.device.app.audiorecorder.command.launch_audio_settings";

}
