/*
 * Runs ExampleActivity through a cancelled checkout and prints what its callback received. It puts
 * an access id into the app's manifest metadata and creates the example, which opens checkout. It
 * then starts the CheckoutActivity that was asked for and calls the page bridge's close() by
 * reflection. Finally it returns the checkout's result to the example, which sets the status text
 * that is printed.
 */
package com.sytetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.sytetra.CheckoutActivity;
import com.sytetra.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example under Robolectric, doing Android's part and the page's, and prints what the
 * example's callback received. Not a test: `mvn -q test -Dtest=ExampleRun` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // the app manifest's <meta-data android:name="com.sytetra.access_id" .../>
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.sytetra.access_id", "acc_example");
        // Must come before the example is built, because its onCreate opens checkout and reads
        // this metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs pending main-looper work so that the start request from onCreate is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent checkoutIntent = shadowOf(example).getNextStartedActivityForResult().intent;
        Activity checkout = Robolectric.buildActivity(CheckoutActivity.class, checkoutIntent).setup().get();

        // the page: the user closes checkout without paying, so checkout.js calls Android.close()
        WebView webView = checkout.findViewById(R.id.webview1);
        // The bridge is looked up as an Object and close is found by reflection, so this class
        // does not name the bridge's type.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method close = bridge.getClass().getMethod("close");
        // setAccessible lets invoke succeed even when the bridge's class is not public outside
        // com.sytetra.
        close.setAccessible(true);
        close.invoke(bridge);

        shadowOf(example).receiveResult(checkoutIntent, shadowOf(checkout).getResultCode(),
                shadowOf(checkout).getResultIntent());
        // Idling delivers the result, so the status holds the callback's text before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(example.status.getText());
    }
}
