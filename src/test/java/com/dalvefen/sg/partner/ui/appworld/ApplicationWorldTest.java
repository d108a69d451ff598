/*
 * Drives the app grid activity end to end under Robolectric: a connected Host supplies the app
 * context and the glasses, an AppStore gets three offers, and the single test taps, long-presses
 * and menu-clicks the grid while Host.pumpUntil polls for each effect. Helpers build grid cells
 * through the adapter's getView and find dialogs by their fragment tag, waiting until each is
 * showing before casting it to AlertDialog. The grid field is assigned inside the first wait, so
 * every helper depends on that wait having passed; tearDown stops the host after the run.
 */
package com.dalvefen.sg.partner.ui.appworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.provider.ProviderContracts;
import com.dalvefen.sg.partner.ui.adapters.ApplicationWorldAdapter;
import com.dalvefen.sg.start.Host;
import com.dalvefen.sg.store.AppStore;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App World started as Android starts it, with the phone's app store holding apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class ApplicationWorldTest {

    /**
     * Offered at version 2; after the uninstall tap the test waits for this package to leave
     * host.glasses.apps.
     */
    private static final String CLOCK = "com.dalvefen.sg.device.app.clock";
    private Host host;
    private ApplicationWorldActivity world;
    private GridView grid;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void appWorldInstallsUpdatesUninstallsAndDeletesTheStoresAppsAndOpensTheStore() throws Exception {
        host = new Host().connect();
        new AppStore(host.app).offer(CLOCK, "Clock", 2, "A newer clock")
                .offer("com.example.notes", "Notes", 1, "Takes notes")
                .offer("com.example.weather", "Weather", 1, "Today's weather");
        world = host.open(ApplicationWorldActivity.class, new Intent(host.app, ApplicationWorldActivity.class));
        // The grid is looked up inside the condition because it may not exist yet, and the wait
        // ends only once the adapter holds all three offers.
        Host.pumpUntil(() -> (grid = world.findViewById(R.id.grdApps)) != null
                && grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 50);
        // Notes at position 1 shows the offer order is kept; the later taps at 0 (Clock) and 2
        // (Weather) rely on the same order.
        assertEquals("Notes", name(1));

        // Install: the APK passes the MD5 check and reaches the glasses.
        AlertDialog detail = tap(1, "AlertDialog");
        assertEquals("Install", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions must hold, so the next tap starts with no app selected.
        Host.pumpUntil(() -> host.glasses.apps.containsKey("com.example.notes") && selected().isEmpty(), 50);

        // A damaged file gets its message, and the app is free again (to be tapped, or deleted).
        try (FileOutputStream out = new FileOutputStream(AppStore.apkFile("com.example.weather"))) {
            // Seven bytes replace the stored APK, so its check fails and the install must end in
            // CorruptDialog instead of reaching the glasses.
            out.write("damaged".getBytes());
        }
        tap(2, "AlertDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog corrupt = dialog("CorruptDialog");
        assertEquals("Weather is damaged and cannot be installed.",
                ((TextView) corrupt.findViewById(android.R.id.message)).getText().toString());
        // The failed install clears the selection just as the successful one did.
        assertTrue(selected().isEmpty());
        corrupt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The glasses have the clock at a lower version: update, or uninstall it from them.
        detail = tap(0, "AlertDialog");
        assertEquals("Update", detail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // In the detail dialog the neutral button uninstalls, while the positive one, labelled
        // Update here, would update.
        detail.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.pumpUntil(() -> !host.glasses.apps.containsKey(CLOCK), 50);

        // A long press deletes the local copy: file, grid cell and provider row.
        View cell = grid.getAdapter().getView(2, null, grid);
        // The listener is called directly with a cell from getView, position 2 and row id 2.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 2, 2);
        dialog("ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pumpUntil(() -> grid.getAdapter().getCount() == 2, 50);
        assertFalse(AppStore.apkFile("com.example.weather").exists());
        // The provider's application table must shrink to the same count as the grid.
        assertEquals(2, world.getContentResolver().query(ProviderContracts.Application.CONTENT_URI, null, null, null, null).getCount());

        // The stores menu lists the store, and a tap opens it.
        shadowOf(world).clickMenuItem(R.id.menu_store);
        ViewGroup stores = dialog("AlertDialog").findViewById(R.id.pnlRoot);
        assertEquals(1, stores.getChildCount());
        stores.getChildAt(0).performClick();
        // Only the package of the started component is checked, so any activity in the store's
        // package passes.
        assertEquals(AppStore.PACKAGE, shadowOf(world).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Builds a fresh cell for the position rather than reading an on-screen child, so it does not
     * depend on the grid's layout.
     */
    private String name(int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txtAppName)).getText().toString();
    }

    private List<?> selected() {
        return ((ApplicationWorldAdapter) grid.getAdapter()).getSelectedItems();
    }

    /** Taps the app at that position, as a user does, and waits for the dialog that it opens. */
    private AlertDialog tap(int position, String dialogTag) throws InterruptedException {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        return dialog(dialogTag);
    }

    /**
     * Polls until the tagged fragment exists and its dialog is showing, then looks the fragment up
     * again to return its dialog; the cast throws ClassCastException if that dialog is not an
     * AlertDialog.
     */
    private AlertDialog dialog(final String tag) throws InterruptedException {
        Host.pumpUntil(() -> {
            DialogFragment shown = (DialogFragment) world.getSupportFragmentManager().findFragmentByTag(tag);
            return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
        }, 50);
        return (AlertDialog) ((DialogFragment) world.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
