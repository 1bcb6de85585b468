/*
 * Stand-in for the AdMob SDK's AdSize (ads are not served here): only the banner size the app
 * asks for.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}
}
