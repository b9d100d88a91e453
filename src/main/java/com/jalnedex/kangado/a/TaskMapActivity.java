/*
 * Shows the tracked positions of one task as markers on a map and reloads them on a timer while
 * the activity is in the foreground. onCreate requests the map asynchronously, and loadLocations
 * starts a LocationLoadTask only once the activity is resumed and onMapReady has stored the map.
 * The task fetches in the background, and handleResult draws the markers, moves the camera on the
 * first load and posts the next reload on reloadHandler. onPause stops the cycle by dropping
 * pending reloads and cancelling any running task.
 */
package com.jalnedex.kangado.a;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.KangoUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.friends.ApiResponse;

import maps.camera.CameraUpdateFactory;
import maps.camera.MapDelegate;
import com.google.android.gms.maps.MapsInitializer;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskMapActivity extends androidx.appcompat.app.AppCompatActivity
    implements MapReadyListener {
  /**
   * Null until onMapReady runs; loadLocations checks it.
   */
  MapDelegate map;
  View anchorView;
  long taskId;
  /**
   * True until the first locationTrack/get result is handled; while true the map is not cleared
   * and the camera jumps to the last drawn position.
   */
  boolean initialLoad;
  /**
   * Mirrors onResume and onPause, and gates both starting a load and handling its result.
   */
  boolean resumed;
  /**
   * The running load or null; both handleResult and onCancelled reset it so onPause only cancels a
   * live task.
   */
  private LocationLoadTask loadTask = null;
  /**
   * Every scheduled reload goes through this handler so onPause can remove them all at once.
   */
  private final Handler reloadHandler = new Handler();
  public class LocationLoadTask extends AsyncTask<Object, String, ApiResponse> {
    String message;
    PopupWindow progressDialog;
    public LocationLoadTask(String message) {
      this.message = message;
    }
    final TaskMapActivity getActivity() {
      return TaskMapActivity.this;
    }
    ApiResponse result;
    @Override
    protected ApiResponse doInBackground(Object... params) {
      try {
        String query = (String) params[0];
        // loadLocations passes only the query, so data is null there.
        JSONObject data = params.length > 1 && params[1] != null ? (JSONObject) params[1] : null;
        return KangoUtils.postJsonObject(getActivity(), query, data);
      } catch (Exception ex) {
        // Any exception becomes a response with code -99, which handleResult reports through the
        // alert in its else branch.
        result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
      }
      return result;
    }
    protected void handleResult(final ApiResponse result) {
      getActivity().loadTask = null;
      // Clearing loadTask comes first. onPause cancels a running load, whose onCancelled then
      // dismisses the popup; a paused activity draws nothing and schedules no refresh.
      if (!resumed) { return; }
      progressDialog = KangoUtils.dismissPopup(progressDialog);
      // Code 0 is success; a success with another type is ignored after the popup is dismissed.
      if (result.code == 0) {
        if (result.type.compareTo("locationTrack/get") == 0) {
          try {
            if (result.data.has("param1")) setTitle(result.data.getString("param1"));
            JSONArray list = result.data.has("collection1") ? result.data.getJSONArray("collection1") : null;
            LatLng lastkeyPosition = null;
            if (list != null) {
              if (!getActivity().initialLoad) {
                // Refreshes replace all markers instead of adding to them.
                map.clear();
              }
              BitmapDescriptor iconStart = BitmapDescriptorFactory.fromResource(R.drawable.ic_position_start);
              BitmapDescriptor iconFinish = BitmapDescriptorFactory.fromResource(R.drawable.ic_position_finish);
              BitmapDescriptor iconPrevious = BitmapDescriptorFactory.fromResource(R.drawable.ic_position_previous);
              int length = list.length();
              for (int i = 0; i < length; i++) {
                JSONObject obj = (JSONObject) list.get(i);
                String latText = obj.has("listValue") ? obj.getString("listValue") : null;
                String lonText = obj.has("listValue2") ? obj.getString("listValue2") : null;
                String srvText = obj.has("listValue3") ? obj.getString("listValue3") : null;
                // entries without a time value are skipped
                if (srvText != null) {
                  // The value is truncated to whole minutes, e.g. "12.7" gives 12. A parse failure
                  // jumps to the catch below, leaving markers already added and scheduling no
                  // reload.
                  double durVal = Double.parseDouble(srvText);
                  String durText = KangoUtils.formatMinutesAgo((int)durVal);
                  if (latText != null && lonText != null && durText != null) {
                    double  latVal = Double.parseDouble(latText);
                    double  lonVal = Double.parseDouble(lonText);
                    LatLng latLng = new LatLng(latVal, lonVal);
                    lastkeyPosition = latLng;
                    MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(durText);
                    // Icons follow list position, not drawn markers: with one entry, index 0 wins
                    // and it gets the start icon; if entry 0 is skipped, no start icon appears.
                    if (i == 0) {
                      markerOptions.icon(iconStart);
                    }
                    else if (i == (length - 1)) {
                      markerOptions.icon(iconFinish);
                    }
                    else {
                      markerOptions.icon(iconPrevious);
                    }
                    map.addMarker(markerOptions);
                  }
                }
              }
              // Only the first load moves the camera, so later refreshes keep the user's view.
              if (lastkeyPosition != null && getActivity().initialLoad) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastkeyPosition, 18.0F));
              }
              // param2 holds the refresh interval in seconds
              int parsedDelay = 0;
              if (result.data.has("param2")) {
                try {
                  // For example "30" schedules the next load after 30000 ms; a missing or
                  // non-numeric value gives 0 and ends the reload chain.
                  parsedDelay = Integer.parseInt(result.data.getString("param2"));
                } catch (Exception ex) {
                  parsedDelay = 0;
                }
              }
              final int delay = parsedDelay;
              if (delay > 0) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    reloadHandler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        // onPause removes a pending reload, and onResume starts the chain again.
                        loadLocations();
                      }
                    }, delay * 1000);
                  }
                });
              }
            }
            // Cleared even when collection1 is absent, so later results clear the map first.
            initialLoad = false;
          } catch (Exception ex) {
            KangoUtils.showAlertDialog(TaskMapActivity.this, 0, "Kango", ex.getLocalizedMessage());
          }
        }
      }
      else {
        KangoUtils.showAlertDialog(TaskMapActivity.this, 0, "Kango", result.message);
      }
    }
    @Override
    protected void onCancelled() {
      // AsyncTask calls this instead of onPostExecute for a cancelled task, so handleResult never
      // runs for it.
      getActivity().loadTask = null;
      progressDialog = KangoUtils.dismissPopup(progressDialog);
    }
    @Override
    protected void onPostExecute(ApiResponse result) {
      handleResult(result);
    }
    @Override
    protected void onPreExecute() {
      // Posted to the view so the popup is shown once the view can anchor it.
      getActivity().anchorView.post(new Runnable() {
        @Override
        public void run() {
          progressDialog = KangoUtils.showPopup(getActivity(), anchorView, message);
        }
      });
    }
  }
  private void loadLocations() {
    // Nothing is loaded before the map is ready; onMapReady starts the first load then.
    if (resumed && map != null) {
      // For user 7 and task 42 the query is "locationTrack/get/7/42".
      String query = "locationTrack/get" + "/" +
          KangoUtils.getUserId() + "/" + taskId;
      loadTask = new LocationLoadTask("Loading...");
      loadTask.execute(query);
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_taskmap);
    Toolbar toolbar = findViewById(R.id.toolbar);
    KangoUtils.setupToolbar(this, toolbar, true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    anchorView = toolbar.getRootView();
    // -1 when the extra is absent, and it is sent in the query unchanged.
    taskId = getIntent().getLongExtra("task_id", -1);
    initialLoad = true;
    try {
      // If this or the fragment lookup fails, onStub gets the error and the map never becomes
      // ready, so nothing loads.
      MapsInitializer.initialize(getApplicationContext());
      SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tasks_map);
      mapFragment.getMapAsync(this);
    } catch (Exception ex) {
      KangoUtils.onStub(ex.toString());
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No items are added to the menu.
    return true;
  }
  @Override
  public void onPause() {
    resumed = false;
    // A null token removes every pending reload on this handler.
    reloadHandler.removeCallbacksAndMessages(null);
    if (loadTask != null) {
      // cancel(true) may interrupt the background request; onCancelled then dismisses the popup.
      loadTask.cancel(true);
    }
    super.onPause();
  }
  @Override
  public void onResume() {
    super.onResume();
    // Set before loadLocations so its guard passes; on the first resume the map is usually still
    // null, leaving the load to onMapReady.
    resumed = true;
    loadLocations();
  }
  @Override
  public void onMapReady(MapDelegate map) {
    this.map = map;
    // If the map arrives while paused, this does nothing and onResume loads later.
    loadLocations();
  }
}
