// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not available
// here): a marker that GoogleMap.addMarker put on the map, backed by the map's marker delegate.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import androidx.core.util.Preconditions;

import delegates.MarkerProxy;
import model.RemoteFailure;

public class Marker {
    private final MarkerProxy delegate;

    public Marker(MarkerProxy delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    public void remove() {
        try {
            delegate.remove();
        } catch (RemoteException e) {
            throw new RemoteFailure(e);
        }
    }
}
