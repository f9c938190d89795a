/*
 * Fills a new zzcj in one static pass from several sources: the request options, debug settings,
 * manifest meta-data, package data, the device build, the display configuration and the activity's
 * window insets. The builder object only carries its four inputs, and the constructor drops the
 * zzo argument. Only the application ID step can fail, throwing zzg when neither the options nor
 * the manifest supply one. Other lookups that fail leave their fields empty or null instead.
 */
package consent;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.google.android.gms.internal.consent_sdk.zzcd;
import com.google.android.gms.internal.consent_sdk.zzce;
import com.google.android.gms.internal.consent_sdk.zzcf;
import com.google.android.gms.internal.consent_sdk.zzcg;
import com.google.android.gms.internal.consent_sdk.zzch;
import com.google.android.gms.internal.consent_sdk.zzci;
import com.google.android.gms.internal.consent_sdk.zzcj;
import com.google.android.gms.internal.consent_sdk.zzg;
import com.google.android.gms.internal.consent_sdk.zzo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Builds the consent request info from the app, device and screen state. */
public final class RequestInfoBuilder {

    public final ump.ConsentRequestOptions options;
    public final ump.DebugSettings debugSettings;
    public final Activity activity;
    public final ConsentRequester requester;

    public RequestInfoBuilder(
            ConsentRequester requester,
            Activity activity,
            ump.DebugSettings debugSettings,
            ump.ConsentRequestOptions options,
            zzo ignored) {
        this.requester = requester;
        this.activity = activity;
        this.debugSettings = debugSettings;
        this.options = options;
    }

