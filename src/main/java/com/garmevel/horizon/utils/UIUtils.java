/*
 * Static helpers for the app's UI: dp-to-pixel conversion and screen measurement, fade animations,
 * system-bar visibility presets, rotatable custom dialogs, intents for the gallery, settings,
 * URLs, email and sharing, and view geometry. Every dialog builder follows the same order: create
 * a Dialog with the shared style, call setDialogToImmersive before setContentView, rotate the root
 * layout with rotateRootDialogLayout, wire buttons, call show, then unsetDialogFromImmersive. As a
 * result, each non-DEFAULT dialog window is marked not focusable while it is shown and is made
 * focusable again afterwards. The two fade helpers share the duration and interpolator fields.
 */
package com.garmevel.horizon.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmevel.horizon.AsyncImportVideos;
import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.MediaGridActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.SettingsActivity;
import com.garmevel.horizon.helpers.BillingCompletedListener;
import com.garmevel.horizon.helpers.BillingHelper;
import com.garmevel.horizon.helpers.SettingsHelper;

import b.a.a.a.b.j;
import b.a.a.a.b.k;
import b.a.a.a.b.l;
import b.a.a.a.b.o;

import java.io.File;

/**
 * UI utilities.
 */
public final class UIUtils {

    private static final String TAG = "UIUtils";

    public final static int REQUEST_PLAY_VIDEO = 4;

    /**
     * Durations are in milliseconds, as taken by ViewPropertyAnimator.setDuration.
     */
    private static final int animDurationIn = 300;
    private static final int animDurationOut = 300;
    /**
     * A factor of 1.5 steepens the default curves: the fade-in follows t cubed instead of t
     * squared, and the fade-out follows 1 - (1 - t) cubed, so both are slow near the fully
     * transparent end.
     */
    private static AccelerateInterpolator interpolatorIn = new AccelerateInterpolator(1.5f);
    private static DecelerateInterpolator interpolatorOut = new DecelerateInterpolator(1.5f);

    /**
     * System UI modes a dialog can be shown in.
     */
    public enum UIFlags
    {
        /**
         * DEFAULT leaves the dialog window untouched. The other two values make
         * setDialogToImmersive mark the window not focusable and apply a system UI preset.
         * ImmersiveStickyShowNavigation keeps the navigation bar visible.
         */
        DEFAULT,
        IMMERSIVE_STICKY,
        ImmersiveStickyShowNavigation,

    }

