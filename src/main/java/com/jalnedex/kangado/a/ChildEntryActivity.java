/*
 * Lets the user add, edit, view or delete a child's profile through a server API, in an editable
 * form or a read-only detail list chosen by the readOnly extra. onCreate reads the intent extras
 * and wires the fields and buttons. For an existing child it starts a ChildApiTask whose result
 * fills either the form or the detail rows. Photos come from the camera or a content picker and
 * reach PhotoUploadTask through onActivityResult; the path the upload returns stays in photoPath
 * until saveChild sends it with the other fields. The gender, seatType and photoPath fields are
 * shared by the click handlers, both tasks' result callbacks and saveChild.
 */
package com.jalnedex.kangado.a;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.friends.CallbackDatePickerDialog;
import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildEntryActivity extends AppCompatActivity
{
    /**
     * Owner id from the userId extra, 0 when absent. Only loadChild builds a path with it; save,
     * delete and photo upload use KangoUtils.getUserId() instead.
     */
    long userId = 0;
    /**
     * Id of the child being edited or shown, from the childId extra. 0 means there is no record to
     * load; it ends the update, get and delete paths.
     */
    long childId = 0;
    
    /**
     * Server path of the child's photo. It is set from an upload result or a loaded record,
     * cleared by the delete menu item, and sent as listValue7 when non-empty. Saving prompts when
     * it is null or at most 3 characters long.
     */
    String photoPath;

    /**
     * 0 means none chosen, 1 male, 2 female. saveChild maps 1 to M and 2 to F, and leaves
     * listValue6 out for 0.
     */
    int gender = 0;
    /**
     * -1 until the user picks a seat, or when a loaded record has no recognised code; 0 none, 1
     * car seat, 2 booster, sent as N, C or B. Save refuses anything outside 0..2, so -1 blocks it.
     */
    int seatType = -1;
    
    /**
     * Phone shown in the read-only detail list, kept here so the row's click listener can dial it.
     */
    String phoneNumber;
    
    /**
     * From the addChild extra, defaulting to true. It picks the add path over update, hides the
     * delete button and skips loading a record.
     */
    boolean addMode;
    /**
     * From the readOnly extra, defaulting to true. It decides whether a loaded record fills the
     * form or the detail list, what tapping the photo does, and which avatar a missing photo
     * shows.
     */
    boolean readOnly;
    
    /**
     * Anchor view for both tasks' progress popups. It is set in onCreate, so a task must not start
     * before that.
     */
    View rootView;

    /**
     * The ChildApiTask started last; onApiResult and onCancelled set it back to null.
     */
    private ChildApiTask apiTask = null;
    /**
     * The PhotoUploadTask started last; onUploadResult and onCancelled set it back to null.
     */
    private PhotoUploadTask uploadTask = null;
    /**
     * Registered as a field initializer, because AndroidX requires result launchers to be
     * registered before the activity is started. The grant result goes to
     * onCameraPermissionResult.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> {
                onCameraPermissionResult(granted);
            });

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items, so this activity contributes nothing to the
        // options menu.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_child_edit);

        final androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.action_bar);

        KangoUtils.setupToolbar(this, toolbar, true);
        // The navigation icon closes the screen without calling setResult.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              finish();
          }
        });
        // Root of the window holding the toolbar, used later as the popup anchor.
        rootView = toolbar.getRootView();
        Intent extras = getIntent();
        
        addMode = extras.getBooleanExtra("addChild", true);
        userId = extras.getLongExtra("userId", 0L);
        childId = extras.getLongExtra("childId", 0L);
        
        readOnly = extras.getBooleanExtra("readOnly", true);
        // In edit mode the form container is shown and the detail container hidden. In read-only
        // mode both keep their layout state until showDetails makes the detail container visible.
        if (!readOnly)
        {
            RelativeLayout vg = findViewById(R.id.childedit_container);
            vg.setVisibility(View.VISIBLE);
            
            vg = findViewById(R.id.childdetails_container);
            vg.setVisibility(View.GONE);

            TextView tv = findViewById(R.id.childedit_hint);
            // The hint appears only when KangoUtils.getChildCount() reports at least one child.
            if (KangoUtils.getChildCount() > 0)
            {
                tv.setVisibility(View.VISIBLE);
            }
            else
            {
                tv.setVisibility(View.GONE);
            }
        }
        
        EditText etPhone = findViewById(R.id.childeditphone);
        // Reformats the number as it is typed, in the style of the default locale.
        etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        EditText et = findViewById(R.id.childeditbirthdate);
        // Tapping the birth date opens a BirthdatePickerFragment aimed at this field; the picked
        // or skipped value is written straight back into it.
        et.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText) v;
                // An empty field passes null, so the picker starts from whatever
                // parseMediumDateToCalendar returns for null.
                String birthDate = null;
                if (et.getText().length()>0)
                {
                    birthDate = et.getText().toString();
                }
                BirthdatePickerFragment picker = new BirthdatePickerFragment();
                // false is stored as hasLevelSelection and handed to the dialog; this call is the
                // only one in this activity.
                picker.setTarget(et, birthDate, false);
                picker.show(getFragmentManager(), "datePicker");
            }
            
        });
        
        Spinner spinner = findViewById(R.id.childeditgrade);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.kango_childgrade_array, R.layout.layout_spinneritem);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.layout_spinnerdropdownitem);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The default grade is the array's last entry. onApiResult falls back to the same index
        // when a loaded grade matches no entry.
        spinner.setSelection(adapter.getCount() - 1);
        
        Button btnSave = findViewById(R.id.childsavebutton);
        // Checks run in order and stop at the first failure: first name, last name, seat choice,
        // then the photo prompt. Only when all of them pass does saveChild run straight away.
        btnSave.setOnClickListener(new OnClickListener()
                                    {
                public void onClick(View v)
                {
                    try
                    {
                        EditText etFirstName = findViewById(R.id.childeditfirstname);
    
                        // An empty field gets a required-field error and focus, and the click
                        // ends; a filled field has any earlier error cleared.
                        if (etFirstName.getText().length()<=0)
                        {
                            etFirstName.setError(getString(R.string.error_field_required));
                            etFirstName.requestFocus();
                            return;
                        }
                        else
                        {
                            etFirstName.setError(null);
                        }
                        
                        EditText etLastName = findViewById(R.id.childeditlastname);
    
                        if (etLastName.getText().length()<=0)
                        {
                            etLastName.setError(getString(R.string.error_field_required));
                            etLastName.requestFocus();
                            return;
                        }
                        else
                        {
                            etLastName.setError(null);
                        }

                        // seatType starts at -1, so the user has to tap one of the three seat
                        // options. For example, -1 fails here while 0, meaning no seat, passes.
                        if (seatType>2 || seatType<0)
                        {
                            KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango",
                                    "Please indicate whether you\u2019d like us to provide a car seat or booster seat before saving this profile.");

                            return;
                        }

                        // A missing or short photo path opens a dialog. Its save button calls
                        // saveChild anyway; its other button only closes the dialog and leaves the
                        // form open.
                        if (photoPath == null || photoPath.length()<=3)
                        {
                            final Dialog dialog = new Dialog(ChildEntryActivity.this);
                            dialog.setContentView(R.layout.layout_splash_dialog);

                            TextView tvTitle = dialog.findViewById(R.id.kango_main_title);
                            tvTitle.setText("You haven\u2019t selected a photo for your child. We recommend that you select a photo to make it easier for Kango drivers and sitters to recognize your child.");

                            Button saveButton = dialog.findViewById(R.id.button_save);
                            Button cancel = dialog.findViewById(R.id.button_cancel);

                            saveButton.setText("Save");
                            cancel.setText("Go back and select photo");

                            saveButton.setOnClickListener(new OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // This path skips the photo check, and the dialog is dismissed
                                    // after the save task has started.
                                    saveChild();
                                    dialog.dismiss();
                                }
                            });

                            cancel.setOnClickListener(new OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                            return;
                        }
                        saveChild();

                    }
                    catch(Exception e)
                    {
                    }
                }
                                    }
            );
        
        TextView tv = findViewById(R.id.button_deletechild);
        // Only existing children get a delete action; in add mode the button is hidden.
        if (!addMode)
        {
            tv.setOnClickListener(new View.OnClickListener()
            {   
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The path carries the signed-in user's id and childId. onApiResult
                        // matches the reply type /user/child/delete, refreshes the children data
                        // and finishes.
                        String resource = "user/child/delete/" + KangoUtils.getUserId() + "/" + childId ;
            
                        apiTask = new ChildApiTask("Removing");
                        apiTask.execute(resource);
                    }
                    catch(Exception e)
                    {
                        KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango",e.getLocalizedMessage());
                    }
                }
                
            });
        }
        else 
        {
            tv.setVisibility(View.GONE);
        }

        ProfileImageView iv = findViewById(R.id.childimage);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In edit mode a tap opens a photo menu; in read-only mode it opens the photo full
                // screen.
                if (!readOnly)
                {
                    Context wrapper = new ContextThemeWrapper(ChildEntryActivity.this, R.style.PopupMenuOnProfilePicture);
                    PopupMenu popup = new PopupMenu(wrapper, findViewById(R.id.childimage));

                    // Menu ids 1 to 3 match the cases below. Take photo appears only when
                    // KangoUtils.hasCamera() is true, and Delete only when photoPath is set.
                    if (KangoUtils.hasCamera())
                    {
                        popup.getMenu().add(0, 1, 0, "Take photo");
                    }
                    popup.getMenu().add(0, 2, 0, "Choose from the Gallery");

                    if (photoPath != null)
                    {
                        popup.getMenu().add(0, 3, 0, "Delete profile picture");
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {

                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            switch(item.getItemId())
                            {
                                case 1:
                                    // The camera starts now if permission is already granted;
                                    // otherwise it starts after the permission callback.
                                    requestCameraPermission();
                                    break;
                                case 2:
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    // Request code 100 sends the picked content URI to
                                    // PhotoUploadTask in onActivityResult.
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 100);
                                    break;
                                case 3:
                                    // Clears the photo locally only. A later save then sends no
                                    // listValue7.
                                    photoPath = null;
                                    showPhoto(null);
                                    break;
                            }
                            return false;
                        }

                    });

                    popup.show();
                    
                }
                else
                {
                    // With no photo path, a read-only tap does nothing.
                    if (photoPath!=null)
                    {
                        Intent intent = new Intent(ChildEntryActivity.this, ChatImageViewActivity.class);
                        intent.putExtra("image_url", photoPath);
                        intent.putExtra("image_title", getTitle());
                    
                        // Request code 202 matches no branch in onActivityResult, so the viewer's
                        // result starts no upload.
                        startActivityForResult(intent, 202);
                    }
                }
            }

        });


        // Each gender and seat option has an image button and a text label. Both set the same
        // value and redraw the radio images, so the images match the field after each tap.
        ImageButton ibtn = findViewById(R.id.button_childmale);
        ibtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                gender = 1;
                updateGenderButtons();
            }
        });

        tv = findViewById(R.id.button_childmaletext);
        tv.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                gender = 1;
                updateGenderButtons();
            }
        });

        ibtn = findViewById(R.id.button_childfemale);
        ibtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                gender = 2;
                updateGenderButtons();
            }
        });

        tv = findViewById(R.id.button_childfemaletext);
        tv.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                gender = 2;
                updateGenderButtons();
            }
        });

        // Seat values set here are 1 car seat, 2 booster and 0 none, the same codes saveChild maps
        // to C, B and N.
        ibtn = findViewById(R.id.button_seatcar);
        ibtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 1;
                updateSeatButtons();
            }
        });

        tv = findViewById(R.id.button_seatcartext);
        tv.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 1;
                updateSeatButtons();
            }
        });

        ibtn = findViewById(R.id.button_seatbooster);
        ibtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 2;
                updateSeatButtons();
            }
        });

        tv = findViewById(R.id.button_seatboostertext);
        tv.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 2;
                updateSeatButtons();
            }
        });

        ibtn = findViewById(R.id.button_seatnone);
        ibtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 0;
                updateSeatButtons();
            }
        });

        tv = findViewById(R.id.button_seatnonetext);
        tv.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                seatType = 0;
                updateSeatButtons();
            }
        });

        // showPhoto(null) shows the default avatar when editable and the placeholder when
        // read-only.
        if (addMode)
        {
            showPhoto(null);
        }

        // An existing child is fetched only when childId is set; the form or details are filled
        // when the reply arrives.
        if (!addMode && childId!=0)
        {
            loadChild();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Checks the CAMERA permission first, so a granted permission skips the request dialog.
     */
    private void requestCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            launchCamera();
        }
        else
        {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void onCameraPermissionResult(Boolean granted)
    {
        // A denied request just ends, without a message.
        if (granted)
        {
            launchCamera();
        }
    }

    /**
     * Creates a file for the camera to write into, exposes it through a FileProvider URI and
     * starts capture with request code 99. Returns whether the camera intent was started.
     */
    private boolean launchCamera()
    {
        boolean launch = false;

        // The prefix combines a fixed word with the current local time to the second;
        // createTempFile adds a unique part after it.
        final String fileName = "kango_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        // App-specific external pictures directory, which needs no storage permission.
        final File outputDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES); // context being the Activity pointer
        
        try
        {
            File outputFile = File.createTempFile(fileName, ".jpg", outputDir);
            // FileProvider requires this authority to match a provider the app declares.
            photoUri = FileProvider.getUriForFile(this, "com.jalnedex.kangado.a.fileprovider", outputFile);
        }
        catch(Exception e)
        {
            // No URI of an earlier capture is reused.
            photoUri = null;
            KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", e.getLocalizedMessage());
        }
        // A failure above is shown, and the camera starts only when photoUri is set.
        if (photoUri != null)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Grants the camera app read and write access to the URI so it can store the full-size
            // picture there.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);    
            
            startActivityForResult(takePictureIntent, 99);

            launch = true;
        }
        // true only when photoUri was obtained and the capture intent was started.
        return launch;
    }

    /**
     * Target of the current camera capture, set by launchCamera and read once by onActivityResult.
     */
    Uri photoUri;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and leave photoUri as it was; the next
        // launchCamera replaces it.
        if (resultCode == RESULT_OK)
        {
            Uri uri = null;
            // Code 99 needs photoUri, which launchCamera set. Code 100 takes the picked URI from
            // the result Intent. Any other code, such as 202 from the image viewer, starts no
            // upload.
            if (requestCode == 99 && photoUri!=null)
            {
                uri = photoUri;
                
                uploadTask = new PhotoUploadTask(uri);
                uploadTask.execute();
            }
            else if (requestCode == 100)
            {
                uri = data.getData();
                
                uploadTask = new PhotoUploadTask(uri);
                uploadTask.execute();
            }
            
            // Cleared after every OK result, so an old capture URI is never uploaded twice.
            photoUri = null;
        }
    }

    /**
     * Unlike save and delete, the get path uses the userId extra; onApiResult matches the reply
     * type /user/child/get.
     */
    private void loadChild()
    {
        final String resource = "user/child/get/" + userId + "/" + childId ;
        
        apiTask = new ChildApiTask("Loading");
        apiTask.execute(resource);
        
    }
    
    /**
     * Builds the JSON body from the form and posts it to the add or update path. Optional fields
     * are only put when non-empty or chosen, while the first name is always sent. Errors, such as
     * JSON failures, are shown in an alert.
     */
    private void saveChild()
    {
        try
        {
            EditText et = findViewById(R.id.childeditfirstname);
            
            String firstName = et.getText().toString();
            
            EditText etPhone = findViewById(R.id.childeditphone);
            
            String phone = etPhone.getText().toString();
            
            // Numbers longer than two characters that pass isValidPhoneNumber are normalized;
            // anything else is sent as typed.
            if (phone.length()>2 && KangoUtils.isValidPhoneNumber(phone))
            {
                phone = KangoUtils.normalizePhoneNumber(phone);
                
            }
            JSONObject jo = new JSONObject();
            
            String resource = "";
            if (addMode)
            {
                resource = "user/child/add/" + KangoUtils.getUserId();
            }
            else
            {
                resource = "user/child/update/" + KangoUtils.getUserId() + "/" + childId;
            }
            
            et = findViewById(R.id.childeditbirthdate);
            if (et.getText().length()>0)
            {
                // The displayed date text, which may also be Flexible from the picker, is
                // converted by KangoUtils.toServerDate before sending.
                jo.put("listValue3", KangoUtils.toServerDate(et.getText().toString()));
            }
            
            if (phone!=null && phone.length()>0)
            {
                jo.put("listValue2", phone);
            }
            
            // Validation in onCreate has already made sure this is non-empty.
            jo.put("listValue4", firstName);
            
            et = findViewById(R.id.childeditlastname);
            
            if (et.getText().length()>0)
            {
                jo.put("listValue5", et.getText().toString());
            }
            
            if (gender==1)
            {
                jo.put("listValue6", "M");
            }
            else if (gender==2)
            {
                jo.put("listValue6", "F");
            }
            
            if (photoPath!=null && photoPath.length()>0)
            {
                jo.put("listValue7", photoPath);
            }
            
            Spinner sp = findViewById(R.id.childeditgrade);
            // The grade is sent as the spinner's text. onApiResult matches the same text back to a
            // position in the array when the record is loaded.
            if (sp.getSelectedItem().toString().length()>0)
            {
                jo.put("listValue8", sp.getSelectedItem().toString());
            }
            
            // Codes are N, C and B for 0, 1 and 2. Save has already rejected other values, so one
            // of them is always put.
            if (seatType == 0)
            {
                jo.put("listValue9", "N");
            }
            else if (seatType == 1)
            {
                jo.put("listValue9", "C");
            }
            else if (seatType == 2)
            {
                jo.put("listValue9", "B");
            }
            
            EditText etOtherNotes = findViewById(R.id.childeditother);
            
            if (etOtherNotes.getText().length()>0)
            {
                jo.put("listValue10", etOtherNotes.getText().toString());
            }
            
            apiTask = new ChildApiTask("Saving");
            // Passing the JSON as the second argument makes doInBackground post it as the request
            // body.
            apiTask.execute(resource, jo);
        }
        catch(Exception e)
        {
            KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", e.getLocalizedMessage());
        }
    }
    
    /**
     * Reads the chosen image, corrects its orientation and uploads it off the main thread, showing
     * an Uploading popup meanwhile. On success the returned server path becomes photoPath and is
     * shown in the image view.
     */
    public class PhotoUploadTask extends android.os.AsyncTask
    {
        PopupWindow progressDialog;
        ApiResponse result;
        
        /**
         * Content or FileProvider URI from onActivityResult; the task only reads it.
         */
        Uri imageUri;

        PhotoUploadTask(Uri uri)
        {
            super();

            imageUri = uri;
        }
        
        protected void onPreExecute()
        {
            progressDialog = KangoUtils.showPopup(ChildEntryActivity.this, rootView, "Uploading");
        }
        

        /**
         * Every failure, including an unreadable image, comes back as an ApiResponse with code
         * -99. onUploadResult therefore always receives a response to show.
         */
        @Override
        protected ApiResponse doInBackground(Object... params)
        {
            InputStream imageStream = null;
            try
            {
                Bitmap bitmap = null;
                
                ContentResolver cr = getContentResolver();
                // Decodes the full image through the content resolver; the result is scaled and
                // rotated below before upload.
                bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);

                //Get image here.
                imageStream = cr.openInputStream(imageUri);

                // EXIF is read from a second stream opened on the same URI. ORIENTATION_NORMAL is
                // used when the tag is missing.
                ExifInterface exif = new ExifInterface(imageStream);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                
                // A null result from scaleAndRotate is reported below as an unreadable image
                // rather than uploaded.
                bitmap = KangoUtils.scaleAndRotate(bitmap, 960, false, orientation);
                
                if (bitmap == null)
                {
                    result = new ApiResponse(-99, "Unable to access the image, please try a different image.", "Error", null);
                    return result;
                }
   
                // The upload path names the signed-in user, not the child; the server's reply
                // message gives the stored path.
                String resource = "child/" + KangoUtils.getUserId() + "?type=jpeg";
                
                result = KangoUtils.uploadImage(ChildEntryActivity.this, resource, bitmap);
            }
            catch(Exception e)
            {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
            }
            finally
            {
                // The EXIF stream is closed on success and on failure; a close error does not
                // change the result.
                if (imageStream!=null)
                {
                    try
                    {
                        imageStream.close();
                    }
                    catch(Exception e)
                    {
                        // Do nothing, this can be ignored
                    }
                }
            }
            return result;
        }

        
        /**
         * Runs on the main thread via onPostExecute. It clears uploadTask and the popup first, so
         * they are reset whatever the outcome.
         */
        protected void onUploadResult(final ApiResponse result)
        {
            
            uploadTask = null;
            
            progressDialog = KangoUtils.dismissPopup(progressDialog);

            if (result.code == 0)
            {
                try
                {
                    // Only a reply typed upload changes the photo; any other successful type
                    // leaves the image as it was.
                    if (result.type.compareTo("upload")==0)
                    {
                        if (result.message!=null)
                        {
                            // A null message keeps the previous photoPath, which is then reloaded
                            // into the view.
                            photoPath = result.message;
                        }
                        ImageView iv = findViewById(R.id.childimage);
                        if (photoPath!=null)
                        {
                            KangoUtils.loadImage(iv, photoPath, AppState.getDefaultAvatar());
                        }
                        else
                        {
                            iv.setImageDrawable(AppState.getDefaultAvatar());
                        }
                    }
                }
                catch(Exception e)
                {
                    KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", e.getLocalizedMessage());
                }
            }
            else
            {
                // A non-zero code, such as -99 from doInBackground, shows the reply message.
                KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", result.message);
            }
        
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onUploadResult((ApiResponse)result);
        }
        
        protected void onCancelled() 
        {
            uploadTask = null;
            // Dismisses the popup so a cancelled upload does not leave it on screen.
            progressDialog = KangoUtils.dismissPopup(progressDialog);
        }

    }

    /**
     * Static nested class, so the framework can recreate the fragment without a reference to the
     * activity. setTarget must be called before show, since the dialog and callbacks use its
     * fields; a fragment that the framework recreates targets the recreated birth date field.
     */
    public static class BirthdatePickerFragment extends DialogFragment implements CallbackDatePickerDialog.DateSelectionListener
    {
        /**
         * Birth date field that the picked or skipped value is written into.
         */
        EditText et;
        /**
         * Text the field held when the picker opened, or null when it was empty; it seeds the
         * dialog's starting date.
         */
        String birthDate;
        boolean hasLevelSelection;

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // The date string is built by KangoUtils.buildDateString from the picker's day, month
            // and year, with the month passed as the picker gives it.
            String dateString = KangoUtils.buildDateString(day, month, year);
            et.setText(dateString);
        }
        
        @Override
        public void onDateSkipped(DatePicker datePicker)
        {
            // Skipping writes the literal Flexible, the same label the dialog is given for its
            // skip option.
            et.setText("Flexible");
        }


        public void setTarget(EditText etDate, String date, boolean hasLevelSelection)
        {
            et = etDate;
            birthDate = date;
            this.hasLevelSelection = hasLevelSelection;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // A fragment recreated by the framework has no fields set, so the field is looked up
            // again on the hosting activity.
            if (et == null)
            {
                et = getActivity().findViewById(R.id.childeditbirthdate);
            }
            // Use the entered date, if any, as the default date in the picker
            final Calendar c = KangoUtils.parseMediumDateToCalendar(birthDate);
            
            // this is passed as the DateSelectionListener, so the dialog's choices come back to
            // onDateSet or onDateSkipped.
            return new CallbackDatePickerDialog(c, getActivity(), this, "Flexible", hasLevelSelection);
        }
    }
    
    /**
     * Posts one request to a child path off the main thread and handles the reply on the main
     * thread. Loading, saving and deleting all use it; the reply type tells onApiResult which
     * action completed.
     */
    public class ChildApiTask extends android.os.AsyncTask
    {
        PopupWindow progressDialog;
        /**
         * Popup text such as Loading, Saving or Removing; when null, no popup is shown.
         */
        String message;
        ApiResponse result;
        
        public ChildApiTask(String txt)
        {
            super();
            message = txt;
        }

        @Override
        protected void onPreExecute()
        {
            if (message!=null)
            {
                progressDialog = KangoUtils.showPopup(ChildEntryActivity.this, rootView, message);
            }
        }
        
        @Override
        protected ApiResponse doInBackground(Object... params)
        {
            try
            {
                // params[0] is always the resource path; params[1], when present, is the JSON
                // body.
                String resource = (String)params[0];
                JSONObject jo = null;

                // Without a body, postJsonObject gets null; loading and deleting send only a path.
                if (params.length>1)
                {
                    jo = (JSONObject)params[1];
                }

                result = KangoUtils.postJsonObject(ChildEntryActivity.this, resource, jo);
            }
            catch(Exception e)
            {
                // Any failure becomes a status -99 ApiResponse, so onApiResult shows the message
                // instead of the exception escaping the background thread.
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
            }

            return result;
        }

        
        /**
         * Clears apiTask and the popup first, then branches on the reply type for get, add, update
         * and delete. Any exception while reading the reply shows an alert instead of escaping.
         */
        protected void onApiResult(final ApiResponse result)
        {
            
            apiTask = null;
            
            progressDialog = KangoUtils.dismissPopup(progressDialog);

            try
            {
                if (result.code == 0)
                {
                    // The branch is chosen by matching result.type exactly against these path
                    // strings, without ids.
                    if (result.type.compareTo("/user/child/get")==0)
                    {
                        JSONArray ja = null;

                        JSONObject jchild = null;

                        // The child is the first object in data.collection1; an empty or missing
                        // array leaves jchild null.
                        if (result.data.has("collection1"))
                        {
                            ja = result.data.getJSONArray("collection1");
                        }
                        if ((ja!=null) && (ja.length()>0))
                        {
                            jchild = (JSONObject) ja.get(0);
                        }

                        // In edit mode each field is filled only when its key is present; absent
                        // keys keep what the layout had.
                        if (!readOnly)
                        {
                            EditText et = findViewById(R.id.childeditfirstname);
                            if (jchild.has("listValue4"))
                            {
                                et.setText(jchild.getString("listValue4"));
                                setTitle("About " + jchild.getString("listValue4"));
                            }

                            et = findViewById(R.id.childeditlastname);
                            if (jchild.has("listValue5"))
                            {
                                et.setText(jchild.getString("listValue5"));
                            }

                            et = findViewById(R.id.childeditbirthdate);
                            if (jchild.has("listValue3"))
                            {
                                et.setText(KangoUtils.formatMediumDate(jchild.getString("listValue3")));
                            }

                            et = findViewById(R.id.childeditphone);
                            if (jchild.has("listValue2"))
                            {
                                et.setText(jchild.getString("listValue2"));
                            }

                            // Gender is reset before reading so a missing or unknown code shows
                            // both options off.
                            gender = 0;
                            if (jchild.has("listValue6"))
                            {
                                if (jchild.getString("listValue6").compareTo("M")==0)
                                {
                                    gender = 1;
                                }
                                else if (jchild.getString("listValue6").compareTo("F")==0)
                                {
                                    gender = 2;
                                }
                            }
                            updateGenderButtons();

                            // Looks up the grade text in the same array the spinner uses. For
                            // example, with 5 entries and a grade equal to entry 2, pos becomes 2;
                            // an unknown grade keeps pos 4, the last entry.
                            String[] gradeArray = getResources().getStringArray(R.array.kango_childgrade_array); 
                            int pos = gradeArray.length - 1;

                            Spinner sp = findViewById(R.id.childeditgrade);
                            if (jchild.has("listValue8"))
                            {
                                String grade = jchild.getString("listValue8");
                                for (int i = 0 ; i < gradeArray.length ; i++)
                                {
                                    if (gradeArray[i].compareTo(grade)==0)
                                    {
                                        pos = i;
                                        break;
                                    }
                                }
                            }
                            sp.setSelection(pos);

                            // Reset to -1 so an absent or unknown code leaves no seat selected,
                            // and save then asks for one.
                            seatType = -1;
                            if (jchild.has("listValue9"))
                            {
                                if (jchild.getString("listValue9").compareTo("N")==0)
                                {
                                    seatType = 0;
                                }
                                else if (jchild.getString("listValue9").compareTo("C")==0)
                                {
                                    seatType = 1;
                                }
                                else if (jchild.getString("listValue9").compareTo("B")==0)
                                {
                                    seatType = 2;
                                }
                            }
                            updateSeatButtons();

                            et = findViewById(R.id.childeditother);
                            if (jchild.has("listValue10"))
                            {
                                et.setText(jchild.getString("listValue10"));
                            }

                            // photoPath is replaced by the loaded value, or null when absent, so a
                            // later save sends the loaded photo back unchanged.
                            photoPath = null;
                            if (jchild.has("listValue7"))
                            {
                                photoPath = jchild.getString("listValue7");
                            }
                            showPhoto(photoPath);
                        }
                        else
                        {
                            // Read-only mode renders the same record as text rows instead.
                            showDetails(jchild);
                        }
                    }
                    else if (result.type.compareTo("/user/child/add")==0)
                    {
                        // New child was created, create an intent, set result=OK and close the activity
                        Intent data = new Intent();

                        // When param1 is absent the reply yields a childId of -1 for the caller.
                        String childIdText = "-1";
                        if (result.data.has("param1"))
                        {
                            childIdText = result.data.getString("param1");
                        }

                        // The id is parsed from the reply text; a non-numeric param1 throws and
                        // ends up in the alert below, without finishing.
                        data.putExtra("childId", Long.parseLong(childIdText));
                        
                        EditText et = findViewById(R.id.childeditfirstname);
                        data.putExtra("childName", et.getText().toString());
                        
                        if (result.data.has("param2"))
                        {
                            data.putExtra("imageUrl", result.data.getString("param2"));
                        }

                        // Only the first character of param3 is kept; N is used when it is absent.
                        char seatCode = 'N';
                        if (result.data.has("param3"))
                        {
                            seatCode = result.data.getString("param3").charAt(0);
                        }
                        data.putExtra("seatType", seatCode);

                        // The returned Intent gives the caller the new id, first name, optional
                        // image URL and seat code.
                        setResult(RESULT_OK, data);

                        // Starts DonevilleDataFetch with the data URI children before finishing,
                        // as the update and delete branches also do.
                        Intent intent = new Intent(ChildEntryActivity.this, DonevilleDataFetch.class);
                        intent.setData(Uri.parse("children"));
                        startService(intent);

                        finish();

                    }
                    else if (result.type.compareTo("/user/child/update")==0)
                    {
                        // After an update the activity finishes without calling setResult.
                        Intent intent = new Intent(ChildEntryActivity.this, DonevilleDataFetch.class);
                        intent.setData(Uri.parse("children"));
                        startService(intent);

                        finish();
                    }
                    else if (result.type.compareTo("/user/child/delete")==0)
                    {
                        Intent intent = new Intent(ChildEntryActivity.this, DonevilleDataFetch.class);
                        intent.setData(Uri.parse("children"));
                        startService(intent);

                        finish();
                    }
                }
                else
                {
                    // Any non-zero code shows the server message and keeps the screen open.
                    KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", result.message);
                }
            }
            catch(Exception e)
            {
                KangoUtils.showAlertDialog(ChildEntryActivity.this, 0, "Kango", e.getLocalizedMessage());
            }
        
        }
        
        protected void onCancelled() 
        {
            // Only the reference is cleared; the popup is dismissed only in onApiResult.
            apiTask = null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onApiResult((ApiResponse)result);
        }
        
    }

    /**
     * A null URL shows the default avatar when editable and the placeholder avatar when read-only.
     * A non-null URL is loaded with the default avatar as fallback.
     */
    private void showPhoto(String imageUrl)
    {
        ProfileImageView iv = findViewById(R.id.childimage);

        if (imageUrl!=null)
        {
            KangoUtils.loadImage(iv, imageUrl, AppState.getDefaultAvatar());
        }
        else if (!readOnly)
        {
            iv.setImageDrawable(AppState.getDefaultAvatar());
        }
        else
        {
            iv.setImageDrawable(AppState.getPlaceholderAvatar());
        }
        
    }
    
    /**
     * Draws the radio images from gender; 0 leaves both off, and no other input is read.
     */
    private void updateGenderButtons()
    {
        ImageButton it = findViewById(R.id.button_childmale);
        if (gender==1)
        {
            it.setImageResource(R.drawable.profile_button_radio_on);
        }
        else
        {
            it.setImageResource(R.drawable.profile_button_radio_off);
        }
        
        it = findViewById(R.id.button_childfemale);
        if (gender==2)
        {
            it.setImageResource(R.drawable.profile_button_radio_on);
        }
        else
        {
            it.setImageResource(R.drawable.profile_button_radio_off);
        }
    }

    /**
     * Draws the three seat radios from seatType; -1 leaves all three off.
     */
    private void updateSeatButtons()
    {
        ImageButton it = findViewById(R.id.button_seatcar);
        if (seatType==1)
        {
            it.setImageResource(R.drawable.profile_button_radio_on);
        }
        else
        {
            it.setImageResource(R.drawable.profile_button_radio_off);
        }

        it = findViewById(R.id.button_seatbooster);
        if (seatType==2)
        {
            it.setImageResource(R.drawable.profile_button_radio_on);
        }
        else
        {
            it.setImageResource(R.drawable.profile_button_radio_off);
        }

        it = findViewById(R.id.button_seatnone);
        if (seatType==0)
        {
            it.setImageResource(R.drawable.profile_button_radio_on);
        }
        else
        {
            it.setImageResource(R.drawable.profile_button_radio_off);
        }
    }

    /**
     * Maps row order 0 to 6 to the detail text views; any other index returns null.
     */
    private TextView getDetailView(int i)
    {
        TextView tv = null;
        switch(i)
        {
            case 0:
                tv = findViewById(R.id.childdetailname);
                break;
            case 1:
                tv = findViewById(R.id.childdetailgender);
                break;
            case 2:
                tv = findViewById(R.id.childdetailage);
                break;
            case 3:
                tv = findViewById(R.id.childdetailgrade);
                break;
            case 4:
                tv = findViewById(R.id.childdetailseat);
                break;
            case 5:
                tv = findViewById(R.id.childdetailphone);
                break;
            case 6:
                tv = findViewById(R.id.childdetailother);
                break;
        }

        return tv;
    }

    /**
     * Fills the detail rows in a fixed order, packing present fields into consecutive rows, then
     * hides the unused rows and shows the container. Any exception, such as a missing key, ends it
     * silently and leaves the container as it was.
     */
    private void showDetails(JSONObject jchild)
    {

        try
        {
            // Row 0 always holds the name: first and last name, first name alone, or listDesc when
            // there is no first name.
            if (jchild.has("listValue4"))
            {
                TextView tv = getDetailView(0);
                if (jchild.has("listValue5"))
                {
                    tv.setText(KangoUtils.buildBoldHtml("", jchild.getString("listValue4") + " " + jchild.getString("listValue5"), null));
                }
                else
                {
                    tv.setText(KangoUtils.buildBoldHtml("", jchild.getString("listValue4"), null));
                }
            }
            else if (jchild.has("listDesc"))
            {
                TextView tv = getDetailView(0);
                if (jchild.has("listDesc"))
                {
                    tv.setText(KangoUtils.buildBoldHtml("", jchild.getString("listDesc"), null));
                }
            }


            // i is the next free row. For example, with gender M, an age, no grade, seat C, no
            // notes and a phone, rows 1 to 4 get gender, age, seat and phone, and i ends at 5.
            int i = 1;
            if (jchild.has("listValue6"))
            {
                TextView tv = getDetailView(i++);
                if (jchild.getString("listValue6").compareTo("M")==0)
                {
                    tv.setText(KangoUtils.buildBoldHtml("Gender ", "Male", null));
                }
                else if (jchild.getString("listValue6").compareTo("F")==0)
                {
                    tv.setText(KangoUtils.buildBoldHtml("Gender ", "Female", null));
                }
                else
                {
                    // An unrecognised gender code gives the row back, so the next field takes it.
                    i--;
                }
            }

            if (jchild.has("listValue11"))
            {
                TextView tv = getDetailView(i++);
                tv.setText(KangoUtils.buildBoldHtml("Age ", jchild.getString("listValue11"), null));
            }

            if (jchild.has("listValue8"))
            {
                TextView tv = getDetailView(i++);
                tv.setText(KangoUtils.buildBoldHtml("Grade ", jchild.getString("listValue8"), null));
            }

            if (jchild.has("listValue9"))
            {
                // The seat always takes a row; a missing code is shown as Not specified.
                TextView tv = getDetailView(i++);
                if (jchild.getString("listValue9").compareTo("N")==0)
                {
                    tv.setText(KangoUtils.buildBoldHtml("Seat selection ", "None", null));
                }
                else if (jchild.getString("listValue9").compareTo("C")==0)
                {
                    tv.setText(KangoUtils.buildBoldHtml("Seat selection ", "Car seat", null));
                }
                else if (jchild.getString("listValue9").compareTo("B")==0)
                {
                    tv.setText(KangoUtils.buildBoldHtml("Seat selection ", "Booster", null));
                }
            }
            else
            {
                TextView tv = getDetailView(i++);
                tv.setText(KangoUtils.buildBoldHtml("Seat selection ", "Not specified", null));
            }

            if (jchild.has("listValue10"))
            {
                TextView tv = getDetailView(i++);
                tv.setText(jchild.getString("listValue10"));
            }

            if (jchild.has("listValue2"))
            {
                // Stored in the field so the click listener below can reach it.
                phoneNumber = jchild.getString("listValue2");

                TextView tvPhone = getDetailView(i++);
                tvPhone.setText(KangoUtils.buildBoldHtml("Phone ", phoneNumber, null));
                tvPhone.setTextColor(KangoUtils.getColorForCode('T'));

                tvPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (phoneNumber != null)
                        {
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still has to place the call.
                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                            startActivity(phoneIntent);
                        }
                    }
                });
            }

            // photoPath follows the record here too, so a read-only tap on the photo opens this
            // path.
            photoPath = null;
            if (jchild.has("listValue7"))
            {
                photoPath = jchild.getString("listValue7");
            }
            showPhoto(photoPath);
            // The title uses the first name when present, otherwise listDesc.
            if (jchild.has("listValue4"))
            {
                setTitle("About " + jchild.getString("listValue4"));
            }
            else
            {
                setTitle("About " + jchild.getString("listDesc"));
            }

            // Hide the unused detail rows and their dividers
            for (; i < 7 ; i++)
            {
                // The loop starts at the first unused row. Continuing the example above, rows 5
                // and 6 and their dividers are hidden.
                TextView tv = getDetailView(i);
                tv.setVisibility(View.GONE);

                int dividerId = 0;
                View dividerView = null;
                switch(i)
                {
                    case 0:
                        dividerId = R.id.childdetail_divider0;
                        break;
                    case 1:
                        dividerId = R.id.childdetail_divider1;
                        break;
                    case 2:
                        dividerId = R.id.childdetail_divider2;
                        break;
                    case 3:
                        dividerId = R.id.childdetail_divider3;
                        break;
                    case 4:
                        dividerId = R.id.childdetail_divider4;
                        break;
                    case 5:
                        dividerId = R.id.childdetail_divider5;
                        break;
                    case 6:
                        dividerId = R.id.childdetail_divider6;
                        break;
                }
                // dividerId stays 0 only for indexes outside 0..6, and then no view is looked up.
                if (dividerId != 0)
                {
                    dividerView = findViewById(dividerId);
                }
                if (dividerView!=null)
                {
                    dividerView.setVisibility(View.GONE);
                }
            }

            // The details become visible only after every row has been filled or hidden.
            RelativeLayout vg = findViewById(R.id.childdetails_container);
            vg.setVisibility(View.VISIBLE);

        }
        catch(Exception e)
        {
            // Invalid response, ignore
        }
    }


}
