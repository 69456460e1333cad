package com.torletro.remotecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns raw touches into listener callbacks: tap, long press, drag deltas and two-finger pinch
 * steps.
 */
public class GestureView extends View {
	// constructor
	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// interface
	public void setGestureListener(GestureViewListener listener) {
		mListener = listener;
	}

	public void setThreshold(int threshold) {
		mThreshold = threshold;
	}

	public void setSensitive(int sensitive) {
		mSensitive = sensitive;
	}

	// implementation
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener the view declines the touch stream, so the rest of the gesture goes to
		// other views.
		if (mListener == null)
			return false;

		// Three or more fingers are consumed but produce no callback.
		if (event.getPointerCount() > 2)
			return true;

		newX = event.getX();
		newY = event.getY();

		// Masking strips the pointer index bits so a second finger's down/up match the
		// ACTION_POINTER_* cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mListener.onActionDown();
				startLongClickTimer();

				startX = newX;
				startY = newY;
				mMode = MODE_PLACE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				cancelLongClickTimer();
				mMode = MODE_ZOOM;
				// Baseline finger distance that later moves compare against for pinch steps.
				mDistance = distanceOf2Point(event);
				mDegree = degreeOf2Point(event, midOf2Point(event));
				break;

			case MotionEvent.ACTION_UP:
				mListener.onActionUp();
				cancelLongClickTimer();
				// check value compare near placement
				if (mMode == MODE_PLACE && Math.abs(startX - newX) < mClickThreshold && Math.abs(startY - newY) < mClickThreshold) {
					mListener.onClick();
				}
				mMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				mMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_CANCEL:
				// a parent took the touch: no long click comes of it
				cancelLongClickTimer();
				mMode = MODE_NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				// Measured from the current anchor, which moves after each reported drag step.
				Boolean isExceedClickThreshold = Math.abs(startX - newX) > mClickThreshold || Math.abs(startY - newY) > mClickThreshold;

				// check MODE can changed to MODE_DRAG or not
				if (mMode == MODE_PLACE && isExceedClickThreshold) {
					mMode = MODE_DRAG;
				}
				if (isExceedClickThreshold)
					cancelLongClickTimer();

				if (mMode == MODE_DRAG) {
					float changeX = newX - startX;
					float changeY = newY - startY;

					// With threshold 4 and sensitivity 1, a 3 px move reports nothing; at 5 px it
					// reports (5, 0) and the anchor moves, so small moves build up until they
					// pass.
					if (Math.abs(changeX) >= mThreshold || Math.abs(changeY) >= mThreshold) {
						mListener.onGestureUpdate(changeX * mSensitive, changeY * mSensitive);
						startX = newX;
						startY = newY;
					}
				} else if (event.getPointerCount() == 2) {
					float dist = distanceOf2Point(event);
					// A pinch fires once per 30 px change in finger distance; the baseline is
					// reset so a continued pinch keeps firing.
					if (Math.abs(dist - mDistance) > mZoomThreshold) {
						// 0 = fingers moved closer, 1 = fingers moved apart
						if (dist - mDistance < 0) {
							mListener.onZoom(0);
						} else {
							mListener.onZoom(1);
						}
						mDistance = dist;
					}
				}

				break;
		}

		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Timer Function
	// ////////////////////////////////////////////////////////////////////////////////////////
	// long click event timer
	public void startLongClickTimer() {
		// Timer runs its task on its own background thread, not the UI thread; a cancelled Timer
		// cannot be reused, so each press makes a new one, and the one before is let go.
		cancelLongClickTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mMode = MODE_NONE;
				mListener.onLongClick();
			}
		}, 500);
	}

	public void cancelLongClickTimer() {
		// mTimer is created with the view, so cancelling before any press is allowed; after the
		// task has fired, cancel has no effect.
		mTimer.cancel();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Helper Function
	// ///////////////////////////////////////////////////////////////////////////////////////
	// find the mid point of 2 points
	public Point midOf2Point(float p1x, float p1y, float p2x, float p2y) {
		return new Point((p1x + p2x) / 2, (p1y + p2y) / 2);
	}

	public Point midOf2Point(MotionEvent event) {
		return new Point((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	// find the degree of 2 points
	public float degreeOf2Point(float firstX, float firstY, float secX, float secY) {
		float x = (firstX - secX);
		float y = (firstY - secY);
		// x is passed first, so the angle is measured from the +y axis: (1, 0) gives 90 and (0, 1)
		// gives 0.
		double theta = Math.atan2(x, y);
		return (float) Math.toDegrees(theta);
	}

	public float degreeOf2Point(MotionEvent event, Point secPoint) {
		float x = event.getX(0) - secPoint.mX;
		float y = event.getY(0) - secPoint.mY;
		// Angle of the first pointer around the given point, using the same convention.
		double theta = Math.atan2(x, y);
		return (float) Math.toDegrees(theta);
	}

	// find the distance of 2 points
	public float distanceOf2Point(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		// Plain Euclidean distance; offsets of 3 and 4 give 5.
		double d = Math.sqrt(x * x + y * y);
		return (float) d;
	}
	
	class Point {
		public float mX;
		public float mY;

		public Point(float x, float y) {
			mX = x;
			mY = y;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Member variables
	// ////////////////////////////////////////////////////////////////////////////////////////
	private GestureViewListener mListener;
	private float startX, startY;
	private float newX, newY;
	float mDistance = 0, mDegree = 0;
	Timer mTimer = new Timer();

	private static final int MODE_NONE = 0x00; // no touch
	private static final int MODE_PLACE = 0x01; // single touch generate MODE_DRAG from MODE_PLACE
	private static final int MODE_DRAG = 0x02; // single touch
	private static final int MODE_ZOOM = 0x03; // double touch
	private int mMode = MODE_NONE;
	private float mThreshold = 4;
	private float mSensitive = 1.0f;
	private int mClickThreshold = 3;
	private int mRotateThreshold = 80;
	private int mZoomThreshold = 30;
}
