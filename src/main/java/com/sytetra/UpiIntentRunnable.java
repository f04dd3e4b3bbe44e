/*
 * Opens an external UPI app for a query supplied by the page, always through a chooser, and routes
 * the app's answer back to CheckoutActivity under request code 123456.
 */
package com.sytetra;

import android.content.Intent;
import android.net.Uri;

final class UpiIntentRunnable implements Runnable {

    private JsBridge bridge;
    private String query;

    UpiIntentRunnable(JsBridge jsBridge, String uriString) {
        bridge = jsBridge;
        query = uriString;
    }

    @Override
    public final void run() {

        Uri uri = new Uri.Builder()
                .scheme("upi")
                .authority("pay")
                .encodedQuery(query)
                .build();


        Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
        upiPayIntent.setData(uri);
        // will always show a dialog to user to choose an app
        Intent chooser = Intent.createChooser(upiPayIntent, "Pay with...");
        // Started on the activity rather than the fragment, so CheckoutActivity.onActivityResult
        // receives the result and passes it to upiComplete.
        bridge.activity.startActivityForResult(chooser, 123456);
    }
}
