/*
 * Draws the calibration screen's phone picture and, on top of it, an optional check mark that
 * addCheckIcon builds and onDraw draws. The mark's path, paint and rotation live in fields, and a
 * non-null mCheckPaint is the sign that a mark is shown; rmvCheckIcon clears it. The path uses the
 * bitmap's own pixel coordinates, so onDraw maps it through the same padding and image matrix the
 * ImageView uses for the picture.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garmevel.horizon.R;
import com.garmevel.horizon.helpers.CalibrationUiHelper;

/**
 * The phone picture of the calibration screen. Once a position is measured it shows a check mark
 * over the filled picture until rmvCheckIcon.
 */
public class CalibrationImageView extends ImageView {

    private final Path mCheckPath = new Path();
    private Paint mCheckPaint;
    private float mCheckAngle;
    private float mCenterX, mCenterY;

    public CalibrationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws a check mark in the middle of bitmap (the picture being shown), in the style of the
     * fill paint, turned by angle so that it stands upright for the user.
     */
    public void addCheckIcon(Bitmap bitmap, Paint paint, float angle, CalibrationUiHelper helper) {
        mCenterX = bitmap.getWidth() / 2f;
        mCenterY = bitmap.getHeight() / 2f;
        // The mark reaches half the shorter half-side each way from the centre. A 400x300 bitmap
        // gives centre (200, 150) and size 75, so the stroke runs from x 125 to 275 and is 25
        // pixels wide.
        float size = Math.min(mCenterX, mCenterY) / 2;
        mCheckPath.reset();
        mCheckPath.moveTo(mCenterX - size, mCenterY);
        mCheckPath.lineTo(mCenterX - size / 3, mCenterY + size * 2 / 3);
        mCheckPath.lineTo(mCenterX + size, mCenterY - size * 2 / 3);
        // Copies the given paint, so setting stroke and colour here leaves the caller's fill paint
        // unchanged.
        mCheckPaint = new Paint(paint);
        mCheckPaint.setAntiAlias(true);
        mCheckPaint.setColor(getResources().getColor(R.color.orange));
        mCheckPaint.setStyle(Paint.Style.STROKE);
        mCheckPaint.setStrokeWidth(size / 3);
        mCheckPaint.setStrokeCap(Paint.Cap.ROUND);
        mCheckPaint.setStrokeJoin(Paint.Join.ROUND);
        mCheckAngle = angle;
        // Only queues a redraw; the mark appears on the next onDraw.
        invalidate();
    }

    public void rmvCheckIcon() {
        mCheckPaint = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCheckPaint != null) {
            // save and restore keep these transforms from affecting later drawing on the canvas.
            canvas.save();
            // Padding and then the image matrix repeat the ImageView's own mapping of the
            // drawable, so the path lines up with the picture at any scale type.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(getImageMatrix());
            // Rotates about the bitmap centre, which the matrix maps onto the centre of the shown
            // picture.
            canvas.rotate(mCheckAngle, mCenterX, mCenterY);
            canvas.drawPath(mCheckPath, mCheckPaint);
            canvas.restore();
        }
    }
}
