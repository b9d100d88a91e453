// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services maps, not available
// here): a platform android.app.Fragment, usable from a layout's <fragment> element, whose map is
// an in-process delegate that keeps the markers and the camera and draws nothing. getMapAsync
// hands the map over at once.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.internal.InProcessGoogleMap;

public class MapFragment extends Fragment {
    private final InProcessGoogleMap map = new InProcessGoogleMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.getMapAsync(callback);
    }

    /**
     * The map's markers and camera, for reading what the map shows.
     */
    public InProcessGoogleMap getInProcessMap() {
        return map;
    }
}
