/*
 * Fits the text to the view's padded box by shrinking the font one step at a time. setTextSize
 * records the starting size and does not apply it. setMinTextSize and setMaxLines set the floor
 * and the line limit. Each of these setters, a size change and a text change reruns resizeText.
 * resizeText lays the text out with a copy of the view's paint at each trial size. It applies the
 * first size whose layout fits both the height and the line count, held at the floor, through the
 * superclass in pixels, so the recorded start size survives.
 */
package com.torletro.customwidget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size set with setTextSize (pixels), until the text
 * fits its bounds and its line count, but not below the minimum size.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Pixels taken off per trial; a start of 20 and a floor of 8 tries 20, 19 and on down to 9,
	 * then settles on 8.
	 */
	private static final float STEP = 1.0f;

	private float mMaxTextSize;
	/**
	 * Text that fits at no larger size is shown at this size even though it still overflows.
	 */
	private float mMinTextSize = 8.0f;
	private int mMaxLines = Integer.MAX_VALUE;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	/** the largest size, in pixels, that the text starts from */
	@Override
	public void setTextSize(float size) {
		mMaxTextSize = size;
		// Until the padded width and height are positive, resizeText returns early and
		// onSizeChanged applies the size later.
		resizeText();
	}

	public void setMinTextSize(float size) {
		mMinTextSize = size;
		resizeText();
	}

	@Override
	public void setMaxLines(int maxLines) {
		// The superclass also gets the limit, so it caps lines itself; the field is what
		// resizeText compares against.
		super.setMaxLines(maxLines);
		mMaxLines = maxLines;
		resizeText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText();
	}

	private void resizeText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0 || mMaxTextSize <= 0) {
			return;
		}
		CharSequence text = getText();
		// A copy, so trial sizes never touch the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		while (size > mMinTextSize) {
			paint.setTextSize(size);
			StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
					.setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(getIncludeFontPadding()).build();
			if (layout.getHeight() <= height && layout.getLineCount() <= mMaxLines) {
				break;
			}
			size -= STEP;
		}
		// When no trial fit, size has stepped to or below the floor, and this lifts it back to the
		// floor.
		size = Math.max(size, mMinTextSize);
		// super is used so the override does not overwrite mMaxTextSize with the fitted size.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
