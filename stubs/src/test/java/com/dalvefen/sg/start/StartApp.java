/*
 * The start runner: starts the app as a user would, under Robolectric, on this machine. It plays the
 * host's part through {@link Host}: the member server replacement with an account on it, the
 * glasses' stand-in powered on and bonded, Bluetooth on with the permissions a user grants, and
 * SGPartnerSDK bound as Android binds it. Then it launches the manifest's launcher activity and
 * prints the screen that shows: the activity and the texts of its visible views. Its name keeps the test command from running it;
 * README gives the command that does.
 */
package com.dalvefen.sg.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;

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
        Activity activity = host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Follow the screens that the app opens by itself until one stays.
        for (Activity next; activity.isFinishing() && (next = host.openNext()) != null; ) {
            activity = next;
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
