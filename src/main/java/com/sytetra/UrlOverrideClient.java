/*
 * Keeps every navigation in the popup inside the same WebView by loading the URL itself and
 * returning true.
 */
package com.sytetra;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UrlOverrideClient extends WebViewClient {

    UrlOverrideClient(CheckoutActivity activity) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
