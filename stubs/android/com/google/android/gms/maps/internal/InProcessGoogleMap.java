// Stand-in for the Google Play services side of one map (Play services is not available here).
// It implements the app's maps.internal.IGoogleMapDelegate in this process: it keeps the markers
// and the camera position and draws nothing. Its binder is local, so the app's map-ready stub
// takes it as it is.
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import delegates.MarkerProxy;
import delegates.MarkerProxyFactory;
import delegates.RemoteStub;
import maps.internal.IGoogleMapDelegate;
import maps.internal.IOnMapReadyCallback;
import maps.internal.MapReadyCallbackStub;
import dynamic.CameraUpdateProxy;

public final class InProcessGoogleMap extends RemoteStub implements IGoogleMapDelegate {
    private final List<ShownMarker> shown = new ArrayList<>();
    private CameraPosition cameraPosition;

    public InProcessGoogleMap() {
        super("com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }

    /**
     * Hands this map to the callback at once, through the app's map-ready stub, as a GoogleMap.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        IOnMapReadyCallback ready = new MapReadyCallbackStub() {
            @Override
            public void onMapReady(IGoogleMapDelegate delegate) {
                callback.onMapReady(new GoogleMap(delegate));
            }
        };
        ready.onMapReady(this);
    }

    @Override
    public MarkerProxy addMarker(MarkerOptions options) {
        ShownMarker marker = new ShownMarker(options);
        shown.add(marker);
        return marker;
    }

    @Override
    public void clear() {
        shown.clear();
    }

    @Override
    public void moveCamera(CameraUpdateProxy update) {
        cameraPosition = InProcessCameraUpdateFactory.positionOf(update);
    }

    /**
     * The options of the markers on the map, oldest first.
     */
    public List<MarkerOptions> getMarkers() {
        List<MarkerOptions> markers = new ArrayList<>();
        for (ShownMarker marker : shown) {
            markers.add(marker.options);
        }
        return markers;
    }

    /**
     * Where the last camera move went; null before the first move.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    private final class ShownMarker extends RemoteStub implements MarkerProxy {
        final MarkerOptions options;

        ShownMarker(MarkerOptions options) {
            super(MarkerProxyFactory.DESCRIPTOR);
            this.options = options;
        }

        @Override
        public void remove() {
            shown.remove(this);
        }
    }
}
