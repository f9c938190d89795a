/*
 * Implements an immutable set of exactly one non-null element, answering every query from that
 * element. Size is always 1, and both iterator methods return a SingletonIterator over it.
 */
package consent;

import com.google.android.gms.internal.consent_sdk.zzdf;
import com.google.android.gms.internal.consent_sdk.zzdk;

import java.util.Iterator;

public final class SingletonImmutableSet extends zzdf {
    public final transient Object element;

    public SingletonImmutableSet(Object obj) {
        this.element = obj;
        // Rejects a null element.
        obj.getClass();
    }

    public final boolean contains(Object obj) {
        return this.element.equals(obj);
    }

    /**
     * Equals the single element's hash, which agrees with the Set contract that a set's hash is
     * the sum of its elements' hashes.
     */
    public final int hashCode() {
        return this.element.hashCode();
    }

    public final Iterator iterator() {
        return new SingletonIterator(this.element);
    }

    public final int size() {
        return 1;
    }

    public final String toString() {
        Object obj = this.element;
        // Capacity is the element's string length plus two for the brackets.
        StringBuilder sb = new StringBuilder(obj.toString().length() + 2);
        sb.append('[');
        sb.append(obj.toString());
        sb.append(']');
        return sb.toString();
    }

    @Override // com.google.android.gms.internal.consent_sdk.zzdf
    public final int b(Object[] objArr, int i) {
        // Copies the element into objArr at offset i and returns the next free index, so i = 4
        // writes slot 4 and returns 5.
        objArr[i] = this.element;
        return i + 1;
    }

    @Override // com.google.android.gms.internal.consent_sdk.zzdf
    public final zzdk j_4() {
        return new SingletonIterator(this.element);
    }
}
