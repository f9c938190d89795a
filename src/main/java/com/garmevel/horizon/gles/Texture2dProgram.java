/*
 * Builds one of three shader programs that share a vertex shader. Positions go through the MVP
 * matrix and texture coordinates through a 4x4 texture matrix. The fragment shader samples a 2D
 * texture or an external OES texture, such as a camera SurfaceTexture, optionally turned grey, and
 * then scales the result by the opacity. The chosen type also fixes the texture target used by
 * createTextureObject and draw, so textures must come from a program of the matching kind.
 * setOpacity affects only later draw calls.
 */
package com.garmevel.horizon.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.MotionEvent;

/**
 * GL program drawing textured Drawable2d shapes: a bitmap texture (TEXTURE_2D) or the camera's
 * external texture, as it is (TEXTURE_EXT) or in black and white (TEXTURE_EXT_BW).
 */
public class Texture2dProgram {
	public enum ProgramType {
		TEXTURE_2D, TEXTURE_EXT, TEXTURE_EXT_BW
	}

	/**
	 * The texture matrix lets the caller crop, flip or rotate the sampled area;
	 * GlUtil.IDENTITY_MATRIX leaves the coordinates as given.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	// Colors are premultiplied, so the opacity scales all four components.
	private static final String FRAGMENT_SHADER_2D =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform float uOpacity;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord) * uOpacity;\n" +
			"}\n";

	/**
	 * External textures need the OES extension and the samplerExternalOES type, so this shader
	 * cannot sample a plain 2D texture.
	 */
	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"uniform float uOpacity;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord) * uOpacity;\n" +
			"}\n";

	/**
	 * Grey is the weighted sum of red, green and blue with the standard luma weights, green
	 * counting most; alpha is kept.
	 */
	private static final String FRAGMENT_SHADER_EXT_BW =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"uniform float uOpacity;\n" +
			"void main() {\n" +
			"    vec4 tc = texture2D(sTexture, vTextureCoord);\n" +
			"    float luma = dot(tc.rgb, vec3(0.299, 0.587, 0.114));\n" +
			"    gl_FragColor = vec4(luma, luma, luma, tc.a) * uOpacity;\n" +
			"}\n";

	/**
	 * GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES, matching the fragment shader.
	 */
	private final int mTextureTarget;
	private int mProgramHandle;
	private final int muMVPMatrixLoc;
	private final int muTexMatrixLoc;
	private final int muOpacityLoc;
	private final int maPositionLoc;
	private final int maTextureCoordLoc;
	/**
	 * Sent to the shader at each draw; starts fully opaque.
	 */
	private float mOpacity = 1.0f;

	/**
	 * Compiles the program; the EGL context must be current.
	 */
	public Texture2dProgram(ProgramType programType) {
		// Target and shader are set together, so the binding in draw always matches the sampler
		// type.
		switch (programType) {
		case TEXTURE_2D:
			mTextureTarget = GLES20.GL_TEXTURE_2D;
			mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
			break;
		case TEXTURE_EXT:
			mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
			mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
			break;
		case TEXTURE_EXT_BW:
			mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
			mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT_BW);
			break;
		default:
			throw new RuntimeException("Unhandled type " + programType);
		}

		// Every variant uses all five names, so each check fails only when the shaders and these
		// names disagree.
		maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
		GlUtil.checkLocation(maPositionLoc, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
		GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
		muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
		GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
		GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
		muOpacityLoc = GLES20.glGetUniformLocation(mProgramHandle, "uOpacity");
		GlUtil.checkLocation(muOpacityLoc, "uOpacity");
	}

	/**
	 * Deletes the program; the EGL context it was made in must be current.
	 */
	public void release() {
		GLES20.glDeleteProgram(mProgramHandle);
		mProgramHandle = -1;
	}

	/**
	 * Creates a texture object of this program's target (external for the camera), with linear
	 * filtering and clamped edges.
	 */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GlUtil.checkGlError("glGenTextures");
		int texId = textures[0];
		// Parameters apply to the bound texture, so it is bound to this program's target first; it
		// is still bound on return.
		GLES20.glBindTexture(mTextureTarget, texId);
		// Linear filtering with no mipmaps and clamped edges, which are also the only settings
		// external textures allow.
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.checkGlError("glTexParameter");
		return texId;
	}

	/**
	 * None of the programs samples neighbouring texels, so the texture size is not needed.
	 */
	public void setTexSize(int width, int height) {
	}

	/**
	 * None of the programs has parameters driven by touch.
	 */
	public void handleTouchEvent(MotionEvent ev) {
	}

	/**
	 * Opacity for the following draws, 0 to 1.
	 */
	public void setOpacity(float opacity) {
		// Not clamped; values outside 0 to 1 reach the shader unchanged.
		mOpacity = opacity;
	}

	/**
	 * Draws each shape with the texture.
	 *
	 * @param mvpMatrix   4x4 projection matrix for the vertices
	 * @param drawables   shapes with vertex and texture coordinates, drawn as triangle strips
	 * @param firstVertex index of the first vertex of each strip
	 * @param texMatrix   4x4 transform of the texture coordinates (the SurfaceTexture's for the camera)
	 * @param textureId   texture of this program's target
	 */
	public void draw(float[] mvpMatrix, Drawable2d[] drawables, int firstVertex, float[] texMatrix, int textureId) {
		GLES20.glUseProgram(mProgramHandle);

		// Unit 0 matches sTexture, which is never set and so keeps the default sampler value 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(mTextureTarget, textureId);

		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glUniform1f(muOpacityLoc, mOpacity);

		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		for (Drawable2d drawable : drawables) {
			GLES20.glVertexAttribPointer(maPositionLoc, drawable.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
					drawable.getVertexStride(), drawable.getVertexArray());
			// Two floats per texture coordinate, with the shape's own stride.
			GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
					drawable.getTexCoordStride(), drawable.getTexCoordArray());
			// Draws vertexCount - firstVertex vertices from firstVertex: with 6 vertices and
			// firstVertex 2, vertices 2 to 5 form two triangles.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, drawable.getVertexCount() - firstVertex);
		}
		// One check after all shapes reports an error from any of them.
		GlUtil.checkGlError("draw");

		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		// Unbinds the texture and program so they do not carry into later GL calls.
		GLES20.glBindTexture(mTextureTarget, 0);
		GLES20.glUseProgram(0);
	}
}
