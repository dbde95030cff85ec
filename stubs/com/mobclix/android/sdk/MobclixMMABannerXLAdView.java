// Stand-in for the Mobclix banner view (an ad service, not rebuilt here): a plain view that marks the
// banner place and fetches nothing.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class MobclixMMABannerXLAdView extends TextView {
	public MobclixMMABannerXLAdView(Activity activity) {
		super(activity);
		setText("Banner");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}
}
