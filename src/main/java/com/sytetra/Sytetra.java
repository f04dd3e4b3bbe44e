/*
 * Headless fragment that drives one checkout. open stores the options and adds the fragment;
 * onCreate adds access_id from manifest meta-data and starts CheckoutActivity; onActivityResult
 * turns result_code into PaymentCallback calls on the host activity, then removes the fragment.
 * onSaveInstanceState marks the state "RESTART" so a recreated fragment waits for the result
 * instead of launching again. handleCheckoutActivity does the same mapping for callers handling
 * the result themselves.
 */
package com.sytetra;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Fragment for Sytetra checkout
 *
 */

public class Sytetra extends Fragment {

    /**
     *  Error is raised if validations fail
     */

    public static final int INVALID_ARGUMENTS = 1;

    /**
     *  Error is raised if the user cancels the checkout
     */

    public static final int PAYMENT_CANCELED = 2;

    /**
     * Error is raised if there is a network error
     */

    public static final int NETWORK_ERROR = 3;

    /**
     * Changed in place by onCreate, so the caller's object gains an access_id key.
     */
    private JSONObject options;

    private boolean fullScreenDisabled;

    /**
     * If the host activity does not implement PaymentCallback, only a toast is shown and the error
     * is not delivered.
     */
    private void reportError(String code, String response) {
        if(getActivity() instanceof PaymentCallback) {
            ( (PaymentCallback) getActivity()).onPaymentError(toErrorCode(code), response);
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.onPaymentCallback_not_implemented), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Open Sytetra checkout from Activity.
     *
     * @param options JSON object with the checkout options,
     *                except access_id which is read from the application meta-data
     */
    public void open(Activity activity, JSONObject options) {
        // Options are set before the transaction is committed because onCreate reads them when the
        // fragment attaches.
        this.options = options;
        activity.getFragmentManager().beginTransaction().add(this, null).commit();
    }

    /**
     * Disable full screen mode for checkout view
     */
    public void setFullScreenDisable(boolean disableFullScreen){
        // Must be called before open to take effect, since onCreate copies it into the launching
        // Intent.
        this.fullScreenDisabled = disableFullScreen;
    }

    /**
     * Preload checkout.js
     *
     * @param context Activity context
     */

    public static void preload(Context context) {
        // Fetches the checkout script in a throwaway WebView, without displaying it.
        WebView webView = new WebView(context);
        webView.loadUrl("https://checkout.sytetra.com/v1/checkout.js");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if instance state is RESTART, we retain this fragment until we get
        // back the onActivityResult from checkout activity
        if(savedInstanceState != null && "RESTART".equals(savedInstanceState.getString("STATE"))) {
            return;
        }

        try {
            // Overwrites any access_id already present in the options.
            options.put("access_id", getAccessId(getActivity()));
        } catch (Exception e) {
            reportError("INVALID_ARGUMENTS", e.getMessage());
            // The fragment removes itself, so a failed start leaves nothing attached.
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        Intent page = new Intent(getActivity(), CheckoutActivity.class);
        page.putExtra("OPTIONS", options.toString());
        page.putExtra("DISABLE_FULL_SCREEN", fullScreenDisabled);
        // Launched from the fragment so the result returns to this fragment's onActivityResult,
        // which matches request code 999999.
        startActivityForResult(page, 999999);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate after recreation.
        outState.putString("STATE", "RESTART");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CheckoutActivity always reports RESULT_OK, so other result codes are ignored here and
        // the fragment is not removed.
        if(requestCode == 999999 && resultCode == Activity.RESULT_OK) {
           // The outcome is read only from result_code; anything but "success" goes to
           // reportError.
           if("success".equals(data.getStringExtra("result_code"))) {
               PaymentResponse response = new PaymentResponse(
                       data.getStringExtra("order_id"),
                       data.getStringExtra("payment_id"),
                       data.getStringExtra("payment_signature")
               );
               if(getActivity() instanceof PaymentCallback) {
                   ( (PaymentCallback) getActivity()).onPaymentSuccess(response);
               }
               else {
                   Toast.makeText(getActivity(), getString(R.string.onPaymentCallback_not_implemented), Toast.LENGTH_LONG)
                           .show();
               }
           }
           else {
               reportError(data.getStringExtra("result_code"), data.getStringExtra("message"));
           }
           // Removed after every handled result, so each open runs a single checkout.
           getActivity().getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Process the Intent on behalf a Sytetra activity
     *
     * @param data Intent from the onActivityResult
     * @param paymentCallback Object implementing the PaymentCallback interface
     */

    public static void handleCheckoutActivity(Intent data, PaymentCallback paymentCallback) {
        // Same mapping as onActivityResult, but the callback is passed in rather than taken from
        // the host activity, and no fragment is involved.
        if("success".equals(data.getStringExtra("result_code"))) {
            PaymentResponse response = new PaymentResponse(
                    data.getStringExtra("order_id"),
                    data.getStringExtra("payment_id"),
                    data.getStringExtra("payment_signature")
            );
            paymentCallback.onPaymentSuccess(response);
        }
        else {
            paymentCallback.onPaymentError(toErrorCode(data.getStringExtra("result_code")), data.getStringExtra("message"));
        }
    }

    /**
     * Null or unknown codes map to 0, which matches none of the public constants.
     */
    private static int toErrorCode(String resultCode) {
        if("PAYMENT_CANCELED".equals(resultCode)) return PAYMENT_CANCELED;
        if("NETWORK_ERROR".equals(resultCode)) return NETWORK_ERROR;
        if("INVALID_ARGUMENTS".equals(resultCode)) return INVALID_ARGUMENTS;

        return 0;
    }

    /**
     * Reads the manifest meta-data key "com.sytetra.access_id". A missing bundle, missing key or
     * empty value throws with key_not_found, which onCreate reports as INVALID_ARGUMENTS;
     * Bundle.getString also returns null when the value is stored with a non-string type.
     */
    private String getAccessId(Context ctx) throws Exception {
        ApplicationInfo applicationInfo = ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        String key = applicationInfo.metaData == null ? null
                : applicationInfo.metaData.getString("com.sytetra.access_id");
        if(key == null || key.isEmpty()) {
            throw new Exception(ctx.getString(R.string.key_not_found));
        }
        return key;
    }
}
