// Stand-in for the Google Play services side of the camera update factory (Play services is not
// available here). It implements the app's maps.internal.ICameraUpdateFactoryDelegate in this
// process: each update carries the camera position that InProcessGoogleMap.moveCamera applies.
package com.google.android.gms.maps.internal;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import delegates.RemoteStub;
import maps.internal.ICameraUpdateFactoryDelegate;
import dynamic.CameraUpdateProxy;

public final class InProcessCameraUpdateFactory extends RemoteStub implements ICameraUpdateFactoryDelegate {

    public InProcessCameraUpdateFactory() {
        super("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public CameraUpdateProxy newLatLngZoom(LatLng latLng, float zoom) {
        return new PositionUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    static CameraPosition positionOf(CameraUpdateProxy update) {
        if (update instanceof PositionUpdate) {
            return ((PositionUpdate) update).position;
        }
        throw new IllegalArgumentException("not a camera update of this map: " + update);
    }

    private static final class PositionUpdate extends CameraUpdateProxy.Factory {
        final CameraPosition position;

        PositionUpdate(CameraPosition position) {
            this.position = position;
        }
    }
}
