package model;

import com.google.android.gms.maps.model.Marker;

import delegates.MarkerProxy;

/**
 * The marker that MapDelegate.addMarker returns for options of marker type 1.
 */
public final class PointMarker extends Marker {
    public PointMarker(MarkerProxy delegate) {
        super(delegate);
    }
}
