/*
 * Drives the whole checkout flow under Robolectric, with the test playing both Android and the
 * page. A Host activity calls Sytetra.open, and the test starts the CheckoutActivity that was
 * requested. It then calls the JavaScript bridges registered on that activity's WebViews and hands
 * the activity's result back, so Host's PaymentCallback fields record the outcome. Every test
 * needs an access id in the app's manifest metadata, set before it runs, and uses helpers in the
 * order open, bridge call, returnResult. Inlined Base64 payloads in loaded HTML or URLs are
 * decoded to check the JSON passed between the page and Android.
 */
package com.sytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /** The app's Activity: keeps what its PaymentCallback gets. */
    public static class Host extends Activity implements PaymentCallback {
        /**
         * Stays null unless onPaymentSuccess runs, so tests assert null to show that no success
         * was reported.
         */
        PaymentResponse response;
        /**
         * Left at 0 and null unless onPaymentError runs; assertError reads both.
         */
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

    /**
     * Set by open, or directly by a test; returnResult and assertError read it, so they must come
     * after open.
     */
    Host host;
    /**
     * The intent the host's side started for a result; returnResult must reply with this same
     * intent so Robolectric routes the result back to whoever asked.
     */
    Intent started;

    @Before
    public void setAccessId() {
        // Runs before every test so that open finds an access id; a test that wants none
        // overwrites it with null afterwards.
        setAccessId("acc_test");
    }

    static void setAccessId(String accessId) {
        Bundle metaData = new Bundle();
        metaData.putString("com.sytetra.access_id", accessId);
        Context app = RuntimeEnvironment.getApplication();
        // A null id removes the whole metadata bundle rather than storing a null value, so the
        // code under test sees no metadata at all.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = accessId == null ? null : metaData;
    }

    /** The app opens checkout; Android starts the CheckoutActivity that the fragment asked for. */
    CheckoutActivity open(Sytetra sytetra) throws Exception {
        // setup() takes the host through create, start and resume, so it can add fragments and
        // start activities.
        host = Robolectric.buildActivity(Host.class).setup().get();
        sytetra.open(host, new JSONObject().put("amount", 100));
        // Runs pending main-looper work so that the start request made by open is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next recorded start; it fails with a NullPointerException if open started
        // nothing.
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        // The checkout is built from the exact started intent, so the options and flags put into
        // its extras reach it.
        return Robolectric.buildActivity(CheckoutActivity.class, started).setup().get();
    }

    /** Android hands CheckoutActivity's result to the fragment that started it. */
    void returnResult(CheckoutActivity checkout) {
        // Uses whatever result code and intent the checkout set before this call.
        shadowOf(host).receiveResult(started, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        // Idling delivers the result, so the host's callback fields are set when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsBridge android(CheckoutActivity checkout) {
        // The object registered on the main WebView under the name "Android"; the cast fails if
        // another type is registered there.
        return (JsBridge) shadowOf(checkout.webView).getJavascriptInterface("Android");
    }

    void assertError(int code, String message) {
        assertEquals(code, host.code);
        assertEquals(message, host.message);
    }

    /** The page opens a window: the WebView asks its chrome client for one. */
    static WebView openPopup(CheckoutActivity checkout) {
        // The chrome client is expected to put the new WebView into this transport.
        WebView.WebViewTransport transport = checkout.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must return true, meaning the client accepted the window; idling then
        // runs any message it sent to the main-looper handler.
        assertTrue(shadowOf(checkout.webView).getWebChromeClient().onCreateWindow(checkout.webView, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView the client placed in the transport, or null if it placed none.
        return transport.getWebView();
    }

    /** Base64 text caught by the pattern's group, decoded. */
    static String decodeInlined(String text, String regex) {
        // find looks for the first match anywhere in the text; group 1 must capture only the
        // Base64 characters.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The whole text is the failure message, so a missing match shows what was actually
        // loaded.
        assertTrue(text, matcher.find());
        // The decoded bytes are turned into a String with the platform's default charset.
        return new String(Base64.decode(matcher.group(1), Base64.DEFAULT));
    }

    @Test
    public void openStartsCheckoutWhichLoadsThePageWithTheOptions() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        assertEquals(CheckoutActivity.class.getName(), started.getComponent().getClassName());
        // The default is true, so reading false proves the extra is present and false when full
        // screen was not disabled.
        assertFalse(started.getBooleanExtra("DISABLE_FULL_SCREEN", true));

        String html = shadowOf(checkout.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<script src=\"https://checkout.sytetra.com/v1/checkout.js\">"));
        // The options reach the page as Base64 JSON passed to window.atob; the regex captures the
        // quoted text.
        JSONObject options = new JSONObject(decodeInlined(html, "var options = JSON.parse\\(window.atob\\('([^']*)'\\)\\);"));
        // open was given only an amount, so the access id must have been merged in from the
        // manifest metadata.
        assertEquals("acc_test", options.getString("access_id"));
        assertEquals(100, options.getInt("amount"));
        assertNotNull(shadowOf(checkout.webView).getJavascriptInterface("Android"));

        assertEquals(View.VISIBLE, checkout.progressBar.getVisibility());
        // The page load is simulated by calling the WebViewClient directly; only then does the
        // progress bar hide.
        shadowOf(checkout.webView).getWebViewClient().onPageFinished(checkout.webView, "");
        assertEquals(View.GONE, checkout.progressBar.getVisibility());
    }

    @Test
    public void withoutAccessIdNothingStartsAndTheAppHearsWhy() throws Exception {
        setAccessId(null);
        host = Robolectric.buildActivity(Host.class).setup().get();
        new Sytetra().open(host, new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        // The failure reaches the callback, and neither an activity start nor a fragment is left
        // behind.
        assertError(Sytetra.INVALID_ARGUMENTS, host.getString(R.string.key_not_found));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(host.getFragmentManager().getFragments().isEmpty());

        // A plain Activity does not implement PaymentCallback, so the failure can only surface as
        // a toast.
        Activity withoutCallback = Robolectric.buildActivity(Activity.class).setup().get();
        new Sytetra().open(withoutCallback, new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.onPaymentCallback_not_implemented), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenDisableReachesTheCheckoutWindow() throws Exception {
        Sytetra sytetra = new Sytetra();
        sytetra.setFullScreenDisable(true);
        CheckoutActivity checkout = open(sytetra);
        int flags = checkout.getWindow().getAttributes().flags;
        // Only this one bit of the window flags is checked.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
    }

    /** Keeps the last URL that any WebView loaded. */
    @Implements(WebView.class)
    public static class LoadRecordingWebView extends ShadowWebView {
        /**
         * Static, so it holds the URL from whichever WebView loaded last, including ones the test
         * never gets hold of.
         */
        static String lastUrl;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps the standard shadow's own recording of loaded URLs.
            super.loadUrl(url);
            lastUrl = url;
        }
    }

    @Test
    @Config(shadows = LoadRecordingWebView.class)
    public void preloadLoadsCheckoutJs() {
        // preload receives only a context, so its WebView is visible to the test solely through
        // this shadow.
        Sytetra.preload(RuntimeEnvironment.getApplication());
        assertEquals("https://checkout.sytetra.com/v1/checkout.js", LoadRecordingWebView.lastUrl);
    }

    @Test
    public void paymentResultReachesOnPaymentSuccess() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        // All three ids are present, so the result becomes a PaymentResponse.
        android(checkout).postMessage("{\"order_id\":\"order_1\",\"payment_id\":\"pay_1\",\"payment_signature\":\"sig_1\"}");
        returnResult(checkout);
        assertEquals("order_1", host.response.getOrderID());
        assertEquals("pay_1", host.response.getPaymentID());
        assertEquals("sig_1", host.response.getPaymentSignature());
    }

    @Test
    public void paymentResultWithBadJsonGivesNetworkError() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        // With payment_id and payment_signature missing, no response is built and the host gets
        // NETWORK_ERROR instead.
        android(checkout).postMessage("{\"order_id\":\"order_1\"}");
        returnResult(checkout);
        assertNull(host.response);
        assertEquals(Sytetra.NETWORK_ERROR, host.code);
    }

    @Test
    public void checkoutErrorsGiveNetworkErrorOrInvalidArguments() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        // A network_error type becomes NETWORK_ERROR with the message "timed out" turned into
        // "Connection timed out"; below, validation_error becomes INVALID_ARGUMENTS with the
        // message unchanged.
        android(checkout).error("network_error", "timed out");
        returnResult(checkout);
        assertError(Sytetra.NETWORK_ERROR, "Connection timed out");

        // A new open replaces host and started, so the second result goes to a fresh host.
        checkout = open(new Sytetra());
        android(checkout).error("validation_error", "amount is missing");
        returnResult(checkout);
        assertError(Sytetra.INVALID_ARGUMENTS, "amount is missing");
    }

    @Test
    public void closeOrBackOnThePageCancels() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        android(checkout).close();
        returnResult(checkout);
        assertError(Sytetra.PAYMENT_CANCELED, host.getString(R.string.payment_cancel_response_msg));

        checkout = open(new Sytetra());
        // Back on the main page behaves like the page's close(): both give PAYMENT_CANCELED with
        // the same string.
        checkout.onBackPressed();
        returnResult(checkout);
        assertError(Sytetra.PAYMENT_CANCELED, host.getString(R.string.payment_cancel_response_msg));
    }

    @Test
    public void upiAppAnswerGoesBackToThePage() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        android(checkout).startUpi("pa=shop@bank&am=1.00");
        ShadowActivity.IntentForResult chooser = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent upi = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("upi://pay?pa=shop@bank&am=1.00", upi.getData().toString());

        // The txnRef extra is explicitly null; it comes back as the text "null", whether it was
        // stored as a string or as JSON null.
        shadowOf(checkout).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS").putExtra("txnRef", (String) null));
        // The answer is sent to the page as a javascript: URL that passes Base64 JSON to
        // upiComplete.
        String pattern = "^javascript:upiComplete\\('([^']*)'\\);$";
        JSONObject answer = new JSONObject(decodeInlined(shadowOf(checkout.webView).getLastLoadedUrl(), pattern));
        assertEquals("SUCCESS", answer.getString("Status"));
        assertEquals("null", answer.getString("txnRef"));
        assertFalse(answer.getBoolean("cancelled"));

        // A cancelled result, and an OK result with no data, both report cancelled as true.
        shadowOf(checkout).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        answer = new JSONObject(decodeInlined(shadowOf(checkout.webView).getLastLoadedUrl(), pattern));
        assertTrue(answer.getBoolean("cancelled"));

        shadowOf(checkout).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        answer = new JSONObject(decodeInlined(shadowOf(checkout.webView).getLastLoadedUrl(), pattern));
        assertTrue(answer.getBoolean("cancelled"));
    }

    @Test
    public void pageReadsTheVersion() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        assertEquals(4, android(checkout).versionCode());
        assertEquals("1.0.7", android(checkout).versionName());
    }

    @Test
    public void popupWindowCoversThePageAndReportsThroughAndroid2() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        WebView popup = openPopup(checkout);
        // The popup is kept in popupWebView and added to container. The main page is made
        // INVISIBLE, not GONE, so it keeps its place in the layout.
        assertSame(checkout.popupWebView, popup);
        assertSame(checkout.container, popup.getParent());
        assertEquals(View.INVISIBLE, checkout.webView.getVisibility());
        assertTrue(popup.getSettings().getUserAgentString().endsWith(" Sytetra-Sdk"));

        // The popup gets its own bridge type under a different name. Here is_error is false and
        // all three ids are present, so the outcome is a success.
        SecondaryJsBridge android2 = (SecondaryJsBridge) shadowOf(popup).getJavascriptInterface("Android2");
        android2.postMessage("{\"is_error\":false,\"order_id\":\"order_2\",\"payment_id\":\"pay_2\",\"payment_signature\":\"sig_2\"}");
        returnResult(checkout);
        assertEquals("pay_2", host.response.getPaymentID());
    }

    @Test
    public void popupErrorGivesNetworkError() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        SecondaryJsBridge android2 = (SecondaryJsBridge) shadowOf(openPopup(checkout)).getJavascriptInterface("Android2");
        // With is_error true, the error_message text becomes the NETWORK_ERROR message.
        android2.postMessage("{\"is_error\":true,\"error_message\":\"bank declined\"}");
        returnResult(checkout);
        assertNull(host.response);
        assertError(Sytetra.NETWORK_ERROR, "bank declined");
    }

    @Test
    public void popupClosingBringsThePageBack() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        WebView popup = openPopup(checkout);
        // Closing the popup detaches it from its parent and shows the main page again.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(View.VISIBLE, checkout.webView.getVisibility());
        assertNull(popup.getParent());
    }

    @Test
    public void backOnThePopupAsksBeforeClosingIt() throws Exception {
        CheckoutActivity checkout = open(new Sytetra());
        WebView popup = openPopup(checkout);
        // With a popup open, back does not finish the checkout; it shows a confirmation dialog.
        checkout.onBackPressed();
        assertFalse(checkout.isFinishing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The negative button is the one that closes the popup: it loads a window.close() call
        // into the popup, so the page closes itself.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.close();", shadowOf(popup).getLastLoadedUrl());
    }

    @Test
    public void appThatStartsCheckoutItselfGetsTheResultThroughHandleCheckoutActivity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No host or fragment is involved here; the options are put into the intent directly as a
        // JSON string.
        Intent intent = new Intent(app, CheckoutActivity.class).putExtra("OPTIONS", "{\"access_id\":\"acc_test\"}");
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        android(checkout).postMessage("{\"order_id\":\"order_3\",\"payment_id\":\"pay_3\",\"payment_signature\":\"sig_3\"}");
        // Host is only used as a plain PaymentCallback object; it is never started, since only its
        // fields are read.
        Host callback = new Host();
        Sytetra.handleCheckoutActivity(shadowOf(checkout).getResultIntent(), callback);
        assertEquals("order_3", callback.response.getOrderID());

        // Each result_code string maps to the Sytetra constant at the same index, and the message
        // is passed through unchanged.
        String[] resultCodes = {"INVALID_ARGUMENTS", "PAYMENT_CANCELED", "NETWORK_ERROR"};
        int[] errorCodes = {Sytetra.INVALID_ARGUMENTS, Sytetra.PAYMENT_CANCELED, Sytetra.NETWORK_ERROR};
        for (int i = 0; i < resultCodes.length; i++) {
            Sytetra.handleCheckoutActivity(new Intent().putExtra("result_code", resultCodes[i]).putExtra("message", resultCodes[i]), callback);
            assertEquals(errorCodes[i], callback.code);
            assertEquals(resultCodes[i], callback.message);
        }
    }
}
