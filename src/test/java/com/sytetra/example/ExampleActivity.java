/*
 * Opens checkout as soon as it is created, passing amount, currency and description options.
 * Whatever its PaymentCallback methods receive is shown in the single TextView that makes up its
 * whole layout.
 */
package com.sytetra.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sytetra.PaymentCallback;
import com.sytetra.PaymentResponse;
import com.sytetra.Sytetra;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's Activity: opens checkout and shows what its PaymentCallback gets.
 */
public class ExampleActivity extends Activity implements PaymentCallback {

    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is the entire content view, so each callback replaces everything shown.
        status = new TextView(this);
        setContentView(status);
        try {
            JSONObject options = new JSONObject()
                    .put("amount", 50000)
                    .put("currency", "INR")
                    .put("description", "Order #1001");
            new Sytetra().open(this, options);
        } catch (JSONException e) {
            status.setText(e.getMessage());
        }
    }

    @Override
    public void onPaymentSuccess(PaymentResponse response) {
        // The response is shown through its own toString.
        status.setText("Paid: " + response);
    }

    @Override
    public void onPaymentError(int code, String response) {
        status.setText("Payment error " + code + ": " + response);
    }
}
