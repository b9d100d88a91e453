package app.resources;

/**
 * Holds a view resource id that is used by its raw value.
 */
public abstract class ResourceIds {
    /**
     * Used by its raw value, so keep it equal to the view's resource id.
     */
    public static final int VIEW_ID = 0x7F090079;
}
