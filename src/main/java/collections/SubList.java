/*
 * Presents a window of length elements of another zzag list, starting at offset. Each index is
 * shifted by offset and passed to the backing list, and the array from m() is the backing list's
 * own.
 */
package collections;

import com.google.android.gms.internal.common.zzag;
import com.google.android.gms.internal.common.zzs;

import javax.annotation.CheckForNull;

/**
 * A view of a range of another {@link zzag}.
 */
public final class SubList extends zzag {
    public final transient int offset;
    public final transient int length;

    public SubList(zzag list, int offset, int length) {
        this.list = list;
        this.offset = offset;
        this.length = length;
    }

    @Override public final int e() {
        // Equals h() plus length, so e() minus h() is always this view's length.
        return list.h() + offset + length;
    }

    @Override public final int h() {
        return list.h() + offset;
    }

    @Override public final boolean l() {
        return true;
    }

    @Override
    @CheckForNull
    public final Object[] m() {
        return list.m();
    }

    @Override public final zzag subList(int fromIndex, int toIndex) {
        zzs.c(fromIndex, toIndex, length);
        // Asks the backing list for the shifted range directly, so a sub-list of a view points at
        // the backing list rather than at this view.
        return list.subList(fromIndex + offset, toIndex + offset);
    }

    @Override public final Object get(int index) {
        // The index is checked against this view's length, not the backing list's size, before it
        // is shifted; with offset 3, index 2 reads backing index 5.
        zzs.a(index, length, "index");
        return list.get(index + offset);
    }

    @Override
    public final int size() {
        return length;
    }

    public final zzag list;
}
