package com.sytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /** The app's Activity: keeps what its PaymentCallback gets. */
    public static class Host extends Activity implements PaymentCallback {
        PaymentResponse response;
        int code;
        String message;

        @Override
        public void onPaymentSuccess(PaymentResponse response) {
            this.response = response;
        }

        @Override
        public void onPaymentError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    Host host;
    Intent started;

    @Before
    public void setAccessId() {
        setAccessId("acc_test");
    }

    static void setAccessId(String accessId) {
        Bundle metaData = new Bundle();
        metaData.putString("com.sytetra.access_id", accessId);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = accessId == null ? null : metaData;
    }

    /** The app opens checkout; Android starts the CheckoutActivity that the fragment asked for. */
    CheckoutActivity open(Sytetra sytetra) throws Exception {
        host = Robolectric.buildActivity(Host.class).setup().get();
        sytetra.open(host, new JSONObject().put("amount", 100));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CheckoutActivity.class, started).setup().get();
    }

    /** Base64 text caught by the pattern's group, decoded. */
    static String decodeInlined(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return new String(Base64.decode(matcher.group(1), Base64.DEFAULT));
    }

    @Test
    public void openStartsCheckoutWhichLoadsThePageWithTheOptions() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        assertEquals(CheckoutActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("DISABLE_FULL_SCREEN", true));

        String html = shadowOf(checkout.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<script src=\"https://checkout.sytetra.com/v1/checkout.js\">"));
        JSONObject options = new JSONObject(decodeInlined(html, "var options = JSON.parse\\(window.atob\\('([^']*)'\\)\\);"));
        assertEquals("acc_test", options.getString("access_id"));
        assertEquals(100, options.getInt("amount"));
        assertNotNull(shadowOf(checkout.webView).getJavascriptInterface("Android"));

        assertEquals(View.VISIBLE, checkout.progressBar.getVisibility());
        shadowOf(checkout.webView).getWebViewClient().onPageFinished(checkout.webView, "");
        assertEquals(View.GONE, checkout.progressBar.getVisibility());
    }
}
