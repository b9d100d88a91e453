/*
 * Client-side binder proxy for IGoogleMapDelegate, built by MapReadyCallbackStub when the map
 * object lives in another process. Each method fills a parcel from RemoteProxy and sends it under
 * its own transaction code. Only addMarker reads a reply, and it wraps the returned binder as a
 * MarkerProxy. clear and moveCamera send their call without reading any result.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import delegates.MarkerProxy;
import delegates.MarkerProxyFactory;
import delegates.ParcelUtils;
import delegates.RemoteProxy;
import com.google.android.gms.maps.model.MarkerOptions;
import dynamic.CameraUpdateProxy;

final class GoogleMapProxy extends RemoteProxy implements IGoogleMapDelegate {

    GoogleMapProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }

    @Override
    public final MarkerProxy addMarker(MarkerOptions markerOptions) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeTypedObject(data, markerOptions);
        // The reply is read for the new marker's binder and then recycled; the returned
        // MarkerProxy keeps only that binder.
        Parcel reply = transactForResult(11, data);
        MarkerProxy marker = MarkerProxyFactory.asInterface(reply.readStrongBinder());
        reply.recycle();
        return marker;
    }

    @Override
    public final void clear() throws RemoteException {
        // clear carries no arguments, so the fresh parcel goes out with nothing written into it.
        transact(14, obtainParcel());
    }

    @Override
    public final void moveCamera(CameraUpdateProxy cameraUpdateProxy) throws RemoteException {
        Parcel data = obtainParcel();
        // The camera update is sent as its binder interface, not as flattened data.
        ParcelUtils.writeStrongInterface(data, cameraUpdateProxy);
        transact(5, data);
    }
}
