/*
 * Dialog button listener that asks the popup page to close itself; the resulting window.close
 * reaches CloseWindowChromeClient, which restores the main view.
 */
package com.sytetra;

import android.content.DialogInterface;

final class WindowCloseListener implements DialogInterface.OnClickListener {

    private CheckoutActivity activity;

    WindowCloseListener(CheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.popupWebView.loadUrl("javascript:window.close();");
    }
}
