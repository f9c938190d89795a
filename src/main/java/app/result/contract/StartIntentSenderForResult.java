/*
 * Wraps an IntentSenderRequest as an extra of an Intent whose action marks it as an intent-sender
 * launch, and returns the reply as an ActivityResult holding the result code and data Intent
 * unchanged.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class StartIntentSenderForResult extends ActivityResultContract<IntentSenderRequest, ActivityResult> {

    public static final Companion Companion = new Companion();

    @Override
    public Intent createIntent(Context context, IntentSenderRequest input) {

        // The context is not used; the request travels intact under the extra key.
        return new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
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
