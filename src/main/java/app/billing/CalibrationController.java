/*
 * Drives a device calibration screen through four steps and animates a fill over a copy of the
 * divider bitmap. Sensor input arrives through two methods: onAngleChanged records the screen
 * angle and rotates and resizes the layout, and updateTilt poses the arrow with a FlipAnimation
 * and swaps the divider drawable. setState(FILL_PROGRESS) snapshots the divider into a mutable
 * bitmap and starts progressTicker on the shared Handler. On each frame the ticker reads
 * currentAngle together with the shared canvas, paint and limit fields. The FlipCallback hears
 * onStart when the final fill begins and onFinish when the ticker stops.
 */
package app.billing;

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
import com.garmevel.horizon.view.CalibrationImageView;

import app.util.UiUtils;
import motion.FloatMath;

public class CalibrationController {

    /**
     * Passed to setState, which rebuilds the views for the chosen step; only FILL_PROGRESS starts
     * the ticker.
     */
    public enum CalibrationState {
        INIT,
        ROTATE,
        TILT_TO_MATCH,
        FILL_PROGRESS
    }

    /**
     * Math.toDegrees treats CalibrationActivity.S and T as radians; updateTilt uses S upright and
     * T sideways as the tilt below which the divider shows as filling.
     */
    public static final float TILT_LIMIT_S = (float) Math.toDegrees(CalibrationActivity.S);
    public static final float TILT_LIMIT_T = (float) Math.toDegrees(CalibrationActivity.T);

    /**
     * True only when the last angle given to onAngleChanged was 90 or 270; it selects the tilt
     * limits and the shorter tilt panel.
     */
    public boolean landscape = false;
    public Context context;
    public CalibrationImageView calibrationImage;
    public ImageView arrowImage;
    public ImageView landscapeImage;
    public ImageView portraitImage;
    public FlipAnimation flipAnimation;
    public TextView angleText;
    public TextView hintText;
    public TextView instructionText;
    public Button actionButton;
    public TextView titleText;
    public Animation textAnimation;
    /**
     * The ticker and the marker drawing compare this to exactly 0, 90 and 180, so any other value,
     * such as 270, takes their fallback branches.
     */
    public float currentAngle = 0;

    /**
     * Created without a looper argument, so it posts to the constructing thread's looper; setState
     * clears every callback it holds, which stops a running progressTicker.
     */
    public Handler handler = new Handler();

    /**
     * Set once the end markers are drawn; the next ticker run sees it, shows the result and stops.
     */
    public boolean fillRunning;
    public Canvas bufferCanvas;
    public Paint edgePaint;
    public Bitmap sourceBitmap;
    public Bitmap outputBitmap;
    public View tiltPanel;

    /**
     * offset is the strip size, drawLimit the edge of the region still unfilled, and circleRadius
     * the value returned by drawCalibrationMarks; all three are set on the ticker's first run.
     */
    public float offset, drawLimit, circleRadius;
    /**
     * True right after captureSnapshot, so the ticker's first run draws the start marks and sets
     * up the fill geometry instead of painting a strip.
     */
    public boolean pendingRedraw;
    public FlipCallback callback = null;

    public boolean bitmapReady = false;

    /**
     * The arrow's FlipAnimation starts with zero rotation on every axis and a camera depth of -4
     * scaled by screen density; the portrait and landscape indicators and the tilt panel are found
     * by id in the activity.
     */
    public CalibrationController(Context context, Activity activity, RelativeLayout rotationLayout, ImageView arrowImage, CalibrationImageView calibrationImage, ImageView landscapeImage, Button actionButton, TextView titleText, TextView instructionText, TextView angleText, TextView hintText, FlipCallback callback) {
        this.context = context;
        tiltPanel = activity.findViewById(R.id.tiltIndicationPanel);
        this.arrowImage = arrowImage;
        this.calibrationImage = calibrationImage;
        portraitImage = activity.findViewById(R.id.current_orientation_portrait);
        this.landscapeImage = activity.findViewById(R.id.current_orientation_landscape);
        this.titleText = titleText;
        this.instructionText = instructionText;
        this.angleText = angleText;
        this.hintText = hintText;
        this.actionButton = actionButton;
        this.rotationLayout = rotationLayout;
        flipAnimation = new FlipAnimation(0, 0, 0, 0, 0, 0, arrowImage);
        flipAnimation.setDepth(-4, UiUtils.getDensity(context));
        this.callback = callback;
        textAnimation = AnimationUtils.loadAnimation(this.context, R.anim.pulse);

    }

