/*
 * Static helpers for code running with an EGL context current. One compiles and links shader
 * source, throwing with the GL info log on failure. Error and location checks turn GL failures
 * into exceptions. The float-buffer helpers produce native-order direct buffers that
 * glVertexAttribPointer can read. loadGLTextureFromResource decodes a resource bitmap at a chosen
 * density, optionally flips it, and uploads it into a new 2D texture.
 */
package com.garmevel.horizon.gles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import com.garmevel.horizon.HorizonApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers: shaders and programs, float buffers for vertex data, textures from resources.
 */
public class GlUtil {
	/** Identity matrix, for texture transforms that change nothing. Must not be modified. */
	public static final float[] IDENTITY_MATRIX;
	static {
		// Filled once at class load, with 1 on the diagonal and 0 elsewhere.
		IDENTITY_MATRIX = new float[16];
		android.opengl.Matrix.setIdentityM(IDENTITY_MATRIX, 0);
	}

	/**
	 * Bytes in a Java float.
	 */
	private static final int SIZEOF_FLOAT = 4;

	private GlUtil() {
	}

	/**
	 * Creates a program from the two shader sources; throws if it does not compile or link.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		// Both shaders compile before the program exists, so a compile error throws with no
		// program allocated.
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");
		// glCreateProgram returns 0 on failure.
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// The shaders are flagged for deletion; they go away with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			// The log is read before the program is deleted, since deleting the program discards
			// it.
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + log);
		}
		return program;
	}

	private static int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		checkGlError("glCreateShader type=" + shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// 0 is GL_FALSE: the source did not compile.
		if (compiled[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + shaderType + ": " + log);
		}
		return shader;
	}

	/**
	 * Throws if the last GL call failed.
	 */
	public static void checkGlError(String op) {
		// glGetError returns and clears one error flag, so each call reports at most one earlier
		// failure.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Throws if an attribute or uniform was not found in the program.
	 */
	public static void checkLocation(int location, String label) {
		// GL returns -1 for a name that is missing from the linked program or optimized out of it.
		if (location < 0) {
			throw new RuntimeException("Unable to locate '" + label + "' in program");
		}
	}

	/**
	 * Allocates a direct float buffer holding the coordinates, positioned at 0.
	 */
	public static FloatBuffer createFloatBuffer(float[] coords) {
		FloatBuffer fb = createFloatBuffer(coords.length);
		fb.put(coords);
		// Rewinds without flip, which leaves the limit at capacity; here the capacity is
		// coords.length.
		fb.position(0);
		return fb;
	}

	/**
	 * Allocates a direct float buffer with room for the given number of floats.
	 */
	public static FloatBuffer createFloatBuffer(int floatCount) {
		// Direct and in native byte order so that GL can read it from native code: 8 floats take
		// 32 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(floatCount * SIZEOF_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		return bb.asFloatBuffer();
	}

	/**
	 * Overwrites the buffer with the coordinates and returns it positioned at 0; the buffer must be
	 * large enough.
	 */
	public static FloatBuffer copyCoordsToFloatBuffer(FloatBuffer fb, float[] coords) {
		// clear resets the position to 0 and the limit to capacity. put throws
		// BufferOverflowException when coords is longer. The limit stays at capacity, so 8 coords
		// in a 12-float buffer leave a limit of 12.
		fb.clear();
		fb.put(coords);
		fb.position(0);
		return fb;
	}

	/**
	 * Loads a bitmap resource (PNG, JPEG) into a new GL_TEXTURE_2D and returns its name. The bitmap
	 * is decoded for the given screen density (1.0 = mdpi). Drawable2d's texture coordinates put
	 * t=0 at the bottom, so flipVertically turns the bitmap upside down for it to show upright.
	 */
	public static int loadGLTextureFromResource(int resId, float density, boolean flipVertically) {
		Resources res = HorizonApp.getAppContext().getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Density to dpi: 1.0 gives 160 and 2.0 gives 320, and BitmapFactory scales the resource
		// to that density.
		options.inTargetDensity = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if (bitmap == null) {
			throw new RuntimeException("Resource 0x" + Integer.toHexString(resId) + " is not a bitmap");
		}
		if (flipVertically) {
			Matrix flip = new Matrix();
			// Mirrors the rows top to bottom; createBitmap then builds a new bitmap with the
			// matrix applied.
			flip.preScale(1, -1);
			Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
			// The unflipped bitmap is no longer needed once the flipped copy exists.
			bitmap.recycle();
			bitmap = flipped;
		}

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		// Linear filtering without mipmaps, so level 0 alone makes the texture complete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Uploads premultiplied colors, which FullFrameRect's blending (GL_ONE, 1 - src alpha) expects.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		// GL keeps its own copy after the upload, so the bitmap can be recycled.
		bitmap.recycle();
		// Catches an error from any of the texture calls above.
		checkGlError("loadGLTextureFromResource");
		return textures[0];
	}
}
