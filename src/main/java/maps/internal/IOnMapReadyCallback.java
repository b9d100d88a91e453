/*
 * Binder callback that receives the map delegate once the map is ready.
 */
package maps.internal;

import android.os.IInterface;

public interface IOnMapReadyCallback extends IInterface {
    void onMapReady(IGoogleMapDelegate iGoogleMapDelegate);
}
