/*
 * WebViewClient for the main checkout view that swaps the loading spinner for the content once a
 * page finishes.
 */
package com.sytetra;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageLoadClient extends WebViewClient {

    private CheckoutActivity activity;

    PageLoadClient(CheckoutActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The favicon is never passed on
        super.onPageStarted(view, url, null);
    }

    @Override
    public final  void onPageFinished(WebView view, String url) {
        // Runs after every finished load, not just the first; later calls set the same visibility
        // again.
        activity.progressBar.setVisibility(View.GONE);
        activity.container.setVisibility(View.VISIBLE);
        super.onPageFinished(view, url);
    }
}
