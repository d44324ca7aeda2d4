/*
 * Loads a web sign-in page in a JavaScript-enabled WebView, with the account name from the
 * "authAccount" extra added as the Email query parameter. The page URL comes from Gservices, with
 * a built-in default. After every finished page the cookies for that URL are searched for
 * "oauth_token". When the cookie appears it becomes mSession.mAccessToken and the activity returns
 * RESULT_OK; otherwise the user stays on the page or backs out.
 */
package com.google.android.gsf.login;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gsf.Gservices;

/**
 * Web sign-in for the intent's account; the page ends by setting the "oauth_token" cookie, which
 * becomes the session's access token.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * Runs on each page finish, so a redirect chain is checked at every page until the cookie
     * shows up.
     */
    final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            String token = getCookie(CookieManager.getInstance().getCookie(url), "oauth_token");
            // No token means the flow has not ended yet, so nothing changes.
            if (token != null) {
                mSession.mAccessToken = token;
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.browser_activity);
        setBackButton(findViewById(R.id.back_button));
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(mWebViewClient);
        // All cookies are cleared first, so an oauth_token left from an earlier run cannot end
        // this one at once.
        CookieManager.getInstance().removeAllCookies(null);
        String url = Gservices.getString(getContentResolver(), "google_login_browser_url",
                "https://accounts.google.com/EmbeddedSetup");
        // A null "authAccount" extra still goes through appendQueryParameter.
        webView.loadUrl(Uri.parse(url).buildUpon()
                .appendQueryParameter("Email", getIntent().getStringExtra("authAccount"))
                .build().toString());
    }

    /** The value of the named cookie in a Cookie header, or null. */
    private static String getCookie(String cookies, String name) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // The limit of 2 keeps any '=' inside the value; for example " oauth_token=ab=c"
                // trims and splits into "oauth_token" and "ab=c".
                String[] pair = cookie.trim().split("=", 2);
                // Names are matched case-sensitively, and a part without '=' is skipped.
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
