package com.jalnedex.kangado.a;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import maps.camera.MapDelegate;

/**
 * Receives the map as the app's MapDelegate. It is an OnMapReadyCallback, so a map fragment's
 * getMapAsync takes it and the map it delivers reaches onMapReady(MapDelegate).
 */
public interface MapReadyListener extends OnMapReadyCallback {
    void onMapReady(MapDelegate map);

    @Override
    default void onMapReady(GoogleMap googleMap) {
        onMapReady((MapDelegate) googleMap);
    }
}
