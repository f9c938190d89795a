/*
 * Runs once when the process starts, before any activity. It publishes the application context in
 * a static field, registers the camera and billing helpers, opens the database and configures the
 * image loader and the analytics opt-out. It also restores the storage location and path from the
 * settings, so StorageHelper answers correctly from the first screen.
 */
package com.garmevel.horizon;

import android.app.Application;
import android.content.Context;

import com.garmevel.horizon.helpers.BillingHelper;
import com.garmevel.horizon.helpers.CameraHelper;
import com.garmevel.horizon.helpers.GAhelper;
import com.garmevel.horizon.helpers.SettingsHelper;
import com.garmevel.horizon.helpers.StorageHelper;
import com.garmevel.horizon.helpers.StorageHelper.StorageLocation;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up once per process what the app's classes expect registered.
 */
public class HorizonApp extends Application {

    public static final int LOGO_DRAWABLE = R.drawable.logo;
    public static final int WATERMARK_DRAWABLE = R.drawable.watermark;
    /** Width over height of the drawables above (128x32). */
    public static final float LOGO_ASPECT_RATIO = 4.0f;
    public static final float WATERMARK_ASPECT_RATIO = 4.0f;

    /**
     * Null until onCreate runs; afterwards it holds the application, which lives as long as the
     * process.
     */
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = this;

        CameraHelper.register(this);
        // register keeps an instance it already has; this application gets its own
        BillingHelper.unregister();
        BillingHelper.register(this);
        SqliteUtils.initDataBase(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Analytics is opted out when the preference is false. Without a stored value, the
        // resource default decides.
        GAhelper.getInstance(this).setOptOut(!SettingsHelper.getPrefs(this).getBoolean("pref_enable_ga",
                getResources().getBoolean(R.bool.pref_enable_ga_default)));

        StorageLocation location = SettingsHelper.getStorageLocation(this);
        StorageHelper.setStorageLocation(location);
        // For the private SD location, the path comes from the second external private directory,
        // and only while a card is present. Otherwise the path saved in the settings is used.
        StorageHelper.setStorageLocPath(location == StorageLocation.EXTERNAL_SD_PRV && StorageHelper.isSdCardAvailable(this)
                ? StorageHelper.getExtPrvDirs(this)[1].getAbsolutePath() : SettingsHelper.getStorageLocPath(this));
    }
}
