// Stand-in for the Stripe Android SDK (billing service, not available here): the card details
// that a payment method is created from, as read by CardInputWidget.
package com.stripe.android.model;

public class PaymentMethodCreateParams {

    private final String number;
    private final int expiryMonth;
    private final int expiryYear;

    public PaymentMethodCreateParams(String number, int expiryMonth, int expiryYear) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    public String getLast4() {
        return number.substring(number.length() - 4);
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }
}
