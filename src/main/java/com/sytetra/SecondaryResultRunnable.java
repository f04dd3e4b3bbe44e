/*
 * Parses a popup page's result JSON on the UI thread and finishes CheckoutActivity. The message
 * carries an is_error flag: true means NETWORK_ERROR with error_message; false means success with
 * order_id, payment_id and payment_signature.
 */
package com.sytetra;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

final class SecondaryResultRunnable implements Runnable {

    private SecondaryJsBridge bridge;
    private String json;

    SecondaryResultRunnable(SecondaryJsBridge secondaryJsBridge, String jsonString) {
        bridge = secondaryJsBridge;
        json = jsonString;
    }

    @Override
    public final void run() {
        boolean isError;
        String orderId;
        String paymentId;
        String paymentSignature;
        try {
            JSONObject message = new JSONObject(json);
            // is_error is required; a missing or non-boolean value throws and lands in the catch
            // below.
            isError = message.getBoolean("is_error");
            // For example {"is_error":true,"error_message":"x"} finishes with NETWORK_ERROR and
            // message "x"; if error_message is missing, the catch reports the exception text
            // instead.
            if(isError) {
                String err = message.getString("error_message");
                // Set return value to NETWORK_ERROR
                Intent result = bridge.activity.getIntent();
                result.putExtra("result_code", "NETWORK_ERROR");
                result.putExtra("message", err);
                bridge.activity.setResult(Activity.RESULT_OK,result);
                bridge.activity.finish();
                return;
            }
            else {
                // All three are required here; {"is_error":false} alone throws and is reported as
                // NETWORK_ERROR.
                orderId = message.getString("order_id");
                paymentId = message.getString("payment_id");
                paymentSignature = message.getString("payment_signature");
            }
        } catch (JSONException e) {
            // Set return value to NETWORK_ERROR
            Intent result = bridge.activity.getIntent();
            result.putExtra("result_code", "NETWORK_ERROR");
            result.putExtra("message", e.getMessage());
            bridge.activity.setResult(Activity.RESULT_OK,result);
            bridge.activity.finish();
            // Returns so the success block below never runs after finish.
            return;
        }

        // set return value to success
        Intent result = bridge.activity.getIntent();
        result.putExtra("result_code", "success");
        result.putExtra("order_id", orderId);
        result.putExtra("payment_id", paymentId);
        result.putExtra("payment_signature", paymentSignature);

        bridge.activity.setResult(Activity.RESULT_OK, result);
        bridge.activity.finish();
    }
}
