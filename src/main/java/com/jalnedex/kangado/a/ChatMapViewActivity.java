/*
 * Lets the user pick a location to share in chat. Once the map is ready and location permission is
 * granted, each fused-provider fix that moves at least 25 metres recentres the map, moves the
 * marker and starts a nearby places search. PlacesSearchTask fetches the places JSON off the main
 * thread through getPlaces, parses it into PlaceItem rows and hands them to a PlacesAdapter on the
 * results list. Tapping a row, or the save button once a fix exists, returns the launching intent
 * with location_str, latitude and longitude extras and RESULT_OK. Only one search is kept in
 * searchTask, and starting another cancels the previous one.
 */
package com.jalnedex.kangado.a;

import maps.camera.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import app.friends.ApiResponse;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jalnedex.kangado.a.util.KangoUtils;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMapViewActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback {
    /**
     * Set by onMapReady; until then onLocationChanged ignores every fix.
     */
    GoogleMap map;

    LocationManager locationManager = null;
    /**
     * The last accepted fix. Both the 25 m test and the save button read it, and it stays null
     * until a fix arrives after the map is ready.
     */
    Location lastLocation;
    /**
     * The single location marker, which is replaced rather than added to on each accepted fix.
     */
    Marker locationMarker;

    ListView resultsList;
	/**
	 * The current search, or null when none is running. searchPlaces reads it to cancel the old
	 * search, and onCancelled reads it to tell whether a newer search has taken its place.
	 */
	private PlacesSearchTask searchTask = null;

    /**
     *    Registers a callback for an Activity result to callback to request Permissions.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), (Boolean granted) -> { onPermissionResult(granted); });
 
    /**
     *  Ensure Location permissions are enabled.
     *
     *  @return true if we have access permissions.
     */
    private boolean ensureLocationPermission() {
        if (KangoUtils.hasLocationPermission(this)) {
            // Permission is already granted, so updates start now; otherwise they start from
            // onPermissionResult after the user answers the request.
            startLocationUpdates();
            return true;
        }
        // The registered ActivityResultCallback gets the result of this request
        permissionLauncher.launch(permission.ACCESS_COARSE_LOCATION);
        // onCreate ignores this result; the permission callback drives the rest.
        return false;
    }

    /**
     * Adapts a list of PlaceItem objects, using each row position as its item id.
     */
    private class PlacesAdapter extends BaseAdapter {
		private LayoutInflater inflater; 
		private List places;
		
		public PlacesAdapter(Context context, List places) {
			this.places = places;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int position) {
			return places.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlaceItem place;
			View rowView = convertView;
			ViewHolder holder;

			// Items come only from showResults, which adds only PlaceItem objects; a null item
			// leaves the row's earlier text in place.
			place = (PlaceItem)getItem(position); 
            // The two text views are inflated and cached only for a new row; recycled rows reuse
            // the holder stored in their tag.
            if (rowView == null) {
                holder = new ViewHolder();

				rowView = inflater.inflate(R.layout.place_row, null);
				holder.nameView = rowView.findViewById(R.id.placeName);
				holder.vicinityView = rowView.findViewById(R.id.placeVicinity);

				rowView.setTag(holder);
            } 
  
            if (place != null) {
                holder = (ViewHolder) rowView.getTag();
 
				holder.nameView.setText(place.name);
				holder.vicinityView.setText(place.vicinity);
            }
          
            return rowView;
        }
    }

    /**
     * Holds a row's text views in its tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView vicinityView;
    }

    /**
     * One search hit, filled by showResults from a result's name, vicinity and geometry.location
     * lat/lng.
     */
    public class PlaceItem {
		String name;
		String vicinity;
		double latitude;
		double longitude;
    }
    
	/** GETs the Places URL. Code 0 carries the reply body as the message; -2 is a non-200 status and -3 a network failure. */
	static ApiResponse getPlaces(String urlString) {
		ApiResponse resp = new ApiResponse();
		try {
			URL url = new URL(urlString);
			// Each call opens a fresh connection with 5000 ms connect and read timeouts.
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(5000);
			httpConn.addRequestProperty("User-Agent", "kangado-a");
			httpConn.addRequestProperty("Accept", "Application/json");
			httpConn.connect();

			int code = httpConn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				StringBuffer buff = new StringBuffer();
				String line;
				// readLine drops line breaks, so the body is joined into one line; JSON parsing is
				// unaffected.
				while ((line = reader.readLine()) != null) {
					buff.append(line);
				}
				reader.close();

				// Server returns the data that user requested
				resp.code = 0;
				resp.message = buff.toString();
			} else {
				resp.code = -2;
				resp.message = httpConn.getResponseMessage();
			}
		} catch (SocketTimeoutException sockEx) {
			resp.code = -3;
			resp.message = "Unable to connecto to the internet!";
		} catch (Exception ee) {
			resp.code = -3;
			resp.message = ee.getLocalizedMessage();
		}
		return resp;
	}

	/**
	 * Runs one places search for fixed coordinates. The result reaches showResults on the main
	 * thread, or onCancelled runs instead if searchPlaces replaced this task.
	 */
	public class PlacesSearchTask extends AsyncTask<Object, Void, ApiResponse> {
		ApiResponse result;
		double latitude;
		double longitude;

		public PlacesSearchTask(double lat, double lon) {
			latitude = lat;
			longitude = lon;
		}

		/** do the work in the background */
		@Override
		protected ApiResponse doInBackground(Object... params) {
			try {
				ApiResponse resp = new ApiResponse();
				try {
					// Coordinates are appended with Double.toString, e.g. lat 37.5 and lon -122.25
					// give "location=37.5,-122.25". The radius is fixed at 1000.
					// The places base URL (setting "kangado_placesurl") can point the search at another host.
					StringBuffer placesString = new StringBuffer(KangoUtils.getPlacesBaseUrl() + "search/json?key=YOUR_API_KEY&radius=1000&sensor=true&");
					placesString.append("location=");
					placesString.append(latitude);
					placesString.append(",");
					placesString.append(longitude);

					// getPlaces catches its own errors, so the codes returned here are the ones
					// getPlaces sets.
					return getPlaces(placesString.toString());
				} catch (Exception ee) {
					resp.code = -3;
					resp.message = ee.getLocalizedMessage();
				}

				return resp;
			} catch (Exception e) {
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
				return result;
			}
		}

		/** called when the background thread has a result
		 * @param result */
		@Override
		protected void onPostExecute(ApiResponse result) {
			showResults(result);
		}

		/** called to display the results */
		protected void showResults(ApiResponse result) {
			// The slot is cleared first, so a later location change starts a fresh search without
			// cancelling this finished one.
			searchTask = null;
			try {
				// Only a successful reply longer than 10 characters is parsed; anything else, such
				// as code -2 with the HTTP status text, falls through to the alert below.
				if (result.code == 0 && result.message != null && result.message.length() > 10) {
					JSONObject obj = new JSONObject(result.message);
					if (obj.has("results")) {
						String name;
						String vicinity;
						double lat;
						double lon;
						List places = new ArrayList();
						JSONObject pobj;
						JSONArray items = obj.getJSONArray("results");
						for(int i = 0; i < items.length(); i++) {
							pobj = items.getJSONObject(i);
							// A result missing name, vicinity, geometry, location, lat or lng is
							// skipped rather than failing the whole list.
							if (pobj.has("name") && pobj.has("geometry") && pobj.has("vicinity")) {
								JSONObject geo = pobj.getJSONObject("geometry");
								if (geo.has("location")) {
									JSONObject loc = geo.getJSONObject("location");
									if (loc.has("lat") && loc.has("lng")) {
										PlaceItem place = new PlaceItem();
										place.name = pobj.getString("name");
										place.vicinity = pobj.getString("vicinity");
										place.latitude = loc.getDouble("lat");
										place.longitude = loc.getDouble("lng");
										places.add(place);
									}
								}
							}
						}
						// Every search puts a new adapter on the list. A reply without "results"
						// leaves the previous list in place and shows no alert.
						ChatMapViewActivity.PlacesAdapter adapter = new PlacesAdapter(ChatMapViewActivity.this, places);
						resultsList.setAdapter(adapter);
					}
					return;
				}
				KangoUtils.showAlertDialog(ChatMapViewActivity.this, 0, "Kango", result.message);
			} catch (Exception e) {
				// JSON errors, such as an HTML page returned with code 0, are reported with the
				// parser's message.
				KangoUtils.showAlertDialog(ChatMapViewActivity.this, 0, "Kango", e.getLocalizedMessage());
			}
		}

		/** cancelled request
		 * */
		@Override
		protected void onCancelled() {
			// A newer search may have replaced this one already.
			if (searchTask == this) {
				searchTask = null;
			}
		}
    }
    
    private void searchPlaces(double lat, double lon) {
        // With cancel(true), the old task gets onCancelled instead of onPostExecute, so only the
        // newest search fills the list.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new PlacesSearchTask(lat, lon);
        searchTask.execute();
    }

    /**
     * Start location updates.
     *
     * Does nothing if the location permission has not been granted.
     */
    private void startLocationUpdates() {
        // Created lazily because both the initial permission check and the permission callback can
        // reach here.
        if (locationManager == null) {
            locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {

            // Fixes come at most every 12000 ms with no distance filter; the 25 m filter is
            // applied in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 12000, 0, this);
        }
    }

    /**
     *  Callback received when a permissions request has been completed.
     */
    private void onPermissionResult(Boolean isGranted) {
        // A denial leaves updates off with no message, so the list stays empty and the save button
        // does nothing.
        if (isGranted) {
            startLocationUpdates();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The map arrives asynchronously in onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        
        resultsList = findViewById(R.id.placesList);
        resultsList.setClickable(true);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListAdapter adapter = resultsList.getAdapter();
                PlaceItem place = (PlaceItem)adapter.getItem(position);
                if (place != null) {
                    // The intent that started this activity is reused as the result, so its own
                    // extras go back too.
                    Intent resultIntent = getIntent();

                    // Joins name and vicinity with three spaces, for example "Cafe   Main St".
                    resultIntent.putExtra("location_str", place.name + "   " + place.vicinity);
                    resultIntent.putExtra("latitude", place.latitude);
                    resultIntent.putExtra("longitude", place.longitude);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        Button currentSave = findViewById(R.id.saveCurrentLocButton);
        currentSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a fix has been accepted, because lastLocation stays null
                // before that.
                if (lastLocation != null) {
                    String locStr = KangoUtils.getFullName() + " shared a location!";

                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("location_str", locStr);
                    resultIntent.putExtra("latitude", lastLocation.getLatitude());
                    resultIntent.putExtra("longitude", lastLocation.getLongitude());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // Called last so that the list and the button exist before the first fix can arrive.
        ensureLocationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the menu without adding any items.
        return true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            try {
                // Stops fixes so the listener is not called after the activity is gone; any
                // exception is ignored.
                locationManager.removeUpdates(this);
                locationManager = null;
            } catch (Exception e) { }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
		if (map != null) {
	    	// Accepts the first fix, or any move of 25 metres or more. For example, a fix 10 m
	    	// from the last one changes nothing and starts no search.
	    	if (lastLocation == null || lastLocation.distanceTo(location) >= 25) {
	    		lastLocation = location;
                LatLng coords = new LatLng(location.getLatitude(), location.getLongitude());
                // Zooms to level 15 around the new position.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 15));
            
                if (locationMarker != null) {
                    locationMarker.remove();
                }
                
                MarkerOptions marker = new MarkerOptions().position(coords).draggable(true);
                locationMarker = map.addMarker(marker);
	    		
	    		// Each accepted fix replaces any running search.
	    		searchPlaces(location.getLatitude(), location.getLongitude());
	    	}
		}
    }

}
