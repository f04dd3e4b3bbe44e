/*
 * Hosts the checkout page in a WebView built from a bundled HTML asset with the caller's options
 * inlined, and reports the outcome to whoever started it through its result Intent. JsBridge and
 * SecondaryJsBridge hand page callbacks to the UI thread, where runnables write "result_code" plus
 * details and call finish. PopupChromeClient swaps in popupWebView when the page opens a window,
 * and CloseWindowChromeClient swaps back; onBackPressed chooses its action by which view is
 * visible. UPI payments leave through an external app and return via onActivityResult, which hands
 * the result back to the page as Base64 JSON.
 */
package com.sytetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutActivity extends Activity {

    /**
     * Spinner shown while loading; PageLoadClient hides it when a page finishes.
     */
    ProgressBar progressBar;

    WebView webView;

    /**
     * Null until the page first opens a window; set by PopupChromeClient.onCreateWindow and
     * destroyed by CloseWindowChromeClient, while the field keeps the last reference.
     */
    WebView popupWebView;

    /**
     * Parent that PopupChromeClient adds popup views to; PageLoadClient makes it visible once
     * loading ends.
     */
    RelativeLayout container;

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag comes from Sytetra.setFullScreenDisable, passed through the launching Intent;
        // it must be applied before setContentView.
        if(getIntent().getBooleanExtra("DISABLE_FULL_SCREEN", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_checkout);
        progressBar = findViewById(R.id.progressBar);
        container = findViewById(R.id.relative);
        webView = findViewById(R.id.webview1);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_ATOP);

        // configure the webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new PopupChromeClient(this));
        webView.setWebViewClient(new PageLoadClient(this));
        // Both multiple-window settings are needed for the page's window.open to reach
        // PopupChromeClient.onCreateWindow instead of being ignored.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // register the JavaScript bridge
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        // Applied to the main view here and to each popup in PopupChromeClient, so both share
        // cookie behaviour.
        enableThirdPartyCookies(webView);


        // build the checkout.js HTML (sytetra.html with inlined options)
        String html;
        try {
            // Only a failure to read the asset is caught; it ends the activity with
            // INVALID_ARGUMENTS and returns so nothing is loaded into a finishing activity.
            html = buildCheckoutHtml(getApplicationContext(), "https://checkout.sytetra.com/v1/checkout.js", getIntent().getStringExtra("OPTIONS"));
        } catch (IOException e) {
            finishWithInvalidArguments(e.getMessage());
            return;
        }
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Only request code 123456, used by UpiIntentRunnable, is handled; other results pass through
     * to the superclass only.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 123456) {
            JSONObject upiResponseJson = new JSONObject();
            if (resultCode == RESULT_OK) {
                // RESULT_OK without extras is treated as a cancellation. With extras, each value
                // is stringified, e.g. extras {a=1} give {"a":"1","cancelled":false}; any result
                // code other than OK or CANCELED sends an empty object {}.
                Bundle extras = data != null ? data.getExtras() : null;
                try {
                    if (extras != null) {
                        for(String k : extras.keySet()) {
                            upiResponseJson.put(k, String.valueOf(extras.get(k)));
                        }
                        upiResponseJson.put("cancelled", false);
                    }
                    else {
                        upiResponseJson.put("cancelled", true);
                    }
                }
                catch (JSONException e) {
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                try {
                    upiResponseJson.put("cancelled", true);
                }
                catch (JSONException e) {
                }
            }

            // NO_WRAP keeps the Base64 on one line without quotes, so it can sit inside the
            // single-quoted JavaScript string passed to the page's upiComplete.
            String b64UpiResponse = Base64.encodeToString(upiResponseJson.toString().getBytes(), Base64.NO_WRAP);
            webView.loadUrl("javascript:upiComplete('" + b64UpiResponse + "');");
        }
    }

    @Override
    public void onBackPressed() {
        // On the main view, back cancels at once. On a popup, a dialog asks first: the negative
        // button closes the popup window, and the positive button only dismisses the dialog.
        if(webView.getVisibility() == View.VISIBLE) cancelPayment();
        else if (popupWebView.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.cancel_message))
                    .setNegativeButton(getString(R.string.cancel_btn_text), new WindowCloseListener(this))
                    .setPositiveButton(getString(R.string.do_not_cancel_btn_text), null)
                    .show();
        }
    }

    /**
     * Enable third party cookies if SDK version is Lollipop(21) and above
     */
    static void enableThirdPartyCookies(WebView webView){
        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep the default
        // cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * The launching Intent is reused as the result, so its original extras, such as OPTIONS, go
     * back with it. RESULT_OK is set even for a cancel; the outcome lives in result_code, which
     * Sytetra.toErrorCode maps to PAYMENT_CANCELED.
     */
    final void cancelPayment() {
        Intent result = getIntent();
        result.putExtra("result_code", "PAYMENT_CANCELED");
        result.putExtra("message", getString(R.string.payment_cancel_response_msg));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Same result shape as cancelPayment, but with result_code INVALID_ARGUMENTS and the given
     * message.
     */
    final void finishWithInvalidArguments(String message) {
        Intent result = getIntent();
        result.putExtra("result_code", "INVALID_ARGUMENTS");
        result.putExtra("message", message);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Generates the checkout.js HTML from sytetra.html by replacing
     * checkout.js url and options
     *
     * @param context context used to open the assets
     * @param checkoutJsUrl url that replaces checkout.js
     * @param validatedOptionsJson options JSON, inlined as Base64
     * @return the generated HTML
     * @throws IOException if sytetra.html cannot be read
     */
    private String buildCheckoutHtml(Context context, String checkoutJsUrl, String validatedOptionsJson)
            throws IOException {
        String html;
        try (InputStream stream = context.getAssets().open("sytetra.html");
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            html = readAllLines(reader);
        }
        // Every occurrence of the text "checkout.js" is replaced, and the literal "var options;"
        // must appear exactly for the options to be inlined. The JSON is Base64-encoded so its
        // quotes need no escaping, and window.atob decodes it before JSON.parse.
        return html.replace("checkout.js", checkoutJsUrl).replace(
                "var options;",
                "var options = JSON.parse(window.atob('"+
                        Base64.encodeToString(validatedOptionsJson.getBytes(), Base64.NO_WRAP)
                        + "'));");
    }

    /**
     * readLine drops line terminators and the lines are joined without a separator, so "a\nb"
     * becomes "ab"; the asset must not depend on line breaks.
     */
    private static String readAllLines(BufferedReader reader) throws IOException {
        StringBuilder buf = new StringBuilder();
        String str;
        while ((str = reader.readLine()) != null) {
            buf.append(str);
        }
        return buf.toString();
    }
}
