/*
 * Wraps a map delegate whose calls can throw RemoteException and rethrows each such failure as the
 * unchecked RemoteFailure. Each method checks its argument for null before the call reaches the
 * delegate. addMarker turns the returned MarkerProxy into a PointMarker when the options' marker
 * type is 1, and into a plain Marker otherwise. It returns null when the delegate gives back no
 * proxy. moveCamera passes on the proxy wrapped in the CameraUpdate.
 */
package maps.camera;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import androidx.core.util.Preconditions;
import delegates.MarkerProxy;
import maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import model.PointMarker;
import model.RemoteFailure;

/**
 * Wraps the map delegate for adding markers, moving the camera and clearing
 * the map.
 *
 */
public class MapDelegate {
  private final Map markers = new HashMap();
  private final Map overlays = new HashMap();

  private final IGoogleMapDelegate delegate;

  public MapDelegate(IGoogleMapDelegate googleMapDelegate) {
    // A null delegate fails here, at construction, rather than on the first map call.
    delegate = Preconditions.checkNotNull(googleMapDelegate);
  }

  public final Marker addMarker(MarkerOptions markerOptions) {
    try {
      MarkerProxy markerDelegate = delegate.addMarker(
          Preconditions.checkNotNull(markerOptions, "MarkerOptions must not be null."));
      if (markerDelegate != null) {
        return markerOptions.getMarkerType() == 1
            ? new PointMarker(markerDelegate) : new Marker(markerDelegate);
      }
      return null;
    } catch (RemoteException e) {
      throw new RemoteFailure(e);
    }
  }

  public final void moveCamera(CameraUpdate cameraUpdate) {
    try {
      delegate.moveCamera(Preconditions.checkNotNull(cameraUpdate, "CameraUpdate must not be null.").getUpdate());
    } catch (RemoteException e) {
      throw new RemoteFailure(e);
    }
  }

  public final void clear() {
    try {
      delegate.clear();
    } catch (RemoteException e) {
      throw new RemoteFailure(e);
    }
  }
}
