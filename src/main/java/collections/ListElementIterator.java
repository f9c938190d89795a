package collections;

import com.google.android.gms.internal.common.zzag;

/**
 * An iterator over a {@link zzag} that reads elements by index.
 */
public final class ListElementIterator extends IndexedIterator {
    public final zzag list;

    public ListElementIterator(zzag list, int index) {
        // The list size is read once here, so the iterator keeps that size if the list later
        // changes.
        super(list.size(), index);
        this.list = list;
    }
    
    @Override
    public final Object get(int index) {
        return list.get(index);
    }
}
