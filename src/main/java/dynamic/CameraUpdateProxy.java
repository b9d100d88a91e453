package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import delegates.RemoteProxy;
import delegates.RemoteStub;

/**
 * An object passed through the map interfaces as a binder (a camera update, a view, a context).
 * Factory is the local side; asInterface turns a binder back into the interface.
 */
public interface CameraUpdateProxy extends IInterface {

    abstract class Factory extends RemoteStub implements CameraUpdateProxy {
        public static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public Factory() {
            super(DESCRIPTOR);
        }

        public static CameraUpdateProxy asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CameraUpdateProxy) {
                return (CameraUpdateProxy) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy extends RemoteProxy implements CameraUpdateProxy {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
