package delegates;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One marker on the map, as the map delegate returned it.
 */
public interface MarkerProxy extends IInterface {
    void remove() throws RemoteException;
}
