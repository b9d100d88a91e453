package delegates;

import android.os.IInterface;

/**
 * The projection delegate that IMapFactoryDelegate.getProjectionDelegate hands out.
 */
public interface ProjectionProxy extends IInterface {
}
