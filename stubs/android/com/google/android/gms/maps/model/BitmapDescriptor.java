// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps, not
// available here): the icon of a marker, kept as the drawable resource it comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
