/*
 * Holder for the three values a successful checkout returns, built by Sytetra from the result
 * Intent extras.
 */
package com.sytetra;

/**
 * Encapsulates the response from Sytetra on successful payment
 *
 */
public class PaymentResponse {
    private String orderId;
    private String paymentId;
    private String paymentSignature;

    /**
     * No checks are made, so any field is null when its extra was absent.
     */
    public PaymentResponse(String orderId, String paymentId, String paymentSignature) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.paymentSignature = paymentSignature;
    }

    public String getPaymentSignature() {
        return paymentSignature;
    }

    public String getPaymentID() {
        return paymentId;
    }

    public String getOrderID() {
        return orderId;
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. "PaymentID: null OrderID: ..." when the payment extra
        // was missing.
        return "PaymentID: " + getPaymentID() +
                " OrderID: " + getOrderID() +
                " Payment Signature: " + getPaymentSignature();
    }
}
