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

    /** The card brand, from the number's leading digits. */
    public String getBrand() {
        int two = Integer.parseInt(number.substring(0, 2));
        if (number.startsWith("4"))
            return "visa";
        if ((two >= 51 && two <= 55) || (two >= 22 && two <= 27))
            return "mastercard";
        if (two == 34 || two == 37)
            return "americanexpress";
        if (two == 30 || two == 36 || two == 38)
            return "diners";
        if (two == 35)
            return "jcb";
        if (number.startsWith("6011") || two == 65)
            return "discover";
        return "unknown";
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }
}
