// Stand-in for com.google.android.gms.maps.GoogleMapOptions (Google Play services maps, not
// available here). Only the type is used (maps.internal.IMapViewDelegate).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
