/*
 * Shows a provider's profile for the user id passed in the launching intent. onCreate wires the
 * toolbar, the two image taps and three accordion headers, then starts one background request. The
 * reply is unpacked by showResult on the UI thread, which fills the title, location, travel time,
 * images, description, rate and rating count, and builds rows for the services and users lists.
 * photoUrl and coverUrl are set by showResult and read by the image click listeners. profileTask
 * is non-null while the request is pending, and onDestroy cancels it if it is still running.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.ApiResponse;

public class ProviderProfileActivity extends AppCompatActivity {

    /**
     * Holds the pending load task. It is cleared in showResult and in onCancelled, so a non-null
     * value in onDestroy means the request has not finished and must be cancelled.
     */
    private ProfileLoadTask profileTask = null;

    /**
     * Id of the provider being viewed, read from the "user_id" extra. It is 0 when the extra is
     * absent.
     */
    long userId;
    /**
     * Filled from "param2" of the reply and null until the profile has loaded. The avatar tap
     * listener does nothing while it is null.
     */
    String photoUrl;
    /**
     * Filled from "param10" of the reply. While it is null the cover tap does nothing and
     * showResult hides the cover image.
     */
    String coverUrl;
    /**
     * Accordion state for the three sections. Each flag starts false in onCreate and flips on
     * every tap of its header, which decides both the section's visibility and which arrow
     * drawable is shown.
     */
    boolean bioExpanded;
    boolean collectionExpanded;
    boolean usersExpanded;

    /**
     * Container from the layout. Every view lookup in showResult and in the toggle listeners goes
     * through it, so it must be set before loadProfile runs.
     */
    private View rootView;

    /**
     * Builds the path from the signed-in user's id and the viewed provider's id; for example,
     * viewer 7 and provider 42 give "UserProfileData/provider/get/7/42". Only one param is passed,
     * so doInBackground sends a null body.
     */
    private void loadProfile() {
        String url = "UserProfileData/provider/get/" + KangoUtils.getUserId() + "/" + userId;
        profileTask = new ProfileLoadTask();
        profileTask.execute(url);
    }

    /*
     * Background task to load the profile data
     */
    public class ProfileLoadTask extends AsyncTask {

        /**
         * Assigned only on the failure path of doInBackground. A successful reply is returned
         * directly and never stored here.
         */
        ApiResponse result;

        /**
         * params[0] is the path and params[1] is an optional JSON body. With a single param the
         * body stays null. Any exception becomes an ApiResponse with code -99, type "Error" and null
         * data, so showResult always gets a non-null result.
         */
        @Override protected ApiResponse doInBackground(Object... params) {
            try {
                String url = (String)params[0];
                JSONObject body = null;
                if (params.length > 1) {
                    if (params[1] != null) {
                        body = (JSONObject)params[1];
                    }
                }
                return KangoUtils.postJsonObject(ProviderProfileActivity.this, url, body);
            }
            catch (Exception e) {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
            }
            return result;
        }


        /**
         * Runs on the UI thread through onPostExecute. Code 0 means success; any other code shows
         * result.message in an alert. Only a reply whose type equals
         * "UserProfileData/provider/get" is rendered, so a successful reply of another type leaves
         * the screen unchanged. Any exception while rendering is shown in an alert, and views
         * filled before the failure keep their new values.
         */
        protected void showResult(ApiResponse result) {
            // Cleared first, so that onDestroy will not try to cancel a task that has already
            // delivered its result.
            profileTask = null;
            if (result.code == 0) {
                try {
                    if (result.type.compareTo("UserProfileData/provider/get") == 0) {
                        String busName = result.data.getString("param1");
                        String shortName = null;

                        // Shortens a multi-word name to its first word plus an initial. For
                        // example, "Blue Harbor" splits into ["Blue", "Harbor"], so the title
                        // becomes "Blue H." and the screen title "About Blue". With a double
                        // space, "Blue  Harbor" yields ["Blue", "", "Harbor"], and the empty
                        // second token falls through to tokens[2]. A one-word name leaves
                        // shortName null and shows the full name.
                        String[] tokens = busName.split(" ");
                        if (tokens.length > 1) {
                            shortName = tokens[1];
                            if (shortName == null || shortName.length() < 1) {
                                shortName = null;
                                if (tokens.length > 2) {
                                    shortName = tokens[2];
                                }
                            }
                        }
                        if (shortName != null && shortName.length() > 0) {
                            TextView title = rootView.findViewById(R.id.title);
                            title.setText(tokens[0] + " " + shortName.toUpperCase().charAt(0) + ".");
                            ProviderProfileActivity.this.setTitle("About " + tokens[0]);
                        } else {
                            ProviderProfileActivity.this.setTitle("About " + busName);

                            TextView title = rootView.findViewById(R.id.title);
                            title.setText(busName);
                        }

                        // Joins param3 and param4 with ", " when both are present and otherwise
                        // uses whichever one exists. When neither is present, tv_location is set
                        // to an empty string rather than hidden.
                        String location = "";
                        if (result.data.has("param3") && result.data.has("param4")) {
                            location = result.data.getString("param3") + ", " + result.data.getString("param4");
                        }
                        else if (result.data.has("param3")) {
                            location = result.data.getString("param3");
                        }
                        else if (result.data.has("param4")) {
                            location = result.data.getString("param4");
                        }

                        // When param5 is missing, both the travel-time icon (iv5) and its text are
                        // hidden, so no empty row remains.
                        if (result.data.has("param5")) {
                            TextView etaView = rootView.findViewById(R.id.tv_travel_time);
                            etaView.setText(result.data.getString("param5"));
                        }
                        else {
                            ImageView iv = rootView.findViewById(R.id.iv5);
                            iv.setVisibility(View.GONE);
                            TextView etaView = rootView.findViewById(R.id.tv_travel_time);
                            etaView.setVisibility(View.GONE);
                        }

                        TextView view = rootView.findViewById(R.id.tv_location);
                        view.setText(location);

                        // Reset before reading, so that a reply without param2 clears any earlier
                        // URL and the placeholder avatar is shown instead.
                        photoUrl = null;
                        if (result.data.has("param2")) {
                            photoUrl = result.data.getString("param2");
                        }
                        ImageView imageView = rootView.findViewById(R.id.iv_profile_image);
                        if (photoUrl != null) {
                            KangoUtils.loadImage(imageView, photoUrl, AppState.getPlaceholderAvatar());
                        } else {
                            imageView.setImageDrawable(AppState.getPlaceholderAvatar());
                        }

                        // Reset in the same way as photoUrl. A reply without param10 both hides
                        // the cover image below and turns its tap into a no-op.
                        coverUrl = null;
                        if (result.data.has("param10")) {
                            coverUrl = result.data.getString("param10");
                        }

                        if (result.data.has("param6")) {
                            TextView bioView = rootView.findViewById(R.id.tv_business_description1);
                            bioView.setText(result.data.getString("param6"));
                        }
                        else {
                            TextView bioView = rootView.findViewById(R.id.tv_business_description1);
                            bioView.setText(" ");
                        }
                        if (coverUrl != null) {
                            ImageView iv = rootView.findViewById(R.id.iv_cover_photo);
                            KangoUtils.loadImage(iv, coverUrl, AppState.getDefaultIcon());
                        } else {
                            ImageView iv = rootView.findViewById(R.id.iv_cover_photo);
                            iv.setVisibility(View.GONE);
                        }
                        // The starting rate (param9) and the rating count (param11) are each shown
                        // as given, or hidden when their key is absent.
                        if (result.data.has("param9")) {
                            TextView rateView = rootView.findViewById(R.id.tv_starting_from);
                            rateView.setText(result.data.getString("param9"));
                        }
                        else {
                            TextView rateView = rootView.findViewById(R.id.tv_starting_from);
                            rateView.setVisibility(View.GONE);
                        }
                        if (result.data.has("param11")) {
                            TextView ratings = rootView.findViewById(R.id.tv_rating_count);
                            ratings.setText(result.data.getString("param11"));
                        }
                        else {
                            TextView ratings = rootView.findViewById(R.id.tv_rating_count);
                            ratings.setVisibility(View.GONE);
                        }

                        // Services come from "collection2". serviceList is emptied on every
                        // successful load, so a repeated load does not duplicate rows. Unlike the
                        // users section, a missing or empty array leaves the services accordion
                        // visible with no rows.
                        JSONArray collection;
                        if (result.data.has("collection2")) {
                            collection = result.data.getJSONArray("collection2");
                        } else {
                            collection = null;
                        }
                        LinearLayout serviceList = rootView.findViewById(R.id.serviceList);
                        serviceList.removeAllViews();
                        if (collection != null && collection.length() > 0) {
                            int count = collection.length();

                            // These layout params are built once and shared by every row. They
                            // give a 10dp gap above each row, a 20dp square icon lowered by 2dp,
                            // an 8dp gap between icon and text, and a 4dp top margin for text that
                            // has no icon.
                            LinearLayout.LayoutParams itemLayout =
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                            itemLayout.setMargins(0, KangoUtils.dpToPx(10), 0, 0);

                            LinearLayout.LayoutParams iconFrame =
                                    new LinearLayout.LayoutParams(
                                            KangoUtils.dpToPx(20),
                                            KangoUtils.dpToPx(20));
                            iconFrame.setMargins(0, KangoUtils.dpToPx(2), 0, 0);

                            LinearLayout.LayoutParams textWithIconParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            textWithIconParams.setMargins(KangoUtils.dpToPx(8), 0, 0, 0);

                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            textParams.setMargins(0, KangoUtils.dpToPx(4), 0, 0);

                            for(int i = 0; i < count; i++ ) {
                                // Each element must be a JSON object with "listDesc". A missing
                                // listDesc throws, which skips the remaining rows and the whole
                                // users section and shows the alert.
                                JSONObject serviceJson = (JSONObject)collection.get(i);

                                final LinearLayout rowLayout = new LinearLayout(ProviderProfileActivity.this);
                                rowLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
                                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                                TextView listTextView = new TextView(ProviderProfileActivity.this);
                                listTextView.setText(serviceJson.getString("listDesc"));
                                listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                listTextView.setTypeface(KangoUtils.getBoldTypeface());
                                // When present, "listCode" is loaded as an image into a leading
                                // icon, and the text uses the params that offset it from the icon.
                                // Otherwise the row holds only the text.
                                if (serviceJson.has("listCode")) {
                                    ImageView iconHolder = new ImageView(ProviderProfileActivity.this);
                                    KangoUtils.loadImage(iconHolder, serviceJson.getString("listCode"), AppState.getDefaultIcon());
                                    rowLayout.addView(iconHolder, iconFrame);
                                    rowLayout.addView(listTextView, textWithIconParams);
                                }
                                else {
                                    rowLayout.addView(listTextView, textParams);
                                }
                                serviceList.addView(rowLayout, itemLayout);
                            }
                        }

                        // Users come from "users". userList is cleared and rebuilt only when the
                        // array is non-empty. A missing or empty array instead hides the whole
                        // accordion3 section, header included.
                        JSONArray users;
                        if (result.data.has("users")) {
                            users = result.data.getJSONArray("users");
                        } else {
                            users = null;
                        }
                        if (users != null && users.length() > 0) {
                            LinearLayout userList = rootView.findViewById(R.id.userList);
                            userList.removeAllViews();
                            int count = users.length();

                            LinearLayout.LayoutParams itemLayout =
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                            itemLayout.setMargins(0, KangoUtils.dpToPx(10), 0, 0);

                            // A 40dp square avatar with no margin. The text beside it is offset
                            // 8dp to the left and 6dp down so that it lines up with the avatar.
                            LinearLayout.LayoutParams iconFrame =
                                    new LinearLayout.LayoutParams(
                                            KangoUtils.dpToPx(40),
                                            KangoUtils.dpToPx(40));
                            iconFrame.setMargins(0, 0, 0, 0);

                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            textParams.setMargins(KangoUtils.dpToPx(8), KangoUtils.dpToPx(6), 0, 0);

                            for(int i = 0; i < count; i++ ) {
                                // Each user needs "displayName"; "imageUrl" is optional, and the
                                // placeholder avatar is used when it is absent.
                                JSONObject userJson = (JSONObject)users.get(i);

                                final LinearLayout rowLayout = new LinearLayout(ProviderProfileActivity.this);
                                rowLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
                                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                                TextView listTextView = new TextView(ProviderProfileActivity.this);
                                listTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                listTextView.setTypeface(KangoUtils.getRegularTypeface());
                                listTextView.setText(userJson.getString("displayName"));

                                ProfileImageView iconHolder = new ProfileImageView(ProviderProfileActivity.this);
                                if (userJson.has("imageUrl")) {
                                    KangoUtils.loadImage(iconHolder, userJson.getString("imageUrl"), AppState.getPlaceholderAvatar());
                                }
                                else {
                                    iconHolder.setImageDrawable(AppState.getPlaceholderAvatar());
                                }
                                rowLayout.addView(iconHolder, iconFrame);
                                rowLayout.addView(listTextView, textParams);
                                userList.addView(rowLayout, itemLayout);
                            }
                        }
                        else {
                            RelativeLayout usersContainer = rootView.findViewById(R.id.accordion3);
                            usersContainer.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception e) {
                    // Reports JSON parsing or view errors raised while rendering a successful
                    // reply.
                    KangoUtils.showAlertDialog(ProviderProfileActivity.this, 0, "Kango", e.getLocalizedMessage());
                }
            }
            else {
                KangoUtils.showAlertDialog(ProviderProfileActivity.this, 0, "Kango", result.message);
            }
        }

        /**
         * The cast holds because doInBackground always returns an ApiResponse.
         */
        @Override protected void onPostExecute(final Object result) {
            showResult((ApiResponse)result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled load never
         * touches the views; only the reference is cleared.
         */
        @Override protected void onCancelled() {
            profileTask = null;
        }
    }

    /**
     * Order matters: the content view and rootView must exist before the listeners look up views,
     * and loadProfile comes last so that its reply finds every view in place.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rootView = findViewById(R.id.rootView);
        userId = getIntent().getLongExtra("user_id", 0L);

        ProfileImageView profileImage = rootView.findViewById(R.id.iv_profile_image);
        profileImage.setBorderWidth(2);
        // Border width 2 and the colour for code 'T' from KangoUtils frame the avatar.
        profileImage.setBorderColor(KangoUtils.getColorForCode('T'));
        // Opens ChatImageViewActivity with the avatar URL and the current screen title, using
        // request code 202. This activity does not override onActivityResult, so no result from
        // that screen is handled here.
        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (photoUrl != null) {
                    Intent fullScreenView = new Intent(ProviderProfileActivity.this, ChatImageViewActivity.class);
                    fullScreenView.putExtra("image_url", photoUrl);
                    fullScreenView.putExtra("image_title", getTitle());
                    startActivityForResult(fullScreenView, 202);
                }
            }
        });

        ImageView coverPhoto = rootView.findViewById(R.id.iv_cover_photo);
        coverPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (coverUrl != null) {
                    Intent fullScreenView = new Intent(ProviderProfileActivity.this, ChatImageViewActivity.class);
                    fullScreenView.putExtra("image_url", coverUrl);
                    fullScreenView.putExtra("image_title", getTitle());
                    startActivityForResult(fullScreenView, 202);
                }
            }
        });

        // A collapsed section is made VISIBLE and shows arrow_collapsed, while an expanded one is
        // set GONE and shows arrow_expanded. The first tap therefore always shows the description.
        bioExpanded = false;
        final View.OnClickListener bioClick = new View.OnClickListener() {
            public void onClick(View v) {
                TextView bioView = rootView.findViewById(R.id.tv_business_description1);
                ImageView toggleArrow = rootView.findViewById(R.id.arrow1);
                if (bioExpanded == false) {
                    bioView.setVisibility(View.VISIBLE);
                    bioExpanded = true;
                    toggleArrow.setImageResource(R.drawable.arrow_collapsed);
                }
                else {
                    bioView.setVisibility(View.GONE);
                    bioExpanded = false;
                    toggleArrow.setImageResource(R.drawable.arrow_expanded);
                }
            }
        };
        RelativeLayout biobutton = rootView.findViewById(R.id.accordion1);
        biobutton.setOnClickListener(bioClick);

        // Same toggle pattern as the description, applied to serviceList and arrow2.
        collectionExpanded = false;
        final View.OnClickListener collectionClick = new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout itemContainer = rootView.findViewById(R.id.serviceList);
                ImageView toggleArrow = rootView.findViewById(R.id.arrow2);
                if (collectionExpanded == false) {
                    itemContainer.setVisibility(View.VISIBLE);
                    collectionExpanded = true;
                    toggleArrow.setImageResource(R.drawable.arrow_collapsed);
                } else {
                    itemContainer.setVisibility(View.GONE);
                    collectionExpanded = false;
                    toggleArrow.setImageResource(R.drawable.arrow_expanded);
                }
            }
        };
        RelativeLayout collectionbutton = rootView.findViewById(R.id.accordion2);
        collectionbutton.setOnClickListener(collectionClick);

        // Same toggle pattern, applied to userList and arrow3. showResult hides the accordion3
        // header itself when there are no users.
        usersExpanded = false;
        final View.OnClickListener usersClick = new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout itemContainer = rootView.findViewById(R.id.userList);
                ImageView toggleArrow = rootView.findViewById(R.id.arrow3);
                if (usersExpanded == false) {
                    itemContainer.setVisibility(View.VISIBLE);
                    usersExpanded = true;
                    toggleArrow.setImageResource(R.drawable.arrow_collapsed);
                } else {
                    itemContainer.setVisibility(View.GONE);
                    usersExpanded = false;
                    toggleArrow.setImageResource(R.drawable.arrow_expanded);
                }
            }
        };
        RelativeLayout usersbutton = rootView.findViewById(R.id.accordion3);
        usersbutton.setOnClickListener(usersClick);

        loadProfile();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * cancel(true) may interrupt the worker thread during the request. onCancelled then clears the
     * reference instead of showResult running.
     */
    @Override protected void onDestroy() {
        if (profileTask != null) {
            profileTask.cancel(true);
        }
        super.onDestroy();
    }
}
