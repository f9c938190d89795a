/*
 * Eases between per-mode values when the crop mode changes. setMode records the mode and, on a
 * real change, restarts the animators from their last outputs. animatedValue and flexValue then
 * pass the current mode's value through those animators, so each switch eases over 700 or 800 ms.
 */
package motion;

import android.view.animation.AccelerateDecelerateInterpolator;
import com.garmevel.horizon.helpers.CameraHelper.CropMode;

public class TransitionController {

    public TimedInterpolator flexAnimator;
    public TimedInterpolator rotateAnimator;

    /**
     * Stays null until the first setMode call. A switch on it in valueForMode or animatedValue
     * while it is null throws NullPointerException.
     */
    public CropMode mode = null;

    public TransitionController() {
        flexAnimator = new TimedInterpolator(new AccelerateDecelerateInterpolator(), 800);
        flexAnimator.setUseWrap(true);
        rotateAnimator = new TimedInterpolator(new AccelerateDecelerateInterpolator(), 700);
    }

    public float valueForMode(long timestamp, float flexValue, float rotateValue, float lockedValue) {
        switch (mode) {
            case FLEX:
                return flexValue;
            case ROTATE:
                return rotateValue;
            case LOCKED:
                return lockedValue;
            default:
                return 1;
        }
    }

    public float animatedValue(long timestamp, float flexValue, float rotateValue, float lockedValue, float minValue) {
        float targetValue;
        switch (mode) {
            case FLEX:
                targetValue = flexValue;
                break;
            case ROTATE:
                targetValue = rotateValue;
                break;
            case LOCKED:
                targetValue = lockedValue;
                break;
            default:
                targetValue = 1;
        }
        float result = rotateAnimator.compute(targetValue, timestamp);
        // The eased value is never returned below minValue.
        return result > minValue ? result : minValue;
    }

    public boolean setMode(CropMode newMode) {
        boolean modeChanged;
        // The first call only records the mode, so nothing animates from the initial state.
        if (mode != null && mode != newMode) {
            modeChanged = true;
            // FLEX and ROTATE share the flex target, so the flex blend runs only when LOCKED is
            // entered or left.
            if (mode == CropMode.LOCKED || newMode == CropMode.LOCKED) {
                flexAnimator.start();
            }
            rotateAnimator.start();
        } else {
            modeChanged = false;
        }
        mode = newMode;
        return modeChanged;
    }

    public float flexValue(long timestamp, float flexValue, float rotateValue, float lockedValue) {
        // Before any mode is set, the flex output is 0.
        if (mode == null) {
            return 0;
        }
        float targetValue;

        switch (mode) {
            case FLEX:
            case ROTATE:
                targetValue = flexValue;
                break;
            case LOCKED:
                targetValue = lockedValue;
                break;
            default:
                targetValue = 0;
        }

        return flexAnimator.compute(targetValue, timestamp);
    }

}
