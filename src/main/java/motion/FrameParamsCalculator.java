/*
 * Turns a stream of angle samples into two numbers per frame: a filtered angle, and the scale
 * computed for that angle. Each call runs the sample through a fixed chain: the speed threshold,
 * the optional rotation gate, the mode update, the axis snap and then the mode transition.
 * scaleForAngle then converts the angle to a scale, which the spring can optionally smooth. Terms
 * that depend only on autoMinValue and autoMaxValue are cached by updateAngles and recomputed only
 * when those inputs change. The animators keep state between calls, so one instance should serve
 * one stream fed in time order.
 */
package motion;

import com.garmevel.horizon.helpers.CameraHelper.CropMode;
import com.garmevel.horizon.helpers.CameraHelper.LockedMode;

public class FrameParamsCalculator {

    public enum Orientation {
        TOP_BOTTOM, LEFT_RIGHT;

        public static Orientation[] all() {
            // Returns a new array on every call, so callers may change it without affecting each
            // other.
            return new Orientation[]{TOP_BOTTOM, LEFT_RIGHT};
        }
    }

    /**
     * Shared by both compute methods: it blends the angle through flexValue and the final scale
     * through animatedValue or valueForMode.
     */
    public TransitionController modeController;

    public ThresholdAnimator thresholdAnimator;
    public AxisSnapper axisAnimator;
    public RotationGate rotationGate;
    public SpringFollower springFollower;

    public float prevX;
    public float prevY;

    // stuff calculated in {@code updateAngles}
    public float slopeAngle;
    public float angleX;
    public float angleY;
    public float diagonalLength;

    /**
     * SpringFollower uses averageMaxSpeed to derive its filter time constants.
     */
    public FrameParamsCalculator(float averageMaxSpeed) {
        modeController = new TransitionController();

        // ThresholdAnimator: rest speed limit 0.9, 600 ms blend. AxisSnapper: 500 ms hold, 600 ms
        // snap. RotationGate: 8 degree tolerance, 500 ms delay, 700 ms blend.
        thresholdAnimator = new ThresholdAnimator(0.9f, 600);
        axisAnimator = new AxisSnapper(500, 600);
        rotationGate = new RotationGate((float) Math.toRadians(8), 500, 700);
        springFollower = new SpringFollower(averageMaxSpeed);
    }

    /**
     * Chooses the axis the scale is measured against.
     */
    public static Orientation chooseAxis(float normalizedAngle, float orientationX,
                                         float orientationY, float tolerance) {

        // Equal orientations choose TOP_BOTTOM.
        boolean topBottom = !(orientationX > orientationY);

        // flip the axis when the angle is close enough to a right angle
        if (tolerance > 0 &&
                Math.abs(normalizedAngle - FloatMath.HALF_PI) < FloatMath.HALF_PI - tolerance) {
            // The flip happens exactly when normalizedAngle lies strictly between tolerance and 2
            // * HALF_PI - tolerance, so a tolerance of 0 or less never flips.
            topBottom = !topBottom;
        }
        return topBottom ? Orientation.TOP_BOTTOM : Orientation.LEFT_RIGHT;
    }

    /**
     * computeFrameParams passes slopeAngle, angleX and angleY as alpha, beta and gamma.
     */
    public static float scaleForAngle(float modifiedT, float orientationX, float orientationY,
                                         float alpha, float beta, float gamma) {
        // find vector in first circle
        float vector = Math.abs((float) (modifiedT % FloatMath.PI));
        // alpha acts as the flip tolerance, so when alpha is 0 or less, the axis follows only the
        // comparison of orientationX and orientationY.
        Orientation axis = chooseAxis(vector, orientationX, orientationY, alpha);
        if (axis == Orientation.TOP_BOTTOM) {
            // Chooses between the two formulas by how close the angle is to a right angle,
            // measured against beta.
            if (Math.abs(vector - FloatMath.HALF_PI) > FloatMath.HALF_PI - beta) {
                // At vector 0 with beta > 0, this branch is taken and gives 1 / cos 0 + 0 = 1, so
                // a frame that has not turned needs no extra scale.
                return (float) (1 / Math.abs(Math.cos(vector)) +
                        Math.abs(Math.sin(vector)) * (orientationX - Math.abs(Math.tan(vector))));
            } else {
                return (float) (orientationX * 1 / Math.abs(Math.sin(vector)) +
                        Math.abs(Math.cos(vector)) * (1 - Math.abs(Math.tan(vector - FloatMath.HALF_PI)) * orientationX));
            }
        } else {
            if (Math.abs(vector - FloatMath.HALF_PI) > FloatMath.HALF_PI - gamma) {
                // At vector 0 with gamma > 0, this branch gives orientationX / orientationY.
                return (float) (orientationX / orientationY *
                        (1 / Math.abs(Math.cos(vector)) + Math.abs(Math.sin(vector)) * (1.0 / orientationX - Math.abs(Math.tan(vector)))));
            } else {
                return (float) (1.0 / orientationY *
                        (1 / Math.abs(Math.sin(vector)) + Math.abs(Math.cos(vector)) * (orientationX - Math.abs(Math.tan(vector - FloatMath.HALF_PI)))));
            }
        }
    }

