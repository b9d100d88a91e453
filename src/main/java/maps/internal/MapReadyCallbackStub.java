/*
 * Receiving side of IOnMapReadyCallback. RemoteStub passes each incoming transaction here, and
 * this class decodes code 1 into a call to the onMapReady that subclasses supply. It reads the
 * map's binder and uses the local object when one exists in this process, or wraps it in
 * GoogleMapProxy otherwise. It then writes a no-exception reply.
 */
package maps.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import delegates.ParcelUtils;
import delegates.RemoteStub;

public abstract class MapReadyCallbackStub extends RemoteStub implements IOnMapReadyCallback {
    public MapReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        // Code 1 is the only one handled here. Any other code returns false, so the transaction is
        // reported as not handled.
        if (code != 1) {
            return false;
        }
        IBinder binder = in.readStrongBinder();
        IGoogleMapDelegate googleMap;
        // A null binder is passed on to onMapReady as a null map; subclasses must accept that.
        if (binder == null) {
            googleMap = null;
        } else {
            // queryLocalInterface returns the real object when the map lives in this process,
            // which avoids a binder round trip. Otherwise the binder gets a GoogleMapProxy.
            IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
            if (local instanceof IGoogleMapDelegate) {
                googleMap = (IGoogleMapDelegate) local;
            } else {
                googleMap = new GoogleMapProxy(binder);
            }
        }
        // Checks that the parcel holds no unread data before the callback runs.
        ParcelUtils.enforceNoDataAvail(in);
        onMapReady(googleMap);
        // Tells the caller the call succeeded, once onMapReady has returned without throwing.
        out.writeNoException();
        return true;
    }
}
