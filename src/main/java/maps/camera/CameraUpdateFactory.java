package maps.camera;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import androidx.core.util.Preconditions;
import model.RemoteFailure;

/**
 * Creates camera updates for the map through the delegate set with
 * {@link #initialize}.
 *
 */
public abstract class CameraUpdateFactory {

  /**
   * Stays null until initialize runs, and every factory call fails through getFactory until then.
   */
  private static maps.internal.ICameraUpdateFactoryDelegate factoryDelegate;

  /**
   * Returns a camera update that moves the camera to the specified position
   * with the given zoom.
   */
  public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
    // Null position fails here, before any call reaches the delegate.
    Preconditions.checkNotNull(latLng, "latLng must not be null");
    try {
      return new CameraUpdate(getFactory().newLatLngZoom(latLng, zoom));
    } catch (RemoteException remoteException) {
      // Remote errors reach callers as RemoteFailure instead of the checked RemoteException.
      throw new RemoteFailure(remoteException);
    }
  }

  /**
   * Must be called before you call any of the above methods.
   *
   * @param cameraUpdateFactoryDelegate the delegate that creates the updates.
   *        This should never be null.
   */
  public static void initialize(final maps.internal.ICameraUpdateFactoryDelegate cameraUpdateFactoryDelegate) {
    // A null delegate is rejected, so a successful initialize always leaves a usable factory.
    factoryDelegate = Preconditions.checkNotNull(cameraUpdateFactoryDelegate);
  }

  private static maps.internal.ICameraUpdateFactoryDelegate getFactory() {
    // Fails with this message when initialize has not been called yet.
    return Preconditions.checkNotNull(factoryDelegate, "CameraUpdateFactory is not initialized");
  }
}
