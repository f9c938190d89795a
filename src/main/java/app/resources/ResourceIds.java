/*
 * Holds a single int id constant, set once in a static initializer.
 */
package app.resources;

/**
 * Resource id constants.
 */
public final class ResourceIds {

    public static final int settingsViewId;

    static {
        settingsViewId = 2131296826;
    }
}
