package delegates;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Turns a marker binder into a MarkerProxy: the object itself when it lives in this process,
 * otherwise a proxy that sends each call over the binder.
 */
public final class MarkerProxyFactory {
    public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    private MarkerProxyFactory() {
    }

    public static MarkerProxy asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof MarkerProxy) {
            return (MarkerProxy) local;
        }
        return new Proxy(binder);
    }

    private static final class Proxy extends RemoteProxy implements MarkerProxy {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        @Override
        public void remove() throws RemoteException {
            transact(1, obtainParcel());
        }
    }
}
