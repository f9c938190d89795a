/*
 * Runs the on-screen calibration walkthrough. It swaps which views are shown for each step,
 * counter-rotates the images as the phone turns, turns pitch into a 3D skew of the flipped image,
 * and animates a fill of the check icon. setCalibrationStep switches the views. rotateLayout
 * records the angle and the landscape flag, which TiltToMatchHelper and the mFillProgress runnable
 * later read. The FILL_PROGRESS step first calls InitFillProgressCanvas to build the mutable
 * tempBitmap and tempCanvas, then posts mFillProgress on mHandler. That runnable paints one band
 * per tick until the fill reaches the top, waits checkIconDelayMillis, and then reports through
 * HelperAnimationListener.
 */
package com.garmevel.horizon.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevel.horizon.CalibrationActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.hEngine.MathUtils;
import com.garmevel.horizon.utils.UIUtils;
import com.garmevel.horizon.view.CalibrationImageView;

public class CalibrationUiHelper {

    /**
     * Pitch in degrees below which the phone counts as level in portrait. It is the lower input
     * bound of the skew mapping and also the threshold for showing the check drawable in
     * TiltToMatchHelper.
     */
    public static final float PITCH_MIN = (float) Math.toDegrees(CalibrationActivity.PITCH_THRESHOLD_RADS);
    /**
     * Upper clip for the skew angle in degrees; PITCH_MIN_MAP and PITCH_MIN_MAP_LAND are the lower
     * clips for portrait and landscape.
     */
    public static final float PITCH_MAX_MAP = 70.0f;
    public static final float PITCH_MIN_MAP = 5.0f;
    public static final float PITCH_MIN_MAP_LAND = 12.0f;
    /**
     * Landscape counterpart of PITCH_MIN, used whenever isLandScape is true.
     */
    public static final float PITCH_MIN_LAND = (float)Math.toDegrees(CalibrationActivity.PITCH_THRESHOLD_LANDSCAPE_RADS);
    public static final float PITCH_MAX = 35.0f;
    /**
     * One fill tick every 17 ms, about 60 per second.
     */
    public static final int fillProgressIntervalMillis = 17;
    public static final int fillDurationMillis = 1000;
    /**
     * Pause after the check appears before the final tick calls onAnimationFinished.
     */
    public static final long checkIconDelayMillis = 1000;
    private static final float skewCameraDistance = -4.0f;
    /**
     * Fraction of the bitmap width used as the corner-circle radius and as the circles' x inset.
     * For example, a width of 200 gives a radius of 22.4 and circle centres at x = 22.4 and x =
     * 177.6.
     */
    private static final double angleRatioOvSmallDimens = 0.112;
    /**
     * Fraction of the bitmap height used as the corner-circle y inset. For example, a height of
     * 300 puts the centres 20.1 px from the edge.
     */
    private static final double angleRatioOvBigDimens = 0.067;
    /**
     * In landscape the phone anchor is 60% of its portrait height.
     */
    private static final double phoneImgRatio = 0.6;

    private Rotate3dAnimation mSkewAnim;
    private Bitmap bitmap;
    Bitmap tempBitmap;
    Canvas tempCanvas;
    Paint drawPaint;
    private RelativeLayout mRootLayout;
    private TextView mInstructionsTxt;
    private TextView mStepCounterTxt;
    private TextView mStepSumTxt;
    private Button mStartBtn;
    private ImageView mFlippedImg;
    private ImageView mShadowPortraitImg;
    private ImageView mShadowLandscapeImg;
    CalibrationImageView mStableImg;
    private View mPhoneAnchor;
    private boolean isLandScape = false;
    private float mRotatedAngle = 0f;
    TextView mCalLabel;
    Context mAppContext;
    /**
     * Fill progress state shared across mFillProgress ticks: the edge the fill has reached so far,
     * the stop position returned by fillCanvasBtm, and the step per tick.
     */
    float paintTop, stopAnimHeight, increaseOffset;
    boolean mFillProgrssCompleted;
    boolean isCanvasEmpty;
    Animation titlePopInAnimation;

