/*
 * Shows a bundled HTML help page in a WebView, picking a language-specific asset folder from the
 * current locale and loading the page name passed in the intent. On recreation it saves the
 * WebView state and stores the scroll position as a fraction in static fields. After a restore,
 * the page-finished callback scrolls back to that fraction once the reloaded page has loaded.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends Activity {
    /**
     * Intent extra holding the page path relative to the help folder; it is appended as-is to the
     * base URL.
     */
    public static final String KEY_PAGE = "com.mivora.scannypaid.helppage";

    WebView mWebView;
	/**
	 * Static, so the fraction saved by one instance is read by the next; it is a proportion of
	 * content height, not pixels.
	 */
	static float scrollPos = 0;
	static boolean mHasToRestoreState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Scanny.setLanguage(this);
        
        setContentView(R.layout.web);
  
        mWebView = (WebView) findViewById(R.id.webview);
       	mWebView.getSettings().setJavaScriptEnabled(true);
       	mWebView.setWebViewClient(new MyWebViewClient());

        String page = getIntent().getStringExtra(KEY_PAGE);
        
        String baseUrl = "file:///android_asset/help";
        
        String lang = getResources().getConfiguration().locale.getLanguage();
        
        if (lang.equals("ru")) {
        	baseUrl += "-ru";
        }
        if (lang.equals("it")) {
        	baseUrl += "-it";
        }
        if (lang.equals("de")) {
        	baseUrl += "-de";
        }
        if (lang.equals("es")) {
        	baseUrl += "-es";
        }
        if (lang.equals("fr")) {
        	baseUrl += "-fr";
        }
        if (lang.equals("pt")) {
        	baseUrl += "-pt";
        }
        if (lang.equals("ja")) {
        	baseUrl += "-ja";
        }
        if (lang.equals("ko")) {
        	baseUrl += "-ko";
        }
        if (lang.equals("zh")) {
        	baseUrl += "-zh";
        }     
        baseUrl += "/";
        
        mWebView.loadUrl(baseUrl + page);
    }
        
	/**
	 * Scroll offset from the view's top divided by content height: scrollY 500, top 0 and height
	 * 2000 give 0.25.
	 */
	private float calculateProgression(WebView content) {		
		float positionTopView = content.getTop();
		float contentHeight = content.getContentHeight();
		float currentScrollPosition = content.getScrollY();
		float percentWebview = (currentScrollPosition - positionTopView) / contentHeight;
		return percentWebview;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mWebView.restoreState(savedInstanceState);
		// Set after the WebView state restore, so only the next finished page load reapplies the
		// saved scroll.
		mHasToRestoreState = true;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mWebView.saveState(savedInstanceState);
		scrollPos = calculateProgression(mWebView);
	}
	

	private class MyWebViewClient extends WebViewClient {
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			if (mHasToRestoreState) {
				// Cleared first so later page loads, such as following a link, don't jump to the
				// old position.
				mHasToRestoreState = false;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						float webviewsize = mWebView.getContentHeight();
						// Inverse of calculateProgression: 0.25 of a 2000 height plus top 0
						// scrolls to y 500.
						float positionInWV = webviewsize * scrollPos;
						int positionY = Math.round(mWebView.getTop() + positionInWV);
						mWebView.scrollTo(0, positionY);
				}
				}, 300);
			}
			super.onPageFinished(view, url);
		}
	}

}
