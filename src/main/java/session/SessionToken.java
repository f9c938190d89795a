/*
 * Identifies a session by a callback, a pending intent or both, and construction fails when both
 * are null. When a pending intent is present, it alone decides equality and hash. Otherwise the
 * callback's binder decides them, so two tokens built around the same binder compare equal.
 */
package session;

import aidl.SessionCallback;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;

public class SessionToken {
    public final SessionCallback callback;
    public final PendingIntent pendingIntent;
    public final SessionHandle handle;
    public SessionToken(SessionCallback callback, PendingIntent pendingIntent) {
        if (callback == null && pendingIntent == null) {
            throw new IllegalStateException(
                    "CustomTabsSessionToken must have either a session id or a callback (or both).");
        }
        this.callback = callback;
        this.pendingIntent = pendingIntent;
        // Each token gets its own anonymous handle, and only when a callback is present.
        this.handle = callback == null ? null : new SessionHandle() {
        };
    }

    /**
     * Returns the binder of the callback, or null if there is no callback.
     */
    public IBinder getBinder() {
        IInterface callback = this.callback;
        // A token with only a pending intent returns null here rather than throwing.
        return callback == null ? null : callback.asBinder();
    }

    public final IBinder getBinderOrThrow() {
        if (this.callback == null) {
            throw new IllegalStateException(
                    "CustomTabSessionToken must have valid binder or pending session");
        }
        return getBinder();
    }

    /**
     * @return The pending intent for this session.
     */
    public PendingIntent getCallback() {
        return pendingIntent;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SessionToken)) return false;

        SessionToken otherSessionToken = (SessionToken) o;
        PendingIntent otherPendingIntent = otherSessionToken.getCallback();

        // A token with a pending intent never equals one without, even if their callbacks match.
        boolean sameCallbackType = (pendingIntent == null) == (otherPendingIntent == null);
        if (!sameCallbackType) {
            return false;
        }

        if (pendingIntent != null) {
            // Callbacks are not compared here, so two tokens with equal pending intents are equal
            // whatever their callbacks.
            return pendingIntent.equals(otherPendingIntent);
        } else {
            // Both have a binder callback.
            return getBinderOrThrow().equals(otherSessionToken.getBinderOrThrow());
        }
    }

    /**
     * Uses the same key as equals, so equal tokens hash alike. The binder branch cannot throw,
     * because the constructor guarantees a callback whenever the pending intent is null.
     */
    public int hashCode() {
        if (pendingIntent != null) {
            return pendingIntent.hashCode();
        } else {
            return getBinderOrThrow().hashCode();
        }
    }
}
