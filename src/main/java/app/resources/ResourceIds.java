package app.resources;

import com.jalnedex.kangado.a.R;

/**
 * Holds a view resource id.
 */
public abstract class ResourceIds {
    public static final int VIEW_ID = R.id.resource_view;
}
