// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps, not
// available here): what a marker shows, built by the app and handed to GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import delegates.ParcelUtils;

public class MarkerOptions implements Parcelable {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean draggable;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * 0 for a plain marker; only advanced marker options, which nothing here builds, give 1.
     */
    public int getMarkerType() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeTypedObject(dest, position);
        dest.writeString(title);
        dest.writeInt(icon == null ? 0 : icon.getResourceId());
        dest.writeInt(draggable ? 1 : 0);
    }
}
