/*
 * Turns touches on an on-screen pad into mouse, touch and key events sent through the bound
 * partner SDK, and toggles the pad's on-screen keyboard. onCreate builds the whole view tree in
 * code with fixed ids, which later findViewById calls and the loading fragment rely on.
 * TouchPadView reports touches through the TouchPadListener methods, and most key traffic is
 * queued on dispatcherHandler and sent 250 ms later by KeyDispatcher. Keyboard open and close
 * requests are debounced through two reused runnables posted on the pad view, and OpenReceiver
 * relaunches the activity from broadcasts with the keyboard flag set.
 */
package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.common.Communication;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.PollInputServiceResponse;
import com.dalvefen.sg.partner.ui.controls.TouchPadView;

public class TouchPadActivity extends BaseFragmentActivity implements TouchPadView.TouchPadListener,
        BaseFragmentActivity.ServiceConnectionListener {

    /**
     * Fixed ids for views built in code. The keyboard methods and runnables find the pad by
     * TOUCH_PAD_ID, and the loading fragment is added into LOADING_CONTAINER_ID, so these ids must
     * stay unique within the tree.
     */
    private static final int ROOT_ID = 1;
    private static final int TOUCH_PAD_ID = 3;
    private static final int INTERFACE_CONTAINER_ID = 4;
    private static final int LOADING_CONTAINER_ID = 5;
    /**
     * Number of scroll callbacks counted before one arrow key is sent. The counter is compared
     * before it is incremented, so with 2 the third callback fires (it sees 0, 1, then 2), and the
     * counter then resets.
     */
    static final int MAX_SCROLL_COUNT = 2;

    /**
     * Fling thresholds used by GestureListener: distance in pixels and velocity in pixels per
     * second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    /**
     * Boolean extra read by onCreate and onNewIntent. True schedules the keyboard to open; false
     * or absent schedules it to close.
     */
    public static final String INTENT_ARG_KEYBOARD_OPEN = "keyboardOpen";

    private String appName;
    private String appId;

    /**
     * The same two instances are always posted, so removeCallbacks can cancel a pending request.
     * Only the last request made within the 200 ms window takes effect.
     */
    private OpenRunnable openKeyboardRunnable = new OpenRunnable();
    private CloseRunnable closeKeyboardRunnable = new CloseRunnable();

    /**
     * Created along with the activity, so it runs on that thread's looper. It delays outgoing key
     * events and the input poll that follows a click.
     */
    private Handler dispatcherHandler = new Handler();

    /**
     * Progress counters for onDoubleVerticalScroll and onDoubleHorizontalScroll. Each resets to 0
     * once it fires.
     */
    int vertScrollCount = 0;
    int horizontalScrollCount = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the options menu enabled; no items are added here.
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup Root ID
        FrameLayout rootView = new FrameLayout(this);
        rootView.setId(ROOT_ID);

        // Setup TouchPad
        TouchPadView touchPadView = new TouchPadView(this);
        touchPadView.setId(TOUCH_PAD_ID);
        touchPadView.setTouchPadListener(this);

        // Parent panel for touchpad and other buttons
        LinearLayout pnlTouchPad = new LinearLayout(this);
        pnlTouchPad.setOrientation(LinearLayout.VERTICAL);

        View view = View.inflate(this, R.layout.fragment_interface_menu, null);

        // Add Header Menu
        pnlTouchPad.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));

        // Touchpad layout params
        ViewGroup.LayoutParams touchPadLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pnlTouchPad.addView(touchPadView, touchPadLayoutParams);

        // Main container for interface view (not attached to the layout)
        FrameLayout interfaceContainerView = new FrameLayout(this);
        interfaceContainerView.setId(INTERFACE_CONTAINER_ID);
        FrameLayout.LayoutParams interfaceLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        interfaceLayoutParams.gravity = Gravity.RIGHT;

        // Parent Keypad opener View
        FrameLayout keypadOpenerView = new FrameLayout(this);
        float offsetYInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, this
                .getResources().getDisplayMetrics());
        FrameLayout.LayoutParams openerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        openerLayoutParams.gravity = Gravity.BOTTOM;

        // Add Loading view
        FrameLayout loadingView = new FrameLayout(this);
        // Empty container that showLoadingFragment fills. It is added to the FrameLayout last, so
        // it draws above the pad.
        loadingView.setId(LOADING_CONTAINER_ID);
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Add views to root ID
        rootView.addView(pnlTouchPad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(keypadOpenerView, openerLayoutParams);
        rootView.addView(loadingView, loadingLayoutParams);

        // Set content view
        setContentView(rootView);

        setProgressBarIndeterminate(true);
        // Registers for connection callbacks, so that onConnected can announce the touchpad.
        setServiceConnectionListener(this);

        appName = getIntent().getStringExtra("app_name");//启动哪个app，写名字默认为触控板
        appName = "触控板";
        appId = getIntent().getStringExtra("app_id");

        if (getIntent() != null && !TextUtils.isEmpty(appName)) {
            getActionBar().setTitle(appName);
        }

        // The keyboard state follows the launching intent. The actual open or close happens 200 ms
        // later through the posted runnable.
        boolean openKeyboard = getIntent().getBooleanExtra(INTENT_ARG_KEYBOARD_OPEN, false);
        if (openKeyboard) {
            openKeyboard();
        } else {
            closeKeyboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The runnables cache the pad view here, and their run methods use that cache, so they
        // need onResume to have happened first.
        openKeyboardRunnable.onResume();
        closeKeyboardRunnable.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending keyboard request, closes the keyboard and drops the cached view.
        openKeyboardRunnable.onDestroy();
        closeKeyboardRunnable.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-applies the keyboard flag from a newly delivered intent, the same way onCreate does.
        boolean openKeyboard = intent.getBooleanExtra(INTENT_ARG_KEYBOARD_OPEN, false);
        if (openKeyboard) {
            openKeyboard();
        } else {
            closeKeyboard();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The keyboard item, if present, is retitled. True is returned even when the base class
        // declines, so the menu is always shown.
        boolean prepared = super.onPrepareOptionsMenu(menu);
        if (prepared && menu != null) {
            MenuItem keyboardItem = menu.findItem(R.id.menu_action_touchpad);
            if (keyboardItem != null) {
                keyboardItem.setTitle(R.string.interface_keyboard);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_help) {
            // The help page address is built from appId. Without an app id, a toast is shown
            // instead.
            if (!TextUtils.isEmpty(appId)) {
                startActivity(new Intent(this, WebViewDialogActivity.class).putExtra("url", "http://help.example/docs/" + appId + "/help.html" ));
            } else {
                Toast.makeText(this, "No help content available!", Toast.LENGTH_SHORT).show();
            }
            
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen rather than navigating to a parent.
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
            
        return handled;
    }

    // Key events other than back are sent to the glasses with a delay
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Back goes through normal dispatch so the activity can close. Every other key, down and
        // up alike, is consumed and queued, so no local view receives it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            result = super.dispatchKeyEvent(event);
        } else {
            // Each event gets its own KeyDispatcher. A later post never gets an earlier due time,
            // so events are sent in the order they arrived.
            dispatcherHandler.postDelayed(new KeyDispatcher(event), 250);
            result = true;
        }

        return result;
    }

    private void openKeyboard() {
        // Both pending requests are cancelled before this one is posted, so repeated calls within
        // 200 ms collapse into the last one. closeKeyboard mirrors this with the close runnable.
        TouchPadView touchPadView = (TouchPadView) findViewById(TOUCH_PAD_ID);
        touchPadView.removeCallbacks(openKeyboardRunnable);
        touchPadView.removeCallbacks(closeKeyboardRunnable);
        touchPadView.postDelayed(openKeyboardRunnable, 200);
    }

    private void closeKeyboard() {
        TouchPadView touchPadView = (TouchPadView) findViewById(TOUCH_PAD_ID);
        touchPadView.removeCallbacks(openKeyboardRunnable);
        touchPadView.removeCallbacks(closeKeyboardRunnable);
        touchPadView.postDelayed(closeKeyboardRunnable, 200);
    }

    private void showLoadingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag means repeated calls add the fragment only once.
        Fragment fragment = fm.findFragmentByTag(TextProgressFragment.TAG);
        if (fragment == null) {
            TextProgressFragment frag = TextProgressFragment.getInstance(
                    getString(R.string.connection_lost), getString(R.string.cancle),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Cancel closes the SDK connection if it is still bound, then returns
                            // to glasses discovery.
                            if (mInstance != null && mInstance.isBound()) {
                                mInstance.getInstance().close();
                            }

                            startFindGlassesActivity();
                        }
                    });
            fm.beginTransaction()
                    .add(LOADING_CONTAINER_ID, frag, TextProgressFragment.TAG)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_out,
                            R.anim.fade_in).commit();
        }
    }

    private void dismissLoadingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TextProgressFragment.TAG);
        // Does nothing when no loading fragment is present.
        if (fragment != null) {
            fm.beginTransaction().remove(fragment)
                    .setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_in, R.anim.fade_out)
                    .commit();
        }
    }

    private void startFindGlassesActivity() {
        Intent intent = new Intent(this, FindSmartGlassActivity.class);
        // CLEAR_TOP brings an existing discovery screen forward and removes the activities above
        // it. finish then closes this screen in any case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDown(MotionEvent event) {
        // Sends the raw pixel coordinates of the touch, unlike the scaled values used by
        // onClickEvent and onMoveEvent.
        mInstance.getInstance().sendTouchpadDown(event.getX(), event.getY(), null);
    }

    @Override
    public void onUp(MotionEvent event) {
        mInstance.getInstance().sendTouchpadUp(event.getX(), event.getY(), null);
    }

    /**
     * Shared base that holds the cached pad view. onResume fills it once; onDestroy cancels the
     * runnable, closes the keyboard and clears it.
     */
    private abstract class TouchPadRunnable implements Runnable {
        TouchPadView touchPad;

        public void onResume() {
            // Look up the view only once
            touchPad = touchPad == null ? (TouchPadView) findViewById(TOUCH_PAD_ID) : touchPad;
        }

        public void onDestroy() {
            // Removes only this runnable from the view's queue, so each subclass instance cleans
            // up after itself.
            touchPad.removeCallbacks(this);
            touchPad.closeKeyboard();
            touchPad = null;
        }
    }

    private class CloseRunnable extends TouchPadRunnable {
        @Override
        public void run() {
            touchPad.closeKeyboard();
        }
    }

    private class OpenRunnable extends TouchPadRunnable {
        @Override
        public void run() {
            touchPad.openKeyboard();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = true;
            float startY = e1.getY();
            float endY = e2.getY();
            if (startY > endY && Math.abs(startY - endY) > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                openKeyboard();
            } else {
                float startX = e1.getX();
                float endX = e2.getX();
                if (startX > endX && Math.abs(startX - endX) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                    mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_DPAD_LEFT, null);
                } else {
                    mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    handled = false;
                }
            }
            return handled;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets a GestureDetector go on to report the fling.
            return true;
        }
    }

    @Override
    public void onClickEvent(float xPercent, float yPercent) {
        // Both values are multiplied by 1000 and truncated to int; for example, 0.2567 becomes
        // 256.
        if (mInstance != null && mInstance.isBound()) {
            TouchPadView touchPadView = (TouchPadView) findViewById(TOUCH_PAD_ID);
            SGPartnerSDK sdk = mInstance.getInstance();
            // A press followed at once by a release forms one click at that point.
            sdk.broadcastMouseEvent((int) (xPercent * 1000), (int) (yPercent * 1000), true);
            sdk.broadcastMouseEvent((int) (xPercent * 1000), (int) (yPercent * 1000), false);
            // 100 ms after the click, the input service is polled. The open-keyboard command opens
            // the keyboard; any other command, including null, closes it.
            dispatcherHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mInstance != null && mInstance.isBound()) {
                        mInstance.getInstance().pollIntputService(new ApiResponseCallbacks<PollInputServiceResponse>() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(PollInputServiceResponse response) {
                                String command = response.getCommand();
                                if ("com.dalvefen.message.openkeyboard".equals(command)) {
                                    openKeyboard();
                                } else {
                                    closeKeyboard();
                                }
                            }

                            // A failed poll leaves the keyboard as it is.
                            @Override
                            public void onFailure(int errorCode) {
                            }
                        });
                    }
                }
            }, 100);

        }
    }

    @Override
    public void onMoveEvent(MotionEvent event, float xPercent, float yPercent) {
        if (mInstance != null && mInstance.isBound()) {
            TouchPadView touchPadView = (TouchPadView) findViewById(TOUCH_PAD_ID);
            SGPartnerSDK sdk = mInstance.getInstance();
            // Sends the scaled point with the flag false, as the second call in onClickEvent does.
            sdk.broadcastMouseEvent((int) (xPercent * 1000), (int) (yPercent * 1000), false);
        }
    }

    @Override
    public void onDoubleVerticalScroll(final float distanceY) {
        // The comparison uses the value before the increment, so the third call sends a key. A
        // negative distance maps to up; zero or positive maps to down.
        if (vertScrollCount++ == MAX_SCROLL_COUNT) {
            int keyCode = distanceY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_DOWN)), 250);
            // Down and up are posted with the same delay and run in posting order, producing one
            // key press.
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_UP)), 250);
            vertScrollCount = 0;
        }
    }

    @Override
    public void onDoubleHorizontalScroll(final float distanceX) {
        // Same counting as the vertical scroll, using the left and right keys; zero counts as
        // right.
        if (horizontalScrollCount++ == MAX_SCROLL_COUNT) {
            int keyCode = distanceX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_DOWN)), 250);
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_UP)), 250);
            horizontalScrollCount = 0;
        }
    }

    @Override
    public void onDoubleHorizontalFling(final float velocityX) {
        int keyCode = velocityX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // One key press is sent per 100 units of velocity, truncated. A velocity of -350 gives
        // three DPAD_LEFT presses, and a magnitude under 100 sends none.
        int magnitude = (int) Math.abs((velocityX / 100f));
        for (int i = 0; i < magnitude; i++) {
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_DOWN)), 250);
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_UP)), 250);
        }
    }

    @Override
    public void onDoubleVerticalFling(final float velocityY) {
        int keyCode = velocityY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
        // Same scaling as the horizontal fling, using the up and down keys.
        int magnitude = (int) Math.abs((velocityY / 100f));
        for (int i = 0; i < magnitude; i++) {
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_DOWN)), 250);
            dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(keyCode, KeyEvent.ACTION_UP)), 250);
        }
    }

    /**
     * Single-finger flings are ignored here.
     */
    @Override
    public void onFling(float velocityX) {
    }

    @Override
    public void onPinch() {
        // A pinch is sent as one Enter press.
        dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN)), 250);
        dispatcherHandler.postDelayed(new KeyDispatcher(Communication.createKeyEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP)), 250);
    }

    /**
     * Holds one key event until the handler runs it. If the service was unbound during the 250 ms
     * wait, the event is dropped.
     */
    private class KeyDispatcher implements Runnable {
        final KeyEvent event;

        public KeyDispatcher(KeyEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mInstance != null && mInstance.isBound()) {
                mInstance.getInstance().sendKeypadButtonEvent(event, null);
            }
        }

    }

    @Override
    public void onConnected(SGPartnerSDK partnerSDK) {
        // Tells the glasses the touchpad is active as soon as the SDK connects.
        partnerSDK.sendTouchPadActiveEvent(true, null);
    }

    public static class OpenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each of the two broadcast actions maps to a relaunch, with the keyboard closed or
            // open. Other actions are ignored.
            if (context.getString(R.string.broadcast_open_touchpad).equals(action)) {
                relaunchTouchpad(context, false);
            } else if (context.getString(R.string.broadcast_open_keyboard).equals(action)) {
                relaunchTouchpad(context, true);
            }
        }

    }

    private static void relaunchTouchpad(Context context, boolean keyboardOpen) {
        Intent intent = new Intent(context, TouchPadActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ARG_KEYBOARD_OPEN, keyboardOpen);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back also calls the onBackPressed(View) overload with a null view, and normal key
            // handling still runs afterwards.
            onBackPressed(null);
        }

        return super.onKeyDown(keyCode, event);
    }
}
