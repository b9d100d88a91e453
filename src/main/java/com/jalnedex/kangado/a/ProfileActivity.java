/*
 * Shows another user's profile: onCreate reads the viewed user's id from the launching intent,
 * wires the toolbar, friends button and avatar tap, then calls loadProfile, which runs
 * ProfileLoadTask to post a request built from the current user's id and the viewed id. The task's
 * onPostExecute hands the response to handleResponse, which fills the name, title, location,
 * avatar, child grid (through addChildGrid), friend count and description from the response data.
 * The click listeners read userId and imageUrl, and imageUrl is only filled in once the load
 * succeeds. loadTask is cleared when the task finishes or is cancelled, and onDestroy cancels it
 * if it is still running.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;
import app.friends.FriendsDialog;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Holds the running load so onDestroy can cancel it; handleResponse and onCancelled reset it
     * to null.
     */
    private ProfileLoadTask loadTask = null;
    private View profileView;
    /**
     * Stays null until a successful load finds param2, and the avatar tap listener does nothing
     * while it is null.
     */
    String imageUrl;
    /**
     * Taken from the "user_id" extra, defaulting to 0 when absent; used in the load URL, the
     * friends dialog and the child screen extras.
     */
    long userId;
    RelativeLayout friendsButton;

    /**
     * One child cell, built in handleResponse from a collection2 element (listCode, listDesc,
     * optional listValue4) and stored as the image view's tag so the click listener can read the
     * id.
     */
    public static class ChildEntry {
        public long childId;
        public String childName;
        public String childImageUrl;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this,toolbar,true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        profileView = findViewById( R.id.profileContainer );

        Intent intent = getIntent();
        // A missing extra gives 0, so the request path would end in "/0".
        userId = intent.getLongExtra( "user_id", 0 );

        friendsButton = findViewById( R.id.friendsButton );
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the friend list for the viewed user, not the signed-in one, using the
                // platform fragment manager.
                FriendsDialog.newInstance(0,userId).show(ProfileActivity.this.getFragmentManager(),"friend_list");
            }
        });

        ProfileImageView imageView = profileView.findViewById( R.id.profileAvatarImage );
        imageView.setBorderWidth( 2 );
        // Uses the same 'T' colour code as the child grid borders and labels.
        imageView.setBorderColor( KangoUtils.getColorForCode( 'T' ) );

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Before the load completes, or when the profile has no image, tapping the avatar
               // is ignored.
               if ( imageUrl != null ) {
                   Intent intent = new Intent(ProfileActivity.this,ChatImageViewActivity.class);
                   intent.putExtra("image_url",imageUrl);
                   intent.putExtra("image_title",ProfileActivity.this.getTitle());
                   startActivityForResult( intent, 202 );
               }
            }
        });

        // Started only after every view and listener is in place, since handleResponse writes into
        // these views when the task completes.
        loadProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The home item finishes the screen, the same as the toolbar navigation listener.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /*--------------------------------------------------------------------------
     * Private Methods
     *--------------------------------------------------------------------------*/
    private void addChildGrid( LinearLayout parent, List<ChildEntry> list ) {
        // Lays the children out in horizontal rows appended to parent, wrapping to a new row once
        // the summed cell widths reach the screen width; each cell is the avatar plus a name label
        // below it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Width of screen
        int screenWidth = size.x;

        int groupColor = KangoUtils.getColorForCode( 'T' );

        float imageDimension = 68;  // dp
        // Converts 68 dp to pixels; at a density of 2 this gives 136 px.
        int dimension = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, imageDimension, getResources().getDisplayMetrics() );
        int totalWidth = 0;

        LinearLayout childRow = new LinearLayout( this );
        childRow.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        childRow.setOrientation( LinearLayout.HORIZONTAL );

        // Raw pixels, since setMargins takes pixels, so cell spacing does not scale with density.
        int spacing = 14;
        // Label height is this 14 sp size in pixels plus spacing, so one line of text fits under
        // the avatar.
        int fontSize = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 14, Resources.getSystem().getDisplayMetrics() );

        // One params object is shared by every cell, so all cells get the same margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        layoutParams.setMargins( spacing, 12, spacing, 12 );

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams( dimension, dimension );
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams( dimension, fontSize + spacing );
        textParams.setMargins( 0, 4, 0, 0 );

        // A null or empty list skips the loop, and only the single empty row is added below.
        if ( list != null && list.size() > 0 ) {

            Iterator iterator = list.iterator();
            while ( iterator.hasNext() ) {
                ChildEntry entry = (ChildEntry) iterator.next();
                LinearLayout layout = new LinearLayout( this );
                layout.setLayoutParams(layoutParams);
                layout.setOrientation(LinearLayout.VERTICAL);

                ProfileImageView img = new ProfileImageView( this );
                img.setCanvasSize( dimension );
                // The entry travels on the view as its tag, so the click listener reads the id of
                // the child that was tapped.
                img.setTag( entry );
                // Without an image URL the default avatar is set directly instead of being loaded.
                if ( entry.childImageUrl != null ) {
                    KangoUtils.loadImage( img, entry.childImageUrl, AppState.getDefaultAvatar() );
                }
                else {
                    img.setImageDrawable( AppState.getDefaultAvatar() );
                }
                img.setLayoutParams( imageParams );
                img.setBorderWidth( 2 );
                img.setBorderColor( groupColor );
                layout.addView( img );

                TextView textLabel = new TextView( this );
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textLabel.setTypeface( KangoUtils.getRegularTypeface() );
                textLabel.setGravity( Gravity.CENTER );
                textLabel.setTextColor( groupColor );
                textLabel.setLayoutParams( textParams );
                textLabel.setText( entry.childName );
                layout.addView( textLabel );

                // Each cell counts as its width plus left and right margins; at 136 px that is 136
                // + 28 = 164 px.
                totalWidth += dimension + (spacing*2);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if ( tag != null ) {
                            ChildEntry entry = (ChildEntry)tag;
                            Intent intent = new Intent(ProfileActivity.this, ChildEntryActivity.class);
                            // Opens the existing child in read-only mode for the viewed user, with
                            // request code 300.
                            intent.putExtra("addChild", false);
                            intent.putExtra("userId",userId);
                            intent.putExtra("childId",entry.childId);
                            intent.putExtra("readOnly",true);
                            startActivityForResult(intent,300);
                        }
                    }
                });

                // If total is wider then the screen
                if ( totalWidth >= screenWidth ) {
                    parent.addView( childRow );
                    childRow = new LinearLayout( this );
                    childRow.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    childRow.setOrientation( LinearLayout.HORIZONTAL );
                    childRow.addView( layout );
                    // Restarts the running width from just this cell, since it now opens the new
                    // row.
                    totalWidth = dimension + (spacing*2);
                }
                else {
                    childRow.addView( layout );
                }
            }
        }

        // The last row is always added, even when it is empty or holds the only cells.
        parent.addView( childRow );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( loadTask != null ) {
            // A cancelled task calls onCancelled instead of onPostExecute, so handleResponse never
            // touches views of a destroyed screen.
            loadTask.cancel(true);
        }
    }

    private void loadProfile() {
        // The path carries the current user's id and then the viewed user's id; only the URL is
        // passed, so the task posts with no JSON body.
        String url = "UserProfileData/get/" + KangoUtils.getUserId() + "/" + userId;
        loadTask = new ProfileLoadTask();
        loadTask.execute(url);
    }


    /*--------------------------------------------------------------------------
     * ProfileLoadTask
     *--------------------------------------------------------------------------*/
    public class ProfileLoadTask extends AsyncTask<Object, Void, ApiResponse> {

        /**
         * Only assigned on the exception path below.
         */
        ApiResponse result;

        @Override
        protected ApiResponse doInBackground( Object... args ) {
            try {
                // args[0] must be the URL string, and an optional second argument supplies the
                // JSON body.
                String strUrl = (String) args[0];
                JSONObject requestData = null;
                if ( args.length > 1 && args[1] != null ) {
                    requestData = (JSONObject) args[1];
                }
                return KangoUtils.postJsonObject( ProfileActivity.this, strUrl, requestData );
            } catch ( Exception e ) {
                // Any exception becomes a response with code -99 and the exception's message, so
                // onPostExecute always gets a result and handleResponse shows it in an alert.
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null );
                return result;
            }
        }

        protected void handleResponse( ApiResponse result ) {
            // Cleared first so onDestroy will not cancel a task that has already finished.
            loadTask = null;
            if ( result.code == 0 ) {
                try {
                    // Responses of any other type are ignored without updating the screen.
                    if ( result.type.compareTo("UserProfileData/get") == 0 ) {
                        // Profile type; children are not listed for 'P'
                        char profileType = 'X';
                        if ( result.data.has("param3") ) {
                            String param = result.data.getString("param3");
                            // Only the first character of param3 is kept; an empty string throws
                            // here and ends in the alert in the catch below.
                            profileType = param.charAt(0);
                        }

                        // Full Name;
                        String fullName = result.data.getString("param1");
                        // Splitting on a single space leaves empty tokens for repeated spaces,
                        // which is why the second token is checked for emptiness.
                        String[] tokens = fullName.split(" ");

                        // Set shortened name;
                        if ( tokens.length > 1 ) {
                            String secondName = tokens[1];
                            if ( secondName == null || secondName.length() < 1 ) {
                                if ( tokens.length > 2 ) {
                                    secondName = tokens[2];
                                }
                            }
                            if ( secondName != null && secondName.length() > 0 ) {
                                String shortName = tokens[0] + " " + secondName.toUpperCase().charAt(0) + ".";
                                TextView textName = profileView.findViewById( R.id.profileName );
                                textName.setText(shortName);
                                setTitle( "About " + tokens[0] );
                            } else {
                                setTitle( "About " + fullName );
                                TextView textName = profileView.findViewById( R.id.profileName );
                                textName.setText(fullName);
                            }
                        }
                        else {
                            setTitle( "About " + fullName );
                            TextView textName = profileView.findViewById( R.id.profileName );
                            textName.setText(fullName);
                        }

                        TextView textFullName = profileView.findViewById( R.id.profileFullName );
                        textFullName.setText(fullName);

                        // Both parts give "param4, param5", one part is shown alone, and neither
                        // leaves the label empty.
                        String location = "";
                        if ( result.data.has( "param4" ) ) {
                            if ( result.data.has( "param5" ) ) {
                                location = result.data.getString("param4") + ", " + result.data.getString("param5");
                            }
                            else {
                                location = result.data.getString("param4");
                            }
                        }
                        else {
                            if ( result.data.has( "param5" ) ) {
                                location = result.data.getString("param5");
                            }
                        }

                        TextView textLocation = profileView.findViewById( R.id.profileLocation );
                        textLocation.setText(location);

                        // Reset before reading so a profile without param2 turns the avatar tap
                        // off again.
                        imageUrl = null;
                        if ( result.data.has( "param2" ) ) {
                            imageUrl = result.data.getString("param2");
                        }

                        ImageView imageView = profileView.findViewById( R.id.profileAvatarImage );
                        if ( imageUrl != null ) {
                            // The placeholder avatar is passed as the fallback while loading.
                            KangoUtils.loadImage( imageView, imageUrl, AppState.getPlaceholderAvatar());
                        }
                        else {
                            imageView.setImageDrawable( AppState.getPlaceholderAvatar() );
                        }

                        // Get related data
                        JSONArray childrenArray = null;
                        // Children are skipped only for profile type 'P'; a missing param3 leaves
                        // 'X', so children are shown.
                        if ( profileType != 'P' ) {
                            if (result.data.has("collection2")) {
                                childrenArray = result.data.getJSONArray("collection2");
                            }
                        }

                        // Build child list
                        LinearLayout layoutChildren = profileView.findViewById(R.id.profileChildColumn);
                        // Cleared so a repeated load does not stack a second grid under the first.
                        layoutChildren.removeAllViews();

                        if ( childrenArray != null && childrenArray.length() > 0 ) {
                            int childCount = childrenArray.length();

                            ArrayList<ChildEntry> children = new ArrayList<ChildEntry>();
                            for ( int i = 0; i < childCount; i++ ) {
                                // listCode and listDesc are read with getLong and getString, so an
                                // element missing either throws into the catch and no grid is
                                // drawn; listValue4 is optional.
                                JSONObject jsonChild = (JSONObject)childrenArray.get(i);
                                ChildEntry child = new ChildEntry();
                                child.childId = jsonChild.getLong("listCode");
                                child.childName = jsonChild.getString("listDesc");
                                if ( jsonChild.has("listValue4") ) {
                                    child.childImageUrl = jsonChild.getString("listValue4");
                                }
                                children.add(child);
                            }

                            addChildGrid( layoutChildren, children );
                        }

                        int friendCount = 0;
                        if ( result.data.has( "param9" ) ) {
                            // param9 arrives as a string and is parsed, so a non-numeric value
                            // ends in the catch alert.
                            friendCount = Integer.parseInt( result.data.getString( "param9" ) );
                        }

                        TextView textFriendCount = profileView.findViewById( R.id.profileFriendsCount );
                        textFriendCount.setText( Integer.toString( friendCount ) );

                        // With zero friends the button is disabled, so the friend dialog cannot be
                        // opened.
                        if ( friendCount > 0 ) {
                            friendsButton.setEnabled(true);
                        }
                        else {
                            friendsButton.setEnabled(false);
                        }

                        TextView textDescription = profileView.findViewById( R.id.profileAbout );
                        // Without param12 the description keeps whatever text the layout already
                        // had.
                        if ( result.data.has("param12") ) {
                            textDescription.setText( result.data.getString("param12") );
                        }
                    }
                } catch ( Exception e ) {
                    // Any JSON or parse error shows its message in an alert, and fields already
                    // filled above stay as they are.
                    KangoUtils.showAlertDialog( ProfileActivity.this, 0, "Kango", e.getLocalizedMessage() );
                }
            } else {
                // A non-zero code, including -99 from doInBackground, shows the server or
                // exception message.
                KangoUtils.showAlertDialog( ProfileActivity.this, 0, "Kango", result.message );
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel, so only the reference is cleared.
            loadTask = null;
        }

        @Override
        protected void onPostExecute( ApiResponse obj ) {
            // Runs on the UI thread, which is what lets handleResponse update views directly.
            handleResponse(obj);
        }
    }
}
