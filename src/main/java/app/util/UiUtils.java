/*
 * Static helpers that set system UI and window flags for immersive and fullscreen layouts, build
 * and show dialogs from layouts, run fade and text-color animations, measure views and the
 * display, classify capture intents and start other screens. Each dialog builder follows one
 * order: setDialogImmersiveMode marks the window not focusable, setContentView and
 * rotateDialogView fill and turn it, show displays it, and clearDimBehind makes it focusable
 * again. The two interpolator fields are shared by every fade and color animation. Each flag
 * setter replaces the decor view's whole visibility flag set rather than adding to it.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevel.horizon.MainActivity;
import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.MediaGridActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.SettingsActivity;

import app.billing.AppPrefs;
import app.billing.BillingManager;
import app.tasks.ImportVideosTask;

public final class UiUtils {

    /**
     * Chosen per dialog and applied by setDialogImmersiveMode; each non-default value maps to one
     * of the window flag setters below.
     */
    public enum ImmersiveMode {
        /**
         * Leaves the system UI of the dialog untouched.
         */
        DEFAULT,

        /**
         * Sticky immersive mode, hides status bar and navigation bar.
         */
        IMMERSIVE_STICKY,

        /**
         * Sticky immersive mode, hides the status bar and shows a translucent navigation bar.
         */
        IMMERSIVE_STICKY_SHOW_NAVIGATION,

        /**
         * Sticky immersive mode, hides the status bar and shows the navigation bar
         * without translucency.
         */
        IMMERSIVE_STICKY_SHOW_NON_TRANSL_NAVIGATION;

        /**
         * Builds a new array of all four values in declaration order on each call, so a caller may
         * change it freely.
         */
        public static ImmersiveMode[] allModes() {
            return new ImmersiveMode[] {
                    DEFAULT,
                    IMMERSIVE_STICKY,
                    IMMERSIVE_STICKY_SHOW_NAVIGATION,
                    IMMERSIVE_STICKY_SHOW_NON_TRANSL_NAVIGATION
            };
        }
    }

    /**
     * Passes the arguments straight to the SystemBars.NavBarInfo constructor.
     */
    public static SystemBars.NavBarInfo createNavBarInfo(Activity activity, boolean initCreate,
                                               boolean isTranslucentFullscreen) {
        return new SystemBars.NavBarInfo(activity, initCreate, isTranslucentFullscreen);
    }
    
    /**
     * Adds half the width to the position summed up to the root view, so each view's translation
     * is included but the root view's own offset is not.
     */
    public static float getCenterX(View view) {
        return view.getWidth() / 2.0f + getAbsoluteX(view);
    }

    public static float getCenterY(View view) {
        return view.getHeight() / 2.0f + getAbsoluteY(view);
    }

    /**
     * Sums getX of the view and each ancestor, stopping at the child of the root view; each parent
     * on the way must be a View for the cast. For example, a view at x 10 inside a parent at x 30
     * that sits directly in the root gives 40.
     */
    public static float getAbsoluteX(View view) {
        if (view.getParent() == view.getRootView()) {
            return (view.getX());
        }

        return view.getX() + getAbsoluteX((View) view.getParent());
    }

    /**
     * Same walk as getAbsoluteX, summing getY instead.
     */
    public static float getAbsoluteY(View view) {
        if (view.getParent() == view.getRootView()) {
            return (view.getY());
        }

        return (view.getY() + getAbsoluteY((View) view.getParent()));
    }

    /**
     * Only a positive rotation changes anything; 0 or a negative value leaves the root untouched.
     * At 180 the root is only rotated, while at 90 or 270 its size is also set to the swapped real
     * display size, which includes the system bars.
     */
    public static void rotateDialogView(float rotation, Dialog dialog, int rootLayout) {
        if (rotation > 0f) {
            View rotateRoot = dialog.findViewById(rootLayout);
            rotateRoot.setRotation(rotation);

            if (rotation == 270f || rotation == 90f) {
                // Swap the display dimensions for the rotated root.
                Point displaySize = new Point();
                dialog.getWindow().getWindowManager().getDefaultDisplay().getRealSize(displaySize);
                // Example: a real size of 1080 by 2340 makes the root 2340 wide and 1080 high, so
                // after the quarter turn it covers the screen.
                int height = displaySize.x;
                int width = displaySize.y;

                ViewGroup.LayoutParams layoutParams = rotateRoot.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;

                rotateRoot.requestLayout();
            }
        }
    }

    /**
     * Every dialog builder here calls this before setContentView and show. DEFAULT changes
     * nothing; any other mode leaves the window not focusable until clearDimBehind runs.
     */
    public static void setDialogImmersiveMode(ImmersiveMode mode, Dialog dialog) {
        if (mode != ImmersiveMode.DEFAULT) {
            // Not focusable until shown, so the dialog keeps the immersive system UI.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            if (mode == ImmersiveMode.IMMERSIVE_STICKY) {
                setImmersiveStickyUi(dialog.getWindow());
            } else if (mode == ImmersiveMode.IMMERSIVE_STICKY_SHOW_NAVIGATION) {
                // This mode also adds the translucent navigation window flag, while the next
                // branch sets the same visibility flags with no window flag.
                setImmersiveShowNavigation(dialog.getWindow());
            } else if (mode == ImmersiveMode.IMMERSIVE_STICKY_SHOW_NON_TRANSL_NAVIGATION) {
                setImmersiveShowNavigationTranslucent(dialog.getWindow());
            }
        }
    }

    /**
     * Uses non-sticky immersive mode, hides the status and navigation bars and lays content out
     * behind both. The translucent window flags stay set until something clears them.
     */
    public static void setImmersiveStickyFullscreen(Window window) {
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Like setImmersiveStickyFullscreen but without hiding the navigation bar or laying content
     * out behind it.
     */
    public static void setLightImmersiveFullscreen(Window window) {
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Changes only the decor view's visibility flags, not the window flags, so translucent flags
     * added earlier remain.
     */
    public static void setImmersiveStickyUi(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setImmersiveShowNavigation(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static void setImmersiveShowNavigationTranslucent(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Reads the current visibility bits, so the result follows whichever setter ran last. After
     * setImmersiveShowNavigation this is true while isNavigationHidden is false.
     */
    public static boolean isFullscreen(Window window) {

        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    public static boolean isNavigationHidden(Window window) {
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    public static void setLayoutFullscreen(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Lays out fullscreen with a translucent status bar and a non-translucent navigation bar.
     */
    public static void setLayoutFullscreenNoTranslucent(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // This is the only helper that clears the translucent navigation flag once the other
        // setters have added it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Window.requestFeature must be called before the content view is set, or the platform throws,
     * so this belongs before setContentView.
     */
    public static void requestOverlayFeatures(Window window) {
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    }

    /**
     * True when a NavBarInfo built with initCreate false and translucent fullscreen true reports a
     * nonzero height.
     */
    public static boolean hasNavigationBar(Activity activity) {
        return new SystemBars.NavBarInfo(activity, /*initCreate=*/ false, /*isTranslucentFullscreen=*/ true
        ).getHeight() != 0;
    }

    public static boolean isPortraitOrNoNavBar(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();

        // && binds tighter than ||, so this means portrait, or else a device that fails the
        // manufacturer test in SecurityUtils and has no navigation bar. In portrait the navigation
        // bar is never measured.
        return config.orientation == Configuration.ORIENTATION_PORTRAIT
                || !SecurityUtils.isAmazonDevice() && !hasNavigationBar(activity);
    }

    /**
     * Maps the four Surface rotation constants to degrees; any other value falls through to 0.
     */
    public static int rotationForSurface(int surfaceRotation) {
        int degrees = 0;
        switch (surfaceRotation) {
            case Surface.ROTATION_0:   degrees = 0; break;
            case Surface.ROTATION_90:  degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return degrees;
    }

    public static Dialog showMessageDialog(Activity context, String titleText, String messageText, float rotation, ImmersiveMode immersiveMode) {
        final Dialog dialog = new Dialog(context, R.style.DialogImmersive);
        UiUtils.setDialogImmersiveMode(immersiveMode, dialog);
        dialog.setContentView(R.layout.dialog_message);
        UiUtils.rotateDialogView(rotation, dialog, R.id.rotate_root);

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(titleText);
        TextView text = dialog.findViewById(R.id.dialog_message);
        text.setText(messageText);

        Button okButton = dialog.findViewById(R.id.dialog_ok_button);
        okButton.setOnClickListener(v -> dialog.dismiss());

        // clearDimBehind must follow show, because the not-focusable flag set by
        // setDialogImmersiveMode stays on until then.
        dialog.show();
        UiUtils.clearDimBehind(dialog);

        return dialog;
    }

    public static Dialog showButtonDialog
            (Activity context, String titleText, String message, String positiveText,
            View.OnClickListener positiveClickListener, String negativeText,
            View.OnClickListener negativeClickListener, float rotation,
            ImmersiveMode immersiveMode) {
        // Passes no cancel listener, so cancelling this dialog runs neither click listener.
        return showFullDialog(context, titleText, message, positiveText, positiveClickListener,
                negativeText, negativeClickListener, null, rotation, immersiveMode);
    }

    /**
     * Builds the general dialog. A null or empty title or message hides its view, and a null
     * negativeText gives a single button instead of the positive and negative pair. Each button
     * dismisses the dialog before calling its listener. Dismissing does not call cancelListener,
     * which runs only when the dialog is cancelled.
     */
    public static Dialog showFullDialog
            (Activity activity, String titleText, String message, String positiveText,
             View.OnClickListener positiveClickListener, String negativeText,
             View.OnClickListener negativeClickListener,
             DialogInterface.OnCancelListener cancelListener, float rotation,
             ImmersiveMode immersiveMode) {

        final Dialog dialog = new Dialog(activity, R.style.DialogImmersive);
        UiUtils.setDialogImmersiveMode(immersiveMode, dialog);
        dialog.setContentView(R.layout.dialog_full);

        TextView title = dialog.findViewById(R.id.title);
        TextView messageView = dialog.findViewById(R.id.message);
        LinearLayout lessButtons = dialog.findViewById(R.id.less_than_3_buttons);

        boolean hasTitle = titleText != null && !titleText.equals("");
        boolean hasMessage = message != null && !message.equals("");

        if (hasTitle) {
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }

        if (hasMessage) {
            messageView.setText(message);
        } else {
            // Without a message, both the message view and the less_than_3_buttons layout are
            // hidden, and the title gets bottom padding in their place.
            messageView.setVisibility(View.GONE);
            lessButtons.setVisibility(View.GONE);
            title.setPadding(0, 0, 0,
                    dpToPx(activity.getResources().getDimension(R.dimen.default_text_size), activity));
        }

        UiUtils.rotateDialogView(rotation, dialog, R.id.rotate_root);

        // In this single-button path positiveClickListener is called without a null check, so
        // callers must pass one.
        if (negativeText == null) {
            Button button = dialog.findViewById(R.id.reset_dismiss_button);
            button.setVisibility(View.VISIBLE);
            LinearLayout less3Buttons = dialog.findViewById(R.id.two_buttons_layout);
            less3Buttons.setVisibility(View.GONE);
            button.setText(positiveText);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                positiveClickListener.onClick(v);
            });
        } else {
            Button positiveButton = dialog.findViewById(R.id.positive_button);
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (positiveClickListener != null) {
                    positiveClickListener.onClick(v);
                }
            });

            Button negativeButton = dialog.findViewById(R.id.negative_button);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(v);
                }
            });
        }

        // Without a cancelListener, cancelling only closes the dialog.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.show();
        UiUtils.clearDimBehind(dialog);

        return dialog;
    }

    /**
     * The dialog is not returned. OK dismisses it and then starts the purchase flow with
     * resultListener. The OK label keeps its layout text until requestPrice supplies a price, then
     * becomes the unlocked-ok string followed by the price in parentheses.
     */
    public static void showPurchaseDialog(final Activity activity, final BillingManager.PurchaseResultListener resultListener, float rotation, ImmersiveMode immersiveMode) {
        final Dialog dialog = new Dialog(activity, R.style.DialogImmersive);
        UiUtils.setDialogImmersiveMode(immersiveMode, dialog);
        dialog.setContentView(R.layout.payment_dialog);
        UiUtils.rotateDialogView(rotation, dialog, R.id.rotate_root);

        final Button okButton = dialog.findViewById(R.id.positive_button);
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            BillingManager.getInstance().launchPurchaseFlow(activity, resultListener);
        });
        Button cancelButton = dialog.findViewById(R.id.negative_button);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        BillingManager.getInstance().requestPrice(price -> okButton.setText(
                activity.getString(R.string.dialog_options_unlocked_ok) + " (" + price + ")"));

        dialog.show();
        UiUtils.clearDimBehind(dialog);
    }

    /**
     * dismissAction runs on the OK click and again on cancel. A button dismiss is not a cancel, so
     * each way of closing runs it once. With negativeText null, showFullDialog builds the
     * single-button form labelled with the platform OK string.
     */
    public static Dialog showDismissDialog(final Activity activity,
            String title, String message, Runnable dismissAction,
            float rotation, ImmersiveMode immersiveMode) {
        View.OnClickListener clickListener = v -> dismissAction.run();
        DialogInterface.OnCancelListener cancelListener = dialog -> dismissAction.run();

        String dismissText = activity.getResources().getString(android.R.string.ok);
        return showFullDialog(activity, title, message, dismissText,
                clickListener, null, null, cancelListener, rotation, immersiveMode);
    }

    public static void setProgressValue(ProgressBar progressBar, int value) {
        progressBar.setProgress(value);
    }

    /**
     * No button is wired here, so the caller must keep the returned dialog to dismiss it.
     */
    public static Dialog showTextDialog(Activity activity, String primaryText, float rotation, ImmersiveMode immersiveMode) {
        final Dialog dialog = new Dialog(activity, R.style.DialogImmersive);
        UiUtils.setDialogImmersiveMode(immersiveMode, dialog);
        dialog.setContentView(R.layout.text_dialog);
        UiUtils.rotateDialogView(rotation, dialog, R.id.rotate_root);

        TextView text = dialog.findViewById(R.id.primary_text);
        text.setText(primaryText);
        dialog.show();
        UiUtils.clearDimBehind(dialog);

        return dialog;
    }

    // Makes the shown dialog focusable again.
    public static void clearDimBehind(Dialog dialog) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Subclasses supply the context. Any code other than 0, 1 and 7, for example 3, shows a long
     * toast; when getContext returns null, no toast is shown.
     */
    public static abstract class ToastErrorListener
            implements BillingManager.PurchaseResultListener {
        @Override
        public void onResult(int resultCode) {
            // Result codes 0, 1 and 7 get no error toast.
            if (resultCode != 0
                    && resultCode != 1
                    && resultCode != 7
                    && getContext() != null) {
                Toast.makeText(getContext(), R.string.error_play_store_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }

        public abstract Context getContext();
    }

    /**
     * Rounds dp times the display density; 16 dp at density 2.75 gives 44 px.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared by every fade and text-color animation here; since the field is public and static,
     * replacing it changes all of them.
     */
    public static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
    
    public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.2f);

    /**
     * Makes the view visible at full alpha, then animates its alpha to 0 over 300 ms. The view
     * gets a hardware layer for the run, and both end and cancel remove it. setAutoCancel lets a
     * later alpha animator on the same view cancel this one.
     */
    public static void showWithHardwareLayer(final View view) {
        int durationBegin = 300;

        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        ObjectAnimator appBarOut = ObjectAnimator.ofFloat(view, "alpha", 0).setDuration(durationBegin);
        appBarOut.setInterpolator(decelerateInterpolator);
        appBarOut.setAutoCancel(true);

        final AnimatorSet set = new AnimatorSet();
        set.play(appBarOut);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        set.start();
    }

    /**
     * An already opaque, visible view is only enabled. Otherwise the view keeps its enabled state
     * until the fade ends. On start it is made visible and set transparent; on end it is enabled,
     * forced to alpha 1, and its listeners are dropped.
     */
    public static void fadeInView(View view, long duration) {
        if (view.getAlpha() == 1 && view.getVisibility() == View.VISIBLE) {
            view.setEnabled(true);
        } else {
            view.animate().withLayer().setInterpolator(accelerateInterpolator)
                    .setDuration(duration)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);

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
    }

    public static void fadeInShort(View view) {
        fadeInView(view, 300);
    }

    public static void fadeInLong(View view) {
        fadeInView(view, 400);
    }

    /**
     * The view is disabled at once in both branches. An already transparent view keeps its
     * visibility, while a fade ends with INVISIBLE, which keeps its layout space unlike GONE.
     */
    public static void fadeOutView(View view, long duration) {
        if (view.getAlpha() == 0) {
            view.setEnabled(false);
        } else {
            view.setEnabled(false);
            view.animate().withLayer().setInterpolator(decelerateInterpolator).setDuration(duration)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            view.setVisibility(View.INVISIBLE);
                            animation.removeAllListeners();
                        }
                    });
        }
    }

    public static void fadeOutShort(View view) {
        fadeOutView(view, 300);
    }

    public static void fadeOutLong(View view) {
        fadeOutView(view, 400);
    }

    public static void animateTextColorOut(final TextView view, int color, boolean clearText) {
        // ArgbEvaluator interpolates each channel separately, and the target keeps the same RGB
        // with alpha 0, so the text fades without shifting hue. For example, 0xFFFF0000 goes to
        // 0x00FF0000.
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(view, "textColor",
                color, Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)));
        colorAnim.setDuration(300);
        colorAnim.setInterpolator(decelerateInterpolator);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setAutoCancel(true);

        if (clearText) {
            // The text is cleared only on an end that no cancel came before, so an interrupted
            // fade keeps its text.
            colorAnim.addListener(new Animator.AnimatorListener() {
                // Each call builds a new listener, so this flag tracks only its own animation.
                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        view.setText("");
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }

        colorAnim.start();
    }

    /**
     * Runs the reverse fade, from the transparent form of currentTextColor back to that color; the
     * text itself is never changed.
     */
    public static void animateTextColorIn(TextView view, int currentTextColor) {
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(view, "textColor",
                Color.argb(0, Color.red(currentTextColor), Color.green(currentTextColor), Color.blue(currentTextColor)),
                currentTextColor);
        colorAnim.setDuration(300);
        colorAnim.setInterpolator(accelerateInterpolator);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setAutoCancel(true);
        colorAnim.start();
    }

    /**
     * Builds a mailto intent addressed to the contact_details string, with the feedback title as
     * subject. The body starts with blank lines and a separator, then the device info and version
     * name, then a one-letter marker when AppPrefs.isTrialRestricted is true.
     */
    public static void sendFeedbackEmail(Activity activity) {
        final String uriString = "mailto";
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(uriString, activity.getString(R.string.contact_details), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_feedback_title));

        String paidInfo;
        if (AppPrefs.isTrialRestricted(activity)) {
            paidInfo = "p";
        } else {
            paidInfo = "";
        }
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----\n" + UiUtils.getDeviceInfo() + " " + UiUtils.getAppVersionName(activity) +  paidInfo);

        activity.startActivity(Intent.createChooser(intent, "Send email"));
    }

    /**
     * Joins manufacturer, model, product, the os.version property and the release, each followed
     * by a space. The result therefore ends with a space, and the space sendFeedbackEmail adds
     * makes two.
     */
    public static String getDeviceInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Build.MANUFACTURER).append(" ");
        stringBuilder.append(Build.MODEL).append(" ");
        stringBuilder.append(Build.PRODUCT).append(" ");
        stringBuilder.append(System.getProperty("os.version")).append(" ");
        stringBuilder.append(Build.VERSION.RELEASE).append(" ");

        return stringBuilder.toString();
    }

    /**
     * Accepts video capture and both image capture actions, but not INTENT_ACTION_VIDEO_CAMERA,
     * which isVideoCaptureIntent does accept. A null action matches none of them and gives false.
     */
    public static boolean isCaptureIntent(Intent intent) {
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()) ||
                MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(intent.getAction());
    }

    public static boolean isImageCaptureIntent(Intent intent) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(intent.getAction());
    }

    public static boolean isVideoCaptureIntent(Intent intent) {
        return MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(intent.getAction()) ||
                MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());
    }

    /**
     * Image actions are tested first; anything else, including a null action, gives BOTH.
     */
    public static MainActivity.CaptureMode getCaptureMode(Intent intent) {
        if (isImageCaptureIntent(intent)) {
            return MainActivity.CaptureMode.PHOTO;
        } else if (isVideoCaptureIntent(intent)) {
            return MainActivity.CaptureMode.VIDEO;
        } else {
            return MainActivity.CaptureMode.BOTH;
        }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String version = "";

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        return version;
    }

    /**
     * getRealSize includes the areas taken by system bars, unlike getSize.
     */
    public static Point getRealDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        return realSize;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * When pref_import_videos_to_db is true or unset, returns an ImportVideosTask already started
     * on the serial executor, which runs queued tasks one after another. Otherwise it opens
     * MediaGalleryActivity when fromMainActivity is true and MediaGridActivity when false, and
     * returns null, which callers must handle.
     */
    public static AsyncTask importMedia(Context context, boolean fromMainActivity, float currentRotation) {
        SharedPreferences sharedPrefs = AppPrefs.getSharedPrefs(context);

        boolean importWithSystemService = sharedPrefs.getBoolean("pref_import_videos_to_db", true);
        if (importWithSystemService) {
            return new ImportVideosTask(context,
                    fromMainActivity, currentRotation).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        else if (!fromMainActivity) {
            context.startActivity(new Intent(context, MediaGridActivity.class));
        } else {
            context.startActivity(new Intent(context, MediaGalleryActivity.class));
        }
        return null;
    }

    public static void openSettings(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * startActivity throws ActivityNotFoundException when no app can view the parsed URI.
     */
    public static void openUrl(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

}
