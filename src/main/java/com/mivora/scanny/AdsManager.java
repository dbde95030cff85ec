/*
 * Creates a banner ad view for the current activity from one of two ad SDKs, chosen by the static
 * usedBanerAds, and puts it in the layout's adsplace container when that container exists. Callers
 * keep the View returned by startAdsInView and pass it back to stopAdsInView, which destroys it
 * only for the AdMob kind. checkInet is a separate helper that reports whether a usable network is
 * up.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class AdsManager {
		
	static final int ADMOB_ID = 1;
	static final int MOBCLIX_ID = 2;
	
	static final boolean USE_AIRPUSH = false;
	
	
	/**
	 * Selects which branch of startAdsInView runs; any value other than ADMOB_ID or MOBCLIX_ID
	 * makes it return null.
	 */
	static int usedBanerAds = ADMOB_ID;
	/**
	 * Returns true only when getActiveNetworkInfo gives a non-null entry that is both connected
	 * and available; with no active network it returns false.
	 */
	static boolean checkInet(Activity activity) {
		ConnectivityManager conMgr = (ConnectivityManager)activity.getSystemService(activity.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
			return true;
		else {
			return false;
		}
	}
	
	
	static public void startAds(Activity activity) {

	}
	static public void stopAds(Activity activity) {

	}
	static public void processBootReceiver(Context context) {

	}
	/**
	 * The new view is returned even when adsplace is missing from the layout; in that case it is
	 * created but never attached to any parent.
	 */
	static public View startAdsInView(Activity activity) {
		View ret;
		
		if (usedBanerAds == MOBCLIX_ID) {	
			MobclixMMABannerXLAdView adsView = new MobclixMMABannerXLAdView (activity);			
	        LinearLayout adsplace = (LinearLayout) activity.findViewById (R.id.adsplace);
	        if (adsplace!=null)
	        	adsplace.addView (adsView);
	        ret = adsView;
		} else if (usedBanerAds == ADMOB_ID) {
			// Create an ad.
		    AdView adView = new AdView(activity, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
		    // Add the AdView to the view hierarchy. The view will have no size
		    // until the ad is loaded.
		    LinearLayout adsplace = (LinearLayout) activity.findViewById (R.id.adsplace);
		    if (adsplace!=null)
		    	adsplace.addView (adView);
		    // Create an ad request.
		    AdRequest adRequest = new AdRequest();
		    // Start loading the ad in the background.
		    adView.loadAd(adRequest);
		    ret = adView;
		} else
			ret = null;
		return ret;
	}
	static public void stopAdsInView(Activity activity, View adView) {
		// The cast relies on the view having come from startAdsInView while usedBanerAds was
		// ADMOB_ID; a null view is ignored.
		if (usedBanerAds == ADMOB_ID && adView!=null) {
			((com.google.ads.AdView)adView).destroy();
		}
	}
}
