package com.selsavik.androidstdlib.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * getY() and setY() need API level 11.
 */
@TargetApi(11)
public class FractionRelativeLayout extends RelativeLayout {

	public FractionRelativeLayout(Context context) {
		super(context);
	}

	public FractionRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FractionRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Returns y position as a fraction of the current height. If the height is 0,
	 * -9999 is returned.
	 * 
	 * @return fractional representation of y position.
	 * 
	 * @see #getY()
	 */
	public float getYFraction() {
		final int height = getHeight();
		// A height of 0 (e.g. before the first layout) yields the -9999 sentinel instead of
		// dividing by zero. For example, y = 300 with height = 600 gives 0.5.
		return height == 0 ? -9999 : getY() / height;
	}

	/**
	 * Set Y position proportionally to the current height. {@link #getHeight()} must be
	 * a positive value for this to work properly. Otherwise, y position will be set
	 * to -9999.
	 * 
	 * @param yFraction position as a fraction. Must be a value between 0.0f and 1.0f.
	 * 
	 * @see #setY(float)
	 */
	public void setYFraction(float yFraction) {
		final int height = getHeight();
		if (height > 0) {
			// For example, a height of 600 with yFraction 0.5 gives y = 300. A fraction of 1.0
			// moves the view down by its full height.
			setY(height * yFraction);
		} else {
			setY(-9999);
		}
	}
}
