/*
 * Keeps at most one loaded interstitial ad, with the activity held by a weak reference that does
 * not keep it reachable. loadAd starts a request only when the activity exists, the trial and
 * runtime checks pass, and neither an ad nor a request is pending. Its callbacks clear
 * pendingRequest and store or drop the ad. After showAd, dismissal or a failure to show drops the
 * ad and loads the next one while the activity is alive. releaseAd drops state except while an ad
 * is on screen.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

public class InterstitialAdManager {
    public static final String logTag = "c";

    public final WeakReference<Activity> activityRef;
    public final String adUnitId;

    public InterstitialAd interstitialAd;

    /**
     * True from showAd until dismissal or a failure to show; releaseAd leaves the ad alone
     * meanwhile.
     */
    public boolean showing;

    public AdRequest pendingRequest;

    public InterstitialAdManager(final Activity activity, final String adUnitId) {
        this.activityRef = new WeakReference<>(activity);
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        final Activity activity = this.activityRef.get();
        if (activity == null) return;
        // AppPrefs.isTrialRestricted and RuntimeFlags.canRequestAds gate every load, and either
        // one ends it without logging.
        if(AppPrefs.isTrialRestricted(activity)) return;
        if (!RuntimeFlags.canRequestAds()) return;
        if (this.interstitialAd != null) return;    // already loaded
        if (this.pendingRequest != null) return;    // request in-flight

        // Storing the request before the load marks it in flight, so further calls return early
        // until a callback clears it.
        this.pendingRequest = new AdRequest.Builder().build();

        InterstitialAd.load(activity, this.adUnitId, this.pendingRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                pendingRequest = null;
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError err) {
                pendingRequest = null;
                Log.d(InterstitialAdManager.logTag, err.toString());
                interstitialAd = null;
            }
        });
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public final void reloadIfAlive() {
        final Activity activity = this.activityRef.get();
        // Skips reloading once the activity is gone or destroyed.
        if (activity != null && !activity.isDestroyed()) {
            this.loadAd();
        }
    }

    public void showAd() {
        final Activity activity = this.activityRef.get();
        if (activity == null || this.interstitialAd == null) return;
        // The callback is set before show, so the dismissal and failure paths are in place when
        // the ad appears.
        this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                showing = false;
                reloadIfAlive();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError err) {
                interstitialAd = null;
                showing = false;
                reloadIfAlive();
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
            }
        });

        this.showing = true;
        this.interstitialAd.show(activity);
    }

    public void releaseAd() {
        if (this.showing) return;      // dismiss callback will null the ad
        this.interstitialAd = null;
        this.pendingRequest = null;
    }
}
