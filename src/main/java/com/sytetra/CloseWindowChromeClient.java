/*
 * Chrome client for the popup WebView: when the popup page closes itself, the main checkout view
 * is shown again and the popup is torn down.
 */
package com.sytetra;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class CloseWindowChromeClient extends WebChromeClient {

    private CheckoutActivity activity;

    CloseWindowChromeClient(CheckoutActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        activity.webView.setVisibility(View.VISIBLE);
        // The view is removed from container before destroy; popupWebView still points at the
        // destroyed view until the next onCreateWindow replaces it.
        activity.container.removeView(activity.popupWebView);
        activity.popupWebView.clearHistory();
        activity.popupWebView.destroy();

    }
}
