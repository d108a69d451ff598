/*
 * Turns raw touches into callbacks on a TouchPadListener. A GestureDetector handles single taps
 * and one-finger flings. onTouchEvent itself tracks positions, the two-finger midpoint and spread,
 * and a VelocityTracker for two-finger flings. The twoFingers and pinched flags, set when a
 * gesture or a two-finger touch begins, decide what each move or lift reports. With no listener
 * set, touches get default handling. Reporting itself as a text editor with a null input type is
 * what lets the soft keyboard attach to this plain view.
 */
package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * The phone's screen as a touch pad for the glasses. One finger reports down, up, taps, moves and
 * flings; two fingers report scrolls, flings and a pinch. Moves are given as the finger's travel
 * since the last report, in fractions of the pad's width and height. The pad also takes the soft
 * keyboard, whose keys then reach the activity as key events.
 */
public class TouchPadView extends View {

	private TouchPadListener listener;
	private final GestureDetector gestureDetector;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastX, lastY;
	private float lastMidX, lastMidY, startSpan;
	private boolean twoFingers;
	private boolean pinched;

	public TouchPadView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The system's scaled minimum fling velocity, in pixels per second, the same units the
		// two-finger fling computes.
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The detector sees each event before the switch below runs, so on a tap this
				// fires before onUp. It reports the offset from the last reported point, which is
				// usually near zero.
				listener.onClickEvent((e.getX() - lastX) / getWidth(), (e.getY() - lastY) / getHeight());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Once a second finger has landed, flings are left to the two-finger branch until
				// the next gesture.
				if (!twoFingers) {
					listener.onFling(velocityX);
				}
				return true;
			}
		});
	}

	public void setTouchPadListener(TouchPadListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			return super.onTouchEvent(event);
		}
		// Obtained at a gesture's first event and recycled at its end, so each gesture's velocity
		// starts fresh.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts as single-finger; pinched is reset only when a second finger
			// lands.
			twoFingers = false;
			lastX = event.getX();
			lastY = event.getY();
			listener.onDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts two-finger mode; a third finger changes nothing here.
			if (event.getPointerCount() == 2) {
				twoFingers = true;
				pinched = false;
				lastMidX = (event.getX(0) + event.getX(1)) / 2;
				lastMidY = (event.getY(0) + event.getY(1)) / 2;
				startSpan = span(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only pointers 0 and 1 are read, so with three fingers the midpoint follows the first
			// two.
			if (twoFingers && event.getPointerCount() >= 2) {
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				// A pinch is the fingers' distance changing by a quarter of the pad's width.
				if (!pinched && Math.abs(span(event) - startSpan) > getWidth() / 4f) {
					pinched = true;
					listener.onPinch();
				} else if (!pinched) {
					// Distances count like GestureDetector's: the last point minus the new one.
					float distanceX = lastMidX - midX;
					float distanceY = lastMidY - midY;
					// The axis that moved more wins, so a diagonal drag reports one scroll. A
					// midpoint moving from (100,100) to (90,104) gives distanceX 10 and distanceY
					// -4, so a horizontal scroll of 10 is reported.
					if (Math.abs(distanceX) > Math.abs(distanceY)) {
						listener.onDoubleHorizontalScroll(distanceX);
					} else if (distanceY != 0) {
						listener.onDoubleVerticalScroll(distanceY);
					}
				}
				// The midpoint is still updated after a pinch, but no further scroll is reported
				// for that two-finger touch.
				lastMidX = midX;
				lastMidY = midY;
			} else if (!twoFingers) {
				// Travel is divided by the pad size: 54 pixels on a 1080-pixel-wide pad reports
				// 0.05.
				listener.onMoveEvent(event, (event.getX() - lastX) / getWidth(), (event.getY() - lastY) / getHeight());
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The lifting pointer is still counted on this event, so a count of 2 means the first
			// of two fingers is leaving.
			if (twoFingers && !pinched && event.getPointerCount() == 2) {
				// A unit of 1000 milliseconds gives pixels per second, matching minFlingVelocity.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				float velocityY = velocityTracker.getYVelocity();
				if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) > minFlingVelocity) {
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						listener.onDoubleHorizontalFling(velocityX);
					} else {
						listener.onDoubleVerticalFling(velocityY);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onUp(event);
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Consuming every event keeps the whole gesture, including later pointers, coming to this
		// view.
		return true;
	}

	private static float span(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		// Straight-line distance between the first two pointers; fingers 3 and 4 pixels apart on
		// the two axes give 5.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public void openKeyboard() {
		// Focus comes first because the input method attaches to the focused view.
		requestFocus();
		inputMethodManager().showSoftInput(this, InputMethodManager.SHOW_FORCED);
	}

	public void closeKeyboard() {
		inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Claiming to be a text editor is what lets the input method connect to this plain view.
		return true;
	}

	/**
	 * With no text field behind it, the keyboard sends plain key events.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_NULL;
		return new BaseInputConnection(this, false);
	}

	public interface TouchPadListener {
		void onDown(MotionEvent event);

		void onUp(MotionEvent event);

		/**
		 * The offset from the last reported point, as fractions of the pad's width and height.
		 */
		void onClickEvent(float xPercent, float yPercent);

		void onMoveEvent(MotionEvent event, float xPercent, float yPercent);

		/**
		 * Positive when the fingers move up, because distances are the last point minus the new
		 * one.
		 */
		void onDoubleVerticalScroll(float distanceY);

		/**
		 * Positive when the fingers move left, for the same reason.
		 */
		void onDoubleHorizontalScroll(float distanceX);

		void onDoubleHorizontalFling(float velocityX);

		void onDoubleVerticalFling(float velocityY);

		void onFling(float velocityX);

		void onPinch();
	}
}
