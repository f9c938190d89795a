package com.garmevel.horizon.gles;

import android.graphics.PointF;

import java.nio.FloatBuffer;

/**
 * Base class for stuff we like to draw.
 */
public class Drawable2d {
	/**
	 * Six vertices of two floats each; every corner coords method returns exactly this many
	 * values.
	 */
	private static final int PREV_COORDS_LENGTH = 12;
	private static final float SIZE = 16f;
	private static final float BORDERSIZE = SIZE;
	/**
	 * Thickness is a fifth of the border length: 3.2 against 16 before scaling.
	 */
	private static final float BORDERTHICKNESS = 0.2f * BORDERSIZE;
	private static final float[] FULL_RECTANGLE_COORDS = { -1.0f, -1.0f, // 0
																			// bottom
																			// left
			1.0f, -1.0f, // 1 bottom right
			-1.0f, 1.0f, // 2 top left
			1.0f, 1.0f, // 3 top right
	};
	private static final float[] FULL_RECTANGLE_TEX_COORDS = { 0.0f, 0.0f, // 0
																			// bottom
																			// left
			1.0f, 0.0f, // 1 bottom right
			0.0f, 1.0f, // 2 top left
			1.0f, 1.0f, // 3 top right
	};
	/**
	 * Shared by every FULL_RECTANGLE built with the one-argument constructor, so these buffers
	 * must not be modified.
	 */
	private static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
	private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);

	/** Enum values for constructor */
	public enum Prefab {
		FULL_RECTANGLE, WATERMARK_RECTANGLE, PREV_BOT_LEFT, PREV_BOT_RIGHT, PREV_TOP_LEFT, PREV_TOP_RIGHT
	}

	private Prefab mPrefab;
	private FloatBuffer mVertexArray;
	private FloatBuffer mTexCoordArray;
	private int mVertexCount;
	private int mCoordsPerVertex;
	private int mVertexStride;
	private int mTexCoordStride;

	private static final float[] fullRectangleCoords(float aspectRatio) {
		return new float[] { -aspectRatio, -1.0f, // 0 bottom left
				aspectRatio, -1.0f, // 1 bottom right
				-aspectRatio, 1.0f, // 2 top left
				aspectRatio, 1.0f, // 3 top right
		};
	}

	private static final float[] watermarkRectangleCoords(float aspectRatio) {
		// Width scales with the aspect ratio while height stays 0.1375. The bottom-right corner
		// sits at the origin, so the caller's translation places it. Example: aspect 2 gives width
		// 0.275.
		float aspect = 0.1375f * aspectRatio;

		return new float[] { -aspect, 0.0f, // 0 bottom left
				0.0f, 0.0f, // 1 bottom right
				-aspect, 0.1375f, // 2 top left
				0.0f, 0.1375f, // 3 top right
		};
	}

	private PointF mBottomLeftPoint = null;
	private PointF mTopLeftPoint = null;
	private PointF mTopRightPoint = null;
	private PointF mBottomRightPoint = null;

	/**
	 * Prepares a drawable from a "pre-fabricated" shape definition.
	 * <p>
	 * Does no EGL/GL operations, so this can be done at any time.
	 */
	public Drawable2d(Prefab shape) {
		mCoordsPerVertex = 2;
		// Two floats of four bytes each give an 8-byte stride.
		mVertexStride = mCoordsPerVertex * 4;
		mTexCoordStride = 8;
		mPrefab = shape;

		switch (shape) {
		case FULL_RECTANGLE:
			mVertexArray = FULL_RECTANGLE_BUF;
			mTexCoordArray = FULL_RECTANGLE_TEX_BUF;
			mVertexCount = FULL_RECTANGLE_COORDS.length / mCoordsPerVertex;
			break;
		default:
			// Only FULL_RECTANGLE is valid here; the aspect-ratio and corner shapes need the
			// two-argument constructor.
			throw new RuntimeException("Unknown shape " + shape);
		}
	}

	private FloatBuffer mFloatBuffer = null;

	/**
	 * Prepares a drawable from a "pre-fabricated" shape definition.
	 * <p>
	 * Does no EGL/GL operations, so this can be done at any time.
	 */
	public Drawable2d(Prefab shape, float aspectRatio) {
		mCoordsPerVertex = 2;
		mVertexStride = mCoordsPerVertex * 4;
		mTexCoordStride = 8;
		mPrefab = shape;

		switch (shape) {
		case FULL_RECTANGLE:
			mVertexArray = GlUtil.createFloatBuffer(fullRectangleCoords(aspectRatio));
			mTexCoordArray = FULL_RECTANGLE_TEX_BUF;
			// Four vertices, the same count as the unit rectangle, with x widened to plus or minus
			// aspectRatio.
			mVertexCount = FULL_RECTANGLE_COORDS.length / mCoordsPerVertex;
			break;
		case WATERMARK_RECTANGLE:
			mVertexArray = GlUtil.createFloatBuffer(watermarkRectangleCoords(aspectRatio));
			mTexCoordArray = FULL_RECTANGLE_TEX_BUF;
			mVertexCount = FULL_RECTANGLE_COORDS.length / mCoordsPerVertex;
			break;
		case PREV_BOT_LEFT:
			// Each corner shape sets only its own anchor point and leaves the other three null.
			// Vertices stay null until updateCornerVertices runs, and texture coordinates are
			// never set.
			mBottomLeftPoint = new PointF(-aspectRatio, -1.0f);// bottom left
			mFloatBuffer = GlUtil.createFloatBuffer(PREV_COORDS_LENGTH);
			mVertexCount = PREV_COORDS_LENGTH / mCoordsPerVertex;
			break;
		case PREV_BOT_RIGHT:
			mBottomRightPoint = new PointF(aspectRatio, -1.0f);// bottom right
			mFloatBuffer = GlUtil.createFloatBuffer(PREV_COORDS_LENGTH);
			mVertexCount = PREV_COORDS_LENGTH / mCoordsPerVertex;
			break;
		case PREV_TOP_LEFT:
			mTopLeftPoint = new PointF(-aspectRatio, 1.0f);// top left
			mFloatBuffer = GlUtil.createFloatBuffer(PREV_COORDS_LENGTH);
			mVertexCount = PREV_COORDS_LENGTH / mCoordsPerVertex;
			break;
		case PREV_TOP_RIGHT:
			mTopRightPoint = new PointF(aspectRatio, 1.0f);// top right
			mFloatBuffer = GlUtil.createFloatBuffer(PREV_COORDS_LENGTH);
			mVertexCount = PREV_COORDS_LENGTH / mCoordsPerVertex;
			break;
		default:
			throw new RuntimeException("Unknown shape " + shape);
		}
	}

	private final float[] bottomLeftCoords(float aspectRatio, float scale, float height, float density) {
		// Converts a size in pixels into units where the height spans -1 to 1, hence the division
		// by half the height. Example: scale 1, density 2, height 1000 gives 32 px, so 0.064;
		// thickness is 6.4 px, so 0.0128.
		float borderSize = BORDERSIZE * scale * density;
		float borderThickness = BORDERTHICKNESS * scale * density;
		borderSize /= (height / 2);
		borderThickness /= (height / 2);

		// Vertices alternate outer and inner points of an L-shaped bracket, running from one arm's
		// tip through the corner to the other arm's tip.
		return new float[] {

				mBottomLeftPoint.x + borderSize, mBottomLeftPoint.y, // X right

				mBottomLeftPoint.x + borderSize, mBottomLeftPoint.y + borderThickness, // X
																						// right
																						// top

				mBottomLeftPoint.x, mBottomLeftPoint.y, // X bottom

				mBottomLeftPoint.x + borderThickness, mBottomLeftPoint.y + borderThickness, // X
																							// top
																							// inner

				mBottomLeftPoint.x, mBottomLeftPoint.y + borderSize, // Y left

				borderThickness + mBottomLeftPoint.x, borderSize + mBottomLeftPoint.y, // Y
																						// left
																						// inner

		};

	}

	private final float[] bottomRightCoords(float aspectRatio, float scale, float height, float density) {
		float borderSize = BORDERSIZE * scale * density;
		float borderThickness = BORDERTHICKNESS * scale * density;
		borderSize /= (height / 2);
		borderThickness /= (height / 2);

		return new float[] {

				-borderSize + mBottomRightPoint.x, mBottomRightPoint.y, // X left

				-borderSize + mBottomRightPoint.x, mBottomRightPoint.y + borderThickness, // X
																							// left
																							// top

				mBottomRightPoint.x, mBottomRightPoint.y,

				-borderThickness + mBottomRightPoint.x, mBottomRightPoint.y + borderThickness, // X
																								// top
																								// inner

				mBottomRightPoint.x, mBottomRightPoint.y + borderSize, // Y right

				-borderThickness + mBottomRightPoint.x, borderSize + mBottomRightPoint.y, // Y
																							// right
																							// inner

		};

	}

	private final float[] topLeftCoords(float aspectRatio, float scale, float height, float density) {
		float borderSize = BORDERSIZE * scale * density;
		float borderThickness = BORDERTHICKNESS * scale * density;
		borderSize /= (height / 2);
		borderThickness /= (height / 2);

		return new float[] {

				mTopLeftPoint.x, -borderSize + mTopLeftPoint.y, // Y left

				borderThickness + mTopLeftPoint.x, -borderSize + mTopLeftPoint.y, // Y left
																					// inner

				mTopLeftPoint.x, mTopLeftPoint.y,

				borderThickness + mTopLeftPoint.x, -borderThickness + mTopLeftPoint.y, // Y
																						// left
																						// inner

				borderSize + mTopLeftPoint.x, mTopLeftPoint.y, // X top

				borderSize + mTopLeftPoint.x, -borderThickness + mTopLeftPoint.y, // X top
																					// inner
		};

	}

	private final float[] topRightCoords(float aspectRatio, float scale, float height, float density) {
		float borderSize = BORDERSIZE * scale * density;
		float borderThickness = BORDERTHICKNESS * scale * density;
		borderSize /= (height / 2);
		borderThickness /= (height / 2);

		return new float[] {

				mTopRightPoint.x - borderSize, mTopRightPoint.y, // X left

				mTopRightPoint.x - borderSize, -borderThickness + mTopRightPoint.y, // X left
																					// inner

				mTopRightPoint.x, mTopRightPoint.y,

				mTopRightPoint.x - borderThickness, -borderThickness + mTopRightPoint.y, // X
																							// left
																							// inner

				mTopRightPoint.x, -borderSize + mTopRightPoint.y, // X top

				mTopRightPoint.x - borderThickness, -borderSize + mTopRightPoint.y, // X top
																					// inner
		};

	}

	/**
	 * Has no effect for the rectangle shapes. For corners it refills the same buffer each call, so
	 * there is no per-frame allocation, and it must run before the first draw.
	 */
	public void updateCornerVertices(float aspectRatio, float scale, float height, float density) {

		switch (mPrefab) {
		case PREV_BOT_LEFT:
			float[] bottomLeftArray = bottomLeftCoords(aspectRatio, scale, height, density);
			mVertexArray = GlUtil.copyCoordsToFloatBuffer(mFloatBuffer, bottomLeftArray);
			break;
		case PREV_BOT_RIGHT:
			float[] bottomRightArray = bottomRightCoords(aspectRatio, scale, height, density);
			mVertexArray = GlUtil.copyCoordsToFloatBuffer(mFloatBuffer, bottomRightArray);
			break;
		case PREV_TOP_LEFT:
			float[] topLeftArray = topLeftCoords(aspectRatio, scale, height, density);
			mVertexArray = GlUtil.copyCoordsToFloatBuffer(mFloatBuffer, topLeftArray);
			break;
		case PREV_TOP_RIGHT:
			float[] topRightArray = topRightCoords(aspectRatio, scale, height, density);
			mVertexArray = GlUtil.copyCoordsToFloatBuffer(mFloatBuffer, topRightArray);
			break;
		}
	}

	/**
	 * Returns the array of vertices.
	 * <p>
	 * To avoid allocations, this returns internal state. The caller must not
	 * modify it.
	 */
	public FloatBuffer getVertexArray() {
		return mVertexArray;
	}

	/**
	 * Returns the array of texture coordinates.
	 * <p>
	 * To avoid allocations, this returns internal state. The caller must not
	 * modify it.
	 */
	public FloatBuffer getTexCoordArray() {
		return mTexCoordArray;
	}

	/**
	 * Returns the number of vertices stored in the vertex array.
	 */
	public int getVertexCount() {
		return mVertexCount;
	}

	/**
	 * Returns the width, in bytes, of the data for each vertex.
	 */
	public int getVertexStride() {
		return mVertexStride;
	}

	/**
	 * Returns the width, in bytes, of the data for each texture coordinate.
	 */
	public int getTexCoordStride() {
		return mTexCoordStride;
	}

	/**
	 * Returns the number of position coordinates per vertex.
	 */
	public int getCoordsPerVertex() {
		return mCoordsPerVertex;
	}

	@Override
	public String toString() {
		return (mPrefab != null ? "[Drawable2d: " + mPrefab + "]" : "[Drawable2d: ...]");
	}
}