    /**
     * Reads all inputs through the builder's fields and the requester's static getters, so nothing
     * is mutated except the new object, and each call returns a fresh zzcj.
     */
    public static zzcj build(RequestInfoBuilder builder) throws zzg {
        zzcj requestInfo = new zzcj();

        String appId = builder.options.getApplicationId();
        // An ID set in the options wins, and the manifest is read only when that ID is null or
        // empty.
        if (TextUtils.isEmpty(appId)) {
            BaseBundle metaData = null;
            // A missing package is swallowed and leaves metaData null, which then ends in the zzg
            // below rather than a NameNotFoundException.
            try {
                metaData =
                        ConsentRequester.getApplication(builder.requester)
                                .getPackageManager()
                                .getApplicationInfo(
                                        ConsentRequester.getApplication(builder.requester).getPackageName(),
                                        PackageManager.GET_META_DATA)
                                .metaData;
            } catch (PackageManager.NameNotFoundException e) {

            }

            if (metaData != null) {
                appId = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
            }

            // Covers an absent meta-data bundle as well as a key that is missing or empty, and the
            // 3 is passed to zzg as given.
            if (TextUtils.isEmpty(appId)) {
                throw new zzg(
                        3,
                        "The UMP SDK requires a valid application ID in your AndroidManifest.xml"
                                + " through a com.google.android.gms.ads.APPLICATION_ID meta-data tag.\n"
                                + "Example AndroidManifest:\n"
                                + "    <meta-data\n"
                                + "        android:name=\"com.google.android.gms.ads.APPLICATION_ID\"\n"
                                + "        android:value=\"ca-app-pub-0000000000000000~0000000000\">");
            }
        }

        // Set Application ID
        requestInfo.a = appId;

        // Set Debug Information
        List<zzce> debugParams;
        // With debug off this is an immutable empty list. With debug on it is a mutable list
        // holding at most one geography override, followed by the preview entry.
        if (!builder.debugSettings.isDebugEnabled()) {
            debugParams = Collections.emptyList();
        } else {
            debugParams = new ArrayList<zzce>();
            int debugGeography = builder.debugSettings.getDebugGeography();
            // Geography values outside 1 to 4 add no override, so a value of 0 yields a list
            // containing only PREVIEWING_DEBUG_MESSAGES.
            switch (debugGeography) {
                case 1:
                    debugParams.add(zzce.GEO_OVERRIDE_EEA);
                    break;
                case 2:
                    debugParams.add(zzce.GEO_OVERRIDE_NON_EEA);
                    break;
                case 3:
                    debugParams.add(zzce.GEO_OVERRIDE_REGULATED_US_STATE);
                    break;
                case 4:
                    debugParams.add(zzce.GEO_OVERRIDE_OTHER);
                    break;
            }

            debugParams.add(zzce.PREVIEWING_DEBUG_MESSAGES);
        }
        requestInfo.i = debugParams;

        requestInfo.e = ConsentRequester.getSettings(builder.requester).c();

        requestInfo.d = builder.options.getTagForUnderAgeOfConsent();

        // The default locale as a BCP 47 tag, such as en-US.
        requestInfo.c = Locale.getDefault().toLanguageTag();

        zzcf deviceInfo = new zzcf();
        deviceInfo.b = Build.VERSION.SDK_INT;
        deviceInfo.a = Build.MODEL;
        deviceInfo.c = 2;
        requestInfo.b = deviceInfo;

        // Set Screen Information
        Configuration config =
                ConsentRequester.getApplication(builder.requester).getResources().getConfiguration();
        Context context = ConsentRequester.getApplication(builder.requester);
        zzch screenInfo = new zzch();
        screenInfo.a = config.screenWidthDp;
        screenInfo.b = config.screenHeightDp;
        // Width and height are in dp from the application's configuration, and density converts dp
        // to pixels, so 360 dp at a density of 3.0 is 1080 px.
        screenInfo.c = context.getResources().getDisplayMetrics().density;

        List<zzcg> cutoutRects;
        // DisplayCutout needs API 28, so older devices always send an empty cutout list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            cutoutRects = Collections.emptyList();
        } else {
            // Any link may be null, for example when there is no activity, no window, no insets on
            // an unattached view or no cutout, and each of these ends in an empty list instead of
            // an exception.
            DisplayCutout displayCutout =
                    Optional.ofNullable(builder.activity)
                            .map(Activity::getWindow)
                            .map(Window::getDecorView)
                            .map(View::getRootWindowInsets)
                            .map(WindowInsets::getDisplayCutout)
                            .orElse(null);

            if (displayCutout == null) {
                cutoutRects = Collections.emptyList();
            } else {
                cutoutRects = new ArrayList<zzcg>();
                for (Rect rect : displayCutout.getBoundingRects()) {
                    // Null rects are skipped, and each kept rect copies its pixel edges into b, c,
                    // a and d for left, right, top and bottom.
                    if (rect != null) {
                        zzcg cutoutRect = new zzcg();
                        cutoutRect.b = rect.left;
                        cutoutRect.c = rect.right;
                        cutoutRect.a = rect.top;
                        cutoutRect.d = rect.bottom;
                        cutoutRects.add(cutoutRect);
                    }
                }
            }
        }
        screenInfo.d = cutoutRects;

        requestInfo.f = screenInfo;

        // Application Info
        PackageInfo packageInfo = null;

        // If this lookup fails, packageInfo stays null and the version field is left unset, while
        // the package name and label are still filled.
        try {
            packageInfo =
                    ConsentRequester.getApplication(builder.requester)
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        zzcd appInfo = new zzcd();
        appInfo.a = context.getPackageName();
        CharSequence appLabel =
                ConsentRequester.getApplication(builder.requester)
                        .getPackageManager()
                        .getApplicationLabel(ConsentRequester.getApplication(builder.requester).getApplicationInfo());

        appInfo.b = appLabel != null ? appLabel.toString() : null;

        if (packageInfo != null) {

            // getLongVersionCode needs API 28 and includes the major version bits, so older
            // devices fall back to the int versionCode widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                appInfo.c = Long.toString(packageInfo.getLongVersionCode());
            else appInfo.c = Long.toString(packageInfo.versionCode);
        }

        requestInfo.g = appInfo;

        // Set SDK version
        zzci sdkInfo = new zzci();
        sdkInfo.a = "3.2.0";
        requestInfo.h = sdkInfo;
        return requestInfo;
    }
}
