package collections;

import com.google.android.gms.internal.common.zzab;

/**
 * Holds objects in an array together with a count.
 */
public class ObjectArrayBuilder extends zzab {
    /**
     * Starts with room for four elements; size counts the filled ones.
     */
    public Object[] elements = new Object[4];
    public int size = 0;

    public ObjectArrayBuilder(int expectedSize) {}
}
