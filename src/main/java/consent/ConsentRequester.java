/*
 * Holds the application and a settings object, and turns an activity plus request options into a
 * zzcj by passing everything to RequestInfoBuilder, which reads both fields back through the
 * static getters.
 */
package consent;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.internal.consent_sdk.zzaq;
import com.google.android.gms.internal.consent_sdk.zzcj;
import com.google.android.gms.internal.consent_sdk.zzg;

public final class ConsentRequester {

    public final Application application;
    public final zzaq settings;

    public ConsentRequester(Application application, zzaq settings) {
        this.application = application;
        this.settings = settings;
    }

    public static Application getApplication(ConsentRequester requester) {
        return requester.application;
    }

    public static zzaq getSettings(ConsentRequester requester) {
        return requester.settings;
    }

    public final zzcj buildRequestInfo(
            Activity activity, ump.ConsentRequestOptions options) throws zzg {

        ump.DebugSettings debugSettings = options.getDebugSettings();
        // Options without debug settings get a default built from the application, so the builder
        // never has to null-check before calling isDebugEnabled.
        if (debugSettings == null) {
            debugSettings =
                    new ump.DebugSettings.DebugSettingsBuilder(this.application).build();
        }

        // The trailing null fills the builder's unused zzo parameter, and a zzg thrown while
        // building reaches the caller unchanged.
        return RequestInfoBuilder.build(
                new RequestInfoBuilder(this, activity, debugSettings, options, null));
    }
}
