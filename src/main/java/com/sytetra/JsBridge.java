/*
 * Exposed to the checkout page as the JavaScript object "Android". Its methods are called on a
 * WebView background thread, so each action is wrapped in a runnable and posted to the activity's
 * UI thread, where views can be touched and finish called.
 */
package com.sytetra;

/**
 * Interface for communicating with checkout.js
 *
 */
final class JsBridge {
    JsBridge(CheckoutActivity checkoutActivity){
        activity = checkoutActivity;
    }
    /**
     * Shared with every runnable created here so they can set the result and finish.
     */
    final CheckoutActivity activity;

    /**
     * Called on close
     *
     */
    @android.webkit.JavascriptInterface
    public final void close() {
        // The page closing checkout counts as a user cancel.
        activity.runOnUiThread(new CloseRunnable(this));
    }

    /**
     * Called on checkout error
     *
     */
    @android.webkit.JavascriptInterface
    public final void error(String error, String description) {
        // The first argument chooses the result code in ErrorRunnable; the second becomes the
        // message.
        activity.runOnUiThread(new ErrorRunnable(this, error, description));
    }

    /**
     * Called on triggering UPI Intent from checkout.js
     *
     */
    @android.webkit.JavascriptInterface
    public final void startUpi(String intentUri) {
        activity.runOnUiThread(new UpiIntentRunnable(this, intentUri));
    }

    /**
     * Called on order result from checkout.js
     *
     */
    @android.webkit.JavascriptInterface
    public final void postMessage(String orderResult) {
        // Expects JSON with order_id, payment_id and payment_signature; anything else ends as
        // NETWORK_ERROR.
        activity.runOnUiThread(new OrderResultRunnable(this, orderResult));
    }

    /**
     * Returns the version code
     *
     * @return the internal version code of the SDK
     */
    @android.webkit.JavascriptInterface
    public final int versionCode() {
        // Fixed values the page can read to identify the bridge it is talking to.
        return 4;
    }

    /**
     * Returns the version name
     *
     * @return the external version name of the SDK
     */
    @android.webkit.JavascriptInterface
    public final String versionName() {
        return "1.0.7";
    }

}
