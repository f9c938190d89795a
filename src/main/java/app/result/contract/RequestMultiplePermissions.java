/*
 * Requests a set of runtime permissions and reports one grant flag per permission name. When every
 * permission is already held, getSynchronousResult answers at once with all flags true. Otherwise
 * the Intent from Companion.createIntent carries the names, and parseResult pairs the returned
 * names with their grant codes.
 */
package app.result.contract;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import permission.PermissionCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RequestMultiplePermissions extends  ActivityResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, String[] input) {
        return RequestMultiplePermissions.Companion.createIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // An empty request needs no dialog and yields an empty map right away.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        } else {
            // Only answer without a request when every permission is already granted
            for (String permission : input) {
                if (PermissionCheck.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            }

            // Sized so the map need not grow; for a handful of permissions the floor of 16 is the
            // capacity used.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            // LinkedHashMap keeps the order of the input array, and a name listed twice ends up as
            // one key.
            Map<String, Boolean> destination = new LinkedHashMap<>(capacity);

            for (String permission : input) {
                Pair<String, Boolean> pair = TuplesKt.to(permission, Boolean.TRUE);
                destination.put(pair.getFirst(), pair.getSecond());
            }

            return new SynchronousResult<>(destination);
        }
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A cancelled or failed request gives an empty map.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            // A missing names or codes extra yields an empty map, the same as a cancelled request.
            if (grantResults != null && permissions != null) {
                Collection<Boolean> grantState = new ArrayList<>(grantResults.length);

                // Each code becomes true only when it equals PERMISSION_GRANTED, so
                // PERMISSION_DENIED maps to false.
                for (int grantResult : grantResults) {
                    grantState.add(grantResult == PackageManager.PERMISSION_GRANTED);
                }

                List<String> listOfPermissions = ArraysKt.toList(permissions);
                // zip stops at the shorter list and toMap lets a later duplicate name win; for
                // example names [A, B] with codes [0, -1] give {A=true, B=false}.
                return MapsKt.toMap(CollectionsKt.zip(listOfPermissions, grantState));
            } else {
                return MapsKt.emptyMap();
            }
        }
    }

    public static final class Companion {
        public final Intent createIntent(String[] input) {
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }

        public Companion() {
        }
    }
}
