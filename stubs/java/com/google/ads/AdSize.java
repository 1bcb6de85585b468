/*
 * Stand-in for the AdMob SDK's AdSize (ads are not served here): only the banner size the app
 * asks for.
 */
package com.google.ads;

public class AdSize {

	/** Full width, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	int getHeight() {
		return height;
	}
}
