/*
 * Stand-in for the shared web content helper (outside code that can't be had here): shows a
 * policy page in a WebView, and the unsuccessful message in its place when the page fails to
 * load.
 */
package com.google.android.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GoogleWebContentHelper {
    private final FrameLayout mLayout;
    private final WebView mWebView;
    private final TextView mMessage;
    private String mSecureUrl;
    private String mUnsuccessfulMessage;

    public GoogleWebContentHelper(Context context) {
        mLayout = new FrameLayout(context);
        mWebView = new WebView(context);
        mMessage = new TextView(context);
        mMessage.setVisibility(View.GONE);
        mLayout.addView(mWebView);
        mLayout.addView(mMessage);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                mWebView.setVisibility(View.GONE);
                mMessage.setText(mUnsuccessfulMessage);
                mMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    public GoogleWebContentHelper setUrls(String secureUrl, String prettyUrl) {
        mSecureUrl = secureUrl;
        return this;
    }

    public GoogleWebContentHelper setUnsuccessfulMessage(String message) {
        mUnsuccessfulMessage = message;
        return this;
    }

    public void loadUrl() {
        mWebView.loadUrl(mSecureUrl);
    }

    public View getLayout() {
        return mLayout;
    }

    /** The back key goes back in the page history when it can. */
    public boolean handleKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !mWebView.canGoBack()) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            mWebView.goBack();
        }
        return true;
    }
}
