/*
 * Draws an externally supplied texture on a rectangle sized to the source aspect ratio, in one of
 * two modes. In preview mode it draws a white backdrop, the blended texture and four corner
 * brackets; in recording mode it draws the texture and an optional translucent watermark. setSize
 * fixes the screen aspect and the projection, and setSourceSize must run before drawFrame because
 * it builds the frame and corner drawables. drawFrame picks a fit or fill scale (eased in preview)
 * and combines it with rotation and drag scale. In preview it also stores the view-projection
 * matrix under a lock, so mapTouchToCamera can invert it to turn a pixel touch into coordinates in
 * the range ±1000.
 */
package com.garmevel.horizon.gles;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.garmevel.horizon.HorizonApp;
import com.garmevel.horizon.gles.Drawable2d.Prefab;
import com.garmevel.horizon.gles.Texture2dProgram.ProgramType;
import com.garmevel.horizon.hEngine.ValueInterpolator;
import com.garmevel.horizon.helpers.CameraHelper;

/**
 * This class essentially represents a viewport-sized sprite that will be
 * rendered with a texture, usually from an external source like the camera or
 * video decoder.
 */
public class FullFrameRect {
	/**
	 * Opaque white, passed to the flat program for both the backdrop and the corner brackets.
	 */
	private static final float[] WHITE_COLOR = { 1, 1, 1, 1 };
	private Texture2dProgram mProgram;
	private Texture2dProgram mLogoProgram;
	private FlatShadedProgram mFlatProgram;

	/**
	 * Built by setSourceSize, so drawFrame has no frame geometry before that call.
	 */
	private Drawable2d[] mFrameRectDrawableArr = null;
	private Drawable2d[] mLogoDrawableArr = null;
	private Drawable2d[] mWatermarkDrawableArr = null;
	/**
	 * Rebuilt on each setSourceSize call; in preview each of the four has its vertices recomputed
	 * on every frame.
	 */
	private Drawable2d[] cornerDrawables = null;

	// Screen size
	private int mWidth = 1;
	private int mHeight = 1;
	/**
	 * Viewport width over height; the projection divides x by it so that x in [-ratio, ratio] maps
	 * to clip space [-1, 1].
	 */
	private float mAspectRatio = 1.0f;

	// Source size
	private int mSWidth = 1;
	private int mSHeight = 1;
	private float mSAspectRatio = 1.0f;

	/**
	 * Read once here and used to size the corner brackets in pixels.
	 */
	private final float mScreenDensity;

	/**
	 * Eases changes to the fit/fill scale over a duration of 400 with a decelerating curve; it is
	 * only consulted in preview.
	 */
	private ValueInterpolator mScaleInterpolator = new ValueInterpolator(new DecelerateInterpolator(), 400);
	private boolean mFillScreen = true;
	/**
	 * The last scale computed by drawFrame, returned by getVideoScale.
	 */
	private float mScale = 1.0f;
	private boolean mIsInPreview = false;

	private float[] mViewMatrix = new float[16];
	private float[] mProjMatrix = new float[16];
	/**
	 * Written by drawFrame and read by mapTouchToCamera, which may run on different threads; both
	 * synchronize on this array.
	 */
	private float[] mVPMatrix = new float[16];
	private long mTimestamp;
	private int mLogoTextureId;
	private int mWatermarkTextureId;

	/**
	 * Prepares the object.
	 * 
	 * @param program
	 *            The program to use. FullFrameRect takes ownership, and will
	 *            release it when no longer needed.
	 */
	public FullFrameRect(Texture2dProgram program, boolean isInPreview) {
		// This object now owns the program and releases it in release or changeProgram.
		mProgram = program;
		mLogoProgram = new Texture2dProgram(ProgramType.TEXTURE_2D);
		mFlatProgram = new FlatShadedProgram();
		mScreenDensity = CameraHelper.my().getScreenDensity();
		mIsInPreview = isInPreview;

		mLogoDrawableArr = new Drawable2d[] { new Drawable2d(Prefab.FULL_RECTANGLE,
				HorizonApp.LOGO_ASPECT_RATIO) };
		mWatermarkDrawableArr = new Drawable2d[] { new Drawable2d(Prefab.WATERMARK_RECTANGLE,
				HorizonApp.WATERMARK_ASPECT_RATIO) };
		// Both texture ids are deleted together in release.
		mLogoTextureId = GlUtil.loadGLTextureFromResource(HorizonApp.LOGO_DRAWABLE, CameraHelper.my()
				.getScreenDensity(), true);
		mWatermarkTextureId = GlUtil.loadGLTextureFromResource(HorizonApp.WATERMARK_DRAWABLE,
				CameraHelper.my().getScreenDensity(), true);

	}

