package model;

import android.os.RemoteException;

/**
 * A RemoteException from a map delegate, rethrown unchecked.
 */
public final class RemoteFailure extends RuntimeException {
    public RemoteFailure(RemoteException cause) {
        super(cause);
    }
}
