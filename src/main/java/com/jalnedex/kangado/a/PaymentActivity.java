/*
 * Runs a payment screen that either charges for one task or only saves a card, depending on the
 * extras passed in the Intent. onCreate reads those extras, sets up the views and calls
 * loadPreview, which starts a PaymentTask that posts to the server in the background.
 * PaymentTask.handleResult picks a branch by comparing the response type with the same path
 * prefixes used to build the request URLs: it fills the fare rows, shows a saved card, stores the
 * Stripe key or closes the screen. When the user pays, submitPayment either reuses the saved card
 * or turns the CardInputWidget's details into a Stripe PaymentMethod id, and sendPayment posts
 * that id with the amounts. The fields hasSavedCard, stripeClient, transactionNote and tipAmount
 * are set by response handlers and later read by the submit path, so a response must arrive before
 * submitting behaves as intended.
 */
package com.jalnedex.kangado.a;

import app.friends.ApiResponse;
import app.home.AppRater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.KangoUtils;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardInputWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds all screen state in fields, because both the UI callbacks and the background
 * task's result handler read and write them on the main thread.
 */
public class PaymentActivity extends AppCompatActivity {

    /**
     * Task being paid for, or -1 when the Intent has no "task_id"; loadPreview requests a fare
     * preview only when this is above zero.
     */
    private long taskId;
    /**
     * Card-only mode: fare rows are hidden and the precc3 and setcc endpoints are used in place of
     * the per-task pre and set2 ones.
     */
    private boolean ccOnly;
    /**
     * Read only after a card is saved in the setup wizard, where it picks request type "C" (true)
     * or "R" (false) for the RequestActivity that opens next.
     */
    private boolean childcareOrRide;
    /**
     * In the setup wizard, back and a successful card save set an explicit result, and a save also
     * opens RequestActivity.
     */
    private boolean setupWizard;

    /**
     * Each flag is reset and then set by the preview response when its listCode appears; a row
     * whose flag stays false is hidden.
     */
    private boolean hasFee;
    private boolean hasBooking;
    private boolean hasPromo;
    private boolean hasIncrease;
    private boolean hasToll;
    private boolean hasFee1;
    private boolean hasFee2;
    private boolean hasFee3;

    /**
     * Appended to the precc3 URL as its last path segment.
     */
    private String transactionType;
    /**
     * Taken from param16 of the preview response, sent back as param11 with the payment and logged
     * with the paid event.
     */
    private String transactionNote;

    private boolean amountFocused;

    private RelativeLayout rootLayout;
    private Button payButton;
    /**
     * True only when the last preview carried param12, param13 and param14 together. Tapping the
     * saved-card row sets it back to false, so submitting then needs a new card from the widget.
     */
    private boolean hasSavedCard;

    /**
     * Tip in dollars as a float, rewritten by each updateTotal; the set2 handler reads it to
     * decide whether to show the rating prompt.
     */
    private float tipAmount;

    /**
     * setupId and stripeKey come from precc3 (param16, param17) or setupcc (param1, param2);
     * loadSetupData requests them only while either one is still null.
     */
    private String setupId;
    private String stripeKey;
    /**
     * Stays null until a Stripe key arrives; while it is null, submitting with a new card returns
     * without doing anything.
     */
    private Stripe stripeClient;
    private CardInputWidget cardInput;

    /**
     * Most recently started request. handleResult and onCancelled reset it to null.
     */
    private PaymentTask currentTask = null;

