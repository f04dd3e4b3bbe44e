package com.sytetra;

/**
 *  Callback to be fired on payment processing
 */
public interface PaymentCallback {

    /**
     * The callback to be fired on payment success.
     *
     * @param response PaymentResponse Object with payment ID, order ID and payment signature
     */
    void onPaymentSuccess(PaymentResponse response);

    /**
     * The callback to be fired on payment failure.
     *
     * @param code error code (
     *             {@link Sytetra#INVALID_ARGUMENTS},
     *             {@link Sytetra#PAYMENT_CANCELED},
     *             {@link Sytetra#NETWORK_ERROR})
     * @param response populated with a short specific error string
     */
    void onPaymentError(int code, String response);
}
