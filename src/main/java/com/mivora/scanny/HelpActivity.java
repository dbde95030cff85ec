/*
 * Shows a help page from the app's bundled assets in a WebView and keeps the reader's relative
 * scroll position when the activity is recreated. onCreate picks a language-specific asset folder
 * and loads the page named by the KEY_PAGE extra. onSaveInstanceState stores the WebView state
 * plus a scroll fraction, and onRestoreInstanceState raises a flag. The WebViewClient consumes
 * that flag once the page finishes loading and scrolls back. The flag and the fraction are static,
 * so every instance in the process shares them instead of carrying them in the bundle.
 */
package com.mivora.scanny;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends Activity {

    /**
     * Set on restore and cleared by the first onPageFinished that sees it, so the scroll is
     * reapplied only once per recreation.
     */
    static boolean mHasToRestoreState = false;

    /**
     * Intent extra holding the page path relative to the chosen language folder.
     */
    public static final String KEY_PAGE = "com.mivora.Scanny.helppage";
    WebView mWebView;
    /**
     * Scroll offset as a fraction of content height, written on save and read by the delayed
     * scroll runnable.
     */
    static float scrollPos = 0;

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the locale is read for the folder choice below.
        Scanny.setLanguage(this);

        setContentView(R.layout.web);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a client keeps link navigation inside this WebView and supplies the
        // onPageFinished hook used for scroll restore.
        mWebView.setWebViewClient(new MyWebViewClient());

        String page = getIntent().getStringExtra(KEY_PAGE);

        String url = "file:///android_asset/help";
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("ru")) {
            url += "-ru";
        }
        if (language.equals("it")) {
            url += "-it";
        }
        if (language.equals("de")) {
            url += "-de";
        }
        if (language.equals("es")) {
            url += "-es";
        }
        if (language.equals("fr")) {
            url += "-fr";
        }
        if (language.equals("pt")) {
            url += "-pt";
        }
        if (language.equals("ja")) {
            url += "-ja";
        }
        if (language.equals("ko")) {
            url += "-ko";
        }
        if (language.equals("zh")) {
            url += "-zh";
        }
        url += "/";

        mWebView.loadUrl(url + page);
    }

    /**
     * Returns the scroll offset below the view's top as a fraction of content height; scrollY 600
     * with top 0 and content height 1500 gives 0.4.
     */
    private float calculateProgression(WebView content) {

        float positionTopView = content.getTop();
        float contentHeight = content.getContentHeight();
        float currentScrollPosition = content.getScrollY();
        float percentWebview = (currentScrollPosition - positionTopView)
                / contentHeight;
        return percentWebview;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
        mHasToRestoreState = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mWebView.saveState(savedInstanceState);
        // Keeping a fraction instead of a raw offset lets it be rescaled to whatever content
        // height the reloaded page has.
        scrollPos = calculateProgression(mWebView);
    }

    @SuppressWarnings("deprecation")
	private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is cleared before scrolling, so later page loads such as link navigation do
            // not scroll again.
            if (mHasToRestoreState) {
                mHasToRestoreState = false;

                // We need to restore Scroll position
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Inverse of calculateProgression: top + fraction * contentHeight.
                        // With top 0, height 2000 and fraction 0.25, it scrolls to y 500.
                        float webviewsize = mWebView.getContentHeight();
                        float positionInWV = webviewsize * scrollPos;
                        int positionY = Math.round(mWebView.getTop()
                                + positionInWV);
                        mWebView.scrollTo(0, positionY);
                    }
                }, 300);
            }
            super.onPageFinished(view, url);
        }

    }
}
