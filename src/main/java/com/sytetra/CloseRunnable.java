/*
 * Posted to the UI thread by JsBridge.close; cancels the payment with PAYMENT_CANCELED.
 */
package com.sytetra;

final class CloseRunnable implements Runnable {

    private JsBridge bridge;

    CloseRunnable(JsBridge jsBridge) {
        bridge = jsBridge;
    }

    @Override
    public final void run() {
        bridge.activity.cancelPayment();
    }
}