    /**
     * Created on the constructing thread, so every fill tick runs there.
     */
    Handler mHandler = new Handler();
    public boolean animationInProgress = false;
    HelperAnimationListener mAnimationListener = null;

    public interface HelperAnimationListener{
        void onAnimationFinished();
        void onCheckAppeared();
    }

    public CalibrationUiHelper(Context context, Activity container, RelativeLayout root, ImageView flipped, CalibrationImageView stable, ImageView phoneAnchor,
                               Button startBtn, TextView instructionsTxt, TextView calLabel, TextView stepCounterTxt, TextView stepSumTxt,
                               HelperAnimationListener listener) {
        mAppContext = context;
        mPhoneAnchor = container.findViewById(R.id.phone_image_anchor);
        mFlippedImg = flipped;
        mStableImg = stable;
        mShadowPortraitImg = (ImageView) container.findViewById(R.id.shadow_portrait_img);
        mShadowLandscapeImg = (ImageView) container.findViewById(R.id.shadow_landscape_img);
        mCalLabel = calLabel;
        mInstructionsTxt = instructionsTxt;
        mStepCounterTxt = stepCounterTxt;
        mStepSumTxt = stepSumTxt;
        mStartBtn = startBtn;
        mRootLayout = root;
        // Starts with all angles zero. Only its X target is changed later, in TiltToMatchHelper.
        mSkewAnim = new Rotate3dAnimation(0, 0, 0, 0,
                0, 0, mFlippedImg);
        // The camera distance is scaled by screen density so the skew looks the same on different
        // displays.
        mSkewAnim.setCameraDistance(skewCameraDistance, UIUtils.getDensity(context));

        mAnimationListener = listener;
        titlePopInAnimation = AnimationUtils.loadAnimation(mAppContext, R.anim.anim_pop_in);
    }

    public enum CalibrationSteps {
        INIT, ROTATE, TILT_TO_MATCH, FILL_PROGRESS
    }

