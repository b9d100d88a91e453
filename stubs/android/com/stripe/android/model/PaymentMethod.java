// Stand-in for the Stripe Android SDK (billing service, not available here): a created payment
// method, known to the app by its id.
package com.stripe.android.model;

public class PaymentMethod {

    public final String id;

    public PaymentMethod(String id) {
        this.id = id;
    }
}
