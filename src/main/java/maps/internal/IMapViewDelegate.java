/*
 * Binder interface for a map view that is driven from outside. It mirrors the Android lifecycle
 * callbacks from onCreate to onDestroy, including saved state and low memory. Views, inflaters and
 * options cross the boundary as CameraUpdateProxy wrappers or as a Bundle. getMapAsync takes an
 * IOnMapReadyCallback, such as a MapReadyCallbackStub subclass.
 */
package maps.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import dynamic.CameraUpdateProxy;

public interface IMapViewDelegate extends IInterface {
    void getMapAsync(IOnMapReadyCallback iOnMapReadyCallback) throws RemoteException;

    void initialize(CameraUpdateProxy cameraUpdateProxy, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException;

    CameraUpdateProxy onCreateView(CameraUpdateProxy inflater, CameraUpdateProxy container, Bundle bundle) throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onCreateDelegate() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
