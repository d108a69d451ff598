/*
 * The start runner: starts the app as a user would, under Robolectric, on this machine. It plays the
 * host's part through {@link Host}: the member server replacement with an account on it, the
 * glasses' stand-in powered on and bonded, Bluetooth on with the permissions a user grants, and
 * SGPartnerSDK bound as Android binds it. Then it launches the manifest's launcher activity, or the
 * screen that the system property "screen" names (signed in, with the SDK connected to the glasses
 * and the app store's stand-in holding a few apps), and prints the screen that shows: the activity and the texts of its visible views. Its name keeps the test command from running it;
 * README gives the command that does.
 */
package com.dalvefen.sg.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.ui.AvailableDevicesActivity;
import com.dalvefen.sg.store.AppStore;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Application app = host.app;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String screen = System.getProperty("screen");
        if (screen != null) {
            // A screen that no line opens: started by an explicit intent, signed in to the account, with
            // the SDK connected to the glasses, the store holding a few apps, and the bonded glasses as
            // the device list.
            host.signIn(Host.PHONE, Host.PASSWORD);
            host.connect();
            new AppStore(app).offer("com.example.notes", "Notes", 1, "Takes notes on the glasses")
                    .offer("com.example.weather", "Weather", 3, "Today's weather in view")
                    .offer("com.example.translate", "Translate", 2, "Translates what you read");
            intent = new Intent().setClassName(app, screen).putParcelableArrayListExtra(AvailableDevicesActivity.EXTRA_OPTION_LIST,
                    new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices()));
        }
        Activity activity = host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Follow the screens that the app opens by itself until one stays.
        for (Activity next; activity.isFinishing() && (next = host.openNext()) != null; ) {
            activity = next;
        }
        // Lets the screen's answers from the glasses and the store come in.
        for (int i = 0; screen != null && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        host.glasses.powerOff();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
