/*
 * Shows the signed-in user's profile and lets them change its photo. Each onResume runs
 * ProfileDataTask, whose result fills the name, location, avatar and a wrapping grid of children
 * ending in an add tile, and shows or hides the friend, group, payment, account and supervisor
 * rows. The avatar menu leads to the camera, the gallery or a delete request. Camera and gallery
 * results come back through onActivityResult into ImageUploadTask, and a successful upload or
 * delete reloads the profile. imageUri carries the camera's output location from openCamera to
 * onActivityResult and across recreation through the saved state.
 */
package app.home;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.friends.ApiResponse;
import app.friends.FriendsDialog;

import com.jalnedex.kangado.a.ChildEntryActivity;
import com.jalnedex.kangado.a.NearbyGroupActivity;
import com.jalnedex.kangado.a.PaymentActivity;
import com.jalnedex.kangado.a.PaymentListActivity;
import com.jalnedex.kangado.a.R;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.AppState;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {


    private View rootView;
    /**
     * Set in onCreateView to the signed-in user's id and used as the profile owner in the request
     * path.
     */
    private long userId;
    /**
     * Holds the running profile request; it is cleared when the request finishes or is cancelled.
     */
    private ProfileDataTask profileDataTask = null;
    private ImageUploadTask imageUploadTask  = null;
    /**
     * Target of the current camera capture: openCamera sets it, onActivityResult uploads from it
     * for request 99 and clears it after any successful result, and it is kept in the saved state.
     */
    private Uri imageUri;

    /**
     * Set only when the response has param13, param9 and param10, and null otherwise, which makes
     * the account row's tap do nothing. supervisorsUrl follows the same rule and also needs
     * param11 and param12.
     */
    private String accountInfoUrl;
    private String supervisorsUrl;

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the fragment is created; the callback hands the grant result on through
     * handlePermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> handlePermissionResult(this, isGranted));



    /**
     * Builds the relative path from the signed-in user and the profile owner and starts a new
     * task; the response reaches handleProfileResult on the main thread.
     */
    private void loadProfile() {
        String url = "UserProfileData/get/"+ KangoUtils.getUserId() + "/" + userId;
        profileDataTask = new ProfileDataTask();
        profileDataTask.execute(url);
    }

    /**
     * Forwards a permission result to the fragment; a denial reaches onPermissionResult as false
     * and nothing opens.
     */
    public static void handlePermissionResult(ProfileFragment fragment, Boolean result) {
        fragment.onPermissionResult(result);
    }



    /**
     * One tile of the children grid; an item with childId 0 and no name is the trailing add tile.
     */
    public static class ChildItem {

        public long childId;
        public String childName;
        public String photoUrl;

    }

    /**
     * Runs one profile request off the main thread; both the initial load and the delete-photo
     * request use it, told apart by the response type.
     */
    public class ProfileDataTask extends AsyncTask<Object, Object, ApiResponse> {

        ApiResponse result;

        /**
         * Posts to the path in params[0] with an optional JSONObject body in params[1]; with only
         * a path, or a null second argument, the body is null. Any exception becomes a response
         * with code -99 and the exception text as its message, so the failure shows up as an
         * alert.
         */
        protected ApiResponse doInBackground(Object... params) {

            try {

                String url = (String) params[0];
                JSONObject jsonObject = null;
                if (params.length > 1) {
                    Object obj = params[1];
                    if (obj != null)
                        jsonObject = ((JSONObject) obj);
                }
                return KangoUtils.postJsonObject(getActivity(), url, jsonObject);

            } catch (Exception ex) {
                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }


        /**
         * Dispatches on result.type: a profile fetch rebuilds the screen, a delete clears the
         * stored image and reloads, and any other successful type just reloads. A non-zero code
         * shows result.message, and a missing key or other exception while filling the views shows
         * its text in an alert.
         */
        protected void handleProfileResult(ApiResponse result) {

            profileDataTask = null;
            if (result.code == 0) {
                try {
                    if (result.type.compareTo("UserProfileData/get") == 0) {

                        String displayName = result.data.getString("param1");
                        // The short name is the first word plus the initial of the second; an
                        // empty second part, as split produces from a double space, falls back to
                        // the third. "Ana Maria Lopez" becomes "Ana M.", "Ana  Lopez" splits to
                        // ["Ana", "", "Lopez"] and becomes "Ana L.", and a single word is shown
                        // unchanged.
                        String[] nameParts = displayName.split(" ");
                        if (nameParts.length > 1) {
                            String lastName = nameParts[1];
                            if (lastName == null || lastName.length() < 1) {
                                lastName = null;
                                if (nameParts.length > 2)
                                    lastName = nameParts[2];
                            }
                            if (lastName != null && lastName.length() > 0) {
                                ((TextView) rootView.findViewById(R.id.phi_profileTextView_name)).setText(nameParts[0] + " " + lastName.toUpperCase().charAt(0) + ".");
                            } else {
                                ((TextView) rootView.findViewById(R.id.phi_profileTextView_name)).setText(displayName);
                            }

                        } else {
                            ((TextView) rootView.findViewById(R.id.phi_profileTextView_name)).setText(displayName);

                        }
                        ((TextView) rootView.findViewById(R.id.phi_profileTextView_fullName)).setText(displayName);
                        // param4 and param5 are joined with a comma when both exist, either one
                        // alone is used as it is, and if neither is present the field is left
                        // empty.
                        String location = "";
                        if (result.data.has("param4"))
                            location = result.data.has("param5") ? result.data.getString("param4") + ", " + result.data.getString("param5") : result.data.getString("param4");
                        else if (result.data.has("param5"))
                            location = result.data.getString("param5");
                        ((TextView) rootView.findViewById(R.id.phi_profileTextView_location)).setText(location);
                        String imageUrl = null;
                        if (result.data.has("param2"))
                            imageUrl = result.data.getString("param2");
                        ImageView imageView = rootView.findViewById(R.id.pai_profileImageView_imageView);
                        // Without param2 the placeholder avatar is set directly instead of being
                        // loaded.
                        if (imageUrl != null)
                            KangoUtils.loadImage(imageView, imageUrl, AppState.getPlaceholderAvatar());
                        else
                            imageView.setImageDrawable(AppState.getPlaceholderAvatar());


                        JSONArray children = null;

                        if (result.data.has("collection2")) {
                            children = result.data.getJSONArray("collection2");
                        }

                        LinearLayout childList = rootView.findViewById(R.id.phi_profileLinearLayout_childList);
                        // Cleared first because the profile reloads on every resume and after each
                        // upload or delete, and the tiles would otherwise pile up.
                        childList.removeAllViews();
                        List<ChildItem> childItems = new ArrayList<ChildItem>();

                        if (children != null && children.length() > 0) {
                            int n, j;
                            n = children.length();
                            for (j = 0; j < n; j++) {
                                // Each entry gives the id in listCode and the name in listDesc;
                                // listValue4, when present, is the photo URL, and otherwise
                                // photoUrl stays null.
                                JSONObject childObj = (JSONObject) children.get(j);
                                ChildItem childItem = new ChildItem();

                                childItem.childId = childObj.getLong("listCode");
                                childItem.childName = childObj.getString("listDesc");
                                if (childObj.has("listValue4"))
                                    childItem.photoUrl = childObj.getString("listValue4");
                                childItems.add(childItem);
                            }
                        }
                        // The add tile is appended after the real children, so the grid always
                        // ends with it, even when collection2 is absent or empty.
                        ChildItem addChild = new ChildItem();
                        addChild.childId = 0;
                        addChild.childName = null;
                        childItems.add(addChild);
                        showChildren(childList, childItems);



                        // hide friend settings and group requests when the user has a role
                        if (KangoUtils.getUserRole()>0) {

                            rootView.findViewById(R.id.phi_profileRelativeLayout_friendsSettings).setVisibility(View.GONE);
                            rootView.findViewById(R.id.phi_profileRelativeLayout_groupRequests).setVisibility(View.GONE);

                        }
                        else {
                            ((TextView) rootView.findViewById(R.id.phi_profileTextView_numFriends)).setText("(" + result.data.getString("param7") + ")");
                            TextView numRequests = rootView.findViewById(R.id.phi_profileTextView_numRequests);
                            if (result.data.has("param8"))
                                numRequests.setText("(" + result.data.getString("param8") + ")");
                            else
                                numRequests.setText("(0)");
                        }

                        // param13 decides the payment and transaction rows. The account row also
                        // needs param9 and param10, and the supervisors row is nested inside that
                        // check, so it never shows without the account row.
                        if (result.data.has("param13")) {
                            rootView.findViewById(R.id.phi_profileRelativeLayout_paymentMethods).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.phi_profileRelativeLayout_transactionLog).setVisibility(View.VISIBLE);

                            if (result.data.has("param9") && result.data.has("param10")) {
                                rootView.findViewById(R.id.phi_profileRelativeLayout_accountInfo).setVisibility(View.VISIBLE);
                                ((TextView) rootView.findViewById(R.id.phi_profileTextView_accountInfo)).setText(result.data.getString("param9"));
                                accountInfoUrl = result.data.getString("param10");

                                if (result.data.has("param11") && result.data.has("param12")) {
                                    rootView.findViewById(R.id.phi_profileRelativeLayout_supervisors).setVisibility(View.VISIBLE);
                                    ((TextView) rootView.findViewById(R.id.phi_profileTextView_supervisors)).setText(result.data.getString("param11"));
                                    supervisorsUrl = result.data.getString("param12");
                                } else {
                                    supervisorsUrl = null;
                                    rootView.findViewById(R.id.phi_profileRelativeLayout_supervisors).setVisibility(View.GONE);
                                }
                            } else {
                                accountInfoUrl = null;
                                rootView.findViewById(R.id.phi_profileRelativeLayout_accountInfo).setVisibility(View.GONE);
                                supervisorsUrl = null;
                                rootView.findViewById(R.id.phi_profileRelativeLayout_supervisors).setVisibility(View.GONE);
                            }
                        }
                        else {
                            rootView.findViewById(R.id.phi_profileRelativeLayout_paymentMethods).setVisibility(View.GONE);
                            rootView.findViewById(R.id.phi_profileRelativeLayout_transactionLog).setVisibility(View.GONE);
                            accountInfoUrl = null;
                            rootView.findViewById(R.id.phi_profileRelativeLayout_accountInfo).setVisibility(View.GONE);
                            supervisorsUrl = null;
                            rootView.findViewById(R.id.phi_profileRelativeLayout_supervisors).setVisibility(View.GONE);
                        }

                    } else if (result.type.compareTo("UserProfileData/deleteProfileImage") == 0) {

                        KangoUtils.saveProfileImage(getActivity(), null);

                        loadProfile();

                    }
                    else {
                        loadProfile();
                    }

                } catch (Exception ex) {
                    KangoUtils.showAlertDialog(getActivity(), 0, "Kango", ex.getLocalizedMessage());
                }

            } else {
                KangoUtils.showAlertDialog(getActivity(), 0, "Kango", result.message);
            }


        }

        @Override
        protected void onCancelled() {
            profileDataTask = null;
        }

        @Override
        protected void onPostExecute(final ApiResponse result) {
            handleProfileResult(result);
        }

    }

    /**
     * Lays the tiles out in horizontal rows. It adds each tile's width plus its 14-pixel margins
     * on both sides to a running total and starts a new row once that total reaches the screen
     * width. At density 3 on a 1080-pixel screen each tile counts 240 + 28 = 268, so four fit
     * (1072), and the fifth pushes the total to 1340 and opens a new row whose total restarts at
     * 268.
     */
    private void showChildren(LinearLayout layout, List<ChildItem> children) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        ViewGroup.MarginLayoutParams itemParams;
        LinearLayout row;

        // 80dp converted to pixels is both the image size and the label width; setMargins and the
        // label height extra below are raw pixels, not dp.
        int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        int totalWidth = 0;


        int labelColour = KangoUtils.getColorForCode('T');

        row = new LinearLayout(getActivity());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);


        int lineSpacingExtra = 14;

        // The label height is the 14sp text size in pixels, taken from the system display metrics,
        // plus 14 extra pixels.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, Resources.getSystem().getDisplayMetrics());

        // This one params object is shared by every tile container.
        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(14, 12, 14, 12);



        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        ViewGroup.MarginLayoutParams labelLayoutParams = new LinearLayout.LayoutParams(itemWidth, textSize + lineSpacingExtra);
        labelLayoutParams.setMargins(0, 4, 0, 0);


        if (children != null && children.size() > 0) {

            for (ChildItem child : children) {

                LinearLayout childContainer = new LinearLayout(getActivity());

                childContainer.setLayoutParams(itemParams);
                childContainer.setOrientation(LinearLayout.VERTICAL);


                ProfileImageView imageView = new ProfileImageView(getActivity());
                imageView.setCanvasSize(itemWidth);
                imageView.setTag(child);
                // With no photo URL, a real child shows the default avatar and the add tile
                // (childId 0) shows the add icon.
                if (child.photoUrl == null) {
                    if (child.childId > 0) {

                        imageView.setImageDrawable(AppState.getDefaultAvatar());
                    } else {

                        imageView.setImageResource(R.drawable.ic_add_friend);
                    }
                } else {
                    KangoUtils.loadImage(imageView, child.photoUrl, AppState.getDefaultAvatar());
                }
                imageView.setLayoutParams(imageLayoutParams);
                imageView.setBorderWidth(2);
                imageView.setBorderColor(labelColour);
                childContainer.addView(imageView);

                // Only real children get a name label; the add tile shows just its image.
                if (child.childId > 0) {
                    TextView textView = new TextView(getActivity());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setTypeface(KangoUtils.getRegularTypeface());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(labelColour);

                    textView.setLayoutParams(labelLayoutParams);
                    textView.setText(child.childName);
                    childContainer.addView(textView);
                }



                totalWidth += itemWidth + (14*2);

                // The ChildItem travels in the view tag. A non-zero id opens the child for editing
                // and zero opens an empty add form; both use request 300, so onActivityResult
                // refreshes the children on return.
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Object object = v.getTag();
                        if (object != null) {
                            ChildItem child = (ChildItem) object;

                            if (child.childId != 0) {

                                Intent intent = new Intent(getActivity(), ChildEntryActivity.class);
                                intent.putExtra("addChild", false);
                                intent.putExtra("userId", KangoUtils.getUserId());
                                intent.putExtra("childId", child.childId);
                                intent.putExtra("readOnly", false);

                                startActivityForResult(intent, 300);

                            }
                            else {

                                Intent intent = new Intent(getActivity(), ChildEntryActivity.class);
                                intent.putExtra("addChild", true);
                                intent.putExtra("userId", KangoUtils.getUserId());
                                intent.putExtra("readOnly", false);

                                startActivityForResult(intent, 300);

                            }
                        }
                    }
                });
                // The check comes after the tile's width is added, so the tile that crosses the
                // limit starts the new row rather than ending the full one.
                if (totalWidth >= screenWidth) {
                    layout.addView(row);
                    row = new LinearLayout(getActivity());
                    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    totalWidth = itemWidth + (14*2);
                    row.addView(childContainer);

                } else
                    row.addView(childContainer);

            }
        }


        // The last, partly filled row is added here; with a null or empty list this adds one empty
        // row.
        layout.addView(row);

    }


    /**
     * With the permission already granted, the camera opens at once; otherwise the launcher asks,
     * and only a grant leads on to openCamera through onPermissionResult.
     */
    private void requestCameraPermission() {

        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {

            openCamera();

        }
        else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }


    }


    /**
     * Creates a uniquely named temporary JPEG, prefixed with a timestamp, in the app's external
     * pictures folder and exposes it through the FileProvider authority; the read and write grant
     * flags let the camera app write into it. If the file or URI cannot be made, the exception is
     * swallowed, imageUri stays null, no camera starts and false is returned.
     */
    private boolean openCamera() {
        boolean success = false;
        String imageFileName = "kango_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) +"_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;

        Intent imageCaptureIntent;

        // A URI left by an earlier capture that was cancelled must not stand in for this one.
        imageUri = null;
        try {
            image = File.createTempFile(imageFileName,
                    ".jpg",
                    storageDir
            );

            imageUri = FileProvider.getUriForFile(
                    getActivity(),
                    "com.jalnedex.kangado.a.fileprovider",
                    image);
        }
        catch (Exception ex) {

        }
        success = imageUri != null;

        if (success) {

            imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            startActivityForResult(imageCaptureIntent, 99);
        }
        return success;
    }


    private void onPermissionResult(Boolean isGranted) {

        if (isGranted) {
            openCamera();
        }
    }


    /**
     * Only successful results act. Request 99 uploads the capture from imageUri, 100 uploads the
     * image the gallery returned, 300 starts the DonevilleDataFetch service with "children" as its
     * data, and other codes such as 1 and 2 do nothing here. imageUri is cleared after any
     * successful result so that a later result cannot upload it again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 99 && imageUri != null) {

                imageUploadTask = new ImageUploadTask(imageUri);
                imageUploadTask.execute();

            }
            else if (requestCode == 100) {

                // The gallery hands back a content URI in the result data, which replaces imageUri
                // for the upload.
                imageUri = data.getData();

                imageUploadTask = new ImageUploadTask(imageUri);
                imageUploadTask.execute();
            }
            else if (requestCode == 300) {

                Intent intent = new Intent(getActivity(), DonevilleDataFetch.class);
                intent.setData(Uri.parse("children"));
                getActivity().startService(intent);

            }

            imageUri = null;
        }
    }



    /**
     * Uploads one image as the profile photo: onPreExecute shows an Uploading popup,
     * doInBackground prepares and sends the bitmap, and the result handler dismisses the popup and
     * reloads on success.
     */
    public class ImageUploadTask extends AsyncTask<Object, Object, ApiResponse> {

        Uri imageUri;

        ApiResponse result;
        PopupWindow progressDialog;

        public ImageUploadTask(Uri theUri) {

            imageUri = theUri;

        }
        @Override
        protected ApiResponse doInBackground(Object... params) {

            InputStream imageContentStream = null;
            try {

                ContentResolver cr = getActivity().getContentResolver();
                // The URI is read twice: once decoded into a bitmap, and once as a separate stream
                // for EXIF. The orientation tag, which defaults to normal, is passed with 960 to
                // KangoUtils.scaleAndRotate.
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
                imageContentStream = cr.openInputStream(imageUri);

                ExifInterface exifReader = new ExifInterface(imageContentStream);

                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                imageBitmap = KangoUtils.scaleAndRotate(imageBitmap, 960, false, orientation);

                // A null bitmap after scaling becomes a -99 response asking for a different image
                // instead of an upload.
                if (imageBitmap != null)
                    return KangoUtils.uploadImage(getActivity(), "profile/" + KangoUtils.getUserId() + "?type=jpeg", imageBitmap);
                else {

                    result = new ApiResponse(-99, "Unable to access the image, please try a different image.", "Error", null);
                    return result;
                }

            }
            catch (Exception ex) {

                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;

            }
            finally {

                // Only the EXIF stream is opened here, so it is the only thing to close; a failure
                // while closing is ignored.
                try {
                    if (imageContentStream != null) imageContentStream.close();
                }
                catch (Exception ex) {

                }

            }
        }

        /**
         * Only an "upload" response acts: its message, when present, is saved as the profile image
         * reference and the profile reloads. Other successful types are ignored, and a non-zero
         * code shows its message.
         */
        protected void handleUploadResult(ApiResponse result) {
            imageUploadTask = null;
            progressDialog = KangoUtils.dismissPopup(progressDialog);
            if (result.code == 0) {
                try {
                    if (result.type.compareTo("upload") == 0) {
                        if (result.message != null)
                            KangoUtils.saveProfileImage(getActivity(), result.message);

                        loadProfile();

                    }
                }
                catch (Exception ex) {
                    KangoUtils.showAlertDialog(getActivity(), 0, "Kango", ex.getLocalizedMessage());
                }
            }
            else {
                KangoUtils.showAlertDialog(getActivity(), 0, "Kango", result.message);
            }

        }

        /**
         * The popup is dismissed on cancellation too, so it does not stay on screen.
         */
        @Override
        protected void onCancelled() {
            imageUploadTask = null;
            progressDialog = KangoUtils.dismissPopup(progressDialog);
        }


        @Override
        protected void onPostExecute(final ApiResponse result) {
            handleUploadResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Anchored to the root of the window holding rootView, so onCreateView must have run
            // before any upload starts.
            progressDialog = KangoUtils.showPopup(getActivity(), rootView.getRootView(), "Uploading");
        }

    }


    /**
     * Inflates the layout and wires each row's tap handler; the rows start as laid out, and
     * handleProfileResult later decides which ones show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.profile_home_layout, container, false);
        userId  = KangoUtils.getUserId();

        RelativeLayout friendLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_friendsSettings);
        friendLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                FriendsDialog friendList = FriendsDialog.newInstance(0, 0l);
                friendList.show(getActivity().getFragmentManager(), "friend_list");


            }
        });

        RelativeLayout groupLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_groupRequests);
        groupLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NearbyGroupActivity.class);
                // Request code 1 is also used by the payment and transaction rows;
                // onActivityResult takes no action for it.
                startActivityForResult(intent, 1);
            }
        });

        RelativeLayout paymentLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_paymentMethods);
        paymentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra("cc_only", true);
                intent.putExtra("transaction_type", "UC");
                startActivityForResult(intent, 1);
            }
        });

        RelativeLayout transactionLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_transactionLog);
        transactionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentListActivity.class);

                startActivityForResult(intent, 1);
            }
        });

        ProfileImageView imageView = rootView.findViewById(R.id.pai_profileImageView_imageView);
        imageView.setBorderWidth(2);
        imageView.setBorderColor(KangoUtils.getColorForCode('T'));

        // Menu item ids: 1 takes a photo and is offered only when the device has a camera, 2
        // chooses from the gallery, and 3 deletes and is offered only when a profile image is
        // stored.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Context wrapper = new ContextThemeWrapper(getActivity(), R.style.Widget_AppCompat_PopupMenu_Child);
                PopupMenu popupMenu = new PopupMenu(wrapper, rootView.findViewById(R.id.pai_profileImageView_imageView));

                if (KangoUtils.hasCamera()) {
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Take photo");
                }
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Choose from the Gallery");

                if (KangoUtils.getProfileImage() != null) {
                    popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, "Delete profile picture");
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {

                            case 1:

                                requestCameraPermission();

                                break;

                            case 2:
                                Intent galleryIntent = new Intent();
                                galleryIntent.setType("image/*");
                                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                                // The chooser's result comes back as request 100 with the picked
                                // URI in its data.
                                startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 100);

                                break;

                            case 3:

                                // The delete runs through ProfileDataTask, and its response type
                                // routes it to the branch that clears the stored image and
                                // reloads.
                                String url = "UserProfileData/deleteProfileImage/"+ KangoUtils.getUserId();
                                profileDataTask = new ProfileDataTask();
                                profileDataTask.execute(url);

                                break;


                        }


                        return false;
                    }
                });


                popupMenu.show(); //showing popup menu

            }
        });


        // Reset with each new view, so the account and supervisor rows ignore taps until a profile
        // response supplies their URLs.
        accountInfoUrl = null;
        supervisorsUrl = null;

        RelativeLayout accountLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_accountInfo);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The URL must be longer than four characters; the session id is appended as the
                // argS query parameter, and the form opens with request code 2.
                if (accountInfoUrl != null && accountInfoUrl.length() > 4) {

                    Intent intent = new Intent(getActivity(), SettingSubViewActivity.class);
                    intent.putExtra("form_url",  accountInfoUrl + "?argS=" + KangoUtils.getSessionId());
                    startActivityForResult(intent, 2);
                }
            }
        });

        RelativeLayout supervisorLayout = rootView.findViewById(R.id.phi_profileRelativeLayout_supervisors);
        supervisorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (supervisorsUrl != null && supervisorsUrl.length() > 4) {

                    Intent intent = new Intent(getActivity(), SettingSubViewActivity.class);
                    intent.putExtra("form_url",  supervisorsUrl + "?argS=" + KangoUtils.getSessionId());
                    startActivityForResult(intent, 2);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's result can reach a fragment that was recreated while the camera app ran.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is stored when no capture is pending, and onCreate then restores null.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile reloads on every resume, including returns from the camera, gallery and
        // child screens.
        loadProfile();

    }



}
