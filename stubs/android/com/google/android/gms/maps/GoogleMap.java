// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not available
// here). The map is the app's own maps.camera.MapDelegate (addMarker, moveCamera, clear) over the
// map delegate that the map fragments hand out; nothing is drawn.
package com.google.android.gms.maps;

import maps.camera.MapDelegate;
import maps.internal.IGoogleMapDelegate;

public class GoogleMap extends MapDelegate {
    public GoogleMap(IGoogleMapDelegate delegate) {
        super(delegate);
    }
}