    /**
     * Reposts itself every 17 ms, about one frame at 60 Hz. The first run draws the start marks,
     * and each later run paints one strip of 1/58 of the span. Once the gap is within one marker
     * radius, a run draws the end markers, starts the image view's fill animation and reposts
     * after 1000 ms. That last run shows the bitmap, calls onFinish and does not repost.
     */
    public final Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            // Finishing run: returning before postDelayed ends the loop.
            if (fillRunning) {
                fillRunning = false;
                calibrationImage.setImageDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
                bitmapReady = false;
                callback.onFinish();
                return;
            }
            float deviceAngle = getCurrentAngle();
            if ((deviceAngle == 0 || deviceAngle == 180)) {
                if (pendingRedraw) {
                    pendingRedraw = false;
                    circleRadius = drawCalibrationMarks(bufferCanvas, deviceAngle, edgePaint);
                    // Worked case at angle 0: a 500 by 1000 canvas gives radius 56, drawLimit 888
                    // and offset about 15.3, so 54 strips are painted before the check fails with
                    // drawLimit near 61.
                    drawLimit = bufferCanvas.getHeight() - circleRadius * 2;
                    offset = drawLimit / 58;
                } else {
                    // Fill one strip per frame until the remaining gap reaches the marker radius
                    if (drawLimit - offset > circleRadius){
                        bufferCanvas.save();
                        // Turning about the centre by the device angle mirrors the strip at 180,
                        // so it advances from the opposite edge; at 0 the turn changes nothing.
                        bufferCanvas.rotate(deviceAngle, bufferCanvas.getWidth() /2, bufferCanvas.getHeight()/2);
                        bufferCanvas.drawRect(
                                0,
                                drawLimit - offset,
                                bufferCanvas.getWidth(),
                                drawLimit,
                                edgePaint);
                        bufferCanvas.restore();
                        drawLimit -= offset;
                    }else {

                        // Closes the remaining gap and draws the far-end markers, then hands
                        // outputBitmap to the image view's own fill animation; fillRunning turns
                        // the next run into the finishing one.
                        drawMarkers(bufferCanvas, deviceAngle, edgePaint, drawLimit);
                        callback.onStart();
                        calibrationImage.startFillAnimation(outputBitmap, edgePaint, deviceAngle, CalibrationController.this);
                        calibrationImage.setImageDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
                        instructionText.setText(context.getResources().getString(R.string.filling));
                        instructionText.startAnimation(textAnimation);
                        fillRunning = true;
                    }}
            }
            else {
                if (pendingRedraw) {
                    pendingRedraw = false;
                    circleRadius = drawCalibrationMarks(bufferCanvas, deviceAngle, edgePaint);
                    // Sideways angles measure along the width: a 1000 by 500 canvas gives radius
                    // 112, drawLimit 776 and offset about 13.4.
                    drawLimit = bufferCanvas.getWidth() - circleRadius * 2;
                    offset = drawLimit / 58;
                } else {
                    if (drawLimit - offset > circleRadius) {
                        // At 90 the canvas is turned 180 degrees, as in drawCalibrationMarks, so
                        // the strips advance from the side opposite to the 270 case.
                        if(deviceAngle == 90){
                            bufferCanvas.save();
                            bufferCanvas.rotate(180, bufferCanvas.getWidth() / 2, bufferCanvas.getHeight() / 2);
                        }
                                            bufferCanvas.drawRect(
                                                    drawLimit,
                                                    0,
                                                    drawLimit - offset,
                                                    bufferCanvas.getHeight(),
                                                    edgePaint);
                        if(deviceAngle == 90){
                            bufferCanvas.restore();
                        }
                        drawLimit -= offset;
                    } else {
                        drawMarkers(bufferCanvas, deviceAngle, edgePaint, drawLimit);
                        callback.onStart();
                        calibrationImage.startFillAnimation(outputBitmap, edgePaint, deviceAngle, CalibrationController.this);
                        calibrationImage.setImageDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
                        instructionText.setText(context.getResources().getString(R.string.filling));
                        instructionText.startAnimation(textAnimation);
                        fillRunning = true;
                    }
                }
            }
            // Drawing runs repost after 17 ms; the run that starts the fill reposts after 1000 ms,
            // which delays the finishing run by that long.
            long nextFrameDelay = fillRunning ? 1000 : 17;
            if (!fillRunning) {
                // A fresh BitmapDrawable each frame makes the image view show the strips just
                // painted into outputBitmap.
                calibrationImage.setImageDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
            }
            handler.postDelayed(this, nextFrameDelay);
        }
    };

    /**
     * cursorTopDown is the width minus the radius, since 0.888 + 0.112 = 1: a 500 wide canvas puts
     * circles of radius 56 at x 56 and 444. Upright, the circles sit near the top of the turned
     * canvas. Sideways, they sit at the right edge with a fixed bar two radii wide, turned 180 for
     * any angle but 90.
     */
    public void drawMarkers(Canvas c, float angle, Paint edgePaint, float drawLimitParam) {
        float canvasWidth = c.getWidth();
        float canvasHeight = c.getHeight();
        float canvasFillWidth;
        float cursorTop;
        float cursorTopDown;
        float cursorBottom;
        if (angle == 0 || angle == 180) {
            canvasFillWidth = (float) (canvasWidth * 0.112);
            c.save();
            c.rotate(angle, c.getWidth() / 2, c.getHeight() / 2);
            cursorBottom = (float) (canvasHeight * 0.067);
            cursorTopDown = (float) (canvasWidth * 0.888);
            c.drawCircle(cursorTopDown, cursorBottom, canvasFillWidth, edgePaint);//top right
            c.drawCircle(canvasFillWidth, cursorBottom, canvasFillWidth, edgePaint);//top left
            // Spans from the bottom of the top band down to drawLimitParam, covering whatever the
            // strips left unfilled.
            c.drawRect(0, canvasFillWidth, canvasWidth, drawLimitParam, edgePaint);
            c.drawRect(canvasFillWidth, 0, canvasWidth - canvasFillWidth, canvasFillWidth, edgePaint);
            c.restore();

        } else {
            canvasFillWidth = (float) (canvasWidth * 0.112);
            // The far end lies on the side opposite to where the fill started
            if(angle != 90){
                c.save();
                c.rotate(180, canvasWidth / 2, canvasHeight / 2);
            }
            cursorTop = (float) (canvasHeight * 0.933);
            cursorTopDown = (float) (canvasWidth * 0.888);
            cursorBottom = (float) (canvasHeight * 0.067);
            c.drawCircle(cursorTopDown, cursorTop, canvasFillWidth, edgePaint);//right corner bottom
            c.drawCircle(cursorTopDown, cursorBottom, canvasFillWidth, edgePaint);//right corner top
            c.drawRect(cursorTopDown, cursorBottom, canvasWidth, cursorTop, edgePaint);
            c.drawRect(canvasWidth - canvasFillWidth*2, 0, cursorTopDown, canvasHeight, edgePaint);
            if(angle != 90){
                c.restore();
            }
        }
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    /**
     * Shows the portrait or landscape indicator, turns the layout by rawAngle and the divider and
     * arrow by -rawAngle, and resizes the layout.
     */
    public void onAngleChanged(float rawAngle) {
        currentAngle = rawAngle;
        updateAngleText(rawAngle);
        boolean canvasNeedsInvalidate = landscape;
        if (rawAngle == 90 || rawAngle == 270) {
            landscape = true;
        } else {
            landscape = false;
        }
        if (landscape) {
            landscapeImage.setVisibility(View.VISIBLE);
            portraitImage.setVisibility(View.GONE);
        } else {
            landscapeImage.setVisibility(View.GONE);
            portraitImage.setVisibility(View.VISIBLE);
        }
        // True only for a switch between upright (0 or 180) and sideways (90 or 270); going from 0
        // to 180 leaves it false.
        canvasNeedsInvalidate = landscape != canvasNeedsInvalidate;
        calibrationImage.setRotation(-rawAngle);
        arrowImage.setRotation(-rawAngle);
        resizeTiltPanel(landscape);
        RelativeLayout layout = rotationLayout;
        layout.setRotation(rawAngle);
        // getWidth and getHeight return 0 before the layout's first pass, and the zero check below
        // then skips the resize.
        int newWidth = FloatMath.roundUpToMultiple(layout.getWidth(), 4);
        int newHeight = FloatMath.roundUpToMultiple(layout.getHeight(), 4);
        // Width and height trade places when the orientation flips
        if (canvasNeedsInvalidate) {
            int previousHeight = newHeight;
            newHeight = newWidth;
            newWidth = previousHeight;
        }
        // requestLayout applies the changed params on the next layout pass.
        if (newWidth != 0 && newHeight != 0) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = newWidth;
            params.height = newHeight;
            layout.requestLayout();
        }
    }

    /**
     * Removing every pending callback first stops a ticker from an earlier fill, so it cannot keep
     * drawing while a new step is shown. The text pulse starts in every step except INIT.
     */
    public void setState(CalibrationState state) {
        handler.removeCallbacksAndMessages(null);
        switch (state) {
            case INIT:
                hintText.setVisibility(View.GONE);
                angleText.setVisibility(View.GONE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider));
                calibrationImage.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                titleText.setText(context.getString(R.string.set_device));
                instructionText.setText(context.getResources().getString(R.string.align_vertical_bars_instruction));

                break;
            case ROTATE:
                hintText.setVisibility(View.VISIBLE);
                angleText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.INVISIBLE);
                calibrationImage.setVisibility(View.INVISIBLE);
                calibrationImage.reset();
                calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider));
                calibrationImage.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                titleText.setText(context.getString(R.string.rotate_device_180));
                instructionText.setText(context.getResources().getString(R.string.align_bars_to_repeat_instruction));
                instructionText.startAnimation(textAnimation);
                break;
            case TILT_TO_MATCH:
                hintText.setVisibility(View.VISIBLE);
                angleText.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider));
                calibrationImage.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                titleText.setText(context.getString(R.string.rotate_device_180));
                instructionText.setText(context.getResources().getString(R.string.track_tilt_alignment_instruction));
                instructionText.startAnimation(textAnimation);
                break;
            case FILL_PROGRESS:
                // captureSnapshot casts the image view's drawable to BitmapDrawable and copies its
                // pixels, so divider_filling has to be in place before that call.
                calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider_filling));
                hintText.setVisibility(View.VISIBLE);
                angleText.setVisibility(View.VISIBLE);
                captureSnapshot();
                // Until the first run, 17 ms later, the view shows the divider_filling drawable
                // set again below; the ticker then replaces it with outputBitmap.
                handler.postDelayed(progressTicker, 17);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.GONE);
                calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider_filling));
                calibrationImage.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                titleText.setText(context.getString(R.string.rotate_device_180));
                instructionText.setText(context.getResources().getString(R.string.fill_progress_placeholder_instruction));
                instructionText.startAnimation(textAnimation);
                break;
        }
    }

    /**
     * An angle of 0 shows 1, 90 shows 2, 180 shows 3 and any other angle shows 4, followed by a
     * slash. The colours are written as the decimal ints that getColor returns.
     */
    public final void updateAngleText(float rawAngle) {
        String angleValue = rawAngle == 0 ? "1" :
                rawAngle == 90 ? "2" :
                rawAngle == 180 ? "3" :
                                 "4";
        angleText.setText(Html.fromHtml(
                "<font color=" + context.getResources().getColor(R.color.orange2) + ">" + angleValue + "</font>" +
                        "<font color=" + context.getResources().getColor(R.color.light_gray2) + ">/</font>"));

    }
    public RelativeLayout rotationLayout;

    /**
     * Copies the current divider bitmap, unscaled at 0,0, into a new ARGB_8888 bitmap of the same
     * size, because Canvas can only draw into a mutable bitmap. The copy becomes bufferCanvas's
     * target and is shown in the view. Clearing fillRunning and setting pendingRedraw make the
     * next ticker run start from the start marks.
     */
    public void captureSnapshot() {
        fillRunning = false;
        pendingRedraw = true;
        sourceBitmap = ((BitmapDrawable) calibrationImage.getDrawable()).getBitmap();
        outputBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        outputBitmap.setDensity(sourceBitmap.getDensity());
        bufferCanvas = new Canvas(outputBitmap);
        bufferCanvas.drawBitmap(sourceBitmap, 0, 0, null);
        edgePaint = new Paint();
        edgePaint.setColor(context.getResources().getColor(R.color.canvas_fill));
        calibrationImage.setImageDrawable(new BitmapDrawable(context.getResources(), outputBitmap));
        bitmapReady = true;
    }

    /**
     * Upright angles flip the arrow about its bottom edge, all others about its vertical centre;
     * fill-after keeps the last pose once the animation ends.
     */
    public final void setFlipDirection(double currentAngle, FlipAnimation flipAnimation) {
        flipAnimation.setFillAfter(true);
        if (currentAngle == 0 || currentAngle == 180) {
            flipAnimation.pivotToBottom();
            return;
        }
        flipAnimation.centerPivot();
    }

    /**
     * Returns a new filtered bitmap sized to the rotated bounds, so at 90 degrees a 100 by 200
     * source becomes 200 by 100.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Multiplying an int by 0.6 with *= truncates: a 250 px panel becomes 150, and so does a 251
     * px one.
     */
    public final void resizeTiltPanel(boolean isLandscape) {
        int panelHeight = context.getResources().getDimensionPixelSize(R.dimen.indicator_panel_height);
        if (isLandscape) {
            panelHeight *= 0.6;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tiltPanel.getLayoutParams();
        params.height = panelHeight;
        tiltPanel.setLayoutParams(params);
        tiltPanel.requestLayout();
    }

    /**
     * The limit and a second constant (12 sideways, 5 upright) depend on orientation, and the
     * FloatMath result is computed from the tilt's magnitude. Math.signum restores the direction
     * and gives zero rotation for zero tilt. Start and end rotation are equal, so restarting the
     * animation on each call re-poses the arrow. Tilts strictly under the limit show
     * divider_filling; at or over it the plain divider returns.
     */
    public void updateTilt(float rawTilt) {
        float tiltLimit = landscape ? TILT_LIMIT_T : TILT_LIMIT_S;
        float tiltSensitivity = landscape ? 12 : 5;
        float rotationAngle = FloatMath.clamp(
                FloatMath.mapRange(Math.abs(rawTilt), tiltLimit, tiltSensitivity, 35, 70),
                tiltSensitivity, 70) * Math.signum(rawTilt);
        flipAnimation.setRotationX(rotationAngle);
        setFlipDirection(currentAngle, flipAnimation);
        arrowImage.startAnimation(flipAnimation);
        if (Math.abs(rawTilt) < tiltLimit) {
            calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider_filling));
        } else {
            calibrationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.divider));
        }
    }

    /**
     * Returns canvasWidth × 0.112, which the ticker uses as circleRadius. Upright, two circles and
     * bars fill the bottom band of the turned canvas: width 500 and height 1000 at angle 0 give
     * radius 56, centres at x 56 and 444, and y 933. Sideways, the circles sit at the right edge,
     * turned 180 only for 90.
     */
    public float drawCalibrationMarks(Canvas c, float angle, Paint edgePaint) {

        float canvasFillWidth;
        float cursorTopDown;
        float canvasWidth = c.getWidth();
        float canvasHeight = c.getHeight();
        float leftMarkerX = (float) (canvasWidth * 0.112);

        if (angle == 0 || angle == 180) {
            c.save();
            c.rotate(angle, c.getWidth() / 2, c.getHeight() / 2);
            float bottomInnerY = (float) (canvasHeight * 0.933);
            canvasFillWidth = (float) (canvasWidth * 0.112);
            cursorTopDown = (float) (canvasWidth * 0.888);
            c.drawCircle(cursorTopDown, bottomInnerY, canvasFillWidth, edgePaint);
            c.drawCircle(canvasFillWidth, bottomInnerY, canvasFillWidth, edgePaint);
            c.drawRect(leftMarkerX, bottomInnerY, (float) (canvasWidth * 0.933), canvasHeight, edgePaint);
            c.drawRect(0, canvasHeight - leftMarkerX * 2, canvasWidth, bottomInnerY, edgePaint);
            c.restore();
        } else {
            if (angle == 90) {
                c.save();
                c.rotate(180, canvasWidth / 2, canvasHeight / 2);
                float rightBoundX = (float) (canvasWidth * 0.888);
                float topBoundY = (float) (canvasHeight * 0.933);
                canvasFillWidth = (float) (canvasWidth * 0.112);
                cursorTopDown = (float) (canvasHeight * 0.067);
                c.drawCircle(rightBoundX, topBoundY, canvasFillWidth, edgePaint);
                c.drawCircle(rightBoundX, cursorTopDown, canvasFillWidth, edgePaint);
                c.drawRect(rightBoundX, cursorTopDown, canvasWidth, topBoundY, edgePaint);
                c.drawRect(canvasWidth - leftMarkerX * 2, 0, rightBoundX, canvasHeight, edgePaint);
                c.restore();
            } else {
                float rightBoundX = (float) (canvasWidth * 0.888);
                float topBoundY = (float) (canvasHeight * 0.933);
                canvasFillWidth = (float) (canvasWidth * 0.112);
                cursorTopDown = (float) (canvasHeight * 0.067);
                c.drawCircle(rightBoundX, topBoundY, canvasFillWidth, edgePaint);
                c.drawCircle(rightBoundX, cursorTopDown, canvasFillWidth, edgePaint);
                c.drawRect(rightBoundX, cursorTopDown, canvasWidth, topBoundY, edgePaint);
                c.drawRect(canvasWidth - leftMarkerX * 2, 0, rightBoundX, canvasHeight, edgePaint);
            }
        }
        return leftMarkerX;
    }

    /**
     * Both methods run on the Handler's thread: onStart when the final fill animation begins,
     * onFinish on the ticker's last run.
     */
    public interface FlipCallback {
        void onStart();

        void onFinish();
    }
}
