/*
 * Implements SessionBackend by holding a SessionService, and fromBinder builds one from a raw
 * IBinder.
 */
package session;

import aidl.SessionService;

import android.os.IBinder;

/**
 * Wraps a {@link SessionService} obtained from a binder.
 */
public final class SessionServiceProxy implements SessionBackend {

    public final SessionService service;

    public SessionServiceProxy(final SessionService service) {
        this.service = service;
    }

    public static SessionServiceProxy fromBinder(IBinder binder) {
        // Stub.asInterface returns the local object when the binder is in this process, and a
        // proxy otherwise.
        return new SessionServiceProxy(SessionService.Stub.asInterface(binder));
    }
}
