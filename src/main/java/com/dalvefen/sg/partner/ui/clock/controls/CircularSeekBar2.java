/*
 * Draws a grey arc over the whole span, a progress arc and a round pointer at the progress end,
 * all from attributes read once at construction. onSizeChanged fits the circle to the view. onDraw
 * turns progress into a sweep, and onTouchEvent turns a touch angle back into progress, both
 * through the same startAngle/totalDegrees mapping. Every change, from a touch or from
 * setProgress, is clamped to 0..max, redrawn and reported to the listener.
 */
package com.dalvefen.sg.partner.ui.clock.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvefen.sg.partner.R;

/**
 * A seek bar bent into a circle: the progress runs clockwise from start_angle to end_angle
 * (degrees, 0 at three o'clock; the same angle twice makes a full circle), and a touch moves the
 * pointer to the touched angle. While setAllowSetProgress(false) is in force only setProgress
 * moves it.
 */
public class CircularSeekBar2 extends View {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleRect = new RectF();
	private final float pointerRadius;
	private final float startAngle;
	private final float totalDegrees;
	private int max;
	private int progress;
	private boolean allowSetProgress = true;
	private OnCircularSeekBarChangeListener listener;

	public CircularSeekBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One density-independent pixel in pixels, used to scale the default stroke width and
		// pointer radius.
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSeekBar2);
		max = a.getInt(R.styleable.CircularSeekBar2_max, 100);
		progress = a.getInt(R.styleable.CircularSeekBar2_progress, 0);
		float strokeWidth = a.getDimension(R.styleable.CircularSeekBar2_circle_stroke_width, 5 * dp);
		pointerRadius = a.getDimension(R.styleable.CircularSeekBar2_pointer_radius, 8 * dp);
		circlePaint.setColor(a.getColor(R.styleable.CircularSeekBar2_circle_color, Color.DKGRAY));
		progressPaint.setColor(a.getColor(R.styleable.CircularSeekBar2_circle_progress_color, Color.RED));
		pointerPaint.setColor(a.getColor(R.styleable.CircularSeekBar2_pointer_color, Color.WHITE));
		startAngle = a.getFloat(R.styleable.CircularSeekBar2_start_angle, 270);
		float endAngle = a.getFloat(R.styleable.CircularSeekBar2_end_angle, 270);
		a.recycle();
		// Clockwise span from start to end, in 0..360. The double modulo keeps it positive when
		// end is below start: start 270 and end 90 give ((-180 % 360) + 360) % 360 = 180.
		float degrees = ((endAngle - startAngle) % 360 + 360) % 360;
		// Equal angles give 0, which is read as a full circle, not an empty arc.
		totalDegrees = degrees == 0 ? 360 : degrees;
		for (Paint paint : new Paint[] { circlePaint, progressPaint }) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
		}
	}

	public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Whether a touch may move the pointer.
	 */
	public void setAllowSetProgress(boolean allowSetProgress) {
		this.allowSetProgress = allowSetProgress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		// The clamp keeps onDraw's sweep within the span; with max 100, a progress of 150 is
		// stored as 100.
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, this.progress, fromUser);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The inset is the larger of pointer radius and stroke width, so the pointer and stroke
		// stay inside the view.
		float radius = Math.min(w, h) / 2f - Math.max(pointerRadius, circlePaint.getStrokeWidth());
		circleRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a full circle with progress 25 of max 100, the sweep is 360 * 25 / 100 = 90 degrees.
		float sweep = totalDegrees * progress / max;
		canvas.drawArc(circleRect, startAngle, totalDegrees, false, circlePaint);
		canvas.drawArc(circleRect, startAngle, sweep, false, progressPaint);
		// Canvas angles grow clockwise because y grows downward, the same frame drawArc uses, so
		// the pointer lands on the progress arc's end.
		double pointerAngle = Math.toRadians(startAngle + sweep);
		float radius = circleRect.width() / 2;
		canvas.drawCircle(circleRect.centerX() + radius * (float) Math.cos(pointerAngle),
				circleRect.centerY() + radius * (float) Math.sin(pointerAngle), pointerRadius, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while locked lets the touch go to views beneath, and this view gets
		// nothing more of that gesture.
		if (!allowSetProgress) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// atan2 on screen coordinates gives -180..180 degrees, clockwise from three o'clock,
			// the same frame as drawArc.
			double angle = Math.toDegrees(Math.atan2(event.getY() - circleRect.centerY(),
					event.getX() - circleRect.centerX()));
			// Distance clockwise from the start: a touch at 0 degrees with start 270 gives ((-270
			// % 360) + 360) % 360 = 90.
			double fromStart = ((angle - startAngle) % 360 + 360) % 360;
			// A touch in the gap of an open arc leaves the pointer where it is. On a full circle
			// the end is the start again, so max reads as 0.
			if (fromStart <= totalDegrees) {
				// On a full circle with max 100, fromStart 90 gives round(90 * 100 / 360) = 25.
				int touched = (int) Math.round(fromStart * max / totalDegrees);
				setProgress(totalDegrees == 360 ? touched % max : touched, true);
			}
		}
		// Consuming every event while unlocked keeps the rest of the gesture coming here.
		return true;
	}

	public interface OnCircularSeekBarChangeListener {
		/**
		 * fromUser is true for touch changes and false for setProgress.
		 */
		void onProgressChanged(CircularSeekBar2 circularSeekBar, int progress, boolean fromUser);
	}
}
