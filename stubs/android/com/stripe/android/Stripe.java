// Stand-in for the Stripe Android SDK (billing service, not available here). It answers unpaid:
// createPaymentMethod reports an error and creates no payment method, unless a test's own call to
// setAcceptForTests(true) lets it create one from the card input. Its id carries what Stripe would
// tell the app's server about the card: pm_<brand>_<last 4>_<MMYY>_<n>. The callback runs on the
// main thread, after the call returns, as a network reply would.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

public class Stripe {

    private static boolean acceptForTests = false;
    private static int createdCount = 0;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().length() == 0)
            throw new IllegalArgumentException("Invalid Publishable Key: a publishable key is required");
        this.publishableKey = publishableKey;
    }

    /** Used only by tests: true lets createPaymentMethod create payment methods. */
    public static void setAcceptForTests(boolean accept) {
        acceptForTests = accept;
    }

    public void createPaymentMethod(final PaymentMethodCreateParams params, final ApiResultCallback<PaymentMethod> callback) {
        final PaymentMethod paymentMethod;
        final Exception error;
        if (!acceptForTests) {
            paymentMethod = null;
            error = new Exception("No payment method was created: the payment service is not available.");
        } else if (params == null) {
            paymentMethod = null;
            error = new Exception("No payment method was created: the card details are missing.");
        } else {
            createdCount++;
            paymentMethod = new PaymentMethod("pm_" + params.getBrand() + "_" + params.getLast4() + "_"
                    + String.format("%02d%02d", params.getExpiryMonth(), params.getExpiryYear() % 100) + "_" + createdCount);
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paymentMethod != null)
                    callback.onSuccess(paymentMethod);
                else
                    callback.onError(error);
            }
        });
    }
}
