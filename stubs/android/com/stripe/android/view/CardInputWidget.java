// Stand-in for the Stripe Android SDK (billing service, not available here): a plain card entry
// row with fields for the card number, the expiry (MM/YY) and the CVC.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {

    private EditText numberEdit;
    private EditText expiryEdit;
    private EditText cvcEdit;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardInputWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        numberEdit = addField(context, "Card number", 3f);
        expiryEdit = addField(context, "MM/YY", 1.2f);
        cvcEdit = addField(context, "CVC", 1f);
    }

    private EditText addField(Context context, String hint, float weight) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(hint.equals("MM/YY") ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_NUMBER);
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return edit;
    }

    /**
     * The entered card, or null when the input is incomplete or invalid: the number must have 13
     * to 19 digits and pass the Luhn check, the expiry must be a month not yet past, and the CVC
     * must have 3 or 4 digits. The first bad field is marked with its reason and takes the focus;
     * the marks of an earlier try are cleared.
     */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        numberEdit.setError(null);
        expiryEdit.setError(null);
        cvcEdit.setError(null);
        String number = numberEdit.getText().toString().replaceAll("[ -]", "");
        if (!number.matches("[0-9]{13,19}") || !passesLuhn(number))
            return invalid(numberEdit, "Invalid card number");
        String expiry = expiryEdit.getText().toString().replaceAll("[ /-]", "");
        if (!expiry.matches("[0-9]{4}"))
            return invalid(expiryEdit, "Incomplete expiry date");
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(2));
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < thisMonth)
            return invalid(expiryEdit, "Invalid expiry date");
        if (!cvcEdit.getText().toString().trim().matches("[0-9]{3,4}"))
            return invalid(cvcEdit, "Incomplete CVC");
        return new PaymentMethodCreateParams(number, month, year);
    }

    private static PaymentMethodCreateParams invalid(EditText field, String reason) {
        field.setError(reason);
        field.requestFocus();
        return null;
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