    /**
     * Switches an amount field between two forms: while editing, it holds the plain amount, all
     * selected so typing replaces it; on leaving, it holds formatted currency and the total is
     * recomputed.
     */
    class AmountFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText amountEdit = (EditText) v;
            if (hasFocus) {
                // Example: "$3.50" parses to 350 cents and is shown as formatAmount(350); an empty
                // field or one that parses to zero or less is cleared so the user starts blank.
                int amountCents = KangoUtils.parseCurrencyToCents(amountEdit.getText().toString());
                if (amountCents > 0) {
                    amountEdit.setText(KangoUtils.formatAmount(amountCents));
                    amountEdit.selectAll();
                } else {
                    amountEdit.setText("");
                }
                if (!amountFocused) {
                    amountFocused = true;
                }
            } else {
                // Whatever the user typed is parsed again here, so the stored text always goes
                // back to the formatCurrency form before updateTotal reads it.
                int amountCents = KangoUtils.parseCurrencyToCents(amountEdit.getText().toString());
                amountEdit.setText(KangoUtils.formatCurrency(amountCents));
                updateTotal();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, and payButton must be found before
        // loadPreview runs, because the PaymentTask constructor anchors its popup on the button's
        // root view.
        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        // The toolbar's up arrow always returns RESULT_CANCELED, while the back key sets a result
        // only in the setup wizard.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        cardInput = findViewById(R.id.card_input_widget);

        rootLayout = findViewById(R.id.root_layout);
        // The pay button is looked up inside rootLayout, the same container updateTotal and the
        // response handlers search for the amount fields.
        payButton = rootLayout.findViewById(R.id.station_command_button);

        tipAmount = 0;

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPayment();
            }
        });
        // Enabled from the start; submitPayment itself guards against having no card details or no
        // Stripe client.
        payButton.setEnabled(true);

        final EditText tipAmountEdit = findViewById(R.id.tip_edit);
        // Only the tip field gets the focus listener, so the tip is the one amount the user edits
        // on this screen.
        tipAmountEdit.setOnFocusChangeListener(new AmountFocusListener());
        tipAmountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done, the keyboard is hidden and focus is cleared; losing focus runs
                // AmountFocusListener's blur branch, which reformats the tip and recomputes the
                // total.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    v.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        Intent intent = getIntent();
        taskId = intent.getLongExtra("task_id", -1);

        // A title from the caller is applied first; in card-only mode, the precc3 response's
        // param1 can replace it later.
        String activityTitle = intent.getStringExtra("pay_title");
        if (activityTitle != null) {
            setTitle(activityTitle);
        }

        ccOnly = intent.getBooleanExtra("cc_only", false);
        childcareOrRide = intent.getBooleanExtra("childcare_or_ride", false);
        setupWizard = intent.getBooleanExtra("setup_wizard", false);
        transactionType = intent.getStringExtra("transaction_type");

        // The analytics category is "Me" for card-only, "Charge" otherwise, and "Setup" in the
        // wizard whatever ccOnly is.
        String userCat;
        if (ccOnly) {
            userCat = "Me";
        } else {
            userCat = "Charge";
        }
        if (setupWizard) {
            userCat = "Setup";
        }
            KangoUtils.logAnalyticsCategory(this, "Payment_screen", userCat);

        // Hides the fare rows right away so they don't flash before the precc3 response, whose
        // handler hides the same rows again.
        if (ccOnly) {
            LinearLayout lineLayout;
            // hide all the except payment details
            lineLayout = findViewById(R.id.requestedLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.labelLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.tollLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.adjustLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.promoLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.bookLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.fee1Layout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.fee2Layout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.fee3Layout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.feeLayout);
            lineLayout.setVisibility(View.GONE);

            lineLayout = findViewById(R.id.tipLayout);
            lineLayout.setVisibility(View.GONE);
        }

        // No saved card is assumed until the preview response says otherwise. Without ccOnly and
        // with no positive taskId, loadPreview starts no request and the screen stays unfilled.
        hasSavedCard = false;
        loadPreview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Outside the setup wizard, no result is set here, so the caller gets whatever result the
        // activity already holds.
        if (setupWizard) {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK coming back for request code 100 closes this screen as well.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            finish();
        }
    }

    /**
     * Reads ten amount fields, parses each to cents and divides by 100 to get float dollars, adds
     * them, then writes the total field and the pay button label. Rows hidden after the preview
     * are still read and added, along with whatever text their fields hold. As a side effect, the
     * tipAmount field is refreshed. Example: fare 10.00, toll 1.50 and fee 0.75 make 12.25, so the
     * button reads "Pay " plus formatCurrency(1225).
     */
    private void updateTotal() {
        EditText amountEdit;

        float originalAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.fare_edit);
        originalAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float incrementAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.priceup_edit);
        incrementAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float tollAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.toll_edit);
        tollAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        amountEdit = rootLayout.findViewById(R.id.tip_edit);
        tipAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float promoAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.promo_edit);
        // The promo amount is added like every other item, so a promo can only lower the total
        // through the sign of its parsed value.
        promoAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float feeAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.fee_edit);
        feeAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float bookingAmount = 0;
        amountEdit = rootLayout.findViewById(R.id.booking_edit);
        bookingAmount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float fee1Amount = 0;
        amountEdit = rootLayout.findViewById(R.id.fee1_edit);
        fee1Amount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float fee2Amount = 0;
        amountEdit = rootLayout.findViewById(R.id.fee2_edit);
        fee2Amount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float fee3Amount = 0;
        amountEdit = rootLayout.findViewById(R.id.fee3_edit);
        fee3Amount = (float) (KangoUtils.parseCurrencyToCents(amountEdit.getText().toString()) / 100.0);

        float totalAmount = originalAmount + incrementAmount + tipAmount + tollAmount + promoAmount
            + feeAmount + bookingAmount + fee1Amount + fee2Amount + fee3Amount;

        amountEdit = rootLayout.findViewById(R.id.total_edit);
        // The float total is scaled back to cents and rounded, so float error cannot drop a cent.
        // For example, 12.45 + 2.00 gives 14.45, which becomes 1445 cents.
        String totalAmountLabel = KangoUtils.formatCurrency(Math.round(totalAmount * 100.0F));
        amountEdit.setText(totalAmountLabel);

        String payButtonLabel = "Pay " + totalAmountLabel;
        payButton.setText(payButtonLabel);
    }

    private void loadPreview() {
        // Card-only mode asks for the approved cards for this user and transaction type. Payment
        // mode asks for the fare breakdown of taskId. Each response is handled in the branch of
        // handleResult that matches its type.
        if (ccOnly) {
            String loadUrl;

            // first load the current approved CCs
            loadUrl = "payment/get/precc3/" + KangoUtils.getUserId() + "/" + transactionType;
            currentTask = new PaymentTask("Loading");
            currentTask.execute(loadUrl);
        } else if (taskId > 0) {
            String loadUrl;

            loadUrl = "payment/get/pre/" + KangoUtils.getUserId() + "/" + taskId;
            currentTask = new PaymentTask("Calculating...");
            currentTask.execute(loadUrl);
        }
    }

    /**
     * Fetches the Stripe setup data the new-card form needs. It is skipped once both setupId and
     * stripeKey are known, so calling it again costs nothing after the first successful load.
     */
    private void loadSetupData() {
        // make sure they have Stripe data so they can add a card
        if (setupId == null || stripeKey == null) {
            String loadUrl;

            loadUrl = "payment/get/setupcc/" + KangoUtils.getUserId();
            currentTask = new PaymentTask("Loading...");
            currentTask.execute(loadUrl);
        }
    }

    /**
     * Builds the JSON body for either charging the task (payment/set2) or only saving the card
     * (payment/setcc). param1 is "No" for a saved card and "Yes" for a new one, and only a new
     * card sends param12 with the PaymentMethod id. A JSONException stops further puts but the
     * request is still sent with the keys put so far.
     */
    private void sendPayment(String newCardToken) {
        String payUrl;
        JSONObject payload;
        String enteredAmount;

        payload = new JSONObject();

        if (!ccOnly) {
            payUrl = "payment/set2/" + KangoUtils.getUserId() + "/" + taskId;
            try {
                // get the total
                int fareAmount = KangoUtils.parseCurrencyToCents(((EditText) rootLayout.findViewById(R.id.total_edit)).getText().toString());
                enteredAmount = KangoUtils.formatAmount(fareAmount);
                // likewise, get the tip amount
                int tipAmount = KangoUtils.parseCurrencyToCents(((EditText) rootLayout.findViewById(R.id.tip_edit)).getText().toString());
                String tipAmountStr;
                tipAmountStr = KangoUtils.formatAmount(tipAmount);

                if (hasSavedCard) {
                    payload.put("param1", "No");
                } else {
                    payload.put("param1", "Yes");
                    payload.put("param12", newCardToken);
                }
                payload.put("param3", enteredAmount);
                payload.put("param5", tipAmountStr);
                // The note is sent only when the preview response supplied one in param16.
                if (transactionNote != null) {
                    payload.put("param11", transactionNote);
                }
            } catch (JSONException e) {
                // ignore
            }
        } else {
            // Card-only mode sends only the card choice, with no amount, tip or note.
            payUrl = "payment/setcc/" + KangoUtils.getUserId();
            try {
                if (hasSavedCard) {
                    payload.put("param1", "No");
                } else {
                    payload.put("param1", "Yes");
                    payload.put("param12", newCardToken);
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        // The "Processing" popup stays up until handleResult or onCancelled dismisses it.
        currentTask = new PaymentTask("Processing");
        currentTask.execute(payUrl, payload);
    }

    /**
     * Recomputing first matters when the tip field still has focus: its blur handler hasn't run
     * yet, so the total would otherwise be stale. A saved card goes straight to sendPayment with a
     * null token. A new card needs valid widget input and a Stripe client, and an early return
     * leaves the screen unchanged.
     */
    private void submitPayment() {
        if (!ccOnly) {
            updateTotal();
        }

        if (hasSavedCard) {
            sendPayment(null);
        } else {
            // The Stripe widget returns null here when the card input is incomplete or invalid,
            // and the submission is dropped.
            PaymentMethodCreateParams cardParams = cardInput.getPaymentMethodCreateParams();
            if (cardParams == null) {
                return;
            }
            if (stripeClient == null) {
                return;
            }
            // Runs asynchronously. On success, the payment method is passed on to be sent to the
            // server; on failure, the SDK's message is shown in an alert and nothing is posted.
            stripeClient.createPaymentMethod(cardParams, new ApiResultCallback<PaymentMethod>() {
                @Override
                public void onSuccess(PaymentMethod paymentMethod) {
                    handlePaymentMethod(paymentMethod);
                }

                @Override
                public void onError(Exception e) {
                    KangoUtils.showActivityAlert(PaymentActivity.this, 0, e.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Only the PaymentMethod's id string goes to the server, as param12 in sendPayment.
     */
    private void handlePaymentMethod(PaymentMethod paymentMethod) {
        // send the payment method
        final String paymentMethodId = paymentMethod.id;
        sendPayment(paymentMethodId);
    }

    /**
     * Raw AsyncTask whose params[0] is the endpoint path and whose optional params[1] is a
     * JSONObject body; the result is always an ApiResponse, which onPostExecute hands to
     * handleResult on the main thread.
     */
    private class PaymentTask extends AsyncTask {
        PaymentTask(String messageText) {
            loadingMessage = messageText;
            // The button's root view is taken on the main thread at construction and later anchors
            // the loading popup.
            activityRoot = payButton.getRootView();
        }

        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                ApiResponse result;
                JSONObject payload;
                String methodUrl;

                methodUrl = (String) params[0];
                // A missing or null second argument means a request with no body, as used by the
                // load calls.
                if (params.length > 1) {
                    if (params[1] != null) {
                        payload = (JSONObject) params[1];
                    } else {
                        payload = null;
                    }
                } else {
                    payload = null;
                }

                // postJsonObject is called off the main thread, so it may block on the network.
                result = KangoUtils.postJsonObject(PaymentActivity.this, methodUrl, payload);
                return result;
            } catch (Exception e) {
                String message = e.getLocalizedMessage();
                // Any exception becomes a response with code -99. Because that code is non-zero,
                // handleResult takes its error branch and shows the exception message.
                result = new ApiResponse(-99, message, "Error", null);
            }

            return result;
        }

        /**
         * Clears the pending task and dismisses the popup before branching, so every response,
         * success or not, ends the loading state. Code 0 picks a branch by response type; any
         * other code shows result.message.
         */
        protected void handleResult(ApiResponse result) {
            PaymentActivity.this.currentTask = null;

            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
            if (result.code == 0) {
                // Fare preview for one task: fills the intro texts, the card section and the fare
                // rows, hides rows that were not listed, then totals them.
                if (result.type.compareTo("payment/get/pre") == 0) {
                    try {
                        JSONArray fares;
                        int farePriceup;
                        int fareToll;
                        int fareTip;
                        int farePromo;
                        int fareFee;
                        int fareOriginal;
                        int fareBooking;
                        int fare1;
                        int fare2;
                        int fare3;
                        String feeTitle;
                        String fareAmountStr;
                        EditText priceEdit;
                        TextView titleText;
                        LinearLayout lineLayout;
                        ImageView iconImage;
                        TextView infoText;
                        String cardInfo;
                        String cardBrand;
                        RelativeLayout payMethodLayout;
                        RelativeLayout changeMethodLayout;

                        // show the payment intro
                        titleText = rootLayout.findViewById(R.id.desc_text);
                        // param1 is optional and hides the intro when absent, while param4 below
                        // is read with getString, so a missing param4 throws and jumps to the
                        // catch, which skips all later filling.
                        if (result.data.has("param1")) {
                            String paymentMethodTitle = result.data.getString("param1");
                            titleText.setText(paymentMethodTitle);
                        } else {
                            titleText.setVisibility(View.GONE);
                        }

                        final String totalTitle = result.data.getString("param4");
                        titleText = rootLayout.findViewById(R.id.total_text);
                        if (totalTitle.length() > 0) {
                            titleText.setText(totalTitle);
                        } else {
                            titleText.setVisibility(View.GONE);
                        }

                        payMethodLayout = rootLayout.findViewById(R.id.addCreditCardLayout);
                        // Tapping the saved card switches to the new-card form, makes the next
                        // submit use the widget, and fetches the Stripe data if it isn't loaded
                        // yet.
                        payMethodLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RelativeLayout payMethodLayout;
                                RelativeLayout changeMethodLayout;

                                payMethodLayout = rootLayout.findViewById(R.id.addCreditCardLayout);
                                changeMethodLayout = rootLayout.findViewById(R.id.changeCreditCardLayout);

                                hasSavedCard = false;
                                payMethodLayout.setVisibility(View.GONE);
                                changeMethodLayout.setVisibility(View.VISIBLE);
                                payButton.setEnabled(true);
                                loadSetupData();
                            }
                        });

                        changeMethodLayout = rootLayout.findViewById(R.id.changeCreditCardLayout);
                        // Reset first so that, unless this response has brand, number tail and
                        // expiry all present, the new-card form is shown.
                        hasSavedCard = false;
                        if (result.data.has("param12") && result.data.has("param13") && result.data.has("param14")) {
                            hasSavedCard = true;
                            payButton.setEnabled(true);
                            payMethodLayout.setVisibility(View.VISIBLE);
                            changeMethodLayout.setVisibility(View.GONE);
                            iconImage = rootLayout.findViewById(R.id.change_credit_card_icon);
                            cardBrand = result.data.getString("param12");
                            // The icon is chosen by brand prefix; a brand matching none of these
                            // keeps whatever image the icon already has.
                            if (cardBrand.startsWith("visa")) {
                                iconImage.setImageResource(R.drawable.visa_logo);
                            } else if (cardBrand.startsWith("master")) {
                                iconImage.setImageResource(R.drawable.mastercard_logo);
                            } else if (cardBrand.startsWith("american")) {
                                iconImage.setImageResource(R.drawable.amex_logo);
                            } else if (cardBrand.startsWith("diners")) {
                                iconImage.setImageResource(R.drawable.diners_logo);
                            } else if (cardBrand.startsWith("jcb")) {
                                iconImage.setImageResource(R.drawable.jcb_logo);
                            } else if (cardBrand.startsWith("discover")) {
                                iconImage.setImageResource(R.drawable.discover_logo);
                            }

                            // The saved card is shown as a fixed masked prefix followed by
                            // param13, then its expiry from param14.
                            cardInfo = "xxxx-xxxx-xxxx-" + result.data.getString("param13")
                                    + "   exp: " + result.data.getString("param14");
                            infoText = rootLayout.findViewById(R.id.credit_card_info_text);
                            infoText.setText(cardInfo);
                        } else {
                            payMethodLayout.setVisibility(View.GONE);
                            changeMethodLayout.setVisibility(View.VISIBLE);
                            // with no saved card, the new-card form needs the Stripe key
                            loadSetupData();
                        }

                        if (result.data.has("param16")) {
                            transactionNote = result.data.getString("param16");
                        }

                        // All row flags are cleared so that rows left visible by an earlier
                        // response are hidden unless this response lists them.
                        hasPromo = false;
                        hasFee = false;
                        hasBooking = false;
                        hasIncrease = false;
                        hasToll = false;
                        hasFee1 = false;
                        hasFee2 = false;
                        hasFee3 = false;

                        // collection1 is optional; when it is absent, every flagged row is hidden
                        // and the total uses whatever the fields already hold.
                        if (result.data.has("collection1")) {
                            fares = result.data.getJSONArray("collection1");
                        } else {
                            fares = null;
                        }
                        if (fares != null) {
                            for (int i = 0; i < fares.length(); i++) {
                                JSONObject fareData;

                                fareData = (JSONObject) fares.get(i);
                                // Each entry's listCode picks a row, listDesc becomes its label
                                // and listValue its amount. Example: Toll, "Bridge toll", "$4.00"
                                // sets toll_text, puts formatCurrency(400) in toll_edit and sets
                                // hasToll. Unknown codes are skipped, and a repeated code
                                // overwrites the earlier row.
                                String feeCode = fareData.getString("listCode");
                                feeTitle = fareData.getString("listDesc");
                                fareAmountStr = fareData.getString("listValue");
                                // Original and Tip set no flag, so their rows are never hidden by
                                // the checks that follow.
                                if (feeCode.compareTo("Original") == 0) {
                                    titleText = rootLayout.findViewById(R.id.fare_text);
                                    titleText.setText(feeTitle);
                                    fareOriginal = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    priceEdit = rootLayout.findViewById(R.id.fare_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fareOriginal));
                                } else if (feeCode.compareTo("Inc") == 0) {
                                    titleText = rootLayout.findViewById(R.id.adjust_text);
                                    titleText.setText(feeTitle);
                                    farePriceup = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasIncrease = true;
                                    priceEdit = rootLayout.findViewById(R.id.priceup_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(farePriceup));
                                } else if (feeCode.compareTo("Tip") == 0) {
                                    titleText = rootLayout.findViewById(R.id.tip_text);
                                    titleText.setText(feeTitle);
                                    fareTip = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    priceEdit = rootLayout.findViewById(R.id.tip_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fareTip));
                                } else if (feeCode.compareTo("Toll") == 0) {
                                    titleText = rootLayout.findViewById(R.id.toll_text);
                                    titleText.setText(feeTitle);
                                    fareToll = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasToll = true;
                                    priceEdit = rootLayout.findViewById(R.id.toll_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fareToll));
                                } else if (feeCode.compareTo("Promo") == 0) {
                                    titleText = rootLayout.findViewById(R.id.promo_text);
                                    titleText.setText(feeTitle);
                                    farePromo = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasPromo = true;
                                    priceEdit = rootLayout.findViewById(R.id.promo_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(farePromo));
                                } else if (feeCode.compareTo("Fee") == 0) {
                                    titleText = rootLayout.findViewById(R.id.fee_text);
                                    titleText.setText(feeTitle);
                                    fareFee = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasFee = true;
                                    priceEdit = rootLayout.findViewById(R.id.fee_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fareFee));
                                } else if (feeCode.compareTo("Book") == 0) {
                                    titleText = rootLayout.findViewById(R.id.book_text);
                                    titleText.setText(feeTitle);
                                    fareBooking = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasBooking = true;
                                    priceEdit = rootLayout.findViewById(R.id.booking_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fareBooking));
                                } else if (feeCode.compareTo("Fee1") == 0) {
                                    titleText = rootLayout.findViewById(R.id.fee1_text);
                                    titleText.setText(feeTitle);
                                    fare1 = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasFee1 = true;
                                    priceEdit = rootLayout.findViewById(R.id.fee1_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fare1));
                                } else if (feeCode.compareTo("Fee2") == 0) {
                                    titleText = rootLayout.findViewById(R.id.fee2_text);
                                    titleText.setText(feeTitle);
                                    fare2 = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasFee2 = true;
                                    priceEdit = rootLayout.findViewById(R.id.fee2_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fare2));
                                } else if (feeCode.compareTo("Fee3") == 0) {
                                    titleText = rootLayout.findViewById(R.id.fee3_text);
                                    titleText.setText(feeTitle);
                                    fare3 = KangoUtils.parseCurrencyToCents(fareAmountStr);
                                    hasFee3 = true;
                                    priceEdit = rootLayout.findViewById(R.id.fee3_edit);
                                    priceEdit.setText(KangoUtils.formatCurrency(fare3));
                                }
                            }
                        }
                        if (hasPromo == false) {
                            lineLayout = rootLayout.findViewById(R.id.promoLayout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasIncrease == false) {
                            lineLayout = rootLayout.findViewById(R.id.adjustLayout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasToll == false) {
                            lineLayout = rootLayout.findViewById(R.id.tollLayout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasFee == false) {
                            lineLayout = rootLayout.findViewById(R.id.feeLayout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasBooking == false) {
                            lineLayout = rootLayout.findViewById(R.id.bookLayout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasFee1 == false) {
                            lineLayout = rootLayout.findViewById(R.id.fee1Layout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasFee2 == false) {
                            lineLayout = rootLayout.findViewById(R.id.fee2Layout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (hasFee3 == false) {
                            lineLayout = rootLayout.findViewById(R.id.fee3Layout);
                            lineLayout.setVisibility(View.GONE);
                        }
                        // now compute the total
                        updateTotal();
                    } catch (Exception e) {
                        String message = e.getLocalizedMessage();
                        // Any JSON error in this branch is shown in an alert titled with a fixed
                        // string, and the remaining steps are skipped.
                        KangoUtils.showAlertDialog(PaymentActivity.this, 0, "Hopwise", message);
                    }
                } else if (result.type.compareTo("payment/get/precc3") == 0) {
                    try {
                        LinearLayout lineLayout;
                        TextView titleText;
                        ImageView iconImage;
                        TextView infoText;

                        String cardBrand;
                        RelativeLayout payMethodLayout;
                        RelativeLayout changeMethodLayout;
                        String cardInfo;

                        // show the payment intro
                        if (result.data.has("param1")) {
                            setTitle(result.data.getString("param1"));
                        }
                        titleText = rootLayout.findViewById(R.id.desc_text);
                        if (result.data.has("param2")) {
                            titleText.setText(result.data.getString("param2"));
                        } else {
                            titleText.setVisibility(View.GONE);
                        }
                        titleText = rootLayout.findViewById(R.id.total_text);
                        if (result.data.has("param3")) {
                            titleText.setText(result.data.getString("param3"));
                        } else {
                            // A single space is used in place of hiding, so the total label view
                            // keeps its place in the layout.
                            titleText.setText(" ");
                        }

                        lineLayout = rootLayout.findViewById(R.id.requestedLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.adjustLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.tollLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.tipLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.promoLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.feeLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.bookLayout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.fee1Layout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.fee2Layout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.fee3Layout);
                        lineLayout.setVisibility(View.GONE);

                        lineLayout = rootLayout.findViewById(R.id.labelLayout);
                        lineLayout.setVisibility(View.GONE);

                        if (result.data.has("param4")) {
                            payButton.setText(result.data.getString("param4"));
                        } else {
                            // A default label is used when the server sends none in param4.
                            payButton.setText("Save and Continue");
                        }

                        payMethodLayout = rootLayout.findViewById(R.id.addCreditCardLayout);
                        // Same behaviour as the preview's saved-card row: tapping it switches to
                        // the new-card form and fetches setup data if it is missing.
                        payMethodLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RelativeLayout payMethodLayout;
                                RelativeLayout changeMethodLayout;

                                payMethodLayout = rootLayout.findViewById(R.id.addCreditCardLayout);
                                changeMethodLayout = rootLayout.findViewById(R.id.changeCreditCardLayout);

                                hasSavedCard = false;
                                payMethodLayout.setVisibility(View.GONE);
                                changeMethodLayout.setVisibility(View.VISIBLE);
                                payButton.setEnabled(true);
                                loadSetupData();
                            }
                        });

                        changeMethodLayout = rootLayout.findViewById(R.id.changeCreditCardLayout);
                        hasSavedCard = false;
                        if (result.data.has("param12") && result.data.has("param13") && result.data.has("param14")) {
                            hasSavedCard = true;
                            payButton.setEnabled(true);
                            payMethodLayout.setVisibility(View.VISIBLE);
                            changeMethodLayout.setVisibility(View.GONE);
                            iconImage = rootLayout.findViewById(R.id.change_credit_card_icon);
                            cardBrand = result.data.getString("param12");
                            if (cardBrand.startsWith("visa")) {
                                iconImage.setImageResource(R.drawable.visa_logo);
                            } else if (cardBrand.startsWith("master")) {
                                iconImage.setImageResource(R.drawable.mastercard_logo);
                            } else if (cardBrand.startsWith("american")) {
                                iconImage.setImageResource(R.drawable.amex_logo);
                            } else if (cardBrand.startsWith("diners")) {
                                iconImage.setImageResource(R.drawable.diners_logo);
                            } else if (cardBrand.startsWith("jcb")) {
                                iconImage.setImageResource(R.drawable.jcb_logo);
                            } else if (cardBrand.startsWith("discover")) {
                                iconImage.setImageResource(R.drawable.discover_logo);
                            }

                            cardInfo = "xxxx-xxxx-xxxx-" + result.data.getString("param13")
                                    + "   exp: " + result.data.getString("param14");
                            infoText = rootLayout.findViewById(R.id.credit_card_info_text);
                            infoText.setText(cardInfo);
                        } else {
                            // No setup fetch is started here, because param16 and param17 below
                            // carry the Stripe data in this same response.
                            payMethodLayout.setVisibility(View.GONE);
                            changeMethodLayout.setVisibility(View.VISIBLE);
                        }
                        if (result.data.has("param16")) {
                            // In this response, param16 is the setup id; in the fare preview, the
                            // same key holds the transaction note.
                            setupId = result.data.getString("param16");
                        }
                        if (result.data.has("param17")) {
                            stripeKey = result.data.getString("param17");
                            // A new Stripe client is made each time a key arrives, which enables
                            // the new-card path of submitPayment.
                            stripeClient = new Stripe(PaymentActivity.this, stripeKey);
                        }
                    } catch (Exception e) {
                        String message = e.getLocalizedMessage();
                        KangoUtils.showAlertDialog(PaymentActivity.this, 0, "Hopwise", message);
                    }
                } else if (result.type.compareTo("payment/set2") == 0) {
                    String paidMessage = "Thank you! Your payment has been processed";
                    if (result.data.has("param1")) {
                        try {
                            paidMessage = result.data.getString("param1");
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    try {
                        String newRole;
                        int newRoleNum;

                        // param2 must parse as an integer; when it doesn't, the role is left
                        // unchanged and the error is ignored.
                        if (result.data.has("param2")) {
                            newRole = result.data.getString("param2");
                            newRoleNum = Integer.parseInt(newRole);
                            KangoUtils.setUserRole(newRoleNum);
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    // When a tip was given and the rating prompt reports that it is showing,
                    // closing is deferred to the prompt's Runnable. In that case no toast is shown
                    // and no paid event is logged.
                    if (tipAmount > 0 && AppRater.showRatingPrompt(PaymentActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        })) {
                        // rating screen is shown
                    } else {
                        // Every other path shows the message, logs the paid event with the task id
                        // and note, and closes with RESULT_OK.
                        Toast.makeText(PaymentActivity.this, paidMessage, Toast.LENGTH_LONG).show();
                        KangoUtils.logAnalyticsCategories(PaymentActivity.this, "Payment_paid", Long.toString(taskId), transactionNote);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else if (result.type.compareTo("payment/setcc") == 0) {
                    // The card was saved: the event is logged, the role is updated as in set2, and
                    // the screen closes.
                    KangoUtils.logAnalyticsEvent(PaymentActivity.this, "Payment_CC_saved");

                    try {
                        String newRole;
                        int newRoleNum;

                        if (result.data.has("param2")) {
                            newRole = result.data.getString("param2");
                            newRoleNum = Integer.parseInt(newRole);
                            KangoUtils.setUserRole(newRoleNum);
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    if (setupWizard) {
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                    }
                    // finish only marks the activity to close, so the wizard's startActivity below
                    // still runs from this activity.
                    finish();

                    if (setupWizard) {
                        // The wizard continues to RequestActivity with type "C" when
                        // childcareOrRide is set and "R" otherwise, with post_to_paid set in both
                        // cases.
                        if (childcareOrRide) {
                            Intent thisIntent = new Intent(PaymentActivity.this, RequestActivity.class);
                            thisIntent.putExtra("type", "C");
                            thisIntent.putExtra("post_to_paid", true);
                            startActivity(thisIntent);
                        } else {
                            Intent thisIntent = new Intent(PaymentActivity.this, RequestActivity.class);
                            thisIntent.putExtra("type", "R");
                            thisIntent.putExtra("post_to_paid", true);
                            startActivity(thisIntent);
                        }
                    }
                } else if (result.type.compareTo("payment/get/setupcc") == 0) {
                    // Setup data for the new-card form; any error is ignored, which leaves
                    // stripeClient null so a new-card submit does nothing.
                    try {
                        if (result.data.has("param1")) {
                            setupId = result.data.getString("param1");
                        }
                        if (result.data.has("param2")) {
                            stripeKey = result.data.getString("param2");
                            stripeClient = new Stripe(PaymentActivity.this, stripeKey);
                        }
                    } catch (Exception e) {
                        // ignore the error
                    }
                }
            } else {
                // Failures, including the -99 responses built in doInBackground, show the server
                // or exception message and log it under Payment_error.
                KangoUtils.showAlertDialog(PaymentActivity.this, 0, "Hopwise", result.message);
                KangoUtils.logAnalyticsCategory(PaymentActivity.this, "Payment_error", result.message);
            }
        }

        @Override
        protected void onCancelled() {
            PaymentActivity.this.currentTask = null;

            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
        }

        @Override
        protected void onPreExecute() {
            if (loadingMessage != null) {
                activityRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingPopup = KangoUtils.showPopup(getOuterActivity(), activityRoot, loadingMessage);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns an ApiResponse, so this cast holds.
            ApiResponse result = (ApiResponse) o;
            handleResult(result);
        }

        /**
         * Lets the posted Runnable reach the activity as the popup's context.
         */
        final PaymentActivity getOuterActivity() { return PaymentActivity.this; }

        /**
         * Only the catch block of doInBackground assigns this field; the try block uses a local of
         * the same name.
         */
        private ApiResponse result;
        private View activityRoot;
        private String loadingMessage;
        /**
         * Null until the posted Runnable shows the popup; dismissPopup's return value is stored
         * back here.
         */
        private PopupWindow loadingPopup;
    }
}
