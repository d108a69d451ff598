/*
 * Horizontal scroll view that, after the user lets go, waits for scrolling to stop and then slides
 * so the nearest child edge lines up with the left edge. Lifting or cancelling a touch starts
 * scrollerTask, which polls scrollX every 100 ms until two reads match. snapViews then picks the
 * target offset, tells the listener which child was snapped, and posts a smooth scroll to it. The
 * layout needs a ViewGroup as its first child, with the pages as that group's children.
 */
package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class SnapHorizontalScrollView extends HorizontalScrollView {
	private int initialPosition;
	private SnapHorizontalScrollViewListener listener;

	public interface SnapHorizontalScrollViewListener {

		public abstract void onItemsSnapped(View view);
	}

	public void setSnapHorizontalScrollViewListener(
			SnapHorizontalScrollViewListener listener) {
		this.listener = listener;

	}

	private Runnable scrollerTask;

	public SnapHorizontalScrollView(Context context) {
		super(context);

		// All three constructors build the same poller. A fling keeps moving after the touch ends,
		// so an equal scrollX on two reads 100 ms apart is taken to mean scrolling has stopped.
		scrollerTask = new Runnable() {

			public void run() {

				int newPosition = getScrollX();
				if (initialPosition - newPosition == 0) {// has stopped

					snapViews();

				} else {
					initialPosition = getScrollX();
					SnapHorizontalScrollView.this.postDelayed(scrollerTask,
							100);
				}
			}
		};

	}

	public SnapHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.scrollerTask = new Runnable() {
			@Override
			public void run() {
				int newPosition = getScrollX();
				if (initialPosition - newPosition == 0) {// has stopped

					snapViews();

				} else {
					initialPosition = getScrollX();
					SnapHorizontalScrollView.this.postDelayed(scrollerTask,
							100);
				}
			}
		};

	}

	public SnapHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		this.scrollerTask = new Runnable() {

			public void run() {

				int newPosition = getScrollX();
				if (initialPosition - newPosition == 0) {// has stopped

					snapViews();

				} else {
					initialPosition = getScrollX();
					SnapHorizontalScrollView.this.postDelayed(scrollerTask,
							100);
				}
			}
		};

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Cancel is handled like up so that a gesture taken over by a parent still snaps.
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// finger lifted

			this.startScrollerTask();

		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 吸附其中一个界面
	 */
	private void snapViews() {
		int scrollX = getScrollX();
		ViewGroup viewGroup = (ViewGroup) this.getChildAt(0);

		if (viewGroup != null) {

			int count = viewGroup.getChildCount();

			View item = null;
			int itemleft = 0;
			int itemRight = 0;

			int left = 0;
			int right = 0;
			int scroll = 0;
			for (int i = 0; i < count; i++) {
				item = viewGroup.getChildAt(i);
				itemleft = item.getLeft();
				itemRight = item.getRight();
				// Finds the child whose span [left, right) contains scrollX; left and right are
				// the distances from scrollX to that child's two edges.
				if (itemleft <= scrollX && scrollX < itemRight) {
					left = scrollX - itemleft;
					right = itemRight - scrollX;

					break;
				}

			}

			// Snaps to the nearer edge, with ties going right. With 300-pixel children and scrollX
			// 420, the child spans 300 to 600, left is 120 and right is 180, so it snaps to 300;
			// at scrollX 480 it snaps to 600. If no child matched, both are 0 and the last child's
			// right edge is used.
			if (left < right) {
				scroll = itemleft;
			} else {

				scroll = itemRight;
			}
			final int scrollTo = scroll;

			if (item != null && listener != null) {
				// The index assumes equal-width children: snapping to 300 with 300-wide children
				// reports child 2.
				this.listener
						.onItemsSnapped(viewGroup.getChildAt(scrollTo
								/ item.getWidth() + 1));
			}
			// Posting defers the smooth scroll to a later pass of the message queue.
			this.post(new Runnable() {

				@Override
				public void run() {

					SnapHorizontalScrollView.this.smoothScrollTo(scrollTo, 0);

				}
			});

		}
	}

	public void startScrollerTask() {
		// Public so that a scroll started in code can also be snapped; records the starting offset
		// for the first comparison.
		initialPosition = getScrollX();
		postDelayed(scrollerTask, 100);
	}
}
