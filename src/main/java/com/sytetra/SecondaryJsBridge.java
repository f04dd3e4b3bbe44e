/*
 * Exposed to popup pages as "Android2"; forwards their result JSON to the UI thread for
 * SecondaryResultRunnable.
 */
package com.sytetra;

final class SecondaryJsBridge {

    final CheckoutActivity activity;

    SecondaryJsBridge(CheckoutActivity checkoutActivity){
        activity = checkoutActivity;
    }


    @android.webkit.JavascriptInterface
    public final void postMessage(String json) {
        activity.runOnUiThread(new SecondaryResultRunnable(this, json));
    }
}
