/*
 * Builds and drives a settings screen. k2 inflates R.xml.preferences, disables every entry with
 * disableRecursively, removes entries the device cannot use, and attaches click and change
 * handlers before calling bindPreferences. The purchase-related entries are in one of two states:
 * bindPreferences attaches upgrade and restore handlers, while applyPurchasedState removes those
 * entries and sets purchaseApplied. applyPurchasedState is reached from bindPreferences, X0 and
 * the purchase event handler. X0 and S0 pair up: X0 passes this to the billing event bus's e and
 * registers the shared-preference listener, and S0 passes it to f and unregisters. Activities
 * started with request codes 1 and 2 report back through x0, which finishes the calibration and
 * storage changes.
 */
package app.settings;

import I.b_2;

import R.Y_2;
import R.z0_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.AppPrefs;
import app.billing.BillingManager;
import app.billing.RuntimeFlags;
import app.billing.StorageUtils;
import app.util.DisplayOptionsFactory;
import util.Permissions;
import app.util.UiUtils;

import com.garmevel.horizon.CalibrationActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.TutorialActivity;
import com.garmevel.horizon.view.ACheckBoxPreference;
import com.garmevel.horizon.view.CustomPreference;
import com.garmevel.horizon.view.HeaderPreference;

import events.PurchaseCompletedEvent;
import gallery.ListPreferenceDialogFragment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import camera.CameraHelper;
import camera.CameraSize;

/**
 * Settings screen.
 */
