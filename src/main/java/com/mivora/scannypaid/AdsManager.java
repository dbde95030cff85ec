/*
 * Builds a banner ad view for an activity and attaches it to the layout with id adsplace when that
 * layout exists. The ad network is chosen by usedBanerAds, compared against ADMOB_ID and
 * MOBCLIX_ID. Only the AdMob branch issues a load request, and stopAdsInView tears down only that
 * kind of view. checkInet reports whether a usable network connection is up, and the remaining
 * lifecycle hooks have empty bodies.
 */
package com.mivora.scannypaid;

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


    static final boolean USE_AIRPUSH = false;
	
	//To reorder list of ads chance usedBanerAds 1 is :  admob 2: mobclix
	static int usedBanerAds = 1;
    
	static final int ADMOB_ID = 1;
    static final int MOBCLIX_ID = 2;
    
	
	
	/**
	 * Returns true only when there is an active network and it is both connected and available; a
	 * null from getActiveNetworkInfo means no network, so the result is false.
	 */
	static boolean checkInet(Activity parent)
	{
        ConnectivityManager conMgr = (ConnectivityManager) parent.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return ((netInfo != null) && (netInfo.isConnected()) && (netInfo.isAvailable()));
	}
	
	/**
	 * Returns null when usedBanerAds matches neither id. The view is still created and returned
	 * when adsplace is missing, so a non-null result does not mean it was attached.
	 */
	public static View startAdsInView(Activity parent) 
	{
		View ret = null;

        if (usedBanerAds == MOBCLIX_ID) {
            ret = new MobclixMMABannerXLAdView(parent);
            LinearLayout layout = (LinearLayout) parent.findViewById(R.id.adsplace);
            if (layout != null) layout.addView(ret);
        } else if (usedBanerAds == ADMOB_ID) {
            // Create an ad.
            AdView adView = new AdView(parent, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");


            LinearLayout layout = (LinearLayout) parent.findViewById(R.id.adsplace);
            if (layout != null) layout.addView(adView);

            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest();

            adView.loadAd(adRequest);

            ret = adView;
        }
		return ret;
		
	}

    public static void stopAdsInView(Activity parent, View adView)
	{
		
        // The cast to AdView is only valid for the AdMob branch, so views from the other network
        // are left as they are.
        if (usedBanerAds == ADMOB_ID && adView != null) {
            ((AdView) adView).destroy();
        }
	}
	
	public static void startAds(Activity parent)
	{
	}
	
	public static void stopAds(Activity parent) 
	{
    }
	
	 
	public static void processBootReceiver(Context context)
	{
	}
	
	
}
