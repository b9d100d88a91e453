package maps.camera;

import androidx.core.util.Preconditions;
import dynamic.CameraUpdateProxy;

/**
 * Defines a modification to the state of a map camera. To construct a
 * {@code CameraUpdate}, use the factory methods in {@link CameraUpdateFactory}.
 *
 */
public final class CameraUpdate {
  /**
   * Never null: the constructor rejects a null proxy.
   */
  private final CameraUpdateProxy update;

  /**
   * Package-private, so only code in this package can wrap a proxy; a null proxy fails here at
   * construction, not on later use.
   */
  CameraUpdate(final CameraUpdateProxy update) {
    this.update = Preconditions.checkNotNull(update);
  }

  /**
   * @return the wrapped update object
   */
  public final CameraUpdateProxy getUpdate() {
    return update;
  }
}
