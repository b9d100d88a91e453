/*
 * Binder interface for a ready map: adding markers, clearing the map and moving the camera.
 * GoogleMapProxy implements it across processes.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import delegates.MarkerProxy;
import com.google.android.gms.maps.model.MarkerOptions;
import dynamic.CameraUpdateProxy;

public interface IGoogleMapDelegate extends IInterface {
    MarkerProxy addMarker(MarkerOptions markerOptions) throws RemoteException;

    void clear() throws RemoteException;

    void moveCamera(CameraUpdateProxy cameraUpdateProxy) throws RemoteException;
}