    /**
     * Unrounded result. For example, 16 dp at density 2.0 gives 32.0 px.
     */
    public static float DPToPixels(float dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dp * scale);
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which Math.round turns
     * into 5.
     */
    public static int DPToIntPixels(float dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Real screen size in pixels.
     */
    public static Point getScreenSize(Context context) {
        // getRealSize includes areas taken by system decorations such as the navigation bar,
        // unlike getSize.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    public static void fadeOutView(View view) {

        // The view is disabled immediately, so it ignores input during the fade. fadeInView
        // re-enables it only after its own fade ends.
        view.setEnabled(false);

        view.animate()
                .setInterpolator(interpolatorOut)
                .setDuration(animDurationOut)
                .alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE rather than GONE keeps the view's layout space, so surrounding views
                // do not jump when it fades out.
                view.setVisibility(View.INVISIBLE);
                animation.removeAllListeners();
            }
        });
    }

    public static void fadeInView(View view) {

        view.animate()
                .setInterpolator(interpolatorIn)
                .setDuration(animDurationIn)
                .alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The view is made visible and reset to fully transparent when the animation
                // starts, so a view left INVISIBLE by fadeOutView becomes visible again from alpha
                // 0.
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setEnabled(true);
                view.setAlpha(1);
                animation.removeAllListeners();
            }
        });
    }

    public static String getAppVersion(Context context) {
        // Returns an empty string when the package lookup throws NameNotFoundException.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore, the empty version is returned
        }
        return versionName;
    }

    public static String getDeviceInfo() {

        // Space-separated manufacturer, model, product, kernel version from the os.version
        // property, and Android release, with a trailing space. openContactUsAsEmail appends the
        // app version after it.
        return Build.MANUFACTURER
                + " " + Build.MODEL
                + " " + Build.PRODUCT
                + " " + System.getProperty("os.version")
                + " " + Build.VERSION.RELEASE
                + " ";
    }

    public static boolean isKitKat() {
        // True on API 19 and above. setDialogToImmersive uses it to choose between the KitKat and
        // legacy presets.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isVideoIntent(String action) {
        // equals is called on the constants, so a null action gives false instead of throwing.
        return MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
    }

    /**
     * Reads pref_import_videos_to_db, which defaults to true when unset. When it is on,
     * AsyncImportVideos runs on the serial executor, queued behind other serial AsyncTasks, and
     * the task is returned. Otherwise it opens MediaGridActivity, or MediaGalleryActivity when
     * watermarkAfterGallery is true, and returns null. videoRotationDeg is used only on the import
     * path.
     */
    public static AsyncTask openGallery(Context context, boolean watermarkAfterGallery, float videoRotationDeg) {

        SharedPreferences prefs = SettingsHelper.getPrefs(context);

        AsyncTask asyncTask = null;
        boolean importToDb = prefs.getBoolean("pref_import_videos_to_db", true);
        if (importToDb) {

            AsyncImportVideos asyncImportVideos = new AsyncImportVideos(context
                    , watermarkAfterGallery, videoRotationDeg);
            asyncTask = asyncImportVideos.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } else {
            if (!watermarkAfterGallery) {
                context.startActivity(new Intent(context, MediaGridActivity.class));
            } else {
                context.startActivity(new Intent(context, MediaGalleryActivity.class));
            }
        }

        return asyncTask;
    }

    public static void openSettingsActivity(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public static boolean hasGLES20(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor version in its
        // lower 16 bits, so this accepts OpenGL ES 2.0 and later.
        return (info.reqGlEsVersion >= 0x00020000);
    }

    /**
     * The positive button dismisses the dialog, then starts the full purchase with the given
     * listener; cancel only dismisses. Before showing, it starts an inventory query whose callback
     * may relabel the positive button.
     */
    public static void showIAPDialog(final Activity activity, final BillingCompletedListener billingCompletedListener, float viewRotation, UIFlags flags) {

        final Dialog dialog = new Dialog(activity, R.style.AppCompatAlertDialogStyle);

        // Runs before setContentView and show, so the not-focusable flag is already set when the
        // window first appears.
        setDialogToImmersive(flags, dialog);

        dialog.setContentView(R.layout.iap_dialog);

        // rotate the root layout by the given rotation
        rotateRootDialogLayout(viewRotation, dialog, R.id.alertDialogLayout);

        final Button button = (Button) dialog.findViewById(R.id.button_positive_light);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();

                BillingHelper.my().startFullPurchase(activity, billingCompletedListener);
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel_light);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        {
            // When result.d() is true, only a debug line is logged and the button keeps its plain
            // label. Otherwise, if inventory.a returns an entry for "full_version", its b() string
            // is appended to the full-version label in parentheses.
            BillingHelper.my().checkItemInventory(new j() {
                @Override
                public void onQueryInventoryFinished(k result, l inventory) {
                    if (result.d()) {
                        Log.d(TAG, "Problem retrieving product price: " + result);
                    } else {

                        o fullVersionItem = inventory.a("full_version");

                        if (fullVersionItem != null) {
                            button.setText(activity.getString(R.string.full_version_label)
                                    + " (" + fullVersionItem.b() + ")");
                        }
                    }
                }
            });
        }

        dialog.show();

        // Runs after show, so the window becomes focusable again only once it is on screen.
        unsetDialogFromImmersive(dialog);
    }

    /**
     * Builds a general dialog with one or two buttons and returns it so the caller can dismiss it
     * later. Every button dismisses the dialog first and then calls its listener if that listener
     * is not null, so listeners run with the dialog already gone.
     */
    public static Dialog showDialog(final Activity activity, String title, String text
            , String positiveButtonLabel, final View.OnClickListener onClickListener
            , String negativeButtonLabel, final View.OnClickListener onNegativeClickListener
            , float viewRotation, UIFlags flags) {

        final Dialog dialog = new Dialog(activity, R.style.AppCompatAlertDialogStyle);

        setDialogToImmersive(flags, dialog);

        dialog.setContentView(R.layout.general_dialog);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        final TextView contentTextView = (TextView) dialog.findViewById(R.id.content);
        LinearLayout contentWrapper = (LinearLayout) dialog.findViewById(R.id.scrollViewWrapper);

        // A null or empty title hides the title view completely.
        if (title != null && !title.equals("")) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (text != null && !text.equals("")) {
            contentTextView.setText(text);
        } else {
            // With no text, both the content view and its scroll wrapper are hidden. The title
            // then gets the bottom padding, and its other paddings are set to 0.
            contentTextView.setVisibility(View.GONE);
            contentWrapper.setVisibility(View.GONE);

            titleTextView.setPadding(0, 0, 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_top_bottom_padding));
        }

        // rotate the root layout by the given rotation
        rotateRootDialogLayout(viewRotation, dialog, R.id.alertDialogLayout);

        // Only null selects the single dark OK button and hides the light button row. An empty
        // string still chooses the two-button layout with a blank cancel button.
        if (negativeButtonLabel == null) {

            Button button = (Button) dialog.findViewById(R.id.button_ok_dark);
            button.setVisibility(View.VISIBLE);

            LinearLayout buttonLight = (LinearLayout) dialog.findViewById(R.id.button_light);
            buttonLight.setVisibility(View.GONE);

            button.setText(positiveButtonLabel);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            });

        } else {

            final Button button = (Button) dialog.findViewById(R.id.button_positive_light);
            button.setText(positiveButtonLabel);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onClick(view);
                    }
                }
            });

            Button negativeButton = (Button) dialog.findViewById(R.id.button_cancel_light);
            negativeButton.setText(negativeButtonLabel);
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onNegativeClickListener != null) {
                        onNegativeClickListener.onClick(view);
                    }
                }
            });
        }


        dialog.show();

        unsetDialogFromImmersive(dialog);

        return dialog;
    }

    /**
     * Unlike showDialog, the title and text are set without empty checks, and the single OK button
     * only dismisses.
     */
    public static Dialog showAlertDialog(Activity activity, String title, String text, float viewRotation, final UIFlags uiFlags) {

        final Dialog dialog = new Dialog(activity, R.style.AppCompatAlertDialogStyle);

        setDialogToImmersive(uiFlags, dialog);


        dialog.setContentView(R.layout.alert_dialog);

        // rotate the root layout by the given rotation
        rotateRootDialogLayout(viewRotation, dialog, R.id.alertDialogLayout);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.alert_title);
        titleTextView.setText(title);

        TextView contentTextView = (TextView) dialog.findViewById(R.id.alert_content);
        contentTextView.setText(text);

        Button okButton = (Button) dialog.findViewById(R.id.alert_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view
            ) {
                dialog.dismiss();
            }
        });

        dialog.show();

        unsetDialogFromImmersive(dialog);

        return dialog;
    }

    /**
     * Has no buttons, so the caller must dismiss the returned dialog itself.
     */
    public static Dialog showProgressDialog(Activity activity, String text, float viewRotation, UIFlags uiFlags) {
        final Dialog dialog = new Dialog(activity, R.style.AppCompatAlertDialogStyle);

        setDialogToImmersive(uiFlags, dialog);

        dialog.setContentView(R.layout.progress_dialog);

        // rotate the root layout by the given rotation
        rotateRootDialogLayout(viewRotation, dialog, R.id.alertDialogLayout);

        TextView contentTextView = (TextView) dialog.findViewById(R.id.progress_content);
        contentTextView.setText(text);

        dialog.show();

        unsetDialogFromImmersive(dialog);

        return dialog;
    }

    /**
     * Takes the ProgressBar itself, not the dialog, so the caller must look the bar up in the
     * dialog's layout.
     */
    public static void updateDialogProgress(ProgressBar progressBar, int val) {
        progressBar.setProgress(val);
    }

    /**
     * We need to rotate alert dialog so that it will be drawn properly.
     */
    private static void rotateRootDialogLayout(float viewRotation, Dialog dialog, int rootLayoutResourceID) {
        // The negated test also returns for NaN, zero and negative angles. For example, -90 leaves
        // the layout unrotated.
        if (!(viewRotation > 0)) return;

        View view = dialog.findViewById(rootLayoutResourceID);
        view.setRotation(viewRotation);

        // Only exactly 90 or 270 swap the dimensions. 180 just rotates the layout in place at its
        // existing size.
        if (viewRotation != 270 && viewRotation != 90) return;

        Point screenSize = new Point();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getRealSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // Width and height are swapped. On a 1080x1920 real screen at 90 degrees, the layout
        // becomes 1920 wide and 1080 high, and after rotation it covers the portrait screen.
        params.height = width;
        params.width = height;

        // The layout params were changed in place, so a new layout pass is requested to apply
        // them.
        view.requestLayout();
    }

    private static void unsetDialogFromImmersive(Dialog dialog) {
        //clear not-focusable flag to get back to normal immersive mode
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    
    /**
     * Anything except DEFAULT first marks the window not focusable. Before API 19 the legacy
     * presets are used instead; they set no immersive flags and hide only the status bar.
     */
    private static void setDialogToImmersive(UIFlags flags, Dialog dialog) {
        if(flags != UIFlags.DEFAULT) {

            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            if(flags == UIFlags.IMMERSIVE_STICKY) {

                if(isKitKat()) {
                    setKitKatImmersiveSticky(dialog.getWindow());
                } else {
                    setLegacyImmersiveSticky(dialog.getWindow());
                }

            } else if(flags == UIFlags.ImmersiveStickyShowNavigation) {
                if(isKitKat()) {
                    setKitKatImmersiveStickyShowNavigation(dialog.getWindow());
                } else {
                    setLegacyImmersiveStickyShowNavigation(dialog.getWindow());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isKitKatImmersiveStickySet(Window window) {
        // Reads the decor view's current system UI visibility bitmask. The two checks below do the
        // same for the fullscreen and hidden-navigation bits.
        int flags = window.getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ) != 0;
    }

    public static boolean isFullscreen(Window window) {
        int flags = window.getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_FULLSCREEN ) != 0;
    }

    public static boolean isNavigationHidden(Window window) {
        int flags = window.getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) != 0;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatImmersive(Window window) {

        // Non-sticky immersive mode with both bars hidden, plus translucent status and navigation
        // window flags. setSystemUiVisibility replaces the whole bitmask, so any flags set by an
        // earlier preset are dropped.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatImmersiveSticky(Window window) {

        // Same bits as setKitKatImmersive but sticky. This preset adds no translucent window flags
        // and leaves any already set in place.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        );
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatImmersiveShowNavigation(Window window) {

        // Omits both hide-navigation bits, so the navigation bar stays visible while the status
        // bar is hidden.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatImmersiveStickyShowNavigation(Window window) {

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatImmersiveStickyShowNotTranslucentNavigation(Window window) {

        // Same visibility bits as the sticky show-navigation preset, but only the status bar is
        // made translucent. A translucent-navigation flag set earlier is not cleared.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setKitKatTranslucentNavigationAndStatusBar(Window window) {

        // Hides nothing. Content is laid out behind the status bar, and both bars become
        // translucent.
        window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void setKitKatTranslucentStatusBar(Window window) {

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // The navigation bar's translucency is cleared explicitly, unlike in the sticky variant
        // above.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void unsetKitKatTranslucentNavigationBar(Window window) {

        // Leaves the translucent-status flag as it was and removes only the navigation one.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static void setLegacyImmersiveStickyShowNavigation(Window window) {
        // Legacy fallback for ImmersiveStickyShowNavigation. It hides the status bar and leaves
        // the navigation bar visible.
        window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    public static void setLegacyImmersiveSticky(Window window) {

        // Legacy fallback for IMMERSIVE_STICKY. Low-profile mode dims the navigation bar instead
        // of hiding it.
        window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
    }

    /**
     * Makes the action bar's home area close a nested PreferenceScreen's dialog. Nothing happens
     * when the screen has no dialog yet or no home view is found.
     */
    public static void initializeActionBarInPrefScreen(final PreferenceScreen prefScreen) {

        final Dialog dialog = prefScreen.getDialog();
        if (dialog != null) {

            View homeBtn = dialog.findViewById(android.R.id.home);

            if (homeBtn != null) {

                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                // Prepare ActionBar
                ViewParent homeBtnContainer = homeBtn.getParent();

                // The home Button is an ImageView inside a FrameLayout
                if (homeBtnContainer instanceof FrameLayout) {
                    // When the FrameLayout sits in a LinearLayout, the listener goes on that
                    // LinearLayout so the whole row including the title responds. Otherwise it
                    // goes on the FrameLayout.
                    ViewGroup homeParent = (ViewGroup) homeBtnContainer.getParent();

                    if (homeParent instanceof LinearLayout) {
                        LinearLayout homeLayout = (LinearLayout) homeParent;

                        homeLayout.setOnClickListener(dismissDialogClickListener);
                    }
                    else {

                        FrameLayout homeLayout = (FrameLayout) homeBtnContainer;

                        // Attach event to the FrameLayout
                        homeLayout.setOnClickListener(dismissDialogClickListener);
                    }

                }
                else {
                    // The title is a direct descendant of HomeLayout, so just attach the event to the home button
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }

    public static void openUrl(Activity activity, String urlString) {

        // The string is parsed as given, without any scheme being added.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        activity.startActivity(intent);
    }

    public static void openContactUsAsEmail(Activity activity) {

        // The mailto URI takes its address from resources. The body starts with blank lines and a
        // separator, followed by device info, app version, and "p" when the app is purchased.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", activity.getString(R.string.contact_us_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_us_email_subject));

        String purchasedPostfix = SettingsHelper.isPurchased(activity) ? "p" : "";
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----\n" + getDeviceInfo() + " " + getAppVersion(activity) + purchasedPostfix);

        // Wrapped in a chooser so the user picks the mail app each time.
        activity.startActivity(Intent.createChooser(intent, "Send email"));
    }

    public static int degreesFromRotation(int rotation) {

        int rotationDegrees = 0;

        // Any value other than the four Surface rotation constants falls through and yields 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        }

        return rotationDegrees;
    }

    public static boolean canHaveTransparentNavBar(Activity activity) {

        // True on API 19 and above when the device is in portrait, or when Utils.isAmazonKindle is
        // false and the navigation bar has no right inset. Landscape with a right-side navigation
        // bar gives false.
        if(Utils.isKitKat() && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ||  (!Utils.isAmazonKindle() && !isNavBarOnTheRight(activity)))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the smallest screen dimension in dp.
     */
    private static float getDeviceSmallestWidthDp(Activity activity) {

        // Real metrics include system bars. For example, 1080x1920 px at density 3.0 gives
        // min(360, 640) = 360 dp.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        return Math.min(dm.widthPixels / dm.density, dm.heightPixels / dm.density);
    }

    private static boolean isNavBarOnTheRight(Activity activity) {
        // Built with the second flag false and the third true, the same order
        // getActivitySystemBarConfig names isActionBarTranslucent and isNavBarTranslucent. A
        // non-zero right inset means the navigation bar sits on the right edge.
        SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager.SystemBarConfig(activity, false, true);
        return config.getPixelInsetRight() != 0;
    }

    public static boolean isInLandScapeOrientation(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void enableLollipopActivityTransitions(Window window) {
        // Window.requestFeature must be called before the content view is set; calling it
        // afterwards throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    }

    public static Bitmap createCropCenteredBtmp(Bitmap videoThumb) {

        // Takes the largest centered square. For a 640x360 frame, x = 320 - 180 = 140, so the
        // 360x360 crop covers columns 140 to 499. A portrait 360x640 frame gives y = 140, and a
        // square input starts at x = 0.
        if (videoThumb.getWidth() >= videoThumb.getHeight()) {

            videoThumb = Bitmap.createBitmap(
                    videoThumb,
                    videoThumb.getWidth() / 2 - videoThumb.getHeight() / 2,
                    0,
                    videoThumb.getHeight(),
                    videoThumb.getHeight()
            );

        } else {

            videoThumb = Bitmap.createBitmap(
                    videoThumb,
                    0,
                    videoThumb.getHeight() / 2 - videoThumb.getWidth() / 2,
                    videoThumb.getWidth(),
                    videoThumb.getWidth()
            );
        }

        return videoThumb;
    }

    public static float getCenterX(View view) {
        // Adds half the view's width to its accumulated offset, giving the center in root-view
        // coordinates.
        return view.getWidth() / 2f + getRelativeX(view);
    }

    public static float getCenterY(View view) {
        return view.getHeight() / 2f + getRelativeY(view);
    }

    public static float getRelativeX(View view) {

        // Sums getX, which includes translation, up the parent chain and stops below the root
        // view. A view at x = 10 inside a parent at x = 20 whose parent is the root gives 30. The
        // view must be attached, so that its parent chain reaches the root.
        if (view.getParent() == view.getRootView()) {
            return view.getX();
        } else {
            return view.getX() + getRelativeX((View) view.getParent());
        }
    }

    public static float getRelativeY(View view) {

        if (view.getParent() == view.getRootView()) {
            // Vertical counterpart of getRelativeX, with the same stopping rule and precondition.
            return view.getY();
        } else {
            return view.getY() + getRelativeY((View) view.getParent());
        }
    }

    public static SystemBarTintManager.SystemBarConfig getActivitySystemBarConfig(Activity activity, boolean isActionBarTranslucent, boolean isNavBarTranslucent) {
        return new SystemBarTintManager.SystemBarConfig(activity, isActionBarTranslucent, isNavBarTranslucent);
    }

    public static Intent forceShareWithSpecificApp(Context context, String targetPackage, String absoluteFilePath) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (Utils.isAppInstalled(targetPackage, context)) {

            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_text_your_video));

            Uri fileUri = FileUtiles.getMediaItemContentUri(context, new File(absoluteFilePath));

            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.setPackage(targetPackage);
        } else {
            sendIntent = null;
        }

        return sendIntent;
    }

}
