/*
 * Checks that the launcher screen, with no saved login, passes on to LoginActivity showing its
 * login button and user-name field.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithNoSavedLoginShowsTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android binds the SDK service for the screens that ask for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SGPartnerSDK.class),
                Robolectric.setupService(SGPartnerSDK.class).onBind(null));
        // The launcher is taken from the package's launch intent, so the test follows the manifest
        // rather than a named class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the splash screen's queued work so it has started its next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the splash started, so the login screen gets the same extras.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View button = login.findViewById(R.id.btnLogin);
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(login.findViewById(R.id.edt_username));
    }
}
