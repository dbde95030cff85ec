// Stand-in for the AdMob banner view (an ad service, not rebuilt here): a plain view that marks the
// banner place and fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Banner");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		// This stub applies the height 50 as pixels, not dp.
		setMinimumHeight(size.height);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
