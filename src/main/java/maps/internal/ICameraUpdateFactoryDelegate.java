/*
 * Binder interface that builds a camera update for a given position and zoom level.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import dynamic.CameraUpdateProxy;

public interface ICameraUpdateFactoryDelegate extends IInterface {
    CameraUpdateProxy newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;
}
