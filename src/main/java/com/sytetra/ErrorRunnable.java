/*
 * Runs on the UI thread for JsBridge.error and ends CheckoutActivity with an error result chosen
 * by the event name.
 */
package com.sytetra;

import android.app.Activity;
import android.content.Intent;

final class ErrorRunnable implements Runnable {

    private JsBridge bridge;
    private String event;
    private String message;

    ErrorRunnable(JsBridge jsBridge, String ev, String msg) {
        bridge = jsBridge;
        event = ev;
        message = msg;
    }

    @Override
    public final void run() {
        // Only the exact event "network_error" gives NETWORK_ERROR; any other value, including
        // null, falls to INVALID_ARGUMENTS with the description as message.
        if("network_error".equals(event)) {
            // Set return value to NETWORK_ERROR
            Intent result = bridge.activity.getIntent();
            result.putExtra("result_code", "NETWORK_ERROR");

            // A description "timed out" becomes "Connection timed out".
            result.putExtra("message", "Connection " + message);
            bridge.activity.setResult(Activity.RESULT_OK, result);
            bridge.activity.finish();
        }
        else {
            bridge.activity.finishWithInvalidArguments(message);
        }
    }
}