public class SettingsFragment extends androidx.preference.h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in k2 only when the storage entry exists, and read by X0 and x0 when they write a
     * StorageLocation ordinal back into it with b1.
     */
    public ListPreference storageLocationPreference;

    /**
     * These categories receive entries through W0 from applyPurchasedState and k2.
     */
    public PreferenceCategory generalSettingsCategory;
    public PreferenceCategory supportSettingsCategory;
    public Preference restorePreference;
    public Preference purchasePreference;
    public Preference privacyOptionsPreference;
    public HeaderPreference headerPreference;
    public ACheckBoxPreference customCheckBoxPreference;
    public Preference rebuiltLibraryPreference;
    /**
     * Set only by applyPurchasedState. X0 checks it so that a restricted state found on resume is
     * applied once, while the purchase event handler applies it regardless.
     */
    public boolean purchaseApplied = false;

    public SwitchPreference enableCalibrationPreference;
    public Preference calibrationPreference;

    /**
     * Stays null when the CameraHelper constructor throws IOException in k2, which skips the
     * resolution-list setup.
     */
    public CameraHelper mCameraHelper;

    @Override
    public void C0(@Nullable Bundle savedInstanceState) {
        super.C0(savedInstanceState);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View G0(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        // The base view is built first; the listener below only changes padding on the list
        // returned by e2().
        final View view = super.G0(inflater, container, savedInstanceState);

        final RecyclerView recyclerView = e2();
        if (recyclerView != null) {
            // The listener sets the list's bottom padding to the larger bottom value (d) of the
            // two insets1.f results, e.g. 48 and 0 give 48. It returns an object built from
            // insets1 in which both entries are replaced by copies with their fourth value set to
            // 0, so the returned object carries 0 in place of the amount already used as padding.
            Y_2.y0(recyclerView, (view1, insets1) -> {
                b_2 bars = insets1.f(z0_2.n_2.e());
                b_2 nav = insets1.f(z0_2.n_2.a());
                int bottom = Math.max(bars.d, nav.d);
                view1.setPadding(view1.getPaddingLeft(), view1.getPaddingTop(), view1.getPaddingRight(), bottom);
                b_2 barsNoBottom = b_2.c(bars.a, bars.b, bars.c, 0);
                b_2 navNoBottom = b_2.c(nav.a, nav.b, nav.c, 0);
                return new z0_2.a_2(insets1)
                        .b(z0_2.n_2.e(), barsNoBottom)
                        .b(z0_2.n_2.a(), navNoBottom)
                        .a();
            });
        }

        return view;

    }

    /**
     * Walks the group depth first, calling x0(false) on the group and on each child, and recursing
     * into child groups; a null group does nothing. k2 runs it on g2() right after inflating,
     * before any entry is removed.
     */
    public final void disableRecursively(final PreferenceGroup cat) {
        if (cat != null) {
            cat.x0(false);
            for (int i = 0; i < cat.T0(); i++) {
                final Preference pref = cat.S0(i);
                pref.x0(false);
                if (pref instanceof PreferenceGroup) {
                    disableRecursively((PreferenceGroup)pref);
                }
            }
        }
    }

    /**
     * Caches the purchase, restore, privacy, custom checkbox, category and header entries from d.
     * When the trial-restricted check passes, applyPurchasedState runs and no handlers are
     * attached; otherwise each non-null entry gets its upgrade, restore or price handler.
     */
    public final void bindPreferences() {
        purchasePreference = d("pref_purchase");
        restorePreference = d("pref_restore");
        privacyOptionsPreference = d("pref_privacy_options");

        customCheckBoxPreference = (ACheckBoxPreference) d("pref_custom2");

        generalSettingsCategory = (PreferenceCategory) d("pref_general_settings");
        supportSettingsCategory = (PreferenceCategory) d("pref_support_settings");

        headerPreference = (HeaderPreference) d("pref_header");
        // x() is checked first so isTrialRestricted never receives null; returning here skips
        // every handler below.
        if (x() != null && AppPrefs.isTrialRestricted(x())) {
            applyPurchasedState();
            return;
        }

        if (purchasePreference != null) {
            // Opens the upgrade dialog only while q() is non-null, and returns true either way.
            purchasePreference.C0(arg0 -> {
                if (q() != null) {
                    UiUtils.showUpgradeDialog(q(), contextProvider,
                            0f, UiUtils.ImmersiveMode.DEFAULT);
                }
                return true;
            });
        }

        if (restorePreference != null) {
            restorePreference.C0(arg0 -> {
                // Only asks BillingManager to query purchases; nothing in this lambda changes the
                // screen.
                BillingManager.getInstance().queryPurchases();
                return true;
            });
        }

        if (customCheckBoxPreference != null) {
            // Starts with X0(false), which applyPurchasedState later flips to true.
            customCheckBoxPreference.X0(false);

            // This listener returns false for every new value; applyPurchasedState swaps in one
            // that returns true.
            customCheckBoxPreference.B0(new Preference.c_2() {
                @Override
                public boolean a(@NonNull Preference preference, Object newValue) {
                    return false;
                }
            });
            // In the not-restricted case the upgrade dialog opens and true is returned; when x()
            // is null or the check passes, false is returned and nothing is shown.
            customCheckBoxPreference.C0(preference -> {
                if (x() != null && !AppPrefs.isTrialRestricted(x())) { // not trial
                    if (q() != null) {
                        UiUtils.showUpgradeDialog(q(), contextProvider,
                                0f, UiUtils.ImmersiveMode.DEFAULT);
                    }
                    return true;
                }
                return false;
            });
        }

        if (headerPreference != null) {
            // A click on the header opens the same upgrade dialog as the purchase entry.
            headerPreference.N0(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (q() != null) {
                        UiUtils.showUpgradeDialog(q(), contextProvider,
                                0f, UiUtils.ImmersiveMode.DEFAULT);
                    }
                }
            });
            // The price arrives later through a callback. If k0() is false by then, the text is
            // dropped; otherwise it goes to the header's O0.
            BillingManager.getInstance().requestPrice(new BillingManager.PriceCallback() {
                @Override
                public void onPrice(String priceText) {
                    if (!k0()) {
                        return;
                    }
                    getHeaderPreference(SettingsFragment.this).O0(priceText);
                }
            });
        }
    }

    /**
     * Does nothing without q(). Request code 1 is what x0 matches to mark the phone calibrated and
     * to call O0(true) on the enable switch.
     */
    public final void launchCalibration() {
        if (q() == null) {
            return;
        }
        Intent intent = new Intent(q().getApplicationContext(), CalibrationActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Labels come from AppPrefs.toSizeLabels and the chosen size from AppPrefs.sizeToLabel, so
     * setListEntries matches label strings. A key that d does not resolve is skipped.
     */
    public final void setResolutionList(String key, List<CameraSize> sizes, CameraSize size) {
        ListPreference pref = (ListPreference) d(key);
        if (pref != null) {
            setListEntries(pref, AppPrefs.toSizeLabels(sizes), AppPrefs.sizeToLabel(size));
        }
    }

    /**
     * Returns the fragment's headerPreference field, or null when bindPreferences found no header;
     * the price callback reads the header through this.
     */
    public static HeaderPreference getHeaderPreference(final SettingsFragment context) {
        final HeaderPreference titlePreference = context.headerPreference != null ? context.headerPreference : null;
        return titlePreference;
    }

    @Override
    public void S0() {
        // Undoes the two registrations made in X0 before the base S0 runs. The listener is removed
        // only when f2() and its j() are both non-null, the same condition X0 checks.
        BillingManager.getInstance().getEventBus().f(this);
        if (f2() != null && f2().j() != null) {
            f2().j().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.S0();
    }

    /**
     * Both Z0 and a1 receive the same label array. Only when X0() returns null is entryValue
     * looked up and its position passed to c1. With labels [A, B, C] and entryValue B, index 1 is
     * set; a value not in the array gives -1, and nothing is set.
     */
    public void setListEntries(ListPreference listPref, CharSequence[] entryLabels, CharSequence entryValue) {
        listPref.Z0(entryLabels);
        listPref.a1(entryLabels);

        if (listPref.X0() == null) {
            // Arrays.asList wraps the array without copying, and indexOf compares with equals, so
            // entryValue must match a label's content.
            final List<CharSequence> listOfEntries = Arrays.asList(entryLabels);
            final int index = listOfEntries.indexOf(entryValue);
            if (index >= 0) {
                listPref.c1(index);
            }
        }
    }

    /**
     * Shared by bindPreferences, X0 and the purchase event handler; every step checks its own
     * nulls.
     */
    public final void applyPurchasedState() {
        // Set before anything else so that X0 does not call this again on a later resume.
        purchaseApplied = true;

        if (customCheckBoxPreference != null) {
            // Reverses the setup in bindPreferences: X0(true), a listener that returns true for
            // every value, and C0(null) in place of the upgrade lambda that bindPreferences passed
            // to C0.
            customCheckBoxPreference.X0(true);
            customCheckBoxPreference.B0(new Preference.c_2() {
                @Override
                public boolean a(@NonNull Preference preference, Object newValue) {
                    return true;
                }
            });
            customCheckBoxPreference.C0(null);
        }

        // The purchase, restore and privacy entries are passed to W0 on their categories, and the
        // header is passed to W0 on g2().
        if (generalSettingsCategory != null && purchasePreference != null) {
            generalSettingsCategory.W0(purchasePreference);
        }

        if (generalSettingsCategory != null && restorePreference != null) {
            generalSettingsCategory.W0(restorePreference);
        }

        if (supportSettingsCategory != null && privacyOptionsPreference != null) {
            supportSettingsCategory.W0(privacyOptionsPreference);
        }

        if (headerPreference != null) {
            g2().W0(headerPreference);
        }
    }

    /**
     * Each getContext call returns q() as it is at that moment, not a value captured at
     * construction; UiUtils.showUpgradeDialog receives this object.
     */
    public BillingManager.ContextProvider contextProvider = new UiUtils.ToastErrorListener() {
        @Override
        public Context getContext() {
            return q();
        }
    };

    @Override
    public void X0() {
        super.X0();

        // Pairs with the f call in S0.
        BillingManager.getInstance().getEventBus().e(this);

        // onSharedPreferenceChanged is active only between this registration and the matching
        // removal in S0.
        if (f2() != null && f2().j() != null) {
            f2().j().registerOnSharedPreferenceChangeListener(this);
        }

        // Catches a restricted state found on resume; purchaseApplied keeps this from repeating
        // once applyPurchasedState has run.
        if (x() != null && AppPrefs.isTrialRestricted(x()) && !purchaseApplied) {
            applyPurchasedState();
        }

        // When storage is unavailable and the storage entry exists, an error dialog is shown and
        // storage falls back to INTERNAL. The entry receives the ordinal as a string, the same
        // form its change listener parses with Integer.parseInt.
        if (q() != null && !StorageUtils.isStorageAvailable(q())) {
            if (storageLocationPreference != null) {
                UiUtils.showDialog(q(), S().getString(R.string.errorTitle), S().getString(R.string.errorCloudUnavail), S().getString(android.R.string.ok), new View.OnClickListener() {
                    public void onClick(final View v) {
                    } // do nothing
                }, null, null, 0.0f, UiUtils.ImmersiveMode.DEFAULT);
                final StorageUtils.StorageLocation oldStorageLocation = StorageUtils.StorageLocation.INTERNAL;
                StorageUtils.setStorage(oldStorageLocation, null, null);
                storageLocationPreference.b1(String.valueOf(oldStorageLocation.ordinal()));
            }
        }

        // Runs on every X0, after the state changes above.
        updateActionBarTitle();
    }

    @Override
    public void f(Preference preference) {
        // Only when preference.w() is "pref_strg_location" is the gallery dialog used. It is
        // created with that value, linked back with V1(this, 0), and shown with the tag
        // "AListPreferenceDialog_" plus the value. Every other entry goes to the base f.
        if (preference.w().equals("pref_strg_location")) {
            final gallery.ListPreferenceDialogFragment dialog = gallery.ListPreferenceDialogFragment.newInstance(preference.w());
            dialog.V1(this, 0);
            dialog.q2(M(), "AListPreferenceDialog_" + preference.w());
        } else {
            super.f(preference);
        }
    }

    /**
     * Picks the title in this order: the K() title of g2() if it is non-null; else the bar is left
     * as is when the arguments hold the preference-root entry; else R.string.prefTitle. The
     * instanceof test also returns early when q() is null.
     */
    public final void updateActionBarTitle() {
        if (!(this.q() instanceof AppCompatActivity)) {
            return;
        }

        final AppCompatActivity appCompatActivity = (AppCompatActivity)q();
        // b0() may return null, in which case no title is set.
        final ActionBar actionBar = appCompatActivity.b0();
        if (actionBar == null) {
            return;
        }

        // Check if we are in a settings screen branch and use its title
        final Preference preference = g2();
        if (preference != null) {
            final CharSequence title = preference.K();
            if (title != null) {
                actionBar.w(title);
                return;
            }
        }

        // A screen opened with a preference root argument keeps its title
        if (v() != null && v().getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT") != null) {
            return;
        }

        // Default is just "Settings"
        actionBar.v(R.string.prefTitle);
    }

    @Override
    public void k2(Bundle arg0, String arg1) {
        s2(R.xml.preferences, arg1);

        disableRecursively(g2());
        try {
            // An IOException is logged and mCameraHelper keeps its previous value, null on the
            // first run, which skips the resolution setup.
            this.mCameraHelper = new CameraHelper();
        } catch (IOException e) {
            Log.e("SettingsFragment", "Failed to initialize CameraHelper", e);
        }

        // Setup resolution lists if CameraHelper is available
        if (mCameraHelper != null) {
            List<CameraSize> backSizes = mCameraHelper.getSupportedSizes(Camera.CameraInfo.CAMERA_FACING_BACK);
            List<CameraSize> frontSizes = mCameraHelper.getSupportedSizes(Camera.CameraInfo.CAMERA_FACING_FRONT);

            ListPreference backPref, frontPref;
            PreferenceScreen resolutionsScreen = (PreferenceScreen) d("pref_resolutions_screen");

            // A null size list for a facing removes that facing's entry from the resolutions
            // screen via W0. A non-null list fills the entry, with the first element of
            // getDefaultSizes as the default.
            if (backSizes != null) {
                setResolutionList("pref_back_cam_size2", backSizes, mCameraHelper.getDefaultSizes(Camera.CameraInfo.CAMERA_FACING_BACK)[0]);
            } else {
                backPref = (ListPreference) d("pref_back_cam_size2");
                if (resolutionsScreen != null && backPref != null)
                    resolutionsScreen.W0(backPref);
            }

            if (frontSizes != null) {
                setResolutionList("pref_front_cam_size2", frontSizes, mCameraHelper.getDefaultSizes(Camera.CameraInfo.CAMERA_FACING_FRONT)[0]);
            } else {
                frontPref = (ListPreference) d("pref_front_cam_size2");
                if (resolutionsScreen != null && frontPref != null)
                    resolutionsScreen.W0(frontPref);
            }
        }

        // Hide Sensor Type options on devices that don't have gravity sensor
        final PreferenceCategory orientationCat = (PreferenceCategory)d("pref_orientation_settings");
        // When x() is null, the sensor-type entry stays.
        if (x() != null && !AppPrefs.isGravitySensorAvailable(x())) {
            final ListPreference sensorList = (ListPreference) d("pref_sensor_type");
            if (orientationCat != null && sensorList != null) {
                orientationCat.W0(sensorList);
            }
        }

        // Then let's do "Compass Calibration" setting link.
        calibrationPreference = d("pref_calibration_tool");
        if (calibrationPreference != null) {
            // A click starts calibration and returns true.
            calibrationPreference.C0(preference -> {
                SettingsFragment.this.launchCalibration();
                return true;
            });
        }

        // Then let's load "Enable Compass Calibration" setting.
        enableCalibrationPreference = (SwitchPreference) d("pref_enable_calibration");
        if (enableCalibrationPreference != null) {
            // Turning the switch on with an uncalibrated phone starts calibration, calls O0(false)
            // and returns false; x0 later calls O0(true) on a successful result with code 1. When
            // the phone is calibrated, or q() is null, true is returned.
            enableCalibrationPreference.B0((preference, newValue) -> {
                if (q() != null && !AppPrefs.isPhoneCalibrated(q())) {
                    launchCalibration();
                    enableCalibrationPreference.O0(false);
                } else {
                    return true;
                }
                return false;
            });
        }

        // if the permission was not granted -> don't include the "Autohide Navbar" option
        final PreferenceCategory generalCat = (PreferenceCategory)d("pref_general_settings");
        // When q() is null the checkbox stays; otherwise an ungranted result from the checker
        // built with (q(), false, true) removes it.
        if (q() != null && new Permissions.PermissionChecker(q(), false, true).isGranted() == false) {
            final CheckBoxPreference checkbox = (CheckBoxPreference) d("pref_autohide_navbar");
            if (generalCat != null && checkbox != null) {
                generalCat.W0(checkbox);
            }
        }

        // sending notif, link by email
        Preference prefTellAFriend = d("pref_tell_a_friend");

        if (prefTellAFriend != null) {
            prefTellAFriend.C0(arg0a -> {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps handling that scheme.
                // Subject and body come from string resources, and X1 receives the chooser.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                String payloadRecipients = "";
                Uri recipientsUri = Uri.fromParts("mailto", payloadRecipients, null);
                i.setData(recipientsUri);
                String subject = Z(R.string.emailSubject);
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                String text = Z(R.string.emailBody);
                i.putExtra(Intent.EXTRA_TEXT, text);
                Intent sendImplicitIntent = Intent.createChooser(i, "Send email");
                X1(sendImplicitIntent);
                return true;
            });
        }

        final ListPreference storagePreference = (ListPreference) d("pref_strg_location");
        if (storagePreference != null) {
            // Kept in the field so that X0 and x0 can write the current StorageLocation ordinal
            // back into it.
            storageLocationPreference = storagePreference;
            // The provider returns StorageUtils.getStoragePath(x()) on each call rather than a
            // stored string.
            storageLocationPreference.F0(new Preference.f_2() {
                @Override
                public CharSequence a(Preference preference) {
                    final String currentPath = StorageUtils.getStoragePath(x());
                    return currentPath;
                }
            });

            storageLocationPreference.B0(new Preference.c_2() {
                @Override
                public boolean a(@NonNull Preference preference, Object newValue) {
                    final String sentPref = (String) newValue;
                    // The value is read as an ordinal into StorageLocation.values(), e.g. "0" is
                    // the first constant; the parsing happens before the x() null check.
                    final StorageUtils.StorageLocation newStorageLocation = StorageUtils.StorageLocation.values()[Integer.parseInt(sentPref)];
                    if (x() == null) {
                        return false;
                    }
                    final Context context = x();
                    // INTERNAL is applied at once and accepted with true.
                    if (newStorageLocation == StorageUtils.StorageLocation.INTERNAL) {
                        StorageUtils.setStorage(StorageUtils.StorageLocation.INTERNAL, null, null);
                        return true;
                    } else if (newStorageLocation.equals(StorageUtils.StorageLocation.EXTERNAL_SD)) {
                        StorageUtils.StorageDirType dirType = StorageUtils.StorageDirType.MEDIA;

                        // MEDIA is tried first, and FILES only if MEDIA is not writable; the dir
                        // type that worked is stored with setStorage and
                        // AppPrefs.setSdcardDirectory.
                        boolean isWritable = StorageUtils.isWritable(context, StorageUtils.StorageLocation.EXTERNAL_SD, null, dirType);
                        //for fallback
                        if (!isWritable) {
                            dirType = StorageUtils.StorageDirType.FILES;
                            isWritable = StorageUtils.isWritable(context, StorageUtils.StorageLocation.EXTERNAL_SD, null, dirType);
                        }

                        if (isWritable) {
                            StorageUtils.setStorage(StorageUtils.StorageLocation.EXTERNAL_SD, null, dirType);
                            AppPrefs.setSdcardDirectory(q(), dirType);
                            String msg = S().getString(R.string.storageLocToSdCardOK);
                            // Only the FILES fallback appends the workaround text, after a blank
                            // line.
                            if (dirType == StorageUtils.StorageDirType.FILES) {
                                msg += "\n\n" + S().getString(R.string.errorPermissionWorkaround);
                            }
                            UiUtils.showDialog(q(), S().getString(R.string.infoTitle), msg, S().getString(android.R.string.ok), new View.OnClickListener() {
                                public void onClick(final View v) { } // do nothing
                            }, null, null, 0.0f, UiUtils.ImmersiveMode.DEFAULT);
                            return true;
                        } else {
                            String msg = S().getString(R.string.errorWritingToLocation);
                            // A trailing period is dropped before the message is used as the
                            // dialog title, e.g. "Cannot write." becomes "Cannot write".
                            if (msg.endsWith(".")) {
                                msg = msg.substring(0, msg.length() - 1);
                            }
                            if (q() != null) {
                                UiUtils.showDialog(q(), msg, S().getString(R.string.errorPermissionWorkaround), S().getString(android.R.string.ok), new View.OnClickListener() {
                                    public void onClick(final View v) {
                                    } // do nothing
                                }, null, null, 0.0f, UiUtils.ImmersiveMode.DEFAULT);
                            }
                            return false;
                        }
                    } else if (newStorageLocation == StorageUtils.StorageLocation.CUSTOM) {
                        // Choose a directory using the system's file picker.
                        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        SettingsFragment.this.startActivityForResult(intent, 2);
                    }
                    return false;
                }
            });
        }

        // Runs after the storage entry is set up; its early return for the restricted state ends
        // only bindPreferences, not the handlers that follow in k2.
        bindPreferences();

        final Preference prefFAQ = d("pref_faq");
        if (prefFAQ != null) {
            prefFAQ.C0(arg0a -> {
                if (q() != null) {
                    UiUtils.openUrl(q(), Z(R.string.teleFAQUrl));
                }
                return true;
            });
        }

        final Preference prefContactUs = d("pref_contact_us");
        if (prefContactUs != null) {
            prefContactUs.C0(arg0a -> {
                if (q() != null) {
                    // The dialog offers two actions: the first opens the FAQ URL, and the second,
                    // labelled with AL_contactPickTitle, calls UiUtils.contactSupport. Each checks
                    // q() again because it runs later.
                    UiUtils.showDialog(q(), Z(R.string.AL_contactPickTitle), Z(R.string.AL_contactPickMsg), Z(R.string.AL_openLink), view1 -> {
                        if (q() != null) {
                            UiUtils.openUrl(q(), Z(R.string.teleFAQUrl));
                        }
                    }, Z(R.string.AL_contactPickTitle),
                            view1 -> {
                                if (q() != null) {
                                    UiUtils.contactSupport(q());
                                }
                            },
                            0f, UiUtils.ImmersiveMode.DEFAULT);
                }
                return true;
            });
        }

        // The privacy options entry is passed to W0 unless privacy options are required.
        if (supportSettingsCategory != null && privacyOptionsPreference != null && !RuntimeFlags.isPrivacyOptionsRequired()) {
            supportSettingsCategory.W0(privacyOptionsPreference);
        }

        if (privacyOptionsPreference != null) {
            privacyOptionsPreference.C0(preference -> {
                if (q() != null) {
                    // R1.f_2.c receives q() and a callback; a non-null error is logged with its
                    // a() and b() values, and a null one is ignored.
                    R1.f_2.c(q(), error -> {
                        if (error != null) {
                            Log.e("SettingsFragment", String.format("onConsentFormDismissed error: %s: %s", error.a(), error.b()));
                        }
                    });
                }
                return true;
            });
        }

        final Preference prefTutorial = d("pref_tutorial");
        if (prefTutorial != null) {
            prefTutorial.C0(arg0a -> {
                if (q() != null) {
                    X1(new Intent(q(), TutorialActivity.class));
                }
                return true;
            });
        }

        final Preference prefPP = d("pref_privacy_policy");
        if (prefPP != null) {
            prefPP.C0(arg0a -> {
                if (q() != null) {
                    // the static Privacy Policy page
                    UiUtils.openUrl(q(), Z(R.string.teleAppPrivacyPolicy));
                }
                return true;
            });
        }

        rebuiltLibraryPreference = (Preference) d("pref_rebuilt_library");
        if (rebuiltLibraryPreference != null) {
            rebuiltLibraryPreference.C0(preference -> {
                com.garmevel.horizon.sqlite.Database.getInstance();
                if (x() != null) {
                    // Delete the existing data so that the library gets rebuilt
                    DisplayOptionsFactory.deleteItems(DisplayOptionsFactory.getItems(x()));

                    // The flag "pref_import_videos_to_db" is written with commit after the items
                    // from getItems are deleted. The lambda returns false whether or not x() was
                    // null.
                    AppPrefs.edit(x()).putBoolean("pref_import_videos_to_db", true).commit();
                    Toast.makeText(x(), S().getString(R.string.tReindexing), Toast.LENGTH_LONG).show();
                }
                return false;
            });
        }

        final CustomPreference footerPreference = (CustomPreference)d("pref_footer");
        if (footerPreference != null) {
            final SettingsFragment context = this;
            // The N0 callback receives a holder. One listener serves all three buttons and maps
            // the button id to a URL string, so an id outside the three leaves url null and
            // nothing opens.
            footerPreference.N0(holder -> {
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        String url = null;
                        final int id = button.getId();
                        if (id == R.id.promoTwitter) {
                            url = Z(R.string.teleTwitter);
                        } else if (id == R.id.promoFb) {
                            url = Z(R.string.teleFacebook);
                        } else if (id == R.id.promoYt) {
                            url = Z(R.string.teleYoutub);
                        }

                        if (url != null) {
                            final Context context = button.getContext();
                            UiUtils.openUrl(context, url);
                        }
                    }
                };
                ((ImageButton) holder.M(R.id.promoTwitter)).setOnClickListener(onClickListener);
                ((ImageButton) holder.M(R.id.promoFb)).setOnClickListener(onClickListener);
                ((ImageButton) holder.M(R.id.promoYt)).setOnClickListener(onClickListener);

                final android.widget.TextView versionView = (android.widget.TextView)holder.M(R.id.versionTV);
                final Context context1 = holder.a.getContext();
                final String version = UiUtils.getVersionName(context1);
                // A non-empty version name is prefixed with " v." after the app name; an empty one
                // leaves only the app name.
                final StringBuilder sb = new StringBuilder().append(context.Z(R.string.appName)).append(version.isEmpty() ? "": " v.").append(version);
                versionView.setText(sb.toString());
            });
        }
    }

    /**
     * Applies the purchased state without checking purchaseApplied, so it runs even after X0 or
     * bindPreferences has already applied it.
     */
    @V1.e_2
    public void onPurchaseCompletedSuccessfully(final PurchaseCompletedEvent event) {
        // purchase completed successfully
        applyPurchasedState();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only "pref_custom2" is handled, and only while x() is non-null. The checkbox is set with
        // O0 from the stored boolean, falling back to R.bool.pref_custom_check when the key has no
        // value.
        if (x() != null && key.equals("pref_custom2")) {
            final CheckBoxPreference prefNew = (CheckBoxPreference) d(key);
            if (prefNew != null) {
                prefNew.O0(sharedPreferences.getBoolean(key, x().
                        getResources().getBoolean(R.bool.pref_custom_check)));
            }
        }
    }

    @Override
    public void x0(int requestCode, int resultCode, Intent content) {
        super.x0(requestCode, resultCode, content);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (q() != null) {
                AppPrefs.setPhoneCalibrated(q());
            }
            if (enableCalibrationPreference != null) {
                enableCalibrationPreference.O0(true);
            }
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && content != null) {
            // Get Uri from Storage Access Framework.
            Uri treeUri = content.getData();
            if (treeUri != null && q() != null) {
                // Keep access to the chosen directory
                q().getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Y.a_2.a is given the application context and the tree URI; the path checked and
                // stored below comes from StorageUtils.getPathFromUri on helper.b().
                Y.a_2 helper = Y.a_2.a(q().getApplicationContext(), treeUri);

                String sdcardPath = StorageUtils.getPathFromUri(q(), helper.b());

                StorageUtils.StorageLocation oldStorageLocation = StorageUtils.StorageLocation.CUSTOM;
                // Only a writable path is stored, both through setStorage and
                // AppPrefs.setExternalStoragePath, and the entry then gets CUSTOM's ordinal;
                // otherwise a toast reports the write error and nothing is saved.
                if (StorageUtils.isWritable(q(), StorageUtils.StorageLocation.CUSTOM, sdcardPath, null)) {
                    StorageUtils.setStorage(oldStorageLocation, sdcardPath, null);
                    AppPrefs.setExternalStoragePath(q(), sdcardPath);
                    storageLocationPreference.b1(String.valueOf(oldStorageLocation.ordinal()));
                } else {
                    Toast.makeText(q().getApplicationContext(), S().getString(R.string.errorWritingToLocation), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