    /**
     * Only when orientationY is at most 1 is the result scaled by 1/orientationY. For x=1: y=2
     * gives about 1.414, and y=0.5 gives about 2.828.
     */
    public static float diagonalLength(float orientationX, float orientationY) {
        // At orientationY exactly 1, the second branch gives sqrt(orientationX² + 1), the same as
        // the first, so the result has no jump there.
        return (float) (orientationY > 1 ? Math.sqrt(orientationX * orientationX + 1.0) :
                1 / orientationY * Math.sqrt(orientationX * orientationX + 1));
    }

    /**
     * Caches {@code #slopeAngle}, {@code #angleX}, {@code #angleY} and {@code #diagonalLength}.
     */
    public final void updateAngles(float orientationX, float orientationY) {
        // prevX and prevY let computeFrameParams skip recomputation while the inputs are unchanged.
        prevX = orientationX;
        prevY = orientationY;

        // calculate variables cache in class
        slopeAngle = (float) Math.atan((orientationX - orientationY) / (orientationX * orientationY - 1));
        angleX = (float) Math.atan(orientationX);
        // For positive orientationX, angleX + angleY equals pi/2.
        angleY = (float) Math.atan(1 / (double) orientationX);
        diagonalLength = diagonalLength(orientationX, orientationY);
    }

    /**
     * The order matters. setMode runs before the axis snapper so that a mode change forces a snap
     * in the same frame. Returns {flexValue, output}.
     */
    public float[] computeFrameParams(long timestamp, float value, float speed, float autoMinValue,
                               float autoMaxValue, CropMode mode, LockedMode axis,
                               boolean useRotationGate, boolean useSpring,
                               boolean disableSnap) {
        // prevX and prevY start at 0, so the cache is filled on the first call unless both bounds
        // are 0.
        if (autoMinValue != prevX || autoMaxValue != prevY) {
            updateAngles(autoMinValue, autoMaxValue);
        }

        // Reacting on movement speed
        float syntheticValue = thresholdAnimator.update(timestamp, value, speed);
        if (useRotationGate) {
            syntheticValue = rotationGate.value(timestamp, syntheticValue, speed, mode);
        }
        boolean modeChanged = modeController.setMode(mode);

        // snapping to axis after holding still
        float modifiedT = axisAnimator.update(timestamp, syntheticValue, axis, modeChanged, disableSnap);

        // transition animation
        float flexValue = modeController.flexValue(timestamp, syntheticValue, syntheticValue, modifiedT);

        // The scale is computed from the blended angle rather than the raw sample, so snaps and
        // mode transitions move the scale as well.
        float outputScale = scaleForAngle(flexValue, autoMinValue, autoMaxValue, slopeAngle, angleX, angleY);
        float spring = outputScale;
        if (useSpring) {
            // The spring is asked to hold steady only when the gate is in use and reports a
            // rotation.
            boolean shouldStayStable = useRotationGate && rotationGate.isRotating();
            spring = springFollower.follow(timestamp, flexValue, outputScale, shouldStayStable);
        }
        // The argument order maps FLEX to spring, ROTATE to diagonalLength and LOCKED to
        // outputScale. outputScale also serves as the floor.
        float query = modeController.animatedValue(timestamp, spring, diagonalLength, outputScale, outputScale);
        // Index 0 is the angle the scale was computed for; index 1 is the mode-blended scale.
        return new float[]{flexValue, query};
    }

    /**
     * Never calls setMode, so modeController.mode must already be set, for example by computeFrameParams.
     * There is no spring and no animated mode output.
     */
    public float[] computeFrameParamsSimple(long timestamp, float value, float speed, float autoMinValue,
                                     float autoMaxValue, CropMode mode, LockedMode axis,
                                     boolean useRotationGate, boolean useSpring,
                                     boolean disableSnap) {

        if (autoMinValue != prevX || autoMaxValue != prevY) {
            updateAngles(autoMinValue, autoMaxValue);
        }

        float syntheticValue = thresholdAnimator.update(timestamp, value, speed);

        if (useRotationGate) {
            syntheticValue = rotationGate.value(timestamp, syntheticValue, speed, mode);
        }

        // modeChanged is always false here, so no mode switch forces a snap.
        float modifiedT = axisAnimator.update(timestamp, syntheticValue, axis, false, disableSnap);
        // transition animation
        float flexValue = modeController.flexValue(timestamp, syntheticValue, syntheticValue, modifiedT);
        float outputScale = scaleForAngle(flexValue, autoMinValue, autoMaxValue, slopeAngle, angleX, angleY);

        // The unsmoothed outputScale fills the slot where computeFrameParams passes the spring
        // value.
        float query = modeController.valueForMode(timestamp, outputScale, diagonalLength, outputScale);
        return new float[]{flexValue, query};
    }

}
