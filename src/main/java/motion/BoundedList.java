package motion;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Uses a {@link LinkedList} and drops items based on a
 * maximum allowed capacity.
 * <p>
 * Adding to a full list removes the first item;
 * {@link #addFirst} on a full list is ignored.
 */
public class BoundedList<E> extends LinkedList<E> {

    public final int capacity;

    /**
     * Creates a new bounded linked list with
     * a capacity less than or equal to the
     * given parameter.
     */
    public BoundedList(final int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(final E object) {
        // A full list drops its oldest (first) item to make room at the end.
        if (size() == capacity) {
            removeFirst();
        }

        return super.add(object);
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        // The number of items that would overflow. E.g. capacity 5, size 4, adding 3 gives 2, so
        // the first two items are removed.
        final int space = size() + collection.size() - capacity;

        if (space > 0) {
            removeRange(0, Math.min(space, size()));
        }

        // The index form, since LinkedList's addAll(collection) calls addAll(int, collection),
        // which this list refuses.
        final boolean changed = super.addAll(size(), collection);
        // A collection longer than the capacity keeps only its last items.
        while (size() > capacity) {
            removeFirst();
        }
        return changed;
    }

    @Override
    public void addFirst(final E object) {
        // Unlike add, a full list keeps its items and discards the new one.
        if (size() == capacity) {
            return;
        }

        super.addFirst(object);
    }

    @Override
    public void addLast(final E object) {
        // Routed through add so it evicts the same way.
        add(object);
    }

    @Override
    public void add(final int index, final E item) {
        // The index is applied after the first item has been removed.
        if (size() == capacity) {
            removeFirst();
        }

        super.add(index, item);
    }

    @Override
    public boolean addAll(final int index,
                          final Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Joins the string form of each item
     * in this collection.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        final Iterator<E> iterator = iterator();

        while (iterator.hasNext()) {
            final E object = iterator.next();
            // Items are joined with no separator.
            builder.append(object.toString());
        }

        return builder.toString();
    }
}
