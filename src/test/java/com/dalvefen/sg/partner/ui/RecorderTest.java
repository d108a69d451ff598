/*
 * Drives the audio recorder screens against simulated glasses and checks both sides of each step:
 * what the phone sends on the commands channel and what the screen shows once the glasses answer.
 * Each test starts from a freshly connected Host and, except the settings test, opens the recorder
 * through open(), which waits for the launch command. The helpers do the rest: they click views,
 * wait for a button label or a newly shown dialog, and count sent requests. The recorder is only
 * valid after open(), and dialogs are told apart only by being newer than the one seen before.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.start.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The audio recorder: recording on the glasses, the recordings library and detail, and the recorder settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class RecorderTest {

	private static final String MSG = "com.dalvefen.message.", AR = "com.dalvefen.sg.device.app.audiorecorder.",
			COMMANDS = AR + "audiorecorder_commands";
	/**
	 * Replaced for each test in setUp and stopped in tearDown, so no glasses state carries from
	 * one test to the next.
	 */
	private Host host;
	/**
	 * Set only by open(); click() and the label checks need open() to have run first.
	 */
	private Activity recorder;

	@Before
	public void setUp() throws Exception {
		host = new Host().connect();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void open() throws Exception {
		// Opening the app on the phone must also send the launch command to the glasses, which the
		// next line waits for.
		recorder = host.openApp("com.dalvefen.sg.device.app.audiorecorder");
		host.awaitSent(COMMANDS, AR + "command.launch_audio_recorder");
	}

	@Test
	public void recordPauseResumeFileLimitThenSaveUnderANameOrDelete() throws Exception {
		open();
		click(R.id.btnLibrary);
		host.awaitSent(COMMANDS, AR + "command.launch_audio_library");
		click(R.id.btnRecording);
		// awaitSent cannot tell a second launch from the first one sent by open(), so the launch
		// requests are counted until there are two.
		Host.pumpUntil(() -> sent(AR + "command.launch_audio_recorder") == 2, 0);
		TextView start = recorder.findViewById(R.id.btnStartRecording), page = recorder.findViewById(R.id.btnRecording);
		// The first tap starts recording: the button then offers Pause, and the page button turns
		// into Save.
		startAndAwait(R.string.recorder_pause);
		assertEquals(recorder.getString(R.string.save), page.getText().toString());
		assertEquals(recorder.getString(R.string.recorder_state_running), ((TextView) recorder.findViewById(R.id.txtInstruction)).getText().toString());
		// While recording, the label reads Pause; tapping it pauses, shows Resume and sends the
		// pause command.
		startAndAwait(R.string.recorder_resume);
		host.awaitSent(COMMANDS, AR + "command.pause_audiorecorder");
		startAndAwait(R.string.recorder_pause);
		// The glasses end the recording on their own: the button goes back to Start and a toast
		// explains why.
		host.glasses.send(MSG + "file_limit_reached", "");
		Host.pumpUntil(() -> label(start).equals(recorder.getString(R.string.recorder_start)), 0);
		assertEquals(recorder.getString(R.string.max_file_limit_reached), ShadowToast.getTextOfLatestToast());

		startAndAwait(R.string.recorder_pause);
		// A name of only a space counts as empty, so saveAs closes the dialog but a toast rejects
		// it.
		saveAs(" ");
		assertEquals(recorder.getString(R.string.alert_empty_name_audio), ShadowToast.getTextOfLatestToast());
		saveAs("Walk");
		// The saved recording appears on the glasses under the Recordings folder with the .3gp
		// extension, and the recorder resets.
		Host.pumpUntil(() -> host.glasses.recordings.containsKey("Recordings/Walk.3gp") && label(start).equals(recorder.getString(R.string.recorder_start)), 0);
		assertEquals(recorder.getString(R.string.interface_recording), page.getText().toString());

		startAndAwait(R.string.recorder_pause);
		startAndAwait(R.string.recorder_resume);
		// Deleting works on a paused recording, but only after the confirmation dialog.
		click(R.id.btnDeleteRecording);
		confirm();
		host.awaitSent(COMMANDS, AR + "command.delete_audiorecording");
		Host.pumpUntil(() -> label(start).equals(recorder.getString(R.string.recorder_start)), 0);
	}

	@Test
	public void anEmptyLibraryShowsItsMessage() throws Exception {
		// The recordings are cleared before open(), so the library is empty from the first time it
		// loads.
		host.glasses.recordings.clear();
		open();
		click(R.id.btnLibrary);
		Host.pumpUntil(() -> recorder.findViewById(R.id.lblEmptyView).getVisibility() == View.VISIBLE, 0);
	}

	@Test
	public void libraryAndDetailInStepPlayCopyAndDelete() throws Exception {
		// A recording larger than one file link packet, so that its copy shows progress.
		Glasses.Item memo = host.glasses.recordings.get("Recordings/Memo 2.3gp");
		// Arrays.copyOf pads the data with zero bytes up to 150000; the id, name and type stay the
		// same, so the library still lists it under the same key.
		host.glasses.recordings.put(memo.id, new Glasses.Item(memo.id, memo.name, memo.type, Arrays.copyOf(memo.data, 150000), null));
		open();
		click(R.id.btnLibrary);
		Gallery library = recorder.findViewById(R.id.galleryAudioRecordings);
		// Two recordings are listed, and a selected view shows that the gallery has been laid out
		// before it is moved.
		Host.pumpUntil(() -> library.getCount() == 2 && library.getSelectedView() != null, 0);
		library.setSelection(1);
		// Selecting position 1 on the phone sends the move message with that index appended.
		host.awaitSent(COMMANDS, MSG + "move_audio_recordings_library------1");
		host.glasses.pageMoved(MSG + "move_audio_recordings_library", 0);
		// The glasses report position 0, and the phone gallery moves back to match.
		Host.pumpUntil(() -> library.getSelectedItemPosition() == 0, 0);
		library.performItemClick(library.getSelectedView(), 0, 0);
		host.awaitSent(COMMANDS, AR + "command.launch_audio_preview------0");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity detail = host.openNext();

		Gallery list = detail.findViewById(R.id.gallery);
		Host.pumpUntil(() -> list.getSelectedView() != null, 0);
		list.setSelection(1);
		host.awaitSent(COMMANDS, MSG + "move_audio_recordings_detail------1");
		host.glasses.pageMoved(MSG + "move_audio_recordings_detail", 0);
		Host.pumpUntil(() -> list.getSelectedItemPosition() == 0, 0);
		list.performItemClick(list.getSelectedView(), 0, 0);
		host.awaitSent(COMMANDS, MSG + "play_audio_recording------0");

		detail.findViewById(R.id.btnSaveACopy).performClick();
		// The copy is expected under the public Music folder, keeping the recording's path and
		// name.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Dalvefen/Recordings/Memo 2.3gp");
		// The toast and the full 150000 bytes are both awaited, since the file is written over
		// several packets.
		Host.pumpUntil(() -> detail.getString(R.string.save_recording_copied).equals(ShadowToast.getTextOfLatestToast()) && saved.length() == 150000, 0);
		assertArrayEquals(host.glasses.recordings.get(memo.id).data, Files.readAllBytes(saved.toPath()));
		assertTrue(((ProgressBar) detail.findViewById(R.id.progressBar)).getProgress() > 0);

		// Deleting asks first; the list follows the glasses and the last deletion closes the screen.
		detail.findViewById(R.id.btnDeleteRecording).performClick();
		confirm();
		// Deleting the entry at position 0 leaves one recording both on the glasses and in the
		// list; the next line shows it was Memo 2 that went.
		Host.pumpUntil(() -> host.glasses.recordings.size() == 1 && list.getCount() == 1, 0);
		assertEquals("Recordings/Memo 1.3gp", host.glasses.recordings.keySet().iterator().next());
		detail.findViewById(R.id.btnDeleteRecording).performClick();
		confirm();
		Host.pumpUntil(detail::isFinishing, 0);
	}

	@Test
	public void settingsSendAndKeepTheMaximumSizeAndThePrefixEachUnderItsTitle() throws Exception {
		open();
		shadowOf(recorder).clickMenuItem(R.id.menu_settings);
		host.awaitSent(COMMANDS, AR + "command.launch_audio_settings");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity settings = host.openNext();

		settings.findViewById(R.id.pnlMaxFileSize).performClick();
		AlertDialog size = awaitDialog(null);
		NumberPicker picker = size.findViewById(R.id.numberPicker);
		// The listener is called directly with old value 10 and new value 5, as a scroll by the
		// user would call it.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 10, 5);
		size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming sends the chosen size as a string to the glasses and then shows it on the
		// settings row.
		host.awaitSent(AR + "audio_settings_max_file_size", "5");
		Host.pumpUntil(() -> label(settings.findViewById(R.id.lblMaxFileSize)).equals("5"), 0);

		settings.findViewById(R.id.pnlFileNamePrefix).performClick();
		// The size dialog is passed as the one to skip, so a still-latest size dialog cannot
		// satisfy the wait.
		AlertDialog prefix = awaitDialog(size);
		assertEquals(settings.getString(R.string.file_name_prefix), shadowOf(prefix).getTitle().toString());
		// Choosing item 1 sends index 1; its label on the row is the hhmmssddmmyy text.
		shadowOf(prefix).clickOnItem(1);
		host.awaitSent(AR + "audio_settings_file_name_prefix", "1");
		Host.pumpUntil(() -> label(settings.findViewById(R.id.lblFileNamePrefix)).equals(settings.getString(R.string.hhmmssddmmyy)), 0);
		// getInt defaults to 0, so reading 5 and 1 proves that both values were written to the
		// audio_settings preferences.
		assertEquals(5, settings.getSharedPreferences("audio_settings", 0).getInt("max_file_size", 0));
		assertEquals(1, settings.getSharedPreferences("audio_settings", 0).getInt("file_prefix_format", 0));
	}

	private void click(int id) {
		recorder.findViewById(id).performClick();
	}

	private static String label(TextView view) {
		return view.getText().toString();
	}

	private long sent(String message) {
		// Only primitive MESSAGE values are compared, because Gson's getAsString throws on an
		// object or array.
		return host.glasses.requests.stream().filter(r -> r.get("MESSAGE").isJsonPrimitive() && r.get("MESSAGE").getAsString().equals(message)).count();
	}

	/** Taps the start/pause button and waits for the label that the glasses' answer brings. */
	private void startAndAwait(int label) throws InterruptedException {
		click(R.id.btnStartRecording);
		Host.pumpUntil(() -> label(recorder.findViewById(R.id.btnStartRecording)).equals(recorder.getString(label)), 0);
	}

	/** Taps Save on the recording page and saves under the given name. */
	private void saveAs(String name) throws InterruptedException {
		// The latest dialog from an earlier save is remembered, so the wait below only accepts a
		// dialog opened by this tap.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.btnRecording);
		AlertDialog dialog = awaitDialog(before);
		((EditText) dialog.findViewById(R.id.etxtdevicename)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returns only after the dialog closes, for a rejected blank name as well as an accepted
		// one.
		Host.pumpUntil(() -> !dialog.isShowing(), 0);
	}

	private void confirm() throws InterruptedException {
		// Passing null accepts any showing latest dialog, so this must follow the click that opens
		// the confirmation.
		awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
		// A dialog counts only if one exists, it differs from the one passed in, and it is
		// showing.
		Host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
