/*
 * Holds an array of pending results; b(Status) pairs a status with that array, and a() runs on the
 * base class first, then on each element.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.internal.zzpo;

public final class Batch extends zzpo {
    private PendingResult<?>[] d;

    public BatchResult a(Status status) {
        return new BatchResult(status, this.d);
    }

    @Override
    public void a() {
        super.a();
        for (PendingResult<?> pendingResult : this.d) {
            pendingResult.a();
        }
    }

    @Override
    public Result b(Status status) {
        return a(status);
    }
}
