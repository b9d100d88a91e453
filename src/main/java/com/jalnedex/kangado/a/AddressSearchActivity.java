/*
 * Lets the user type a query, runs a place text search off the main thread, lists the usable
 * places, and on a tap posts the chosen place to the server as a new saved address before
 * returning it to the caller. The activeTask field is shared by both background tasks and works as
 * a single-flight lock: a search or save is refused while another task runs, and each task clears
 * it in onPostExecute or onCancelled. The places list is also the adapter's backing list, so the
 * search task refills it in place and then notifies the adapter, and a tap indexes into that same
 * list.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds an address by Google Places text search and saves the chosen place as one of the user's
 * addresses (address/add), so that it has an id the requests can use. Extras in: "type" int,
 * "title" String, "code" long. Result OK: "code" String (the saved address id), "label" (the
 * place name) and "address".
 */
public class AddressSearchActivity extends AppCompatActivity {

    /**
     * One place from the search reply.
     */
    private static class PlaceItem {
        String name;
        String address;
        double latitude;
        double longitude;
    }

    private EditText searchEdit;
    private TextView statusText;
    private ListView resultsList;
    /**
     * PlaceAdapter wraps this same list instance, so it must be changed in place with clear and
     * add; assigning a new list would leave the adapter showing the old one.
     */
    private final List<PlaceItem> places = new ArrayList<>();
    /**
     * Non-null while a search or save task runs; both tasks set it back to null when they finish
     * or are cancelled, which lets searchPlaces and saveAddress start work again.
     */
    private AsyncTask activeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);

        statusText = findViewById(R.id.address_search_status);
        searchEdit = findViewById(R.id.address_search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action starts a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPlaces();
                    return true;
                }
                return false;
            }
        });
        Button searchButton = findViewById(R.id.address_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchPlaces();
            }
        });

        resultsList = findViewById(R.id.address_results_list);
        resultsList.setAdapter(new PlaceAdapter());
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position indexes places directly because the adapter is backed by that
                // list.
                saveAddress(places.get(position));
            }
        });
    }

    private void searchPlaces() {

        String query = searchEdit.getText().toString().trim();
        // A query that is empty after trimming, or any task still running, is ignored silently, so
        // a second search or a save cannot overlap the first and race on places and activeTask.
        if (query.length() == 0 || activeTask != null)
            return;
        statusText.setText("Searching...");
        activeTask = new PlacesSearchTask();
        activeTask.execute(query);
    }

    private void saveAddress(PlaceItem place) {

        // A save is refused while a search or an earlier save is still running.
        if (activeTask != null)
            return;
        try {
            // The place goes out in the server's list fields: name as listDesc, address as
            // listValue, and the coordinates as decimal strings in listValue3 and listValue4, e.g.
            // latitude 51.5074 becomes "51.5074".
            JSONObject data = new JSONObject();
            data.put("listDesc", place.name);
            data.put("listValue", place.address);
            data.put("listValue3", Double.toString(place.latitude));
            data.put("listValue4", Double.toString(place.longitude));
            // activeTask is set before execute so a quick second tap is refused; the user id is
            // appended to the path, e.g. user 42 posts to "address/add/42".
            activeTask = new SaveAddressTask(place);
            activeTask.execute("address/add/".concat(Long.toString(KangoUtils.getUserId())), data);
        }
        catch (Exception ex) {
            KangoUtils.showAlertDialog(this, 0, "Kango", ex.getLocalizedMessage());
        }
    }

    /**
     * GETs the Places text search for the query (params[0]) from the Places host setting. Code 0
     * carries the reply body as the message; -2 is a non-200 status and -3 a network failure.
     */
    private class PlacesSearchTask extends AsyncTask<Object, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Object... params) {

            try {
                // The query is URL-encoded as UTF-8 so spaces and symbols survive in the query
                // string, e.g. "main st" becomes "main+st".
                return ChatMapViewActivity.getPlaces(KangoUtils.getPlacesBaseUrl()
                        + "textsearch/json?key=YOUR_API_KEY&sensor=true&query=" + URLEncoder.encode((String) params[0], "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always available on the platform; this branch only reports the failure
                // with the network-failure code -3.
                return new ApiResponse(-3, ex.getLocalizedMessage(), "Error", null);
            }
        }

        /**
         * Entries need a name, an address ("formatted_address", else "vicinity") and
         * geometry.location lat/lng; others are skipped.
         */
        @Override
        protected void onPostExecute(ApiResponse result) {

            // Cleared first so a new search can start even if parsing below throws; old results
            // are dropped before parsing so a failed search does not show stale places.
            activeTask = null;
            places.clear();
            try {
                // A non-zero code shows the task's message as the status and leaves the list
                // empty.
                if (result.code != 0) {
                    statusText.setText(result.message);
                } else {
                    JSONObject obj = new JSONObject(result.message);
                    // A reply without "results" is treated as an empty array and ends with "No
                    // places found".
                    JSONArray items = obj.has("results") ? obj.getJSONArray("results") : new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject pobj = items.getJSONObject(i);
                        String address = pobj.has("formatted_address") ? pobj.getString("formatted_address")
                                : (pobj.has("vicinity") ? pobj.getString("vicinity") : null);
                        // Entries without a name, any address or geometry are skipped rather than
                        // failing the whole list.
                        if (!pobj.has("name") || address == null || !pobj.has("geometry"))
                            continue;
                        JSONObject geo = pobj.getJSONObject("geometry");
                        if (!geo.has("location"))
                            continue;
                        JSONObject loc = geo.getJSONObject("location");
                        if (!loc.has("lat") || !loc.has("lng"))
                            continue;
                        PlaceItem place = new PlaceItem();
                        place.name = pobj.getString("name");
                        place.address = address;
                        place.latitude = loc.getDouble("lat");
                        place.longitude = loc.getDouble("lng");
                        places.add(place);
                    }
                    // The status tells whether anything usable came back after the filtering
                    // above.
                    statusText.setText(places.isEmpty() ? "No places found" : "Tap a place to use it");
                }
            } catch (Exception ex) {
                // Malformed JSON shows the exception text; places added before the failure stay in
                // the list and are still shown.
                statusText.setText(ex.getLocalizedMessage());
            }
            ((PlaceAdapter) resultsList.getAdapter()).notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {

            // A cancelled search leaves places and the status as they were; only the lock is
            // released.
            activeTask = null;
        }
    }

    /**
     * Posts the chosen place (params: url, JSON body). The reply's param1 is the new address id;
     * the saved list is then fetched again and the place goes back to the caller.
     */
    private class SaveAddressTask extends AsyncTask<Object, Void, ApiResponse> {

        PlaceItem place;
        PopupWindow loadingPopup;

        SaveAddressTask(PlaceItem place) {

            this.place = place;
        }

        @Override
        protected void onPreExecute() {

            // The popup covers the screen while the post runs and is dismissed in both
            // onPostExecute and onCancelled.
            loadingPopup = KangoUtils.showPopup(AddressSearchActivity.this, resultsList.getRootView(), "Saving");
        }

        @Override
        protected ApiResponse doInBackground(Object... params) {

            try {
                return KangoUtils.postJsonObject(AddressSearchActivity.this, (String) params[0], (JSONObject) params[1]);
            }
            catch (Exception ex) {
                // Any failure in the post, including a network error, becomes code -99 so
                // onPostExecute shows it in a dialog.
                return new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
            }
        }

        @Override
        protected void onPostExecute(ApiResponse result) {

            // The lock is released before anything else so an error dialog below does not leave
            // the screen stuck.
            activeTask = null;
            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
            try {
                // Success needs both code 0 and a reply of type "address/add"; code 0 with any
                // other type does nothing and the screen stays open.
                if (result.code == 0 && result.type.compareTo("address/add") == 0) {
                    // Asks DonevilleDataFetch to fetch "addresses" again so the saved list
                    // includes the new address.
                    Intent intent = new Intent(AddressSearchActivity.this, DonevilleDataFetch.class);
                    intent.setData(Uri.parse("addresses"));
                    startService(intent);

                    Intent data = new Intent();
                    // param1 of the reply is the new address id, returned as a String under "code"
                    // like the ids AddressesListActivity returns.
                    data.putExtra("code", result.data.getString("param1"));
                    data.putExtra("label", place.name);
                    data.putExtra("address", place.address);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else if (result.code != 0)
                    KangoUtils.showAlertDialog(AddressSearchActivity.this, 0, "Kango", result.message);
            }
            catch (Exception ex) {
                // A reply without data or param1 lands here and is shown as a dialog instead of
                // closing the screen.
                KangoUtils.showAlertDialog(AddressSearchActivity.this, 0, "Kango", ex.getLocalizedMessage());
            }
        }

        @Override
        protected void onCancelled() {

            activeTask = null;
            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
        }
    }

    private class PlaceAdapter extends ArrayAdapter<PlaceItem> {

        PlaceAdapter() {

            // Backed by places, so notifyDataSetChanged after the search task refills that list is
            // enough to redraw.
            super(AddressSearchActivity.this, R.layout.address_list_row, places);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.address_list_row, parent, false);
            PlaceItem place = getItem(position);
            TextView labelText = row.findViewById(R.id.address_label_text);
            labelText.setText(place.name);
            TextView addressText = row.findViewById(R.id.address_line_text);
            addressText.setText(place.address);
            ImageView checkIcon = row.findViewById(R.id.address_check_icon);
            // The check icon is always hidden here, since none of the search results is saved yet.
            checkIcon.setVisibility(View.INVISIBLE);
            return row;
        }
    }
}
