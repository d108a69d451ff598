/*
 * Starts several screens directly from an Intent, as Android would, and checks them against
 * simulated glasses. Each test builds its own Host, connected first or, for the device list and
 * the reconnect case, left unconnected. The home screen test follows tiles, fragments and key
 * reports in both directions. The app grid, Wi-Fi list and device list tests compare what each
 * screen shows with the glasses' data, and they drive its dialogs and item clicks. Shared state is
 * limited to the Host, which tearDown stops after every test, and each helper looks its view up
 * again on every call.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvefen.sg.common.CommServices.bluetooth.hid.HID;
import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.start.Host;
import com.dalvefen.sg.start.PhoneProviders;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The screens that no line of the app opens, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class UnreachedScreensTest {

    /**
     * Package prefix of the glasses' own apps, compared with the glasses' focused and highlighted
     * app.
     */
    private static final String APP = "com.dalvefen.sg.device.app.";
    /**
     * Assigned inside each test, because some tests need it connected and others need to connect
     * in their own way.
     */
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mainActivityShowsTheGlassesAppsAsTilesKeptInStepAndSendsTheKeys() throws Exception {
        host = new Host().connect();
        // The phone's calendar holds one event, under way now.
        PhoneProviders.Calendar.install().add("Standup", System.currentTimeMillis(), System.currentTimeMillis() + 60000);
        // Started from an explicit Intent rather than through any screen of the app.
        final MainActivity main = host.open(MainActivity.class, new Intent(host.app, MainActivity.class));
        final ViewGroup tiles = main.findViewById(R.id.pnlApps);
        // One tile per app of the glasses, between two empty padding tiles.
        Host.pumpUntil(() -> tiles.getChildCount() == host.glasses.apps.size() + 2, 50);
        // Each row pairs a tile's name with a regular expression for the first text of its top
        // fragment: Clock must show a time such as 09:41, Camera an empty text, and the counts
        // come from the glasses' data and the one calendar event.
        String[][] shown = {{"Clock", "\\d\\d:\\d\\d"}, {"Camera", ""}, {"Gallery", host.glasses.media.size() + " photos"},
                {"Contacts", "0 contacts"}, {"Audio Recorder", host.glasses.recordings.size() + " recordings"}, {"Calendar", "1 upcoming events"}};
        for (int i = 0; i < shown.length; i++) {
            // The offset of 1 skips the leading empty padding tile.
            final RadioButton tile = (RadioButton) tiles.getChildAt(i + 1);
            assertEquals(shown[i][0], tile.getText().toString());
            tile.setChecked(true);
            final String text = shown[i][1];
            Host.pumpUntil(() -> firstText(main).matches(text), 50);
        }
        // A tap launches the app on the glasses and highlights it there.
        tiles.getChildAt(1).performClick();
        // The tile at index 1 is Clock; both the launch and the highlight must reach the glasses.
        Host.pumpUntil(() -> (APP + "clock").equals(host.glasses.focus) && (APP + "clock").equals(host.glasses.highlighted), 50);
        // The glasses move the highlight: the phone follows.
        host.glasses.highlightApp(APP + "gallery");
        // The highlight on the glasses switches the phone's top panel to the gallery fragment.
        Host.pumpUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.pnlTop) instanceof GalleryFragment, 50);

        // The key panel sends Back, Menu and Home to the glasses, as the keys they are.
        for (int[] key : new int[][] {{R.id.interface_btn_back, KeyEvent.KEYCODE_BACK},
                {R.id.interface_btn_menu, KeyEvent.KEYCODE_MENU}, {R.id.interface_btn_home, KeyEvent.KEYCODE_HOME}}) {
            // Cleared so that index 0 holds the first report that this key sends.
            host.glasses.hidReports.clear();
            main.findViewById(key[0]).performClick();
            // HID_CODES is indexed by the Android key code; the report's byte at index 4 must
            // carry the resulting code.
            final byte code = HID.HID_CODES[key[1]];
            Host.pumpUntil(() -> !host.glasses.hidReports.isEmpty() && host.glasses.hidReports.get(0)[4] == code, 0);
        }
        // Not even Home closes the home screen itself.
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainActivityReconnectsTheLastUsedGlassesWhenTheirAppListFails() throws Exception {
        // Left unconnected here, so the connecting screen does the connecting.
        host = new Host();
        // The glasses are connected as the device list connects them, which keeps them as the last used.
        ConnectingToDeviceActivity connecting = host.open(ConnectingToDeviceActivity.class, new Intent()
                .putExtra(ConnectingToDeviceActivity.EXTRA_DEVICE_NAME, host.glasses.name)
                .putExtra(ConnectingToDeviceActivity.EXTRA_DEVICE_ADDRESS, host.glasses.address));
        Host.pumpUntil(connecting::isFinishing, 0);
        // Cleared so that the next started activity can only come from the home screen.
        shadowOf(host.app).clearNextStartedActivities();
        // The glasses leave the app list unanswered: after its retries the home screen opens the reconnect screen.
        host.glasses.unanswered.add("com.dalvefen.message.get_applications");
        host.open(MainActivity.class, new Intent(host.app, MainActivity.class));
        Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 500);
        Activity reconnect = host.openNext();
        // The reconnect screen names the glasses it is reconnecting to.
        assertEquals(reconnect.getString(R.string.reconnecting_to, host.glasses.name),
                ((TextView) reconnect.findViewById(R.id.lblProgress)).getText().toString());
    }

    /**
     * Follows the first child down to a leaf and returns its text, or an empty string when the
     * leaf is not a TextView; for Camera an empty pattern therefore matches either an empty text
     * or a leaf such as an image.
     */
    private static String firstText(MainActivity main) {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.pnlTop).getView();
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void appsActivityShowsTheGlassesAppsInAGrid() throws Exception {
        host = new Host().connect();
        AppsActivity apps = host.open(AppsActivity.class, new Intent(host.app, AppsActivity.class));
        final GridView grid = apps.findViewById(R.id.gridview);
        // Waits until the adapter exists and holds one cell per app of the glasses.
        Host.pumpUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == host.glasses.apps.size(), 50);
        ArrayList<String> names = new ArrayList<>();
        // The expected order is the iteration order of the glasses' app map, and the grid must
        // follow it.
        for (Glasses.Item app : host.glasses.apps.values()) {
            names.add(app.name);
        }
        for (int i = 0; i < names.size(); i++) {
            // Each cell is built fresh with no view to reuse, which is enough to read its title.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(names.get(i), ((TextView) cell.findViewById(R.id.txt_title)).getText().toString());
        }
    }

    @Test
    public void wifiListActivityListsTheGlassesNetworksRefreshesThemAndConnectsTheGlassesToOne() throws Exception {
        host = new Host().connect();
        WifiListActivity wifi = host.open(WifiListActivity.class, new Intent(host.app, WifiListActivity.class));
        // The list may not exist yet, so it is checked for null before its three initial networks
        // are counted.
        Host.pumpUntil(() -> options(wifi) != null && options(wifi).getCount() == 3, 50);
        // A network that the glasses see later shows while the screen is open.
        host.glasses.networks.put("Library", new String[] {"00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", "-70", "library-pass"});
        // Only a refresh of the list, while the screen is open, can bring in the fourth network.
        Host.pumpUntil(() -> options(wifi).getCount() == 4, 1000);

        ListView options = options(wifi);
        // A secured network with no password asks for one and sends nothing.
        options.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming with no password, the screen shows an error message and sends nothing.
        host.awaitIdle();
        assertEquals(host.app.getString(R.string.wifi_password_incorrect_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // No request to join a network was sent.
        assertEquals(null, host.glasses.lastRequest("com.dalvefen.message.connect_to_wifi"));

        // Position 1 is the secured network Office, whose dialog is titled with its name.
        options.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Office", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("office-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Joining succeeds when the glasses report Office as their network and the dialog has
        // closed.
        Host.pumpUntil(() -> "Office".equals(host.glasses.wifi) && !dialog.isShowing(), 50);

        // An open network shows as Open and joins with no password.
        options.performItemClick(null, 2, 2);
        // Position 2 is the open network Cafe.
        AlertDialog open = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open", ((TextView) open.findViewById(R.id.lblSecurityType)).getText().toString());
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pumpUntil(() -> "Cafe".equals(host.glasses.wifi) && !open.isShowing(), 50);
    }

    /**
     * Looked up on every call because the list may be created only after the screen loads.
     */
    private static ListView options(WifiListActivity wifi) {
        return wifi.findViewById(R.id.lstOptions);
    }

    @Test
    public void availableDevicesActivityConnectsToTheChosenGlassesAndShowsTheirInformation() throws Exception {
        host = new Host();
        // The paired devices of the default Bluetooth adapter are passed as the options to choose
        // from.
        Intent intent = new Intent(host.app, AvailableDevicesActivity.class).putParcelableArrayListExtra(
                AvailableDevicesActivity.EXTRA_OPTION_LIST, new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices()));
        AvailableDevicesActivity devices = host.open(AvailableDevicesActivity.class, intent);
        Host.pumpUntil(() -> devices.findViewById(R.id.lstOptions) != null, 50);
        ListView list = devices.findViewById(R.id.lstOptions);
        // Choosing the first device connects to it and starts the device information screen for a
        // result.
        list.performItemClick(null, 0, 0);
        Host.pumpUntil(() -> shadowOf(devices).peekNextStartedActivityForResult() != null, 50);
        assertEquals(DeviceInfoActivity.class.getName(),
                shadowOf(devices).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The connection is already made when the information screen is started.
        assertTrue(host.sdk.isConnected());
        final DeviceInfoActivity info = (DeviceInfoActivity) host.openNext();
        // The serial number arrives from the glasses, so it is awaited; the name is then already
        // shown.
        Host.pumpUntil(() -> host.glasses.serial.equals(((TextView) info.findViewById(R.id.lblSerialNumber)).getText().toString()), 50);
        assertEquals(host.glasses.name, ((TextView) info.findViewById(R.id.txtDeviceName)).getText().toString());
    }
}
