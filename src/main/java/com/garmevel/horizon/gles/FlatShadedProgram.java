/*
 * Compiles a shader pair that transforms positions by an MVP matrix and paints every fragment one
 * uniform color. It then draws Drawable2d vertex arrays with that program.
 */
package com.garmevel.horizon.gles;

import android.opengl.GLES20;

/**
 * GL program filling Drawable2d shapes with one color.
 */
public class FlatShadedProgram {
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform vec4 uColor;\n" +
			"void main() {\n" +
			"    gl_FragColor = uColor;\n" +
			"}\n";

	private int mProgramHandle;
	private final int muColorLoc;
	private final int muMVPMatrixLoc;
	private final int maPositionLoc;

	/**
	 * Compiles the program; the EGL context must be current.
	 */
	public FlatShadedProgram() {
		// Every location is checked, since a name that is missing from the shaders, or unused by
		// them, gives -1.
		mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
		GlUtil.checkLocation(maPositionLoc, "aPosition");
		muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
		GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
		muColorLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColor");
		GlUtil.checkLocation(muColorLoc, "uColor");
	}

	/**
	 * Deletes the program; the EGL context it was made in must be current.
	 */
	public void release() {
		GLES20.glDeleteProgram(mProgramHandle);
		mProgramHandle = -1;
	}

	/**
	 * Draws each shape as a triangle strip in the RGBA color.
	 */
	public void draw(float[] mvpMatrix, float[] color, Drawable2d[] drawables) {
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
		// color holds four floats, red, green, blue and alpha, each from 0 to 1.
		GLES20.glUniform4fv(muColorLoc, 1, color, 0);

		GLES20.glEnableVertexAttribArray(maPositionLoc);
		for (Drawable2d drawable : drawables) {
			// Set for each shape, since each shape has its own client-side vertex buffer and
			// coordinate count.
			GLES20.glVertexAttribPointer(maPositionLoc, drawable.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
					drawable.getVertexStride(), drawable.getVertexArray());
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.getVertexCount());
		}
		// Checked once after all shapes, so an error from any of them surfaces here.
		GlUtil.checkGlError("draw");

		// Disabled and unbound so that this program's attribute and program state do not carry
		// over into later GL calls.
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glUseProgram(0);
	}
}
