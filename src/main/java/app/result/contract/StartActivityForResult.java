/*
 * Launches a caller-built Intent unchanged and hands back the raw result code and data Intent,
 * wrapped in an ActivityResult with no parsing.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {

    public static final  Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, Intent input) {
        // The input already is the Intent to launch.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
