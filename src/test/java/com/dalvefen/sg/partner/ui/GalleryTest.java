/*
 * Checks the gallery app against the simulated glasses' media: each test connects, may change the
 * media, and only then opens the app. The tests cover the message for no media, thumbnails fetched
 * over the file link, selection kept in step in both directions, and playing a video on the
 * glasses. They also cover saving a copy to the phone's Pictures folder, with its progress, its
 * success, and a failure when the file has gone from the glasses.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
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
import org.robolectric.shadows.ShadowToast;

/** The gallery app: the glasses' photos and videos browsed in step and saved on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class GalleryTest {

	/**
	 * The gallery's command channel carries positions as text in both directions, and also the
	 * play command.
	 */
	private static final String COMMANDS = "com.dalvefen.sg.device.app.gallery.gallery_commands";
	private Host host;
	private Activity gallery;
	private Gallery list;

	@Before
	public void setUp() throws Exception {
		host = new Host().connect();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Called after any media changes, so that the app's first listing already sees them.
	 */
	private void open() throws Exception {
		gallery = host.openApp("com.dalvefen.sg.device.app.gallery");
		list = gallery.findViewById(R.id.gallery);
	}

	@Test
	public void noPhotosShowsItsMessage() throws Exception {
		// With no media, the screen shows its empty label and a toast.
		host.glasses.media.clear();
		open();
		Host.pumpUntil(() -> gallery.findViewById(R.id.lblNoPhots).getVisibility() == View.VISIBLE, 0);
		assertEquals(gallery.getString(R.string.no_photos), ShadowToast.getTextOfLatestToast());
		// The photo list's transfer ends too, with the phone closing the idle file link, so that no answer is still on it when the test stops.
		Host.pumpUntil(() -> host.glasses.fileLinks.get() == 0, 1000);
	}

	@Test
	public void thumbnailsSelectionInStepAndAVideoPlayedOnTheGlasses() throws Exception {
		open();
		// Newest first: the video, then the two photos, each thumbnail fetched over the file link.
		Host.pumpUntil(() -> list.getCount() == 3 && gallery.getFileStreamPath("IMG_0001.jpg").length() == host.glasses.media.get("DCIM/Camera/IMG_0001.jpg").thumb.length
				&& gallery.getFileStreamPath("VID_0001.mp4").length() > 0, 0);
		// The local selection sends "1"; the glasses then move to 0, and the phone must follow.
		list.setSelection(1);
		host.awaitSent(COMMANDS, "1");
		host.glasses.pageMoved(COMMANDS, 0);
		Host.pumpUntil(() -> list.getSelectedItemPosition() == 0, 0);
		list.performItemClick(list.getSelectedView(), 0, 0);
		// Position 0 is the video, newest first; the play command ends in that position after the
		// dashes.
		host.awaitSent(COMMANDS, "com.dalvefen.message.play_video_recording------0");
	}

	@Test
	public void saveACopyShowsItsProgressAndThenSavedOrItsFailure() throws Exception {
		// The adapter name is the second value in the copying label checked below.
		BluetoothAdapter.getDefaultAdapter().setName("Phone");
		// A photo larger than one file link packet, so that its progress shows.
		Glasses.Item photo = host.glasses.media.get("DCIM/Camera/IMG_0002.jpg");
		// Arrays.copyOf pads or cuts the data to 150000 bytes; the id, name, type and thumbnail
		// stay the same.
		host.glasses.media.put(photo.id, new Glasses.Item(photo.id, photo.name, photo.type, Arrays.copyOf(photo.data, 150000), photo.thumb));
		open();
		Host.pumpUntil(() -> list.getCount() == 3 && list.getSelectedView() != null, 0);
		list.setSelection(1);
		host.awaitSent(COMMANDS, "1");
		gallery.findViewById(R.id.btnSaveACopy).performClick();
		// The progress panel shows at once on the click, before any data has arrived.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.pnlProgressbar).getVisibility());
		assertEquals(gallery.getString(R.string.copying_image, "IMG_0002.jpg", "Phone"), ((TextView) gallery.findViewById(R.id.lblSavingCopy)).getText().toString());
		Host.pumpUntil(() -> gallery.getString(R.string.save_copied).equals(ShadowToast.getTextOfLatestToast()), 0);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dalvefen/IMG_0002.jpg");
		// Waits until all 150000 bytes are on disk, then compares them byte for byte with the
		// glasses' data.
		Host.pumpUntil(() -> saved.length() == 150000, 0);
		assertArrayEquals(host.glasses.media.get("DCIM/Camera/IMG_0002.jpg").data, Files.readAllBytes(saved.toPath()));
		// A progress above zero shows that at least one progress update was applied.
		assertTrue(((ProgressBar) gallery.findViewById(R.id.progressBar)).getProgress() > 0);
		// After a save, the button stays disabled and the label reads saved.
		assertFalse(gallery.findViewById(R.id.btnSaveACopy).isEnabled());
		assertEquals(gallery.getString(R.string.save_copied), ((TextView) gallery.findViewById(R.id.lblSaveCopy)).getText().toString());

		// Position 2 holds IMG_0001, newest first, so removing it on the glasses makes its save
		// fail.
		host.glasses.media.remove("DCIM/Camera/IMG_0001.jpg");
		list.setSelection(2);
		host.awaitSent(COMMANDS, "2");
		gallery.findViewById(R.id.btnSaveACopy).performClick();
		Host.pumpUntil(() -> gallery.getString(R.string.unable_to_save).equals(ShadowToast.getTextOfLatestToast()), 0);
		// After the failure, the bottom bar shows again.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.pnlBottombar).getVisibility());
	}
}
