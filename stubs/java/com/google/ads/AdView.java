/*
 * Stand-in for the AdMob SDK's AdView (ads are not served here): a plain banner-sized view that
 * takes the request and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View {

	private final AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest adRequest) {
		setContentDescription("Ad: " + adRequest.getKeywords());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(),
				getResources().getDisplayMetrics());
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}
}
