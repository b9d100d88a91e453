/*
 * Binder interface that returns camera-update and map-view delegates and works with
 * CameraUpdateProxy wrappers. Its methods also cover camera animation and movement, map type and a
 * projection delegate. Every method can throw RemoteException, because the calls may cross a
 * process boundary.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import delegates.ProjectionProxy;
import dynamic.CameraUpdateProxy;

public interface IMapFactoryDelegate extends IInterface {
    void animateCamera(CameraUpdateProxy cameraUpdateProxy, int duration) throws RemoteException;

    ICameraUpdateFactoryDelegate getCameraUpdateFactory() throws RemoteException;

    IMapViewDelegate getMapView(CameraUpdateProxy iObjectWrapper) throws RemoteException;

    int getMapType() throws RemoteException;

    ProjectionProxy getProjectionDelegate() throws RemoteException;

    void moveCameraWithPadding(CameraUpdateProxy cameraUpdateProxy, int padding) throws RemoteException;

    void setMapContext(CameraUpdateProxy iObjectWrapper) throws RemoteException;
}
