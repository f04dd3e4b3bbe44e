/*
 * Parses the page's order-result JSON on the UI thread and finishes CheckoutActivity with either
 * "success" and the three payment fields or NETWORK_ERROR.
 */
package com.sytetra;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

final class OrderResultRunnable implements Runnable {

    private JsBridge bridge;
    private String json;

    OrderResultRunnable(JsBridge jsBridge, String jsonString) {
        bridge = jsBridge;
        json = jsonString;
    }

    @Override
    public final void run() {
        String orderId;
        String paymentId;
        String paymentSignature;
        // All three keys are required; getString throws if any is missing or null, and any parse
        // failure is reported as NETWORK_ERROR with the JSON exception text, not as
        // INVALID_ARGUMENTS.
        try {
            JSONObject response = new JSONObject(json);
            orderId = response.getString("order_id");
            paymentId = response.getString("payment_id");
            paymentSignature = response.getString("payment_signature");
        } catch (JSONException e) {
            // Set return value to NETWORK_ERROR
            Intent result = bridge.activity.getIntent();
            result.putExtra("result_code", "NETWORK_ERROR");
            result.putExtra("message", e.getMessage());
            bridge.activity.setResult(Activity.RESULT_OK,result);
            bridge.activity.finish();
            // Returning here keeps the success extras from being written after finish.
            return;
        }

        // set return value to success

        Intent result = bridge.activity.getIntent();
        // Lowercase "success" is the exact value Sytetra compares against; error paths use
        // uppercase codes.
        result.putExtra("result_code", "success");
        result.putExtra("order_id", orderId);
        result.putExtra("payment_id", paymentId);
        result.putExtra("payment_signature", paymentSignature);

        bridge.activity.setResult(Activity.RESULT_OK, result);
        bridge.activity.finish();
    }
}
