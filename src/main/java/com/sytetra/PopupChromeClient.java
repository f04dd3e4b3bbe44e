/*
 * Handles window.open from the checkout page by creating a full-size popup WebView over the main
 * one, wiring its own clients and the "Android2" bridge, and handing it back to WebView.
 */
package com.sytetra;

import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class PopupChromeClient extends WebChromeClient {

    private CheckoutActivity activity;

    PopupChromeClient(CheckoutActivity activity){
        this.activity = activity;
    }


    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // INVISIBLE rather than GONE; onBackPressed reads this visibility to know a popup is
        // showing.
        activity.webView.setVisibility(View.INVISIBLE);
        // Stored on the activity so onBackPressed, WindowCloseListener and CloseWindowChromeClient
        // all act on this popup; each new window replaces the earlier reference.
        activity.popupWebView = new WebView(activity);

        final WebView popupWebView = activity.popupWebView;

        popupWebView.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        popupWebView.getSettings().setJavaScriptEnabled(true);

        String userAgent = popupWebView.getSettings().getUserAgentString();
        // Appends " Sytetra-Sdk" to the default user agent, so popup pages can tell they run
        // inside this view.
        popupWebView.getSettings().setUserAgentString(userAgent.concat(" Sytetra-Sdk"));

        popupWebView.setWebViewClient(new UrlOverrideClient(activity));
        popupWebView.setWebChromeClient(new CloseWindowChromeClient(activity));
        popupWebView.addJavascriptInterface(new SecondaryJsBridge(activity), "Android2");
        CheckoutActivity.enableThirdPartyCookies(popupWebView);

        activity.container.addView(popupWebView);

        // The new view must be put into the transport and the message sent for window.open to bind
        // to it; returning true tells WebView a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
