package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account's glasses, from the personal centre. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class AccountGlassesTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void accountGlassesAreListedSwitchedAddedAndRefreshedFromThePersonalCentre() throws Exception {
		host.server.addAccount("13800000141", null, "secret141", "Fourteen");
		Activity find = host.signIn("13800000141", "secret141");
		activate("SG-0141");
		shadowOf(find).clickMenuItem(R.id.menu_personal_center);
		Activity centre = host.openNext();
		((ViewGroup) ((ViewGroup) centre.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		Activity glasses = host.openNext();
		ListView list = (ListView) glasses.findViewById(R.id.list_devices);
		Host.pumpUntil(() -> count(list) == 1, 100);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.txt_serialno)).getText().toString().contains("SG-0141"));

		// Switched off after a confirm; a refusal puts the switch back.
		Switch binding = (Switch) row(list, 0).findViewById(R.id.switch1);
		binding.setChecked(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 100);
		host.server.answerNext("PUT device/modifybindingstate", 400, "{\"code\":40300,\"text\":\"refused\"}");
		binding.setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		Host.pumpUntil(() -> !binding.isChecked(), 100);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("40300"));

		// Adding new glasses opens their activation with a new token; pull to refresh then shows
		// them, and the saved list stands in when the server fails.
		shadowOf(glasses).clickMenuItem(R.id.menu_add_newdevice);
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 100);
		assertEquals(MyWifiListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		activate("SG-0142");
		pull(list);
		Host.pumpUntil(() -> count(list) == 2, 100);
		int toasts = ShadowToast.shownToastCount();
		host.server.answerNext("GET device/listdevice", 500, "down");
		pull(list);
		Host.pumpUntil(() -> count(list) == 2 && ShadowToast.shownToastCount() > toasts, 100);
	}

	private static int count(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static ViewGroup row(ListView list, int position) {
		return (ViewGroup) list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void activate(String serial) {
		assertTrue(host.server.activate(MyGlassHelper.getMyGlassHelper().getCurrentMember().getMaccesstoken(), serial, "M100"));
	}
}