    public void setCalibrationStep(CalibrationSteps step) {
        // Because every step change clears the queue, calling FILL_PROGRESS again restarts the
        // fill from a fresh canvas rather than adding a second tick loop.
        mHandler.removeCallbacksAndMessages(null); // removes the fill progress callback
        switch (step) {
            case INIT:
                mStepSumTxt.setVisibility(View.GONE);
                mStepCounterTxt.setVisibility(View.GONE);
                mFlippedImg.clearAnimation();
                mFlippedImg.setVisibility(View.GONE);
                mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.arrow_horizontal));
                mStableImg.setVisibility(View.VISIBLE);
                mStartBtn.setVisibility(View.VISIBLE);
                mInstructionsTxt.setText(mAppContext.getString(R.string.calibration_instructions_description));
                mCalLabel.setText(mAppContext.getResources().getString(R.string.lets_calibrate));
                break;
            case ROTATE:
                mStepSumTxt.setVisibility(View.VISIBLE);
                mStepCounterTxt.setVisibility(View.VISIBLE);
                mFlippedImg.clearAnimation();
                mFlippedImg.setVisibility(View.INVISIBLE);
                mStableImg.setVisibility(View.INVISIBLE);
                mStableImg.rmvCheckIcon();
                mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.arrow_horizontal));
                mStableImg.setVisibility(View.VISIBLE);
                mStartBtn.setVisibility(View.GONE);
                mInstructionsTxt.setText(mAppContext.getString(R.string.calibration_instructions_after_start_btn));
                mCalLabel.setText(mAppContext.getResources().getString(R.string.rotate_your_phone));
                mCalLabel.startAnimation(titlePopInAnimation);
                break;
            case TILT_TO_MATCH:
                mStepSumTxt.setVisibility(View.VISIBLE);
                mStepCounterTxt.setVisibility(View.VISIBLE);
                mFlippedImg.setVisibility(View.VISIBLE);
                mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.arrow_horizontal));
                mStableImg.setVisibility(View.VISIBLE);
                mStartBtn.setVisibility(View.GONE);
                mInstructionsTxt.setText(mAppContext.getString(R.string.calibration_instructions_after_start_btn));
                mCalLabel.setText(mAppContext.getResources().getString(R.string.tilt_to_match));
                mCalLabel.startAnimation(titlePopInAnimation);
                break;
            case FILL_PROGRESS:
                // Must come before InitFillProgressCanvas, which copies the bitmap out of
                // mStableImg's current drawable.
                mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.success_check_horizontal));
                mStepSumTxt.setVisibility(View.VISIBLE);
                mStepCounterTxt.setVisibility(View.VISIBLE);
                InitFillProgressCanvas();
                // Only the first tick is posted here; mFillProgress reposts itself until it
                // finishes.
                mHandler.postDelayed(mFillProgress, fillProgressIntervalMillis);
                mFlippedImg.clearAnimation();
                mFlippedImg.setVisibility(View.GONE);
                // This shows the plain check resource again until the first tick, 17 ms later,
                // replaces it with the drawable wrapping tempBitmap.
                mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.success_check_horizontal));
                mStableImg.setVisibility(View.VISIBLE);
                mStartBtn.setVisibility(View.GONE);
                mInstructionsTxt.setText(mAppContext.getString(R.string.calibration_instructions_after_start_btn));
                mCalLabel.setText(mAppContext.getResources().getString(R.string.hold_steady));
                mCalLabel.startAnimation(titlePopInAnimation);
                break;
        }
    }

    /**
     * Expects one of the four right angles; landscape is set only for exactly 90 or 270.
     */
    public void rotateLayout(final float phoneAngel) {
        mRotatedAngle = phoneAngel;
        // Uses only the angle, so it is safe to call before isLandScape is updated.
        setStepCounter(phoneAngel);
        boolean lastIsLandScape = isLandScape;
        if (mRotatedAngle == 90 || mRotatedAngle == 270) {
            isLandScape = true;
        } else {
            isLandScape = false;
        }

        if (isLandScape) {
            mShadowLandscapeImg.setVisibility(View.VISIBLE);
            mShadowPortraitImg.setVisibility(View.GONE);
        } else {
            mShadowLandscapeImg.setVisibility(View.GONE);
            mShadowPortraitImg.setVisibility(View.VISIBLE);
        }

        // hold the stable image steady by counter rotating by the same amount
        mStableImg.setRotation(-phoneAngel);
        mFlippedImg.setRotation(-phoneAngel);

        // Runs before the root size is read, so the anchor height for the new orientation is
        // already in the layout params.
        adjustPhoneAnchorSize(isLandScape);


        mRootLayout.setRotation(phoneAngel);
        int animWidth = MathUtils.roundUp(mRootLayout.getWidth(), 4);
        int animHeight = MathUtils.roundUp(mRootLayout.getHeight(), 4);

        // Right after the rotation the root still reports its size from the old orientation.
        // Swapping turns, for example, 1080 wide by 1920 high into params of 1920 by 1080.
        if (lastIsLandScape != isLandScape) {
            // the orientation has changed, start using the valid combination of width and height
            int temp = animWidth;
            animWidth = animHeight;
            animHeight = temp;
        }

        // Before the first layout both sizes are 0, so the params keep their XML values while the
        // rotation still applies.
        if (animWidth == 0 || animHeight == 0) {// places the layout by default if anim dimensions are not valid
            return;
        }
        ViewGroup.LayoutParams rootLayoutParams = mRootLayout.getLayoutParams();
        rootLayoutParams.width = animWidth;
        rootLayoutParams.height = animHeight;
        mRootLayout.requestLayout();

    }

    public float getCurrentRotation() {
        return mRotatedAngle;
    }

    /**
     * Reads the portrait height from resources each time, so switching back from landscape
     * restores the full size. For example, 500 px becomes 300 px in landscape, with the int cast
     * truncating any fraction.
     */
    private void adjustPhoneAnchorSize(boolean isLandScape) {
        int anchorHeight = mAppContext.getResources().getDimensionPixelSize(R.dimen.phone_img_height_v3);

        if (isLandScape) {
            anchorHeight = (int) (anchorHeight * phoneImgRatio);
        }

        RelativeLayout.LayoutParams anchorLayoutParams = (RelativeLayout.LayoutParams) mPhoneAnchor.getLayoutParams();
        anchorLayoutParams.height = anchorHeight;
        mPhoneAnchor.setLayoutParams(anchorLayoutParams);
        mPhoneAnchor.requestLayout();
    }
    /**
     * Fill the check part of canvas up to offset
     */
    public void fillCanvasTop(Canvas canvas, float mRotatedAngle, Paint drawPaint, float offset) {
        // Draws in the coordinates of the unrotated bitmap. The 180 and 270 cases rotate the
        // canvas by 180 about its centre so that "top" means the visual top.
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        // Portrait: two circles round the top corners, a strip between them from y 0 to radius,
        // and a full-width rectangle from radius down to offset. For a 200x300 bitmap that is
        // radius 22.4 and a band from y 22.4 to offset.
        if(mRotatedAngle == 0 || mRotatedAngle == 180) {
            float radius = (float) (angleRatioOvSmallDimens * canvasWidth);
            canvas.save();
            canvas.rotate(mRotatedAngle, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * angleRatioOvBigDimens), radius, drawPaint);
            canvas.drawCircle((float) (canvasWidth * angleRatioOvSmallDimens), (float) (canvasHeight * angleRatioOvBigDimens), radius, drawPaint);
            canvas.drawRect(0, radius, canvasWidth, offset, drawPaint);
            canvas.drawRect(radius, 0, canvasWidth-radius, radius, drawPaint);
            canvas.restore();
        } else {
            // Landscape branches ignore offset and fill a fixed band: x from 0.776 to 1.0 of the
            // width for 90, and the mirrored band after the 180-degree turn for 270.
            float radius = (float) (canvasWidth * angleRatioOvSmallDimens);
            if(mRotatedAngle == 90) {
                canvas.drawCircle((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*(1-angleRatioOvBigDimens)), radius, drawPaint);
                canvas.drawCircle((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*angleRatioOvBigDimens), radius, drawPaint);
                canvas.drawRect((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*angleRatioOvBigDimens), canvasWidth, (float)(canvasHeight*(1-angleRatioOvBigDimens)), drawPaint);
                canvas.drawRect(canvasWidth-2*radius, 0, (float)(canvasWidth*(1-angleRatioOvSmallDimens)), canvasHeight, drawPaint);
            } else { // mRotatedAngle == 270 || mRotatedAngle == -90
                canvas.save();
                canvas.rotate(180, canvasWidth / 2f, canvasHeight / 2f);
                canvas.drawCircle((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*(1-angleRatioOvBigDimens)), radius, drawPaint);
                canvas.drawCircle((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*angleRatioOvBigDimens), radius, drawPaint);
                canvas.drawRect((float)(canvasWidth*(1-angleRatioOvSmallDimens)), (float)(canvasHeight*angleRatioOvBigDimens), canvasWidth, (float)(canvasHeight*(1-angleRatioOvBigDimens)), drawPaint);
                canvas.drawRect(canvasWidth-2*radius, 0, (float)(canvasWidth*(1-angleRatioOvSmallDimens)), canvasHeight, drawPaint);
                canvas.restore();
            }
        }
    }

    /**
     * @return height of stop animation
     */
    public float fillCanvasBtm(Canvas canvas, float mRotatedAngle, Paint drawPaint) {
        // Mirror of fillCanvasTop for the bottom edge. The returned radius becomes stopAnimHeight,
        // the edge where the growing fill hands over to fillCanvasTop.
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        float radius = (float) (angleRatioOvSmallDimens * canvasWidth);
        // Portrait fills y from height minus 2*radius to the bottom, with the corners rounded by
        // the two circles. For 200x300 that is y 255.2 to 300.
        if (mRotatedAngle == 0 || mRotatedAngle == 180) {
            canvas.save();
            canvas.rotate(mRotatedAngle, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * (1 - angleRatioOvBigDimens)), radius, drawPaint);
            canvas.drawCircle((float) (canvasWidth * angleRatioOvSmallDimens), (float) (canvasHeight * (1 - angleRatioOvBigDimens)), radius, drawPaint);
            canvas.drawRect(radius, (float) (canvasHeight * (1 - angleRatioOvBigDimens)), (float) (canvasWidth * (1 - angleRatioOvSmallDimens)), canvasHeight, drawPaint);
            canvas.drawRect(0, canvasHeight - 2 * radius, canvasWidth, (float) (canvasHeight * (1 - angleRatioOvBigDimens)), drawPaint);
            canvas.restore();
        } else { //rotate == 90 || 270
            // At 90 the bottom is on the left, so the right-side shapes are drawn on a canvas
            // turned 180. At 270 the bottom is on the right, so the same shapes are drawn
            // unrotated.
            if(mRotatedAngle == 90) {
                canvas.save();
                canvas.rotate(180, canvasWidth / 2f, canvasHeight / 2f);
                canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * (1 - angleRatioOvBigDimens)), radius, drawPaint);
                canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * angleRatioOvBigDimens), radius, drawPaint);
                canvas.drawRect((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * angleRatioOvBigDimens), canvasWidth, (float) (canvasHeight * (1 - angleRatioOvBigDimens)), drawPaint);
                canvas.drawRect(canvasWidth - 2 * radius, 0, (float) (canvasWidth * (1 - angleRatioOvSmallDimens)), canvasHeight, drawPaint);
                canvas.restore();
            } else { //rotate == 270 || -90
                canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * (1 - angleRatioOvBigDimens)), radius, drawPaint);
                canvas.drawCircle((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * angleRatioOvBigDimens), radius, drawPaint);
                canvas.drawRect((float) (canvasWidth * (1 - angleRatioOvSmallDimens)), (float) (canvasHeight * angleRatioOvBigDimens), canvasWidth, (float) (canvasHeight * (1 - angleRatioOvBigDimens)), drawPaint);
                canvas.drawRect(canvasWidth - 2 * radius, 0, (float) (canvasWidth * (1 - angleRatioOvSmallDimens)), canvasHeight, drawPaint);
            }
        }
        return radius;
    }
    /**
     * The Matrix rotates about the origin and createBitmap fits the result into a new filtered
     * bitmap, so a 90-degree turn swaps width and height.
     */
    public Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    public void TiltToMatchHelper(float mPitch)
    {
        // mPitch is compared with degree constants, so it must be in degrees.
        float pitchMin = isLandScape ? PITCH_MIN_MAP_LAND : PITCH_MIN_MAP;
        float skewAngle = MathUtils.calculateYLinear(
                Math.abs(mPitch),
                isLandScape ? PITCH_MIN_LAND : PITCH_MIN,
                pitchMin, PITCH_MAX, PITCH_MAX_MAP);
        // avoid crossing the upper limit of PITCH_MAX_MAP
        skewAngle = MathUtils.clipToRange(skewAngle, pitchMin, PITCH_MAX_MAP);
        // The magnitude is mapped first and the sign restored here, so tilting one way or the
        // other skews in opposite directions. A pitch of exactly 0 gives signum 0 and a skew of 0
        // despite the clip.
        skewAngle *= Math.signum(mPitch);
        mSkewAnim.setToXDegrees(skewAngle);
        // Sets the animation height from the angle stored by rotateLayout, so rotateLayout must
        // have run for the current orientation.
        InitSkewAnim(mRotatedAngle, mSkewAnim);
        mFlippedImg.startAnimation(mSkewAnim);

        // stableImg
        if(Math.abs(mPitch) < (isLandScape ? PITCH_MIN_LAND : PITCH_MIN))
            mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.success_check_horizontal));
        else
            mStableImg.setImageDrawable(mAppContext.getResources().getDrawable(R.drawable.arrow_horizontal));


    }

    private void InitSkewAnim(double phoneAngel, Rotate3dAnimation mSkewAnim) {
        // setFillAfter keeps the last skew applied once the animation ends, so the flipped image
        // stays tilted between pitch updates.
        mSkewAnim.setFillAfter(true);

        if (phoneAngel == 0 || phoneAngel == 180) {
            mSkewAnim.setHeightForPortrait();
        } else { //rotate == 90 || 270
            mSkewAnim.setHeightForLandScape();
        }
    }

    public void InitFillProgressCanvas() {

        mFillProgrssCompleted  = false;
        isCanvasEmpty = true;

        // The cast needs a BitmapDrawable, which the FILL_PROGRESS case ensures by setting the
        // check resource first.
        bitmap = ((BitmapDrawable)(mStableImg.getDrawable())).getBitmap();
        // The resource bitmap is copied into a new ARGB_8888 bitmap, because painting the fill
        // needs a canvas backed by a bitmap it can write to.
        tempBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        tempCanvas = new Canvas(tempBitmap);

        tempCanvas.drawBitmap(bitmap, 0, 0, null);
        drawPaint = new Paint();
        drawPaint.setColor(mAppContext.getResources().getColor(R.color.white));

        mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));

        // Stays true until the final tick of mFillProgress clears it.
        animationInProgress = true;
    }
    /**
     * Each tick either sets up the first bottom band, paints one more band, or completes the fill
     * with fillCanvasTop and the check icon. The tick after completion calls onAnimationFinished
     * and does not repost, which ends the loop.
     */
    public final Runnable mFillProgress = new Runnable() {
        @Override
        public void run() {
            // This branch is reached only one checkIconDelayMillis after the completing tick set
            // the flag.
            if(mFillProgrssCompleted) {
                mFillProgrssCompleted = false;
                mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));
                animationInProgress = false;
                mAnimationListener.onAnimationFinished();
            } else {
                // The angle is read fresh on every tick, so the branch follows the current
                // rotation.
                float mRotatedAngle = getCurrentRotation();
                if (mRotatedAngle == 0 || mRotatedAngle == 180) {
                    if (isCanvasEmpty) {
                        stopAnimHeight = fillCanvasBtm(tempCanvas, mRotatedAngle, drawPaint);
                        isCanvasEmpty = false;
                        // to be used by the next step
                        paintTop = tempCanvas.getHeight() - 2* stopAnimHeight;
                        // grow the filled area by increaseOffset in each iteration till it reaches the stop height
                        increaseOffset = (tempCanvas.getHeight() - 2*stopAnimHeight) / 58;
                    } else {
                        // Stops before the next band would cross stopAnimHeight. In the 200x300
                        // example, 52 bands are drawn, paintTop ends at 26.4, and fillCanvasTop
                        // fills the remaining top.
                        if (paintTop - increaseOffset > stopAnimHeight) {
                            tempCanvas.save();
                            // The same rotation as fillCanvasBtm, so at 180 the band grows from
                            // the visual bottom too.
                            tempCanvas.rotate(mRotatedAngle, tempCanvas.getWidth() / 2, tempCanvas.getHeight() / 2);
                            tempCanvas.drawRect(0, paintTop - increaseOffset, tempCanvas.getWidth(), paintTop, drawPaint);
                            tempCanvas.restore();
                            paintTop = paintTop - increaseOffset;
                        } else {
                            // paintTop is passed as the lower edge of the top fill, which closes
                            // the gap between the last band and the top corners.
                            fillCanvasTop(tempCanvas, mRotatedAngle, drawPaint, paintTop);
                            mAnimationListener.onCheckAppeared();
                            mStableImg.addCheckIcon(tempBitmap, drawPaint, mRotatedAngle, CalibrationUiHelper.this);
                            mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));
                            mCalLabel.setText(mAppContext.getResources().getString(R.string.calibrating));
                            mCalLabel.startAnimation(titlePopInAnimation);
                            mFillProgrssCompleted = true;
                        }
                    }
                } else { //rotate == 90 || 270
                    if (mRotatedAngle == 90) {
                        if (isCanvasEmpty) {
                            stopAnimHeight = fillCanvasBtm(tempCanvas, mRotatedAngle, drawPaint);
                            isCanvasEmpty = false;
                            // to be used by the next step
                            paintTop = tempCanvas.getWidth() - 2 * stopAnimHeight;
                            // grow the filled area by increaseOffset in each iteration till it reaches the stop height
                            increaseOffset = (tempCanvas.getWidth() - 2 * stopAnimHeight) / 58;
                        } else {
                            if (paintTop - increaseOffset > stopAnimHeight) {
                                tempCanvas.save();
                                // At 90 the canvas is turned 180 so the column band moves from the
                                // visual bottom, which is on the left.
                                tempCanvas.rotate(180, tempCanvas.getWidth() / 2, tempCanvas.getHeight() / 2);
                                tempCanvas.drawRect(paintTop, 0, paintTop - increaseOffset, tempCanvas.getHeight(), drawPaint);
                                tempCanvas.restore();
                                paintTop = paintTop - increaseOffset;

                            } else {
                                fillCanvasTop(tempCanvas, mRotatedAngle, drawPaint, paintTop);
                                mAnimationListener.onCheckAppeared();
                                mStableImg.addCheckIcon(tempBitmap, drawPaint, mRotatedAngle, CalibrationUiHelper.this);
                                mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));
                                mCalLabel.setText(mAppContext.getResources().getString(R.string.calibrating));
                                mCalLabel.startAnimation(titlePopInAnimation);
                                mFillProgrssCompleted = true;
                            }
                        }
                    } else {// rotate == 270 || -90
                        if (isCanvasEmpty) {
                            stopAnimHeight = fillCanvasBtm(tempCanvas, mRotatedAngle, drawPaint);
                            isCanvasEmpty = false;
                            // to be used by the next step
                            paintTop = tempCanvas.getWidth() - 2 * stopAnimHeight;
                            // grow the filled area by increaseOffset in each iteration till it reaches the stop height
                            increaseOffset = (tempCanvas.getWidth() - 2 * stopAnimHeight) / 58;
                        } else {
                            if (paintTop - increaseOffset > stopAnimHeight) {
                                // No rotation at 270, because the bottom shape from fillCanvasBtm
                                // is already on the right.
                                tempCanvas.drawRect(paintTop, 0, paintTop - increaseOffset, tempCanvas.getHeight(), drawPaint);
                                paintTop = paintTop - increaseOffset;

                            } else {
                                fillCanvasTop(tempCanvas, mRotatedAngle, drawPaint, paintTop);
                                mAnimationListener.onCheckAppeared();
                                mStableImg.addCheckIcon(tempBitmap, drawPaint, mRotatedAngle, CalibrationUiHelper.this);
                                mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));
                                mCalLabel.setText(mAppContext.getResources().getString(R.string.calibrating));
                                mCalLabel.startAnimation(titlePopInAnimation);
                                mFillProgrssCompleted = true;
                            }
                        }
                    }
                }
                long delay;
                if (!mFillProgrssCompleted) {
                    // A new drawable wraps tempBitmap each tick so the view shows the band just
                    // painted.
                    mStableImg.setImageDrawable(new BitmapDrawable(mAppContext.getResources(), tempBitmap));
                    delay = fillProgressIntervalMillis;
                } else {// add additional 1 second of delay
                    // After completion the next run comes one second later, giving the check icon
                    // time to stay on screen before onAnimationFinished.
                    delay = checkIconDelayMillis;
                }
                mHandler.postDelayed(this, delay);
            }
        }
    };
    /**
     * Maps 0, 90 and 180 to steps 1 to 3. Every other angle, including 270 and -90, counts as step
     * 4.
     */
    private void setStepCounter(float phoneAngle) {
        int stepCount = 0;
        if (phoneAngle == 0f) {
            stepCount = 1;
        } else if (phoneAngle == 90f) {
            stepCount = 2;
        } else if (phoneAngle == 180f) {
            stepCount = 3;
        } else {
            stepCount = 4;
        }

        // The step number is coloured with the orange resource and followed by a slash in the grey
        // resource, as HTML font tags that Html.fromHtml turns into styled text.
        String stpCount = "<font color="+mAppContext.getResources().getColor(R.color.orange)+">"+stepCount+"</font><font color="+mAppContext.getResources().getColor(R.color.grey)+">/</font>";
        mStepCounterTxt.setText(Html.fromHtml(stpCount));
    }
}
