/*
 * Builds the home screen: a status panel for the current task, two service option cards, up to two
 * link cards, and a wrapped grid of person avatars. Most of the data comes from AppState.
 * requestHomeData starts the DonevilleDataFetch service, and refreshDetails re-reads AppState only
 * when a local broadcast with status "home" reaches StatusReceiver. refreshDetails stores task,
 * owner, provider, phone and action values in fields that the click listeners set up in
 * onCreateView read later, so those listeners always act on the last refresh. StatusUpdateTask
 * posts a status change and, on success, asks for fresh home data. onCreateView must run before
 * any other method here, because it assigns the views they all use.
 */
package app.home;

import app.friends.ApiResponse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnedex.kangado.a.ChatActivity;
import com.jalnedex.kangado.a.ChildEntryActivity;
import com.jalnedex.kangado.a.DriversAndSittersActivity;
import com.jalnedex.kangado.a.LearnMoreActivity;
import com.jalnedex.kangado.a.PaidServicesActivity;
import com.jalnedex.kangado.a.PaymentActivity;
import com.jalnedex.kangado.a.ProviderProfileActivity;
import com.jalnedex.kangado.a.R;
import com.jalnedex.kangado.a.RequestActivity;
import com.jalnedex.kangado.a.RequestViewActivity;
import com.jalnedex.kangado.a.TaskMapActivity;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeFragment extends Fragment {
    
    /**
     * Reacts only to broadcasts whose status extra equals "home" exactly (compareTo is
     * case-sensitive). Any other status, or a missing one, is ignored.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String status = extras.getString("com.jalnedex.kangado.a.STATUS");
            if(status != null) {
                if(status.compareTo("home") == 0) {
                    // The refresh is queued on the scroll view's message queue rather than run
                    // inside onReceive. It therefore runs on the UI thread after any work already
                    // queued for that view.
                    scrollView.post(new Runnable() {
                        public void run() {
                            refreshDetails();
                        }
                    });
                }
            }
        }
    }

    /**
     * Raw AsyncTask driven by execute(path[, json]). onPreExecute shows a progress popup,
     * doInBackground posts the request, and onPostExecute passes the ApiResponse on to
     * handleResult. The popup is closed on both completion and cancellation.
     */
    public class StatusUpdateTask extends AsyncTask {
        ApiResponse lastResult;
        PopupWindow progressPopup;
        String message;

        public StatusUpdateTask(String message) {
            this.message = message;
        }
        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                String path = (String) params[0];
                JSONObject postJson = null;
                if (params.length > 1) {
                    if (params[1] != null) {
                        postJson = (JSONObject) params[1];
                    }
                }
                return KangoUtils.postJsonObject(getActivity(), path, postJson);
            } catch (Exception ex) {
                // Any exception becomes a response with code -99 and the exception's message.
                // handleResult then shows that message in an alert instead of treating it as
                // success. The same object is also kept in lastResult.
                return lastResult = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
            }
        }

        /**
         * Runs on the UI thread. Only code 0 counts as success, and only the "updateTaskStatus"
         * type triggers a data reload; other successful types just close the popup. Any non-zero
         * code, including the -99 local error, shows result.message in an alert.
         */
        protected void handleResult(ApiResponse result) {
            // Clearing pendingTask and dismissing the popup come first, so both happen whatever
            // the result code is.
            pendingTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
            if (result.code == 0) {
                if(result.type.compareTo("updateTaskStatus") == 0) {
                    requestHomeData();
                }
            }
            else {
                KangoUtils.showAlertDialog(getActivity(), 0, "Kango", result.message);
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as handleResult, but the result is never inspected, so no reload and no
            // alert happen on cancellation.
            pendingTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleResult((ApiResponse) response);
        }

        @Override
        protected void onPreExecute() {
            // The popup is anchored to the scroll view's root view, so scrollView must already be
            // inflated when the task is executed.
            progressPopup = KangoUtils.showPopup(getActivity(), scrollView.getRootView(), message);
        }
    }
    
    /**
     * Holds the task started by the "THX" action button. It is set back to null when that task
     * finishes or is cancelled.
     */
    private StatusUpdateTask pendingTask = null;
    /**
     * Avatar drawable loaded once in onCreateView. It is the fallback image for service cards and
     * the provider photo.
     */
    private Drawable placeholderDrawable;
    
    private StatusReceiver statusReceiver;
    private ScrollView scrollView;

    private TextView firstOptionLabel, secondOptionLabel;
    private RelativeLayout detailsPanel;
    private LinearLayout childrenContainer;

    /**
     * First character of the "RT" value, or 'X' when that key is absent. 'M' selects the
     * provider-photo layout in refreshDetails and sends chats to providerId instead of ownerId.
     */
    private char requestType;
    /**
     * Home state seen by the last updateLinks run. onCreateView starts it at 'X', so the first run
     * rebuilds the link cards unless the current state is also 'X'.
     */
    private char lastState;
    /**
     * Defaults after a refresh are taskId -1, ownerId 0 and providerId -1. The click handlers act
     * only when the relevant id is greater than 0, so missing keys disable those actions.
     */
    private long taskId, ownerId, providerId;
    private String phoneNumber;
    private String addressText, actionType;
    /**
     * detailsVisible tracks whether the status panel is shown and gates every panel click handler.
     * serviceMode records which label set updateServiceCards applied last. locationTask chooses
     * the map screen over the request view.
     */
    private boolean detailsVisible, serviceMode, locationTask;
    private TextView firstTitleView, secondTitleView;
    private ImageView firstIconView, secondIconView;
    /**
     * Width and height of each avatar in dp, turned into pixels with the display density in
     * populateChildren.
     */
    private final static int AVATAR_SIZE_DP = 58;
    /**
     * Link targets parsed by updateLinks. A null value hides the matching card, "paidride" or
     * "paidcare" open request forms, and anything else is opened as a URL.
     */
    String firstLink, secondLink;

    /**
     * A user role above 0 selects service mode and its labels; any other role selects the arrange
     * labels and swaps the drive icon image. Without force, the method returns at once if the mode
     * already matches the role, so onResume changes the cards only when the role has moved across
     * 0. Avatar images load only when forced, and the sitter panel is shown only when they were
     * loaded.
     */
    private void updateServiceCards(boolean force) {
        RelativeLayout person;
        int userRole = KangoUtils.getUserRole();
        boolean gotImages = false;
        if(userRole > 0) {
            if(!force && serviceMode) {
                return;
            }
            serviceMode = true;
            firstOptionLabel.setText("Book a Driver");
            secondOptionLabel.setText("Book a Sitter");
            // Images load only on a forced call with a non-null URL list. A non-forced mode switch
            // leaves gotImages false and hides the sitter panel.
            if(force && KangoUtils.getUserImageUrls() != null) {
                List<String> images = KangoUtils.getUserImageUrls();
                int imageNdx = 0, imageCount = images.size();
                ProfileImageView imageView;
                String imageUrl;
                // Images fill the slots in a fixed order: sitter 2, then sitters 1 and 3, then
                // drivers 2 and 3. With 1 image only sitter 2 is set. With 3 images the first
                // three slots use indexes 0, 1 and 2. With 5 or more, the drivers get indexes 3
                // and 4. Counts of 2 and 4 leave the last image unused.
                if (imageCount > imageNdx) {
                    imageView = scrollView.findViewById(R.id.sitter_2_image);
                    imageUrl = images.get(imageNdx++);
                    KangoUtils.loadImage(imageView, imageUrl, placeholderDrawable);
                }
                if (imageCount > 2) {
                    imageView = scrollView.findViewById(R.id.sitter_1_image);
                    imageUrl = images.get(imageNdx++);
                    KangoUtils.loadImage(imageView, imageUrl, placeholderDrawable);

                    imageView = scrollView.findViewById(R.id.sitter_3_image);
                    imageUrl = images.get(imageNdx++);
                    KangoUtils.loadImage(imageView, imageUrl, placeholderDrawable);
                }
                if (imageCount > 4) {
                    imageView = scrollView.findViewById(R.id.dirver_2_image);
                    imageUrl = images.get(imageNdx++);
                    KangoUtils.loadImage(imageView, imageUrl, placeholderDrawable);

                    imageView = scrollView.findViewById(R.id.driver_3_image);
                    // This is the last slot, so the index is read without incrementing; for a list
                    // of 5 or more it reads index 4.
                    imageUrl = images.get(imageNdx);
                    KangoUtils.loadImage(imageView, imageUrl, placeholderDrawable);
                }
                // Set even when the list is empty, so an empty non-null list still shows the
                // sitter panel with whatever images its slots already hold.
                gotImages = true;
            }
        }
        else {
            if(!force && !serviceMode) {
                return;
            }
            serviceMode = false;
            ImageView icon;
            icon = scrollView.findViewById(R.id.drive_icon);
            icon.setImageResource(R.drawable.transport_search);
            firstOptionLabel.setText("Arrange School Pools");
            secondOptionLabel.setText("Arrange Playdates");
        }
        person = scrollView.findViewById(R.id.sitter_panel);
        if(!gotImages) {
            person.setVisibility(View.GONE);
        }
        else {
            person.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the requested state differs from detailsVisible, so repeated calls cost
     * nothing. When the panel appears, the view scrolls to the top so the panel is in sight.
     */
    private void setDetailsVisible(boolean showDetails) {
        if(showDetails && !detailsVisible) {
            detailsVisible = true;
            detailsPanel.setVisibility(View.VISIBLE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
        else if(!showDetails && detailsVisible) {
            detailsVisible = false;
            detailsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the status panel from the friend status map. It also sets requestType, taskId,
     * ownerId, providerId, phoneNumber, addressText, actionType and locationTask, which the click
     * handlers in onCreateView read.
     */
    private void refreshDetails() {
        String label, label1, label2, photoUrl, captionText, buttonText;
        String scheduleText1, scheduleText2, scheduleText3;
        boolean hasDetails = false;
        // A null or empty map leaves hasDetails false. The panel is then hidden at the end, and
        // the fields from the previous refresh keep their values; the click handlers ignore them
        // because detailsVisible is false.
        HashMap<String, DonevilleDataFetch.AddressEntry> details = AppState.getHomeAddresses();
        DonevilleDataFetch.AddressEntry addressEntry;
        if(details != null) {
            if(details.size() > 0) {
                hasDetails = true;
                addressEntry = details.get("RT");
                // The "RT" value must be non-empty when present, since charAt(0) on an empty
                // string throws.
                requestType = (addressEntry != null) ? addressEntry.value.charAt(0) : 'X';
                addressEntry = details.get("T1");
                label = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("T2");
                label1 = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("T3");
                label2 = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("SA");
                addressText = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("ST1");
                scheduleText1 = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("ST2");
                scheduleText2 = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("ST3");
                scheduleText3 = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("LT");
                // Tracking is on only when "LT" is exactly "Yes"; any other value, or a missing
                // key, means no tracking.
                boolean isTracking = (addressEntry != null && addressEntry.value != null && addressEntry.value.compareTo("Yes") == 0);
                addressEntry = details.get("PH");
                phoneNumber = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("CA1");
                captionText = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("CA2");
                buttonText = (addressEntry != null) ? addressEntry.value : null;

                addressEntry = details.get("EI");
                // These ids are parsed with Long.parseLong, which throws NumberFormatException on
                // a non-numeric value. Absent keys give taskId -1, ownerId 0 and providerId -1.
                taskId = (addressEntry != null) ? Long.parseLong(addressEntry.value) : -1;
                addressEntry = details.get("OI");
                ownerId = (addressEntry != null) ? Long.parseLong(addressEntry.value) : 0;
                addressEntry = details.get("AI");
                providerId = (addressEntry != null) ? Long.parseLong(addressEntry.value) : -1;
                addressEntry = details.get("AP");
                photoUrl = (addressEntry != null) ? addressEntry.value : null;
                addressEntry = details.get("AA");
                actionType = (addressEntry != null) ? addressEntry.value : null;

                TextView textView;
                textView = detailsPanel.findViewById(R.id.status_caption);
                if(label != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(label);
                }
                else {
                    textView.setVisibility(View.GONE);
                }
                // The date line is the formatted "T2" value followed directly by "T3", with no
                // separator. If "T2" is missing, "T3" is shown unchanged. label is reused for
                // this, and reset at the next step.
                if(label1 != null) {
                    label = KangoUtils.formatTimeOnDate(label1);
                    if(label2 != null) {
                        label2 = label + label2;
                    }
                    else {
                        label2 = label;
                    }
                }
                textView = detailsPanel.findViewById(R.id.status_date);
                textView.setText(label2);

                label = null;
                // The fare caption joins up to three parts with no separators: "ST1", then "SA" if
                // present (otherwise the formatted "ST2"), then "ST3". For example, ST1 "A", no
                // SA, ST2 x and ST3 "B" give "A" + formatTimeOnDate(x) + "B". If all four are
                // absent the label stays null.
                if(scheduleText1 != null) {
                    label = scheduleText1;
                }
                if(addressText != null) {
                    if(label == null)
                        label = addressText;
                    else
                        label += addressText;
                }
                else if(scheduleText2 != null) {
                    if(label == null)
                        label = KangoUtils.formatTimeOnDate(scheduleText2);
                    else
                        label += KangoUtils.formatTimeOnDate(scheduleText2);
                }
                if(scheduleText3 != null) {
                    if(label != null) {
                        label += scheduleText3;
                    }
                    else {
                        label = scheduleText3;
                    }
                }
                textView = detailsPanel.findViewById(R.id.fare_caption);
                textView.setText(label);

                // An address shows in colour 'T' and otherwise in colour 'G'. The fare caption's
                // click handler opens maps only when addressText is longer than 4 characters.
                if(addressText != null) {
                    textView.setTextColor(KangoUtils.getColorForCode('T'));
                }
                else {
                    textView.setTextColor(KangoUtils.getColorForCode('G'));
                }

                // 'M' requests show the provider photo. Every other type shows the people list
                // instead. Only the tracking branch below sets locationTask again.
                locationTask = false;
                if(requestType == 'M') {
                    ImageView photoView = detailsPanel.findViewById(R.id.driver_photo);
                    photoView.setVisibility(View.VISIBLE);
                    childrenContainer.setVisibility(View.GONE);
                    if(photoUrl != null) {
                        KangoUtils.loadImage(photoView, photoUrl, placeholderDrawable);
                    }
                    else {
                        photoView.setImageDrawable(placeholderDrawable);
                    }
                    
                    // When "AA" is present, the description panel gives way to the action button
                    // labelled with "CA2", with "CA1" shown above it if present. Without "AA", the
                    // Details or Location row appears with chat and call shortcuts.
                    if(actionType != null) {
                        RelativeLayout actionPanel;
                        actionPanel = detailsPanel.findViewById(R.id.description_panel);
                        actionPanel.setVisibility(View.GONE);
                        textView = detailsPanel.findViewById(R.id.status_description);
                        if(captionText != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(captionText);
                        }
                        else {
                            textView.setVisibility(View.GONE);
                        }
                        Button button = detailsPanel.findViewById(R.id.action_button);
                        button.setVisibility(View.VISIBLE);
                        button.setText(buttonText);
                    }
                    else {
                        RelativeLayout actionPanel;
                        actionPanel = detailsPanel.findViewById(R.id.description_panel);
                        actionPanel.setVisibility(View.VISIBLE);
                        textView = detailsPanel.findViewById(R.id.status_description);
                        textView.setVisibility(View.GONE);
                        Button button = detailsPanel.findViewById(R.id.action_button);
                        button.setVisibility(View.GONE);

                        locationTask = false;
                        // Only a tracking 'M' request switches the row to the location icon and
                        // label. This also makes a panel click open the task map.
                        if (isTracking) {
                            ImageView icon = detailsPanel.findViewById(R.id.details_icon);
                            icon.setImageResource(R.drawable.location_pointer);
                            textView = detailsPanel.findViewById(R.id.action_text);
                            textView.setText("Location");
                            locationTask = true;
                        } else {
                            ImageView icon = detailsPanel.findViewById(R.id.details_icon);
                            icon.setImageResource(R.drawable.status_bg);
                            textView = detailsPanel.findViewById(R.id.action_text);
                            textView.setText("Details");
                        }
                        RelativeLayout actionButton;
                        actionButton = detailsPanel.findViewById(R.id.chat_panel);
                        long currentUserId = KangoUtils.getUserId();
                        // The chat shortcut is hidden when the signed-in user is the provider,
                        // which leaves no one else in that conversation.
                        if (currentUserId != providerId) {
                            actionButton.setVisibility(View.VISIBLE);
                        } else {
                            actionButton.setVisibility(View.GONE);
                        }
                        actionButton = detailsPanel.findViewById(R.id.call_panel);
                        // The call shortcut appears only when a phone number came with the data,
                        // matching the call handler's own null check.
                        if (phoneNumber != null) {
                            actionButton.setVisibility(View.VISIBLE);
                        } else {
                            actionButton.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    ImageView photoView = detailsPanel.findViewById(R.id.driver_photo);
                    photoView.setVisibility(View.GONE);
                    // Non-'M' requests rebuild the avatar rows from AppState's people list each
                    // time the details refresh.
                    populateChildren();
                    if(actionType != null) {
                        RelativeLayout actionPanel;
                        actionPanel = detailsPanel.findViewById(R.id.description_panel);
                        actionPanel.setVisibility(View.GONE);
                        textView = detailsPanel.findViewById(R.id.status_description);
                        if(captionText != null) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(captionText);
                        }
                        else {
                            textView.setVisibility(View.GONE);
                        }

                        Button button = detailsPanel.findViewById(R.id.action_button);
                        button.setVisibility(View.VISIBLE);
                        button.setText(buttonText);
                    }
                    else {
                        // In this branch the chat and call panels are not touched, so they keep
                        // whatever visibility the last 'M' refresh or the layout gave them.
                        RelativeLayout actionPanel;
                        actionPanel = detailsPanel.findViewById(R.id.description_panel);
                        actionPanel.setVisibility(View.VISIBLE);
                        Button button = detailsPanel.findViewById(R.id.action_button);
                        button.setVisibility(View.GONE);

                        locationTask = false;
                        ImageView icon = detailsPanel.findViewById(R.id.details_icon);
                        icon.setImageResource(R.drawable.status_bg);
                        TextView labelText = detailsPanel.findViewById(R.id.action_text);
                        labelText.setText("Details");
                        photoView = detailsPanel.findViewById(R.id.address_icon);
                        TextView labelView = detailsPanel.findViewById(R.id.address_text);
                        // The address row shows only when a provider is set (id above 0) and that
                        // provider is not the owner.
                        if(providerId > 0 && providerId != ownerId) {
                            photoView.setVisibility(View.VISIBLE);
                            labelView.setVisibility(View.VISIBLE);
                        }
                        else {
                            photoView.setVisibility(View.GONE);
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // Called on every refresh, so an empty or missing map hides a panel that was showing.
        setDetailsVisible(hasDetails);
    }
    
    /**
     * Only starts the fetch service for "home" and returns. The panel changes later, when the
     * receiver gets the "home" status. getActivity must be non-null at this point.
     */
    private void requestHomeData() {
        Intent intent = new Intent(getContext(), DonevilleDataFetch.class);
        intent.setData(Uri.parse("home"));
        getActivity().startService(intent);
    }

    /**
     * Does nothing unless AppState's home state differs from lastState, so the link string is not
     * re-parsed on every resume. State '\0' hides both link cards; any other state parses the
     * semicolon-separated link string into the two cards.
     */
    private void updateLinks() {
        String links, subLinks[];
        char userState = AppState.getHomeState();
        if(lastState != userState) {
            lastState = userState;
            if (userState != '\0') {
                links = AppState.getHomeLinks();
                subLinks = null;
                // Strings of 4 characters or fewer are not split. subLinks then stays null, and
                // firstLink and secondLink keep their earlier values.
                if (links != null && links.length() > 4) {
                    subLinks = links.split(";");
                }
                if (subLinks != null) {// fields 1-3 and 4-6: title;icon;link of each card
                    // Field 0 is never read. For "h;Rides;<icon url>;paidride;Care;<icon
                    // url>;paidcare" (7 fields), card 1 gets "Rides" and "paidride", and card 2
                    // gets "Care" and "paidcare". With only 4 to 6 fields, secondLink becomes null
                    // and the second card is hidden.
                    if (subLinks.length > 3) {
                        firstTitleView.setText(subLinks[1]);
                        // An icon field of 8 characters or fewer is treated as absent, and the
                        // card keeps its current image.
                        if (subLinks[2].length() > 8) {
                            KangoUtils.loadImage(firstIconView, subLinks[2], null);
                        }
                        firstLink = subLinks[3];
                    }
                    else {
                        firstLink = null;
                    }
                    if (subLinks.length > 6) {
                        secondTitleView.setText(subLinks[4]);
                        if (subLinks[5].length() > 8) {
                            KangoUtils.loadImage(secondIconView, subLinks[5], null);
                        }
                        secondLink = subLinks[6];
                    }
                    else {
                        secondLink = null;
                    }
                }
                // Cards without a link are hidden here, and cards with one are shown again.
                scrollView.findViewById(R.id.button_panel_1).setVisibility(firstLink == null ? View.GONE : View.VISIBLE);
                scrollView.findViewById(R.id.button_panel_2).setVisibility(secondLink == null ? View.GONE : View.VISIBLE);
                ImageView icon = scrollView.findViewById(R.id.drive_icon);
                View sep1 = scrollView.findViewById(R.id.card1_separator);
                View sep2 = scrollView.findViewById(R.id.card2_separator);
                // Characters are compared by code value, so '5' to '9', and also letters such as
                // 'A', show the drive icon and second option label and hide the separators. Lower
                // states like '1' do the reverse.
                if (userState >= '5') {
                    icon.setVisibility(View.VISIBLE);
                    secondOptionLabel.setVisibility(View.VISIBLE);
                    sep1.setVisibility(View.GONE);
                    sep2.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.GONE);
                    secondOptionLabel.setVisibility(View.GONE);
                    sep1.setVisibility(View.VISIBLE);
                    sep2.setVisibility(View.VISIBLE);
                }
            }
            else {
                // State '\0' clears both links and hides both cards, the drive icon and the second
                // option label.
                firstLink = null;
                secondLink = null;
                scrollView.findViewById(R.id.button_panel_1).setVisibility(View.GONE);
                scrollView.findViewById(R.id.button_panel_2).setVisibility(View.GONE);
                ImageView icon = scrollView.findViewById(R.id.drive_icon);
                icon.setVisibility(View.GONE);
                secondOptionLabel.setVisibility(View.GONE);
                View sep1 = scrollView.findViewById(R.id.card1_separator);
                View sep2 = scrollView.findViewById(R.id.card2_separator);
                sep1.setVisibility(View.VISIBLE);
                sep2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the avatar grid from scratch. An empty or null people list hides the container.
     * Otherwise each person becomes a vertical block with an avatar and a name, and blocks go into
     * horizontal rows that wrap by a running pixel width.
     */
    private void populateChildren() {
        LinearLayout layout;
        // The display width in pixels is the row budget for the wrapping below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Views are cleared first, so repeated refreshes never duplicate avatars.
        childrenContainer.removeAllViews();
        List<DonevilleDataFetch.PersonEntry> friendList = AppState.getHomePeople();
        if(friendList == null || friendList.size() <= 0) {
            childrenContainer.setVisibility(View.GONE);
            return;
        }
        childrenContainer.setVisibility(View.VISIBLE);

        int screenWidth = size.x;
        int titleSize = 14;
        int required;
        int color = KangoUtils.getColorForCode('T');
        final int canvasSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AVATAR_SIZE_DP, getResources().getDisplayMetrics());
        layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // 14sp is converted to pixels with the system display metrics. The name label's height is
        // that value plus 4 pixels.
        titleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleSize, Resources.getSystem().getDisplayMetrics());
        LinearLayout.LayoutParams blockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so each block has 14 px on each side. This is where the 28
        // added to each block's width below comes from.
        blockParams.setMargins(14, 12, 14, 12);

        required = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(canvasSize, canvasSize);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(canvasSize, titleSize + 4);
        params1.setMargins(0, 4, 0, 0);
        ProfileImageView canvas;
        TextView textView1;
        // avatars are laid out in rows, starting a new row when the screen width is used up
        for(final DonevilleDataFetch.PersonEntry entry : friendList) {
            LinearLayout layout1 = new LinearLayout(getContext());
            layout1.setLayoutParams(blockParams);
            layout1.setOrientation(LinearLayout.VERTICAL);
            canvas = new ProfileImageView(getContext());
            canvas.setCanvasSize(canvasSize);
            // The entry is stored as the view's tag so the click listener reads it from the
            // clicked view. The listener then sends the ownerId field as it stands at click time.
            canvas.setTag(entry);
            String url = entry.detail;
            Drawable avatar = AppState.getDefaultAvatar();
            if(url != null) {
                KangoUtils.loadImage(canvas, url, avatar);
            }
            else {
                canvas.setImageDrawable(avatar);
            }
            canvas.setLayoutParams(params);
            canvas.setBorderWidth(2);
            canvas.setBorderColor(color);
            layout1.addView(canvas);

            textView1 = new TextView(getContext());
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView1.setTypeface(KangoUtils.getRegularTypeface());
            textView1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            textView1.setTextColor(color);
            textView1.setLayoutParams(params1);
            textView1.setText(entry.name);
            layout1.addView(textView1);

            // Each block adds canvasSize + 28 pixels. At density 2, 58 dp is 116 px, so a block is
            // 144 px. On a 720 px screen, blocks 1 to 4 total 576; block 5 reaches 720, which is
            // not below 720, so it starts a new row. That gives 4 blocks per row.
            required += canvasSize+28;
            canvas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if(obj != null) {
                        DonevilleDataFetch.PersonEntry entry = (DonevilleDataFetch.PersonEntry) obj;
                        Intent intent = new Intent(getContext(), ChildEntryActivity.class);
                        intent.putExtra("addChild", false);
                        intent.putExtra("userId", ownerId);
                        intent.putExtra("childId", entry.id);
                        intent.putExtra("readOnly", true);

                        // The child screen opens read-only for the tapped entry's id, with request
                        // code 900.
                        startActivityForResult(intent, 900);
                    }
                }
            });
            if(required<screenWidth) {
                layout.addView(layout1);
            }
            else {
                // The full row is added, and the block that did not fit becomes the first item of
                // a fresh row. This is why required restarts at one block's width.
                childrenContainer.addView(layout);
                required = canvasSize + 28;
                layout = new LinearLayout(getContext());
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(layout1);
            }
        }
        childrenContainer.setVisibility(View.VISIBLE);
        // Rows are added inside the loop only when a wrap happens, so the last row, or the only
        // row, must be added here.
        childrenContainer.addView(layout);
    }

    /**
     * Roles 1, 2 and 3 go to the paid services chooser with a boolean for care or ride. Every
     * other role goes straight to the request form with type "C" or "R" and post_to_paid set. All
     * paths use request code 1.
     */
    private void openRequestForm(boolean childcare) {
        int userRole = KangoUtils.getUserRole();
        if(userRole == 1 || userRole == 2 || userRole == 3) {
            Intent intent = new Intent(getActivity(), PaidServicesActivity.class);
            intent.putExtra("childcare_or_ride", childcare);
            startActivityForResult(intent, 1);
        }
        else {
            if (childcare) {
                Intent intent = new Intent(getActivity(), RequestActivity.class);
                intent.putExtra("type", "C");
                intent.putExtra("post_to_paid", true);
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(getActivity(), RequestActivity.class);
                intent.putExtra("type", "R");
                intent.putExtra("post_to_paid", true);
                startActivityForResult(intent, 1);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout;

        // The layout's root must be a ScrollView, as this cast requires. Every later findViewById
        // in this class searches from this view.
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_home, container, false);
        firstOptionLabel = scrollView.findViewById(R.id.ride_ads_label);
        secondOptionLabel = scrollView.findViewById(R.id.drive_label);
        detailsPanel = scrollView.findViewById(R.id.status_panel);

        Resources resources = getResources();
        placeholderDrawable = ResourcesCompat.getDrawable(resources, R.drawable.avatar_male_12, null);

        statusReceiver = new StatusReceiver();
        // State is reset because a recreated view starts with fresh widgets. lastState 'X' makes
        // the next updateLinks rebuild the link cards.
        detailsVisible = false;
        serviceMode = false;
        ownerId = 0;
        lastState = 'X';
        firstLink = null;
        secondLink = null;

        // Forced because serviceMode was just reset to false. Without force, a role of 0 or below
        // would return early and the labels would never be set.
        updateServiceCards(true);
        
        ImageView icon = scrollView.findViewById(R.id.ride_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In service mode the ride icon opens the paid ride flow. Otherwise it opens the
                // plain ride request form without post_to_paid.
                if (serviceMode) {
                    openRequestForm(false);
                }
                else  {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "R");
                    startActivityForResult(intent, 1);
                }
            }
        });

        icon = scrollView.findViewById(R.id.drive_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serviceMode) {
                    openRequestForm(true);
                }
                else  {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "C");
                    startActivityForResult(intent, 1);
                }
            }
        });

        icon = scrollView.findViewById(R.id.driver_photo);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the provider's profile only while the panel is showing and a provider id
                // above 0 came with the data.
                if (detailsVisible && providerId > 0) {
                    Intent intent = new Intent(getActivity(), ProviderProfileActivity.class);
                    intent.putExtra("user_id", providerId);
                    startActivityForResult(intent, 101);
                }
            }
        });
        
        firstTitleView = scrollView.findViewById(R.id.link_title_1);
        secondTitleView = scrollView.findViewById(R.id.link_title_2);
        firstIconView = scrollView.findViewById(R.id.link_icon_1);
        firstIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String externalUrl;
                // "paidride" and "paidcare" are matched ignoring case and open request forms with
                // fixed subtypes. Any other value is treated as a URL.
                if (firstLink != null && firstLink.compareToIgnoreCase("paidride") == 0) {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "R");
                    intent.putExtra("post_to_paid", true);
                    intent.putExtra("subtype", "delivery");
                    intent.putExtra("form_title", firstTitleView.getText());
                    startActivityForResult(intent, 1);
                }
                else if (firstLink != null && firstLink.compareToIgnoreCase("paidcare") == 0) {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "C");
                    intent.putExtra("post_to_paid", true);
                    intent.putExtra("subtype", "virtual");
                    intent.putExtra("form_title", firstTitleView.getText());

                    startActivityForResult(intent, 1);
                }
                else {
                    // The session id is appended as an "argS" query parameter before the page
                    // opens in SettingSubViewActivity with the card's title.
                    externalUrl = firstLink + "?argS=" + KangoUtils.getSessionId();
                    Intent intent = new Intent(getActivity(), SettingSubViewActivity.class);
                    intent.putExtra("form_url", externalUrl);
                    intent.putExtra("form_title", firstTitleView.getText());

                    startActivityForResult(intent, 1);
                }
            }
        });
        
        secondIconView = scrollView.findViewById(R.id.link_icon_2);
        secondIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String externalUrl;
                // Same dispatch as the first card, but driven by secondLink and the second title.
                if (secondLink != null && secondLink.compareToIgnoreCase("paidride") == 0) {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "R");
                    intent.putExtra("post_to_paid", true);
                    intent.putExtra("subtype", "delivery");
                    intent.putExtra("form_title", secondTitleView.getText());

                    startActivityForResult(intent, 1);
                }
                else if (secondLink != null && secondLink.compareToIgnoreCase("paidcare") == 0) {
                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    intent.putExtra("type", "C");
                    intent.putExtra("post_to_paid", true);
                    intent.putExtra("subtype", "virtual");
                    intent.putExtra("form_title", secondTitleView.getText());

                    startActivityForResult(intent, 1);
                }
                else {
                    externalUrl = secondLink + "?argS=" + KangoUtils.getSessionId();
                    Intent intent = new Intent(getActivity(), SettingSubViewActivity.class);
                    intent.putExtra("form_url", externalUrl);
                    intent.putExtra("form_title", secondTitleView.getText());

                    startActivityForResult(intent, 1);
                }
            }
        });
        
        // Assigned here, before refreshDetails or populateChildren can use it; those run only
        // after a broadcast.
        childrenContainer = scrollView.findViewById(R.id.person_container);
        
        layout = scrollView.findViewById(R.id.status_panel_parent);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click needs a visible panel and a task id above 0. Tracking tasks open the map
                // with plain startActivity, and all others open the request view for a result.
                if (detailsVisible && taskId > 0) {
                    if(locationTask) {
                        Intent intent = new Intent(getActivity(), TaskMapActivity.class);
                        intent.putExtra("task_id", taskId);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), RequestViewActivity.class);
                        intent.putExtra("task_id", taskId);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        
        layout = scrollView.findViewById(R.id.chat_panel);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailsVisible && providerId > 0) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // For 'M' requests the chat goes to the provider. Otherwise it goes to the
                    // request owner in ownerId.
                    if(requestType == 'M') {
                        intent.putExtra("chat_with", Long.toString(providerId));
                    }
                    else {
                        intent.putExtra("chat_with", Long.toString(ownerId));
                    }
                    intent.putExtra("chat_type", "P");
                    startActivity(intent);
                }
            }
        });
        
        layout = scrollView.findViewById(R.id.call_panel);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialer with the number filled in via a tel: URI. ACTION_DIAL does not
                // place the call by itself.
                if (detailsVisible && phoneNumber != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                    startActivity(intent);
                }
            }
        });
        
        Button button = detailsPanel.findViewById(R.id.action_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "PAY" opens payment for the task, using the button's current text as the title.
                // "THX" posts updateTaskStatus/<user id>/<task id>/T, and a successful reply
                // triggers a reload. Any other action value does nothing.
                if (detailsVisible && taskId > 0) {
                    if(actionType != null) {
                        if(actionType.compareTo("PAY") == 0) {
                            Button btn_src = (Button) v;
                            Intent intent = new Intent(getActivity(), PaymentActivity.class);
                            intent.putExtra("task_id", taskId);
                            intent.putExtra("pay_title", btn_src.getText());
                            startActivity(intent);
                        }
                        else if(actionType.compareTo("THX") == 0) {
                            String url = "updateTaskStatus/" +
                                    KangoUtils.getUserId() + "/" + taskId + "/T";
                            pendingTask = new StatusUpdateTask("Updating...");
                            pendingTask.execute(url);
                        }
                    }
                }
            }
        });

        layout = scrollView.findViewById(R.id.sitter_panel);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DriversAndSittersActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        TextView textView = scrollView.findViewById(R.id.learn_more);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        textView = scrollView.findViewById(R.id.fare_caption);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addressText != null) {
                    if (addressText.length() > 4) {
                        // The encoded address goes into a geo: query URI for any app that handles
                        // ACTION_VIEW. Addresses of 4 characters or fewer are ignored.
                        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(addressText));
                        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(maps);
                    }
                }
            }
        });

        return scrollView;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume, so broadcasts that arrive while
        // paused do not refresh hidden views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The receiver is registered before requestHomeData, so a "home" broadcast sent after the
        // fetch can be received.
        IntentFilter filter = new IntentFilter("com.jalnedex.kangado.a.BROADCAST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);
        
        requestHomeData();
        // Not forced, so the cards change only if the user role moved across 0 since the last
        // call. updateLinks likewise acts only on a changed home state.
        updateServiceCards(false);
        updateLinks();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView is null before onCreateView, so the data request is skipped until the view
        // exists. The analytics event is logged every time the fragment becomes visible.
        if(isVisibleToUser) {
            if(getView() != null) {
                requestHomeData();
            }
            KangoUtils.logAnalyticsEvent(getContext(), "Home_screen");
        }
    }
}