	/**
	 * Sets absolute size.
	 */
	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		// For example, 1080x1920 gives 0.5625, so x = 0.5625 lands on the right edge of clip
		// space.
		mAspectRatio = (float) mWidth / (float) mHeight;
		Matrix.setIdentityM(mProjMatrix, 0);
		Matrix.scaleM(mProjMatrix, 0, 1 / mAspectRatio, 1, 1.0f);
		// This is a GL call, so the rendering context must be current on the calling thread.
		GLES20.glViewport(0, 0, mWidth, mHeight);
	}

	/**
	 * Sets source size.
	 */
	public void setSourceSize(int width, int height) {
		mSWidth = width;
		mSHeight = height;
		// For example, 1280x720 gives 1.778, so the frame rectangle spans x ±1.778 and y ±1.
		mSAspectRatio = (float) mSWidth / (float) mSHeight;
		// Skipped once release has nulled the program.
		if (mProgram != null)
			mProgram.setTexSize(width, height);
		// Recreated on every call so the vertices match the new source ratio.
		mFrameRectDrawableArr = new Drawable2d[] { new Drawable2d(Prefab.FULL_RECTANGLE, mSAspectRatio) };

		cornerDrawables = new Drawable2d[] { new Drawable2d(Prefab.PREV_BOT_LEFT, mSAspectRatio),
				new Drawable2d(Prefab.PREV_BOT_RIGHT, mSAspectRatio),
				new Drawable2d(Prefab.PREV_TOP_RIGHT, mSAspectRatio),
				new Drawable2d(Prefab.PREV_TOP_LEFT, mSAspectRatio) };
	}

	/**
	 * Releases resources.
	 * <p>
	 * This must be called with the appropriate EGL context current (i.e. the
	 * one that was current when the constructor was called).
	 */
	public void release() {
		if (mProgram != null) {
			mProgram.release();
			mProgram = null;
		}
		if (mFlatProgram != null) {
			mFlatProgram.release();
			mFlatProgram = null;
		}
		if (mLogoProgram != null) {
			mLogoProgram.release();
			mLogoProgram = null;
		}
		// Both textures are deleted in a single call.
		GLES20.glDeleteTextures(2, new int[] { mLogoTextureId, mWatermarkTextureId }, 0);
	}

	/**
	 * Returns the program currently in use.
	 */
	public Texture2dProgram getProgram() {
		return mProgram;
	}

	/**
	 * Changes the program. The previous program will be released.
	 * <p>
	 * The appropriate EGL context must be current.
	 */
	public void changeProgram(Texture2dProgram program) {
		// The old program is released before the swap, and the new one becomes owned by this
		// object.
		mProgram.release();
		mProgram = program;
	}

	/**
	 * Creates a texture object suitable for use with {@link #drawFrame}.
	 */
	public int createTextureObject() {
		return mProgram.createTextureObject();
	}

	/**
	 * Draws a viewport-filling rect, texturing it with the specified texture
	 * object.
	 */
	public void drawFrame(int textureId, float[] texMatrix, float rotation, float dragScale) {
		// The timestamp drives the scale interpolator.
		mTimestamp = System.nanoTime();
		float scale;

		Matrix.setIdentityM(mViewMatrix, 0);
		// Example with screen 0.5625 and source 1.778: fill gives scale 1, so the frame overflows
		// sideways and is cropped; fit gives 0.5625/1.778 = 0.316, so the frame width is exactly
		// the screen width and the frame is letterboxed.
		if (mFillScreen && mSAspectRatio < mAspectRatio || !mFillScreen && mSAspectRatio > mAspectRatio)
			scale = mAspectRatio / mSAspectRatio;
		else
			scale = 1;

		// Preview eases toward the target scale; recording applies it immediately.
		scale = mIsInPreview ? mScaleInterpolator.getValueForInput(scale, mTimestamp) : scale;
		this.mScale = scale;
		Matrix.scaleM(mViewMatrix, 0, scale, scale, 1.0f);

		float[] vp = new float[16];
		Matrix.multiplyMM(vp, 0, mProjMatrix, 0, mViewMatrix, 0);

		// The rotation, mirroring and drag scale are applied after the view-projection, giving
		// proj * view * transform.
		float[] mvp = computeTransformMatrix(rotation, dragScale, mIsInPreview);
		Matrix.multiplyMM(mvp, 0, vp, 0, mvp, 0);

		if (mIsInPreview) {
			// Preview uses both matrices: the backdrop and corners use mvp, while the texture uses
			// vp.
			drawPreviewFrame(mvp, vp, textureId, texMatrix, scale, dragScale);
		} else {
			drawRecordingFrame(mvp, textureId, texMatrix);
		}

		// Keep the view-projection matrix for mapping touches
		if (mIsInPreview) {
			// Copying under the lock keeps mapTouchToCamera from reading a partly written matrix.
			synchronized (mVPMatrix) {
				System.arraycopy(vp, 0, mVPMatrix, 0, 16);
			}
		}

	}

	private void drawRecordingFrame(float[] mvp, int textureId, float[] texMatrix) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// The full mvp is used, so the recorded image carries the rotation, mirroring and drag
		// scale.
		mProgram.draw(mvp, mFrameRectDrawableArr, 0, texMatrix, textureId);

		if (CameraHelper.my().shouldShowWatermark()) {
			drawWatermark(mWatermarkTextureId);
		}
	}

	private void drawPreviewFrame(float[] mvp, float[] vp, int textureId, float[] texMatrix, float scale,
			float dragScale) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Background
		// --------------------------------------------------------------------------------
		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
		// The backdrop color replaces the destination outright, while alpha blends normally.
		GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// The white rectangle is drawn with mvp, so it marks the rotated and drag-scaled window.
		mFlatProgram.draw(mvp, WHITE_COLOR, mFrameRectDrawableArr);

		// Texture Image
		// -----------------------------------------------------------------------------
		GLES20.glBlendFuncSeparate(GLES20.GL_DST_COLOR, GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Under DST_COLOR the texture is multiplied by the colour already drawn, so it shows at
		// full strength only over the white window. Using vp keeps the image itself upright and
		// unrotated.
		mProgram.draw(vp, mFrameRectDrawableArr, 0, texMatrix, textureId);

		// Corner Borders
		// --------------------------------------------------------------------------
		dragScale = dragScale / scale;
		// The preview transform multiplies by scale and by 1/dragScale, and dividing here cancels
		// both. Each bracket arm therefore stays 16*density pixels long and 3.2*density pixels
		// thick on screen.
		cornerDrawables[0].updateCornerVertices(mSAspectRatio, dragScale, mHeight, mScreenDensity);
		cornerDrawables[1].updateCornerVertices(mSAspectRatio, dragScale, mHeight, mScreenDensity);
		cornerDrawables[2].updateCornerVertices(mSAspectRatio, dragScale, mHeight, mScreenDensity);
		cornerDrawables[3].updateCornerVertices(mSAspectRatio, dragScale, mHeight, mScreenDensity);

		// Brackets use ordinary source-alpha blending.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);

		mFlatProgram.draw(mvp, WHITE_COLOR, cornerDrawables);
	}

	private void drawWatermark(int textureId) {
		// The watermark quad spans x from -0.1375*ratio to 0 and y from 0 to 0.1375. These offsets
		// place its right edge 0.12 in from the right screen edge and its bottom 0.096 above the
		// bottom edge.
		float dx = mAspectRatio - 0.12f;
		float dy = -1.0f - (-0.096f);

		float[] watermarkMatrix = new float[16];
		Matrix.setIdentityM(watermarkMatrix, 0);
		Matrix.translateM(watermarkMatrix, 0, dx, dy, 0);
		// Only the projection is applied, so the watermark ignores scale, rotation and mirroring.
		Matrix.multiplyMM(watermarkMatrix, 0, mProjMatrix, 0, watermarkMatrix, 0);

		GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);

		mLogoProgram.setOpacity(0.75f);
		mLogoProgram.draw(watermarkMatrix, mWatermarkDrawableArr, 0, GlUtil.IDENTITY_MATRIX, textureId);

	}

	private void drawLogoFrame(int textureId) {
		float logoRatio = HorizonApp.LOGO_ASPECT_RATIO;
		float[] logoMatrix = new float[16];
		Matrix.setIdentityM(logoMatrix, 0);
		float logoScale = logoRatio < mAspectRatio ? mAspectRatio / logoRatio : 1;
		Matrix.scaleM(logoMatrix, 0, logoScale, logoScale, 1.0f);
		Matrix.multiplyMM(logoMatrix, 0, mProjMatrix, 0, logoMatrix, 0);
	}

	/**
	 * Computes the matrix for the given rotation angle.
	 */
	private static float[] computeTransformMatrix(float angle, float scale, boolean isPreview) {
		float[] M = new float[16];

		// With the back camera flip is 1; with any other camera it is -1, which mirrors x.
		float flip = CameraHelper.my().isUsingBackCamera() ? 1 : -1;
		Matrix.setIdentityM(M, 0);
		// In preview the scale and angle are inverted and mirroring is turned off; for example, a
		// dragScale of 2 becomes 0.5.
		if (isPreview) {
			scale = 1.0f / scale;
			angle = -angle;
			flip = 1;
		}

		Matrix.scaleM(M, 0, scale * flip, scale, 1.0f);
		// The angle arrives in radians, but rotateM expects degrees.
		Matrix.rotateM(M, 0, (float) Math.toDegrees(angle), 0, 0, 1);

		return M;
	}

	public void handleTouchEvent(MotionEvent ev) {
		mProgram.handleTouchEvent(ev);
	}

	public void toggleFillScreen() {
		// When the ratios are exactly equal, both modes produce scale 1, so toggling would change
		// nothing.
		if (mSAspectRatio != mAspectRatio) {
			mFillScreen = !mFillScreen;
			mScaleInterpolator.startInterpolating();
		}
	}

	public float getVideoScale() {
		return mScale;
	}

	/**
	 * Maps a point in pixel coordinates to camera-centered coordinates
	 */
	public boolean mapTouchToCamera(Point in, Point out) {
		float[] p = new float[] { in.x, in.y, 0, 1 };
		float[] m = new float[16];
		float[] s = new float[16];

		Matrix.setIdentityM(s, 0);
		// Together with the translate below, this maps pixels to clip space, with y flipped. On
		// 1080x1920, pixel (0,0) becomes (-1,1) and (540,960) becomes (0,0).
		Matrix.scaleM(s, 0, 2f / mWidth, -2f / mHeight, 1);
		float[] t = new float[16];
		Matrix.setIdentityM(t, 0);
		Matrix.translateM(t, 0, -1, 1, 0);

		Matrix.multiplyMM(m, 0, t, 0, s, 0);
		synchronized (mVPMatrix) {
			Matrix.invertM(s, 0, mVPMatrix, 0);
		}

		// Inverting the stored view-projection carries clip-space points back into frame space,
		// where the frame spans ±source ratio by ±1.
		Matrix.multiplyMM(t, 0, s, 0, m, 0);
		Matrix.multiplyMV(m, 0, t, 0, p, 0);

		// Touches outside the frame return false and leave out unchanged.
		if (m[0] < -mSAspectRatio || m[0] > mSAspectRatio || m[1] < -1 || m[1] > 1)
			return false;

		Matrix.setIdentityM(s, 0);
		// Frame space is scaled to ±1000 on both axes, with y flipped; for example, the frame
		// corner (ratio, 1) becomes (1000, -1000).
		Matrix.scaleM(s, 0, 1000f / mSAspectRatio, -1000f, 1);
		Matrix.multiplyMV(p, 0, s, 0, m, 0);

		// The int casts truncate toward zero.
		out.x = (int) p[0];
		out.y = (int) p[1];

		return true;
	}
}
