/*
 * Runs a six-page onboarding carousel with swipe navigation and a timed auto-advance, or sends a
 * user with a saved session on to the next screen. onCreate checks Play services, then takes one
 * of three paths: it returns early for a logged-in user (onResume routes them on), it starts a
 * background login for a stored user id, or it shows page 1. showPage keeps currentPage and the
 * indicator images in step, and both the fling listener and the handler runnable call it; the
 * interacted flag stops the auto-advance. LoginTask posts the login request off the main thread,
 * and handleResult either opens the next screen or shows an error dialog.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.friends.ApiResponse;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    //region Variables
    private LoginTask loginTask = null;

    // UI references.
    private ImageView illustration;
    private RelativeLayout rootLayout;
    private ImageView logoImage;
    private TextView titleText;
    private TextView descriptionText;
    private LinearLayout detailsLayout;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private ImageView indicator4;
    private ImageView indicator5;
    private ImageView indicator6;
    private Button signupButton;
    private GestureDetector gestureDetector;
    /**
     * Set by a fling or when a stored-user login starts; once true, onCreate does not start the
     * auto-advance and a running auto-advance stops at its next tick.
     */
    private boolean interacted;
    /**
     * Page shown, from 1 to 6; it is 0 before any page has been shown, and showPage then has no
     * old indicator to dim.
     */
    private int currentPage;
    /**
     * Runs the timed auto-advance; onDestroy removes what it has pending.
     */
    private final Handler handler = new Handler();
    //endregion

    /**
     * Checks that Google Play services are available. If they are not,
     * shows the error dialog and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        resultCode = api.isGooglePlayServicesAvailable(this);
        // Zero is the success code; any other code goes to the platform error dialog, with 9000 as
        // its request code.
        if (resultCode != 0) {
            api.getErrorDialog(this, resultCode, 9000).show();
            return false;
        }

        return true;
    }

    /**
     * Moves by pageOffset from currentPage, dims the old indicator, fills the views for the new
     * page and lights its indicator. The wrap is not a modulo: any result at or below 0 becomes 6
     * and any above 6 becomes 1, so from page 1 an offset of -1 gives 6, from page 6 an offset of
     * +1 gives 1, and from page 2 an offset of -5 also gives 6.
     */
    private void showPage(int pageOffset) {
        //region Select new page to show, include wrap-around
        int newPage;
        int oldPage = currentPage;

        newPage = currentPage + pageOffset;
        if (newPage <= 0) {
            newPage = 6;
        } else if (newPage > 6) {
            newPage = 1;
        }
        //endregion

        //region Reset old page
        if (oldPage > 0 && oldPage <= 6) {

            // The old page's indicator has to be dimmed here, before currentPage is overwritten at
            // the end of this method.
            switch (oldPage) {
                case 1:
                    indicator1.setImageResource(R.drawable.paginator);
                    break;
                case 2:
                    indicator2.setImageResource(R.drawable.paginator);
                    break;
                case 3:
                    indicator3.setImageResource(R.drawable.paginator);
                    break;
                case 4:
                    indicator4.setImageResource(R.drawable.paginator);
                    break;
                case 5:
                    indicator5.setImageResource(R.drawable.paginator);
                    break;
                case 6:
                    indicator6.setImageResource(R.drawable.paginator);
                    break;
            }
        }
        //endregion

        switch (newPage) {
            // Page 1 is the only page that shows the logo, hides the details layout and uses the
            // larger 30 sp title; every other page does the reverse at 22 sp.
            case 1:

                illustration.setImageResource(R.drawable.illustration1_aware);
                titleText.setText("Welcome to Ridewell®");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                descriptionText.setText("For families going places");
                logoImage.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                indicator1.setImageResource(R.drawable.paginator_active);
                break;
            case 2:

                illustration.setImageResource(R.drawable.illustration2_request);
                titleText.setText("1. Schedule a ride, childcare or both");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                descriptionText.setText("One-time or ongoing requests. Booster or car seats available if needed.");
                logoImage.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                indicator2.setImageResource(R.drawable.paginator_active);
                break;
            case 3:

                illustration.setImageResource(R.drawable.illustration3_drivers);
                titleText.setText("2. See who can help");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                descriptionText.setText("Background-checked, fingerprinted caregivers who are trained to transport kids.");
                logoImage.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                indicator3.setImageResource(R.drawable.paginator_active);
                break;
            case 4:

                illustration.setImageResource(R.drawable.illustration4_notify);
                titleText.setText("3. Follow the ride");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                descriptionText.setText("Real-time updates and tracking of driver location. Message or call your driver or sitter directly.");
                logoImage.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                indicator4.setImageResource(R.drawable.paginator_active);
                break;
            case 5:

                illustration.setImageResource(R.drawable.illustration5_masks);
                titleText.setText("Masks are required for drivers and passengers");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                descriptionText.setText("");
                logoImage.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                indicator5.setImageResource(R.drawable.paginator_active);
                break;
            case 6:

                illustration.setImageResource(R.drawable.illustration6_signup);
                titleText.setText("Try Ridewell today");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                descriptionText.setText("Whichever direction you’re headed, Ridewell cares about getting you there.");
                logoImage.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                indicator6.setImageResource(R.drawable.paginator_active);
                break;

            default:

                illustration.setImageResource(R.drawable.illustration1_aware);
                titleText.setText("Welcome to Ridewell");
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                descriptionText.setText("For families going places");
                logoImage.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                indicator1.setImageResource(R.drawable.paginator_active);
                break;
        }

        // Stored last, because the dimming step above reads the previous value.
        currentPage = newPage;
    }


    /**
     * Sizes the illustration to full width and to the screen height less 1000 pixels, makes the
     * root and logo visible, then shows page 1. On a display 2400 pixels high, the illustration is
     * 1400 pixels high.
     */
    private void resetToFirstPage() {
        //region Resize the image and show UI elements
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                width,
                height - 1000);

        parms.setMargins(0, 0, 0, 0);
        illustration.setLayoutParams(parms);
        // CENTER_CROP fills the box and crops what overflows, so the fixed height does not distort
        // the image.
        illustration.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rootLayout.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        indicator1.setImageResource(R.drawable.paginator_active);
        //endregion

        // The offset from the page shown lands on page 1 and dims the old page's indicator; from
        // the reset state 0 it is +1.
        showPage(1 - currentPage);
    }


    private void openNextScreen() {
        String next = KangoUtils.getNextScreen();
        // A pending step from KangoUtils sends the user to AddressActivity; with none,
        // KangaDoActivity opens. This activity is not finished in either case.
        if (next != null) {
            Intent intent = new Intent(MainActivity.this, AddressActivity.class);
            intent.putExtra("pre_initialization", true);
            // Only the exact value "FB" adds the fb_initialization flag; any other non-null value
            // opens AddressActivity with pre_initialization alone.
            if (next.compareTo("FB") == 0) {
                intent.putExtra("fb_initialization", true);
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(MainActivity.this, KangaDoActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Builds the login payload from the stored user id, email and password, then runs it on a new
     * LoginTask. The three arguments are read by position in doInBackground: the API method, the
     * payload, and the flag that chooses the retry dialog. The field keeps only the latest task.
     */
    private void startLogin() {
        JSONObject payload = KangoUtils.buildLoginPayload(
                getApplicationContext(),
                KangoUtils.getUserId(),
                KangoUtils.getEmailAddress(),
                KangoUtils.getPassword(getApplicationContext()));
        loginTask = new MainActivity.LoginTask();
        loginTask.execute(
                "login/v2",
                payload,
                Boolean.TRUE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);

        //region Get references to UI elements
        illustration = findViewById(R.id.image);

        rootLayout = findViewById(R.id.root);
        logoImage = findViewById(R.id.logo);
        titleText = findViewById(R.id.title_text);
        descriptionText = findViewById(R.id.description_text);
        detailsLayout = findViewById(R.id.details_layout);

        indicator1 = findViewById(R.id.page_indicator1);
        indicator2 = findViewById(R.id.page_indicator2);
        indicator3 = findViewById(R.id.page_indicator3);
        indicator4 = findViewById(R.id.page_indicator4);
        indicator5 = findViewById(R.id.page_indicator5);
        indicator6 = findViewById(R.id.page_indicator6);
        //endregion

        FirebaseApp.initializeApp(this);

        //region Setup sign-up button
        signupButton = findViewById(R.id.signup);
        // Wired before the Play services check, so the button still responds when onCreate returns
        // early. The click logs the current page number with the analytics category before it
        // opens registration.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KangoUtils.logAnalyticsCategory(MainActivity.this, "Kango_signup", String.valueOf(currentPage));

                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        //endregion

        // Do not continue if Google Play services are missing
        if (!checkPlayServices()) {
            // A missing Play services setup skips the gestures and the auto-advance, but onResume
            // still runs afterwards.
            return;
        }

        // Already logged in? No need to bother user...
        if (KangoUtils.isLoggedIn()) {
            // onResume opens the next screen. Returns before gesture setup, because this screen
            // is only passed through.
            return;
        } else if (KangoUtils.hasUserId()) {
            // Blocks the auto-advance while the login runs; the swipe gestures below are still set
            // up.
            interacted = true;
            startLogin();
        } else {
            KangoUtils.logAnalyticsEvent(this, "Kango_signup");

            // Normal startup
            resetToFirstPage();
        }

        //region Swipe right and swipe left
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true for the down event makes the touch listeners consume it, so the view
            // keeps receiving the move and up events that onFling needs.
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                // A fling counts as a page swipe only when it travels more than 100 pixels across
                // and is faster horizontally than vertically. For example, a 150-pixel move with
                // velocityX -800 and velocityY 300 goes forward one page.
                if (Math.abs((int) (event2.getX() - event1.getX())) > 100
                        && Math.abs(velocityY) < Math.abs(velocityX)) {
                    // Positive velocityX means a rightward swipe, which goes back one page.
                    if (velocityX > 0) {
                        showPage(-1);
                    } else {
                        showPage(1);
                    }
                    interacted = true;

                    return true;
                }
                return false;
            }
        });

        // The image and the root layout feed the same detector, so a swipe works on either one.
        illustration.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        //endregion

        //region Automatically advance through pages
        if (!interacted) {
            // Forces page 0 so that showPage(1) lands on page 1 even when resetToFirstPage has
            // already shown it; from 0, no indicator is dimmed.
            currentPage = 0;
            showPage(1);
            // Automatically advance after a few seconds if the user has not interacted
            // First advance after 2 s, then every 7 s. The runnable reschedules itself before
            // advancing and stops once interacted is true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!interacted) {
                        // Rescheduling before advancing keeps a steady 7 s cadence. The interacted
                        // check runs on each tick, so a swipe ends the chain at the next tick
                        // rather than cancelling the pending post.
                        handler.postDelayed(this, 7000);
                        showPage(1);
                    }
                }
            }, 2000);
        }
        //endregion
    }


    @Override
    protected void onDestroy() {
        // Stops the auto-advance, and drops the result of a login in flight: it would show a
        // dialog or open a screen from this closed one.
        handler.removeCallbacksAndMessages(null);
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Runs after onCreate and on every return to this screen. A logged-in user is sent onward each
     * time, and with no stored user id the carousel goes back to page 1. A stored id without a
     * login leaves the carousel as it is. After a normal start, currentPage is already 1, so
     * resetToFirstPage calls showPage(0), which stays on page 1.
     */
    @Override
    protected void onResume() {
        super.onResume();

        KangoUtils.ignoreString("MainActivity - OnResume()");

        // Reset to the first page
        if (KangoUtils.isLoggedIn()) {
            openNextScreen();
        } else if (!KangoUtils.hasUserId()) {
            resetToFirstPage();
        }
    }


    /**
     * Sends one API request in the background and hands the response to handleResult on the main
     * thread. The result field holds the error response built when the request throws, and
     * showDialog comes from the optional third argument.
     */
    public class LoginTask extends AsyncTask<Object, Void, ApiResponse> {
        ApiResponse result;
        Boolean showDialog;


        @Override
        protected ApiResponse doInBackground(Object... params) {

            try {
                String apiMethod = (String) params[0];
                JSONObject payload = (JSONObject) params[1];

                // Without a third argument the flag is false, and handleResult then uses the plain
                // alert instead of the retry dialog.
                if (params.length > 2) {
                    showDialog = (Boolean) params[2];
                } else {
                    showDialog = Boolean.FALSE;
                }

                return KangoUtils.postJsonObject(MainActivity.this, apiMethod, payload);
            } catch (Exception ex) {
                // Any exception, including a failed cast of the arguments, becomes a response with
                // code -99 that carries the exception's message.
                this.result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
            }

            return this.result;
        }


        /**
         * Clears loginTask first, so a retry from the dialog starts a fresh task. A code of 0 on
         * login/v2 goes to processLoginResponse; only when that returns true does the next screen
         * open with no dialog. Any other code, a false return or an exception takes the error
         * path, which logs the message and then alerts the user.
         */
        protected void handleResult(ApiResponse result) {
            loginTask = null;
            boolean showError = true;
            String errorMessage = null;

            try {

                if (result.code == 0) {

                    // A success response of any other type is accepted without further handling.
                    if (result.type.compareTo("login/v2") == 0) {

                        if (!KangoUtils.processLoginResponse(MainActivity.this, result, null, null)) {
                            errorMessage = "Login failed for some reason?";
                        } else {

                            openNextScreen();

                            // Login succeeded. No need to show the result dialog.
                            showError = false;
                        }
                    } else {
                        // Assume success
                        showError = false;
                    }
                } else {

                    errorMessage = result.message;
                }
            } catch (Exception ex) {
                errorMessage = ex.getLocalizedMessage();
            }

            if (showError) {
                KangoUtils.logAnalyticsCategory(MainActivity.this, "Kango_signup_error", errorMessage);

                // The dialog cannot be cancelled, so the user must pick one of its buttons.
                if (showDialog) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
                    alertDialog.setTitle("Login");
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setCancelable(false);
                    // Code -3 offers only Retry. Any other failure also offers Cancel, which
                    // clears the stored session and returns to page 1 of the carousel.
                    if (result.code == -3) {
                        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startLogin();
                            }
                        });
                    } else {
                        alertDialog.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startLogin();
                            }
                        });

                        alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                KangoUtils.clearSession(MainActivity.this);
                                resetToFirstPage();
                            }
                        });
                    }

                    // Show alert dialog
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else { // - !showDialog
                    KangoUtils.showAlertDialog(MainActivity.this, 0, "Ridewell", errorMessage);
                }
            }
        }


        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so handleResult and its
         * dialogs never run for a cancelled login.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
        }


        /**
         * Runs on the main thread, which lets handleResult start activities and show dialogs.
         */
        @Override
        protected void onPostExecute(final ApiResponse result) {
            handleResult(result);
        }
    }
}
