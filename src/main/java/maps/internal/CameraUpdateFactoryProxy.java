/*
 * Client-side binder proxy for ICameraUpdateFactoryDelegate. newLatLngZoom writes the position as
 * a typed object and the zoom as a float into a parcel from RemoteProxy, then sends it as
 * transaction 9. It turns the binder in the reply into a CameraUpdateProxy. The descriptor string
 * passed to the superclass names the remote interface.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import delegates.ParcelUtils;
import delegates.RemoteProxy;
import dynamic.CameraUpdateProxy;

final class CameraUpdateFactoryProxy extends RemoteProxy implements ICameraUpdateFactoryDelegate {

    CameraUpdateFactoryProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final CameraUpdateProxy newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeTypedObject(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = transactForResult(9, data);
        CameraUpdateProxy result = CameraUpdateProxy.Factory.asInterface(reply.readStrongBinder());
        // The reply is recycled only after the binder has been read out of it; the returned proxy
        // keeps just that binder.
        reply.recycle();
        return result;
    }
}
