package collections;

import org.jspecify.nullness.NullMarked;

/**
 * Empty class carrying the nullness marker annotation.
 */
@NullMarked
public class NullnessMarker {}
