/*
 * Implements zze and is constructed from a zzf source.
 */
package collections;

import com.google.android.gms.internal.common.zze;
import com.google.android.gms.internal.common.zzf;

public final class CollectionAdapter implements zze {
    public CollectionAdapter(zzf source) {
    }
}
