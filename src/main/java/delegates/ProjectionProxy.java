package delegates;

import android.os.IInterface;

/**
 * The factory delegate for marker icons that IMapFactoryDelegate hands out.
 */
public interface ProjectionProxy extends IInterface {
}
